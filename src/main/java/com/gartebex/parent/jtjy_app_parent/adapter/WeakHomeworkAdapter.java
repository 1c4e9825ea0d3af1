/*
 * Shows homework grouped by date: each outer row shows a short form of the homework time and a
 * nested list of its items. Each item row is styled by whether its isfinish value equals
 * AppConstants.pendingFlag and by which subject name its type text contains. Tapping an item calls
 * openHomeworkDetail, which starts one of four detail activities for a result.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.HomeworkCopyFinishActivtity;
import com.gartebex.parent.jtjy_app_parent.HomeworkFinishActivtity;
import com.gartebex.parent.jtjy_app_parent.Homework_Copy_Activity;
import com.gartebex.parent.jtjy_app_parent.Homework_UnfinishActivity;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.HomeItem_Item;
import com.gartebex.parent.jtjy_app_parent.model.HomeWork;

import java.util.List;

public class WeakHomeworkAdapter extends BaseAdapter {

	private List<HomeWork> homeworks;
	private Activity activity;

	public WeakHomeworkAdapter(Activity activity, List<HomeWork> homeworks) {
		this.homeworks = homeworks;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return homeworks.size();
	}

	@Override
	public Object getItem(int position) {
		return homeworks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final HomeWork homework = homeworks.get(position);

		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.homework_weak_item, null);
		}

		HomeListView listView = (HomeListView) convertView
				.findViewById(R.id.listview);

		TextView timeView = (TextView) convertView.findViewById(R.id.time);

		// When the time text is longer than 16 characters, only characters 5–9 are shown. In a
		// 19-character "yyyy-MM-dd HH:mm:ss" value, that is the "MM-dd" part. Shorter values are
		// shown whole.
		if(homework.getHometime().length()> 16){		
		    timeView.setText(homework.getHometime().substring(5, 10));
		}else{					
		    timeView.setText(homework.getHometime());
		}
		// The nested adapter is recreated on each bind, so a recycled row shows the items of the
		// homework now at this position.
		listView.setAdapter(new WeakHomeItemAdapter(homework));
		return convertView;
	}

	class WeakHomeItemAdapter extends BaseAdapter {
		private HomeWork work;

		public WeakHomeItemAdapter(HomeWork work) {
			this.work = work;
		}

		@Override
		public int getCount() {
			return work.getHomeList().size();
		}

		@Override
		public Object getItem(int position) {
			return work.getHomeList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			
			final HomeItem_Item item = work.getHomeList().get(position);
			WeakHomeItemViewHolder weakHomeItemViewHolder;
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.home_item_item, null);
			}

			// A new holder on each call. The views are looked up again, even in recycled rows.
			weakHomeItemViewHolder = new WeakHomeItemViewHolder();
			weakHomeItemViewHolder.body = (TextView) convertView
					.findViewById(R.id.home_body);
			weakHomeItemViewHolder.useTime = (TextView) convertView.findViewById(R.id.home_usetime);
			weakHomeItemViewHolder.type = (TextView) convertView.findViewById(R.id.home_type);
			weakHomeItemViewHolder.typeImage = (ImageView) convertView.findViewById(R.id.home_image);
			weakHomeItemViewHolder.isFinishImage = (ImageView) convertView.findViewById(R.id.home_isfinish);
			weakHomeItemViewHolder.line = (TextView) convertView.findViewById(R.id.line);
			
			// The divider is hidden only under the last item of the nested list. Recycled rows
			// need it set back to VISIBLE, which the else branch does.
			if(position == work.getHomeList().size()-1){
				weakHomeItemViewHolder.line.setVisibility(View.GONE);
			}else{
				weakHomeItemViewHolder.line.setVisibility(View.VISIBLE);
			}

			Log.d("isfinish",item.getIsfinish()+"");
			// When the flag matches, the time used is shown as "用时N分钟" (N minutes used), with an
			// empty value shown as 0. The texts use the home_parent_normal colour, and the subject
			// icon uses its "_normal" drawable. Otherwise the time is hidden, and the plain icons
			// and dark colours are used.
			if (item.getIsfinish() == AppConstants.pendingFlag) {
				weakHomeItemViewHolder.isFinishImage.setVisibility(View.VISIBLE);
				weakHomeItemViewHolder.useTime.setVisibility(View.VISIBLE);
				weakHomeItemViewHolder.useTime.setText("用时" +(item.getUsetime().equals("") ? "0" :item.getUsetime())+"分钟");
				weakHomeItemViewHolder.useTime.setTextColor(activity.getResources().getColor(R.color.home_parent_normal));
				weakHomeItemViewHolder.type.setTextColor(activity.getResources().getColor(R.color.home_parent_normal));
				weakHomeItemViewHolder.body.setTextColor(activity.getResources().getColor(R.color.home_parent_normal));
				// The subject is found by substring, checked in order: "语文" (Chinese), then "数学"
				// (maths), then "英语" (English). Any other type falls through to the generic icon,
				// which is the same in both states.
				if(work.getHomeType().contains("语文")){
					weakHomeItemViewHolder.typeImage.setImageResource(R.drawable.home_parent_chinese_normal);
				}else if(work.getHomeType().contains("数学")){
					weakHomeItemViewHolder.typeImage.setImageResource(R.drawable.home_parent_math_normal);
				}else if(work.getHomeType().contains("英语")){
					weakHomeItemViewHolder.typeImage.setImageResource(R.drawable.home_parent_english_normal);
				}else {
					weakHomeItemViewHolder.typeImage.setImageResource(R.drawable.home_parent_another_normal);
				}
			} else {
				weakHomeItemViewHolder.isFinishImage.setVisibility(View.GONE);
				weakHomeItemViewHolder.useTime.setVisibility(View.GONE);
				weakHomeItemViewHolder.body.setTextColor(activity.getResources().getColor(R.color.bluck_bg));
				weakHomeItemViewHolder.type.setTextColor(activity.getResources().getColor(R.color.bluck));
				if(work.getHomeType().contains("语文")){
					weakHomeItemViewHolder.typeImage.setImageResource(R.drawable.home_parent_chinese);
				}else if(work.getHomeType().contains("数学")){
					weakHomeItemViewHolder.typeImage.setImageResource(R.drawable.home_parent_math);
				}else if(work.getHomeType().contains("英语")){				
					weakHomeItemViewHolder.typeImage.setImageResource(R.drawable.home_parent_english);
				}else {
					weakHomeItemViewHolder.typeImage.setImageResource(R.drawable.home_parent_another_normal);
				}
			}
			weakHomeItemViewHolder.body.setText(item.getHome_body());
			weakHomeItemViewHolder.type.setText(work.getHomeType());

			// The whole row is clickable, not a button. The item's current isfinish value picks
			// the detail screen.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openHomeworkDetail(item.getIsfinish() , item.getType(), item.getId(), work , item);
				}
			});
			
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openHomeworkDetail(item.getIsfinish() , item.getType(), item.getId(), work , item);
				}
			});
			return convertView;
		}
	}

	/**
	 * Type 2 and other types lead to different activities. A matching flag sends only homeId
	 * (request code 5 for type 2, 3 otherwise). A non-matching flag also sends the homework time
	 * and type and the item body, with request code 3.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void openHomeworkDetail(int isFinish, int type, int homeId, HomeWork homeWork, HomeItem_Item item) {
		Intent intent;
		if (isFinish == AppConstants.pendingFlag) {
			switch (type) {
			case 2: {
				intent = new Intent(activity,HomeworkFinishActivtity.class);
				intent.putExtra("homeId", homeId);
				activity.startActivityForResult(intent, 5);
				break;
			}
			default: {
				intent = new Intent(activity,HomeworkCopyFinishActivtity.class);
				intent.putExtra("homeId", homeId);
				activity.startActivityForResult(intent, 3);
				break;
			}
			}
		}else{
			switch (type) {
			case 2: {
				intent = new Intent(activity, Homework_UnfinishActivity.class);
				intent.putExtra("homeId", homeId);
				intent.putExtra("time", homeWork.getHometime());
				intent.putExtra("type", homeWork.getHomeType());
				intent.putExtra("body", item.getHome_body());
				activity.startActivityForResult(intent, 3);
				break;
			}
			default: {
				intent = new Intent(activity, Homework_Copy_Activity.class);
				intent.putExtra("time", homeWork.getHometime());// 作业时间
				intent.putExtra("type", homeWork.getHomeType());// 作业类型
				intent.putExtra("body", item.getHome_body());// 作业内容
				intent.putExtra("homeId", homeId);
				activity.startActivityForResult(intent, 3);
				break;
			}
			}
		}
	}

	/**
	 * Child views of one nested item row. line is the divider hidden under the last item.
	 */
	class WeakHomeItemViewHolder {
		public TextView body ,line;
		public TextView type;
		public TextView useTime;
		public ImageView typeImage;
		public ImageView isFinishImage;
	}
}
