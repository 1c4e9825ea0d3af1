/*
 * Lists evaluations in a single row layout and reuses convertView when the list supplies one. Each
 * bind rewrites the row's header views from the evaluation type, fills the body and replaces the
 * click listener. Type 1 rows describe a homework report and open a homework screen on click. Type
 * 2 rows show a teacher's score with a good or bad icon.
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

public class HomeworkEvaluateAdapter extends BaseAdapter {

    private Activity activity;
    private List<Evaluation> items;
    private int flag;

    public HomeworkEvaluateAdapter(List<Evaluation> items, Activity activity, int flag) {
        this.activity = activity;
        this.items = items;
        this.flag=flag;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Evaluation evaluation=items.get(position);
        // Types 1 and 2 fill the four views below. Any other type clears them, so a recycled row
        // shows none of the previous row's text and icon.
        if (convertView==null){
            // A reused row already has the right layout, since this adapter inflates only one.
            convertView=activity.getLayoutInflater().inflate(R.layout.person_schoolevaluate_item,null);
        }
        TextView type= (TextView) convertView.findViewById(R.id.type);
        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        TextView toInsert = (TextView) convertView.findViewById(R.id.to_insert);
        TextView come = (TextView) convertView.findViewById(R.id.come);
        // A type 1 header uses the type name with "来自<teacher>老师"; a type 2 header reads
        // "<teacher>(<course>老师)".
        switch (evaluation.getType()){
            case 1:
                type.setText(evaluation.getTypeName());
                image.setImageResource(R.drawable.home_report);
                toInsert.setText("查看作业");
                come.setText("来自"+evaluation.getTeacherName()+"老师");
                break;
            case 2:
                type.setText(evaluation.getTeacherName()+"("+evaluation.getCourseName()+"老师)");
                // The score string is parsed as an int: "7" gives the good icon and "评分  +7",
                // while "0" gives the bad icon and "评分  0"; a non-numeric or null score throws
                // NumberFormatException out of getView.
                if (Integer.parseInt(evaluation.getScore())>0){
                    image.setImageResource(R.drawable.person_evaluate_good_foucs);
                    toInsert.setText("评分  +"+evaluation.getScore());
                }else{
                    image.setImageResource(R.drawable.person_evaluate_bad_foucs);
                    toInsert.setText("评分  "+evaluation.getScore());
                }
                come.setText("");
                break;
            default:
                type.setText("");
                image.setImageDrawable(null);
                toInsert.setText("");
                come.setText("");
                break;
        }
        TextView body= (TextView) convertView.findViewById(R.id.body);
        // The body is filled for every type, so recycled rows never keep an earlier row's content.
        body.setText(evaluation.getContent());
        // The listener is replaced on each bind and captures the final evaluation, so a recycled
        // row acts on the evaluation it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (evaluation.getType()==1){
                    // Request code 5 marks HomeworkFinishActivtity and code 3 marks
                    // HomeworkCopyFinishActivtity, so the host activity's onActivityResult can
                    // tell which screen returned.
                    switch (evaluation.getHomeworkType()){
                        case 2:
                            Intent intent = new Intent(activity, HomeworkFinishActivtity.class);
                            intent.putExtra("homeId", evaluation.getHomeworkId());
                            activity.startActivityForResult(intent,5);
                            break;
                        default:
                            Intent intent4 = new Intent(activity, HomeworkCopyFinishActivtity.class);
                            intent4.putExtra("homeId", evaluation.getHomeworkId());
                            activity.startActivityForResult(intent4,3);
                            break;
                    }
                }
            }
        });
        return convertView;
    }
}
