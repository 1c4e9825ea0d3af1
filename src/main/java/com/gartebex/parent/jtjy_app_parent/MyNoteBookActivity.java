/*
 * Shows the user's notes or lesson plans in a pull-to-refresh list, loaded from the getNotes.html
 * endpoint in pages of 12. onCreate reads userId and token from the "news" preferences and the
 * type extra, sets the labels, wires the gestures and binds NoteAdapter to noteList. A pull-down
 * and every onResume go through refreshNotes, which asks for page 1 and replaces noteList. A
 * pull-up raises pageNumber and calls loadMoreNotes, which asks for that page and appends to
 * noteList. Both request callbacks write to the one list the adapter reads, and they end the
 * refresh layout's indicator on success, on server error, on parse failure and on network failure.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.PullListView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.adapter.NoteAdapter;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.renrador.MicroCreateActivity;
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

public class MyNoteBookActivity extends Activity {

    /**
     * Changed in place with clear and add and never reassigned, so the adapter created in onCreate
     * keeps reading the same list.
     */
    private List<SmallClass> noteList = new ArrayList<>();
    private NoteAdapter adapter;
    private PullListView listView;
    private TextView titleText,addText;
    /**
     * Comes from the type extra: 0 labels the screen as notes and 1 as lesson plans, while any
     * other value leaves the layout's own texts. It is not sent with the request, so both labels
     * list the same getNotes results.
     */
    private int type;
    /**
     * This is the 1-based page for the next loadMoreNotes call. A refresh and onResume reset it to
     * 1, each pull-up raises it before the request, and a failed load-more lowers it again.
     */
    private int pageNumber = 1;

    private PullToRefreshLayout refreshLayout;
    private String token;
    private int userId;

    private boolean hasStoragePermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mynotebook);

        // If the preferences have no userId or token, userId 0 and an empty token are used, and
        // they are still sent with every request.
        SharedPreferences mShare=getSharedPreferences("news", MODE_PRIVATE);
        userId=mShare.getInt("userId",0);
        token=mShare.getString("token","");
        type = getIntent().getIntExtra("type",0);

        // The views are set up while the permission is asked; onResume loads the list after it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

            // The answer to this request arrives in onRequestPermissionsResult, whose case 2
            // matches this request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    2);
            }else{
                hasStoragePermission = true;
            }
        }else{
            hasStoragePermission = true;
        }

        titleText = (TextView) findViewById(R.id.tital);
        addText = (TextView) findViewById(R.id.add);
        switch (type){
            case 0:
                titleText.setText("我的笔记");
                addText.setText("创建笔记");
                break;
            case 1:
                addText.setText("创建教案");
                titleText.setText("我的教案");
                break;
        }

        refreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        listView = (PullListView)findViewById(R.id.listview);

        listView = (PullListView)findViewById(R.id.listview);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // The reset means the next pull-up after a refresh asks for page 2 again.
                pageNumber = 1;
                refreshNotes();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // The increment comes before the call because loadMoreNotes reads this field. For
                // example, after a refresh the first pull-up turns 1 into 2 and requests page 2.
                pageNumber++;
                loadMoreNotes();
            }

        });
        adapter = new NoteAdapter(this,noteList);
        listView.setAdapter(adapter);

        addText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the isNote extra is set, whatever the type is. The list is reloaded by
                // onResume when the user comes back.
                Intent intent = new Intent(MyNoteBookActivity.this,MicroCreateActivity.class);
                intent.putExtra("isNote",true);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This reloads the first page each time the screen comes to the front, including on return
        // from MicroCreateActivity. It also runs while the permission is still being asked.
        pageNumber = 1;
        refreshNotes();
    }

    /**
     * Always sends pageNumber 1, whatever the field holds. On status 200 it replaces the whole
     * list, so after a pull-down only the first 12 entries are shown.
     */
    public void refreshNotes() {

        RequestParams rp = new RequestParams();

        rp.addBodyParameter("userId", "" + userId);
        rp.addBodyParameter("token", token);
        rp.addBodyParameter("pageNumber", "" + 1);
        rp.addBodyParameter("pageSize", "" + 12);

        HttpUtils http = new HttpUtils();

        http.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getNotes.html", rp, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                // A failed refresh leaves the current list as it is and still ends the indicator
                // with RESULT_SUCCEED.
                Toast.makeText(MyNoteBookActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                if (refreshLayout !=null ){
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                }
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                //解析文本

                try {

                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.d("jsonmicro", jsonObject.toString());
                    String status = jsonObject.getString("status");

                    // Status "0" shows the server's info text as a toast and leaves the list
                    // unchanged. Any status other than "0" or "200" gives no message and only
                    // stops the indicator.
                    if (status.equals("0")) {

                        Toast.makeText(MyNoteBookActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                    } else if (status.equals("200")) {

                        // The list is cleared before parsing, and the adapter is notified even
                        // when the array is empty, so an empty first page empties the visible
                        // list.
                        noteList.clear();
                        JSONArray JSons = jsonObject.getJSONArray("info");
                        if (JSons.length() > 0) {

                            for (int i = 0; i < JSons.length(); i++) {

                                // getString and getInt throw if a key is missing or has the wrong
                                // type. Control then jumps to the catch, which only stops the
                                // indicator, so items parsed so far stay in noteList and
                                // notifyDataSetChanged is not called.
                                JSONObject JsonInfo = JSons.getJSONObject(i);
                                SmallClass smallClass = new SmallClass();
                                // Server fields go into SmallClass setters with other names: title
                                // goes to body, isShare to isLike, classType to duration and
                                // noteType to iscollect.
                                smallClass.setBody(JsonInfo.getString("title"));
                                smallClass.setImage(JsonInfo.getString("imgKey"));
                                smallClass.setId(JsonInfo.getInt("id"));
                                smallClass.setTime(JsonInfo.getString("noteTime"));
                                smallClass.setIsLike(JsonInfo.getInt("isShare"));
                                smallClass.setGroup(JsonInfo.getString("noteImg"));
                                smallClass.setDescription(JsonInfo.getString("desc"));
                                smallClass.setDuration(JsonInfo.getString("classType"));
                                smallClass.setIscollect(JsonInfo.getInt("noteType"));
                                noteList.add(smallClass);
                            }
                        }
                        adapter.notifyDataSetChanged();

                    }
                    // Both indicators are stopped because the same response can follow either
                    // gesture.
                    if (refreshLayout !=null ){
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    }

                } catch (Exception e) {
                    if (refreshLayout !=null ){
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    }
                }

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 2 : {

                // An empty grantResults array counts as a refusal here and shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasStoragePermission = true;
                } else {
                    Toast.makeText(MyNoteBookActivity.this,"请允许该权限才能正常使用",Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }

    /**
     * Requests the page held in pageNumber and adds its entries after those already in noteList.
     */
    public void loadMoreNotes() {

        RequestParams rp = new RequestParams();

        rp.addBodyParameter("userId", "" + userId);
        rp.addBodyParameter("token", token);
        rp.addBodyParameter("pageNumber", "" + pageNumber);
        rp.addBodyParameter("pageSize", "" + 12);

        HttpUtils http = new HttpUtils();

        http.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getNotes.html", rp, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                // Undoes the increment made in onLoadMore so the next pull-up asks for the same
                // page again. For example, 2 drops back to 1 and the retry raises it to 2. The
                // check stops the value from going below 1.
                if (pageNumber > 1) {
                    pageNumber--;
                }
                Toast.makeText(MyNoteBookActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                // refreshLayout is not checked for null here, because load-more can only start
                // from the listener set after refreshLayout is assigned in onCreate.
                refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                //解析文本

                try {

                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    Log.d("jsonmicro", jsonObject.toString());
                    String status = jsonObject.getString("status");

                    if (status.equals("0")) {

                        Toast.makeText(MyNoteBookActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                    } else if (status.equals("200")) {

                        JSONArray JSons = jsonObject.getJSONArray("info");
                        if (JSons.length() > 0) {

                            for (int i = 0; i < JSons.length(); i++) {

                                JSONObject JsonInfo = JSons.getJSONObject(i);
                                SmallClass smallClass = new SmallClass();
                                smallClass.setBody(JsonInfo.getString("title"));
                                smallClass.setImage(JsonInfo.getString("imgKey"));
                                smallClass.setId(JsonInfo.getInt("id"));
                                smallClass.setTime(JsonInfo.getString("noteTime"));
                                smallClass.setIsLike(JsonInfo.getInt("isShare"));
                                smallClass.setGroup(JsonInfo.getString("noteImg"));
                                smallClass.setDescription(JsonInfo.getString("desc"));
                                smallClass.setDuration(JsonInfo.getString("classType"));
                                smallClass.setIscollect(JsonInfo.getInt("noteType"));
                                noteList.add(smallClass);
                            }
                            // The adapter is notified only when the page has entries. pageNumber
                            // is not lowered after an empty page, so the next pull-up asks for the
                            // page after it.
                            adapter.notifyDataSetChanged();
                        }

                    }
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);

                } catch (Exception e) {
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                }

            }
        });
    }
}
