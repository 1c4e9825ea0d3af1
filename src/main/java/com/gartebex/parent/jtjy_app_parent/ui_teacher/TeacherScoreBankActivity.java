/*
 * Shows score records for the school year named by the "time" extra, whose first four characters
 * are sent as the year. onCreate starts two AsyncTasks. ScoreListTask asks for one page of 20
 * records and appends them to scoreItems, the list InSchoolScoreAdapter shows. ScoreInfoTask reads
 * the year's score into the score field. Both tasks write scoreText, so the label shows whichever
 * result arrives last: the member score, or the list's totalRec times 0.0625. Pull-to-refresh
 * resets to page 1 and clears the list, while load-more asks for pageIndex again.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.PullListView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.InSchoolScoreAdapter;
import com.gartebex.parent.jtjy_app_parent.model.MessageSummary;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherScoreBankActivity extends Activity {
    private PullListView listView;
    private PullToRefreshLayout refreshLayout;
    /**
     * Next page to request. It starts at 1 and grows by one after each non-empty page, so a
     * load-more after an empty page asks for the same page again.
     */
    private int pageIndex = 1;
    private InSchoolScoreAdapter adapter;
    private List<MessageSummary> scoreItems = new ArrayList<MessageSummary>();
    private LinearLayout noDataLayout;
    private RelativeLayout rootLayout;
    /**
     * A label from TeacherScoreBankChoseTimeActivity such as "2015-2016年度". Both tasks send
     * substring(0, 4), here "2015", so a value shorter than four characters throws.
     */
    private String time;
    private String cardId;
    private TextView scoreText;
    /**
     * Filled by ScoreInfoTask; it stays 0 if that request fails or lacks the year's key.
     */
    private int score = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_scorebank);
        time = getIntent().getStringExtra("time");
        cardId = getSharedPreferences("news",MODE_PRIVATE).getString("card","");
        initViews();
        new ScoreListTask().execute();
        new ScoreInfoTask().execute();
    }

    private void initViews() {
        listView = (PullListView)findViewById(R.id.listview);
        refreshLayout = (PullToRefreshLayout)findViewById(R.id.pullToRefreshLayout);
        noDataLayout = (LinearLayout)findViewById(R.id.noData);
        rootLayout = (RelativeLayout) findViewById(R.id.rl);
        scoreText = (TextView) findViewById(R.id.score);
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // The list is cleared and redrawn empty before the request, so page 1 replaces the
                // old records instead of duplicating them.
                pageIndex = 1;
                scoreItems.clear();
                adapter.notifyDataSetChanged();
                new ScoreListTask().execute();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                new ScoreListTask().execute();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The record's source_url is kept in sender and passed as "url"; type 0 is fixed
                // for this screen.
                Intent intent = new Intent(TeacherScoreBankActivity.this,Teacher_InSchoolArticleActivity.class);
                intent.putExtra("url",scoreItems.get(position).sender);
                intent.putExtra("id",scoreItems.get(position).typeIndex);
                intent.putExtra("type", 0);
                startActivity(intent);
            }
        });
        // Shows "0分" until one of the tasks replaces it.
        scoreText.setText(score+"分");
        adapter = new InSchoolScoreAdapter(TeacherScoreBankActivity.this,scoreItems);
        listView.setAdapter(adapter);
    }

    private class ScoreListTask extends AsyncTask<Integer, Integer, String>
    {
        /**
         * Built when the task object is created on the main thread, so messages are handled there.
         * A 0 shows the no-data layout and a 1 hides it; the -1 sent on a parse error matches no
         * case.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        noDataLayout.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        noDataLayout.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    default:
                        break;
                }
            }
        };
        @Override
        protected String doInBackground(Integer... params) {
            // Only the network call runs on the background thread; parsing and all view updates
            // happen in onPostExecute on the main thread.
            return requestScoreList(params);
        }

        @Override
        protected void onPostExecute(String result) {
            parseScoreList(result);
        }

        protected String requestScoreList(Integer... params)
        {
            SharedPreferences pre = getSharedPreferences("news", Context.MODE_PRIVATE);
            String cardId = pre.getString("card","");
            Map<String, String> requestParams = new HashMap<String, String>();
            // The card is reread from preferences for each request rather than taken from the
            // activity field.
            requestParams.put("idcard", cardId + "");
            requestParams.put("page", pageIndex + "");
            requestParams.put("pageSize", "20");
            requestParams.put("year",time.substring(0,4));
            return HttpUtils.request("http://api.example/wx/ScoreList.inf", requestParams);
        }

        protected void parseScoreList(String result)
        {
            try
            {
                JSONObject jsonResult = new JSONObject(result);
                String status = jsonResult.getString("status");
                Log.d("jsonteacscorebank", jsonResult.toString()+"==="+time);
                // Status "1" carries data and "-1" carries a message shown as a toast; "0" or any
                // other status adds nothing. The refresh indicator is stopped in every case.
                if (!status.equals("0")) {
                    if (status.equals("1")) {
                        JSONObject jsonData = jsonResult.getJSONObject("data");
                        JSONArray recList = jsonData.getJSONArray("recList");
                        if (recList.length() > 0) {
                            // The label shows totalRec scaled by 0.0625 as a double, so a totalRec
                            // of 32 shows "2.0分".
                            int sco = jsonData.getInt("totalRec");
                            scoreText.setText(sco*0.0625+"分");
                            for (int i = 0; i < recList.length(); i++) {
                                JSONObject msgItem = recList.getJSONObject(i);
                                MessageSummary message = new MessageSummary();
                                // source_url may be absent; the record is still added, with sender
                                // left unset.
                                try {
                                    message.sender = msgItem.getString("source_url");
                                } catch (Exception e) {}
                                message.title = msgItem.getString("description");
                                message.time  = msgItem.getString("create_time");
                                scoreItems.add(message);
                            }
                            handler.sendEmptyMessage(1);
                            // Advanced only here, after records were appended, so the next
                            // load-more asks for the following page.
                            pageIndex++;
                        }else if (scoreItems.isEmpty()) {
                            // An empty page with no records already loaded shows "0分" and the
                            // no-data layout.
                            scoreText.setText("0分");
                            handler.sendEmptyMessage(0);
                        }
                    } else if (status.equals("-1")) {
                        String msg = jsonResult.getString("msg");
                        Toast.makeText(TeacherScoreBankActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
                adapter.notifyDataSetChanged();
                // Called on success and in the catch block alike, so the pull indicator stops even
                // when the response cannot be parsed.
                refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
            }
            catch(Exception e)
            {
                Log.d("eeeeee", e.toString());
                handler.sendEmptyMessage(-1);
                refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
            }
            super.onPostExecute(result);
        }
    }

    private class ScoreInfoTask extends AsyncTask<Integer, Integer, String>
    {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        // Shows the score read in parseMemberInfo, replacing whatever
                        // ScoreListTask wrote.
                        scoreText.setText(score + "分");
                        break;
                }
            }
        };
        @Override
        protected String doInBackground(Integer... params) {
            return requestMemberInfo(params);
        }

        @Override
        protected void onPostExecute(String result) {
            parseMemberInfo(result);
        }

        protected String requestMemberInfo(Integer... params) {
            SharedPreferences pre = getSharedPreferences("news", Context.MODE_PRIVATE);
            String cardId = pre.getString("card","");
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("idcard", cardId + "");
            return HttpUtils.request("http://api.example/wx/MemberInfo.inf", requestParams);
        }

        protected void parseMemberInfo(String result) {
            try
            {
                JSONObject jsonResult = new JSONObject(result);
                Log.d("jsonscore",jsonResult.toString());
                String status = jsonResult.getString("status");
                if (!status.equals("0")) {
                    if (status.equals("1")) {
                        JSONObject jsonData = jsonResult.getJSONObject("data");
                        // The key is "score_" plus the year, e.g. "score_2015". A missing key
                        // throws, and the empty catch below leaves score and the label as they
                        // were.
                        score = jsonData.getInt("score_" + time.substring(0, 4));
                        handler.sendEmptyMessage(1);
                    } else if (status.equals("-1")) {
                        String msg = jsonResult.getString("msg");
                        Toast.makeText(TeacherScoreBankActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            catch(Exception e) {}
            super.onPostExecute(result);
        }
    }
}
