/*
 * Shows a school's micro lessons in a pull-to-refresh grid, and opens the lesson creator from an
 * add button. onCreate reads the user id and token from the "news" preferences. initView then
 * wires the views, the creator button and the two refresh gestures, and fires the first loadData.
 * loadData and loadMoreData POST the same endpoint with page size 12. They differ in the page they
 * ask for and in whether they clear or append to smallClassList, the list the grid adapter shows.
 * Each response path of loadData ends with onHeaderRefreshComplete, and each path of loadMoreData
 * ends with onFooterRefreshComplete.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.PullToRefreshView;
import com.gartebex.parent.jtjy_app_parent.adapter.SmallClassAdapter2;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.renrador.MicroCreateActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 此Activity是显示学校的微课 Activity，采用Gridview进行显示微课的列表
 */
public class MicroLessonForSchoolActivity extends Activity{

	/**
	 * Carries both gestures: a pull-down calls loadData and a pull-up calls loadMoreData, and each
	 * loader reports back here when its request ends.
	 */
	private PullToRefreshView pullToRefreshView;
	private SmallClassAdapter2 adapter;

	private GridView gridView;
	/**
	 * Filled by loadData and loadMoreData, which change it in place and then call
	 * adapter.notifyDataSetChanged so the grid redraws from it.
	 */
	private List <SmallClass> smallClassList = new ArrayList<SmallClass>();

	/**
	 * Hidden as each first-page request starts and after a non-empty first page. Shown when the
	 * first page comes back empty or its request fails.
	 */
	private LinearLayout noDataLayout;

	private ImageView addButton;
	private TextView totalTextView;
	
	/**
	 * Read once in onCreate from the private "news" preferences. A missing entry gives 0 here and
	 * "" for token, and both values go into every request body.
	 */
	private int userId;
	private int classId;
	private String token;
	
	/**
	 * Page of the last load-more request that returned items, 12 items per page. The footer
	 * listener steps it back when a load-more fails or is empty, and increments it
	 * before loadMoreData, so the first pull-up asks for page 2. loadData always sends "1" and
	 * resets this field.
	 */
	private int pageNumber = 1;
	
	/**
	 * Request code for the storage permission. onRequestPermissionsResult matches it with the
	 * literal case 1, so the two values must stay equal.
	 */
	private int permissionRequestCode = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mysmallclass);
		SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
	    userId =sp.getInt("userId", 0);
	    classId = getIntent().getIntExtra("classId", 1);
	    token = sp.getString("token", "");
		
		//初始化控件
		initView();
	}
	//初始化控件
	private void initView() {
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.pullToRefreshLayout);
		gridView = (GridView) findViewById(R.id.gridview);
		noDataLayout = (LinearLayout) findViewById(R.id.nodata);
		addButton = (ImageView) findViewById(R.id.button_sm);
		totalTextView = (TextView)findViewById(R.id.register_total);
		totalTextView.setText("校园微课");
		addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Runtime permissions apply from API 23, so only on those versions is storage
            	// access checked before the creator opens.
            	if(Build.VERSION.SDK_INT >=23) {
            		// A result other than 0 (PackageManager.PERMISSION_GRANTED) means access is
            		// not granted yet. In that case the creator opens later, from
            		// onRequestPermissionsResult, once the user allows it.
            		if(android.support.v4.content.ContextCompat.checkSelfPermission(MicroLessonForSchoolActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
        					!= 0){
        				//应用没有被授权
        				ActivityCompat.requestPermissions(MicroLessonForSchoolActivity.this, 
        						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
								permissionRequestCode);
        				}else{
        					Intent mIntent = new Intent(MicroLessonForSchoolActivity.this, MicroCreateActivity.class);
			            	mIntent.putExtra("isNote", false);
			            	startActivity(mIntent);
        			}
                }else{
                	// Below API 23 the permission is granted at install, so the creator opens
                	// directly, here started for a result with request code 3.
                	Intent mIntent = new Intent(MicroLessonForSchoolActivity.this, MicroCreateActivity.class);
	            	mIntent.putExtra("isNote", false);
	            	startActivityForResult(mIntent, 3);
                }
            }
        });
		//绑定适配器
		adapter = new SmallClassAdapter2(MicroLessonForSchoolActivity.this, smallClassList);
		gridView.setAdapter(adapter);
		//上拉刷新接口实现
		pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				// Incremented before the request, so loadMoreData sends the next page; the first
				// pull-up after loadData sends 2. The status-0, empty-array, other-status and
				// failure paths step it back.
				pageNumber++;
				loadMoreData();
			}
		});
		//下拉刷新接口实现
		pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				loadData();
			}
		});
		// The first page is fetched as soon as the views are wired, without waiting for a pull
		// gesture.
		loadData();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode){
			case 1:
			{
				// An empty result array falls to the denied branch, the same as a refusal.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent mIntent = new Intent(MicroLessonForSchoolActivity.this, MicroCreateActivity.class);
					mIntent.putExtra("isNote", false);
					startActivity(mIntent);
				} else {
					// Denial only shows a short toast, and the creator is not opened.
					Toast.makeText(MicroLessonForSchoolActivity.this, "CALL_PHONE Denied", Toast.LENGTH_SHORT).show();
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * 首次加载数据
	 */
	public void loadData(){
		//传入参数的类，开发者可以对传入的参数进行封装
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId",""+userId);
		params.addBodyParameter("type","1");
		params.addBodyParameter("token",token);
		// Resetting here means the next pull-up asks for page 2, however many pages were loaded
		// before.
		pageNumber = 1;
		params.addBodyParameter("pageNumber", "1");
		params.addBodyParameter("pageSize", "12");
		//网络请求框架
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl+"/getMicroClassForSchool.html",
				params,
				new RequestCallBack<String>() {
					@Override
					public void onLoading(long total, long current, boolean isUploading) {
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							Log.d("jsonmicrofroschool",jsonObject.toString());
							// Status "0" carries an error message in info and leaves the list
							// untouched. "200" carries the item array. Any other status only ends
							// the refresh.
							String status = jsonObject.getString("status");
							if (status.equals("0")){
								Toast.makeText(MicroLessonForSchoolActivity.this, (String)jsonObject.get("info"), Toast.LENGTH_SHORT).show();
								pullToRefreshView.onHeaderRefreshComplete();
							}else if(status.equals("200")){
								JSONArray jsonArray = jsonObject.getJSONArray("info");
								// Cleared before filling, so a pull-down replaces the grid's
								// contents instead of adding to them. For example, 24 old items
								// and a 5-item reply leave 5.
								smallClassList.clear();
								if (jsonArray.length() > 0) {
									for (int i = 0; i < jsonArray.length(); i++) {
										// Every key below is required. A missing one throws
										// JSONException; the rest of the loop is skipped and the
										// catch shows the items read so far and ends the refresh.
										JSONObject job = jsonArray.getJSONObject(i);
										SmallClass smallClass = new SmallClass();
										smallClass.setAddress(job.getString("address"));
										smallClass.setBody(job.getString("title"));
										smallClass.setTime(job.getString("createTime"));
										smallClass.setImage(job.getString("imgKey"));
										smallClass.setId(job.getInt("id"));
										smallClass.setDuration(job.getString("duration"));
										smallClass.setCommentCount(job.getInt("commentCount"));
										smallClass.setPlayCount(job.getInt("playCount"));
										smallClass.setGroup(job.getString("classId"));//传ID
										smallClass.setIscollect(job.getInt("type"));
										smallClass.setGroup(job.getString("userName"));//传发布者
										smallClassList.add(smallClass);
									}
									adapter.notifyDataSetChanged();
									noDataLayout.setVisibility(View.GONE);
									pullToRefreshView.onHeaderRefreshComplete();
								}else {
									// An empty first page shows the no-data layout.
									noDataLayout.setVisibility(View.VISIBLE);
									pullToRefreshView.onHeaderRefreshComplete();
								}
							}else {
								pullToRefreshView.onHeaderRefreshComplete();
							}
						} catch (Exception e) {
							// A malformed reply still redraws the grid, showing whatever items
							// were added before the exception.
							adapter.notifyDataSetChanged();
							pullToRefreshView.onHeaderRefreshComplete();
						}
					}
					@Override
					public void onStart(){
						super.onStart();
						// Hides the no-data layout as each request begins; the response handlers
						// show it again when needed.
						noDataLayout.setVisibility(View.GONE);
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure shows the no-data layout, but items already in the
						// list stay in it.
						noDataLayout.setVisibility(View.VISIBLE);
						pullToRefreshView.onHeaderRefreshComplete();
					}
				});
	}
	/**
	 * 上拉加载数据
	 */
	public void loadMoreData(){
		// Called only from the footer listener, after it has incremented pageNumber.
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId",""+userId);
		params.addBodyParameter("token",token);
		params.addBodyParameter("type","1");
		// Requests the page set by the footer listener, 12 items per page as the first load.
		// Results are appended, never cleared.
		params.addBodyParameter("pageNumber", ""+pageNumber);
		params.addBodyParameter("pageSize", "12");
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl+"/getMicroClassForSchool.html",
				params,
				new RequestCallBack<String>() {
					@Override
					public void onLoading(long total, long current, boolean isUploading) {
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject jsonObject = new JSONObject(responseInfo.result);
						Log.d("jsonmicrofroschool",jsonObject.toString());
						String status = jsonObject.getString("status");
						if (status.equals("0")){
							Toast.makeText(MicroLessonForSchoolActivity.this, (String)jsonObject.get("info"), Toast.LENGTH_SHORT).show();
							// A refused page is stepped back, so the next pull-up asks for the
							// same page again. For example, a refused page 3 returns the field to
							// 2, and the next pull-up sends 3 again.
							pageNumber--;
							pullToRefreshView.onFooterRefreshComplete();
						}else if(status.equals("200")){
							JSONArray jsonArray = jsonObject.getJSONArray("info");
							// An empty array means there are no more items. The footer spinner
							// is stopped, the page number is stepped back and the list stays as it is.
							if (jsonArray.length() > 0) {
							for (int i = 0; i <jsonArray.length(); i++){
								JSONObject job = jsonArray.getJSONObject(i);
								SmallClass smallClass = new SmallClass();
								// Each item on this path must also carry description and noteType,
								// keys loadData does not read. Here noteType fills the iscollect
								// field that loadData fills from type.
								smallClass.setAddress(job.getString("address"));
								smallClass.setBody(job.getString("title"));
								smallClass.setTime(job.getString("createTime"));
								smallClass.setImage(job.getString("imgKey"));
								smallClass.setId(job.getInt("id"));
								smallClass.setDuration(job.getString("duration"));
								smallClass.setCommentCount(job.getInt("commentCount"));
								smallClass.setPlayCount(job.getInt("playCount"));
								smallClass.setGroup(job.getString("userName"));
								smallClass.setDescription(job.getString("description"));
								smallClass.setIscollect(job.getInt("noteType"));
								smallClassList.add(smallClass);
							}
							adapter.notifyDataSetChanged();
							pullToRefreshView.onFooterRefreshComplete();}else{
								pageNumber--;
								pullToRefreshView.onFooterRefreshComplete();
							}
						}else {
							pageNumber--;
							pullToRefreshView.onFooterRefreshComplete();
						}
					} catch (Exception e) {
						// A malformed reply shows the items appended before the exception and
						// keeps the incremented page number.
						adapter.notifyDataSetChanged();
						pullToRefreshView.onFooterRefreshComplete();
					}
					}
					@Override
					public void onStart(){
						super.onStart();
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						// Failure leaves the loaded items in place, steps the page number back and
						// ends the footer refresh.
						pageNumber--;
						pullToRefreshView.onFooterRefreshComplete();
					}
				});
	}
}
