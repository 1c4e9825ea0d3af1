/*
 * Shows a menu panel that slides up into place on open, and each tap either closes the panel or
 * launches a creation screen. The activity registers itself as the click listener for all four
 * rows and dispatches in onClick by view id.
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

public class TeacherCenterAddActivity extends Activity implements View.OnClickListener {

    private LinearLayout homeLayout, classAnnounceLayout, bodyHealthyLayout, cancelLayout, contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.teacher_fragment_center);
        initViews();
    }

    private void initViews() {
        homeLayout = (LinearLayout) findViewById(R.id.home);
        classAnnounceLayout = (LinearLayout) findViewById(R.id.class_announce);
        bodyHealthyLayout = (LinearLayout) findViewById(R.id.body_helthy);
        cancelLayout = (LinearLayout) findViewById(R.id.cancel);

        // This is the container that gets the entry animation; the four rows are the tap targets.
        contentLayout = (LinearLayout) findViewById(R.id.ll);

        cancelLayout.setOnClickListener(this);
        homeLayout.setOnClickListener(this);
        classAnnounceLayout.setOnClickListener(this);
        bodyHealthyLayout.setOnClickListener(this);

        /**
         * 页面加载效果
         * */
        TranslateAnimation trans = new TranslateAnimation(0, 0, 300, 0);
        trans.setDuration(200);
        // The content starts 300 pixels below its final position and moves up to rest over 200 ms.
        contentLayout.startAnimation(trans);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                // Only the cancel row closes this activity.
                finish();
                break;
            case R.id.home:
                // No finish follows the startActivity calls, so this menu stays on the back stack
                // beneath the launched screen.
                startActivity(new Intent(this, AddHomeTeacherActivity.class));
                break;
            case R.id.class_announce:
                startActivity(new Intent(this, TeacherClassAnnounceActivity.class));
                break;
            default:
                break;
        }
    }
}
