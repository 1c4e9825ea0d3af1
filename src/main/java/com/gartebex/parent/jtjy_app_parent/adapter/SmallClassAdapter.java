/*
 * Binds SmallClass entries to rows from foundsmallclassitem_item showing image, time and body
 * text, and opens SmailClassItemActivity for the tapped entry. Child views are looked up again on
 * every bind of a reused row.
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
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.SmailClassItemActivity;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;

import java.util.List;

public class SmallClassAdapter extends BaseAdapter {

	private List<SmallClass> smallClasses;
	private Activity activity;

	public SmallClassAdapter(Activity activity, List<SmallClass> smallClasses) {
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

		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.foundsmallclassitem_item, null);
		}

		ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
		TextView time = (TextView) convertView.findViewById(R.id.time);
		TextView title = (TextView) convertView.findViewById(R.id.title);

		ExampleApplication.getImageLoader().display(smallClass.getImage(), imageView);
		time.setText(smallClass.getTime());
		// The body text fills the title view; SyclClassAdapter fills the same view with the
		// address instead.
		title.setText(smallClass.getBody());

		// Replaced on each bind so a recycled row opens the entry it now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both the id and the group are passed, under the keys "id" and "group", so the
				// detail screen receives both.
				Intent intent = new Intent(activity, SmailClassItemActivity.class);
				intent.putExtra("id", smallClass.getId());
				intent.putExtra("group", smallClass.getGroup());
				activity.startActivity(intent);
			}
		});

		return convertView;
	}
}
