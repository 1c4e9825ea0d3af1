/*
 * Launch screen that waits two seconds and then routes by stored login state. onResume schedules
 * the delayed jump only once, and navigateNext reads the "news" preferences: with no saved mobile
 * it opens SplashActivity, otherwise the stored user type picks the parent main screen, the
 * teacher main screen or the login screen. JPush gets the resume and pause calls.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherMainActivity;

public class LoadActivity extends Activity {
    /**
     * started keeps the jump to a single schedule even when onResume runs again after another
     * screen closes.
     */
    private boolean started=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);
        // 跳转由onResume安排，避免启动时重复跳转
    }

    /**
     * 运行2秒后进行下一步跳转
     */
    public void scheduleNavigation(){
        // The Handler posts to the main thread's looper, so navigateNext runs on the UI thread
        // after 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navigateNext();
            }
        },2*1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
        if (!started) {
            started = true;
            scheduleNavigation();
        }
    }

    public void navigateNext(){
        SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
        String mobile=sp.getString("mobile","");
        // userType is read only when isLogin is true; otherwise 3 is used, the same value as when
        // userType is missing.
        int userTypeInt=sp.getBoolean("isLogin", false) ? sp.getInt("userType", 3) : 3;
        if (!mobile.equals("")){
            Intent intent;
            if (userTypeInt== AppConstants.enumZeroBis){
                //家长
                intent=new Intent(this,MainActivity.class);
                startActivity(intent);
            }else if (userTypeInt== AppConstants.enumOneBis){
                intent=new Intent(this, TeacherMainActivity.class);
                startActivity(intent);
            }else {
                intent=new Intent(this,LoginActivity.class);
                startActivity(intent);
            }
        }else {
         startActivity(new Intent(this, SplashActivity.class));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }
}
