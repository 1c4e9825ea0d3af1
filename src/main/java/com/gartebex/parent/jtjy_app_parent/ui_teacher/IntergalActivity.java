/*
 * Shows a teacher's name with last-month, current-month and total integral counts. onCreate reads
 * userId and token from the "news" preferences, then loadIntegral fetches the figures on a worker
 * thread. The thread stores them in fields and signals a main-thread Handler, which copies those
 * fields into the four TextViews.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IntergalActivity extends Activity {
    /**
     * Written by the worker thread before the message is sent and read by the handler afterwards,
     * so the views show the values of the latest successful response.
     */
    private int totalIntegral, nowMonthIntegral, lastMonthIntegral;//总积分，当月积分，上月积分
    private int userId;
    private String teacherName;

    private TextView teacherNameView, lastMonthView, nowMonthView, totalView;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intergal);
        SharedPreferences prefs = getSharedPreferences("news", MODE_PRIVATE);
        // With no stored userId, the fallback is the field's own default value, 0.
        userId = prefs.getInt("userId", userId);
        token = prefs.getString("token", "");
        initViews();
        findViewById(R.id.goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadIntegral();
    }

    private void initViews() {
        teacherNameView = (TextView) findViewById(R.id.teacher_name);
        lastMonthView = (TextView) findViewById(R.id.last_month);
        nowMonthView = (TextView) findViewById(R.id.now_month);
        totalView = (TextView) findViewById(R.id.total);
    }


    private void loadIntegral() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what 0 marks a parse failure and shows the load-failed string; any other value
                // refreshes the views from the fields.
                if (msg.what == 0) {
                    Toast.makeText(IntergalActivity.this, R.string.xw_ptr_load_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                teacherNameView.setText(teacherName);
                lastMonthView.setText("" + lastMonthIntegral);
                nowMonthView.setText("" + nowMonthIntegral);
                totalView.setText("" + totalIntegral);
            }
        };
        new Thread() {
            public void run() {
                super.run();
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("userId", "" + userId);
                paramsMap.put("token", token);
                String json = HttpUtils.request("/getIntegral.html", paramsMap);
                Log.d("intergal", json);
                // An empty or non-JSON response, or a missing key inside info, throws
                // JSONException and takes the failure path. A parsed status other than "200" sends
                // no message, so the views keep their layout text.
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getString("status").equals("200")) {
                        JSONObject data = jsonObject.getJSONObject("info");
                        totalIntegral = data.getInt("integralCount");
                        nowMonthIntegral = data.getInt("nowMonthIntegralCount");
                        lastMonthIntegral = data.getInt("lastMonthIntegralCount");
                        teacherName = data.getString("teacherName");
                        handler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }
}
