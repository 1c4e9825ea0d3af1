/*
 * Shows one student's evaluations for a chosen month, with the month's score drawn as icons.
 * onCreate reads the user, token, name and head image from the "news" preferences. initData then
 * fixes the current month and starts an EvaluateLoadTask before initViews builds a twelve-entry
 * month banner. The task requests that month, parses the response into per-day groups in evaluates
 * and into the score field, and signals a handler that shows either the list or the no-data image.
 * Tapping a month rewrites selectedMonth and monthParam and starts a new task, so these fields,
 * evaluates and score are the state every part shares.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.adapter.HomeworkEvaluateAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Evaluation;
import com.gartebex.parent.jtjy_app_parent.model.DayEvaluations;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonSchoolEvaluaterFreeActivity extends Activity {

    private RecyclerView bannerList;
    private ListView listView;
    private TextView backButton;
    private TextView nameView;
    private TextView classView;
    private ImageView noDataImage;
    private TextView scoreView;
    private LinearLayout scoreLayout;


    /**
     * Captured once in initData. Its year labels the banner and prefixes every month parameter, so
     * all twelve months belong to the year the screen was opened in.
     */
    private Calendar calendar;
    /**
     * One entry per day returned for the selected month; it is replaced only after a whole
     * response has parsed.
     */
    private List<DayEvaluations> evaluates;
    private BannerAdapter bannerAdapter;
    private EvaluateAdapter evaluateAdapter;

    private int classId;
    private int userId;
    private String headImage;
    private String studentName;
    private String gradeName;
    private String token;
    /**
     * Month from 1 to 12 that the banner shows as selected and that monthParam is built from.
     */
    private int selectedMonth;
    private int selectedYear;
    /**
     * Monthly score as the server's string, kept as text so that a value containing "-" can be
     * shown without being parsed.
     */
    private String score;
    /**
     * Value of the request's month parameter, rebuilt whenever selectedMonth changes.
     */
    private String monthParam;

    private int defaultTerm = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_schoolevaluate_free);
        SharedPreferences sp = getSharedPreferences("news", Context.MODE_PRIVATE);

        headImage = sp.getString("headimage", "");
        // The fallback is the field's current value, which is 0 on a fresh activity.
        userId = sp.getInt("userId", userId);
        token = sp.getString("token", "");
        studentName = sp.getString("name", "");
        // initData starts the first load before initViews runs. This order works because
        // onPostExecute is delivered on the main thread only after onCreate has returned, by which
        // time the views exist.
        initData();

        initViews();
    }

    private void initData() {
        evaluates = new ArrayList<>();
        calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1.
        selectedMonth = calendar.get(Calendar.MONTH) + 1;
        // month parameter in the form yyyy-MM
        monthParam = calendar.get(Calendar.YEAR) + "-" + (selectedMonth > 9 ? selectedMonth : "0" + selectedMonth);
        // An empty Integer[] is enough because the task reads its inputs from fields; the array
        // type keeps the cast in doInBackground valid.
        new EvaluateLoadTask().execute(new Integer[0]);
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.go_back);
        bannerList = (RecyclerView) findViewById(R.id.bannerview);
        listView = (ListView) findViewById(R.id.student_listview);
        classView = (TextView) findViewById(R.id.student_class);
        nameView = (TextView) findViewById(R.id.student_name);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        scoreView = (TextView) findViewById(R.id.student_score);
        noDataImage = (ImageView) findViewById(R.id.nodata);

        nameView.setText(studentName);

        scoreLayout = (LinearLayout) findViewById(R.id.score_ll);

        // Lays out the twelve month items in one horizontal row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        bannerList.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        bannerList.setItemAnimator(new DefaultItemAnimator());
        bannerAdapter = new BannerAdapter();
        bannerList.setAdapter(bannerAdapter);
    }

    /**
     * Raw AsyncTask whose request reads userId, token and monthParam when it runs, so the month
     * sent is the one in effect when doInBackground starts.
     */
    private class EvaluateLoadTask extends AsyncTask {

        /**
         * Created with the task on the main thread, so all view changes happen there. Message 1
         * shows the list and score, message 0 shows the no-data image, and any other message is
         * ignored.
         */
        Handler evaluateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    listView.setVisibility(View.VISIBLE);
                    noDataImage.setVisibility(View.GONE);
                    // A new adapter each time makes the list re-read evaluates after its contents
                    // were replaced.
                    evaluateAdapter = new EvaluateAdapter();
                    listView.setAdapter(evaluateAdapter);
                    scoreView.setText(score + "分");
                    // A score containing "-", such as a negative number, clears the icons instead
                    // of drawing them.
                    if (!score.contains("-")) {
                        drawScoreStars(Integer.parseInt(score), scoreLayout);
                    } else {
                        scoreLayout.removeAllViews();
                    }

                }
                if (msg.what == 0) {
                    listView.setVisibility(View.GONE);
                    noDataImage.setVisibility(View.VISIBLE);
                }
            }
        };

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs the network request on a worker thread; parsing waits for onPostExecute on the
            // main thread.
            return requestEvaluations((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            parseEvaluations((String) result);
        }

        protected String requestEvaluations(Integer... params) {
            String json = "";
            Map<String, String> map = new HashMap<String, String>();
            map.put("userId", userId + "");
            map.put("token", token);
            map.put("month", monthParam);
            json = HttpUtils.request("/getSynthesizeEvaluation.html", map);
            Log.d("json,schoolevaluate", json + "-" + userId);
            return json;
        }

        protected void parseEvaluations(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.getString("status");
                // Status "0" carries a message string in info, which is shown as a toast while the
                // list stays as it was. Every other status is treated as success, and info must
                // then be an object.
                if (status.equals("0")) {
                    String info = (String) jsonObject.get("info");
                    Toast.makeText(PersonSchoolEvaluaterFreeActivity.this, info, Toast.LENGTH_SHORT).show();
                } else {
                    // A missing "info" object or field jumps to the catch below. Days parsed
                    // before the failure are discarded, and no handler message is sent.
                    JSONObject infoObject = jsonObject.getJSONObject("info");
                    // score is read before the array is checked, so an empty month still updates
                    // this field.
                    score = infoObject.getString("score");
                    List<Evaluation> evaluationList;
                    Evaluation evaluation;
                    DayEvaluations dayEvaluations;
                    // Days are built into this local list and copied into evaluates only after the
                    // whole array has parsed.
                    List<DayEvaluations> parsed = new ArrayList<>();
                    JSONArray jsonArray = infoObject.getJSONArray("stuEvaluations");
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            dayEvaluations = new DayEvaluations();
                            // times is kept as text and shown unchanged as the day row's header.
                            dayEvaluations.setDayTime(object.getString("times"));
                            JSONArray details = object.getJSONArray("evaluationDetails");
                            evaluationList = new ArrayList<>();
                            for (int j = 0; j < details.length(); j++) {
                                JSONObject json = (JSONObject) details.get(j);
                                evaluation = new Evaluation();
                                // homework comments are type 1, all others type 2
                                if (json.getString("commentType").contains("作业")) {
                                    evaluation.setType(1);
                                } else {
                                    evaluation.setType(2);
                                }
                                evaluation.setCourseName(json.getString("courseName"));
                                evaluation.setHomeworkType(json.getInt("type"));
                                evaluation.setScore(json.getString("score"));
                                evaluation.setTime(json.getString("createTime"));
                                evaluation.setContent(json.getString("content"));
                                evaluation.setHomeworkId(json.getInt("homeworkId"));
                                evaluation.setTeacherName(json.getString("teacherName"));
                                evaluationList.add(evaluation);
                            }

                            dayEvaluations.setEvaluations(evaluationList);
                            parsed.add(dayEvaluations);
                        }
                        // Clear and addAll keep the same list object that the current adapter
                        // reads, and the adapter is notified only after that.
                        evaluates.clear();
                        evaluates.addAll(parsed);
                        if (evaluateAdapter != null) {
                            evaluateAdapter.notifyDataSetChanged();
                        }
                        evaluateHandler.sendEmptyMessage(1);
                    } else {
                        // An empty stuEvaluations array leaves evaluates unchanged but hides the
                        // list behind the no-data image.
                        evaluateHandler.sendEmptyMessage(0);
                    }
                }

            } catch (Exception e) {
                // Parse failures are only logged; the screen keeps whatever it showed before.
                Log.d("eeeeee", e.toString());
            }

            super.onPostExecute(result);
        }
    }


    // one large icon per 125 points, a medium one per 25, a small one per 5
    public void drawScoreStars(int score, LinearLayout linearLayout) {

        // Cleared first, as a reload for another month draws its own icons. A score of 130 gives 1
        // large, 0 medium and 1 small icon, and 0 points are left undrawn.
        linearLayout.removeAllViews();
        // Counts use integer division, so a negative score gives negative counts and none of the
        // loops runs.
        int noe = score / 125;
        int towe = (score % 125) / 25;
        int thre = ((score % 125) % 25) / 5;
        // The same params object is set on each icon, giving each a 4-pixel margin on every side.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
     * Adapter with one row per day in evaluates. Each row holds a nested ListView of that day's
     * evaluations.
     */
    class EvaluateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return evaluates.size();
        }

        @Override
        public Object getItem(int position) {
            return evaluates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final DayEvaluations evaluations = evaluates.get(position);
            ItemViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ItemViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.person_evaluate_item, null);
                viewHolder.itemListView = (ListView) convertView.findViewById(R.id.listview);
                viewHolder.dayView = (TextView) convertView.findViewById(R.id.daytime);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            viewHolder.dayView.setText(evaluations.getDayTime());
            // A new nested adapter is built on every bind; otherwise a recycled row would keep
            // showing the previous day's entries.
            HomeworkEvaluateAdapter evaluateAdapter = new HomeworkEvaluateAdapter(evaluations.getEvaluations(), PersonSchoolEvaluaterFreeActivity.this, classId);
            viewHolder.itemListView.setAdapter(evaluateAdapter);

            return convertView;
        }
    }

    /**
     * Caches a day row's header and nested list so recycled rows skip findViewById.
     */
    class ItemViewHolder {
        private TextView dayView;
        private ListView itemListView;
    }


    /**
     * Adapter for the twelve-month strip; positions 0 to 11 map to months 1 to 12.
     */
    class BannerAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindMonth((MonthViewHolder) holder, position);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMonthHolder(parent, viewType);
        }

        public MonthViewHolder createMonthHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the layout params on the item layout's root are not
            // applied.
            View v = getLayoutInflater().inflate(R.layout.activity_evaluatefree_history_banner_item, null);
            MonthViewHolder holder = new MonthViewHolder(v);
            return holder;
        }

        public void bindMonth(final MonthViewHolder holder, final int position) {

            // Position 0 is month 1; the text after the number is a fixed label.
            holder.monthView.setText((position + 1) + "月");
            holder.yearView.setText(calendar.get(Calendar.YEAR) + "");
            // the year is only shown under the selected month
            if (position != selectedMonth - 1) {
                holder.yearView.setVisibility(View.GONE);
            } else {
                holder.yearView.setVisibility(View.VISIBLE);
            }
            // The listener captures this bind's position, and rebinding a recycled holder replaces
            // the listener, so a tap refers to the month the holder currently shows.
            holder.monthView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedMonth = position + 1;
                    // Rebinding all items moves the visible year label to the newly selected
                    // month.
                    bannerAdapter.notifyDataSetChanged();
                    // Same yyyy-MM format as in initData: month 3 becomes -03 and month 11 stays
                    // -11.
                    monthParam = calendar.get(Calendar.YEAR) + "-" + (selectedMonth > 9 ? selectedMonth : "0" + selectedMonth);
                    // Tapping the month that is already selected reloads it as well.
                    new EvaluateLoadTask().execute(new Integer[0]);
                }
            });


        }

        @Override
        public int getItemCount() {
            // Fixed at twelve months, regardless of the data loaded.
            return 12;
        }

        /**
         * Holds a month item's month and year text views.
         */
        class MonthViewHolder extends RecyclerView.ViewHolder {
            TextView monthView;
            TextView yearView;

            public MonthViewHolder(View itemView) {
                super(itemView);
                monthView = (TextView) itemView.findViewById(R.id.history_month);
                yearView = (TextView) itemView.findViewById(R.id.history_year);

            }
        }
    }
}
