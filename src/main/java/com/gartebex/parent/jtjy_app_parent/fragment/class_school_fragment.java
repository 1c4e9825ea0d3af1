/*
 * Builds the school home screen: a photo banner, the school's name, picture and profile, and short
 * previews of news, parent-school articles, e-books and micro lessons, each opening its own
 * activity when tapped. onCreateView finds the views, binds adapters to empty lists and starts
 * SchoolInfoTask. That order matters because the adapters need the views and the task fills the
 * lists the adapters hold. The task's result is parsed on the UI thread into those lists, the
 * banner is rebuilt, and the school header is handed to messageHandler as a message. Banner
 * auto-play follows the fragment's resume and pause.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.E_BookActivity;
import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MicroLessonForSchoolActivity;
import com.gartebex.parent.jtjy_app_parent.MicroLessonItemActivity;
import com.gartebex.parent.jtjy_app_parent.MyTool.DateUtils;
import com.gartebex.parent.jtjy_app_parent.MyView.MyRoundImageView;
import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.MyView.ImageCycleView;
import com.gartebex.parent.jtjy_app_parent.MyView.MyGridView;
import com.gartebex.parent.jtjy_app_parent.MyView.VideoPlayView;
import com.gartebex.parent.jtjy_app_parent.News_TrendActivity;
import com.gartebex.parent.jtjy_app_parent.Parent_SchoolActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.SchoolIntroduceActivity;
import com.gartebex.parent.jtjy_app_parent.SchoolPictureActivity;
import com.gartebex.parent.jtjy_app_parent.adapter.EBookAdapter;
import com.gartebex.parent.jtjy_app_parent.adapter.NewsTrendAdapter;
import com.gartebex.parent.jtjy_app_parent.adapter.ParentSchoolAdapter;
import com.gartebex.parent.jtjy_app_parent.adapter.SmallClassAdapter2;
import com.gartebex.parent.jtjy_app_parent.model.DetailedItem;
import com.gartebex.parent.jtjy_app_parent.model.E_Book;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;
import com.gartebex.parent.jtjy_app_parent.model.SchoolNews;
import com.gartebex.parent.jtjy_app_parent.model.SchoolTtend;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class class_school_fragment extends Fragment implements OnTouchListener,
		OnItemClickListener {
	private View rootView;
	private HomeListView newsTrendList;
	private HomeListView parentSchoolList;
	private LinearLayout introduceLayout;

	/**
	 * Detail page address set by SchoolInfoTask. It stays empty until a "200" response is parsed
	 * and is passed to SchoolIntroduceActivity.
	 */
	private String schoolUrl = "";

	private LinearLayout newsTrendLayout;
	private LinearLayout parentSchoolLayout;
	private LinearLayout eBookLayout;
	private MyGridView eBookGrid;
	private TextView introduceView;
	private ScrollView scrollView;

	private ImageView schoolImage;
	private TextView nameView;
	private ImageCycleView cycleView;

	private LinearLayout scrollLayout;
	/**
	 * Y position where the current drag began, shared by ScrollTouchListener across separate touch
	 * events.
	 */
	private float touchStartY;
	/**
	 * True from the first move event until the finger is lifted.
	 */
	private boolean isDragging = false;

	private TextView introduceText;

	private List<SchoolNews> parentSchools;
	private List<SchoolTtend> newsItems;
	private NewsTrendAdapter newsTrendAdapter;
	private ParentSchoolAdapter parentSchoolAdapter;
	private EBookAdapter eBookAdapter;
	private List<E_Book> eBooks;
	private LinearLayout microLayout;
	private MyGridView microGrid;
	private SmallClassAdapter2 microAdapter;
	private List<SmallClass> microClasses;
	private TextView microEmptyView;
	private String token;
	private int userId;

	private ArrayList<PhotoItem> photos;
	/**
	 * Set only when messageHandler processes the header message, so it is 0 until then.
	 */
	private int schoolId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_school_school, null);
		SharedPreferences spf = getActivity().getSharedPreferences("news",
				getActivity().MODE_PRIVATE);
		// Missing preferences fall back to the literal "null" token and user id 0, and both are
		// sent with the school request.
		token = spf.getString("token", "null");
		userId = spf.getInt("userId", 0);
		// This must run first, because initAdapters and setClickListeners use the views it assigns
		// to fields.
		findViews();
		initAdapters();
		setClickListeners();
		return rootView;
	}

	private void initAdapters() {
		newsItems = new ArrayList<SchoolTtend>();
		parentSchools = new ArrayList<SchoolNews>();
		photos = new ArrayList<PhotoItem>();
		microClasses = new ArrayList<SmallClass>();
		eBooks = new ArrayList<E_Book>();

		// Each adapter holds the list created just above. The task later clears and refills these
		// same lists, so replacing them with new instances would leave the adapters showing stale
		// data.
		newsTrendAdapter = new NewsTrendAdapter(newsItems, getActivity());
		newsTrendList.setAdapter(newsTrendAdapter);
		parentSchoolAdapter = new ParentSchoolAdapter(parentSchools,
				getActivity());
		parentSchoolList.setAdapter(parentSchoolAdapter);
		eBookAdapter = new EBookAdapter(eBooks, getActivity());
		eBookGrid.setAdapter(eBookAdapter);

		microAdapter = new SmallClassAdapter2(getActivity(), microClasses);
		microGrid.setAdapter(microAdapter);
		// The banner starts with no photos and is set up again once the task has collected the
		// cover photos.
		setupBanner(photos);
		// Started last so that every list and adapter the result parser touches already exists.
		new SchoolInfoTask().execute();
	}

	private void setClickListeners() {
		eBookLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), E_BookActivity.class);
				startActivity(intent);
			}
		});
		newsTrendLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						News_TrendActivity.class);
				startActivity(intent);
			}
		});
		parentSchoolLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						Parent_SchoolActivity.class);
				startActivity(intent);
			}
		});
		introduceLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						SchoolIntroduceActivity.class);
				// Both extras are read at tap time. Before the school request succeeds, the id is
				// 0 and the address is empty.
				intent.putExtra("id", schoolId);
				intent.putExtra("school", schoolUrl);

				startActivity(intent);
			}
		});
	}

	private void findViews() {
		scrollLayout = (LinearLayout) rootView.findViewById(R.id.scroll_ll);
		newsTrendLayout = (LinearLayout) rootView
				.findViewById(R.id.news_trend_ll);
		parentSchoolLayout = (LinearLayout) rootView
				.findViewById(R.id.parent_school_ll);
		microGrid = (MyGridView) rootView.findViewById(R.id.gridview);
		microLayout = (LinearLayout) rootView.findViewById(R.id.parent_micro_ll);
		microEmptyView = (TextView) rootView
				.findViewById(R.id.news_parendmicro_nodata);
		// The micro lesson section gets its listener here rather than in setClickListeners.
		microLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						MicroLessonForSchoolActivity.class);
				startActivity(intent);
			}
		});
		eBookLayout = (LinearLayout) rootView.findViewById(R.id.e_book_ll);
		introduceLayout = (LinearLayout) rootView
				.findViewById(R.id.school_introduce_ll);
		cycleView = (ImageCycleView) rootView.findViewById(R.id.cycleView);
		introduceText = (TextView) rootView.findViewById(R.id.school_introduce);
		schoolImage = (ImageView) rootView.findViewById(R.id.school_image);
		nameView = (TextView) rootView.findViewById(R.id.school_name);
		eBookGrid = (MyGridView) rootView.findViewById(R.id.e_book_gridview);
		// Empty views are registered here for the e-book, parent-school and news lists. The micro
		// lesson placeholder is toggled by hand in messageHandler instead.
		eBookGrid.setEmptyView(rootView.findViewById(R.id.news_ebook_nodata));
		parentSchoolList = (HomeListView) rootView
				.findViewById(R.id.parent_school);
		parentSchoolList
				.setEmptyView(rootView.findViewById(R.id.news_parendschool_nodata));
		newsTrendList = (HomeListView) rootView.findViewById(R.id.news_trend_lv);
		newsTrendList.setEmptyView(rootView.findViewById(R.id.news_trend_nodata));
		scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
		scrollView.setOnTouchListener(new ScrollTouchListener());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

	 public void setupBanner(ArrayList<PhotoItem> urls) {
		 // The banner height is 30% of the screen height in pixels using integer math, e.g. 1920 *
		 // 3 / 10 = 576. With no activity attached the height is 0.
		 LinearLayout.LayoutParams layoutParams=new
		 LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		 getScreenHeight(getActivity())*3/10);
		 cycleView.setLayoutParams(layoutParams);
		 ImageCycleView.CycleItemListener listener=new
		 ImageCycleView.CycleItemListener() {
		
		 @Override
		 public void onItemClick(int position, View imageView) {
		 Intent intent=new Intent(getActivity(),SchoolPictureActivity.class);
		 startActivity(intent);
		 }
		
		 @Override
		 public void loadImage(String url, ImageView imageView) {
		 ExampleApplication.getHelper().display(url, imageView);
		 }
		 };
		 // Receives the shared photos list itself, and auto-play is started on every call,
		 // including the first one with an empty list.
		 cycleView.setImageResources(urls, listener);
		 cycleView.startAutoPlay();

	 }
	 public static int getScreenHeight(Context context) {
			if( context == null) {
				  return 0 ;
			  }
			  new DisplayMetrics();
			  // The height comes from the application context's display metrics, in pixels.
			  context = context.getApplicationContext();

			  return context.getResources()
		      .getDisplayMetrics().heightPixels;
			}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// 跳转到SchoolPictureActivity页面
		Intent intent = new Intent(getActivity(), SchoolPictureActivity.class);
		startActivity(intent);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Auto-play runs only while the fragment is resumed, and onPause stops it again.
		cycleView.startAutoPlay();
	}

	@Override
	public void onPause() {
		super.onPause();
		cycleView.stopAutoPlay();
	}

	@Override
	public void onDestroy() {
		// Releases the references to the loaded lists and the school image view once the fragment
		// is destroyed.
		super.onDestroy();
		if (parentSchools != null)
			parentSchools = null;
		if (eBooks != null)
			eBooks = null;
		if (newsItems != null)
			newsItems = null;
		if (schoolImage != null)
			schoolImage = null;
	}

	private class ScrollTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only tracks the drag start point and returns false, so the ScrollView still receives
			// and handles every event.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				touchStartY = event.getY();
				Log.d("json", +event.getY() + "--");

				break;
			case MotionEvent.ACTION_MOVE:
				if (!isDragging) {
					// The first move event resets the start point, so distance counts from where
					// dragging began rather than from the initial press.
					touchStartY = event.getY();
					isDragging = true;

				}
				int scrollY = v.getScrollY();
				if (scrollY == 0) {
					if (event.getY() - touchStartY > 50) {

					} else {

					}
				}

				break;
			case MotionEvent.ACTION_UP:

				scrollY = v.getScrollY();
				// Lifting the finger ends the drag, so the next move starts a new one.
				isDragging = false;
				if (scrollY == 0) {
					if (event.getY() - touchStartY > 50) {

					} else {

					}

				}
				break;

			}
			return false;
		}
	}

	private class SchoolInfoTask extends AsyncTask<Integer, Void, String> {
		@Override
		protected String doInBackground(Integer... params) {
			return requestSchoolInfo(params);
		}

		@Override
		protected void onPostExecute(String result) {
			parseSchoolInfo(result);
		}

		protected String requestSchoolInfo(Integer... params) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("userId", "" + userId);
			data.put("token", token);
			// Runs on the background thread, and the raw response text goes to onPostExecute.
			String json = HttpUtils.request("/getSchoolInfo.html", data);
			return json;
		}

		protected void parseSchoolInfo(String json) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				Log.d("json,schoolinfo", jsonObject.toString());
				String status = jsonObject.getString("status");
				// Status "0" shows the server's info text as a toast if the fragment is still
				// attached. Status "200" fills every section, and any other status leaves the
				// screen unchanged.
				if (status.equals("0")) {
					if (getActivity() != null)
						Toast.makeText(getActivity(),
								(String) jsonObject.get("info"), Toast.LENGTH_SHORT)
								.show();
				} else if (status.equals("200")) {
					// Sections are parsed in a fixed order. A missing key or malformed item throws
					// and the catch below only logs it, so earlier sections are already refreshed
					// while later sections and the header keep their old content.
					JSONObject obj = jsonObject.getJSONObject("info");
					newsItems.clear();
					JSONArray trendArray = obj.getJSONArray("latestNews");
					// Every entry is parsed but only the first three are kept, so a malformed
					// entry beyond the third still aborts the rest.
					for (int i = 0; i < trendArray.length(); i++) {
						JSONObject trendObject = trendArray.getJSONObject(i);
						SchoolTtend item = SchoolTtend.ToProject(trendObject);
						if (newsItems.size() < 3)
							newsItems.add(item);
					}
					newsTrendAdapter.notifyDataSetChanged();
					// 电子读物
					eBooks.clear();
					// E-books are not capped, so every entry is kept.
					JSONArray readArray = obj.getJSONArray("elePbulictionsPojos");
					for (int i = 0; i < readArray.length(); i++) {
						JSONObject readObject = readArray.getJSONObject(i);
						E_Book item = E_Book.ToProject(readObject);
						eBooks.add(item);
					}
					eBookAdapter.notifyDataSetChanged();
					parentSchools.clear();
					JSONArray schoolArray = obj
							.getJSONArray("parentSchoolPojos");
					for (int i = 0; i < schoolArray.length(); i++) {
						JSONObject schoolObject = schoolArray.getJSONObject(i);
						SchoolNews item = SchoolNews.fromJson(schoolObject);
						// The id is overwritten from parentSchoolId after fromJson, and only the
						// first three articles are kept.
						item.setId(schoolObject.getInt("parentSchoolId"));
						if (parentSchools.size() < 3)
							parentSchools.add(item);
					}
					parentSchoolAdapter.notifyDataSetChanged();
					photos.clear();
					JSONArray imgArray = obj.getJSONArray("schoolPhotoCover");
					// Cover photos are capped at two by bounding the loop at min(length, 2). For
					// example, 5 covers give indices 0 and 1, and an empty array gives none.
					for (int i = 0; i < (imgArray.length() > 2 ? 2
							: imgArray.length()); i++) {
						JSONObject imgObject = imgArray.getJSONObject(i);
						PhotoItem item = PhotoItem.fromJson(imgObject);
						photos.add(item);
					}
					// 微课
					microClasses.clear();
					JSONArray classArray = obj.getJSONArray("myMicroClassPojos");
					// Micro lessons use the same cap of two. Each field is read with getString or
					// getInt, so any missing key aborts the rest of the parsing.
					for (int i = 0; i < (classArray.length() > 2 ? 2
							: classArray.length()); i++) {
						SmallClass c = new SmallClass();
						JSONObject classObject = classArray.getJSONObject(i);
						c.setAddress(classObject.getString("address"));
						c.setBody(classObject.getString("title"));
						c.setTime(classObject.getString("createTime"));
						c.setImage(classObject.getString("imgKey"));
						c.setId(classObject.getInt("id"));
						c.setDuration(classObject.getString("duration"));
						c.setCommentCount(classObject.getInt("commentCount"));
						c.setPlayCount(classObject.getInt("playCount"));
						c.setGroup(classObject.getString("classId"));
						c.setGroup(classObject.getString("userName"));
						c.setDescription(classObject.getString("description"));
                          c.setIscollect(classObject.getInt("noteType"));
						microClasses.add(c);
					}
					// The micro adapter is notified here, but the placeholder's visibility is set
					// later in messageHandler.
					microAdapter.notifyDataSetChanged();
					Log.d("jsonmicrolesson", classArray.toString());

					// Rebuilds the banner with the refreshed cover photos.
					setupBanner(photos);

					DetailedItem detailedItem = new DetailedItem();
					// DetailedItem carries the header: detail holds the full image URL, number the
					// school id, label the name and note the profile text. Both URLs are relative
					// paths joined to ServerUrls.h5BaseUrl.
					detailedItem.setDetail(ServerUrls.h5BaseUrl
							+ obj.getString("schoolProfileImageUrl"));
					detailedItem.setNumber(obj.getInt("schoolId"));
					detailedItem.setLabel(obj.getString("schoolName"));
					detailedItem.setNote(obj.getString("schoolProfile"));
					// schoolUrl is assigned right away, while schoolId waits until the message is
					// handled.
					schoolUrl = ServerUrls.h5BaseUrl
							+ obj.getString("detailUrl");
					Message m = new Message();
					m.obj = detailedItem;
					m.what = 1;
					// The header update is queued to messageHandler instead of being applied here,
					// so it runs on a later pass of that handler's looper.
					messageHandler.sendMessage(m);

				}
			} catch (Exception e) {
				Log.d("eeeeee", e.toString());
			}
			super.onPostExecute(json);
		}
	}

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the fragment. Only messages with what == 1 are acted on.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {
				DetailedItem detailedItem = (DetailedItem) msg.obj;
				nameView.setText(detailedItem.getLabel());
				// "&nbsp;" entities are stripped before the profile text goes through
				// DateUtils.format.
				introduceText.setText(DateUtils.format(detailedItem.getNote()
						.replace("&nbsp;", "")));
				ExampleApplication.getHelper().display(detailedItem.getDetail(),
						schoolImage);
				schoolId = detailedItem.getNumber();
				Log.d("json", schoolUrl);
				// The micro lesson placeholder is shown only when no lesson was parsed.
				if (microClasses.size() > 0) {
					microEmptyView.setVisibility(View.GONE);
				} else {
					microEmptyView.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/**
	 * Adapter over microClasses that keeps one cached holder per row.
	 */
	class MicroLessonAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return microClasses.size();
		}

		@Override
		public Object getItem(int position) {
			return microClasses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SmallClass smallClass = microClasses.get(position);
			MicroLessonHolder holder;
			// Views are looked up only when a row is inflated and are kept in the holder stored as
			// the view's tag, which recycled rows reuse.
			if (convertView == null) {
				holder = new MicroLessonHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.activity_microlesson_item, null);
				// 找View
				holder.nameText = (TextView) convertView
						.findViewById(R.id.micro_name);
				holder.personName = (TextView) convertView
						.findViewById(R.id.micro_person_name);
				holder.avatarImage = (MyRoundImageView) convertView
						.findViewById(R.id.micro_person_header);
				holder.playNum = (TextView) convertView
						.findViewById(R.id.micro_playnum);
				holder.commentImage = (ImageView) convertView
						.findViewById(R.id.micro_commentImg);
				holder.commentNum = (TextView) convertView
						.findViewById(R.id.micro_commentNum);
				holder.videoView = (VideoPlayView) convertView
						.findViewById(R.id.micro_videoview);
				holder.shareImage = (ImageView) convertView
						.findViewById(R.id.micro_share);
				holder.thumbnailImage = (ImageView) convertView
						.findViewById(R.id.micro_imageview);
				holder.playImage = (ImageView) convertView
						.findViewById(R.id.micro_play);
				holder.lengthView = (TextView) convertView
						.findViewById(R.id.micro_length);
				convertView.setTag(holder);
			} else {
				holder = (MicroLessonHolder) convertView.getTag();
			}
			final MicroLessonHolder finalHolder = holder;
			// Listeners are attached again on each bind, so they capture this row's lesson rather
			// than the one a recycled view showed before.
			holder.playImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Play hides the thumbnail, play button and length label, then starts the
					// video from the lesson's address.
					finalHolder.videoView.setUrl(smallClass.getAddress());
					finalHolder.playImage.setVisibility(View.GONE);
					finalHolder.lengthView.setVisibility(View.GONE);
					finalHolder.thumbnailImage.setVisibility(View.GONE);
					finalHolder.videoView.play();
					Log.d("jsonlessonlength",
							finalHolder.videoView.getDuration() + "----++");
				}
			});

			// The thumbnail URL is the lesson's address with a fixed query suffix appended.
			String url = smallClass.getAddress() + "?vframe/jpg/offset/3";
			ExampleApplication.getImageLoader().display(url,
					holder.thumbnailImage);
			holder.lengthView.setText(smallClass.getDuration());
			// Tapping the row opens the lesson page with its address and id.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(),
							MicroLessonItemActivity.class);
					intent.putExtra("path", smallClass.getAddress());
					intent.putExtra("id", smallClass.getId());
					startActivity(intent);
				}
			});

			holder.nameText.setText(smallClass.getBody());
			holder.personName.setText(smallClass.getGroup());
			holder.playNum.setText(smallClass.getPlayCount() + "次播放");
			holder.commentNum.setText(smallClass.getCommentCount() + "");
			// The avatar view is loaded from the lesson's image value.
			ExampleApplication.getImageLoader().display(smallClass.getImage(),
					holder.avatarImage);
			return convertView;
		}

	}

	/**
	 * Caches one row's child views so getView avoids repeated lookups.
	 */
	class MicroLessonHolder {
		private TextView nameText;
		private TextView personName;
		private MyRoundImageView avatarImage;
		private TextView playNum;
		private ImageView commentImage;
		private TextView commentNum;
		private VideoPlayView videoView;
		private ImageView shareImage;
		private ImageView thumbnailImage;
		private ImageView playImage;
		private TextView lengthView;
	}
}
