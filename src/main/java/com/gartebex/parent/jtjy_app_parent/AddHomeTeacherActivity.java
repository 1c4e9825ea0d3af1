/*
 * Lets the user write homework per course and class, then save it. onCreate reads the token and
 * userId from the "news" preferences and starts LoadTeacherInfoTask, whose result fills courses
 * and attaches a HomeworkAddAdapter to the list view. Tapping the add row forwards to
 * adapter.submit(). Tapping finish collects the entered items into homeWorkJson and runs
 * SaveHomeworkTask, which posts them and, on status "200", returns RESULT_OK to the caller and
 * closes. canSubmit and the tip dialog stay set while a save request is pending.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.gartebex.parent.jtjy_app_parent.adapter.HomeworkAddAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Category;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo;
import com.gartebex.parent.jtjy_app_parent.model.RankedItem;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddHomeTeacherActivity extends Activity implements
		View.OnClickListener {
	private TextView goBackView, finishView;
	private HomeworkAddAdapter adapter;
	private String token;
	private ListView courseListView;
	/**
	 * Reassigned by loadCourses, filled in handleTeacherInfo and passed to HomeworkAddAdapter's
	 * constructor.
	 */
	private List<Category> courses = new ArrayList<Category>();
	private Dialog tipDialog;
	private int userId;
	/**
	 * submitHomework writes homeWorkJson before SaveHomeworkTask runs, and that task reads it on
	 * its background thread. logSuffix is only appended to the request log line.
	 */
	private String homeWorkJson,logSuffix="";
	/**
	 * Cleared when a save starts and restored in handleSaveResult, so finish taps do nothing while
	 * a save is pending.
	 */
	private boolean canSubmit = true;
	private List<ClassInfo> teacherInfos;

	private LinearLayout addLayout;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		courses.clear();
		courses = null;
		if (teacherInfos!=null) {
			teacherInfos.clear();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_home_teacher);
		SharedPreferences sp = getSharedPreferences("news", Context.MODE_PRIVATE);
		// Without stored login data, the token sent is the string "null" and userId is 0.
		token = sp.getString("token", "null");
		userId = sp.getInt("userId", 0);
		// Starting the request before bindViews still works: onPostExecute, which uses
		// courseListView, runs on the main thread only after onCreate has returned.
		loadCourses();
		bindViews();
		bindClickListeners();
	}

	private void loadCourses() {
		courses = new ArrayList<Category>();
		new LoadTeacherInfoTask().execute();
	}


	private void bindClickListeners() {
		goBackView.setOnClickListener(this);
		finishView.setOnClickListener(this);
	}

	private void bindViews() {
		courseListView = (ListView) findViewById(R.id.addhome_listview);
		goBackView = (TextView) findViewById(R.id.go_back);
		finishView = (TextView) findViewById(R.id.finish);
		addLayout=(LinearLayout) findViewById(R.id.add_ll);
		// The add row is routed through onClick like the back and finish views.
		addLayout.setOnClickListener(this);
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
					// Any exception from submitHomework, such as a JSONException from the outer
					// object's put, is printed here instead of propagating out of onClick.
					try {
						submitHomework();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case R.id.add_ll:
				// the adapter only exists once the courses have loaded
				if (adapter != null) {
					adapter.submit();
				}
				break;
		}
	}

	public void submitHomework() throws Exception{
		JSONObject object =new JSONObject();
		// Each RankedItem becomes a JSON object. courseId and type are turned into strings by
		// concatenation, content comes from getLabel and classId from getCaption. For example, an
		// item with id 4 and rank 2 yields "courseId":"4" and "type":"2".
		List<RankedItem> homeworks = adapter.collectHomeworks();
		// With nothing collected, only a toast saying no homework has been edited is shown, and no
		// request is made.
		if (homeworks.size()==0) {
			Toast.makeText(this, "您还没有编辑作业", Toast.LENGTH_SHORT).show();
		}else {

			JSONArray array = new JSONArray();
			for (int i = 0; i < homeworks.size(); i++) {
				JSONObject object1 = new JSONObject();
				try {
					object1.put("courseId", homeworks.get(i).getId()+"");
					object1.put("content", homeworks.get(i).getLabel());	
					object1.put("type",homeworks.get(i).getRank()+"" );
					object1.put("classId", homeworks.get(i).getCaption());

				} catch (JSONException e) {
					e.printStackTrace();
				}
				array.put(object1);
				object.put("homeWork", array);
			}

			homeWorkJson = array.toString();
			// The flag and the dialog go up before the task starts; handleSaveResult undoes both.
			canSubmit = false;
			showTipDialog();
			new SaveHomeworkTask().execute();
		}

	}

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
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		tipDialog.onWindowAttributesChanged(params);
		tipDialog.show();

		TextView tipView = (TextView) view.findViewById(R.id.dialog_body);
	}

	/**
	 * Fetches this user's course data through HttpUtils in the background, then builds the list
	 * adapter from it on the main thread.
	 */
	private class LoadTeacherInfoTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			return requestTeacherInfo(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleTeacherInfo(result);
		}

		protected String requestTeacherInfo(Integer... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", "" + userId);
			map.put("token", token);
			String json = HttpUtils.request("/getTeatherInfo.html", map);
			Log.d("jsonprojecteacher",json);
			return json;
		}

		/**
		 * Status "0" shows the server's info text. Status "200" appends one Category per
		 * coursePojos entry and attaches a new HomeworkAddAdapter, even when the array is empty.
		 * Any other status, or a parse error (which is only logged), leaves the list without an
		 * adapter.
		 */
		protected void handleTeacherInfo(String result) {
			try {
				JSONObject res = new JSONObject(result);
				Log.d("jsonprojecteacher",res.toString());
				String status = res.getString("status");
				if (status.equals("0")) {
					Toast.makeText(AddHomeTeacherActivity.this, (String)res.get("info"), Toast.LENGTH_SHORT).show();
				} else if (status.equals("200")) {
					JSONObject info = res.getJSONObject("info");
					JSONArray arr = info.getJSONArray("coursePojos");
					for (int i = 0; i < arr.length(); i++) {
						Category category = Category.fromJson(arr
								.getJSONObject(i));
						courses.add(category);
					}
					

					adapter = new HomeworkAddAdapter(AddHomeTeacherActivity.this, courses);
					courseListView.setAdapter(adapter);
				}
			} catch (Exception e) {
				Log.d("eeeeee", "" + e.toString());
			}
			super.onPostExecute(result);
		}

	}
	
	private class SaveHomeworkTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			return requestSave(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleSaveResult(result);
		}

		/**
		 * Posts userId, token and the prepared homeWorkJson to the save endpoint, off the main
		 * thread.
		 */
		protected String requestSave(Integer... params) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", "" + userId);
			map.put("token",token);
			map.put("homeWork",homeWorkJson);
			String json = HttpUtils.request("/saveTeaHomeworkSecondVersion.html", map);
			Log.d("json,publichome", json+homeWorkJson+"="+logSuffix);
			return json;
		}

		/**
		 * Any status other than "200" dismisses the dialog and shows the server's info text. "200"
		 * does the same, then also sets RESULT_OK and finishes. A result that fails to parse shows
		 * a network-error toast. On each path canSubmit returns to true.
		 */
		protected void handleSaveResult(String result) {
			try {
				JSONObject res = new JSONObject(result);
				Log.d("jsonjson",res.toString());
				String status = res.getString("status");
				if (!status.equals("200")) {
					tipDialog.dismiss();
					Toast.makeText(AddHomeTeacherActivity.this, (String)res.get("info"), Toast.LENGTH_SHORT).show();
				} else {
					tipDialog.dismiss();
					Toast.makeText(AddHomeTeacherActivity.this, (String)res.get("info"), Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				}
				canSubmit = true;
			} catch (Exception e) {	
				tipDialog.dismiss();
				Toast.makeText(AddHomeTeacherActivity.this, "网络异常！", Toast.LENGTH_SHORT).show();
				canSubmit = true;
			}
			super.onPostExecute(result);
		}

	}



}
