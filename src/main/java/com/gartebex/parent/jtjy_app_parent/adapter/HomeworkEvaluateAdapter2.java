/*
 * Lists evaluation records of two kinds: type 1 homework notices and type 2 teacher scores. Rows
 * whose evaluationId equals currentUserId use a separate layout. Clicking a type 1 row opens the
 * homework-finishing screen chosen by homeworkType, while type 2 rows ignore clicks.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.HomeworkCopyFinishActivtity;
import com.gartebex.parent.jtjy_app_parent.HomeworkFinishActivtity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Evaluation;

import java.util.List;

public class HomeworkEvaluateAdapter2 extends BaseAdapter {

    private List<Evaluation> items;
    private Activity activity;
    private int currentUserId;

    public HomeworkEvaluateAdapter2(List<Evaluation> items, Activity activity, int userId) {
        this.activity = activity;
        this.items = items;
        this.currentUserId = userId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Evaluation dItem = items.get(position);
        View view = convertView;
        // convertView is never reused; a fresh view is inflated on every call. Because there are
        // two layouts, a recycled row could belong to the wrong one.
        if (dItem.getEvaluationId() != currentUserId) {
            view = activity.getLayoutInflater().inflate(R.layout.schoolevaluate_item, null);
        } else {
            view = activity.getLayoutInflater().inflate(R.layout.schoolevaluate_chose_item, null);
        }
        TextView typeTV = (TextView) view.findViewById(R.id.type);
        TextView timeTV = (TextView) view.findViewById(R.id.time);
        ImageView imageTV = (ImageView) view.findViewById(R.id.image);
        TextView bodyTV = (TextView) view.findViewById(R.id.body);
        TextView insertTV = (TextView) view.findViewById(R.id.to_insert);
        TextView comeTV = (TextView) view.findViewById(R.id.come);
        // Types other than 1 and 2 leave the type, image, insert and source views as the layout
        // defines them.
        switch (dItem.getType()) {
            case 1:
                typeTV.setText(dItem.getTypeName());
                imageTV.setImageResource(R.drawable.home_report);
                insertTV.setText("查看作业");
                comeTV.setText("来自" + dItem.getTeacherName() + "老师");
                break;
            case 2:
                typeTV.setText(dItem.getTeacherName() + "(" + dItem.getCourseName() + "老师)");
                // The score string is parsed as an int. "3" gives the good icon and "评分  +3". "0"
                // or "-2" gives the bad icon with no plus sign, and the minus comes from the
                // string itself.
                if (Integer.parseInt(dItem.getScore()) > 0) {
                    imageTV.setImageResource(R.drawable.person_evaluate_good_foucs);
                    insertTV.setText("评分  +" + dItem.getScore());
                } else {
                    imageTV.setImageResource(R.drawable.person_evaluate_bad_foucs);
                    insertTV.setText("评分  " + dItem.getScore());
                }
                comeTV.setText("");
                break;
        }
        timeTV.setText(dItem.getTime());
        bodyTV.setText(dItem.getContent());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dItem.getType() == 1) {
                    // homeworkType 2 opens HomeworkFinishActivtity with request code 5, and any
                    // other value opens HomeworkCopyFinishActivtity with code 3. The codes let the
                    // activity's result handling tell the two apart.
                    switch (dItem.getHomeworkType()) {
                        case 2:
                            Intent it1 = new Intent(activity, HomeworkFinishActivtity.class);
                            it1.putExtra("homeId", dItem.getHomeworkId());
                            activity.startActivityForResult(it1, 5);
                            break;
                        default:
                            Intent it2 = new Intent(activity, HomeworkCopyFinishActivtity.class);
                            it2.putExtra("homeId", dItem.getHomeworkId());
                            activity.startActivityForResult(it2, 3);
                            break;
                    }
                }
            }
        });
        return view;
    }
}
