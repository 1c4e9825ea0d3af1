/*
 * Shows a paged list of articles for one special, whose id arrives as the intent extra "id".
 * onCreate reads the token and user id from the "news" preferences, binds a pull-to-refresh list
 * and starts a RefreshTask. Pulling down starts another RefreshTask and pulling up starts a
 * LoadMoreTask; each posts to "/find/findSpecial.html" in the background with a page size of 10.
 * Both tasks fill the shared items list behind the adapter and end the pull animation, while
 * pageNo holds the next page to fetch. onDestroy nulls items and refreshLayout so that tasks
 * finishing later return early.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.PullListView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.adapter.FoundSpecialAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Article;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoundSpecialActivity extends Activity implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener {
    private String token;
    private int userId;

    private PullListView listView;
    private FoundSpecialAdapter adapter;
    /**
     * Handed to the adapter in initViews. A refresh clears and refills it and load-more appends to
     * it, so the same adapter instance is used throughout.
     */
    private List<Article> items = new ArrayList<>();
    /**
     * Next page for LoadMoreTask. It starts at 2 because page 1 always comes from RefreshTask, and
     * every successful refresh resets it to 2.
     */
    private int pageNo = 2;
    private PullToRefreshLayout refreshLayout;//刷新布局
    /**
     * Defaults to 0 when the intent carries no "id" extra.
     */
    private int specialId;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both tasks check these fields for null in onPostExecute, so a response arriving after
        // destroy is dropped before any view is touched.
        items = null;
        if (adapter != null)
            adapter = null;
        if (refreshLayout != null)
            refreshLayout = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foundspecial);
        specialId = getIntent().getIntExtra("id", 0);

        SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
        token = sp.getString("token", "null");
        userId = sp.getInt("userId", 0);

        initViews();
        // Loads page 1 as soon as the views exist; the list stays empty until the response
        // arrives.
        new RefreshTask().execute(new Integer[0]);
    }

    private void initViews() {
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        listView = (PullListView) findViewById(R.id.listview);
        refreshLayout.setOnRefreshListener(this);

        adapter = new FoundSpecialAdapter(items, this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClick(View v) {
        // Finishes on a go_back click; any other id is ignored.
        switch (v.getId()) {

            case R.id.go_back:
                finish();
                break;
            default:
                break;
        }
    }

    // 刷新监听
    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        new RefreshTask().execute(new Integer[0]);
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        new LoadMoreTask().execute(new Integer[0]);
    }

    //下拉刷新
    private class RefreshTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return requestFirstPage((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The activity was destroyed while the request was running.
            if (items == null || refreshLayout == null)
                return;
            handleFirstPageResult((String) o);
        }


        protected String requestFirstPage(Integer... params) {
            Map<String, String> map = new HashMap<>();
            map.put("userId", "" + userId);
            map.put("token", token);
            // A refresh always asks for page 1, whatever pageNo holds.
            map.put("pageNo", "1");
            map.put("pageSize", "10");
            map.put("specialId", "" + specialId);
            String json = HttpUtils.request("/find/findSpecial.html", map);
            Log.d("json", specialId + "---" + json.toString());
            return json;
        }

        protected void handleFirstPageResult(String json) {

            try {
                JSONObject jo = new JSONObject(json);
                String status = jo.getString("status");
                // Any non-200 status ends the pull animation here. The 200 branch ends it after
                // updating the list, and the catch ends it when parsing throws.
                if (!status.equals("200"))
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                if (status.equals("0")) {
                    //失败
                    Toast.makeText(FoundSpecialActivity.this, (String) jo.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    // Cleared only on success, so a failed refresh keeps the old items on screen.
                    items.clear();
                    //成功
                    JSONArray jsonArray = jo.getJSONArray("info");
                    for (int i = 0; i < jsonArray.length(); i++) {

                        //将内容加到本地，重新通知更改
                        JSONObject list = jsonArray.getJSONObject(i);
                        Article bean = new Article();
                        bean.setId(list.getInt("id"));
                        bean.setReadCount(list.getInt("readCount"));
                        bean.setCommentCount(list.getInt("commentCount"));
                        // The image URL is ServerUrls.h5BaseUrl followed directly by the server's
                        // imgKey.
                        bean.setImgUrl(ServerUrls.h5BaseUrl + list.getString("imgKey"));
                        bean.setTitle(list.getString("title"));
                        items.add(bean);

                    }
                    // After a refresh, the next load-more requests page 2.
                    pageNo = 2;
                    adapter.notifyDataSetChanged();
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                }
            } catch (Exception e) {
                // Also ends the animation when parsing fails or a field is missing, so the layout
                // never stays stuck in the refreshing state.
                refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(json);
        }
    }

    //上拉加载更多
    private class LoadMoreTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return requestNextPage((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            if (items == null || refreshLayout == null)
                return;
            handleNextPageResult((String) o);
        }


        protected String requestNextPage(Integer... params) {
            Map<String, String> map = new HashMap<>();
            map.put("userId", "" + userId);
            map.put("token", token);
            map.put("pageSize", "10");
            map.put("specialId", "" + specialId);
            // Sends the current pageNo; after a refresh this is 2, then 3 after one non-empty
            // load.
            map.put("pageNo", "" + pageNo);
            String json = HttpUtils.request("/find/findSpecial.html", map);
            Log.d("json", pageNo + "---" + json.toString());
            return json;
        }

        protected void handleNextPageResult(String json) {

            try {
                JSONObject jo = new JSONObject(json);
                String status = jo.getString("status");
                if (!status.equals("200"))
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                if (status.equals("0")) {
                    //失败
                    Toast.makeText(FoundSpecialActivity.this, (String) jo.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    //成功
                    JSONArray jsonArray = jo.getJSONArray("info");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        //将内容加到本地，重新通知更改
                        JSONObject list = jsonArray.getJSONObject(i);
                        Article bean = new Article();
                        bean.setId(list.getInt("id"));
                        bean.setReadCount(list.getInt("readCount"));
                        bean.setCommentCount(list.getInt("commentCount"));
                        bean.setImgUrl(ServerUrls.h5BaseUrl + list.getString("imgKey"));
                        bean.setTitle(list.getString("title"));
                        items.add(bean);
                    }
                    // Advances only when items came back, so an empty page is requested again on
                    // the next pull.
                    if (jsonArray.length() > 0)
                        pageNo++;
                    adapter.notifyDataSetChanged();
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                }

            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
                refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
            }
            super.onPostExecute(json);
        }
    }
}
