/*
 * Lists Message2 homework entries, one row per item from the news_home_report layout. Each row
 * shows the course name plus a fixed suffix as title, the content, a shortened send time and the
 * sender. Tapping a row calls openReportList, which opens HomeReportListActivity with the date
 * part of that entry's send time.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.HomeReportListActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Message2;

import java.util.List;

public class HomeReportAdapter extends BaseAdapter {
	private List<Message2> items;
	private Activity activity;
	private int type;
	public HomeReportAdapter(List<Message2> items,Activity activity,int type) {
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
		// Declared final so the click listener created below can capture it; each bind makes a new
		// listener, replacing the one a recycled row had.
		final Message2 message = items.get(position);
		View view;
		if (convertView==null) {
			view = activity.getLayoutInflater().inflate(R.layout.news_home_report, null);
		} else {
			view = convertView;
		}
		TextView timeView = (TextView)view.findViewById(R.id.news_item_trends_item_time);
		TextView bodyView = (TextView)view.findViewById(R.id.news_item_trends_item_body);
		TextView stitalView = (TextView)view.findViewById(R.id.news_item_trends_item_tital);
		stitalView.setText(message.getCourseName()+"作业");
		bodyView.setText(message.getContent());
		// A send time longer than 10 characters is cut to characters 5 to 15, turning "yyyy-MM-dd
		// HH:mm:ss" into "MM-dd HH:mm". A value of 11 to 15 characters is cut from 5 to its end.
		String homeReportTime = message.getSendTime().length()>10?message.getSendTime().substring(5,Math.min(16,message.getSendTime().length())):message.getSendTime();
		timeView.setText(homeReportTime);
		TextView comeView = (TextView)view.findViewById(R.id.come);
		TextView showView = (TextView)view.findViewById(R.id.show);
		comeView.setText("来自："+message.getSender());
		// The listener is set on every bind, so a recycled row always opens the list for the entry
		// it now shows.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openReportList(message);
			}
		});
		return view;
	}

	/**
	 * Passes the first 10 characters of the send time as the extra "time", so a value in the form
	 * yyyy-MM-dd HH:mm:ss is sent as its yyyy-MM-dd part; a send time of 10 characters or fewer is
	 * passed whole. getSendTime must not return null, since length() is called on it.
	 */
	public void openReportList(Message2 message){
		Intent intent = new Intent(activity, HomeReportListActivity.class);
		
		String time = message.getSendTime().length()>10?message.getSendTime().substring(0,10):message.getSendTime();
		intent.putExtra("time", time);
		activity.startActivity(intent);
	}
}
