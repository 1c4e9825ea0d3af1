/*
 * Shows the class ring feed as a pull-to-refresh list with paging. onCreateView reads userId and
 * token from the "news" preferences, binds the views and calls loadData. loadData attaches a new
 * ClassRoundAdapter over classRingList, starts LoadClassTask and marks the ring read on a
 * background thread. Pulling down reruns LoadClassTask, which replaces the list with page 1, and
 * pulling up runs LoadMoreTask, which appends the page in pageNumber. Each task fetches in
 * doInBackground and parses in onPostExecute, then posts a code to its own Handler, which sets the
 * progress bar, the no-data panel and the refresh result.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.PullListView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.ClassRoundAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Moment;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class class_main_fragment extends Fragment implements PullToRefreshLayout.OnRefreshListener {

    private View rootView;
    private PullToRefreshLayout refreshLayout;
    private PullListView listView;
    private ProgressBar progressBar;
    private List<Moment> classRingList;
    private ClassRoundAdapter adapter;
    private UMShareAPI shareApi;
    /**
     * Next page for load more. It starts at 2 because every full load fetches page 1, a non-empty
     * reload resets it to 2, and each non-empty append advances it.
     */
    private int pageNumber = 2;
    private int userId;
    private String token;
    private LinearLayout noDataLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_class_main, null);
        SharedPreferences sp = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE);
        // A missing token is sent as the string "null" here, while markClassRingRead falls back to
        // an empty string.
        token = sp.getString("token", "null");
        userId = sp.getInt("userId", 0);
        classRingList = new ArrayList<Moment>();
        initViews();
        loadData();
        return rootView;
    }

    private void loadData() {
        // A new adapter is built on every call, including each time the fragment is shown again,
        // always over the same classRingList. It is set before the task starts so that parsing has
        // an adapter to notify.
        adapter = new ClassRoundAdapter(classRingList, getActivity(), shareApi);
        listView.setAdapter(adapter);
        new LoadClassTask().execute(new Integer[0]);
        // Runs alongside the feed load; the read mark does not wait for the feed.
        markClassRingRead();
    }

    /**
     * 标记班级圈消息已读
     */
    public void markClassRingRead() {
        // A plain thread keeps the HttpUtils.request call, which returns the response body
        // directly, off the main thread. The body it returns is ignored.
        new Thread() {
            @Override
            public void run() {
                super.run();
                SharedPreferences sp = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE);
                int userId = sp.getInt("userId", 0);
                String token = sp.getString("token", "");
                Map<String, String> request = new HashMap<String, String>();
                request.put("userId", userId + "");
                request.put("token", token);
                HttpUtils.request("/getIsReadedClassRingForStu.html", request);
            }
        }.start();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the references so the list, adapter and view can be collected once the fragment is
        // destroyed.
        if (classRingList != null)
            classRingList = null;
        if (adapter != null)
            adapter = null;
        if (listView != null)
            listView = null;
    }

    private void initViews() {
        // shareApi must exist before loadData, which passes it into the adapter.
        shareApi = UMShareAPI.get(getActivity());
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        listView = (PullListView) rootView.findViewById(R.id.pullListView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progessbar);
        refreshLayout.setOnRefreshListener(this);
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.noData);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again, as when class_fragment shows this child on a tab switch,
        // rebuilds the adapter and reloads page 1.
        if (hidden == false)
            loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to UMShareAPI so share flows started from the list get their
        // result.
        shareApi.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Pull-down reload; the parse code or the task's handler ends the refresh animation.
        new LoadClassTask().execute(new Integer[0]);
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        new LoadMoreTask().execute(new Integer[0]);
    }

    /**
     * 加载最新班级圈
     */
    private class LoadClassTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // The empty Integer array only passes through; fetchClassRings does not read it.
            return fetchClassRings((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            parseClassRings((String) o);
        }

        /**
         * Always requests page 1 with 6 rows, the size later pages use; the page argument is ignored.
         */
        protected String fetchClassRings(Integer... page) {
            Map<String, String> request = new HashMap<String, String>();
            request.put("userId", userId + "");
            request.put("token", token);
            request.put("pageSize", 6 + "");
            request.put("pageNumber", 1 + "");
            return HttpUtils.request("/getClassRingInfo.html", request);
        }

        /**
         * Created with the task on the thread that constructs it, the main thread for every
         * execute call here, so messages run there after onPostExecute returns. -1 fails the
         * refresh and hides the no-data panel. 0 hides the list and shows the panel. 1 shows the
         * refreshed list.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case -1:
                        noDataLayout.setVisibility(View.GONE);
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_FAIL);
                        break;
                    case 0:
                        listView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        break;
                    case 1:
                        listView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.GONE);
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        break;
                }
            }
        };

        protected void parseClassRings(String resultInfo) {
            try {
                JSONObject json = new JSONObject(resultInfo);
                Log.d("jsonclassround", json.toString() + userId);
                String status = json.getString("status");
                // Status "0" shows the server message from "info". Statuses other than "0" and
                // "200" end the refresh as failed.
                if (status.equals("0")) {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), (String) json.get("info"), Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_FAIL);
                } else if (status.equals("200")) {
                    JSONArray arr = json.getJSONArray("info");
                    if (arr.length() > 0) {
                        // Cleared only once a non-empty page arrives, so a failed or empty reload
                        // leaves the old rows in the list.
                        classRingList.clear();
                        // Reset together with the list: after a reload, the next load more asks
                        // for page 2.
                        pageNumber = 2;
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject temp = arr.getJSONObject(i);
                            Moment cm = Moment.fromJson(temp);
                            Log.d("jsonlink", temp.toString());
                            classRingList.add(cm);
                        }
                        // Told at once, as a layout pass of the pull animation may run before the
                        // handler's message.
                        adapter.notifyDataSetChanged();
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                } else {
                    handler.sendEmptyMessage(-1);
                }
            } catch (Exception e) {
                Log.d("e", e.toString());
                handler.sendEmptyMessage(-1);
            }

            super.onPostExecute(resultInfo);
        }
    }

    /**
     * 加载更多班级圈
     */
    private class LoadMoreTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchMoreRings((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            parseMoreRings((String) o);
        }

        protected String fetchMoreRings(Integer... page) {
            Map<String, String> request = new HashMap<String, String>();
            request.put("userId", userId + "");
            request.put("token", token);
            request.put("pageSize", 6 + "");
            // Reads pageNumber in the background; parseMoreRings advances it on the main thread
            // after a non-empty page.
            request.put("pageNumber", pageNumber + "");
            String str = HttpUtils.request("/getClassRingInfo.html", request);
            Log.d("jsonloadmore", str + pageNumber);
            return str;
        }
        /**
         * -1 fails the pull-up and 1 completes it; both hide the progress bar.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case -1:
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_FAIL);
                        progressBar.setVisibility(View.GONE);
                        break;
                    case 0:
                        progressBar.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        break;
                    case 1:
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        progressBar.setVisibility(View.GONE);
                        break;
                }
            }
        };

        protected void parseMoreRings(String resultInfoStr) {
            try {
                JSONObject json = new JSONObject(resultInfoStr);
                String status = json.getString("status");
                if (status.equals("0")) {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), (String) json.get("info"), Toast.LENGTH_SHORT).show();
                    // Status "0" ends the pull-up as failed directly, without the handler, so the
                    // progress bar is left as it is.
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_FAIL);
                } else if (status.equals("200")) {
                    JSONArray arr = json.getJSONArray("info");
                    // After a reload pageNumber is 2. A load more that returns 6 rows appends them
                    // and sets it to 3. An empty page appends nothing and keeps 2, yet still
                    // reports success, so the next pull-up asks for page 2 again.
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject temp = arr.getJSONObject(i);
                            Moment cm = Moment.fromJson(temp);
                            Log.d("jsonloadmore", temp.toString());
                            classRingList.add(cm);
                        }
                        pageNumber += 1;
                        adapter.notifyDataSetChanged();
                    }
                    handler.sendEmptyMessage(1);

                } else {
                    handler.sendEmptyMessage(-1);
                }
            } catch (Exception e) {
                // Any parse error, including a body that is not JSON, ends the pull-up as failed.
                handler.sendEmptyMessage(-1);
            }
            super.onPostExecute(resultInfoStr);
        }
    }

}
