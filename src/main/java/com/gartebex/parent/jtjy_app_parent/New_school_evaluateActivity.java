/*
 * Shows the user's evaluations from "/user/getUserEvaluations.html" with pull-to-refresh. onCreate
 * reads the token and userId from the "news" preferences, wires the views and the back button,
 * then starts RefreshTask. That task requests page 1 of six, flattens each group's
 * returnEvaluationPojos array into the shared items list and trims each time before notifying the
 * adapter. Error statuses and parse errors close the pull layout with RESULT_FAIL.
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
import com.gartebex.parent.jtjy_app_parent.adapter.SchoolEvaluateAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Evaluation;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class New_school_evaluateActivity extends Activity implements PullToRefreshLayout.OnRefreshListener{

	/**
	 * Handed unchanged to the adapter's constructor; nothing in this class changes it.
	 */
	private int mode = 0;
	private int pageNumber;
	private SchoolEvaluateAdapter adapter;
	private TextView titleView;
	private TextView backButton;	
	private String token;
	private int userId;
	private ProgressBar progressBar;
	private PullListView listView;
	private PullToRefreshLayout refreshLayout;
    /**
     * Shared with the adapter; the tasks edit it in place and then call notifyDataSetChanged.
     */
    private List<Evaluation> items = new ArrayList<Evaluation>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_item);

		SharedPreferences preferences = this.getSharedPreferences("news",MODE_PRIVATE); 
		// A missing token becomes the literal string "null" in every request; a missing userId
		// becomes 0.
		this.token = preferences.getString("token","null");
		this.userId = preferences.getInt("userId", 0);

		initViews();
        // Must come after initViews, because backButton is only assigned there; in the other order
        // setOnClickListener would throw a NullPointerException.
        bindBackButton();
		loadFirstPage();
        titleView.setText("综合评价");
        // Safe to build after starting the task, since onPostExecute is posted to the main thread
        // and runs only after onCreate returns.
        adapter = new SchoolEvaluateAdapter(items, this, this.mode);
        listView.setAdapter(adapter);

	}
	private void loadFirstPage() {
		RefreshTask task = new RefreshTask();
		task.execute();
	}

    private void bindBackButton() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

	private void initViews() {
		listView = (PullListView) findViewById(R.id.activity_news_item_ll);
		refreshLayout = ((PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout));
		this.refreshLayout.setOnRefreshListener(this);
        this.titleView = (TextView) findViewById(R.id.news_item_tital);
        this.backButton = (TextView) findViewById(R.id.go_back);
        this.progressBar = (ProgressBar) findViewById(R.id.progessbar);
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		RefreshTask task = new RefreshTask();
		task.execute();
	}

	// loading more pages is not offered here; just end the load-more state
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_FAIL);
	}
	/**
	 * Requests page 1 and replaces the whole list with it, for the first display and for every
	 * pull-down.
	 */
	private class RefreshTask extends AsyncTask<Integer, Integer , String> {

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
            // Always page 1; a refresh never asks for later pages.
            params2.put("pageNumber", "1");
            params2.put("pageSize", "6");
            String result = HttpUtils.request("/user/getUserEvaluations.html", params2);
            Log.d("json,getschoolevaluate", result);
            return result;
		}

		protected void parseResponse(String respStr) {
			try {
				JSONObject respObj = new JSONObject(respStr);
				String status = respObj.getString("status");
				// Unlike the other list screens, an error status closes the layout with
				// RESULT_FAIL rather than RESULT_SUCCEED.
				if (status.equals("0")) {
					refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_FAIL);
					Toast.makeText(New_school_evaluateActivity.this,
							(String) respObj.get("info"),
							Toast.LENGTH_SHORT).show();
				} else if (status.equals("200")) {
					JSONArray array = respObj.getJSONArray("info");
                    // Cleared only once the status is "200", so an error reply keeps the rows
                    // already shown.
                    items.clear();
					int i;
					if (array.length() > 0) {
                        for (i = 0; i < array.length(); i++) {
                            JSONObject obj2 = array.getJSONObject(i);
                            // Each element of info is a group holding its evaluations in
                            // returnEvaluationPojos. These are flattened in order, so two groups
                            // of three evaluations give six rows.
                            JSONArray array1 = obj2.getJSONArray("returnEvaluationPojos");
                            for (int j = 0; j < array1.length(); j++) {
                                JSONObject obj3 = array1.getJSONObject(j);
                                Evaluation obj = Evaluation.fromJson(obj3);
                                // The raw time is read again from the JSON and trimmed before
                                // setTime stores it on the row.
                                String time = obj3.getString("time");
                                // Times of up to 10 characters are kept whole. Longer ones keep
                                // characters 5 to 15, so a "yyyy-MM-dd HH:mm:ss" value becomes
                                // "MM-dd HH:mm".
                                if (time.length() > 10) {
                                    time = time.substring(5, 16);
                                }
                                obj.setTime(time);
                                items.add(obj);
                            }
                        }

                        adapter.notifyDataSetChanged();
						refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
					} else {
						refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
						Toast.makeText(New_school_evaluateActivity.this, "暂无数据！", Toast.LENGTH_SHORT).show();
					}

				} else {
					// Any status other than "0" or "200" also counts as a failed refresh.
					refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_FAIL);
				}
				progressBar.setVisibility(View.GONE);
			} catch (Exception e) {
				refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_FAIL);
				progressBar.setVisibility(View.GONE);
				Log.d("eeeeee", e.toString());
			}
			super.onPostExecute(respStr);
		}
	}

	/**
	 * Parses each element of info directly with Evaluation.fromJson, without the nested
	 * returnEvaluationPojos step or the time trimming that RefreshTask applies.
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
			params2.put("pageSize", "6");
			// pageNumber is read on the worker thread and only changed in onPostExecute on the UI
			// thread.
			params2.put("pageNumber", "" + pageNumber);
			params2.put("token", token);
			String result = HttpUtils.request("/user/getUserEvaluations.html", params2);
			Log.d("json,getschoolevaluate", result);
			return result;
		}

		protected void parseResponse(String respStr) {
			try {
				JSONObject respObj = new JSONObject(respStr);
				String status = respObj.getString("status");
				if (status.equals("0")) {
					Toast.makeText(New_school_evaluateActivity.this,
							(String) respObj.get("info"),
							Toast.LENGTH_SHORT).show();
				} else if (status.equals("200")) {
					JSONArray array = respObj.getJSONArray("info");
					int i;
					if (array.length() > 0) {
						for (i = 0; i < array.length(); i++) {
							JSONObject obj = (JSONObject) array.get(i);
							Evaluation obj2 = Evaluation.fromJson(obj);
							items.add(obj2);
						}
						// Advanced only after a page that held rows, so an empty reply asks for
						// the same page next time.
						pageNumber++;
						refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
						adapter.notifyDataSetChanged();
					} else {
						refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
						Toast.makeText(New_school_evaluateActivity.this, "暂无数据！", Toast.LENGTH_SHORT).show();
					}
				}

			} catch (Exception e) {
				// Parse errors here close the layout as succeeded, unlike RefreshTask, which
				// reports them as failed.
				refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
				Log.d("eeeeee", e.toString());
			}
			super.onPostExecute(respStr);
		}
	}


	/**
	 * Writes one int into the "news" file that onCreate reads from; commit is synchronous and
	 * returns whether the write succeeded.
	 */
	public void saveInt(String key, int i) {
		SharedPreferences.Editor editor = getSharedPreferences("news", MODE_PRIVATE).edit();
		editor.putInt(key, i);
		editor.commit();
	}
}
