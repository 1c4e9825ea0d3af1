/*
 * Feeds Bulletin items to a list widget, one row per item built from the news_growup_place layout.
 * Each row shows the summary as title, the send time, the content, and a picture handed to the
 * application's shared image loader. When the adapter's type is 2, a fixed placeholder drawable is
 * put in place of that picture.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Bulletin;

import java.util.List;

public class GrowUpPlaceAdapter extends BaseAdapter {
	private List<Bulletin> items;
	private Activity activity;
	private int type;
	/**
	 * The list is kept by reference, so changes made to it by the caller show after the adapter is
	 * told its data changed.
	 */
	public GrowUpPlaceAdapter(List<Bulletin> items,Activity activity,int type) {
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
		// The row id is the position itself, so ids do not stay with an item when items are
		// inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Bulletin message = items.get(position);
		View view;
		// A recycled row is reused as it is; each text and the picture are set again below, so no
		// value from its former item stays visible.
		if (convertView==null) {
			view = activity.getLayoutInflater().inflate(R.layout.news_growup_place, null);
		} else {
			view = convertView;
		}
		TextView titalView = (TextView)view.findViewById(R.id.news_item_trends_item_tital);
		TextView timeView = (TextView)view.findViewById(R.id.news_item_trends_item_time);
		TextView bodyView = (TextView)view.findViewById(R.id.news_item_trends_item_body);
		ImageView pictureView = (ImageView)view.findViewById(R.id.news_item_image);
		bodyView.setText(message.getContent());
		ExampleApplication.getImageLoader().display(message.getImgUrl(), pictureView);
		timeView.setText(message.getSendTime());
		titalView.setText(message.getSummary());
		// For type 2 the placeholder replaces the picture that was just handed to the image
		// loader.
		if (type==2) {
			pictureView.setImageDrawable(activity.getResources().getDrawable(R.drawable.null_picture));
		}
		LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.tital_ll);
		ImageView imageView = (ImageView)view.findViewById(R.id.tital_image);
		return view;
	}

}
