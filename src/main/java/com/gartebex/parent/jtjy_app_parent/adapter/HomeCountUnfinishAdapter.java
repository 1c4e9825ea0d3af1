/*
 * Lists the entries in teacher_unfinishhome_item rows, showing a serial number that starts at 1
 * (position 0 shows "1") and the student's name, and reuses recycled rows.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.TeacherSHome;

import java.util.ArrayList;

/**
 * The students who have not finished a homework: number and name.
 */
public class HomeCountUnfinishAdapter extends BaseAdapter {
    /**
     * The list is held by reference, so changes to it appear after notifyDataSetChanged.
     */
    private ArrayList<TeacherSHome> homes;
    private Activity activity;

    public HomeCountUnfinishAdapter(ArrayList<TeacherSHome> homes, Activity activity) {
        this.homes = homes;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return homes.size();
    }

    @Override
    public Object getItem(int position) {
        return homes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Both texts are rewritten on every bind, so a recycled row shows no stale values.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.teacher_unfinishhome_item, null);
        }
        ((TextView) convertView.findViewById(R.id.number)).setText((position + 1) + "");
        ((TextView) convertView.findViewById(R.id.student_name)).setText(homes.get(position).getStudentName());
        return convertView;
    }
}
