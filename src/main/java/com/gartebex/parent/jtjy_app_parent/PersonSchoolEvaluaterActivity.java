/*
 * Shows a student's school evaluations grouped by day, with the total score drawn as rows of
 * icons, plus pull-to-refresh and paged loading. onCreate reads the session from the "news"
 * preferences. initData then starts a score request on a Thread and a RefreshEvaluationsTask for
 * page 1, and initViews wires up the views and pull listeners. Both results reach views only
 * through main-thread messages or onPostExecute, which are handled after onCreate returns, so the
 * views initViews assigns are in place even though initViews runs second. The evaluations list is
 * shared by both tasks and by EvaluationAdapter: a refresh clears and refills it, a load-more
 * appends to it, and pageNo records the next page to request.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.PullListView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.adapter.ChosenEvaluateAdapter;
import com.gartebex.parent.jtjy_app_parent.model.DayEvaluations;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonSchoolEvaluaterActivity extends Activity {
    private PullListView listView;
    private TextView backView;
    private TextView studentNameView;
    private TextView classNameView;
    private ImageView noDataView;
    private LinearLayout scoreLayout;     //展示等级定义
    private TextView scoreView; //展示总积分
    /**
     * Stays null until a refresh or load-more returns items; a refresh builds a new one each time
     * it gets data.
     */
    private EvaluationAdapter adapter;
    /**
     * Created in initData before either task starts; EvaluationAdapter reads this field directly
     * rather than keeping its own list.
     */
    private List<DayEvaluations> evaluations;
    private int userId;
    private String token;
    private int studentId;
    private LinearLayout classEvaluateLayout;//跳到班级考评专栏
    private String headImage;
    /**
     * Page 1 always comes from a refresh, so the first page a load-more asks for is 2. It rises by
     * one after each load-more that returns items and goes back to 2 on refresh.
     */
    private int pageNo = 2;
    private PullToRefreshLayout refreshLayout;
    /**
     * Written by the score thread and read on the main thread. Until that request returns it is 0
     * and className is null, and those are the values the class evaluation link passes on if
     * tapped earlier.
     */
    private int totalScore;//总积分
    private String className;
    private String studentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_schoolevaluate);
        SharedPreferences sharedPreferences = getSharedPreferences("news", MODE_PRIVATE);
        headImage = sharedPreferences.getString("headimage", "");
        // The default is the field itself, which is still 0 here, so a missing entry gives 0.
        userId = sharedPreferences.getInt("userId", userId);
        token = sharedPreferences.getString("token", "");
        // studentId is only passed to each ChosenEvaluateAdapter and written to the log; the
        // requests send userId and token.
        studentId = getIntent().getIntExtra("id", 0);
        // This stored name is shown first and is then replaced by the server's studentName when
        // the score request returns.
        studentName = sharedPreferences.getString("name", "");
        initData();
        initViews();
    }

    private void initData() {
        evaluations = new ArrayList<>();
        loadTotalScore();
        //使用AsyncTask加载数据
        new RefreshEvaluationsTask().execute(new Integer[0]);
    }

    private void initViews() {
        backView = (TextView) findViewById(R.id.go_back);  //返回键
        listView = (PullListView) findViewById(R.id.student_listview);
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout);
        //显示班级和孩子名字
        classNameView = (TextView) findViewById(R.id.student_class);
        studentNameView = (TextView) findViewById(R.id.student_name);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        scoreView = (TextView) findViewById(R.id.student_score);
        noDataView = (ImageView) findViewById(R.id.nodata);
        studentNameView.setText(studentName);
        //评价等级
        scoreLayout = (LinearLayout) findViewById(R.id.score_ll);
        classEvaluateLayout = (LinearLayout) findViewById(R.id.class_evaluate);
        classEvaluateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonSchoolEvaluaterActivity.this, PersonSchoolEvaluaterBankActivity.class);
                intent.putExtra("score", totalScore);
                intent.putExtra("className", className);
                intent.putExtra("name", studentName);
                startActivity(intent);
            }
        });
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // The refresh task always asks for page 1, so resetting pageNo after starting it
                // has no effect on that request.
                new RefreshEvaluationsTask().execute(new Integer[0]);
                pageNo = 2;
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // Requests the page held in pageNo; pageNo advances only once that request returns
                // items.
                new LoadMoreEvaluationsTask().execute(new Integer[0]);
            }
        });


    }

    /**
     * Splits the score greedily into 125-, 25- and 5-point icons and adds them to scoreLayout
     * without removing any existing children; a remainder under 5 draws nothing. Example: 287
     * gives 287/125 = 2 first icons, 37/25 = 1 second icon and 12/5 = 2 third icons, with 2 points
     * left undrawn. A negative score gives counts of 0 or below, so no icons are added.
     */
    public void showScoreStars(int totalScore, LinearLayout scoreLayout) {

        int noe = totalScore / 125;
        int towe = (totalScore % 125) / 25;
        int three = ((totalScore % 125) % 25) / 5;
        // One LayoutParams instance is shared by every icon, giving each a 4-pixel margin on all
        // sides.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(4, 4, 4, 4);
        for (int i = 0; i < noe; i++) {
            ImageView marsStar = new ImageView(this);
            marsStar.setBackgroundResource(R.drawable.evaluate_score_noe);
            marsStar.setLayoutParams(params);
            scoreLayout.addView(marsStar);
        }
        for (int i = 0; i < towe; i++) {
            ImageView marsStar = new ImageView(this);
            marsStar.setBackgroundResource(R.drawable.evaluate_score_towe);
            marsStar.setLayoutParams(params);
            scoreLayout.addView(marsStar);
        }
        for (int i = 0; i < three; i++) {
            ImageView marsStar = new ImageView(this);
            marsStar.setBackgroundResource(R.drawable.evaluate_score_three);
            marsStar.setLayoutParams(params);
            scoreLayout.addView(marsStar);
        }

    }

    public void loadTotalScore() {
        // Created on the main thread from onCreate, so its callbacks may update views. It ignores
        // msg.what and reads the fields the worker thread set before sending.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                showScoreStars(totalScore, scoreLayout);
                scoreView.setText("总得分 " + totalScore);
                classNameView.setText(className);
                studentNameView.setText(studentName);
            }
        };

        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId + "");
                map.put("token", token);
                //把网络访问的代码放在这里
                String json = HttpUtils.request("/getTotalScore.html", map);
                Log.d("jsonscore", json);
                JSONObject json1;
                try {
                    json1 = new JSONObject(json);
                    totalScore = json1.getJSONObject("info").getInt("score");
                    className = json1.getJSONObject("info").getString("className");
                    studentName = json1.getJSONObject("info").getString("studentName");
                    // The score is used as the message code only to wake the Handler; the values
                    // it shows come from the fields set above.
                    handler.sendEmptyMessage(totalScore);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Holds the two child views of an inflated row, so a recycled row does not look them up again.
     */
    class EvaluationViewHolder {
        private TextView dayView;  //显示日期
        private ListView itemList;
    }

    /**
     * Reads the outer evaluations list on every call, so calling notifyDataSetChanged after the
     * list changes is enough to show the new days.
     */
    class EvaluationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return evaluations.size();
        }

        @Override
        public Object getItem(int position) {
            return evaluations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DayEvaluations dayEvaluations = evaluations.get(position);
            EvaluationViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new EvaluationViewHolder();
                // Inflated with a null parent, so the inflater does not apply the layout
                // parameters of the row's root from the XML.
                convertView = getLayoutInflater().inflate(R.layout.person_evaluate_item, null);
                viewHolder.itemList = (ListView) convertView.findViewById(R.id.listview);
                viewHolder.dayView = (TextView) convertView.findViewById(R.id.daytime);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (EvaluationViewHolder) convertView.getTag();
            }
            viewHolder.dayView.setText(dayEvaluations.getDayTime());//设置考评日期
            // A new inner adapter is built on every bind, including for recycled rows, so each row
            // shows its own day's evaluations.
            ChosenEvaluateAdapter chosenAdapter = new ChosenEvaluateAdapter(dayEvaluations.getEvaluations(), PersonSchoolEvaluaterActivity.this, studentId);
            viewHolder.itemList.setAdapter(chosenAdapter);
            return convertView;
        }
    }


    private class RefreshEvaluationsTask extends AsyncTask {
        /**
         * Bound to the main looper because the task is created on the main thread, from initData
         * or the refresh listener. Message 1 swaps in a new EvaluationAdapter and shows the list;
         * message 0 shows the no-data image. Both end the pull-to-refresh state.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {  //有数据，显示
                    listView.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                    adapter = new EvaluationAdapter();
                    listView.setAdapter(adapter);
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                }
                if (msg.what == 0) { //没有数据，显示没有数据的布局
                    listView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                }
            }
        };

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast works because execute receives one empty Integer[] as its whole argument
            // array.
            return fetchEvaluations((Integer[]) objects);
        }


        @Override
        protected void onPostExecute(Object o) {
            parseEvaluations((String) o);
        }

        protected String fetchEvaluations(Integer... params) {
            Map<String, String> map = new HashMap<>();
            map.put("userId", userId + "");
            map.put("token", token);
            // Always the first page, with six entries per page; the load-more task continues from
            // pageNo.
            map.put("pageNo", 1 + "");
            map.put("pageSize", "6");
            String json = HttpUtils.request("/user/getUserEvaluations.html", map);
            Log.d("json,schoolevaluate", json + "-" + studentId);
            return json;
        }

        protected void parseEvaluations(String data) {
            try {
                JSONObject json = new JSONObject(data);
                // Status "0" shows the server's info as a Toast and ends the refresh without
                // changing the list or no-data views.
                if (json.getString("status").equals("0")) {
                    Toast.makeText(PersonSchoolEvaluaterActivity.this, (String) json.get("info"), Toast.LENGTH_SHORT).show();
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                } else {
                    JSONArray jsonArray = json.getJSONArray("info");
                    // The list is cleared only when new items arrived; an empty array leaves the
                    // previous evaluations in place and only switches to the no-data image.
                    if (jsonArray.length() > 0) {
                        evaluations.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            DayEvaluations dayEvaluations = DayEvaluations.fromJson(jsonObject);
                            evaluations.add(dayEvaluations);
                        }
                        // On the first successful load the adapter is still null and the message
                        // below creates it; on later refreshes that message replaces the existing
                        // one.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                }
            } catch (Exception e) {
                // A parse failure only ends the refresh state, and the visible views stay as they
                // were.
                refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(data);
        }
    }

    private class LoadMoreEvaluationsTask extends AsyncTask {
        /**
         * Both codes end the load-more state, but only message 1 advances pageNo, so after an
         * empty page the next pull requests the same page again.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {  //有数据，加载到数据中
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                    // Runs when this message is handled on the main thread, which is after
                    // parseMoreEvaluations has appended and shown the new items.
                    pageNo++;
                }
                if (msg.what == 0) { //没有数据，加载完毕
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                }
            }
        };

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchMoreEvaluations((Integer[]) objects);
        }


        @Override
        protected void onPostExecute(Object o) {
            parseMoreEvaluations((String) o);
        }

        protected String fetchMoreEvaluations(Integer... params) {
            Map<String, String> map = new HashMap<>();
            map.put("userId", userId + "");
            map.put("token", token);
            // Read on the background thread when the request is built; for example, the first
            // load-more after a refresh sends pageNo 2, and if that returns items the next one
            // sends 3.
            map.put("pageNo", pageNo + "");
            map.put("pageSize", "6");
            String json = HttpUtils.request("/user/getUserEvaluations.html", map);
            Log.d("json,schoolevaluate", json + "-" + studentId);
            return json;
        }

        protected void parseMoreEvaluations(String data) {
            try {
                JSONObject json = new JSONObject(data);
                if (json.getString("status").equals("0")) {
                    Toast.makeText(PersonSchoolEvaluaterActivity.this, (String) json.get("info"), Toast.LENGTH_SHORT).show();
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                } else {
                    JSONArray jsonArray = json.getJSONArray("info");
                    // Appends without clearing, so earlier pages stay above the new items.
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            DayEvaluations dayEvaluations = DayEvaluations.fromJson(jsonObject);
                            evaluations.add(dayEvaluations);
                        }
                        handler.sendEmptyMessage(1);
                        // Covers the case where no refresh has yet returned items, such as a first
                        // refresh that found nothing: the list is shown and given an adapter here.
                        if (adapter == null) {
                            listView.setVisibility(View.VISIBLE);
                            noDataView.setVisibility(View.GONE);
                            adapter = new EvaluationAdapter();
                            listView.setAdapter(adapter);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // An empty page keeps the current list and pageNo.
                        handler.sendEmptyMessage(0);
                    }
                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
                refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
            }
            super.onPostExecute(data);
        }
    }
}
