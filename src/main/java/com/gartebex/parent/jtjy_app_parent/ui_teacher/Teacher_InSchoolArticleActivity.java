/*
 * Displays an article URL in a WebView and, for a non-zero type, runs a 30-second countdown before
 * reporting the read to a server. onCreate reads the card from the "news" preferences and url,
 * type and id from the intent, and initViews loads the page and either hides the timer label or
 * calls startCountdown. The Timer thread posts messages to a main-thread Handler, which updates
 * the label each second. Once the count reaches zero, that Handler cancels the timer and runs
 * ArticleReadTask, whose own Handler shows "完成" or a failure toast.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Teacher_InSchoolArticleActivity extends Activity {

    private WebView webView;
    private String card;
    private String url;
    /**
     * 0 means plain reading with the timer label hidden; any other value starts the countdown.
     */
    private int type = 0;
    private int id;
    private TextView timeText;
    private TimerTask timerTask;
    private Timer timer;
    /**
     * Seconds left before the read is reported; the timer task decrements it and the main-thread
     * handler reads it for the label.
     */
    private int countdown = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inschool_article);
        SharedPreferences sp = getSharedPreferences("news", Activity.MODE_PRIVATE);
        card = sp.getString("card", "");
        url = getIntent().getStringExtra("url");
        type = getIntent().getIntExtra("type", 0);
        id = getIntent().getIntExtra("id", 0);
        initViews();
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.webView);
        timeText = (TextView) findViewById(R.id.time);
        webView.loadUrl(url);
        if (type == 0) {
            timeText.setVisibility(View.GONE);
        } else {
            startCountdown();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    public void startCountdown() {
        // Reset on every call, so a restarted countdown always begins again at 30.
        countdown = 30;
        // Created on the main thread, so messages posted from the Timer's background thread are
        // handled where views may be changed.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    timeText.setText(countdown + "秒");
                }
                if (msg.what == 0) {
                    // Cancelling stops further ticks before the read report is sent.
                    timer.cancel();
                    new ArticleReadTask().execute(new Integer[0]);
                }
            }
        };
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Trace: the first run at about 1 ms makes it 29, and the 30th run at about 29 s
                // makes it 0 and shows "0秒". The next run at about 30 s sends message 0, which
                // ends the countdown.
                if (countdown > 0) {
                    countdown--;
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(0);
                }
            }
        };
        timer.schedule(timerTask, 1, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer stays null when type is 0, because startCountdown never ran.
        if (timer != null) {
            timer.cancel();
        }
        webView.stopLoading();
        webView.destroy();
    }

    /**
     * The request runs in doInBackground off the main thread, and onPostExecute parses the reply
     * back on the main thread.
     */
    private class ArticleReadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return requestArticle((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((String) o);
        }

        /**
         * Sends the card stored in preferences as idcard together with the article id to a fixed
         * endpoint.
         */
        protected String requestArticle(Integer ... groups){
            String BASE_CALLBACK_URL = "http://article.example/wx/ReadArticle.inf";
            SharedPreferences sp= getSharedPreferences("news", Activity.MODE_PRIVATE);
            String idcard = sp.getString("card", "");
            Map<String, String> params = new HashMap<>();
            params.put("idcard", "" + idcard);
            params.put("id", "" + id);
            return HttpUtils.request(BASE_CALLBACK_URL, params);
        }

        /**
         * Status "0" marks the label done and toasts the server's msg, and "1" only marks it done.
         * "-1", or any exception such as a null or non-JSON reply, shows the failure toast; other
         * statuses change nothing.
         */
        protected void handleResult(String result){
            try {
                JSONObject json = new JSONObject(result);
                String status = json.getString("status");
                Log.d("jsonreadArticle", json.toString());
                if(status.equals("0")){
                    handler.sendEmptyMessage(1);
                    Toast.makeText(Teacher_InSchoolArticleActivity.this,json.getString("msg"),Toast.LENGTH_SHORT).show();
                }else if(status.equals("1")) {
                    handler.sendEmptyMessage(1);
                }else if(status.equals("-1")){
                    handler.sendEmptyMessage(-1);
                }
            } catch (Exception e) {
                Log.d("eeeeee",e.toString());
                handler.sendEmptyMessage(-1);
            }
            super.onPostExecute(result);
        }

        /**
         * Built when the task is constructed inside the countdown handler on the main thread, so
         * its messages also run on the main thread.
         */
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 1:
                        timeText.setText("完成");
                        break;
                    case -1:
                        Toast.makeText(Teacher_InSchoolArticleActivity.this, "提交失败",Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }
}
