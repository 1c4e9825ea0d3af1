/*
 * Shows system notices, which are messageType "0" from "/getNotice.html", in a plain ListView with
 * no paging or refresh. onCreate reads the token and userId from the "news" preferences, wires the
 * views, starts one LoadTask and attaches the adapter. The task appends each returned notice to
 * the shared items list on the UI thread and notifies the adapter. A reply that cannot be parsed
 * hides the progress bar and shows the load-failed string.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.adapter.AnnounceAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Bulletin;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class New_system_reportActivity extends Activity{

	/**
	 * Handed unchanged to the adapter's constructor; nothing in this class changes it.
	 */
	private int mode = 0;
	private AnnounceAdapter adapter;
	private TextView titleView;
	private TextView backButton;	
	private String token;
	private int userId;
	private ProgressBar progressBar;
	private ListView listView;
    private List<Bulletin> items = new ArrayList<Bulletin>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_item);

		SharedPreferences preferences = this.getSharedPreferences("news",MODE_PRIVATE); 
		// A missing token is sent as the literal string "null".
		this.token = preferences.getString("token","null");
		// The default is the field itself, which nothing has assigned yet, so a missing entry
		// gives 0.
		this.userId = preferences.getInt("userId", userId);

		initViews();
		// Starting the task before the adapter exists still works, since onPostExecute runs on the
		// main thread only after onCreate returns.
		loadData();
        bindBackButton();
        titleView.setText("系统通知");
        adapter = new AnnounceAdapter(items, this, this.mode);
        listView.setAdapter(adapter);

	}

    private void bindBackButton() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadData() {
		LoadTask task = new LoadTask();
		task.execute();
	}

	private void initViews() {
		// Found as a plain ListView; no pull layout is wired on this screen.
		listView = (ListView) findViewById(R.id.activity_news_item_ll);
        this.titleView = (TextView) findViewById(R.id.news_item_tital);
        this.backButton = (TextView) findViewById(R.id.go_back);
        this.progressBar = (ProgressBar) findViewById(R.id.progessbar);
	}

	private class LoadTask extends AsyncTask<Integer, Integer , String> {

		@Override
		protected String doInBackground(Integer... params) {
			return fetchData(params);
		}

		@Override
		protected void onPostExecute(String result) {
			parseResponse(result);
		}

		protected String fetchData(Integer... params) {

			Map<String, String> params2 = new HashMap<String, String>();
			params2.put("userId", "" + userId);
			// Sends no page fields, unlike the announcement screen, which calls the same endpoint
			// with messageType "1".
			params2.put("messageType", "0");
			params2.put("token", token);
			String result = HttpUtils.request("/getNotice.html", params2);
			Log.d("json,get system ", result);
			return result;
		}

		protected void parseResponse(String respStr) {
			try {
				JSONObject respObj = new JSONObject(respStr);
				Log.d("json,get system ", respObj.toString());
				String status = respObj.getString("status");
				// Status "0" shows the server's info text; any status other than "0" or "200" only
				// hides the progress bar.
				if (status.equals("0")) {
					Toast.makeText(New_system_reportActivity.this,
							(String) respObj.get("info"),
							Toast.LENGTH_SHORT).show();
				} else if (status.equals("200")) {
					JSONArray array = respObj.getJSONArray("info");
					int i;
					if (array.length() > 0) {
						for (i = 0; i < array.length(); i++) {
							JSONObject obj = (JSONObject) array.get(i);

                            Bulletin messageInfo = Bulletin.fromJson(obj);
							// Appended without clearing, because this task runs only once per
							// onCreate, so the list starts empty.
							items.add(messageInfo);
						}

						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(New_system_reportActivity.this, "暂无数据！", Toast.LENGTH_SHORT).show();
					}
				}	
				progressBar.setVisibility(View.GONE);
			} catch (Exception e) {
				progressBar.setVisibility(View.GONE);
				Log.d("eeeeee", e.toString());
				// Reached for a non-JSON reply, a missing status or info, or an element that is
				// not a JSON object.
				Toast.makeText(New_system_reportActivity.this, R.string.xw_ptr_load_failed, Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(respStr);
		}
	}

	/**
	 * Stores one int in the "news" file that onCreate reads; commit writes synchronously before
	 * returning.
	 */
	public void saveInt(String key, int i) {
		SharedPreferences.Editor editor = getSharedPreferences("news", MODE_PRIVATE).edit();
		editor.putInt(key, i);
		editor.commit();
	}
}
