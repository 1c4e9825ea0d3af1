/*
 * Lists the user's micro-lessons from the getMyMicroClass endpoint in a pull-to-refresh list, six
 * per page. refreshMicroClasses asks for page 1 and replaces the shared microClasses list.
 * loadMoreMicroClasses appends the page held in pageNumber, which the load-more gesture raises
 * before the call and a failed request lowers again. Refresh runs when the views are built, in
 * onResume, when setUserVisibleHint reports the fragment visible, and on pull-down, so entering
 * the screen can send more than one page-1 request. Both callbacks map each JSON item onto
 * SmallClass, drop items with no class ids unless their type is 1, and notify MicroLessonAdapter2,
 * which reads the same list.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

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
import com.gartebex.parent.jtjy_app_parent.adapter.MicroLessonAdapter2;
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
 * 功能：我的微课
 */
public class MyMicroLessonSenderStudentFragment extends Fragment {
    private View rootView;
    private PullToRefreshLayout refreshLayout;
    private PullListView listView;
    private MicroLessonAdapter2 adapter;
    private List<SmallClass> microClasses = new ArrayList<>();
    /**
     * Empty-state layout: hidden when a refresh starts, and shown when a refresh fails or returns
     * an empty page. loadMoreMicroClasses never changes it.
     */
    private LinearLayout emptyView;
    /**
     * Page used by loadMoreMicroClasses. refreshMicroClasses resets it to 1 and always asks for
     * page 1.
     */
    private int pageNumber = 1;
    /**
     * Read from the "news" preferences before initViews, because initViews already calls
     * refreshMicroClasses, which posts them.
     */
    private int userId;
    private String token;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_microlesson_temp, null);
        SharedPreferences preferences = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE);
        userId = preferences.getInt("userId", 0);
        token = preferences.getString("token", "");
        initViews();
        return rootView;
    }

    private void initViews() {
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        listView = (PullListView) rootView.findViewById(R.id.listview);
        emptyView = (LinearLayout) rootView.findViewById(R.id.nodata);
        // Pull-down resets the page and reloads. Pull-up advances the page first, so
        // loadMoreMicroClasses sends the next page number.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                pageNumber = 1;
                refreshMicroClasses();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                ++pageNumber;
                loadMoreMicroClasses();
            }
        });
        // The adapter is given microClasses itself, so both requests change that list in place and
        // then only call notifyDataSetChanged.
        adapter = new MicroLessonAdapter2(getActivity(), microClasses);
        listView.setAdapter(adapter);
        refreshMicroClasses();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            refreshMicroClasses();
            Log.d("jsonresume", "resume");
        } else {
            Log.d("jsonVisible", "pause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshMicroClasses();
    }

    /**
     * Requests page 1 with pageSize 6 whatever pageNumber held before. On status 200 the list is
     * cleared and rebuilt from the reply, while status 0 leaves it unchanged.
     */
    public void refreshMicroClasses() {
        pageNumber = 1;
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", "" + userId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("pageNumber", "1");
        params.addBodyParameter("pageSize", "6");
        HttpUtils utils = new HttpUtils();
        utils.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getMyMicroClass.html", params, new RequestCallBack<String>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.d("jsonmicro", jsonObject.toString());
                    String status = jsonObject.getString("status");
                    if (status.equals("0")) {

                    } else if (status.equals("200")) {
                        JSONArray array = jsonObject.getJSONArray("info");
                        // Cleared before the length check, so an empty page ends with no rows and
                        // the empty view shown.
                        microClasses.clear();
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject1 = array.getJSONObject(i);
                                SmallClass sc = new SmallClass();
                                sc.setAddress(jsonObject1.getString("address"));
                                sc.setBody(jsonObject1.getString("title"));
                                sc.setTime(jsonObject1.getString("createTime"));
                                sc.setImage(jsonObject1.getString("imgKey"));
                                sc.setId(jsonObject1.getInt("id"));
                                sc.setDuration(jsonObject1.getString("duration"));
                                sc.setCommentCount(jsonObject1.getInt("commentCount"));
                                sc.setPlayCount(jsonObject1.getInt("playCount"));
                                sc.setGroup(jsonObject1.getString("classIds"));
                                sc.setDescription(jsonObject1.getString("description"));
                                // Server fields go into the SmallClass setters as written here:
                                // noteType into iscollect, type into clickCount, and isShare into
                                // isLike. The filter below relies on clickCount holding type.
                                sc.setIscollect(jsonObject1.getInt("noteType"));
                                sc.setClickCount(jsonObject1.getInt("type"));
                                sc.setIsLike(jsonObject1.getInt("isShare"));
                                // Items with an empty classIds are kept only when type is 1.
                                // Examples: classIds "" with type 2 is skipped, "" with type 1 is
                                // kept, and "3,5" is kept whatever its type. Skipped items still
                                // count toward the page of six, so fewer rows than requested can
                                // be added.
                                if(sc.getGroup().equals("") && sc.getClickCount() != 1) {
                                    continue;
                                }
                                microClasses.add(sc);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyDataSetChanged();
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                    // The pull gesture is closed whether parsing finished or threw, since the
                    // catch below closes it too.
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                } catch (Exception e) {
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                }
            }

            // Runs before the request goes out and hides any empty view left by an earlier result.
            @Override
            public void onStart() {
                super.onStart();
                emptyView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                emptyView.setVisibility(View.VISIBLE);
                refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
            }
        });
    }

    /**
     * Appends the page held in pageNumber without clearing, so rows from earlier pages stay. An
     * empty page adds nothing and leaves the empty view as it was.
     */
    public void loadMoreMicroClasses() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", "" + userId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("pageNumber", "" + pageNumber);
        params.addBodyParameter("pageSize", "6");
        HttpUtils utils = new HttpUtils();
        utils.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getMyMicroClass.html", params, new RequestCallBack<String>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.d("jsonmicro", jsonObject.toString());
                    String status = jsonObject.getString("status");
                    if (status.equals("0")) {

                    } else if (status.equals("200")) {
                        JSONArray array = jsonObject.getJSONArray("info");
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject1 = array.getJSONObject(i);
                                SmallClass sc = new SmallClass();
                                sc.setAddress(jsonObject1.getString("address"));
                                sc.setBody(jsonObject1.getString("title"));
                                sc.setTime(jsonObject1.getString("createTime"));
                                sc.setImage(jsonObject1.getString("imgKey"));
                                sc.setId(jsonObject1.getInt("id"));
                                sc.setCommentCount(jsonObject1.getInt("commentCount"));
                                sc.setPlayCount(jsonObject1.getInt("playCount"));
                                sc.setGroup(jsonObject1.getString("classIds"));
                                sc.setDescription(jsonObject1.getString("description"));
                                sc.setIscollect(jsonObject1.getInt("noteType"));
                                sc.setClickCount(jsonObject1.getInt("type"));
                                sc.setDuration(jsonObject1.getString("duration"));
                                sc.setIsLike(jsonObject1.getInt("isShare"));
                                if(sc.getGroup().equals("") && sc.getClickCount() != 1) {
                                    continue;
                                }
                                microClasses.add(sc);
                            }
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
            public void onFailure(HttpException error, String msg) {
                // Rolls back the increment from onLoadMore so the next pull-up asks for the same
                // page. For example, at page 2 a pull-up raises it to 3, a failure returns it to
                // 2, and the next pull-up requests page 3 again.
                --pageNumber;
                refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        });
    }
}
