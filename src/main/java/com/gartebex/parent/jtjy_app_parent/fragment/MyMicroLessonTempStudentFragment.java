/*
 * Shows a pull-to-refresh list of micro-lesson entries from the getMyMicroClass endpoint, filtered
 * to entries with empty classIds and type 0, using the SmallClassAdapter4 adapter. Credentials
 * come from the "news" preferences in onCreateView; initViews binds the adapter to the shared
 * microLessons list and starts the first load. loadData resets pageNumber to 1 and replaces the
 * list, and loadMoreData appends the page held in pageNumber. Reloads also run on a visible hint,
 * on every resume and on every change to the hidden state, so one screen change can send several
 * page-1 requests.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gartebex.parent.jtjy_app_parent.MyView.PullListView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.SmallClassAdapter4;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMicroLessonTempStudentFragment extends Fragment {
    private View rootView;
    private PullToRefreshLayout refreshLayout;
    private PullListView listView;
    private LinearLayout noDataLayout;
    private SmallClassAdapter4 adapter;
    /**
     * The list object the adapter was given; the callbacks clear or append to it in place before
     * notifying.
     */
    private List<SmallClass> microLessons = new ArrayList<>();
    /**
     * Defaults to 0, and token to an empty string, when the preferences lack them.
     */
    private int userId;
    private String token;
    /**
     * Page number for loadMoreData; loadData sets it to 1 when sending, pull-up raises it, and a
     * failed load-more lowers it again.
     */
    private int pageNumber = 1;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the container argument is not used.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_microlesson_temp, null);

        // Read only when the view is created; later changes to the preferences are not seen until
        // then.
        SharedPreferences sp = getActivity().getSharedPreferences("news", Context.MODE_PRIVATE);
        userId = sp.getInt("userId", 0);
        token = sp.getString("token", "");

        initViews();
        return rootView;
    }
    /**
     * Only the visible case reloads; the hidden case just logs.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            loadData();
            Log.d("jsonresume", "resume");
        } else {
            Log.d("jsonVisible", "pause");
        }

    }
    /**
     * Reloads page 1 on each resume, in addition to the load from initViews.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void initViews() {
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        listView = (PullListView) rootView.findViewById(R.id.listview);
        noDataLayout = (LinearLayout) rootView.findViewById(R.id.nodata);

        // Pull-up raises pageNumber before loadMoreData, so starting from 1 the request asks for
        // page 2.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                pageNumber = 1;
                loadData();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pageNumber++;
                loadMoreData();
            }
        });

        // Adapter and callbacks share this one list instance.
        adapter = new SmallClassAdapter4(getActivity(), microLessons);
        listView.setAdapter(adapter);

        loadData();
    }
    /**
     * Runs for both hiding and showing, so the list is refetched in either case.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        loadData();
    }
    /**
     * pageNumber is set to 1 before sending, not after a reply, so a pull-up started while this
     * request is pending asks for page 2.
     */
    public void loadData() {
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("userId", userId + "");
        params.addBodyParameter("token", token);
        pageNumber = 1;
        params.addBodyParameter("pageNumber", "1");
        params.addBodyParameter("pageSize", "6");

        com.lidroid.xutils.HttpUtils client = new com.lidroid.xutils.HttpUtils();
        client.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getMyMicroClass.html", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            // Invalid JSON or a missing or mistyped key moves to the catch block;
                            // if that happens mid-loop the list stays cleared and partly filled,
                            // with no notify.
                            JSONObject json = new JSONObject(responseInfo.result);
                            Log.d("jsonmicro", json.toString());
                            String status = json.getString("status");

                            // Only the string "200" updates the list; any other status just ends
                            // the refresh.
                            if (status.equals("200")) {
                                JSONArray array = json.getJSONArray("info");
                                // Cleared before parsing, so a 200 reply with no entries empties
                                // the list.
                                microLessons.clear();
                                if (array.length() > 0) {

                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        SmallClass model = new SmallClass();
                                        model.setAddress(obj.getString("address"));
                                        model.setBody(obj.getString("title"));// 小课名称
                                        model.setTime(obj.getString("createTime"));// 日期
                                        model.setImage(obj.getString("imgKey"));// 图片地址
                                        model.setId(obj.getInt("id"));// 小课id
                                        model.setDuration(obj.getString("duration"));//时长
                                        model.setCommentCount(obj.getInt("commentCount"));//评论数
                                        model.setPlayCount(obj.getInt("playCount"));//播放数
                                        model.setGroup(obj.getString("classIds"));//小组标识
                                        model.setDescription(obj.getString("description"));//小课简介
                                        model.setIscollect(obj.getInt("noteType"));//是否收藏
                                        model.setClickCount(obj.getInt("type"));//是否自定义小课
                                        // Unlike the other fragment's page-1 load, isShare is
                                        // copied here as well.
                                        model.setIsLike(obj.getInt("isShare"));//是否点赞
                                        // getClickCount holds "type"; classIds "" with type 0 is
                                        // kept, and any other classIds or a non-zero type is
                                        // dropped.
                                        if (model.getGroup().equals("") && model.getClickCount() == 0) {
                                            microLessons.add(model);
                                        }
                                    }
                                    // No follow-up fetch is made when every row on page 1 was
                                    // filtered out; the list is simply shown empty.
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // An empty info array shows the no-data panel.
                                    noDataLayout.setVisibility(View.VISIBLE);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            // Reached for every parsed reply, whatever its status, so the pull
                            // indicator always ends.
                            refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                            refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        } catch (Exception e) {
                            refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                            refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // Hides the no-data panel as each page-1 request starts.
                        noDataLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Shows the no-data panel on failure but does not clear the list.
                        noDataLayout.setVisibility(View.VISIBLE);
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    }
                });


    }

    /**
     * Appends the page in pageNumber, six per page, using the same filter, and never clears the
     * list.
     */
    public void loadMoreData() {
        com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
        params.addBodyParameter("userId", userId + "");
        params.addBodyParameter("token", token);
        params.addBodyParameter("pageNumber", pageNumber + "");
        params.addBodyParameter("pageSize", "6");

        com.lidroid.xutils.HttpUtils client = new com.lidroid.xutils.HttpUtils();
        client.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getMyMicroClass.html", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject json = new JSONObject(responseInfo.result);
                            Log.d("jsonmicro", json.toString());
                            String status = json.getString("status");

                            // A non-200 status or an empty page appends nothing and keeps
                            // pageNumber at its raised value.
                            if (status.equals("200")) {
                                JSONArray array = json.getJSONArray("info");
                                if (array.length() > 0) {

                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        SmallClass model = new SmallClass();
                                        model.setAddress(obj.getString("address"));
                                        model.setBody(obj.getString("title"));// 小课名称
                                        model.setTime(obj.getString("createTime"));// 日期
                                        model.setImage(obj.getString("imgKey"));// 图片地址
                                        model.setId(obj.getInt("id"));// 小课id
                                        model.setCommentCount(obj.getInt("commentCount"));//评论数
                                        model.setPlayCount(obj.getInt("playCount"));//播放数
                                        model.setGroup(obj.getString("classIds"));//小组标识
                                        model.setDescription(obj.getString("description"));//小课简介
                                        model.setIscollect(obj.getInt("noteType"));//是否收藏
                                        model.setClickCount(obj.getInt("type"));//是否自定义小课
                                        model.setDuration(obj.getString("duration"));//课时长
                                        model.setIsLike(obj.getInt("isShare"));//是否点赞
                                        if (model.getGroup().equals("") && model.getClickCount() == 0) {
                                            microLessons.add(model);
                                        }
                                    }
                                    // Notifies whenever the page had rows, even when the filter
                                    // kept none.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                            refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        } catch (Exception e) {
                            refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                            refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Undoes the pull-up increment so a retry requests the same page; errors
                        // caught in onSuccess leave it raised.
                        pageNumber--;
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    }
                });
    }

}
