/*
 * Shows a full-screen, swipeable viewer for the picture URLs passed in the "images" extra, opening
 * on the "select" index. One SmartImageView per URL is created up front and handed out by
 * ImagePagerAdapter, while a row of indicator dots is kept in step by PageChangeListener calling
 * updateIndicator. Tapping a page closes the viewer. Long pressing it starts a DownloadThread that
 * writes the picture to external storage and posts the outcome to a DownloadCallback handler,
 * which registers the file with the gallery and shows a toast. URL list, page views and dots are
 * all looked up by the same index, so they must be the same size.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.xunfang.widgets.SmartImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClassRoundPictureShowActivity extends FragmentActivity implements
		View.OnClickListener {
	/**
	 * Set from the "images" extra in onCreate; initViews and initIndicators call size() on it, so
	 * the extra has to be present.
	 */
	ArrayList<String> imageUrls;

	private ViewPager viewPager;
	private LinearLayout radioGroup; // 单选按钮组
	private List<View> indicatorViews;
	private List<SmartImageView> pageViews;

	/**
	 * Page to open on, from the "select" extra; 0 when the extra is missing.
	 */
	private int selectIndex = 0;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classround_pictureshow);
		imageUrls = getIntent().getStringArrayListExtra("images");
		selectIndex = getIntent().getIntExtra("select", 0);
		Toast.makeText(this, "长按保存到本地", Toast.LENGTH_SHORT).show();
		initViews();
	}

	private void initViews() {
		radioGroup = (LinearLayout) this.findViewById(R.id.radiogroup);
		viewPager = (ViewPager) this.findViewById(R.id.viewpager);
		pageViews = new ArrayList<SmartImageView>();
		// Views are only created here; each one gets its URL later, when the adapter instantiates
		// its page.
		for (int i = 0; i < imageUrls.size(); i++) {
			SmartImageView iView = new SmartImageView(this);

			pageViews.add(iView);
		}

		ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(pageViews);
		viewPager.setAdapter(pagerAdapter);

		viewPager.setCurrentItem(selectIndex);

		initIndicators();
		// initIndicators leaves every dot selected, so this call is what narrows the highlight to
		// the opening page.
		updateIndicator(selectIndex);

		viewPager.setOnPageChangeListener(new PageChangeListener(this));

	}

	/**
	 * Selects the dot at index and clears all the others, so the selector state of R.id.image
	 * marks the current page; an index outside 0..size-1 clears every dot.
	 */
	public void updateIndicator(int index) {
		for (int position = 0 ; position < indicatorViews.size() ; position++){
			View view = indicatorViews.get(position) ;
			if (index == position){
				view.findViewById(R.id.image).setSelected(true) ;
			}
			else{
				view.findViewById(R.id.image).setSelected(false) ;
			}
		}
	}

	/**
	 * ext becomes both the file name (ext.jpg) and the gallery title. The callback Handler is
	 * built here, on the thread that handles the long press, so the download result comes back to
	 * that thread.
	 */
	public void saveImage(String ext, String path) throws IOException {
		DownloadCallback callback = new DownloadCallback(this, ext);

		new DownloadThread(this, path, ext, callback).start();
	}

	/**
	 * 创建指示器
	 */
	private void initIndicators() {
		indicatorViews = new ArrayList<View>();
		for (int i = 0; i < imageUrls.size(); i++) {
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.radiobutton, null);
			ImageView iView = (ImageView) view.findViewById(R.id.image);
			indicatorViews.add(view);
			// Starting all dots as selected is undone by the updateIndicator call that follows in
			// initViews.
			iView.setSelected(true);
			radioGroup.addView(view);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image:
			finish();
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pageViews != null) {
			pageViews = null;
		}
		if (imageUrls != null) {
			imageUrls = null;
		}

	}

	public class ImagePagerAdapter extends PagerAdapter {

		private List<SmartImageView> views;

		public ImagePagerAdapter(List<SmartImageView> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			// Counts URLs rather than views; initViews builds exactly one view per URL, so both
			// give the same number.
			return imageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view leaves the container but stays in the list, so instantiateItem can add the
			// same instance back and reload its URL when the page returns.
			container.removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final SmartImageView view = views.get(position);

			view.setImageUrl(imageUrls.get(position));
			container.addView(view);
			view.setOnClickListener(new ImageClickListener(this));
			// The save name is a timestamp fixed when the page is built, not when it is
			// long-pressed; "HH" is the 24-hour clock field.
			Date date = new Date();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyyMMddHHmmss");
			// The "_" plus position suffix keeps apart the names of pages built within the same
			// second, e.g. pages 1 and 2 end in "_1" and "_2".
			String ext = simpleDateFormat.format(date) + "_" + position;
			view.setOnLongClickListener(new ImageLongClickListener(this, ext,
					position));
			return view;
		}
	}

	static class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		private final ClassRoundPictureShowActivity activity;

		PageChangeListener(ClassRoundPictureShowActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the dots in step when the user swipes rather than opening on a page.
			activity.updateIndicator(position);
		}
	}

	/** A tap on a picture closes the viewer. */
	class ImageClickListener implements View.OnClickListener {
		ImageClickListener(ImagePagerAdapter adapter) {
		}

		@Override
		public void onClick(View v) {
			finish();
		}
	}

	/** A long press saves that page's picture under the name given. */
	class ImageLongClickListener implements View.OnLongClickListener {
		private final String ext;
		private final int position;

		ImageLongClickListener(ImagePagerAdapter adapter, String ext, int position) {
			this.ext = ext;
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {
			try {
				saveImage(ext, imageUrls.get(position));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Returning true consumes the long press, so the tap listener that closes the viewer
			// does not also fire when the finger lifts.
			return true;
		}
	}

	/** Downloads the picture at path to yjxy/picture/ext.jpg; tells the callback the file (what 1) or the failure (what 0). */
	static class DownloadThread extends Thread {
		private final String path;
		private final File file;
		private final Handler callback;

		DownloadThread(ClassRoundPictureShowActivity activity, String path, String ext, Handler callback) {
			this.path = path;
			// The path is fixed at construction: the external storage root, then yjxy/picture/,
			// then ext.jpg.
			this.file = new File(Environment.getExternalStorageDirectory(), "yjxy/picture/" + ext + ".jpg");
			this.callback = callback;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				// The result of mkdirs is not checked; if the folder cannot be made, opening the
				// FileOutputStream throws and the catch block reports failure.
				file.getParentFile().mkdirs();
				conn = (HttpURLConnection) new URL(path).openConnection();
				// A connect longer than 15 s or a stalled read longer than 30 s throws and ends in
				// the failure branch.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				in = conn.getInputStream();
				out = new FileOutputStream(file);
				byte[] buf = new byte[4096];
				// Copies in 4096-byte chunks until read returns -1 at end of stream, writing only
				// the n bytes each read filled.
				for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
				out.close();
				in.close();
				conn.disconnect();
				// what 1 with the File as obj is delivered on the thread that created the
				// callback.
				callback.obtainMessage(1, file).sendToTarget();
			} catch (Exception e) {
				// On any failure the partly written file is closed and deleted, so no truncated
				// picture is left behind, then what 0 is sent.
				EmojiFilter.closeQuietly(out);
				file.delete();
				callback.sendEmptyMessage(0);
			} finally {
				EmojiFilter.closeQuietly(out);
				EmojiFilter.closeQuietly(in);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	/** Puts the saved picture into the gallery and says where it is. */
	static class DownloadCallback extends Handler {
		private final ClassRoundPictureShowActivity activity;
		private final String ext;

		DownloadCallback(ClassRoundPictureShowActivity activity, String ext) {
			this.activity = activity;
			this.ext = ext;
		}

		@Override
		public void handleMessage(Message msg) {
			// Any what other than 1 counts as a failed download.
			if (msg.what != 1) {
				Toast.makeText(activity, "图片保存失败", Toast.LENGTH_SHORT).show();
				return;
			}
			File file = (File) msg.obj;
			try {
				// Copies the file into the media store with ext as its title; a failure here is
				// only logged, and the toast below still reports the saved path.
				MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), ext, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Asks the media scanner to index the file at its own path as well.
			activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			Toast.makeText(activity, "图片已保存到" + file.getPath(), Toast.LENGTH_SHORT).show();
		}
	}
}
