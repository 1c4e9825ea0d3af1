/*
 * Shows a paged list of school notices fetched from "/getSchoolNotice.html", six rows per page,
 * with pull-to-refresh and load-more. onCreate reads the token and userId from the "news"
 * preferences and starts RefreshTask. Both background tasks send those values, fill the shared
 * items list on the UI thread, notify the adapter and then close the pull layout's refresh state.
 * A refresh replaces items with page 1 and resets pageNumber. A load more appends the page that
 * pageNumber names and advances it only when that page held rows.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.PullListView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.adapter.SchoolTrendAdapter;
import com.gartebex.parent.jtjy_app_parent.model.SchoolTtend;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class New_home_trendActivity extends Activity implements PullToRefreshLayout.OnRefreshListener{

	/**
	 * Handed unchanged to the adapter's constructor; nothing in this class changes it.
	 */
	private int mode = 0;
	// next page to request on load-more; page 1 comes from the refresh task
	private int pageNumber=2;
	private SchoolTrendAdapter adapter;
	private TextView titleView;
	private TextView backButton;	
	private String token;
	private int userId;
	private ProgressBar progressBar;
	private PullListView listView;
	private PullToRefreshLayout refreshLayout;
    /**
     * Handed to the adapter when it is built; the tasks change this list in place and then call
     * notifyDataSetChanged.
     */
    private List<SchoolTtend> items = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_item);

		SharedPreferences preferences = this.getSharedPreferences("news",MODE_PRIVATE); 
		// A missing token falls back to the literal string "null", which is then sent as the token
		// parameter; a missing userId becomes 0.
		this.token = preferences.getString("token","null");
		this.userId = preferences.getInt("userId", 0);

		initViews();
		loadFirstPage();
        titleView.setText("校园动态");
        // Building the adapter after the task has started still works, because onPostExecute is
        // posted to the main thread and cannot run until onCreate has returned.
        adapter = new SchoolTrendAdapter(items, this, this.mode);
        listView.setAdapter(adapter);

	}
	private void loadFirstPage() {
		RefreshTask task = new RefreshTask();
		task.execute();
	}

	private void initViews() {
		listView = (PullListView) findViewById(R.id.activity_news_item_ll);
		refreshLayout = ((PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout));
		this.refreshLayout.setOnRefreshListener(this);
        this.titleView = (TextView) findViewById(R.id.news_item_tital);
        this.backButton = (TextView) findViewById(R.id.go_back);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        this.progressBar = (ProgressBar) findViewById(R.id.progessbar);
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// A refresh reloads page 1, so the next load more asks for page 2 again.
		pageNumber = 2;
		RefreshTask task = new RefreshTask();
		task.execute();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		LoadMoreTask task = new LoadMoreTask();
		task.execute();
	}
	/**
	 * Loads page 1, both for the first display and for each pull-down refresh.
	 */
	private class RefreshTask extends AsyncTask<Integer, Integer , String> {

		@Override
		protected String doInBackground(Integer... params) {
			// Runs on a worker thread, so only the network call happens here; changes to the list
			// and views wait for onPostExecute on the UI thread.
			return fetchData(params);
		}

		@Override
		protected void onPostExecute(String result) {
			parseResponse(result);
		}

		protected String fetchData(Integer... params) {

			Map<String, String> params2 = new HashMap<String, String>();
			params2.put("userId", "" + userId);
			params2.put("token", token);
			params2.put("pageSize", "6");
			params2.put("pageNumber", "1");
			String result = HttpUtils.request("/getSchoolNotice.html", params2);
			Log.d("json,ge校园动态", result);	
			return result;
		}

		protected void parseResponse(String respStr) {
			try {
				// A status of "0" carries an error text in info and "200" carries the rows; any
				// other status changes nothing but the progress bar.
				JSONObject respObj = new JSONObject(respStr);
				String status = respObj.getString("status");
				if (status.equals("0")) {
					Toast.makeText(New_home_trendActivity.this,
							(String) respObj.get("info"),
							Toast.LENGTH_SHORT).show();
					refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
				} else if (status.equals("200")) {
					JSONArray array = respObj.getJSONArray("info");
                    // Cleared only once the response has status "200", so a failed refresh keeps
                    // the rows already shown.
                    items.clear();
					int i;
					if (array.length() > 0) {
						for (i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							SchoolTtend item = SchoolTtend.ToProject(obj);
							items.add(item);
						}
	                    adapter.notifyDataSetChanged();
						refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
					} else {
						// An empty page still notifies the adapter, so the cleared list also
						// empties the screen.
						adapter.notifyDataSetChanged();
						Toast.makeText(New_home_trendActivity.this, "暂无数据！", Toast.LENGTH_SHORT).show();
					}
					refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
				}	
				progressBar.setVisibility(View.GONE);
			} catch (Exception e) {
				refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
				progressBar.setVisibility(View.GONE);
				Log.d("eeeeee", e.toString());
			}
			super.onPostExecute(respStr);
		}
	}

	/**
	 * Appends the next page of six rows after those already shown.
	 */
	private class LoadMoreTask extends AsyncTask<Integer, Integer , String> {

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
			params2.put("token", token);
			params2.put("pageSize", "6");
			// pageNumber is read here on the worker thread but only changed on the UI thread, in
			// onPostExecute or onRefresh.
			params2.put("pageNumber", "" + pageNumber);
			String result = HttpUtils.request("/getSchoolNotice.html", params2);
			Log.d("json,ge校园动态", result);	
			return result;
		}

		protected void parseResponse(String respStr) {
			try {
				JSONObject respObj = new JSONObject(respStr);
				String status = respObj.getString("status");
				if (status.equals("0")) {
					Toast.makeText(New_home_trendActivity.this,
							(String) respObj.get("info"),
							Toast.LENGTH_SHORT).show();
					refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
				} else if (status.equals("200")) {
					JSONArray array = respObj.getJSONArray("info");
					int i;
					if (array.length() > 0) {
						for (i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							SchoolTtend item = SchoolTtend.ToProject(obj);
							items.add(item);
						}
						// Advanced only after a non-empty page. After a refresh, the first load
						// more asks for page 2 (rows 7 to 12) and the next asks for page 3. An
						// empty reply leaves the number unchanged, so the same page is asked for
						// again.
						pageNumber++;
	                    adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(New_home_trendActivity.this, "暂无数据！", Toast.LENGTH_SHORT).show();
					}
					refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
				}							
			} catch (Exception e) {
				refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
			}
			super.onPostExecute(respStr);
		}
	}

	/**
	 * Writes one int into the same "news" file that onCreate reads from; commit writes
	 * synchronously, so a later onCreate sees the value.
	 */
	public void saveInt(String key, int i) {
		SharedPreferences.Editor editor = getSharedPreferences("news", MODE_PRIVATE).edit();
		editor.putInt(key, i);
		editor.commit();
	}
}
