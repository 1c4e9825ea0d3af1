/*
 * Opens a teacher identity step: it shows the cached "name" preference and, on submit, opens the
 * ID-card screen, passing the "passwd" extra through. When that screen returns RESULT_OK, the
 * first-password-change screen opens with the same extra.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.FristUpdatePwdActivity;
import com.gartebex.parent.jtjy_app_parent.R;

public class JudgeIdentity_TeacherActivity extends Activity {

    private TextView studentNameView;
    private SharedPreferences prefs;
    private String passwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_judgeidentity_teacher);
        prefs = getSharedPreferences("news", MODE_PRIVATE);


        passwd=getIntent().getStringExtra("passwd");
        initViews();


    }

    private void initViews() {
        studentNameView = (TextView) findViewById(R.id.student_name);
        studentNameView.setText(prefs.getString("name",""));
    }

    /**
     * Takes a View so it can serve as a click handler; request code 4 is the one onActivityResult
     * accepts.
     */
    public void submits(View view) {
        Intent intent=new Intent(this,JudgeIdentity_TeacherSchoolActivity.class);
        intent.putExtra("passwd",passwd);
        startActivityForResult(intent,4);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result leaves the user on this screen without opening the password screen.
        if(requestCode==4 && resultCode==RESULT_OK){
            Intent intent=new Intent(this,FristUpdatePwdActivity.class);
            intent.putExtra("passwd",passwd);
            startActivity(intent);
        }
    }

}
