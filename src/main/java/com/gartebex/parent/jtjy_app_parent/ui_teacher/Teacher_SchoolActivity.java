/*
 * Lists school notices for the signed-in user. The constructor creates newsList so initViews can
 * hand that same list to ParentSchoolAdapter. onCreate then starts LoadNoticesTask, which reads
 * userId and token from the "news" preferences and requests getSchoolNotice.html with messageType
 * 4 off the main thread. On status 200 it appends one SchoolNews per entry to the shared list and
 * refreshes the adapter; status "0" shows the server's info text, and while the list is empty the
 * nodata view is shown.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.ParentSchoolAdapter;
import com.gartebex.parent.jtjy_app_parent.model.SchoolNews;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Teacher_SchoolActivity extends Activity {

    private ListView listView;
    private ParentSchoolAdapter adapter;
    private List<SchoolNews> newsList;

    /**
     * The list exists before onCreate, so the adapter built in initViews and the task's result
     * handling share one instance.
     */
    public Teacher_SchoolActivity() {
        newsList = new ArrayList<>();
    }

    /**
     * Drops the list and adapter references once the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (newsList != null) {
            newsList = null;
        }

        if (adapter != null) {
            adapter = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_school);
        // Views and the adapter are set up before the request starts, so the result always has an
        // adapter to refresh.
        initViews();
        loadNotices();
    }

    private void loadNotices() {
        new LoadNoticesTask().execute(new Integer[0]);
    }

    private void initViews() {
        findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (ListView) findViewById(R.id.listview);
        listView.setEmptyView(findViewById(R.id.nodata));
        adapter = new ParentSchoolAdapter(newsList, this);
        listView.setAdapter(adapter);
    }

    private class LoadNoticesTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return requestNotices((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((String) o);
        }

        protected String requestNotices(Integer... groups) {
            SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
            // A missing token is sent as the literal text "null", and a missing userId as 0.
            String token = sp.getString("token", "null");
            int userId = sp.getInt("userId", 0);
            Map<String, String> params = new HashMap<>();
            params.put("userId", "" + userId);
            params.put("token", token);
            params.put("messageType", "4");
            String result = HttpUtils.request("/getSchoolNotice.html", params);
            Log.d("json,schoolevaluate", result);
            return result;
        }

        protected void handleResult(String result) {
            try {
                JSONObject json = new JSONObject(result);
                String status = json.getString("status");
                if (status.equals("0")) {
                    Toast.makeText(Teacher_SchoolActivity.this, (String) json.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    JSONArray info = json.getJSONArray("info");
                    // Entries are appended without clearing, so each run adds to whatever is
                    // already listed.
                    for (int i = 0; i < info.length(); i++) {
                        JSONObject object = info.getJSONObject(i);
                        SchoolNews schoolNews = SchoolNews.fromJson(object);
                        // The id set by fromJson is replaced with the entry's contentId.
                        schoolNews.setId(object.getInt("contentId"));
                        newsList.add(schoolNews);
                    }
                    adapter.notifyDataSetChanged();

                }
            } catch (Exception e) {
                // Any parse or data error is only logged, and the list keeps whatever entries were
                // added before the failure.
                Log.e("json,schoolevaluate", "Failed to handle school notices", e);
            }
            super.onPostExecute(result);
        }
    }
}
