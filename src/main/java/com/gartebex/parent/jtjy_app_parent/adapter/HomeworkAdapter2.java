/*
 * Shows homework as a two-level list: one row per homework type, each holding a nested list of
 * that homework's items. Each item row shows either a finish button with its time used, or an
 * unfinish button, depending on whether its isfinish value equals AppConstants.pendingFlag. Both
 * buttons go to openHomeworkDetail. That method picks a detail activity from the same flag and
 * from whether the item type is 2, and starts it for a result on the host activity.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.HomeworkCopyFinishActivtity;
import com.gartebex.parent.jtjy_app_parent.HomeworkFinishActivtity;
import com.gartebex.parent.jtjy_app_parent.Homework_Copy_Activity;
import com.gartebex.parent.jtjy_app_parent.Homework_UnfinishActivity;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.HomeItem_Item;
import com.gartebex.parent.jtjy_app_parent.model.HomeWork;

import java.util.List;

public class HomeworkAdapter2 extends BaseAdapter {

	private List<HomeWork> homeworks;
	private Activity activity;

	public HomeworkAdapter2(List<HomeWork> homeworks, Activity activity) {
		this.homeworks = homeworks;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return homeworks.size() ;
	}

	@Override
	public Object getItem(int position) {
		return homeworks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The type label and a fresh nested adapter are set on every bind, so a recycled row
		// always shows the homework now at this position.
		final HomeWork homework = homeworks.get(position);
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.homework_item, null);
		}
		TextView typeView = (TextView) convertView
				.findViewById(R.id.home_item_type);

		ListView listView = (ListView) convertView
				.findViewById(R.id.homelistview);

		typeView.setText(homework.getHomeType());

		listView.setAdapter(new HomeItemAdapter(homework));
		return convertView;
	}

	class HomeItemAdapter extends BaseAdapter {
		private HomeWork homeWork;

		public HomeItemAdapter(HomeWork homeWork) {
			this.homeWork = homeWork;
		}

		@Override
		public int getCount() {
			return homeWork.getHomeList().size();
		}

		@Override
		public Object getItem(int position) {
			return homeWork.getHomeList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// The holder is rebuilt on every call and never stored as a tag, so each bind looks up
			// all child views again.
			final HomeItem_Item item = homeWork.getHomeList().get(position);
			HomeItemViewHolder viewHolder ;
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.home_item_item, null);
			}
			viewHolder = new HomeItemViewHolder();
			viewHolder.body = (TextView) convertView
					.findViewById(R.id.home_body);
			viewHolder.finishImage = (ImageView) convertView.findViewById(R.id.home_isfinish_tv);
			viewHolder.useTime = (TextView) convertView.findViewById(R.id.home_usetime);
			viewHolder.finishLayout = (LinearLayout) convertView.findViewById(R.id.home_finish_rl);
			viewHolder.finishButton = (TextView) convertView.findViewById(R.id.home_finish);
			viewHolder.unfinishButton = (TextView) convertView.findViewById(R.id.home_unfinish);
			Log.d("isfinish",item.getIsfinish()+"");
			// When the flag matches, the image, time-used block and finish button are shown. An
			// empty time-used value is shown as "0分钟" (0 minutes). Otherwise only the unfinish
			// button stays visible.
			if (item.getIsfinish() == AppConstants.pendingFlag) {
				viewHolder.finishImage.setVisibility(View.VISIBLE);
				viewHolder.finishLayout.setVisibility(View.VISIBLE);
				viewHolder.useTime.setText((item.getUsetime().equals("") ? "0" :item.getUsetime())+"分钟");
				viewHolder.finishButton.setVisibility(View.VISIBLE);
				viewHolder.unfinishButton.setVisibility(View.GONE);
			} else {
				viewHolder.finishLayout.setVisibility(View.GONE);
				viewHolder.finishImage.setVisibility(View.GONE);
				viewHolder.finishButton.setVisibility(View.GONE);
				viewHolder.unfinishButton.setVisibility(View.VISIBLE);
			}
			viewHolder.body.setText(item.getHome_body());

			// Only one of the two buttons is visible at a time. Both pass the item's current
			// isfinish value, so the visible one opens the screen for that state.
			viewHolder.finishButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openHomeworkDetail(item.getIsfinish() , item.getType(), item.getId(), homeWork , item);
				}
			});
			viewHolder.unfinishButton  .setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openHomeworkDetail(item.getIsfinish() , item.getType(), item.getId(), homeWork , item);
				}
			});
			return convertView;
		}

	}

	/**
	 * The four branches are chosen by the flag and by type 2 against any other type. When the flag
	 * matches, only homeId is sent, with request code 5 for type 2 and 3 otherwise. When it does
	 * not, the time, type and body of the homework and item are sent too, always with request code
	 * 3.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void openHomeworkDetail(int isfinish, int type, int id, HomeWork homeWork, HomeItem_Item item) {
		Intent intent;
		if (isfinish == AppConstants.pendingFlag) {

			switch (type) {
			case 2: {
				intent = new Intent(activity, HomeworkFinishActivtity.class);
				intent.putExtra("homeId", id);
				activity.startActivityForResult(intent, 5);
			}
				break;

			default: {
				intent = new Intent(activity,HomeworkCopyFinishActivtity.class);
				intent.putExtra("homeId", id);
				activity.startActivityForResult(intent, 3);
			}
				break;
			}
		} else {
			switch (type) {
			case 2: {
				intent = new Intent(activity, Homework_UnfinishActivity.class);
				intent.putExtra("homeId", id);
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
				intent.putExtra("homeId", id);
				activity.startActivityForResult(intent, 3);
				break;
			}
			}
		}
	}

	/**
	 * Child views of one item row. The holder is kept only within a single getView call.
	 */
	class HomeItemViewHolder {
		public TextView body, detailText;
		public TextView finishButton , unfinishButton;
		public ImageView finishImage;
		public TextView useTime;
		public LinearLayout finishLayout;
	}
}
