package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.MessageSummary;

import java.util.List;

/**
 * One row per message category summary. A view holder lets recycled rows skip the findViewById
 * lookups.
 */
public class NewsTypeAdapter extends BaseAdapter {
	private List<MessageSummary> items;
	private Activity activity;
	public NewsTypeAdapter(List<MessageSummary> items,Activity activity) {
		this.activity = activity;
		this.items = items;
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
		MessageSummary message = items.get(position);
		NewsViewHolder viewHolder = null;
		View view = null;
		if (convertView==null) {
			viewHolder = new NewsViewHolder();
			view = activity.getLayoutInflater().inflate(R.layout.news_item, null);
			viewHolder.typeView = (TextView)view.findViewById(R.id.news_item_news_type);
			viewHolder.timeView = (TextView)view.findViewById(R.id.news_item_news_time);
			viewHolder.comView = (TextView)view.findViewById(R.id.news_item_news_com);
			viewHolder.mainView = (TextView)view.findViewById(R.id.news_item_news_main);
			viewHolder.imageView = (ImageView)view.findViewById(R.id.news_item_image);
			viewHolder.numberView = (TextView)view.findViewById(R.id.news_number);
			view.setTag(viewHolder);
		} else {
			// Recycled views always carry a NewsViewHolder, set as the tag when they were inflated
			// above.
			viewHolder = (NewsViewHolder)convertView.getTag();
			view = convertView;
		}
		viewHolder.mainView.setText(message.title);
		viewHolder.comView.setText(message.sender);
		viewHolder.timeView.setText(message.time);
		// messageType is shown first. setTypeIcon then overwrites this label for every typeIndex
		// it knows.
		viewHolder.typeView.setText(message.messageType);
		// The unread badge appears only for a positive count. Zero or a negative count hides it.
		if (message.count>0) {
			viewHolder.numberView.setVisibility(View.VISIBLE);
			viewHolder.numberView.setText(message.count+"");
		} else {
			viewHolder.numberView.setVisibility(View.GONE);
		}
		setTypeIcon(viewHolder.imageView, message.typeIndex,viewHolder.typeView,viewHolder.mainView);

		return view;
	}
	/**
	 * Maps typeIndex to icon and label. An unlisted value such as 6 leaves both as they were,
	 * which on a recycled row belong to another item. Case 8 also clears the main title.
	 */
	private void setTypeIcon(ImageView imageView,int type,TextView viewt,TextView viewss){
		switch (type) {
		case 1://系统通知
			imageView.setImageResource(R.drawable.system_announce);
			viewt.setText("系统消息");
			break;
		case 9://作业通知
			imageView.setImageResource(R.drawable.homework_announce);
			viewt.setText("作业通知");
			break;
		case 3://学校公告
			imageView.setImageResource(R.drawable.school_announce_an);
			viewt.setText("学校公告");
			break;
		case 4://班级通知
			imageView.setImageResource(R.drawable.class_annouce);
			viewt.setText("班级通知");
			break;
		case 2://校园动态
			imageView.setImageResource(R.drawable.school_trend);
			viewt.setText("校园动态");
			break;
		case 7://综合评价 
			imageView.setImageResource(R.drawable.school_s);
			viewt.setText("综合评价");
			break;
		case 5://成绩报告 
			imageView.setImageResource(R.drawable.score_report_an);
			viewt.setText("成绩报告");
			
			break;
		case 8://关联账号
			imageView.setImageResource(R.drawable.another_name);
			viewt.setText("关联账号");
			viewss.setText("");
			break;
		}	
	}
	/**
	 * Caches the row's child views so binding does not repeat the lookups.
	 */
	class NewsViewHolder {
		private TextView typeView;
		private TextView timeView;
		private TextView comView;
		private TextView mainView;
		private TextView numberView;
		private ImageView imageView;
	}
}
