/*
 * Lets the user write homework for their courses and publish it. onCreate reads the token and
 * userId from the "news" preferences and starts LoadCoursesTask. That task fetches the course list
 * through HttpUtils and, via its Handler, either builds a HomeworkAdapter on the list or shows the
 * empty view. Tapping finish asks the adapter for the entered items, turns them into homeWorkJson
 * and starts PublishHomeworkTask, which posts that JSON and closes the screen on status "200". The
 * canSubmit flag and the tip dialog stay set while a publish request is pending, so further finish
 * taps are ignored.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.adapter.HomeworkAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Category;
import com.gartebex.parent.jtjy_app_parent.model.RankedItem;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddHomeActivity extends Activity implements View.OnClickListener {
	private TextView goBackView, finishView;
	private HomeworkAdapter adapter;
	private String token;
	private ListView courseListView;
	/**
	 * Filled by parseCourses; the same list object is then passed to HomeworkAdapter's
	 * constructor.
	 */
	private List<Category> courses = new ArrayList<Category>();
	private Dialog tipDialog;
	
	private TextView emptyView;
	/**
	 * Holds the JSON array built by submitHomework. PublishHomeworkTask reads it on its background
	 * thread, so it must be set before that task is executed.
	 */
	private String homeWorkJson;
	/**
	 * False from the moment a publish starts until handlePublishResult runs, so repeated taps on
	 * finish do nothing in between.
	 */
	private boolean canSubmit = true;
	private int userId;
	private String className;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		courses.clear();
		courses = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_home);
		// Login data comes from the private "news" preferences; when none is stored the requests
		// go out with userId 0.
		SharedPreferences sp = getSharedPreferences("news", Context.MODE_PRIVATE);
		token = sp.getString("token", "");
		userId = sp.getInt("userId", 0);
		className = sp.getString("className", "");
		bindViews();
		// The course request runs in the background, and its result is parsed on the main thread
		// only after onCreate has returned.
		loadCourses();
		bindClickListeners();
	}

	private void loadCourses() {
		// A fresh list is made for each load, so courses from an earlier load are not carried
		// over.
		courses = new ArrayList<Category>();
		new LoadCoursesTask().execute();
	}

	/**
	 * Shows a centred, full-width dialog that a touch outside does not close. tipDialog keeps the
	 * reference so handlePublishResult can dismiss it.
	 */
	public void showTipDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog_tishi, null);
		tipDialog = new Dialog(this, R.style.MyDialogStyle);
		tipDialog.setContentView(view, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tipDialog.setCanceledOnTouchOutside(false);
		Window dialogWindow = tipDialog.getWindow();
		WindowManager.LayoutParams params = dialogWindow
				.getAttributes();
		tipDialog.getWindow().setGravity(Gravity.CENTER);
		// The size goes into the window's current attributes and is applied through
		// onWindowAttributesChanged.
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		tipDialog.onWindowAttributesChanged(params);
		tipDialog.show();
		TextView tipView = (TextView) view.findViewById(R.id.dialog_body);
	}

	private void bindClickListeners() {
		goBackView.setOnClickListener(this);
		finishView.setOnClickListener(this);
	}

	private void bindViews() {
		courseListView = (ListView) findViewById(R.id.addhome_listview);
		goBackView = (TextView) findViewById(R.id.go_back);
		finishView = (TextView) findViewById(R.id.finish);
		emptyView = (TextView) findViewById(R.id.nodata);
	}



	@Override
	public void startActivityForResult(Intent intent, int requestCode) {

		super.startActivityForResult(intent, requestCode);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.finish:
			if (canSubmit == true) { // if canSubmit==false,it means save data
				// The adapter is created only after at least one course has loaded. Null here
				// means nothing has been entered, so a toast says no homework has been added yet.
				if (adapter==null) {
					Toast.makeText(this, "您还没有添加要发布的作业!", Toast.LENGTH_SHORT).show();
					return;
				}
				submitHomework();
			}

			break;
		}
	}

	public void submitHomework() {
	
		// Each RankedItem becomes one JSON object: getId as courseId, getLabel as content and
		// getRank as type. For example, two entered items give a two-element array. If a put
		// fails, the error is printed and the object is still appended.
		List<RankedItem> homeworks = adapter.collectHomeworks();
		if (homeworks!=null&&homeworks.size()!=0) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < homeworks.size(); i++) {
			JSONObject object=new JSONObject();
				try {
					object.put("courseId", homeworks.get(i).getId());
					object.put("content", homeworks.get(i).getLabel());
					object.put("type", homeworks.get(i).getRank());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				array.put(object);
			}
			homeWorkJson = array.toString();
			
			// The flag and the dialog are set before the task starts; handlePublishResult undoes
			// both.
			canSubmit = false;
			showTipDialog();
			new PublishHomeworkTask().execute();
		}else {
			Toast.makeText(this, "您还没有添加要发布的作业!", Toast.LENGTH_SHORT).show();
		}
	}

	private class LoadCoursesTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Created with the no-argument Handler constructor when loadCourses builds the task on the
		 * main thread, so handleMessage runs there. Message 1 hides the empty view and builds the
		 * adapter from courses; message -1 shows the empty view.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					emptyView.setVisibility(View.GONE);
					adapter = new HomeworkAdapter(AddHomeActivity.this, courses);
					courseListView.setAdapter(adapter);
					break;
				case -1:
					emptyView.setVisibility(View.VISIBLE);
					break;
				}
			};

		};

		@Override
		protected String doInBackground(Integer... params) {
			return requestCourses(params);
		}

		@Override
		protected void onPostExecute(String result) {
			parseCourses(result);
		}

		/**
		 * Runs from doInBackground, off the main thread, and posts userId and token to the course
		 * endpoint.
		 */
		protected String requestCourses(Integer... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", "" + userId);
			map.put("token", token);
			String json = HttpUtils.request("/getGradeCourseForHomeWork.html", map);
			Log.d("jsonprojectparent",json);
			return json;
		}

		/**
		 * Status "0" or an empty coursePojos array shows the empty view. Status "200" with entries
		 * appends one Category per entry and then builds the adapter. Any other status sends no
		 * message, so the screen stays as it was. Any exception while parsing also shows the empty
		 * view.
		 */
		protected void parseCourses(String result) {
			try {
				JSONObject res = new JSONObject(result);
				String status = res.getString("status");
				if (status.equals("0")) {
					handler.sendEmptyMessage(-1);
				} else if (status.equals("200")) {
					JSONObject info = res.getJSONObject("info");
					JSONArray arr = info.getJSONArray("coursePojos");
					if (arr.length() > 0) {
						for (int i = 0; i < arr.length(); i++) {
							Category category = Category.fromJson(arr
									.getJSONObject(i));
							courses.add(category);
						}
						handler.sendEmptyMessage(1);
					}else {
						handler.sendEmptyMessage(-1);
					}
				}
			} catch (Exception e) {
				Log.d("eeeeee", "" + e.toString());
				handler.sendEmptyMessage(-1);
			}
			super.onPostExecute(result);
		}
	}

	private class PublishHomeworkTask extends
			AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			return requestPublish(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handlePublishResult(result);
		}

		/**
		 * Sends userId, token and the homeWorkJson prepared by submitHomework, from the background
		 * thread.
		 */
		protected String requestPublish(Integer... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", "" + userId);
			map.put("token", token);
			map.put("homeWork", homeWorkJson);
			String json = HttpUtils.request("/parent/publishHomework.html", map);
			Log.d("json,publichome", json+homeWorkJson);
			return json;
		}

		/**
		 * On "200" the server's info text is shown and the screen closes; on "0" only the text is
		 * shown. On each path, including a parse failure, canSubmit returns to true and the dialog
		 * is dismissed, so another publish can be tried.
		 */
		protected void handlePublishResult(String result) {
			try {
				JSONObject res = new JSONObject(result);
				String status = res.getString("status");
				if (status.equals("0")) {
					Toast.makeText(AddHomeActivity.this, (String)res.get("info"), Toast.LENGTH_SHORT).show();
				} else if (status.equals("200")) {
					Toast.makeText(AddHomeActivity.this, (String)res.get("info"), Toast.LENGTH_SHORT).show();
					finish();
				}
				canSubmit = true;
				tipDialog.dismiss();
			} catch (Exception e) {
				tipDialog.dismiss();
				Log.d("eeeeee", "" + e.toString());
				canSubmit = true;
			}
			super.onPostExecute(result);
		}

	}



}
