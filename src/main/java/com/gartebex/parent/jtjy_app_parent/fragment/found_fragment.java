/*
 * Builds a discovery screen with a picture carousel, a list of dynamic articles, a list of special
 * topics, and entry points into the small-class and sync-class activities. onCreateView reads
 * token, userId and userType from the "news" preferences, then calls initViews and initData, which
 * set up empty lists, adapters and the banner before loadHomeData posts to the find/index
 * endpoint. The success callback refills all three lists, rebuilds the list adapters and resets
 * the banner from the same response. The carousel runs between onResume and onPause. onDestroy
 * nulls the lists so that a response arriving later is dropped.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.FoundItemActivity;
import com.gartebex.parent.jtjy_app_parent.FoundSearch_Activity;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.MyView.ImageCycleView;
import com.gartebex.parent.jtjy_app_parent.MyView.MyScrollView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.SmallClassActivity;
import com.gartebex.parent.jtjy_app_parent.SyncClassActivity;
import com.gartebex.parent.jtjy_app_parent.adapter.FoundDynamicAdapter;
import com.gartebex.parent.jtjy_app_parent.adapter.FoundListAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Found;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.model.Article;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherSmallClassActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherSyncClassActivity;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class found_fragment extends Fragment implements View.OnClickListener,View.OnTouchListener{
	private View rootView;
	private HomeListView specialListView,foundListView;
	private FoundListAdapter specialAdapter;
	private java.util.List<com.gartebex.parent.jtjy_app_parent.model.Found> foundList;
	private java.util.List<Article> dynamicList;
	private java.util.ArrayList<PhotoItem> bannerList;
	private ImageCycleView cycleView;
	private ImageView searchView;
	private LinearLayout classLayout,searchLayout;
	private LinearLayout syncClassLayout;
	private RelativeLayout totalLayout;
	private TextView cancelView;
	private MyScrollView scrollView;
	/**
	 * Used only by ScrollTouchListener; scrolled becomes true on the first ACTION_MOVE and nothing
	 * here sets it back to false.
	 */
	private boolean scrolled=false;
	private float touchStartY;

	private ImageView placeholderImage;
	private String token;
	private int userId,userType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.isRemoving();
		rootView=inflater.inflate(R.layout.fragment_found, null);
		SharedPreferences shared=getActivity().getSharedPreferences("news", Context.MODE_PRIVATE);
		// Missing keys fall back to the string "null" for the token, 0 for userId and 3 for
		// userType; these are posted in loadHomeData and tested in onClick.
		token=shared.getString("token","null");
		userId=shared.getInt("userId",0);
		userType=shared.getInt("userType",3);
		// initViews must run first, because initData's setupBanner and setAdapter calls use
		// cycleView and specialListView.
		initViews();
		initData();
		return rootView;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// With dynamicList null, the guard at the top of onSuccess returns, so a home response
		// that arrives after destruction touches no list.
		if (foundList!=null)
			foundList=null;
		if (dynamicList!=null)
			dynamicList=null;
		if(bannerList!=null)
			bannerList=null;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Autoplay runs only while the fragment is resumed and is stopped in onPause. Each resume
		// also scrolls back to a vertical offset of 20 px, as onHiddenChanged and a finished load
		// do.
		cycleView.startAutoPlay();
		scrollView.smoothScrollTo(0, 20);
	}
	@Override
	public void onPause(){
		super.onPause();
		cycleView.stopAutoPlay();
	}



	private void initData() {
		foundList = new ArrayList<Found>();
		dynamicList = new ArrayList<>();
		bannerList = new java.util.ArrayList<>();
		// The banner starts out with the empty list. loadHomeData fills that same list object and
		// calls setupBanner again.
		this.setupBanner(bannerList);
		specialAdapter=new FoundListAdapter(foundList,getActivity());
		specialListView.setAdapter(specialAdapter);
		loadHomeData();
	}

	@Override
	public void onHiddenChanged(boolean isShow)
	{
		super.onHiddenChanged(isShow);
		// The flag is true when the fragment becomes hidden. The scroll runs both when it is
		// hidden and when it is shown.
		scrollView.smoothScrollTo(0, 20);
	}

	private void initViews() {
		foundListView=(HomeListView)rootView.findViewById(R.id.found_listview);
		specialListView=(HomeListView)rootView.findViewById(R.id.speciallv);
		classLayout=(LinearLayout)rootView.findViewById(R.id.found_lisclass);
		syncClassLayout=(LinearLayout)rootView.findViewById(R.id.found_syncclass);
		cycleView=(ImageCycleView) rootView.findViewById(R.id.cycleView);
		classLayout.setOnClickListener(this);
		syncClassLayout.setOnClickListener(this);

		totalLayout= (RelativeLayout) rootView.findViewById(R.id.total_ll);
		searchLayout= (LinearLayout) rootView.findViewById(R.id.search_ll);
		searchView=(ImageView)rootView.findViewById(R.id.search);
		searchView.setOnClickListener(this);
		cancelView=(TextView)rootView.findViewById(R.id.cancel);
		cancelView.setOnClickListener(this);

		scrollView=(MyScrollView)rootView.findViewById(R.id.scrollview);
		scrollView.setOnTouchListener(new ScrollTouchListener());
		// The page starts scrolled to the top; onResume then moves it to offset 20.
		scrollView.fullScroll(View.FOCUS_UP);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			/**
			 * 搜索功能
			 * */
			case R.id.search:
				startActivity(new Intent(getActivity(),FoundSearch_Activity.class));
				break;
			case R.id.cancel:
				// Cancel collapses the search bar and shows the main layout again.
				searchLayout.setVisibility(View.GONE);
				totalLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.found_lisclass:
				// Only a userType equal to AppConstants.enumZeroBis opens SmallClassActivity. Any
				// other value, including the default of 3, opens the teacher activity, and the
				// sync-class case below splits the same way.
				if (userType== AppConstants.enumZeroBis){
					Intent intent=new Intent(getActivity(),SmallClassActivity.class);
					getActivity().startActivity(intent);
				}else{
					Intent intent=new Intent(getActivity(),TeacherSmallClassActivity.class);
					getActivity().startActivity(intent);
				}
				break;
			case R.id.found_syncclass:
				if (userType== AppConstants.enumZeroBis){
					Intent sync=new Intent(getActivity(),SyncClassActivity.class);
					getActivity().startActivity(sync);
				}else{
					Intent sync =new Intent(getActivity(),TeacherSyncClassActivity.class);
					getActivity().startActivity(sync);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Reads the keys in order. On a JSONException it prints the stack trace and still returns the
	 * School, with the fields read before the failing key set. For example, if gradeId is missing,
	 * the id, image and name are set and the grade fields keep their defaults.
	 */
	public static School parseSchool(JSONObject jsonObject) {
		School sc = new School();
		try {
			sc.setId(jsonObject.getInt("classId"));
			sc.setImage(jsonObject.getString("classHeadImg"));
			sc.setName(jsonObject.getString("className"));
			sc.setGradeId(jsonObject.getInt("gradeId"));
			sc.setGradeName(jsonObject.getString("gradeName"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sc;
	}

	public void setupBanner(final java.util.ArrayList<PhotoItem> items){
		int width = LinearLayout.LayoutParams.MATCH_PARENT;
		// The banner is 30 percent of the screen height, so a 1920 px screen gives 1920*3/10 = 576
		// px. With no activity, getScreenHeight returns 0 and the banner gets zero height.
		int height = getScreenHeight(getActivity())*3/10;
		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(width, height);
		cycleView.setLayoutParams(para);
		ImageCycleView.CycleItemListener listener = new ImageCycleView.CycleItemListener() {
			@Override public void onItemClick(int position, View view) {
				Intent intent=new Intent(getActivity(),FoundItemActivity.class);
				// The listener captures the items list, and getCount holds the dynamicId that
				// loadHomeData stored. Tapping banner 2 therefore opens FoundItemActivity with
				// that picture's dynamicId as "id".
				intent.putExtra("id",items.get(position).getCount());
				startActivity(intent);
			}
			@Override public void loadImage(String url, ImageView imageView) {
				ExampleApplication.getHelper().display(url, imageView);
			}
		};
		cycleView.setImageResources(items, listener);
		cycleView.startAutoPlay();
	}

	public static int getScreenHeight(Context context) {
		if(context == null){return 0;}
		DisplayMetrics dm = new DisplayMetrics();
		// This replaces the DisplayMetrics created on the line above with the application's
		// metrics. heightPixels is the height in pixels.
		dm = context.getApplicationContext().getResources().getDisplayMetrics();
		return dm.heightPixels;
	}

	/**
	 * Records the starting Y of a touch on the scroll view. It returns false so that the scroll
	 * view still receives and handles every event.
	 */
	private class ScrollTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					touchStartY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					if(!scrolled){
						touchStartY=event.getY();
						scrolled=true;
					}
					if (v.getScrollY() == 0&& event.getY() - touchStartY > 50) {
					}
					break;
				case MotionEvent.ACTION_UP:
				default:
					break;
			}
			return false;
		}
	}

	/**
	 * Posts userId, token and pageSize 6 to the find/index endpoint on ServerUrls.baseUrl. Only
	 * onSuccess does any work, and a failed request leaves the current lists and banner unchanged.
	 */
	public void loadHomeData(){
		final RequestParams params=new RequestParams();
		params.addBodyParameter("userId",""+userId);
		params.addBodyParameter("token",token);
		params.addBodyParameter("pageSize","6");
		com.lidroid.xutils.HttpUtils httpUtile=new com.lidroid.xutils.HttpUtils();
		httpUtile.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl+ "/find/index.html", params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				// Covers a fragment that is detached, or one that onDestroy has already cleared.
				if (getActivity()==null || dynamicList==null)
					return;
				try {
					JSONObject json=new JSONObject(info.result);
					String status=json.getString("status");
					// A status of "0" shows the server's info text as a toast, and "200" refreshes
					// every section. Any other status is ignored.
					if (status.equals("0")){
						if (getActivity() != null)
							Toast.makeText(getActivity(),(String)json.get("info"),Toast.LENGTH_SHORT).show();
					}else if (status.equals("200")){
						JSONObject jsonObject=json.getJSONObject("info");
						JSONObject projectJsonObject=jsonObject.getJSONObject("dynamicAndSpecialPojo");
						/**
						 * 发布动态
						 * */
						JSONArray dynamicArray=projectJsonObject.getJSONArray("dynamicPojos");
						// Each list is cleared before it is refilled, so repeated loads do not
						// pile up duplicates.
						dynamicList.clear();
						for (int i=0;i<dynamicArray.length();i++){
							JSONObject temp=dynamicArray.getJSONObject(i);
							Article article=Article.fromJson(temp);
							dynamicList.add(article);
							// The readCount is set after the add, which works because the list
							// holds the same Article object.
							article.setReadCount(temp.getInt("readCount"));
						}
						foundListView.setAdapter(new FoundDynamicAdapter(dynamicList,getActivity()));
						foundList.clear();
						/**
						 *专题
						 * */
						JSONArray jsonArray=projectJsonObject.getJSONArray("returnSpecialPojos");
						for (int i=0;i<jsonArray.length();i++){
							JSONObject tempObject=jsonArray.getJSONObject(i);
							com.gartebex.parent.jtjy_app_parent.model.Found special=com.gartebex.parent.jtjy_app_parent.model.Found.ToProject(tempObject);
							foundList.add(special);
						}
						specialListView.setAdapter(new FoundListAdapter(foundList,getActivity()));
						/**
						 *轮播图
						 * */
						bannerList.clear();
						JSONArray picArray=jsonObject.getJSONArray("imagePojos");
						Log.d("jsonpicture",picArray.toString());
						// At most 5 banner pictures are kept: 8 pictures give 5, and 3 give 3.
						for (int i=0;i<(picArray.length()>5?5:picArray.length());i++){
							JSONObject picture=picArray.getJSONObject(i);
							PhotoItem item=PhotoItem.fromJson(picture);
							// The dynamicId is stored in the item's count, which the banner click
							// sends on as "id".
							item.setCount(picture.getInt("dynamicId"));
							bannerList.add(item);
						}
						setupBanner(bannerList);
						scrollView.smoothScrollTo(0, 20);
					}
				} catch (JSONException e) {
					// A parse error part way through leaves the sections already rebuilt in place
					// and the later lists cleared or only partly filled.
					e.printStackTrace();
				}
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onStart() {}

			@Override
			public void onFailure(HttpException e, String s) {
			}
		});
	}
}
