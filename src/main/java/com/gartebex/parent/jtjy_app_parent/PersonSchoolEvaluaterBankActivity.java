/*
 * Shows a class ranking for a chosen week or term and draws one student's score as rows of icons.
 * onCreate reads the student from the intent and the user, token and class from the "news"
 * preferences, then a background thread fetches the week list. Those weeks, framed by a fixed
 * first and last label, fill a Gallery. Picking a gallery entry starts a RankTask, whose request
 * and parse refill the shared rankList and myRank; the list adapter and a handler then render
 * them. drawScoreStars turns a score into icons, both for each list row and for the student's own
 * score.
 */
package com.gartebex.parent.jtjy_app_parent;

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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.model.StudentRank;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are shared between threads and tasks: the loadWeeks thread fills weekLabels, while each
 * parseRank rewrites rankList and myRank, which RankAdapter and the rank handler read.
 */
public class PersonSchoolEvaluaterBankActivity extends Activity {

    /**
     * Title view of each gallery item, indexed by gallery position; an entry stays null until
     * WeekAdapter has inflated that position.
     */
    private List<TextView> weekViews;
    private ListView listView;
    private TextView backButton;
    private TextView noDataView;
    private TextView weakNoDataView;
    private TextView scoreNameView;
    private Gallery weekGallery;
    /**
     * Gallery labels: the fixed first label, then each week string from the server in order, then
     * the fixed last label. The list is empty until loadWeeks succeeds.
     */
    private List<String> weekLabels;
    private LinearLayout weakScoreLayout;
    private int studentId;
    private int userId;
    private String token;
    private int classId;
    private String studentName;
    private List<StudentRank> rankList;
    /**
     * Holds the score of the rankList entry whose name equals studentName, not its rank. It is 0
     * when no entry matches, the response is empty or parsing fails.
     */
    private int myRank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_schoolevaluate_bank);

        SharedPreferences sp = getSharedPreferences("news", Context.MODE_PRIVATE);

        Intent intent = getIntent();
        studentId = intent.getIntExtra("id", 0);
        studentName = intent.getStringExtra("name");

        // The fallback is the field's current value, which is 0 on a fresh activity.
        userId = sp.getInt("userId", userId);
        token = sp.getString("token", "");
        // classId is stored as a string; a stored value that is not a decimal integer makes
        // parseInt throw NumberFormatException here.
        classId = Integer.parseInt(sp.getString("classId", "0"));
        // Order matters: the lists must exist before initViews builds adapters over them, and
        // loadWeeks then fills weekLabels for the gallery.
        initLists();
        initViews();
        loadWeeks();

    }

    private void initLists() {
        weekViews = new ArrayList<>();
        weekLabels = new ArrayList<>();
        rankList = new ArrayList<>();
    }

    private void initViews() {

        backButton = (TextView) findViewById(R.id.go_back);
        listView = (ListView) findViewById(R.id.student_listview);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        noDataView = (TextView) findViewById(R.id.nodata);
        weakScoreLayout = (LinearLayout) findViewById(R.id.weak_score_ll);
        scoreNameView = (TextView) findViewById(R.id.student_score_name);
        // A missing "name" extra shows as the text null followed by the colon, because string
        // concatenation renders null that way.
        scoreNameView.setText(studentName + ":");
        weakNoDataView = (TextView) findViewById(R.id.weaknodata);
        weekGallery = (Gallery) findViewById(R.id.gallery);
        weekGallery.setAdapter(new WeekAdapter());
        // This runs before loadWeeks has filled weekLabels, so the list is empty here and position
        // 0 is chosen.
        weekGallery.setSelection(weekLabels.size() > 2 ? 1 : 0);
        weekGallery.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // view is the selected gallery item. Every recorded label is reset to the normal
                // color first, and then only this item's text view is highlighted.
                TextView textView = (TextView) view.findViewById(R.id.text);

                for (int i = 0; i < weekViews.size(); i++) {
                    if (weekViews.get(i) != null) {
                        weekViews.get(i).setTextColor(getResources().getColor(R.color.bluck_bg));
                    }
                }

                textView.setTextColor(getResources().getColor(R.color.total_bg));

                // first entry is the current week, last entry the whole term
                if (position == 0) {
                    // A new task is needed on each selection because an AsyncTask instance can be
                    // executed only once.
                    new RankTask().execute(new Integer[]{2, 0});
                } else if (position == weekLabels.size() - 1) {
                    new RankTask().execute(new Integer[]{1, 0});
                } else {
                    // Example: with three server weeks the labels are [first, w1, w2, w3, last].
                    // Position 2 sends {0,2}, so the week number is the gallery position, one more
                    // than its index in the server's array, while position 4 is the last and sends
                    // {1,0}.
                    new RankTask().execute(new Integer[]{0, position});
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The adapter reads rankList directly, so it starts empty and is replaced with a new one
        // after each successful parse.
        listView.setAdapter(new RankAdapter());


    }

    /**
     * Fetches the week list off the main thread. It hands the outcome back through a handler
     * created here on the main thread, since loadWeeks is called from onCreate and views may only
     * be touched there.
     */
    public void loadWeeks() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only message 1 (weeks loaded) has an effect; 0 (no weeks) and -1 (empty response
                // or parse error) leave the gallery empty. A new adapter makes the gallery read
                // the filled weekLabels.
                if (msg.what == 1) {
                    weekGallery.setAdapter(new WeekAdapter());
                }
            }
        };
        new Thread() {
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId + "");
                map.put("token", token);
                String json = HttpUtils.request("/getWeeks.html", map);
                Log.d("json,weak", json);

                if (!json.equals("")) {
                    try {
                        JSONObject object = new JSONObject(json);
                        // The cast needs status to be a JSON string; a numeric status throws
                        // ClassCastException, which the catch turns into message -1. A status
                        // other than "200" sends no message at all.
                        String status = (String) object.get("status");
                        if (status.equals("200")) {
                            JSONArray jsonArray = (JSONArray) object.get("info");
                            if (jsonArray.length() > 0) {
                                // For n server weeks this yields n+2 labels, because the fixed
                                // first label is added before index 0 and the fixed last label
                                // after index n-1. With n = 3, weekLabels holds 5 entries.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    if (i == 0) {
                                        weekLabels.add("本周");
                                    }
                                    weekLabels.add(jsonArray.getString(i));
                                    if (i == jsonArray.length() - 1) {
                                        weekLabels.add("本学期");
                                    }
                                }
                                handler.sendEmptyMessage(1);
                            } else {
                                handler.sendEmptyMessage(0);
                            }
                        }
                    } catch (Exception e) {
                        handler.sendEmptyMessage(-1);
                    }
                } else {
                    handler.sendEmptyMessage(-1);
                }


            }
        }.start();
    }

    /**
     * Raw AsyncTask: params arrive as Object[] and the result as Object, so callers must pass an
     * Integer[] array for the cast in doInBackground to succeed.
     */
    private class RankTask extends AsyncTask {

        /**
         * Created when the task is constructed, on the main thread inside the selection listener,
         * so its messages are handled there. The message content is ignored, and the layout is
         * always redrawn from myRank.
         */
        Handler rankHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Cleared here even though drawScoreStars clears again, so the branch that hides
                // the layout also drops the old icons.
                weakScoreLayout.removeAllViews();
                if (myRank > 0) {

                    weakScoreLayout.setVisibility(View.VISIBLE);
                    weakNoDataView.setVisibility(View.GONE);
                    drawScoreStars(myRank, weakScoreLayout);
                } else {
                    weakNoDataView.setVisibility(View.VISIBLE);
                    weakScoreLayout.setVisibility(View.GONE);

                }

            }
        };

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread. Only the network call happens here; parsing waits for
            // onPostExecute on the main thread.
            return requestRank((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            parseRank((String) result);
        }

        /**
         * Week 0 leaves out "week" and term 2 leaves out "term". So {2,0} sends neither, {1,0}
         * sends term=1, and {0,3} sends term=0 and week=3. classId is the saved class of the
         * student.
         */
        protected String requestRank(Integer... params) {
            String json = "";
            int term = params[0];
            int week = params[1];
            Map<String, String> map = new HashMap<String, String>();
            map.put("userId", userId + "");
            map.put("token", token);
            map.put("classId", classId + "");
            if (week != 0) {
                map.put("week", week + "");
            }
            if (term != 2) {
                map.put("term", term + "");
            }
            json = HttpUtils.request("/getRank.html", map);
            Log.d("json,rank", json + "---" + term + "--" + week);
            return json;
        }

        /**
         * Non-JSON input or a missing field is logged and shows the no-data view. A status other
         * than "200" changes nothing.
         */
        protected void parseRank(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.getString("status");
                if (status.equals("200")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("info");
                    // Cleared only after the status and "info" checks pass, so a non-200 status
                    // keeps the previous ranking.
                    rankList.clear();
                    myRank = 0;
                    if (jsonArray.length() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        noDataView.setVisibility(View.GONE);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            StudentRank studentRank = StudentRank.fromJson(jsonArray.getJSONObject(i));
                            // Matched by name. When several entries share it, the last one wins;
                            // with no match, myRank stays 0.
                            if (studentRank.studentName.equals(studentName)) {
                                myRank = studentRank.score;
                            }
                            rankList.add(studentRank);

                        }
                        // Posted rather than run directly, so the score icons are drawn after
                        // parseRank returns, using the myRank just computed from this response.
                        rankHandler.sendEmptyMessage(1);
                        // A new adapter is set so the list re-reads the refilled rankList.
                        listView.setAdapter(new RankAdapter());
                    } else {
                        myRank = 0;
                        rankHandler.sendEmptyMessage(1);

                        listView.setVisibility(View.GONE);
                        noDataView.setVisibility(View.VISIBLE);
                    }
                }

            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
                myRank = 0;
                rankHandler.sendEmptyMessage(1);
                listView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Adapter over rankList. Each row shows the rank, name, score and score icons, and rows are
     * recycled through RankViewHolder.
     */
    class RankAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rankList.size();
        }

        @Override
        public Object getItem(int position) {
            return rankList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final StudentRank studentRank = rankList.get(position);
            RankViewHolder viewHolder = null;
            // A recycled row already holds its views in its tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                viewHolder = new RankViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.evalute_classrank_item, null);

                viewHolder.nameView = (TextView) convertView.findViewById(R.id.student_name);
                viewHolder.scoreView = (TextView) convertView.findViewById(R.id.evalute_score);
                viewHolder.scoreLayout = (LinearLayout) convertView.findViewById(R.id.score_ll);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RankViewHolder) convertView.getTag();
            }
            viewHolder.nameView.setText(studentRank.rank + ". " + studentRank.studentName + " : ");
            viewHolder.scoreView.setText(studentRank.score + "分");
            // drawScoreStars clears the layout first. This matters because a recycled row still
            // holds the previous student's icons.
            drawScoreStars(studentRank.score, viewHolder.scoreLayout);

            return convertView;
        }
    }

    /**
     * Caches the three views of a rank row so recycled rows skip findViewById.
     */
    class RankViewHolder {
        private TextView nameView;
        private TextView scoreView;
        private LinearLayout scoreLayout;
    }

    // one large icon per 125 points, a medium one per 25, a small one per 5
    public void drawScoreStars(int score, LinearLayout linearLayout) {

        // Removing old views first keeps icons from piling up when a row or the score layout is
        // redrawn. Example: 87 gives 0 large (87/125), 3 medium (87/25) and 2 small (12/5) icons,
        // leaving 2 points undrawn. Java integer division truncates toward zero, so a negative
        // score yields negative counts and no icons.
        linearLayout.removeAllViews();
        int noe = score / 125;
        int towe = (score % 125) / 25;
        int thre = ((score % 125) % 25) / 5;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The same params object is set on each icon, giving each a 4-pixel margin on every side.
        layoutParams.setMargins(4, 4, 4, 4);
        for (int i = 0; i < noe; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(R.drawable.evaluate_score_noe);
            imageView.setLayoutParams(layoutParams);

            linearLayout.addView(imageView);
        }
        for (int i = 0; i < towe; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(R.drawable.evaluate_score_towe);
            imageView.setLayoutParams(layoutParams);

            linearLayout.addView(imageView);
        }
        for (int i = 0; i < thre; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(R.drawable.evaluate_score_three);
            imageView.setLayoutParams(layoutParams);

            linearLayout.addView(imageView);
        }
    }

    /**
     * Every getView call inflates a new item and records its text view in weekViews at its
     * position, so the selection listener can recolor it.
     */
    public class WeekAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return weekLabels.size();
        }

        @Override
        public Object getItem(int position) {
            return weekLabels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new item is inflated on every call and convertView is ignored, so each call also
            // refreshes the weekViews entry for its position.
            View itemView = getLayoutInflater().inflate(R.layout.smallclass_top_item, null);
            TextView titleView = (TextView) itemView.findViewById(R.id.text);
            titleView.setText(weekLabels.get(position));
            ((TextView) itemView.findViewById(R.id.line)).setBackgroundResource(R.color.writer);
            // Pads with nulls so that set() below never runs past the end of the list when
            // positions are bound out of order; the selection listener skips these nulls.
            while (weekViews.size() <= position) {
                weekViews.add(null);
            }
            weekViews.set(position, titleView);
            return itemView;
        }
    }
}
