/*
 * Displays a parent's homework list in a pull-to-refresh list backed by homeworkList and a
 * WeakHomeworkAdapter, using a token and userId read from the "news" preferences. Every full load
 * (onResume, onHiddenChanged through resetAndLoad, and a pull-down in onRefresh) sets pageNumber
 * back to 2 and calls loadHomework. loadHomework replaces the list with page 1 and, once that page
 * is parsed, calls loadMoreHomework to append page 2. A pull-up calls loadMoreHomework alone,
 * which appends the page pageNumber names and then advances it. onDestroy nulls homeworkList, so
 * replies that arrive later are dropped.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.AddHomeActivity;
import com.gartebex.parent.jtjy_app_parent.MyView.PullListView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.WeakHomeworkAdapter;
import com.gartebex.parent.jtjy_app_parent.model.HomeItem_Item;
import com.gartebex.parent.jtjy_app_parent.model.HomeWork;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.lidroid.xutils.HttpUtils;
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

/**
 * TargetApi(11) matches android.app.Fragment, which the platform added in API level 11.
 */
@TargetApi(11)
public class homework_fragment extends Fragment implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener {
    private View rootView;
    private PullToRefreshLayout refreshLayout;
    private PullListView listView;
    private List<HomeWork> homeworkList;
    private WeakHomeworkAdapter adapter;
    private ImageView addButton;
    private String token;
    private int userId;
    private ProgressBar progressBar;
    private LinearLayout noDataView;
    /**
     * Next page for loadMoreHomework. It starts at 2 because loadHomework always fetches page 1.
     * onRefresh, onResume and resetAndLoad set it back to 2.
     */
    private int pageNumber = 2;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both request callbacks check this list first, so a reply landing after destruction
        // returns without touching the adapter or any view.
        if (homeworkList != null) {
            homeworkList = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_homework, null);
        // Session values are read from the private "news" preferences file once each time the view
        // is created.
        SharedPreferences preferences = getActivity().getSharedPreferences("news", getActivity()
                .MODE_PRIVATE);
        // Sent with every request; it is the literal string "null" when no token is stored, and
        // userId is 0 when none is stored.
        token = preferences.getString("token", "null");
        userId = preferences.getInt("userId", 0);

        initViews();
        // The list the adapter wraps. onResume, which follows, loads page 1 into it.
        homeworkList = new ArrayList<>();
        try {
            adapter = new WeakHomeworkAdapter(getActivity(), homeworkList);
        } catch (Exception e) {

        }
        listView.setAdapter(adapter);
        return rootView;
    }

    private void initViews() {
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        listView = (PullListView) rootView.findViewById(R.id.fragment_homework_listview);
        addButton = (ImageView) rootView.findViewById(R.id.homework_add);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progessbar);
        noDataView = (LinearLayout) rootView.findViewById(R.id.noData);

        // The fragment handles both gestures of the layout: pull-down arrives in onRefresh and
        // pull-up in onLoadMore.
        refreshLayout.setOnRefreshListener(this);
        addButton.setOnClickListener(this);
    }

    /**
     * Loads page 1 again into the list the adapter shows, then the pages after it from page 2.
     */
    public void resetAndLoad() {
        pageNumber = 2;
        loadHomework();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.homework_add:
                // Opens AddHomeActivity with a plain start, not for a result, so onActivityResult
                // below is never relied on.
                startActivity(new Intent(getActivity(), AddHomeActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the change to visible reloads; hiding leaves the list and pageNumber as they are.
        if (!hidden) {
            resetAndLoad();
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Same reset as resetAndLoad: page 1 replaces the list and the chained load-more then
        // fetches page 2.
        pageNumber = 2;
        loadHomework();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        // Pull-up appends the page pageNumber points at; the counter is not touched here and moves
        // only when the reply arrives.
        loadMoreHomework();
    }

    public void loadHomework() {
        // Page 1 is requested with one record per page and timeType 0, while every later page uses
        // timeType 3 in loadMoreHomework.
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", "" + userId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("timeType", "0");
        //页码
        params.addBodyParameter("pageNumber", "" + 1);
        //每页记录数
        params.addBodyParameter("pageSize", "1");

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/parent/homeworkList.html", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (homeworkList == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.d("jsonhome",jsonObject.toString());
                    // Status "0" carries an error text in info that is shown as a toast; "200"
                    // carries the records; other values fall through with no change.
                    String status = jsonObject.getString("status");
                    if (status.equals("0")) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    } else if (status.equals("200")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("info");
                        // The list is cleared only after a 200 reply, so after an error status or
                        // a network failure the rows already on screen stay.
                        homeworkList.clear();
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject homeObj = jsonArray.getJSONObject(i);
                                // Each info record holds a parentHomeworsList array, and each
                                // element of it becomes one HomeWork, so a page of one record can
                                // add several rows, e.g. a record with 3 entries adds 3 rows.
                                JSONArray dataArray = homeObj.getJSONArray("parentHomeworsList");
                                for (int j = 0; j < dataArray.length(); j++) {
                                    JSONObject dataObj = dataArray.getJSONObject(j);
                                    HomeWork homeWork = new HomeWork();
                                    homeWork.setHometime(dataObj.getString("createTime"));
                                    homeWork.setHomeType(dataObj.getString("courseName"));
                                    // Each content item is converted by HomeItem_Item.ToProject
                                    // into the row's item list, keeping the reply's order.
                                    JSONArray homeArray = dataObj.getJSONArray("content");
                                    List<HomeItem_Item> homeItem_itemList = new ArrayList<HomeItem_Item>();
                                    for (int k = 0; k < homeArray.length(); k++) {
                                        JSONObject itemObj = homeArray.getJSONObject(k);
                                        homeItem_itemList.add(HomeItem_Item.ToProject(itemObj));
                                    }
                                    homeWork.setHomeList(homeItem_itemList);
                                    homeworkList.add(homeWork);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // Chains page 2 right after page 1, so each full load is two requests;
                        // pageNumber is 2 here because resetAndLoad, onRefresh and onResume set it
                        // before calling loadHomework.
                        loadMoreHomework();
                        progressBar.setVisibility(View.GONE);
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    }
                } catch (JSONException e) {
                    // A missing key or wrong type anywhere in the reply lands here; rows parsed
                    // before the error stay in the list, and message -1 raises the network-error
                    // toast.
                    e.printStackTrace();
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    handler.sendEmptyMessage(-1);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                progressBar.setVisibility(View.GONE);
                refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
            }
        });
    }

    public void loadMoreHomework() {
        // Trace: after onResume pageNumber is 2, and loadHomework fetches page 1 and chains this
        // call for page 2. The reply to that call makes pageNumber 3, so the next pull-up asks for
        // page 3 and leaves the counter at 4.
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", "" + userId);
        params.addBodyParameter("token", token);
        //页码
        params.addBodyParameter("pageNumber", "" + (pageNumber));
        //每页记录数
        params.addBodyParameter("pageSize", "1");
        params.addBodyParameter("timeType", "3");
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/parent/homeworkList.html", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (homeworkList == null) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    String status = jsonObject.getString("status");
                    if (status.equals("0")) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    } else if (status.equals("200")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("info");
                        // Advanced as soon as info is read, before any row is parsed and also when
                        // info is empty, so the next pull-up asks for the following page whatever
                        // this page held.
                        pageNumber++;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject homeObj = jsonArray.getJSONObject(i);
                            JSONArray dataArray = homeObj.getJSONArray("parentHomeworsList");
                            for (int j = 0; j < dataArray.length(); j++) {
                                JSONObject dataObj = dataArray.getJSONObject(j);
                                HomeWork homeWork = new HomeWork();
                                homeWork.setHometime(dataObj.getString("createTime"));
                                homeWork.setHomeType(dataObj.getString("courseName"));
                                JSONArray homeArray = dataObj.getJSONArray("content");
                                List<HomeItem_Item> homeItem_itemList = new ArrayList<HomeItem_Item>();
                                for (int k = 0; k < homeArray.length(); k++) {
                                    JSONObject itemObj = homeArray.getJSONObject(k);
                                    homeItem_itemList.add(HomeItem_Item.ToProject(itemObj));
                                }
                                homeWork.setHomeList(homeItem_itemList);
                                homeworkList.add(homeWork);
                            }
                        }
                        // Sent once per page, even an empty one. The list is told at once, as a
                        // layout may run before the handler, which closes the load-more footer.
                        adapter.notifyDataSetChanged();
                        handler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    adapter.notifyDataSetChanged();
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    handler.sendEmptyMessage(-1);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // A network failure here gets a toast, while loadHomework's onFailure only hides
                // the progress bar and closes the header.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
                refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
            }
        });
    }

    /**
     * Message 1 closes the load-more footer. Message -1 shows a
     * network-error toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -1:
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    break;
            }
        }
    };

    /**
     * Also runs right after onCreateView, so it makes the first load.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from AddHomeActivity, so a newly added entry
        // appears without a manual pull.
        pageNumber = 2;
        loadHomework();
    }

}
