/*
 * Shows a grid of pictures, each loaded from baseUrl + "/" + path, where tapping an image toggles
 * it in a selection capped at nine. The selection lives in static fields, so every instance shares
 * it and it persists after any one grid is gone. getView first resets a recycled cell to the
 * unselected look and then reapplies the selected tint if the cell's full path is in the set.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.ImageLoader;
import com.gartebex.parent.jtjy_app_parent.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PicSelectAdapter extends BaseAdapter
{
	
	private List<String> paths;
	private Activity activity;
	private String baseUrl;
	/**
	 * 用户选择的图片，存储为图片的完整路径
	 */
	private static Set<String> selectedPaths = new HashSet<String>();
	/**
	 * Kept in step with selectedPaths: it is incremented only on an add of a new path and
	 * decremented only on a remove of a present one, so it equals the set's size. The nine-picture
	 * cap is checked against it.
	 */
	private static int selectedCount = 0;
	
	private LayoutInflater inflater;
	
	private	Handler handler;

	public PicSelectAdapter(Activity activity, List<String> paths,String baseurl,Handler handler2)
	{
		this.activity = activity;
		baseUrl = baseurl;
		this.paths = paths;
		inflater = LayoutInflater.from(activity);
		handler = handler2;
		
	}

	@Override
	public int getCount()
	{
		return paths.size();
	}

	@Override
	public Object getItem(int position)
	{
		return paths.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		
		// A new cell caches its image and check button in a holder tag; a recycled cell reads that
		// holder back.
		if (convertView == null)
		{

			convertView = inflater.inflate(R.layout.item_gridview_pic,
					parent, false);
			viewHolder = new ViewHolder();
			viewHolder.image = (ImageView) convertView
					.findViewById(R.id.id_item_gridview_pic_image);
			viewHolder.checkBox = (ImageButton) convertView
					.findViewById(R.id.id_item_gridview_pic_select);
			convertView.setTag(viewHolder);

		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The placeholder, the unchecked box and the cleared tint are applied first, because a
		// recycled cell may still show another position's picture or selection.
		viewHolder.image.setImageResource(R.drawable.person);
		viewHolder.checkBox
				.setImageResource(R.drawable.checkbox_nor);
		viewHolder.image.setColorFilter(null);
		ImageLoader.getInstance().loadImage(this.baseUrl + "/" + paths.get(position), viewHolder.image);
		// The same full path is used both to load the image and as the selection key. Two entries
		// with the same name under one baseUrl therefore share a single selection.
		final String path = this.baseUrl + "/" + paths.get(position);
		final ViewHolder holder = viewHolder;
		viewHolder.image.setOnClickListener(new View.OnClickListener()
		{

			// 选择，则将图片变暗，反之则反之
			@Override
			public void onClick(View v)
			{
				

				// Tapping a selected image removes it and clears its tint. Tapping an unselected
				// image adds it unless nine are already chosen: with selectedCount at 9, a tenth
				// tap only shows the toast and changes nothing.
				if (selectedPaths.contains(path))
				{
					selectedPaths.remove(path);
					holder.image.setColorFilter(null);
					selectedCount--;
					holder.checkBox
							.setImageResource(R.drawable.checkbox_nor);
				} else
				{
					if(selectedCount>=9){
							
							Toast.makeText(activity, "最多可以选择九张", Toast.LENGTH_SHORT).show();
							
					}else{
							selectedCount++;
							selectedPaths.add(path);
							holder.image.setColorFilter(Color
									.parseColor("#77000000"));
							holder.checkBox
									.setImageResource(R.drawable.checkbox_sel);
					}
					
				}
				Log.d("number", selectedCount+"-----");
			}

		});
  
		// The selected look is reapplied after the reset above, so a cell scrolled back into view
		// shows its saved state.
		if (selectedPaths.contains(path))
		{
			viewHolder.image.setColorFilter(Color.parseColor("#77000000"));
			viewHolder.checkBox
					.setImageResource(R.drawable.checkbox_sel);
		}

		return convertView;
	}

	private class ViewHolder
	{
		ImageView image;

		ImageButton checkBox;
	}
}
