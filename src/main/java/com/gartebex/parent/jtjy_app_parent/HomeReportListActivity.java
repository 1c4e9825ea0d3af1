/*
 * Loads the homework reports for one day and shows them in a list. onResume starts an AsyncTask
 * that posts the user id, token and the day taken from the launching intent, then parses the JSON
 * reply on the main thread into HomeWork objects. Parsing refills the same list instance the
 * adapter was built on. It then signals a main-thread Handler, which refreshes the list and hides
 * the progress bar.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.adapter.WeakHomeworkAdapter;
import com.gartebex.parent.jtjy_app_parent.model.HomeItem_Item;
import com.gartebex.parent.jtjy_app_parent.model.HomeWork;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 作业报告
 */
public class HomeReportListActivity extends Activity {

    private WeakHomeworkAdapter adapter;
    /**
     * The adapter is given this exact list instance, so parseReports must clear and refill it in
     * place rather than replace it; notifyDataSetChanged then shows the new contents.
     */
    private List<HomeWork> homeworkList = new ArrayList<>();
    private String dayTime;
    private String token;
    private int userId;

    private ListView listView;
    private ProgressBar progressBar;
    private LinearLayout noDataLayout;

    private int isHouse;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (homeworkList != null) {
            homeworkList = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_homereport_list);
        // The "time" extra is sent unchanged to the server as toDayTime.
        dayTime = this.getIntent().getStringExtra("time");
        SharedPreferences pre = getSharedPreferences("news", MODE_PRIVATE);
        isHouse = pre.getInt("isHouse", 2);
        SharedPreferences userPre = getSharedPreferences("news", MODE_PRIVATE);
        // Missing preferences fall back to the string "null" for the token and 0 for the user id,
        // and these are still sent with the request.
        token = userPre.getString("token", "null");
        userId = userPre.getInt("userId", 0);

        initViews();
        try {
            // The adapter holds homeworkList itself, which is the list that parseReports later
            // fills.
            adapter = new WeakHomeworkAdapter(this, homeworkList);
        } catch (Exception e) {
        }
        Log.d("json", dayTime);
        listView.setAdapter(adapter);
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.fragment_homework_listview);
        progressBar = (ProgressBar) findViewById(R.id.progessbar);
        noDataLayout = (LinearLayout) findViewById(R.id.noData);
    }

    public void loadData() {
        new LoadHomeReportTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onCreate makes the list refresh every time the activity
        // comes back to the foreground.
        loadData();
    }

    /**
     * doInBackground runs the HTTP request off the main thread; onPostExecute parses on the main
     * thread, so the list and the views may be touched directly there.
     */
    private class LoadHomeReportTask extends AsyncTask<Integer, Integer, String> {
        protected String doInBackground(Integer... params) {
           return requestReports(params);
        }

        protected void onPostExecute(String result) {
            parseReports(result);
        }

        protected String requestReports(Integer... params) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("userId", "" + userId);
            map.put("token", token);
            map.put("toDayTime", dayTime);
            return HttpUtils.request("/getParentHomeworksForToDay.html", map);
        }

        /**
         * The reply's info is an array of groups, and each group holds a parentHomeworsList array;
         * every entry becomes one HomeWork whose items come from its content array. For example,
         * two groups with 3 and 1 entries give 4 HomeWork rows. Status "0" only shows the server's
         * info text as a toast.
         */
        protected void parseReports(String result) {
            try {
                JSONObject object = new JSONObject(result);
                String flag = object.getString("status");
                if (flag.equals("0")) {
                    Toast.makeText(HomeReportListActivity.this, (String) object.get("info"), Toast.LENGTH_SHORT).show();
                } else if (flag.equals("200")) {
                    JSONArray array = object.getJSONArray("info");
                    // Clearing before refilling keeps repeated onResume loads from duplicating
                    // rows.
                    homeworkList.clear();
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONArray parentHomeworsList = array.getJSONObject(i).getJSONArray("parentHomeworsList");
                            for (int j = 0; j < parentHomeworsList.length(); j++) {
                                JSONObject itemObject = parentHomeworsList.getJSONObject(j);
                                HomeWork homework = new HomeWork();
                                homework.setHometime(itemObject.getString("createTime"));
                                homework.setHomeType(itemObject.getString("courseName"));
                                JSONArray content = itemObject.getJSONArray("content");
                                List<HomeItem_Item> itemList = new ArrayList<>();
                                for (int k = 0; k < content.length(); k++) {
                                    HomeItem_Item item = HomeItem_Item.ToProject(content.getJSONObject(k));
                                    itemList.add(item);
                                }
                                homework.setHomeList(itemList);
                                homeworkList.add(homework);
                            }
                            // This is sent once per group, so the list refreshes as each group's
                            // entries are appended.
                            handler.sendEmptyMessage(1);
                        }
                    } else {
                        // With an empty info array, the progress bar is hidden and the adapter is
                        // told that the list is now empty.
                        progressBar.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                }
                // Sent after every parsed reply whatever its status, so the progress bar is hidden
                // even when no rows were added.
                handler.sendEmptyMessage(-1);
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
                handler.sendEmptyMessage(-1);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Case 1 deliberately falls through into case -1, so a data refresh also hides the progress
     * bar.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    adapter.notifyDataSetChanged();
                case -1:
                    progressBar.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };
}
