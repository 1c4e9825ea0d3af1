/*
 * Lists the subjects returned by the server and returns the chosen subject's name to the caller as
 * the "course" extra. A background task loads the list using the stored user id and token, marks
 * the first entry enabled and records its name as selectedCourse. The adapter shows a check image
 * only on enabled entries. A row click enables entries whose id equals the clicked one, disables
 * the rest, stores the name and redraws. Create returns RESULT_OK even before anything loads, and
 * the course is then null.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Category;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MicroCreateChoseTypeActivity extends Activity {
	private ListView listView;
	private CourseTypeAdapter adapter;
	private TextView createButton;

	/**
	 * Appended to by the load task and read by the adapter, which also flips the enabled flags.
	 * Both run on the UI thread.
	 */
	private List<Category> courses = new ArrayList<Category>();

	private int userId;
	private String token;
	
	/**
	 * Stays null until the list loads or a row is clicked.
	 */
	private String  selectedCourse;//存放选择的科目

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_microcreate_chosetype);

		SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
		userId = sp.getInt("userId", 0);
		token = sp.getString("token", "");

		initViews();

		// Runs after initViews so the adapter exists when the response calls notifyDataSetChanged.
		new CourseTypeLoadTask().execute(new Integer[0]);
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.listview);
		createButton = (TextView) findViewById(R.id.create);
		createButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				intent.putExtra("course", selectedCourse);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		adapter = new CourseTypeAdapter();
		listView.setAdapter(adapter);
	}

	private class CourseTypeLoadTask extends AsyncTask<Integer, Void, String> {
		@Override
		protected String doInBackground(Integer... params) {
			return requestCourses(params);
		}

		@Override
		protected void onPostExecute(String s) {
			handleResponse(s);
		}

		protected String requestCourses(Integer... params) {

			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("userId", userId + "");
			paramMap.put("token", token);

			String result = HttpUtils.request("/getCourseForMyMicroClass.html", paramMap);
			return result;
		}

		protected void handleResponse(String json) {
			try {

				JSONObject jsonObject = new JSONObject(json);
				String total = jsonObject.getString("status");
				Log.d("jsonprojectparent", jsonObject.toString());
				// Status "0" or any status other than "200" leaves the list empty. Parse failures
				// land in the catch and are only logged.
				if (total.equals("0")) {
				} else if (total.equals("200")) {
					JSONArray jsonArray = jsonObject.getJSONArray("info");
					if (jsonArray.length() > 0) {
						// Entries are appended rather than replaced; onCreate starts the task
						// once, so the list holds a single copy of the response.
						for (int i = 0; i < jsonArray.length(); i++) {
							Category course = Category.fromJson(jsonArray
									.getJSONObject(i));
							// Only the first entry is set here; the others keep whatever enabled
							// value fromJson gave them until a row is clicked.
							if (i == 0) {
								course.setEnabled(true);
								// 第一项默认选中
								selectedCourse = course.getName();
							}
							courses.add(course);
						}
						adapter.notifyDataSetChanged();
					}
				}

			} catch (Exception e) {
				Log.d("eeeeee", e.toString());
			}
			super.onPostExecute(json);
		}
	}

	class CourseTypeAdapter extends BaseAdapter {
		// 写成内部类
		@Override
		public int getCount() {
			return courses.size();
		}

		@Override
		public Object getItem(int position) {
			return courses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Category course = courses.get(position);
			// A new row is inflated on every call instead of reusing convertView, and each row's
			// listener captures the course at its position.
			View view = getLayoutInflater().inflate(R.layout.mynotebook_item,
					null); // 引入一个xml布局
			TextView nameText = (TextView) view.findViewById(R.id.name); // 从布局中获取文本框
			ImageView selectImage = (ImageView) view.findViewById(R.id.select);// 从布局中获取图标
			nameText.setText(course.getName());

			if (course.isEnabled()) {
				selectImage.setVisibility(View.VISIBLE);
			} else {
				selectImage.setVisibility(View.GONE);
			}
			

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The loop below then resets every entry by id: all entries equal to the
					// clicked id end up enabled and the rest disabled, so several entries sharing
					// one id would all show the check.
					course.setEnabled(true);
					for (Category c : courses) {//用c循环看是否有相同的课程id
						if (c.getId() == course.getId()) {
							c.setEnabled(true);// 表示enabled
							selectedCourse = course.getName();
						} else {
							// 其他的都不会被选择
							c.setEnabled(false);
						}
					}
					// Redrawing rebuilds the visible rows from the updated flags, moving the check
					// image to the new choice.
					adapter.notifyDataSetChanged();
				}
			});
			return view;
		}
	}

}
