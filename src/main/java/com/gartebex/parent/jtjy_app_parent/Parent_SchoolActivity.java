/*
 * Lists school notices in a ListView, using the getSchoolNotice endpoint with messageType 1; the
 * list's empty view shows while there are no items. Unlike News_TrendActivity, initViews runs
 * before FetchNoticesTask starts. Each parsed SchoolNews also gets its id from the item's
 * contentId. Parse failures are only logged, with no message to the user.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.ImageLoader2;
import com.gartebex.parent.jtjy_app_parent.adapter.ParentSchoolAdapter;
import com.gartebex.parent.jtjy_app_parent.model.SchoolNews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

public class Parent_SchoolActivity extends Activity{
    private ListView listView;
    private ParentSchoolAdapter adapter;
    private TextView totalView,titleView;
    private List<SchoolNews> noticeList=new ArrayList<>();
    private ProgressDialog progressDialog;
    private ImageLoader2 contextHelper;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (noticeList!=null)
            noticeList=null;
        if (adapter!=null)adapter=null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_school);
        contextHelper=new ImageLoader2(this);
        initViews();
        loadNotices();
    }

    private void loadNotices() {
            new FetchNoticesTask().execute();
    }

    private void initViews() {
        findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Parent_SchoolActivity.this.finish();
            }
        });
        listView= (ListView)findViewById(R.id.listview);
        // nodata is shown whenever the adapter is empty. The user sees it while loading, after a
        // failure, and when the server returns no notices.
        listView.setEmptyView(findViewById(R.id.nodata));
        adapter = new ParentSchoolAdapter(noticeList,this);
        totalView=(TextView)findViewById(R.id.total);
        listView.setAdapter(adapter);
    }

    class  FetchNoticesTask extends AsyncTask<Integer,Integer,String>{

        @Override
        protected String doInBackground(Integer... params) {
            // Runs off the main thread. Token and userId come from the "news" preferences, with
            // "null" and 0 when nothing is saved.
            SharedPreferences sharedPreferences=Parent_SchoolActivity.this.getSharedPreferences("news", Activity.MODE_PRIVATE);
            String token=sharedPreferences.getString("token","null");
            int userId=sharedPreferences.getInt("userId",0);
            Map<String,String> map = new HashMap<String, String>();
            map.put("userId",userId+"");
            map.put("token",token);
            map.put("messageType","1");
            String jsonString= HttpUtils.request("/getSchoolNotice.html", map);
            Log.d("json,schoolevaluate",jsonString);
            return jsonString;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject=new JSONObject(s);
                String status=jsonObject.getString("status");
                // Status "0" shows the server's info text; only "200" carries the notice array,
                // and other statuses change nothing.
                if ( status.equals("0")){
                    Toast.makeText(Parent_SchoolActivity.this,(String)jsonObject.get("info"),Toast.LENGTH_SHORT).show();
                }else if (status.equals("200")){
                    JSONArray jsonArray=jsonObject.getJSONArray("info");
                    // Parsed into a batch first, so noticeList only grows when every item parses.
                    List<SchoolNews> batch=new ArrayList<>();
                    for (int i = 0; i <jsonArray.length(); i++) {
                        JSONObject obj=jsonArray.getJSONObject(i);
                        SchoolNews schoolNews = SchoolNews.fromJson(obj);
                        // The id comes from contentId. An item without it throws, and the catch
                        // then drops the whole batch.
                        schoolNews.setId(obj.getInt("contentId"));
                        batch.add(schoolNews);
                    }
                    // Appends to the list the adapter was built on rather than replacing it.
                    // notifyDataSetChanged then hides the empty view if anything was added.
                    noticeList.addAll(batch);
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Log.e("Parent_SchoolActivity", "failed to parse school notices", e);
            }
        }
    }
}
