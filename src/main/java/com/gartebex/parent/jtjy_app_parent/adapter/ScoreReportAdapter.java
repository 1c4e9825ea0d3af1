/*
 * Lists score reports. Each row shows the title, send date, class and grade ranks, the student's
 * name from preferences, and a nested grid of per-course scores backed by a new ScoreItemAdapter.
 * Rows are reused when convertView is supplied. Every field is rewritten and a new grid adapter is
 * set on each bind, so no part of an earlier report carries over.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyView.MyGridView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.CourseScore;
import com.gartebex.parent.jtjy_app_parent.model.ScoreReport;

import java.util.List;

public class ScoreReportAdapter extends BaseAdapter {

    private Activity activity;
    private List<ScoreReport> reports;
    private ScoreItemAdapter gridAdapter;

    public ScoreReportAdapter(List<ScoreReport> reports, Activity activity) {
        this.activity = activity;
        this.reports = reports;
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScoreReport report = reports.get(position);
        List<CourseScore> scores = report.getScores();
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.score_report_item, null);
        }
        TextView tital = (TextView) convertView.findViewById(R.id.tital);
        MyGridView gridView = (MyGridView) convertView.findViewById(R.id.listview);
        TextView time = (TextView) convertView.findViewById(R.id.time);
        TextView class_rank = (TextView) convertView.findViewById(R.id.class_rank);
        TextView groud_rank = (TextView) convertView.findViewById(R.id.groud_rank);
        TextView student_name = (TextView) convertView.findViewById(R.id.student_name);
        // Reads the "news" preferences file; the "userName" value, empty when absent, is the same
        // for every row.
        SharedPreferences spf = activity.getSharedPreferences("news", activity.MODE_PRIVATE);
        student_name.setText(spf.getString("userName", ""));
        tital.setText(report.getTitle());
        Log.d("json",spf.getString("userName",""));
        // Takes the first ten characters, splits them on '-' and rejoins the first three parts;
        // "1234-56-78 09:00" shows as "1234-56-78". A string shorter than ten characters throws
        // StringIndexOutOfBoundsException, and fewer than two dashes in that prefix makes split[2]
        // throw ArrayIndexOutOfBoundsException.
        String[] split = report.getSendTime().substring(0, 10).split("-");
        time.setText(split[0]+"-"+split[1]+"-"+split[2]);
        // Adding "" turns the ranks into strings, so setText takes text rather than treating an
        // int as a resource id.
        class_rank.setText(report.getClassesRand()+"");
        groud_rank.setText(report.getGradeRand()+"");
        // A fresh ScoreItemAdapter on every bind makes a reused row's grid show this report's
        // scores.
        gridView.setAdapter(new ScoreItemAdapter(scores, activity));
        return convertView;
    }
}
