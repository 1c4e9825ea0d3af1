/*
 * Shows school announcements, which are messageType "1" from "/getNotice.html", six rows per page,
 * with pull-to-refresh and load-more. onCreate reads the token and userId from the "news"
 * preferences and starts RefreshTask. RefreshTask replaces the shared items list with page 1.
 * LoadMoreTask appends the page that pageNumber names and advances it when rows came back. Both
 * tasks parse on the UI thread before notifying the adapter, and unlike the school notice screen,
 * the page is sent under the name pageNo.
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
import com.gartebex.parent.jtjy_app_parent.adapter.SchoolAnnounceAdapter;
import com.gartebex.parent.jtjy_app_parent.model.MessageInfo;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class New_school_announceActivity extends Activity implements PullToRefreshLayout.OnRefreshListener {

    /**
     * Handed unchanged to the adapter's constructor; nothing in this class changes it.
     */
    private int mode = 0;
    // next page to request on load-more; page 1 comes from the refresh task
    private int pageNumber = 2;
    private SchoolAnnounceAdapter adapter;
    private TextView titleView;
    private TextView backButton;
    private String token;
    private int userId;
    private ProgressBar progressBar;
    private PullListView listView;
    private PullToRefreshLayout refreshLayout;
    /**
     * Shared with the adapter from its construction; the tasks edit it in place, then call
     * notifyDataSetChanged.
     */
    private List<MessageInfo> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_item);

        SharedPreferences preferences = this.getSharedPreferences("news", MODE_PRIVATE);
        // Without a stored token, the literal string "null" is sent; without a stored userId, 0 is
        // sent.
        this.token = preferences.getString("token", "null");
        this.userId = preferences.getInt("userId", 0);

        initViews();
        loadFirstPage();
        titleView.setText("学校公告");
        // The adapter exists before RefreshTask's result is parsed, because onPostExecute runs on
        // the main thread only after onCreate has returned.
        adapter = new SchoolAnnounceAdapter(items, this, mode);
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
        this.progressBar = (ProgressBar) findViewById(R.id.progessbar);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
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
     * Fetches the page that pageNumber names and appends its rows after those already in the list.
     */
    private class LoadMoreTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected String doInBackground(Integer... params) {
            return fetchData(params);
        }

        @Override
        protected void onPostExecute(String result) {
            parseResponse(result);
        }

        /**
         * Runs on the worker thread; pageNumber is read here but only changed on the UI thread.
         */
        protected String fetchData(Integer... params) {

            Map<String, String> params2 = new HashMap<>();
            params2.put("userId", "" + userId);
            params2.put("pageSize", "6");
            params2.put("pageNo", "" + pageNumber);
            // This screen sends messageType "1", while the system notice screen sends "0" to the
            // same endpoint.
            params2.put("messageType","1");
            params2.put("token", token);
            return HttpUtils.request("/getNotice.html", params2);
        }

        protected void parseResponse(String respStr) {
            try {
                JSONObject respObj = new JSONObject(respStr);
                // The log includes pageNumber before it is advanced, so it shows which page this
                // response answers.
                Log.d("json,get system ", respObj.toString() + "pagenumber" + pageNumber);
                String status = respObj.getString("status");
                // Status "0" shows the server's info text; any status other than "0" or "200"
                // leaves the list and the layout untouched.
                if (status.equals("0")) {
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    Toast.makeText(New_school_announceActivity.this,
                            (String) respObj.get("info"),
                            Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    JSONArray array = respObj.getJSONArray("info");
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = (JSONObject) array.get(i);

                            MessageInfo messageInfo = MessageInfo.fromJson(obj);
                            // Appended after the existing rows, so the list stays in page order:
                            // rows 1 to 6, then 7 to 12, and so on.
                            items.add(messageInfo);
                        }
                        // With pageNumber at 2, a page of six rows moves it to 3. An empty page
                        // keeps it at 3, so the next pull asks for that page again.
                        pageNumber++;
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        adapter.notifyDataSetChanged();
                    } else {
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        Toast.makeText(New_school_announceActivity.this, "暂无数据！", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // Non-JSON text, or a reply missing status or info, still closes the load-more
                // state, reported as succeeded.
                refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(respStr);
        }
    }

    /**
     * Requests page 1 again and replaces everything shown with it; used for the first load and for
     * each pull-down.
     */
    private class RefreshTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected String doInBackground(Integer... params) {
            return fetchData(params);
        }

        @Override
        protected void onPostExecute(String result) {
            parseResponse(result);
        }

        protected String fetchData(Integer... params) {

            Map<String, String> params2 = new HashMap<>();
            params2.put("userId", "" + userId);
            params2.put("pageSize", "6");
            // Always page 1; onRefresh has already reset pageNumber to 2, so the next load more
            // continues right after these rows.
            params2.put("pageNo", "1");
            params2.put("messageType","1");
            params2.put("token", token);
            return HttpUtils.request("/getNotice.html", params2);
        }

        protected void parseResponse(String respStr) {
            try {
                JSONObject respObj = new JSONObject(respStr);
                Log.d("json,get system ", respObj.toString());
                String status = respObj.getString("status");
                if (status.equals("0")) {
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    Toast.makeText(New_school_announceActivity.this,
                            (String) respObj.get("info"),
                            Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    JSONArray array = respObj.getJSONArray("info");
                    // Cleared only after status "200", so an error reply leaves the previous rows
                    // on screen.
                    items.clear();
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = (JSONObject) array.get(i);

                            MessageInfo messageInfo = MessageInfo.fromJson(obj);
                            items.add(messageInfo);
                        }
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        adapter.notifyDataSetChanged();
                    } else {
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        // Notifying on an empty page makes the cleared list empty the screen as
                        // well.
                        adapter.notifyDataSetChanged();
                        Toast.makeText(New_school_announceActivity.this, "暂无数据！", Toast.LENGTH_SHORT).show();
                    }
                }
                // Only this task hides the progress bar; LoadMoreTask never touches it.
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
     * Stores one int in the "news" file that onCreate reads; commit writes synchronously and
     * returns whether the write succeeded.
     */
    public void saveInt(String key, int i) {
        SharedPreferences.Editor editor = getSharedPreferences("news", MODE_PRIVATE).edit();
        editor.putInt(key, i);
        editor.commit();
    }
}
