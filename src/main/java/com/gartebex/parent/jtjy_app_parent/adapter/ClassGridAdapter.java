/*
 * Shows each URL's image in a reused gridviewitem cell through the application's image loader. The
 * click listener is replaced on every bind, so a tap opens the picture screen with a copy of the
 * whole list under "images" and the bound position under "select".
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gartebex.parent.jtjy_app_parent.ClassRoundPictureShowActivity;
import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of a class-ring post as a grid; a tap opens them all in ClassRoundPictureShowActivity
 * at the tapped one.
 */
public class ClassGridAdapter extends BaseAdapter {
	private final List<String> urls;
	private final Activity activity;

	public ClassGridAdapter(List<String> urls, Activity activity) {
		this.urls = urls;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with the parent but without attaching applies the grid's layout params to
			// the new cell.
			convertView = activity.getLayoutInflater().inflate(R.layout.gridviewitem, parent, false);
		}
		ExampleApplication.getImageLoader().display(urls.get(position), (ImageView) convertView.findViewById(R.id.imageview));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, ClassRoundPictureShowActivity.class)
						.putStringArrayListExtra("images", new ArrayList<String>(urls)).putExtra("select", position));
			}
		});
		return convertView;
	}
}
