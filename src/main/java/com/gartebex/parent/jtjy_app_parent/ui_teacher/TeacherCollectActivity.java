/*
 * Loads and lists the notices the signed-in user has collected. onCreate reads token and userId
 * from the "news" preferences, wraps the collections list in the adapter and binds the views
 * before starting LoadCollectionsTask. The task posts userId and token to the collections endpoint
 * off the main thread. Back on the main thread it appends each parsed Notice to the list the
 * adapter already holds, and statusHandler shows exactly one of the list, the empty layout or the
 * error image.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.TeacherCollectAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Notice;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherCollectActivity extends Activity {
	/**
	 * Handed to the adapter by reference. parseCollections appends to it in place and then
	 * notifies, so reassigning this field would leave the adapter showing a stale list.
	 */
	private List<Notice> collections = new ArrayList<Notice>();
	private TeacherCollectAdapter adapter;
	private ListView listView;
	private ImageView errorImage;
	private String token = null;
	private int userId;
	private LinearLayout noDataLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_collect);
		SharedPreferences userInfoSp = getSharedPreferences("news",
				Context.MODE_PRIVATE);
		// With no stored token the literal text "null" is sent, and a missing userId becomes 0;
		// the server reply then decides what is shown.
		token = userInfoSp.getString("token", "null");
		userId = userInfoSp.getInt("userId", 0);
		adapter = new TeacherCollectAdapter(TeacherCollectActivity.this,
				collections);
		// Order matters: initViews attaches the adapter built just above, and it must find the
		// views before the task's reply toggles them.
		initViews();
		loadCollections();
	}

	private void loadCollections() {
		LoadCollectionsTask loadCollectionsTask = new LoadCollectionsTask();

		loadCollectionsTask.execute();
	}

	private class LoadCollectionsTask extends
			AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... params) {
			String result = requestCollections(params);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			parseCollections(result);
		}

		protected String requestCollections(Integer... params) {
			String result = null;

			Map<String, String> getCollectionInfo = new HashMap<String, String>();
			getCollectionInfo.put("userId", userId + "");
			getCollectionInfo.put("token", token);

			result = HttpUtils.request("/user/getConllections.html",
					getCollectionInfo);

			return result;
		}

		// -1: load error, 0: no data, 1: show list
		Handler statusHandler = new Handler() {
			public void handleMessage(Message message) {
				super.handleMessage(message);

				switch (message.what) {
				case -1:
					noDataLayout.setVisibility(View.GONE);
					errorImage.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					break;
				case 0:
					noDataLayout.setVisibility(View.VISIBLE);
					errorImage.setVisibility(View.GONE);
					listView.setVisibility(View.GONE);
					break;
				case 1:
					noDataLayout.setVisibility(View.GONE);
					errorImage.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			};
		};

		protected void parseCollections(String jsonData) {
			try {
				JSONObject json = new JSONObject(jsonData);
				Log.d("jsoncollect", json.toString());
				// A status of "0" shows the server's info text as a toast and leaves the panels
				// unchanged. Any other status expects info to be an array: for example, two
				// entries append two notices and switch to the list.
				if (json.getString("status").equals("0")) {
					Toast.makeText(TeacherCollectActivity.this,
							(String) json.get("info"), Toast.LENGTH_SHORT)
							.show();
				} else {
					JSONArray collectionArray = json.getJSONArray("info");
					// An empty array means nothing is collected, so the empty layout is shown
					// (case 0).
					if(collectionArray.length()>0){
					for (int i = 0; i < collectionArray.length(); i++) {
						Notice notice = Notice.fromJson((JSONObject) collectionArray
								.get(i));

						collections.add(notice);
					}
					adapter.notifyDataSetChanged();
					statusHandler.sendEmptyMessage(1);
					}else{
						statusHandler.sendEmptyMessage(0);
					}
				}
			} catch (Exception e) {
				Log.d("eeeeee", e.toString());
				statusHandler.sendEmptyMessage(-1);
			}
			super.onPostExecute(jsonData);
		}
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.listview);
		noDataLayout = (LinearLayout) findViewById(R.id.noData);
		errorImage = (ImageView) findViewById(R.id.error);
		findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TeacherCollectActivity.this.finish();
			}
		});
		listView.setAdapter(adapter);
	}

}
