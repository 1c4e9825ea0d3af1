/*
 * Ranks the students who finished a homework by their list position: the first three rows get
 * medal images and the rest show a 1-based number. Rows use a ViewHolder kept in the view tag. A
 * click opens a per-student evaluation screen, chosen by item type, and passes the homework id,
 * the whole list and the tapped position.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.TeacherSHome;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherCopyHomeworkEvaluateActivtity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherReadHomeworkEvaluateActivtity;

import java.util.ArrayList;

public class TeacherHomeworkAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<TeacherSHome> homes;
    /**
     * Homework id passed on as the "homeid" extra to whichever evaluation screen a click opens.
     */
    private int homeId;

    public TeacherHomeworkAdapter(ArrayList<TeacherSHome> homes, Activity activity, int homeId) {
        this.activity = activity;
        this.homes = homes;
        this.homeId = homeId;
    }

    @Override
    public int getCount() {
        return homes.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TeacherSHome home = homes.get(position);
        ViewHolder holder;
        // Views are looked up once when a layout is inflated and cached in the holder via setTag;
        // recycled rows fetch them back with getTag.
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.teacher_finishhome_item_item, null);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.number = (TextView) convertView.findViewById(R.id.number);
            holder.evalIcon = (ImageView) convertView.findViewById(R.id.iseval);
            holder.studentName = (TextView) convertView.findViewById(R.id.student_name);
            holder.studentTime = (TextView) convertView.findViewById(R.id.student_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The evaluated icon shows only when sequence is exactly 1 and is hidden for every other
        // value.
        if (home.getSequence() == 1) {
            holder.evalIcon.setVisibility(View.VISIBLE);
        } else {
            holder.evalIcon.setVisibility(View.GONE);
        }
        holder.studentName.setText(home.getStudentName());
        holder.studentTime.setText(home.getFinishTime());
        // Every branch sets both the image and the number visibility, since a recycled row may
        // still carry the previous row's state. For example, position 4 hides the medal and shows
        // "5".
        switch (position) {
            case 0:
                holder.image.setVisibility(View.VISIBLE);
                holder.number.setVisibility(View.GONE);
                holder.image.setImageResource(R.drawable.home_finish_first);
                break;
            case 1:
                holder.image.setVisibility(View.VISIBLE);
                holder.number.setVisibility(View.GONE);
                holder.image.setImageResource(R.drawable.home_finish_second);
                break;
            case 2:
                holder.image.setVisibility(View.VISIBLE);
                holder.number.setVisibility(View.GONE);
                holder.image.setImageResource(R.drawable.home_finish_third);
                break;
            default:
                holder.image.setVisibility(View.GONE);
                holder.number.setVisibility(View.VISIBLE);
                holder.number.setText((position + 1) + "");
                break;
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type levelTwo opens the read-homework evaluation screen and any other type opens
                // the copy screen. Both receive the full list as a parcelable array plus the index
                // under "current".
                if (home.getType() == AppConstants.levelTwo) {
                    Intent it1 = new Intent(activity, TeacherReadHomeworkEvaluateActivtity.class);
                    it1.putExtra("homeid", homeId);
                    it1.putParcelableArrayListExtra("data", homes);
                    it1.putExtra("current", position);
                    activity.startActivity(it1);
                } else {
                    Intent it2 = new Intent(activity, TeacherCopyHomeworkEvaluateActivtity.class);
                    it2.putExtra("homeid", homeId);
                    it2.putParcelableArrayListExtra("data", homes);
                    it2.putExtra("current", position);
                    activity.startActivity(it2);
                }
            }
        });
        return convertView;
    }

    /**
     * Cached child views of one row, created once per inflated layout.
     */
    class ViewHolder {
        private ImageView image;
        private ImageView evalIcon;
        private TextView number;
        private TextView studentName;
        private TextView studentTime;
    }
}
