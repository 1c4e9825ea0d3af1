/*
 * Lists Evaluation records, inflating a new row on every call. The record whose evaluation id
 * equals selfId uses the schoolevaluate_chose_item layout instead of schoolevaluate_item. Type 1
 * rows show the type name, the report icon and the source teacher. Type 2 rows show the teacher
 * and course, with a good or bad icon chosen by the sign of the score.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Evaluation;

import java.util.List;

public class SchoolEvaluateAdapter2 extends BaseAdapter {
	private List<Evaluation> evaluates;
	private Activity activity;
	/**
	 * This id is compared with getEvaluationId() for each row to pick the highlighted layout.
	 */
	private int selfId;
	public SchoolEvaluateAdapter2(List<Evaluation> evaluates,Activity activity,int selfId){
		this.activity = activity;
		this.evaluates = evaluates;
		this.selfId = selfId;
	}
	@Override
	public int getCount() {
		return evaluates.size();
	}

	@Override
	public Object getItem(int position) {
		return evaluates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View conventview, ViewGroup parent) {
		Evaluation evaluate = evaluates.get(position);
		View view = null;
		// The recycled view is not used; each call inflates a new row. This keeps the two layouts
		// from being mixed up when rows are reused.
		if(evaluate.getEvaluationId()!=selfId)
			view = activity.getLayoutInflater().inflate(R.layout.schoolevaluate_item, null);
		else
			view = activity.getLayoutInflater().inflate(R.layout.schoolevaluate_chose_item, null);
		TextView type = (TextView) view.findViewById(R.id.type);
		ImageView image = (ImageView) view.findViewById(R.id.image);
		TextView to_insert  = (TextView) view.findViewById(R.id.to_insert);
		TextView come = (TextView) view.findViewById(R.id.come);
		// Types other than 1 and 2 leave type, image, to_insert and come at their layout defaults.
		// Time and body below are set for every type.
		switch(evaluate.getType()){
		case 1:
			type.setText(evaluate.getTypeName());
			image.setImageResource(R.drawable.home_report);
			to_insert.setText("");
			come.setText("来自"+evaluate.getTeacherName()+"老师");
			break;
		case 2:
			type.setText(evaluate.getTeacherName()+"("+evaluate.getCourseName()+"老师)");
			// getScore() is a String parsed as an int, so a non-numeric score throws
			// NumberFormatException. A positive score such as "3" is shown with a plus sign. A
			// score of "0" or "-2" is shown as-is, with the bad icon.
			if(Integer.parseInt(evaluate.getScore())>0){
				image.setImageResource(R.drawable.person_evaluate_good_foucs);
				to_insert.setText("评分  +"+evaluate.getScore());
			}else{
				image.setImageResource(R.drawable.person_evaluate_bad_foucs);
				to_insert.setText("评分  "+evaluate.getScore());
			}
			come.setText("");
			break;
		}
		TextView time = (TextView) view.findViewById(R.id.time);
		time.setText(evaluate.getTime());
		
		TextView body = (TextView) view.findViewById(R.id.body);
		body.setText(evaluate.getContent());
		
		return view;
	}

}
