/*
 * Shows the student's class and name saved in the "news" preferences, and on submit passes the
 * password received from the launching intent on to FristUpdatePwdActivity.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class JudgeIdentity_ParentActivity extends Activity{
    private TextView studentClassView,studentNameView;
    private String passwd;
    private SharedPreferences prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_judgeidentity_parent);
        Intent intent=this.getIntent();
        passwd=intent.getStringExtra("passwd");
        prefs = getSharedPreferences("news", Context.MODE_PRIVATE);
        bindViews();
    }

    private void bindViews() {
        studentClassView= (TextView) findViewById(R.id.student_class);
        studentNameView= (TextView) findViewById(R.id.student_name);
        // Missing keys show as empty text.
        String cname=prefs.getString("className","");
        String sname=prefs.getString("name","");
        studentClassView.setText(cname);
        studentNameView.setText(sname);
    }

    public void submits(View v){
        Intent it=new Intent(this,FristUpdatePwdActivity.class);
        // passwd is passed on as received; it is null when the launching intent had no "passwd"
        // extra.
        it.putExtra("passwd",passwd);
        startActivity(it);
    }

}
