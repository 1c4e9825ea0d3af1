/*
 * Lists evaluations and draws the one whose evaluation id equals selectedId with a separate
 * highlighted layout. Each getView call inflates a new row and does not reuse convertView, so the
 * two layouts can mix in one list without checking which layout a recycled row has. Type 1 rows
 * describe a homework report and open a homework screen on click. Type 2 rows show a teacher's
 * score with a good or bad icon. Clicks on rows of any other type do nothing.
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

public class ChosenEvaluateAdapter extends BaseAdapter {

    private Activity activity;
    private List<Evaluation> items;
    /**
     * Matched against each evaluation's getEvaluationId, not against a row position.
     */
    private int selectedId;

    public ChosenEvaluateAdapter(List<Evaluation> items, Activity activity, int selectedId) {
        this.activity = activity;
        this.items = items;
        this.selectedId=selectedId;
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
        // Both layouts must contain the type, image, to_insert, come and body ids, because the
        // lookups below run after either branch.
        if (evaluation.getEvaluationId()!=selectedId){
            convertView=activity.getLayoutInflater().inflate(R.layout.person_schoolevaluate_item,null);
        } else {
            convertView=activity.getLayoutInflater().inflate(R.layout.schoolevaluate_chose_item,null);
        }
        TextView type= (TextView) convertView.findViewById(R.id.type);
        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        TextView toInsert = (TextView) convertView.findViewById(R.id.to_insert);
        TextView come = (TextView) convertView.findViewById(R.id.come);
        // For types other than 1 and 2 these four views keep their layout defaults, because the
        // row is always freshly inflated.
        switch (evaluation.getType()){
            case 1:
                type.setText(evaluation.getTypeName());
                image.setImageResource(R.drawable.home_report);
                toInsert.setText("查看作业");
                come.setText("来自"+evaluation.getTeacherName()+"老师");
                break;
            case 2:
                type.setText(evaluation.getTeacherName()+"("+evaluation.getCourseName()+"老师)");
                // The score string is parsed as an int: "5" gives the good icon and "评分  +5",
                // while "0" or "-3" gives the bad icon with the score shown as is; a non-numeric
                // or null score throws NumberFormatException out of getView.
                if (Integer.parseInt(evaluation.getScore())>0){
                    image.setImageResource(R.drawable.person_evaluate_good_foucs);
                    toInsert.setText("评分  +"+evaluation.getScore());
                }else{
                    image.setImageResource(R.drawable.person_evaluate_bad_foucs);
                    toInsert.setText("评分  "+evaluation.getScore());
                }
                come.setText("");
                break;
        }
        TextView body= (TextView) convertView.findViewById(R.id.body);
        body.setText(evaluation.getContent());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only type 1 rows react to clicks. Homework type 2 opens HomeworkFinishActivtity
                // with request code 5, and any other homework type opens
                // HomeworkCopyFinishActivtity with code 3. Both pass the homework id as "homeId",
                // and the host activity's onActivityResult receives the matching code.
                if (evaluation.getType()==1){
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
