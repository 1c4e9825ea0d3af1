/*
 * Shows PhotoItem images as fixed-height grid cells, loading each one from its imgKey through a
 * new ImageLoader2 created on every getView call.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gartebex.parent.jtjy_app_parent.MyTool.DensityUtil;
import com.gartebex.parent.jtjy_app_parent.MyTool.ImageLoader2;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;

import java.util.List;

public class ThumbnailAdapter extends BaseAdapter {
	private List<PhotoItem> items;
	private Activity activity;

	public ThumbnailAdapter(List<PhotoItem> items, Activity activity) {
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
		View view = convertView;
		if (convertView == null) {
			view = activity.getLayoutInflater().inflate(R.layout.gridviewitem, null);
		}
		ImageView imageview = (ImageView) view.findViewById(R.id.imageview);
		// The params are of the AbsListView type because the ImageView, not the inflated root, is
		// what the grid receives; width fills the cell and height is 100 dp converted to pixels.
		imageview.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, DensityUtil.dip2px(activity, 100.0F)));
		ImageLoader2 imageLoader = new ImageLoader2(activity);
		imageLoader.display(items.get(position).getImgKey(), imageview);
		// The ImageView is returned instead of the inflated root. A recycled convertView is then that
		// ImageView, and findViewById finds it by its own id.
		return imageview;
	}
}
