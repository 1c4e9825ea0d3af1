/*
 * Lists synchronised-class items for the user's class, with one Gallery tab per course. onCreate
 * reads token and userId, creates the lists and calls loadGrades, which fetches the courses on a
 * background thread. Its handler fills the Gallery with GradeTabAdapter and picks a tab. Picking a
 * tab records courseId and courseName, highlights that tab and starts GradeClassTask. That task
 * fetches items for gradeId and courseId, refills `classes` (the list shared with
 * SyclClassAdapter) and shows or hides the no-data layout. GradeTabAdapter stores each tab's text
 * and line views by position, so a selection can reset the colours of every tab.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.adapter.SyclClassAdapter;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SyncClassActivity extends Activity implements View.OnClickListener{
	
	private ListView classListView;
	private ImageView searchButton,emptyView;
	private SyclClassAdapter adapter;
	/**
	 * gradeId comes from the "classId" in the course reply. courseId comes from the selected tab,
	 * or from the first course after loading.
	 */
	private int gradeId,courseId;
	private List<SmallClass> classes;
	private String token;
	private int userId;
	private ProgressDialog progressDialog;
	/**
	 * className is prefixed to every tab label. courseName is the selected tab's name and is sent
	 * with the list request.
	 */
	private String className,courseName;
	private Gallery gallery;
	private List<ClassInfo> gradeItems;
	/**
	 * Indexed by tab position alongside gradeTextViews. GradeTabAdapter always grows and sets both
	 * together, so they stay the same length.
	 */
	private List<TextView> lineViews;
	private List<TextView> gradeTextViews;
	private LinearLayout noDataLayout;
	private TextView titleView;
	private ProgressBar progressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_syncclass);
		SharedPreferences preferences = getSharedPreferences("news", MODE_PRIVATE);
		progressDialog = new ProgressDialog(SyncClassActivity.this);
		progressDialog.setCanceledOnTouchOutside(false);
		token = preferences.getString("token", "");
		userId = preferences.getInt("userId", 0);
		// Starts the course request before initViews runs. Its handler messages are handled on the
		// main thread only after onCreate returns, by which time the gallery and other views are
		// assigned.
		initLists();
		// The adapter holds the same `classes` list that GradeClassTask clears and refills, so
		// notifyDataSetChanged is enough to redraw it.
		adapter = new SyclClassAdapter(SyncClassActivity.this, classes);
		initViews();
		
	}
	
	private void initLists(){
		gradeItems = new ArrayList<ClassInfo>();
		gradeTextViews = new ArrayList<TextView>();
		lineViews = new ArrayList<TextView>();
		classes = new ArrayList<SmallClass>();
		loadGrades();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(adapter != null){
			adapter = null;
		}
		if(gradeItems != null){
			gradeItems = null;
		}
		if(classes != null){
			classes = null;
		}
	}

	private void initViews() {
		gallery = (Gallery) findViewById(R.id.gallery);
		findViewById(R.id.go_back).setOnClickListener(this);
		classListView = (ListView) findViewById(R.id.list_newsmallclass);
		noDataLayout = (LinearLayout) findViewById(R.id.noData);
		// The list's empty view is the same nodata image that loadGrades shows or hides.
		classListView.setEmptyView(findViewById(R.id.nodata));
		classListView.setAdapter(adapter);
		progressBar = (ProgressBar) findViewById(R.id.progessbar);
		searchButton = (ImageView) findViewById(R.id.search);
		emptyView = (ImageView) findViewById(R.id.nodata);
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//设置顶部选择的回调
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				TextView line = (TextView) view.findViewById(R.id.line);
				TextView text = (TextView) view.findViewById(R.id.text);
				
				// Returns every tab to the unselected colours before highlighting the one that was
				// picked, so only one tab looks active.
				for (int i = 0; i < gradeTextViews.size(); i++) {
					lineViews.get(i).setBackgroundResource(R.color.writer);
					gradeTextViews.get(i).setTextColor(getResources().getColor(R.color.bluck_bg));
				}
				text.setTextColor(getResources().getColor(R.color.total_bg));
				line.setBackgroundResource(R.color.total_bg);
				
				// Position indexes gradeItems directly, because GradeTabAdapter builds one tab per
				// entry in the same order.
				courseId = gradeItems.get(position).getClassId();
				courseName = gradeItems.get(position).getDisplayName();
				// The progress bar is shown here and hidden again by GradeClassTask on both its
				// normal and exception paths.
				progressBar.setVisibility(View.VISIBLE);
				noDataLayout.setVisibility(View.GONE);
				new GradeClassTask().execute();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		// This is the same view as R.id.search above. A view keeps one click listener, so this one
		// replaces the finish listener and a tap opens the search screen with request code 2.
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SyncClassActivity.this, SyncClassSearch_Activity.class);
				startActivityForResult(intent, 2);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.go_back:
				finish();
				break;
	
			default:
				break;
		}
	}
	
	private class GradeClassTask extends AsyncTask<Integer, String, String>{

		@Override
		protected String doInBackground(Integer... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", userId+"");
			map.put("token", token);
			map.put("gradeId", gradeId+"");
			map.put("courseId", courseId+"");
			map.put("courseName", courseName);
			String json = HttpUtils.request("/find/getSyncClasses.html", map);
			
			Log.d("json,sync", json+"--"+gradeId+"-"+courseId+"-"+courseName);
			return json;
		}
		@Override
		protected void onPostExecute(String result) {
			// Status "0" shows the server's info text. On "200" the list is rebuilt, and an empty
			// array shows noDataLayout. Other statuses leave `classes` unchanged. On an exception
			// the progress bar is hidden and the adapter is refreshed.
			try {
				JSONObject jsonObject = new JSONObject(result);
				 String status = jsonObject.getString("status");
				 if(status.equals("0")){
					 Toast.makeText(SyncClassActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
				 }else if(status.equals("200")){
					 // Cleared first so items from the previously selected tab don't stay in the
					 // list.
					 classes.clear();
					 JSONArray infos = jsonObject.getJSONArray("info");
					 if(infos.length()>0){
						 for(int i = 0; i<infos.length(); i++){
							 JSONObject info = infos.getJSONObject(i);
							 SmallClass smallClass = new SmallClass();

							 smallClass.setIsLike(info.getInt("isClick"));
							 smallClass.setId(info.getInt("id"));
							 // Image and detail paths are relative, so they are joined to
							 // h5BaseUrl the same way the detail screen does it.
							 smallClass.setImage(ServerUrls.h5BaseUrl+info.getString("imgKey"));
							 smallClass.setIscollect(info.getInt("isConllect"));
							 smallClass.setBody(ServerUrls.h5BaseUrl+info.getString("detailUrl"));
							 smallClass.setTime(info.getString("createTime"));
							 smallClass.setAddress(info.getString("name"));
							 smallClass.setGroup(info.getJSONArray("commentsPojos").toString());
							 
							 classes.add(smallClass);
						}
						 adapter.notifyDataSetChanged();
						 noDataLayout.setVisibility(View.GONE);
						 progressDialog.dismiss();
					 } else {
						 adapter.notifyDataSetChanged();
						 noDataLayout.setVisibility(View.VISIBLE);
						 progressDialog.dismiss();
					 }
				 }
				 progressBar.setVisibility(View.GONE);
			} catch (Exception e) {
				progressBar.setVisibility(View.GONE);
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				Log.d("eeeeee", e.toString());
			}
			
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Message 1 means courses were loaded; 0 means the info object was empty; -1 means an empty
	 * reply, a non-200 status or a parse failure.
	 */
	public void loadGrades(){
		// Created on the main thread, so the three messages sent from the worker touch the gallery
		// and views on that thread.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what == 1){
					gallery.setAdapter(new GradeTabAdapter());
					// With 5 items the selection is 2 and with 3 items it is 1. With 2 or fewer it
					// is the last.
					gallery.setSelection(gradeItems.size()>2?gradeItems.size()/2:gradeItems.size()-1);
					// courseId starts as the first course's id. Each tab selection overwrites it.
					if(gradeItems.size()>0){
						courseId = gradeItems.get(0).getClassId();
					}
				} else if (msg.what == 0){
					gallery.setAdapter(new GradeTabAdapter());
					// This branch runs only when info was empty. gradeItems was cleared and
					// nothing was added, so the size is 0 and the selection is 0.
					gallery.setSelection(gradeItems.size()>2?1:gradeItems.size());
					emptyView.setVisibility(View.VISIBLE);
				} else if(msg.what == -1){
					progressBar.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
			}
		};
		new Thread(){
			@Override
			public void run() {
				super.run();
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", ""+userId);
				map.put("token", token);
				String json = HttpUtils.request("/find/getGradeCourse.html", map);
				Log.d("json,login", json);
				if(!json.equals("")){
					try {
						JSONObject jsonObject = new JSONObject(json);
						String status = (String) jsonObject.get("status");
						if(status.equals("200")){
							JSONObject infos = (JSONObject) jsonObject.get("info");
							// Cleared before filling so a repeated call replaces the courses
							// rather than appending to them.
							gradeItems.clear();
							if(infos.length()>0){
								JSONArray courses = infos.getJSONArray("coursePojos");
								for(int i = 0; i<courses.length(); i++){
									JSONObject course = courses.getJSONObject(i);
									ClassInfo classInfo = new ClassInfo();
									classInfo.setClassId(course.getInt("id"));
									classInfo.setDisplayName(course.getString("name"));
									gradeItems.add(classInfo);
								}
								// Read after the course loop. A missing "classId" or "className"
								// throws, the catch block sends -1, and the gallery is never
								// filled.
								gradeId = infos.getInt("classId");
								className = infos.getString("className");
								handler.sendEmptyMessage(1);
							}else {
								handler.sendEmptyMessage(0);
							}
						} else {
							handler.sendEmptyMessage(-1);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(-1);
					}
				} else {
					handler.sendEmptyMessage(-1);
				}
				
			}
		}.start();
	}
	
	/**
	 * Builds one tab per course, labelled className plus the course's display name.
	 */
	public class GradeTabAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return gradeItems.size();
		}

		@Override
		public Object getItem(int position) {
			return gradeItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated for every call and convertView is ignored, so each tab gets
			// fresh text and line views that are recorded below.
			View view = getLayoutInflater().inflate(R.layout.smallclass_top_item, null);
			TextView textView = (TextView) view.findViewById(R.id.text);
			textView.setText(className+gradeItems.get(position).getDisplayName());
			TextView line = (TextView) view.findViewById(R.id.line);
			line.setBackgroundResource(R.color.writer);
			// Pads both lists until index position exists, then overwrites that slot. For example,
			// a first call for position 2 on empty lists adds three entries that all point to this
			// view, and later calls for 0 and 1 replace theirs.
			while(lineViews.size() <= position){
				lineViews.add(line);
				gradeTextViews.add(textView);
			}
			lineViews.set(position, line);
			gradeTextViews.set(position, textView);
			return view;
		}
		
	}
}
