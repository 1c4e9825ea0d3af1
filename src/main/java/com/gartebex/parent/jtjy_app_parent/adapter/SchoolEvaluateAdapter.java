/*
 * Lists Evaluation entries in rows from news_school_evaluate, with child views cached in an
 * EvaluateViewHolder kept as the row's tag. Entries of type 1 are homework: they show a homework
 * icon and an action label, and tapping the action opens a homework screen for a result. Other
 * entries show a good or bad icon chosen by the sign of their score, and the score as the action
 * text.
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

public class SchoolEvaluateAdapter extends BaseAdapter {
	private List<Evaluation> items;
	private Activity activity;
	private int type;
	public SchoolEvaluateAdapter(List<Evaluation> items,Activity activity,int type) {
		this.activity = activity;
		this.items = items;
		this.type = type;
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
		// Declared final so the click listener below can capture the entry of this bind.
		final Evaluation evaluate = items.get(position);
		EvaluateViewHolder viewHolder = null;
		View view = null;
		// First inflate fills the holder once; recycled rows take it back from their tag.
		if (convertView==null) {
			viewHolder = new EvaluateViewHolder();
			view = activity.getLayoutInflater().inflate(R.layout.news_school_evaluate, null);
			viewHolder.titleView = (TextView)view.findViewById(R.id.news_item_trends_item_tital);
			viewHolder.timeView = (TextView)view.findViewById(R.id.news_item_trends_item_time);
			viewHolder.bodyView = (TextView)view.findViewById(R.id.news_item_trends_item_body);
			viewHolder.sourceView = (TextView)view.findViewById(R.id.item_come);
			viewHolder.actionView = (TextView)view.findViewById(R.id.news);
			viewHolder.imageView = (ImageView)view.findViewById(R.id.tital_image);
			view.setTag(viewHolder);
		} else {
			viewHolder = (EvaluateViewHolder)convertView.getTag();
			view = convertView;
		}
		viewHolder.sourceView.setText("来自"+evaluate.getTeacherName()+"老师");
		// A new listener on each bind ties the action view to the current entry. For entries whose
		// type is not 1, a tap does nothing.
		viewHolder.actionView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only homework entries (type 1) open a homework screen
				if (evaluate.getType()==1) {
					// Homework type 2 opens HomeworkFinishActivtity with request code 5, and any
					// other homework type opens HomeworkCopyFinishActivtity with request code 3,
					// so the hosting activity's onActivityResult can tell the two apart by code.
					// Both screens receive the homework id as "homeId".
					switch (evaluate.getHomeworkType()) {
					case 2:
						Intent intent1 = new Intent(activity,HomeworkFinishActivtity.class);
						intent1.putExtra("homeId", evaluate.getHomeworkId());
						activity.startActivityForResult(intent1, 5);
						break;

					default:
						Intent intent = new Intent(activity,HomeworkCopyFinishActivtity.class);
						intent.putExtra("homeId", evaluate.getHomeworkId());
						activity.startActivityForResult(intent, 3);
						break;
					}
					
				}
			}
		});
		viewHolder.bodyView.setText(evaluate.getContent());
		viewHolder.timeView.setText(evaluate.getTime());
		viewHolder.titleView.setText(evaluate.getTypeName());
		// Icon and action text are set in both branches, so a recycled row never keeps the state
		// of a different entry type.
		if (evaluate.getType()==1) {
			viewHolder.imageView.setImageResource(R.drawable.home_report);
			viewHolder.actionView.setText("查看作业");
		} else {
			// The score is parsed as an int, so it must be a decimal integer string, or parseInt
			// throws NumberFormatException. Only a score above 0 gets the good icon: "3" gives
			// good, while "0" and "-1" give bad.
			if (Integer.parseInt(evaluate.getScore())>0) {
				viewHolder.imageView.setImageResource(R.drawable.person_evaluate_good_foucs);
			} else {
				viewHolder.imageView.setImageResource(R.drawable.person_evaluate_bad_foucs);
			}
			viewHolder.actionView.setText("评分 "+" "+evaluate.getScore());
		}
		
		return view;
	}
	/**
	 * Caches one row's child views so rebinding only sets values.
	 */
	class EvaluateViewHolder {
		private TextView titleView;
		private TextView timeView;
		private TextView bodyView;
		private TextView sourceView;
		private TextView actionView;
		private ImageView imageView;
	}

}
