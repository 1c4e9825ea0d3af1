/*
 * Shows a teacher's homework grouped by course and class, loaded by POSTing the stored user id and
 * token to the server's getHomeworks endpoint. onCreateView reads the preferences, wires the views
 * and starts the first load. Each response is parsed into WeakHome objects, each holding HomeWork
 * entries with HomeItem_Item subjects, and these are collected in homeList. HomeworkAdapter reads
 * homeList directly. Loads also run on pull-to-refresh, on each resume and when a hidden fragment
 * is shown again. Tapping a row opens that group's homework detail.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.AddHomeTeacherActivity;
import com.gartebex.parent.jtjy_app_parent.MyView.PullListView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.HomeItem_Item;
import com.gartebex.parent.jtjy_app_parent.model.HomeWork;
import com.gartebex.parent.jtjy_app_parent.model.WeakHome;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherHomeCountActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherHomework_Activity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The annotation tells lint this class is meant for API level 11 and up, where
 * android.app.Fragment exists.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class teacher_homework_fragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private ImageView addButton,noDataView;
    private PullToRefreshLayout refreshLayout;
    private PullListView listView;
    /**
     * Shared between the request callback, which fills it, and the adapter, which reads the field
     * on every call. It is null until reloadHomeworks first runs.
     */
    private List<WeakHome> homeList;
    /**
     * Both values come from the "news" preferences. When a key is absent they default to "" and 0,
     * and are still sent.
     */
    private String token;
    private int userId;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_teacher_homework, null);
        // The preferences are read before the first request because requestHomeworks posts token
        // and userId.
        SharedPreferences preferences = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE);
        token = preferences.getString("token", "");
        userId = preferences.getInt("userId", 0);

        initViews();
        // This runs after initViews because the response callback uses refreshLayout, listView,
        // progressBar and noDataView.
        reloadHomeworks();
        return rootView;
    }

    private void initViews() {
        noDataView = (ImageView) rootView.findViewById(R.id.nodata);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progessbar);
        addButton = (ImageView) rootView.findViewById(R.id.homework_add);
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        listView = (PullListView) rootView.findViewById(R.id.listview);
        // A pull-down re-requests into the current homeList. onLoadMore does nothing, so only the
        // first page is ever fetched.
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                requestHomeworks();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AddHomeTeacherActivity.class);
                // The activity starts the screen, so the result arrives at the host activity's
                // onActivityResult with request code 2.
                getActivity().startActivityForResult(intent, 2);
            }
        });
    }

    /**
     * Opens the homework count screen, passing homeId under the extra key "id".
     */
    public void openHomeCount(int homeId) {
        Intent intent = new Intent(getActivity(), TeacherHomeCountActivity.class);
        intent.putExtra("id", homeId);
        getActivity().startActivity(intent);
    }

    /**
     * Points homeList at a fresh empty list before requesting. The adapter reads the field live,
     * so it shows no rows on its next redraw until the response refills the list.
     */
    public void reloadHomeworks() {
        homeList = new ArrayList<>();
        requestHomeworks();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reloadHomeworks();
            Log.d("json", "onHiddenChanged");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }


    /**
     * Each row shows a course name, a bracketed grade and class label, and a divider. It also
     * shows one of three images chosen by row position.
     */
    public class HomeworkAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return homeList.size();
        }

        @Override
        public Object getItem(int i) {
            return homeList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            HomeViewHolder homeViewHolder;
            final WeakHome home = homeList.get(i);
            // A new row is inflated only when no recycled view is offered. Recycled rows reuse the
            // HomeViewHolder stored in the view's tag, which avoids repeated findViewById calls.
            if (view == null) {
                homeViewHolder = new HomeViewHolder();
                view = getActivity().getLayoutInflater().inflate(R.layout.teacher_homework_adatper, null);
                homeViewHolder.typeText = (TextView) view.findViewById(R.id.home_type);
                homeViewHolder.classText = (TextView) view.findViewById(R.id.home_class);
                homeViewHolder.lineView = (TextView) view.findViewById(R.id.line);
                homeViewHolder.homeImage= (ImageView) view.findViewById(R.id.home_image);

                view.setTag(homeViewHolder);
            } else {
                homeViewHolder = (HomeViewHolder) view.getTag();
            }

            // getTime holds the course name and getWeak the bracketed grade and class label, as
            // set in requestHomeworks.
            homeViewHolder.typeText.setText(home.getTime());

            homeViewHolder.classText.setText(home.getWeak());
            // The divider is hidden only on the last row. With three rows, i == 2 hides it.
            if (i == homeList.size() - 1) {
                homeViewHolder.lineView.setVisibility(View.GONE);
            } else {
                homeViewHolder.lineView.setVisibility(View.VISIBLE);
            }

            // The image cycles by position. For example, row 4 gives 4 % 3 == 1 and shows
            // teacher_home1.
            if(i%3==0){
                homeViewHolder.homeImage.setImageResource(R.drawable.teacher_home);

            }else if(i%3==1){
                homeViewHolder.homeImage.setImageResource(R.drawable.teacher_home1);

            }else{
                homeViewHolder.homeImage.setImageResource(R.drawable.teacher_home2);

            }

            // The listener is replaced on every bind, so a recycled view opens the WeakHome of its
            // current position, captured through the final local home.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A group with no homework entries only shows a toast. Otherwise the WeakHome
                    // goes out as the "data" extra, which requires it to be Serializable or
                    // Parcelable.
                    if (home.getHomeWorks().size() > 0) {
                        Intent intent = new Intent(getActivity(), TeacherHomework_Activity.class);
                        intent.putExtra("data", home);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), "您还没有作业！", Toast.LENGTH_SHORT).show();
                    }

                }
            });

            return view;
        }
    }

    /**
     * Holds the four child views of one row so that binding skips the lookups.
     */
    class HomeViewHolder {
       private ImageView homeImage;
        private TextView typeText, classText, lineView;
    }

    /**
     * Always asks for page 1 with page size 5. The user id is sent as a decimal string.
     */
    public void requestHomeworks() {
        HttpUtils httpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        Map<String, String> map = new HashMap<>();
        params.addBodyParameter("userId", "" + userId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("pageNumber", "1");
        params.addBodyParameter("pageSize", "5");
        // The adapter reads homeList directly, so on status "200" the list is cleared and rebuilt
        // from "info" before any row is drawn. Status "0" shows the server's "info" text as a toast;
        // it and a failed request end the pull-to-refresh as failed.
        httpUtils.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/teacher/getHomeworks.html", params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                // A network failure ends the refresh as failed, hides the spinner and shows the
                // no-data image.
                refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_FAIL);
                progressBar.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    String status = jsonObject.getString("status");
                    if (status.equals("200")) {
                        // Clears whichever list homeList currently references, so repeated
                        // refreshes do not duplicate groups.
                        homeList.clear();

                        JSONArray jsonArray = jsonObject.getJSONArray("info");
                        Log.d("jsonhome",jsonArray.toString());

                        if (jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                WeakHome weakHome = new WeakHome();
                                // The grade and class names are joined with no separator. For
                                // example, gradeName "G1" and className "C2" become "(G1C2)".
                                weakHome.setWeak("(" + item.getString("gradeName") + item.getString("className") + ")");
                                weakHome.setTime(item.getString("courseName"));
                                weakHome.setClassId(item.getInt("classId"));
                                weakHome.setCourseId(item.getInt("courseId"));
                                // Each group carries returnHomeWorkTeas entries, and each entry
                                // has dateTime, week and a subject array.
                                JSONArray returnHomeWorkArray = item.getJSONArray("returnHomeWorkTeas");
                                List<HomeWork> workList = new ArrayList<>();
                                for (int j = 0; j < returnHomeWorkArray.length(); j++) {
                                    JSONObject homeItem = returnHomeWorkArray.getJSONObject(j);
                                    HomeWork work = new HomeWork();
                                    // Every entry takes the group's course name as its type.
                                    work.setHomeType(item.getString("courseName"));
                                    String time = homeItem.getString("dateTime");
                                    // A dateTime longer than five characters keeps everything
                                    // after its first five. A ten-character value keeps its last
                                    // five. Shorter values are kept whole before "日" and the week
                                    // are appended.
                                    work.setHometime(((time.length() > 5) ? time.substring(5) : time + "") + "日   " + homeItem.getString("week"));
                                    JSONArray itemsArray = homeItem.getJSONArray("subject");
                                    List<HomeItem_Item> items = new ArrayList<>();
                                    // Each subject becomes one HomeItem_Item with its text and
                                    // numeric id.
                                    for (int k = 0; k < itemsArray.length(); k++) {
                                        JSONObject subItem = itemsArray.getJSONObject(k);
                                        HomeItem_Item homeItem_item = new HomeItem_Item();
                                        homeItem_item.setHome_body(subItem.getString("subject"));
                                        homeItem_item.setId(subItem.getInt("id"));
                                        items.add(homeItem_item);
                                    }
                                    work.setHomeList(items);
                                    workList.add(work);

                                }
                                weakHome.setHomeWorks(workList);
                                homeList.add(weakHome);
                                // setAdapter runs once per parsed group. With three groups, three
                                // adapters are created in turn; all read the same homeList, and
                                // the last one stays on the list.
                                listView.setAdapter(new HomeworkAdapter());

                                progressBar.setVisibility(View.GONE);
                                noDataView.setVisibility(View.GONE);
                            }
                        }else{
                            listView.setAdapter(new HomeworkAdapter());
                            progressBar.setVisibility(View.GONE);
                            noDataView.setVisibility(View.VISIBLE);
                        }
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    } else if (status.equals("0")) {
                        // The response can arrive after the fragment has detached, when
                        // getActivity returns null, so the toast is skipped then.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_FAIL);
                        progressBar.setVisibility(View.GONE);
                        noDataView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_FAIL);
                    progressBar.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        requestHomeworks();
    }
}
