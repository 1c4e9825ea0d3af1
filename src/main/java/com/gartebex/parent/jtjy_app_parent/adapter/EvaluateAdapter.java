/*
 * Lists one selectable label per entry of AppConstants.reminderOptions, each wrapped in a Category
 * whose id starts at 0, and styles each label from that id when drawn. getItem returns the stored
 * Category object itself, so setting its id and calling notifyDataSetChanged changes how that
 * label is drawn.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Category;

import java.util.ArrayList;
import java.util.List;

public class EvaluateAdapter extends BaseAdapter {
	private List<Category> items = new ArrayList<Category>();
	private Activity activity;
	public EvaluateAdapter(Activity activity) {
		for (int i = 0; i < AppConstants.reminderOptions.length; i++) {
			Category item = new Category();
			item.setName(AppConstants.reminderOptions[i]);
			// Every option starts at id 0, which getView draws in the normal style.
			item.setId(0);
			items.add(item);
		}
		this.activity = activity;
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
		final Category item = items.get(position);
		// A fresh view is inflated on every call, and convertView is never reused.
		View view = activity.getLayoutInflater().inflate(R.layout.evaluate_text, null);
		TextView text = (TextView) view.findViewById(R.id.text);
		// Id 0 gives the evaluate_normal_bg background with the line colour; any other id gives
		// the evaluate_bad_bg background with the writer colour.
		if (item.getId() == 0) {
			text.setBackgroundResource(R.drawable.evaluate_normal_bg);
			text.setTextColor(activity.getResources().getColor(R.color.line));
		} else {
			text.setBackgroundResource(R.drawable.evaluate_bad_bg);
			text.setTextColor(activity.getResources().getColor(R.color.writer));
		}
		text.setText(item.getName());
		return view;
	}
}
