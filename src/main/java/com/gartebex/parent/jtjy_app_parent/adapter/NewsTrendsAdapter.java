/*
 * Lists Bulletin items in rows built from news_item_trends_item, showing the summary as title, the
 * content, and a picture handed to the application's image loader. The adapter's type chooses the
 * header icon through setTypeImage on every row, and type 2 also swaps the picture for a
 * placeholder drawable.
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

public class NewsTrendsAdapter extends BaseAdapter {
	private List<Bulletin> items;
	private Activity activity;
	private int type;
	/**
	 * The type is fixed for the adapter's life, so all rows share one header icon and one picture
	 * rule.
	 */
	public NewsTrendsAdapter(List<Bulletin> items,Activity activity,int type) {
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
		Bulletin message = items.get(position);
		View view;
		// A recycled row is reused as it is; its texts, picture and header icon are all set again
		// below.
		if (convertView==null) {
			view = activity.getLayoutInflater().inflate(R.layout.news_item_trends_item, null);
		} else {
			view = convertView;
		}
		TextView titalView = (TextView)view.findViewById(R.id.news_item_trends_item_tital);
		TextView bodyView = (TextView)view.findViewById(R.id.news_item_trends_item_body);
		ImageView pictureView = (ImageView)view.findViewById(R.id.news_item_image);
		bodyView.setText(message.getContent());
		ExampleApplication.getImageLoader().display(message.getImgUrl(), pictureView);
		titalView.setText(message.getSummary());
		// For type 2 the placeholder replaces the picture that was just handed to the image
		// loader.
		if (type==2) {
			pictureView.setImageDrawable(activity.getResources().getDrawable(R.drawable.null_picture));
		}
		LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.tital_ll);
		ImageView imageView = (ImageView)view.findViewById(R.id.tital_image);
		// Called on every bind, so a recycled row's header icon is set again as well.
		setTypeImage(type,linearLayout, imageView);
		return view;
	}
	/**
	 * Maps the type to a header drawable: types 2, 3, 9 and 7 each get their own icon. Any other
	 * type changes nothing, so the icon stays as the layout or an earlier bind left it.
	 */
	public void setTypeImage(int type ,LinearLayout vg,ImageView imageView){
		switch (type) {
		case 2:
			imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.school_evaluate_tital_image));
			break;
		case 3:
			imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.school_announce));
			break;
		case 9:
			imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.school_homeannounce_tital_image));
			break;
		case 7:
			imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.school_speak_tital_iamge));
			break;
		}
	}

}
