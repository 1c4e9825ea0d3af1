/*
 * Shows picked local photos as a grid whose last position is drawn as an add tile, whatever path
 * it holds. Photo cells show a downsampled thumbnail and a delete badge; tapping a photo opens it
 * full-screen in a dialog, and tapping the add tile starts UploadPictureActivity with request code
 * 2. The paths list is the caller's own list and is edited in place when a badge is tapped.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.UploadPictureActivity;

import java.util.List;

/**
 * 照片列表
 * 
 */
public class PictureGridAdapter extends BaseAdapter {
	private List<String> paths = null;
	private Activity activity;
	private ImageView emptyView;
	private GridView gridView;

	public PictureGridAdapter(List<String> paths, Activity activity, ImageView emptyView, GridView gridView) {
		this.activity = activity;
		this.paths = paths;
		this.emptyView = emptyView;
		this.gridView = gridView;

	}

	@Override
	public int getCount() {
		// Runs each time the list asks for its size: an empty list hides the grid and shows the
		// empty image, and nothing in this class makes the grid visible again.
		if (paths.size() == 0) {
			gridView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.item_gridview_delect, null);
		}

		ImageView image = (ImageView) view.findViewById(R.id.id_item_gridview_pic_image);
		ImageView select_image = (ImageView) view.findViewById(R.id.id_item_gridview_pic_select);

		// Every position but the last is a photo; with three paths, positions 0 and 1 are photos
		// and 2 is the add tile.
		if (position != paths.size() - 1) {
			Options opts = new Options();
			opts.inJustDecodeBounds = false;
			// The decoder rounds 10 down to the power of two 8, so a 4000x3000 photo decodes to
			// about 500x375.
			opts.inSampleSize = 10;
			Bitmap bitmap = BitmapFactory.decodeFile(paths.get(position), opts);
			image.setImageBitmap(bitmap);
			select_image.setVisibility(View.VISIBLE);

			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showFullPicture(paths.get(position));
				}
			});

		} else {
			select_image.setVisibility(View.GONE);
			image.setImageResource(R.drawable.add_iamge);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, UploadPictureActivity.class);
					// Request code 2 identifies this pick when the activity receives the result.
					activity.startActivityForResult(intent, 2);
				}
			});
		}

		select_image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes by index and redraws; the badge is GONE on the add tile, so only photo
				// positions can be removed this way.
				paths.remove(position);
				notifyDataSetChanged();
			}
		});

		return view;
	}

	public void showFullPicture(String path) {
		final Dialog dialog = new Dialog(activity, R.style.FullWindowDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = activity.getLayoutInflater().inflate(R.layout.show_picture_dialog, null);
		activity.getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		ImageView image = (ImageView) view.findViewById(R.id.picture);
		// The full-size image is decoded with a power-of-two sample size that keeps it at least
		// as large as the screen.
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int reqWidth = activity.getResources().getDisplayMetrics().widthPixels;
		int reqHeight = activity.getResources().getDisplayMetrics().heightPixels;
		int sampleSize = 1;
		// E.g. a 4000x6000 image on a 1080x1920 screen: at 1, 2000>=1080 and 3000>=1920, so the
		// size becomes 2; at 2, 1000<1080 stops the loop, and the image decodes at 2000x3000.
		while ((opts.outWidth / 2) / sampleSize >= reqWidth && (opts.outHeight / 2) / sampleSize >= reqHeight) {
			sampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		image.setImageBitmap(bitmap);
		dialog.setContentView(view);
		// Tapping anywhere on the picture closes the dialog.
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();

	}

}
