/*
 * Lists HomeWork groups, one row per group inflated from teacher_homework_item_adapter. Only the
 * group's date is written into the row's time view.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.HomeWork;

import java.util.List;

//教师-家庭作业总适配器
public class HomeWorkAdapter extends BaseAdapter {

	private List<HomeWork> homeWorks;
	private Activity activity;
	
	public HomeWorkAdapter(Activity activity,List<HomeWork> homeWorks){	
		this.activity = activity;
		this.homeWorks = homeWorks;
	}
	
	@Override
	public int getCount() {
		// One row per HomeWork in the list passed in; an empty list gives an empty view.
		return homeWorks.size();
	}

	@Override
	public Object getItem(int position) {
		return homeWorks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View conventview, ViewGroup parent) {
		
		final HomeWork work = homeWorks.get(position);
		
		// Rows are inflated once and then reused. Because the time text is set on every call, a
		// recycled row does not keep the previous group's date.
		if(conventview == null){
			conventview = activity.getLayoutInflater().inflate(R.layout.teacher_homework_item_adapter, null);
		}
		TextView time = (TextView) conventview.findViewById(R.id.time);
		HomeListView listview = (HomeListView) conventview.findViewById(R.id.homelistview);
		time.setText(work.getHometime());
		return conventview;
	}
	

}
