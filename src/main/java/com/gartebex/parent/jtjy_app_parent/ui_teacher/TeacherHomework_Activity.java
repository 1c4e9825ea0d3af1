/*
 * Shows the homework of one class and course. onCreate reads the WeakHome passed under the "data"
 * extra and titles the screen with its time and weak strings joined. It then adds one inflated row
 * per HomeWork, each backed by its own HomeItemAdapter. The search button opens the search screen
 * for the same class and course ids.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.HomeItemAdapter;
import com.gartebex.parent.jtjy_app_parent.model.HomeWork;
import com.gartebex.parent.jtjy_app_parent.model.WeakHome;

/**
 * One class and course's homework (the WeakHome in "data"), a block per day.
 */
public class TeacherHomework_Activity extends Activity implements View.OnClickListener {
    private WeakHome home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_homework);
        // The "data" extra must be present, because the title, the rows and the search intent all
        // read home.
        home = (WeakHome) getIntent().getSerializableExtra("data");
        ((TextView) findViewById(R.id.title)).setText(home.getTime() + home.getWeak());
        findViewById(R.id.go_back).setOnClickListener(this);
        findViewById(R.id.search).setOnClickListener(this);
        LinearLayout dayLayout = (LinearLayout) findViewById(R.id.homework_ll);
        for (HomeWork work : home.getHomeWorks()) {
            // The row is inflated against dayLayout without attaching it, so it gets that parent's
            // layout params; it is then added explicitly a few lines below.
            View dayView = getLayoutInflater().inflate(R.layout.teacher_homework_item_adapter, dayLayout, false);
            ((TextView) dayView.findViewById(R.id.time)).setText(work.getHometime());
            ((HomeListView) dayView.findViewById(R.id.homelistview)).setAdapter(new HomeItemAdapter(this, work));
            dayLayout.addView(dayView);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search) {
            Intent intent = new Intent(this, TeacherHomeWorkSearch_Activity.class);
            intent.putExtra("classId", home.getClassId());
            intent.putExtra("courseId", home.getCourseId());
            startActivity(intent);
        } else {
            // Only go_back and search are wired to this listener, so any other id reaching here is
            // the back button.
            finish();
        }
    }
}
