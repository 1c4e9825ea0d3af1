/*
 * Lists school news in a ListView, using the getSchoolNotice endpoint with messageType 0. onCreate
 * starts FetchTrendsTask, which reads the token and userId from the "news" preferences and
 * requests the list off the main thread. onPostExecute parses the reply, appends the items to
 * trendList (the list the adapter was built on), refreshes the adapter and hides the progress bar.
 * A load failure is reported with a toast.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.adapter.NewsTrendAdapter;
import com.gartebex.parent.jtjy_app_parent.model.SchoolTtend;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 学校动态
 */
public class News_TrendActivity extends Activity {

    private ListView listView;
    private NewsTrendAdapter adapter;
    private List<SchoolTtend> trendList =new ArrayList<>();
    private ProgressBar progressBar;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trendList !=null)trendList=null;
        if (adapter!=null)adapter=null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_trend);
        // Starting the task before initViews still works. onPostExecute is delivered on the main
        // thread, so it cannot run until onCreate has returned and adapter and progressBar exist.
        loadTrends();
        initViews();
    }

    private void loadTrends() {
        new FetchTrendsTask().execute();
    }

    private void initViews() {
        listView= (ListView) findViewById(R.id.listview);
        // The adapter wraps trendList itself, so items appended later appear after
        // notifyDataSetChanged.
        adapter=new NewsTrendAdapter(trendList,this);
        progressBar= (ProgressBar) findViewById(R.id.progessbar);
        findViewById(R.id.go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                News_TrendActivity.this.finish();
            }
        });
        listView.setAdapter(adapter);
    }

    class FetchTrendsTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            // Runs on the background thread; "null" and 0 are sent when no login has been saved.
            SharedPreferences sharedPreferences=News_TrendActivity.this.getSharedPreferences("news", Activity.MODE_PRIVATE);
            String token=sharedPreferences.getString("token","null");
            int userId=sharedPreferences.getInt("userId",0);
            Map<String,String> map = new HashMap<String, String>();
            map.put("userId",userId+"");
            map.put("token",token);
            map.put("messageType","0");
            String jsonString= HttpUtils.request("/getSchoolNotice.html", map);
            Log.d("jsonnewstrend",jsonString);
            return jsonString;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject jsonObject=new JSONObject(s);
                String status=jsonObject.getString("status");
                // Status "0" shows the server's info text as a toast, and "200" carries the items
                // in an info array. Any other status only hides the progress bar.
                if ( status.equals("0")){
                    Toast.makeText(News_TrendActivity.this,(String)jsonObject.get("info"),Toast.LENGTH_SHORT).show();
                }else if (status.equals("200")){
                    JSONArray jsonArray=jsonObject.getJSONArray("info");
                    // Items go into a separate batch first, so if any item fails to parse, the
                    // catch runs and trendList is left unchanged.
                    List<SchoolTtend> batch=new ArrayList<>();
                    for (int i = 0; i <jsonArray.length(); i++) {
                        SchoolTtend trend = SchoolTtend.ToProject(jsonArray.getJSONObject(i));
                        batch.add(trend);
                    }
                    // Logs the second item only when there are at least two, since get(1) throws
                    // on a shorter array.
                    if (jsonArray.length() > 1) {
                        Log.d("jsontrend", jsonArray.get(1).toString());
                    }
                    trendList.addAll(batch);
                    adapter.notifyDataSetChanged();
                }
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                // Any failure, including a reply that is not JSON, hides the progress bar and
                // shows the load-failed toast.
                progressBar.setVisibility(View.GONE);
                Log.d("eeeeee",e.toString());
                Toast.makeText(News_TrendActivity.this, R.string.xw_ptr_load_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
