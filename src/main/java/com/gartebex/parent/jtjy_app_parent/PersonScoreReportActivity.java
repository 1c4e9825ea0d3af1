/*
 * Shows the signed-in user's score list. onCreate reads the token and user id saved in the "news"
 * preferences, starts a background request, and then builds the list view and its adapter over a
 * shared list that starts empty. The background task posts to "/getMark.html". Its result is
 * parsed on the UI thread, which appends ScoreReport entries to that same list and notifies the
 * adapter. onPostExecute is delivered on the main thread, so it cannot run until onCreate has
 * returned, and the adapter therefore exists by the time parsing begins.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.adapter.ScoreReportAdapter;
import com.gartebex.parent.jtjy_app_parent.model.ScoreReport;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 成绩单
 */

public class PersonScoreReportActivity extends Activity {

    //登录账户信息
    private String token ;
    private int userId ;

    private  ScoreReportAdapter scoreAdapter ;  //适配器
    private  ListView listView; //成绩列表
    private List<ScoreReport> scores ;

    //返回按钮
    private TextView goBackView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_scorereport);

        //登录账户信息
        SharedPreferences ss=getSharedPreferences("news",MODE_PRIVATE);
        // A missing token falls back to the literal string "null" and a missing user id to 0, and
        // both are sent to the server unchanged.
        token=ss.getString("token","null");
        userId=ss.getInt("userId",0);

        // The adapter wraps this same list object, so entries the task appends later show up after
        // notifyDataSetChanged without a new adapter.
        scores = new ArrayList<>();

        //加载成绩数据
        loadScores();

        //初始化界面控件
        initViews();
        //适配器
        scoreAdapter = new ScoreReportAdapter(scores , this);
        listView.setAdapter(scoreAdapter);

    }

    //加载成绩数据
    private void loadScores() {
        // An empty Integer[] is passed so that the array doInBackground receives has a runtime
        // type that survives its cast to Integer[].
        new ScoreLoadTask().execute(new Integer[0]);
    }

    private void initViews() {
        listView =(ListView) findViewById(R.id.person_score_report_lv);
        goBackView = (TextView) findViewById(R.id.go_back);
        goBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private class ScoreLoadTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] objects) {

            return  requestScores((Integer[])objects);
        }


        @Override
        protected void onPostExecute(Object o) {

            parseScores((String)o);
        }

        /**
         * Blocks on the network call, so it must run only on the background thread; the argument
         * array is not read.
         */
        protected String requestScores(Integer... model) {
            Map<String,String> map=new HashMap<>();
            map.put("userId",userId+"");
            map.put("token",token);
            final String json= HttpUtils.request("/getMark.html",map);
            Log.d("json,getscore",json);
            return json;
        }

        protected void parseScores(String response) {
            try {
                JSONObject jo = new JSONObject(response);
                String code=jo.getString("status");
                // Status "0" shows the server's info text and "200" reads info as an array of
                // score objects; any other status leaves the list untouched and shows no message.
                if(code.equals("0")){
                    Toast.makeText(PersonScoreReportActivity.this,(String)jo.get("info"),Toast.LENGTH_SHORT).show();
                }else   if(code.equals("200")){
                    JSONArray result = jo.getJSONArray("info");
                    // An empty array skips the notify call, so the empty list stays on screen.
                    if(result.length() > 0){
                        for(int i = 0 ; i < result.length() ; i++){
                            JSONObject data =(JSONObject) result.get(i);
                            ScoreReport sr =ScoreReport.fromJson(data);
                            scores.add(sr);
                        }
                        scoreAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                // Malformed JSON or a missing field lands here. Entries added before the failure
                // stay in the list, and the adapter is notified of them.
                Log.d("eeeeee",e.toString());
                scoreAdapter.notifyDataSetChanged();
                Toast.makeText(PersonScoreReportActivity.this,R.string.xw_ptr_load_failed,Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(response);
        }
    }

    /**
     * Writes one int into the same "news" preferences; commit writes synchronously on the calling
     * thread.
     */
    public void saveInt(String key,int value){
        SharedPreferences sharedPreferences=getSharedPreferences("news",MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putInt(key,value);
        editor.commit();
    }
}
