/*
 * Shows a grid of image URLs and opens a full-screen swipe viewer when one is tapped. The viewer
 * builds one PhotoItem per URL, starts at the tapped position and closes on a tap; a long press
 * offers to save the image, which writes the bitmap to a file, registers it in the MediaStore and
 * asks the media scanner to index it. dialog, pictureView and imageShowView hold the open viewer
 * and are replaced each time it opens.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MyTool.DensityUtil;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.MyView.ImageShowView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class PictureAdapter extends BaseAdapter {
	private Activity activity;
	private List<String> urls;
	private ImageShowView imageShowView;
	private View pictureView;
	private Dialog dialog;
	/**
	 * The URL most recently passed to the viewer's loadImage callback; it is only logged.
	 */
	private String currentUrl;

	public PictureAdapter(List<String> urls, Activity activity) {
		this.activity = activity;
		this.urls = urls;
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
		View view = convertView;
		if (convertView == null) {
			view = activity.getLayoutInflater().inflate(R.layout.gridviewitem, null);
		}
		ImageView imageview = (ImageView) view.findViewById(R.id.imageview);
		// Each cell is full width with a fixed height of 100 dp converted to pixels.
		imageview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DensityUtil.dip2px(activity, 100.0F)));
		ExampleApplication.getImageLoader().display(urls.get(position), imageview);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The whole list is passed so the viewer can swipe to the other images, starting
				// at this cell's position.
				showPictureViewer(urls, position);
			}
		});
		return view;
	}

	public void showPictureViewer(final List<String> paths, int position) {
		ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
		// Each URL becomes a PhotoItem keyed by that URL in the same order, so viewer index i
		// matches grid position i.
		for (int index = 0; index < paths.size(); index++) {
			PhotoItem item = new PhotoItem();
			item.setImgKey(paths.get(index));
			items.add(item);
		}
		dialog = new Dialog(activity, R.style.FullWindowDialog);
		dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		// requestWindowFeature has to run before setContentView, which is called further down.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		pictureView = activity.getLayoutInflater().inflate(R.layout.activity_classround_pictureshow, null);
		imageShowView = (ImageShowView) pictureView.findViewById(R.id.cycleView);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		imageShowView.setLayoutParams(params);
		imageShowView.setImageResources(items, new ImageShowView.ShowItemListener() {
			@Override
			public void loadImage(final String url, ImageView imageview) {
				// Viewer images load through the helper, which is also where showSaveDialog gets
				// the bitmap it saves.
				ExampleApplication.getHelper().display(url, imageview);
				imageview.setScaleType(ImageView.ScaleType.CENTER);
				imageview.setAdjustViewBounds(true);
				imageview.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						showSaveDialog(url);
						// Returning true consumes the long press, so the tap that closes the
						// viewer does not also run.
						return true;
					}
				});
				currentUrl = url;
			}

			@Override
			public void onItemClick(int position, View view) {
				// A tap on an image closes the viewer and drops the references, so the next open
				// builds a new one.
				dialog.dismiss();
				pictureView = null;
				dialog = null;
				Log.d("currenturl", currentUrl + "--" + position);
			}
		});
		dialog.setContentView(pictureView);
		dialog.show();
		// Jumps to the tapped position once the dialog is showing.
		imageShowView.setCurrent(position);
	}

	/**
	 * Bottom sheet with save and cancel. Save writes the helper's bitmap for url to a file and
	 * copies it into the MediaStore; if no entry is created a failure toast is shown, otherwise a
	 * scan request is broadcast for the file.
	 */
	public void showSaveDialog(final String url) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.save_picture, null);
		final Dialog dialog = new Dialog(activity, R.style.MyDialogStyle);
		dialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.BOTTOM);
		lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
		lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(lp);
		dialog.show();
		TextView save = (TextView) view.findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File file = EmojiFilter.saveBitmap(ExampleApplication.getHelper().loadBitmap(url));
				try {
					// insertImage returns null when it cannot create the entry, so that case is
					// sent to the same catch as a missing file.
					if (MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), file.getName(), null) == null) {
						throw new FileNotFoundException(file.getPath());
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					dialog.dismiss();
					Toast.makeText(activity, "图片保存失败！", Toast.LENGTH_SHORT).show();
					return;
				}
				activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getPath())));
				dialog.dismiss();
				Toast.makeText(activity, "图片保存成功！", Toast.LENGTH_SHORT).show();
			}
		});
		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

}
