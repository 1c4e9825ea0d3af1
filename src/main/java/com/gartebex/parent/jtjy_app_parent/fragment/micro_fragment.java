/*
 * Displays the class's micro lessons in a grid backed by smallClasses and a SmallClassAdapter2,
 * loading 12 rows at a time from getClassMicroClass.html with the userId, classId and token read
 * from the "news" preferences. onCreateView and a header pull call loadMicroClasses, which resets
 * pageNumber to 1 and replaces the list with page 1. A footer pull calls loadMoreMicroClasses,
 * which asks for pageNumber + 1 and appends it. pageNumber moves only when a load-more reply
 * brings rows, so it counts the pages now in the list. Only the first-page load changes the
 * visibility of noDataView.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.PullToRefreshView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.SmallClassAdapter2;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 小班微课
 * fragment
 */
public class micro_fragment extends Fragment {
    /**
     * The same list object is passed to the adapter in initViews; both loaders change it in place
     * and then call notifyDataSetChanged.
     */
    private List<SmallClass> smallClasses = new ArrayList<>();
    private SmallClassAdapter2 adapter;
    private PullToRefreshView refreshView;
    private GridView gridView;
    private LinearLayout noDataView;

    private int userId;
    private String classId;
    private String token;
    /**
     * The last page loaded, 12 rows per page: the first load asks for page 1 and load-more for the
     * next one.
     */
    private int pageNumber = 1;
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_microless, null);
        SharedPreferences preferences = getActivity().getSharedPreferences("news", getActivity()
                .MODE_PRIVATE);
        userId = preferences.getInt("userId", 0);
        // classId and token default to empty strings when absent, and userId defaults to 0.
        classId = preferences.getString("classId", "");
        token = preferences.getString("token", "");

        initViews();
        // The first load happens only here at view creation; there is no reload on resume, so
        // later changes need a header pull.
        loadMicroClasses();
        return rootView;
    }

    private void initViews() {
        refreshView = (PullToRefreshView) rootView.findViewById(R.id.pullToRefreshLayout);
        gridView = (GridView) rootView.findViewById(R.id.gridview);
        adapter = new SmallClassAdapter2(getActivity(), smallClasses);
        gridView.setAdapter(adapter);

        // A pull-up at the bottom appends the next page, and a pull-down at the top reloads from
        // page 1.
        refreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                loadMoreMicroClasses();

            }
        });
        refreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                    loadMicroClasses();

            }
        });
        // Looked up before any reply can touch it, because loadMicroClasses runs only after
        // initViews returns.
        noDataView=(LinearLayout)rootView.findViewById(R.id.nodata);
    }


    /**
     * Fills the list from scratch with up to 12 rows. An empty info array shows the no-data view.
     * The header refresh is completed on every reply.
     */
    public void loadMicroClasses() {
        // Resetting here means a header pull after paging drops the extra pages, and the next
        // load-more asks for page 2 again.
        pageNumber = 1;
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", "" + userId);
        params.addBodyParameter("classId", "" + classId);
        params.addBodyParameter("token", token);
        //页码
        params.addBodyParameter("pageNumber", "" + (pageNumber));
        //每页记录数
        params.addBodyParameter("pageSize", "12");

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getClassMicroClass.html", params, new RequestCallBack<String>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.d("jsonmicro",jsonObject.toString());
                    String status = jsonObject.getString("status");
                    if (status.equals("0")) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                        refreshView.onHeaderRefreshComplete();
                    } else if (status.equals("200")) {
                        // The list is cleared only on a 200 reply, so an error status, an
                        // unparsable reply or a network failure keeps the rows already in the
                        // grid.
                        JSONArray jsonArray = jsonObject.getJSONArray("info");
                        smallClasses.clear();
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // getInt and getString throw on a missing key or wrong type, and
                                // the catch below then shows whatever rows were added before the
                                // bad one.
                                JSONObject dataObj = jsonArray.getJSONObject(i);
                                SmallClass smallClass = new SmallClass();
                                smallClass.setAddress(dataObj.getString("address"));
                                smallClass.setBody(dataObj.getString("title"));
                                smallClass.setTime(dataObj.getString("createTime"));
                                smallClass.setImage(dataObj.getString("imgKey"));
                                smallClass.setId(dataObj.getInt("myMicroClassId"));
                                smallClass.setDuration(dataObj.getString("duration"));
                                smallClass.setCommentCount(dataObj.getInt("commentCount"));
                                smallClass.setPlayCount(dataObj.getInt("playCount"));
                                //classId
                                smallClass.setGroup(dataObj.getString("classId"));
                                smallClass.setIscollect(dataObj.getInt("type"));
                                smallClass.setGroup(dataObj.getString("userName"));
                                smallClasses.add(smallClass);
                            }
                            noDataView.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                            refreshView.onHeaderRefreshComplete();
                        }else{
                            noDataView.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                            refreshView.onHeaderRefreshComplete();
                        }
                    } else {
                        // Any status other than "0" or "200" only closes the header.
                        refreshView.onHeaderRefreshComplete();
                    }
                } catch (Exception e) {
                    adapter.notifyDataSetChanged();
                    refreshView.onHeaderRefreshComplete();
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                // Hidden before each first-page request so an earlier no-data state does not sit
                // over rows that may arrive.
                noDataView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // The no-data view is shown on a network failure, whatever rows the grid still
                // holds.
                noDataView.setVisibility(View.VISIBLE);
                refreshView.onHeaderRefreshComplete();
            }
        });
    }

    /**
     * Appends the next page of up to 12 rows to the existing list. The footer is completed on
     * every reply and on a network failure.
     */
    public void loadMoreMicroClasses() {
        // Asks for the page after the last one loaded without changing pageNumber; e.g. after the
        // first load pageNumber is 1, so this request asks for page 2.
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", "" + userId);
        params.addBodyParameter("classId", "" + classId);
        params.addBodyParameter("token", token);
        //页码
        params.addBodyParameter("pageNumber", "" + (pageNumber + 1));
        //每页记录数
        params.addBodyParameter("pageSize", "12");
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getClassMicroClass.html", params, new RequestCallBack<String>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);

                    Log.d("jsonmicro",jsonObject.toString());
                    String status = jsonObject.getString("status");
                    if (status.equals("0")) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                        refreshView.onFooterRefreshComplete();
                    } else if (status.equals("200")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("info");
                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject dataObj = jsonArray.getJSONObject(i);

                                SmallClass smallClass = new SmallClass();
                                smallClass.setId(dataObj.getInt("myMicroClassId"));
                                smallClass.setTime(dataObj.getString("createTime"));
                                smallClass.setAddress(dataObj.getString("address"));
                                smallClass.setBody(dataObj.getString("title"));
                                smallClass.setImage(dataObj.getString("imgKey"));
                                smallClass.setDuration(dataObj.getString("duration"));
                                smallClass.setCommentCount(dataObj.getInt("commentCount"));
                                smallClass.setIscollect(dataObj.getInt("type"));
                                // Only userName goes into group here; loadMicroClasses sets group
                                // to classId first and then overwrites it with userName, so both
                                // loaders end with the same value.
                                smallClass.setGroup(dataObj.getString("userName"));
                                smallClass.setPlayCount(dataObj.getInt("playCount"));

                                smallClasses.add(smallClass);
                            }
                            // Advanced only after a non-empty page has been parsed in full: with
                            // pageNumber 1, a page of 12 rows makes it 2 and the next pull-up asks
                            // for page 3, while an empty page leaves it at 1 so the next pull-up
                            // asks for page 2 again.
                            pageNumber++;
                            adapter.notifyDataSetChanged();
                            refreshView.onFooterRefreshComplete();
                        } else {
                            refreshView.onFooterRefreshComplete();
                        }
                    } else {
                        refreshView.onFooterRefreshComplete();
                    }
                } catch (Exception e) {
                    // A parse error keeps any rows appended before it but leaves pageNumber
                    // unchanged, so the next pull-up requests the same page.
                    adapter.notifyDataSetChanged();
                    refreshView.onFooterRefreshComplete();
                }
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                adapter.notifyDataSetChanged();
                refreshView.onFooterRefreshComplete();
            }
        });
    }

}
