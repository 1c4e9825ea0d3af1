/*
 * Shows the homework list for one class, course and day fetched from the server. onCreate reads
 * the user id and token from the "news" preferences and the ids and day from the intent, turning
 * the numbers into strings, then builds the list and posts the request. A response with status 200
 * appends one Message2 per returned item to homeworks and refreshes HomeworkAdapter. A failed
 * request or an empty array shows the no-data layout. Tapping a row opens TeacherHomeCountActivity
 * with that homework's details.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Message2;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherHomeWorkSearch_itemActivity extends Activity {

	private String userId;
	private String token;
	private String classId;
	private String courseId;
	private String toDayTime;

	private ListView listView;
	private HomeworkAdapter adapter;
	/**
	 * Backing list for the adapter; this class only ever appends to it.
	 */
	private List<Message2> homeworks = new ArrayList<Message2>();
	private LinearLayout emptyLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacherhomework_search_item);

		SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
		// Missing values become "0" and an empty token, and are still sent.
		userId = sp.getInt("userId", 0) + "";
		token = sp.getString("token", "");

		classId = getIntent().getIntExtra("classId", 0) + "";
		courseId = getIntent().getIntExtra("courseId", 0) + "";
		// Null when the extra is absent.
		toDayTime = getIntent().getStringExtra("toDayTime");

		initViews();
		loadHomeworks();
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.listview);
		adapter = new HomeworkAdapter();
		// The adapter is attached before the request, so the list shows empty rather than unbound
		// until data arrives.
		listView.setAdapter(adapter);

		findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		emptyLayout = (LinearLayout) findViewById(R.id.nodata);
	}

	// 获取作业数据
	public void loadHomeworks() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId + "");
		params.addBodyParameter("token", token);
		params.addBodyParameter("classId", classId + "");
		params.addBodyParameter("toDayTime", toDayTime);
		params.addBodyParameter("courseId", courseId + "");

		com.lidroid.xutils.HttpUtils PostidHttp = new com.lidroid.xutils.HttpUtils();
		PostidHttp.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getNewTeacherHomeworksForToday.html", params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				// The no-data view is hidden while the request runs.
				emptyLayout.setVisibility(View.GONE);
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject object = new JSONObject(responseInfo.result);
					String status = object.getString("status");
					// Status "0" carries a message string in info, shown as a toast; status "200"
					// carries the array; any other status changes nothing on screen.
					if (status.equals("0")) {
						Toast.makeText(TeacherHomeWorkSearch_itemActivity.this, (String) object.get("info"), Toast.LENGTH_SHORT).show();
					} else if (status.equals("200")) {
						JSONArray jsonArray = object.getJSONArray("info");
						Log.d("jsonhome", object.toString() + "--" + classId + "--" + courseId);

						if (jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject subObject = jsonArray.getJSONObject(i);
								Message2 message = new Message2();
								// Server fields map onto Message2 as named, with week stored as
								// the sender and id as the work id; a missing field throws
								// JSONException, leaving earlier items added but the adapter not
								// notified.
								message.setSendTime(subObject.getString("toDayTime"));
								message.setContent(subObject.getString("subject"));
								message.setCourseName(subObject.getString("courseName"));
								message.setWorkId(subObject.getInt("id"));
								message.setSender(subObject.getString("week"));
								homeworks.add(message);
							}
							emptyLayout.setVisibility(View.GONE);
						} else {
							emptyLayout.setVisibility(View.VISIBLE);
						}
						// Notifying after the loop redraws all appended items at once.
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Any request failure shows the no-data view.
				emptyLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	class HomeworkAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return homeworks.size();
		}

		@Override
		public Object getItem(int position) {
			return homeworks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Final so this row's click listener uses the item bound at this position; it is
			// rebound whenever the row is recycled.
			final Message2 message = homeworks.get(position);

			ViewHolder holder = null;
			// A new row caches its views in a ViewHolder tag; a recycled row reuses that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.teacher_homework_item_item, null);
				holder.typeImage = (ImageView) convertView.findViewById(R.id.home_image);
				holder.typeText = (TextView) convertView.findViewById(R.id.home_type);
				holder.bodyText = (TextView) convertView.findViewById(R.id.home_body);
				holder.timeText = (TextView) convertView.findViewById(R.id.home_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The icon depends on which subject name the course name contains, tested in order,
			// with a generic icon when none matches.
			if (message.getCourseName().contains("语文")) {
				holder.typeImage.setImageResource(R.drawable.home_parent_chinese);
			} else if (message.getCourseName().contains("数学")) {
				holder.typeImage.setImageResource(R.drawable.home_parent_math);
			} else if (message.getCourseName().contains("英语")) {
				holder.typeImage.setImageResource(R.drawable.home_parent_english);
			} else {
				holder.typeImage.setImageResource(R.drawable.home_parent_another_normal);
			}

			holder.bodyText.setText(message.getContent());
			holder.timeText.setText(message.getSendTime());
			holder.typeText.setText(message.getCourseName());

			// The listener is replaced on every bind, so a recycled row opens the homework it now
			// shows.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TeacherHomeWorkSearch_itemActivity.this, TeacherHomeCountActivity.class);
					intent.putExtra("id", message.getWorkId());
					intent.putExtra("hometype", message.getCourseName());
					intent.putExtra("hometime", message.getSendTime());
					intent.putExtra("homebody", message.getContent());
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds a row's four views in its tag so rebinding skips findViewById.
	 */
	class ViewHolder {
		private ImageView typeImage;
		private TextView typeText;
		private TextView bodyText;
		private TextView timeText;
	}
}
