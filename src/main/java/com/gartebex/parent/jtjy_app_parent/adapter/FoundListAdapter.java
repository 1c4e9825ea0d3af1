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

/**
 * Found rows show title, body and image, read straight from fields. Tapping a row opens
 * FoundSpecialActivity by id.
 */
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
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {

		final Found found = foundList.get(arg0);
		// Child views are cached in a holder kept on the row's tag, so recycled rows skip the
		// lookups.
		ViewHolder viewHolder;

		if (arg1 == null) {
			viewHolder = new ViewHolder();
			arg1 = activity.getLayoutInflater().inflate(R.layout.found_item, null);
			viewHolder.imageView = (ImageView) arg1.findViewById(R.id.found_item_image);
			viewHolder.countView = (TextView) arg1.findViewById(R.id.count);
			viewHolder.titleView = (TextView) arg1.findViewById(R.id.title);
			viewHolder.bodyView = (TextView) arg1.findViewById(R.id.body);
			// The else branch depends on this tag, so every recycled row must come through this
			// inflate.
			arg1.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) arg1.getTag();
		}

		viewHolder.titleView.setText(found.title);
		viewHolder.bodyView.setText(found.body);

		// The image is requested on every bind, so a reused row gets this item's picture.
		ExampleApplication.getImageLoader().display(found.image, viewHolder.imageView);

		// Replaced each bind so the captured item matches the current position.
		arg1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, FoundSpecialActivity.class);
				intent.putExtra("id", found.id);
				activity.startActivity(intent);
			}
		});

		return arg1;
	}

	public class ViewHolder {
		private ImageView imageView;
		private TextView countView;
		private TextView titleView;
		private TextView bodyView;
	}
}
