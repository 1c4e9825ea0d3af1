/*
 * Builds the teacher centre menu. When the view is created it inflates the layout, finds four
 * entry rows and one container, and slides the container in. It then registers itself as the click
 * handler for the four rows. Clicks are routed by view id, and two of the ids open activities.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.gartebex.parent.jtjy_app_parent.AddHomeTeacherActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherClassAnnounceActivity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class teacher_center_fragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private Activity activity;
    private LinearLayout homeLayout,classAnnounceLayout,bodyHealthyLayout,ddLayout,animatedLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.teacher_fragment_center ,  null);
        activity = getActivity();
        initViews();
        setListeners();
        return rootView;
    }

    private void setListeners() {
        homeLayout.setOnClickListener(this);
        classAnnounceLayout.setOnClickListener(this);
        bodyHealthyLayout.setOnClickListener(this);
        ddLayout.setOnClickListener(this);
    }

    private void initViews() {
        homeLayout = (LinearLayout)rootView.findViewById(R.id.home);
        classAnnounceLayout = (LinearLayout)rootView.findViewById(R.id.class_announce);
        bodyHealthyLayout = (LinearLayout)rootView.findViewById(R.id.body_helthy);
        ddLayout = (LinearLayout)rootView.findViewById(R.id.dd);
        animatedLayout = (LinearLayout)rootView.findViewById(R.id.ll);
        // Moves the container from 300 px below its final position up to 0 on the Y axis over 200
        // ms, with no X movement. It starts once, each time the view is created.
        TranslateAnimation animation = new TranslateAnimation(0 ,0 , 300 , 0);
        animation.setDuration(200);
        animatedLayout.startAnimation(animation);
    }

    @Override
    public void onClick(View v) {
        // The body_helthy and dd rows also send clicks here, but they match no case, so nothing
        // happens for them.
        switch (v.getId()){
            case R.id.home:
                startActivity(new Intent(activity,AddHomeTeacherActivity.class));
                break;
            case R.id.class_announce:
                startActivity(new Intent(activity,TeacherClassAnnounceActivity.class));
                break;
        }
    }

    public void setIndex(int index) {
    }
}
