/*
 * Backs a list of photo albums. Each row inflates teacher_school_item and fills the nested
 * MyGridView with a ThumbnailAdapter built from that album's photos.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.gartebex.parent.jtjy_app_parent.MyView.MyGridView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.fragment.class_main_fragment;
import com.gartebex.parent.jtjy_app_parent.model.PhotoAlbum;

import java.util.List;

public class ClassGroupAdapter extends BaseAdapter {
	/** 相册列表 */
	private List<PhotoAlbum> classGroups;
	
	private class_main_fragment fragment;
	/** GridView 显示图片 */
	private MyGridView gridView;
	
	private Activity activity;

	public ClassGroupAdapter(List<PhotoAlbum> classGroups, Activity activity) {
		this.activity = activity;
		this.classGroups = classGroups;
		
	}

	@Override
	public int getCount() {
		// The row count follows the album list passed to the constructor. Only the reference is
		// kept, so changes the caller makes appear after notifyDataSetChanged.
		return classGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		fragment = new class_main_fragment();
		final PhotoAlbum item = classGroups.get(position);
		// A recycled row keeps its inflated layout. Only the grid's adapter is replaced below, so
		// thumbnails from the album it showed before are not kept.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.teacher_school_item, null);
		}
		gridView = (MyGridView) convertView.findViewById(R.id.gridview);
		LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.item_ll);
		ll.setOnClickListener(new View.OnClickListener() {			
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onClick(View v) {
			}
		});
		// A new ThumbnailAdapter is built on every getView call, so an album that scrolls back
		// into view rebuilds its grid from item.getPhotos().
		ThumbnailAdapter adapter = new ThumbnailAdapter(item.getPhotos(), activity);
		gridView.setAdapter(adapter);
		return convertView;
	}


}
