/*
 * Binds Found entries to rows from found_item showing title, body and image, and opens
 * FoundSpecialActivity with the entry's id on tap. It reads the entry's fields directly and caches
 * child views in a ViewHolder tag.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.FoundSpecialActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Found;

import java.util.List;

public class FoundListAdapter extends BaseAdapter {

	private Activity activity;
	private List<Found> foundList;

	public FoundListAdapter(List<Found> foundList, Activity activity) {
		this.activity = activity;
		this.foundList = foundList;
	}

	@Override
	public int getCount() {
		return foundList.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem returns null and getItemId returns 0 for every position, so callers learn
		// nothing about a row through them.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Found found = foundList.get(position);
		ViewHolder viewHolder;

		// Child views are looked up only when a row is inflated; recycled rows get them from the
		// holder stored as the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.found_item, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.found_item_image);
			viewHolder.countView = (TextView) convertView.findViewById(R.id.count);
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
			viewHolder.bodyView = (TextView) convertView.findViewById(R.id.body);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.titleView.setText(found.title);
		viewHolder.bodyView.setText(found.body);

		ExampleApplication.getImageLoader().display(found.image, viewHolder.imageView);

		// Set on every bind so a recycled row opens the entry it now shows, passing found.id as
		// the extra.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, FoundSpecialActivity.class);
				intent.putExtra("id", found.id);
				activity.startActivity(intent);
			}
		});

		return convertView;
	}

	public class ViewHolder {
		private ImageView imageView;
		private TextView countView;
		private TextView titleView;
		private TextView bodyView;
	}
}
