/*
 * Shows a menu whose entries slide up from below the screen when it opens. Tapping the home entry
 * opens AddHomeTeacherActivity, the announcement entry opens TeacherClassAnnounceActivity, and
 * cancel closes the menu.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.gartebex.parent.jtjy_app_parent.AddHomeTeacherActivity;
import com.gartebex.parent.jtjy_app_parent.R;

public class TeacherTableAddActivity extends Activity implements View.OnClickListener{
    private LinearLayout homeView,bodyHealthyView,cancelView,announceView;
    /**
     * Holds the display height in pixels, used as the starting offset of the slide-in animation.
     */
    private int screenHeight;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teacher_fragment_center);
        initViews();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            // The body-health entry also has this listener, but no case matches its id, so tapping
            // it does nothing here.
            case R.id.home:
                intent=new Intent(this, AddHomeTeacherActivity.class);
                startActivity(intent);
                break;
            case R.id.cancel:
                finish();
                break;
            case R.id.class_announce:
                intent=new Intent(this,TeacherClassAnnounceActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void initViews(){
        homeView=(LinearLayout)findViewById(R.id.home);
        announceView=(LinearLayout)findViewById(R.id.class_announce);
        bodyHealthyView=(LinearLayout)findViewById(R.id.body_helthy);
        cancelView=(LinearLayout)findViewById(R.id.cancel);
        cancelView.setOnClickListener(this);
        homeView.setOnClickListener(this);
        bodyHealthyView.setOnClickListener(this);
        announceView.setOnClickListener(this);
        screenHeight=getWindowManager().getDefaultDisplay().getHeight();
        // The animation starts screenHeight pixels below each entry's place and moves it to its
        // layout position over 500 ms.
        TranslateAnimation animation0 = new TranslateAnimation(0, 0,screenHeight,0);
        animation0.setDuration(500);
        // Three views share one animation object, so they move together, while the cancel entry
        // appears without animation.
        homeView.startAnimation(animation0);
        announceView.startAnimation(animation0);
        bodyHealthyView.startAnimation(animation0);
    }

}
