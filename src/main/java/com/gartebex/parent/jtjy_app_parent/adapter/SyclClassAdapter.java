/*
 * Binds SmallClass entries to rows of the foundsmallclassitem_item layout shared with
 * SmallClassAdapter, showing image, time and address, and opens SyclClassItemActivity with the
 * entry's id on tap.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.SyclClassItemActivity;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;

import java.util.List;

public class SyclClassAdapter extends BaseAdapter {

	private List<SmallClass> smallClasses;
	private Activity activity;

	public SyclClassAdapter(Activity activity, List<SmallClass> smallClasses) {
		this.smallClasses = smallClasses;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return smallClasses.size();
	}

	@Override
	public Object getItem(int position) {
		return smallClasses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SmallClass smallClass = smallClasses.get(position);

		// Recycled rows keep their layout; the image, the texts and the listener are overwritten
		// below.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.foundsmallclassitem_item, null);
		}

		ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
		TextView time = (TextView) convertView.findViewById(R.id.time);
		TextView title = (TextView) convertView.findViewById(R.id.title);

		ExampleApplication.getImageLoader().display(smallClass.getImage(), imageView);
		time.setText(smallClass.getTime());
		// The address, not the body, goes into the title view.
		title.setText(smallClass.getAddress());
		
		// The body is only written to the log under the jsonurl tag; it is not shown.
		Log.d("jsonurl",smallClass.getBody());

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the id is passed, with no group extra, unlike SmallClassAdapter.
				Intent intent = new Intent(activity, SyclClassItemActivity.class);
				intent.putExtra("id", smallClass.getId());
				activity.startActivity(intent);
			}
		});

		return convertView;
	}
}
