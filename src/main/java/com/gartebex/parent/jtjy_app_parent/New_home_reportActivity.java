/*
 * Shows a paged list of homework notices from "/getHomeWorkList.html", six per page, with
 * pull-down refresh and pull-up paging. onCreate reads the token and user id from the "news"
 * preferences and starts a RefreshTask for page 1. No adapter exists until a task receives a
 * non-empty page. RefreshTask clears the list and builds a new HomeReportAdapter for each
 * non-empty first page. LoadMoreTask appends the page held in pageNumber, creates the adapter if
 * none exists yet and then advances the page. A "200" response with no items shows a "暂无数据！" toast
 * from both tasks.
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
import com.gartebex.parent.jtjy_app_parent.adapter.HomeReportAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Message2;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class New_home_reportActivity extends Activity implements PullToRefreshLayout.OnRefreshListener {
    /**
     * Next page for LoadMoreTask; page 1 always comes from RefreshTask, so counting restarts at 2.
     */
    private int pageNumber = 2;
    private TextView titleView, backButton;
    private PullListView listView;
    private PullToRefreshLayout refreshLayout;
    private int currentIndex;
    private List<Message2> homeworks;
    private String token;
    private HomeReportAdapter adapter;
    private int userId;
    private ProgressBar progressBar;
    private String title;


    public New_home_reportActivity() {
        this.homeworks = new ArrayList<Message2>();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_news_item);
        final SharedPreferences preferences = this.getSharedPreferences("news", MODE_PRIVATE);
        // A missing token is sent as the string "null", and a missing user id as 0.
        this.token = preferences.getString("token", "null");
        this.userId = preferences.getInt("userId", 0);
        this.initViews();
        // The list stays without an adapter until this task returns a non-empty page.
        this.loadHomework();
        this.setupBackButton();
        this.titleView.setText("作业通知");
    }

    private void setupBackButton() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                New_home_reportActivity.this.finish();
            }
        });
    }

    private void loadHomework() {
        new RefreshTask().execute(new Integer[0]);
    }

    private void initViews() {
        this.listView = (PullListView) this.findViewById(R.id.activity_news_item_ll);
        this.refreshLayout = (PullToRefreshLayout) this.findViewById(R.id.pullToRefreshLayout);
        this.refreshLayout.setOnRefreshListener(this);
        this.titleView = (TextView) this.findViewById(R.id.news_item_tital);
        this.backButton = (TextView) this.findViewById(R.id.go_back);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progessbar);
    }

    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        // A refresh refetches page 1, so the next pull-up must ask for page 2 again.
        this.pageNumber = 2;
        new RefreshTask().execute(new Integer[0]);
    }

    @Override
    public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
        new LoadMoreTask().execute(new Integer[0]);
    }

    public void saveIntPref(final String key, final int value) {
        // Writes synchronously, with commit, to the "news" file that onCreate reads.
        final SharedPreferences.Editor editor = this.getSharedPreferences("news", MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Appends the next page: the request runs on a worker thread, and the list update runs on the
     * main thread.
     */
    private class LoadMoreTask extends AsyncTask {
        @Override
        protected Object doInBackground(final Object[] params) {
            return this.fetchPage((Integer[]) params);
        }

        @Override
        protected void onPostExecute(final Object o) {
            this.handlePageResult((String) o);
        }

        protected String fetchPage(final Integer... array) {
            final Map<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("userId", "" + New_home_reportActivity.this.userId);
            hashMap.put("token", New_home_reportActivity.this.token);
            hashMap.put("pageNumber", "" + New_home_reportActivity.this.pageNumber);
            // Must match the page size RefreshTask uses, or pages would overlap or skip items.
            hashMap.put("pageSize", "6");
            final String result = HttpUtils.request("/getHomeWorkList.html", hashMap);
            Log.d("json,gethomereport", result);
            return result;
        }

        protected void handlePageResult(final String s) {
            try {
                final JSONObject jsonObject = new JSONObject(s);
                Log.d("json,gethomereferch", jsonObject.toString());
                final String status = jsonObject.getString("status");
                // Status "0" puts a message string in "info"; status "200" puts the homework array
                // there.
                if (status.equals("0")) {
                    Toast.makeText(New_home_reportActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    final JSONArray jsonArray = jsonObject.getJSONArray("info");
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            final Message2 homework = Message2.fromJson((JSONObject) jsonArray.get(i));
                            New_home_reportActivity.this.homeworks.add(homework);
                        }
                        // Advanced only after a non-empty page, so an empty result leaves the same
                        // page to be requested next time.
                        New_home_reportActivity.this.pageNumber++;
                        // The adapter is still null when no earlier refresh returned items, so the
                        // first items arriving from paging create it here.
                        if (New_home_reportActivity.this.adapter == null) {
                            New_home_reportActivity.this.adapter = new HomeReportAdapter(New_home_reportActivity.this.homeworks, New_home_reportActivity.this, New_home_reportActivity.this.currentIndex);
                            New_home_reportActivity.this.listView.setAdapter(New_home_reportActivity.this.adapter);
                        } else {
                            New_home_reportActivity.this.adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(New_home_reportActivity.this, "暂无数据！", Toast.LENGTH_SHORT).show();
                    }
                }
                New_home_reportActivity.this.refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
            } catch (Exception ex) {
                Log.d("eeeeee", ex.toString());
                New_home_reportActivity.this.refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
            }

            super.onPostExecute(s);
        }
    }

    /**
     * Loads page 1 and replaces the list. It runs on start and on every pull-down.
     */
    private class RefreshTask extends AsyncTask {
        @Override
        protected Object doInBackground(final Object[] params) {
            return this.fetchFirstPage((Integer[]) params);
        }

        @Override
        protected void onPostExecute(final Object o) {
            this.handleFirstPageResult((String) o);
        }

        protected String fetchFirstPage(final Integer... array) {
            final Map<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("userId", "" + New_home_reportActivity.this.userId);
            hashMap.put("token", New_home_reportActivity.this.token);
            hashMap.put("pageNumber", "1");
            hashMap.put("pageSize", "6");
            return HttpUtils.request("/getHomeWorkList.html", hashMap);
        }

        protected void handleFirstPageResult(final String s) {
            try {
                final JSONObject jsonObject = new JSONObject(s);
                Log.d("json,gethomereferch", jsonObject.toString());
                final String status = jsonObject.getString("status");
                if (status.equals("0")) {
                    Toast.makeText(New_home_reportActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    final JSONArray jsonArray = jsonObject.getJSONArray("info");
                    // The list is emptied on any "200" response before the length check, so an
                    // empty page 1 removes the old rows.
                    New_home_reportActivity.this.homeworks.clear();
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            final Message2 homework = Message2.fromJson((JSONObject) jsonArray.get(i));
                            New_home_reportActivity.this.homeworks.add(homework);
                        }
                        // A new adapter is set on every non-empty first page instead of notifying
                        // the old one, so the list view rebuilds all its rows.
                        New_home_reportActivity.this.adapter = new HomeReportAdapter(New_home_reportActivity.this.homeworks, New_home_reportActivity.this, New_home_reportActivity.this.currentIndex);
                        New_home_reportActivity.this.listView.setAdapter(New_home_reportActivity.this.adapter);
                    } else {
                        if (New_home_reportActivity.this.adapter != null) {
                            // Tells the existing adapter that its list is now empty so the stale
                            // rows disappear; without an adapter there are no rows to clear.
                            New_home_reportActivity.this.adapter.notifyDataSetChanged();
                        }
                        Toast.makeText(New_home_reportActivity.this, "暂无数据！", Toast.LENGTH_SHORT).show();
                    }
                }
                New_home_reportActivity.this.refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                // The progress bar is hidden once the first load finishes, whether it succeeded or
                // failed.
                New_home_reportActivity.this.progressBar.setVisibility(View.GONE);
            } catch (Exception ex) {
                New_home_reportActivity.this.refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                New_home_reportActivity.this.progressBar.setVisibility(View.GONE);
                Log.d("eeeeee", ex.toString());
            }
            super.onPostExecute(s);
        }
    }
}
