/*
 * Teacher login screen that reads the typed name and password, caches the name and a "usertype"
 * value in the "news" preferences, opens UpdatePwdActivity and sets LoginState.loggedIn. The back
 * view closes the screen through this activity's click listener.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.UpdatePwdActivity;
import com.gartebex.parent.jtjy_app_parent.common.LoginState;

public class LoginByTeacherActivity extends Activity implements

        View.OnClickListener {

    /**
     * Refilled on each login click from the trimmed inputs.
     */
    private String loginName, loginPasswd;// 用户名，密码

    private TextView goBackView, loginButton;

    private EditText nameInput, passwdInput;

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginby_teacher);
        initViews();
        bindLoginButton();

    }

    private void bindLoginButton() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginName = nameInput.getText().toString().trim();
                loginPasswd = passwdInput.getText().toString().trim();
                // Both values go into the "news" preferences file that the other screens read
                // from.
                saveSharedPreference("name",loginName);
                saveSharedPreference("usertype", "parent");
                Intent intent = new Intent(LoginByTeacherActivity.this, UpdatePwdActivity.class);
                startActivity(intent);
                // The flag is set after the next screen is started; this screen stays open beneath
                // it.
                LoginState.loggedIn = true;
            }
        });
    }

    /**
     * commit writes the value before returning, so a screen opened right after can read it.
     */
    public void saveSharedPreference(String key, String value) {
        SharedPreferences preferences = getSharedPreferences("news",
                MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);

        editor.commit();

    }
    private void initViews() {
        goBackView = (TextView) findViewById(R.id.go_back);
        goBackView.setOnClickListener(this);

        nameInput = (EditText) findViewById(R.id.login_name_et);
        passwdInput = (EditText) findViewById(R.id.login_passwd_et);
        loginButton = (TextView) findViewById(R.id.login_login);
    }

    @Override
    public void onClick(View v) {
        // Only go_back uses this listener; the login view has its own anonymous listener.
        switch (v.getId()) {
            case R.id.go_back:
                finish();
                break;
        }

    }

}
