/*
 * Lists a class's micro lessons in a grid backed by one shared smallClasses list, with pull-down
 * to reload and pull-up to page further. onCreate reads userId and token from the "news"
 * preferences and classId from the launching intent, then initViews wires the grid, the refresh
 * callbacks and the add button and runs the first load. loadClassMicroClasses resets to page 1 and
 * replaces the list, loadMyMicroClasses requests the page after pageNumber and appends to it, and
 * both post to /getClassMicroClass.html with pages of 12. The add button asks for storage read
 * permission on API 23 and above before opening the creation screen.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.PullToRefreshView;
import com.gartebex.parent.jtjy_app_parent.adapter.SmallClassAdapter2;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.renrador.MicroCreateActivity;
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
 * 班级微课列表
 */
public class MicroLessonForClassActivity extends Activity {
    private GridView gridView;
    private SmallClassAdapter2 adapter;

    private int userId, classId;
    private String token;
    private ImageView addButton;
    private LinearLayout noDataLayout;
    private PullToRefreshView refreshView;
    /**
     * Shared with the adapter by reference, so each load edits this list and then calls
     * notifyDataSetChanged instead of building a new adapter.
     */
    private List<SmallClass> smallClasses = new ArrayList<>();

    /**
     * Last page loaded into the list. For example, after a reload it is 1; a pull-up asks for page
     * 2 and, if items arrive, sets it to 2, so the next pull-up asks for 3.
     */
    private int pageNumber = 1;
    /**
     * Must match the case 1 label in onRequestPermissionsResult, which opens the creation screen
     * once the grant arrives.
     */
    private int storagePermissionRequestCode = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mysmallclass);
        SharedPreferences spf = getSharedPreferences("news", Context.MODE_PRIVATE);
        userId = spf.getInt("userId", 0);
        // Without a classId extra the list is for class 1.
        classId = getIntent().getIntExtra("classId",1);
        token = spf.getString("token", "");
        initViews();
    }

    private void initViews() {
        refreshView = (PullToRefreshView) findViewById(R.id.pullToRefreshLayout);
        gridView = (GridView) findViewById(R.id.gridview);
        noDataLayout = (LinearLayout) findViewById(R.id.nodata);
        addButton = (ImageView) findViewById(R.id.button_sm);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 到创作页面
                 if (Build.VERSION.SDK_INT >= 23){
                   if (android.support.v4.content.ContextCompat.checkSelfPermission(MicroLessonForClassActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                       android.support.v4.app.ActivityCompat.requestPermissions(MicroLessonForClassActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                               storagePermissionRequestCode);
                    }else {
                        Intent intent = new Intent(MicroLessonForClassActivity.this, MicroCreateActivity.class);
                        intent.putExtra("isNote", false);
                        startActivity(intent);
                    }
                }else{
                    Intent intent = new Intent(MicroLessonForClassActivity.this, MicroCreateActivity.class);
                    intent.putExtra("isNote", false);
                    startActivityForResult(intent,3);
                }
            }
        });
        adapter = new SmallClassAdapter2(this, smallClasses);
        gridView.setAdapter(adapter);
        // 上拉加载更多
                refreshView
                .setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
                    @Override
                    public void onFooterRefresh(PullToRefreshView view) {
                        loadMyMicroClasses();
                    }
                });
        // 下拉刷新
                refreshView
                .setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
                    @Override
                    public void onHeaderRefresh(PullToRefreshView view) {
                        loadClassMicroClasses();
                    }
                });

        // The first load runs only after the views and listeners exist, since its callbacks touch
        // noDataLayout, the adapter and refreshView.
        loadClassMicroClasses();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode){
            case 1:
                // An empty grantResults array is treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Intent intent=new Intent(MicroLessonForClassActivity.this,MicroCreateActivity.class);
                    intent.putExtra("isNote",false);
                    startActivity(intent);
                }else{
                    Toast.makeText(this, "CALL_PHONE Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    // 获取班级的微课
    public void loadClassMicroClasses() {
        // The counter is reset before the request, so it restarts at 1 even if this reload fails.
        pageNumber = 1;
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", userId+"");
        params.addBodyParameter("classId",classId+"");
        params.addBodyParameter("token", token);


        params.addBodyParameter("pageNumber", pageNumber + "");
        params.addBodyParameter("pageSize", "12");
        com.lidroid.xutils.HttpUtils httpUtils = new com.lidroid.xutils.HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getClassMicroClass.html", params,
                new RequestCallBack<String>() {

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject obj = new JSONObject(responseInfo.result);
                            Log.d("jsonmicro", obj.toString());
                            String status = obj.getString("status");
                            // Status "0" carries an error text in info; "200" carries the page as
                            // an array; any other status just stops the refresh indicator.
                            if (status.equals("0")) {
                                Toast.makeText(MicroLessonForClassActivity.this,
                                        (String) obj.get("info"), Toast.LENGTH_SHORT).show();
                                refreshView.onHeaderRefreshComplete();
                            } else if (status.equals("200")) {
                                JSONArray array = obj.getJSONArray("info");
                                // The list is cleared only after a successful status, so a failed
                                // reload keeps the rows already shown.
                                smallClasses.clear();
                                if (array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj2 = array.getJSONObject(i);
                                        SmallClass sc = new SmallClass();
                                        sc.setAddress(obj2.getString("address"));
                                        sc.setBody(obj2.getString("title"));
                                        sc.setTime(obj2.getString("createTime"));
                                        sc.setImage(obj2.getString("imgKey"));
                                        sc.setId(obj2.getInt("myMicroClassId"));
                                        sc.setDuration(obj2.getString("duration"));
                                        sc.setCommentCount(obj2.getInt("commentCount"));
                                        sc.setPlayCount(obj2.getInt("playCount"));
                                        sc.setGroup(obj2.getString("classId"));
                                        sc.setIscollect(obj2.getInt("type"));
                                        sc.setGroup(obj2.getString("userName"));
                                        smallClasses.add(sc);
                                    }
                                    adapter.notifyDataSetChanged();
                                    noDataLayout.setVisibility(View.GONE);
                                    refreshView.onHeaderRefreshComplete();
                                } else {
                                    // An empty first page shows the no-data layout.
                                    noDataLayout.setVisibility(View.VISIBLE);
                                    refreshView.onHeaderRefreshComplete();
                                }
                            } else {
                                refreshView.onHeaderRefreshComplete();
                            }
                        } catch (Exception e) {
                            // Items parsed before a bad entry stay in the list; notifying the
                            // adapter shows them, and the header indicator is stopped on this path
                            // too.
                            Log.e("jsonmicro", "parse error", e);
                            adapter.notifyDataSetChanged();
                            refreshView.onHeaderRefreshComplete();
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // Runs before the request is sent, hiding the no-data layout while
                        // loading.
                        noDataLayout.setVisibility(View.GONE);

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A network failure shows the no-data layout but leaves the list as it
                        // was.
                        noDataLayout.setVisibility(View.VISIBLE);
                        refreshView.onHeaderRefreshComplete();

                    }
                });
    }
    // 获取班级的下一页微课

    public void loadMyMicroClasses() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", "" + userId);
        params.addBodyParameter("classId", classId + "");
        params.addBodyParameter("token", token);

        // pageNumber itself is not changed here; it only advances after a non-empty page arrives,
        // so a failed or empty fetch asks for the same page next time.
        params.addBodyParameter("pageNumber", "" + (pageNumber + 1));
        params.addBodyParameter("pageSize", "12");
        com.lidroid.xutils.HttpUtils httpUtils = new com.lidroid.xutils.HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getClassMicroClass.html", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        try {
                            JSONObject obj = new JSONObject(responseInfo.result);
                            Log.d("jsonmicro", obj.toString());
                            String status = obj.getString("status");
                            if (status.equals("0")) {
                                Toast.makeText(MicroLessonForClassActivity.this,
                                        (String) obj.get("info"), Toast.LENGTH_SHORT).show();
                                refreshView.onFooterRefreshComplete();
                            } else if (status.equals("200")) {
                                JSONArray array = obj.getJSONArray("info");
                                // An empty page means no more items: nothing is appended and the
                                // counter stays.
                                if (array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj2 = array.getJSONObject(i);
                                        SmallClass sc = new SmallClass();
                                        sc.setAddress(obj2.getString("address"));
                                        sc.setBody(obj2.getString("title"));
                                        sc.setTime(obj2.getString("createTime"));
                                        sc.setImage(obj2.getString("imgKey"));
                                        sc.setId(obj2.getInt("myMicroClassId"));
                                        sc.setDuration(obj2.getString("duration"));
                                        sc.setCommentCount(obj2.getInt("commentCount"));
                                        sc.setPlayCount(obj2.getInt("playCount"));
                                        sc.setGroup(obj2.getString("userName"));
                                        sc.setDescription(obj2.getString("description"));
                                        sc.setIscollect(obj2.getInt("noteType"));
                                        smallClasses.add(sc);
                                    }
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
                            // Entries parsed before the error stay appended, and the footer
                            // indicator is still stopped.
                            Log.e("jsonmicro", "parse error", e);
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
                        // A network failure only stops the footer indicator; the counter and list
                        // are unchanged.
                        refreshView.onFooterRefreshComplete();
                    }
                });
    }
}
