/*
 * Shows each course score as a grid cell holding the course name, the score text and a ScoreView
 * built from the parsed score. Every call inflates a new cell and adds a new ScoreView sized from
 * the screen width, so nothing is carried between cells. getItem returns null and getItemId
 * returns 0 for every position.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyTool.DensityUtil;
import com.gartebex.parent.jtjy_app_parent.MyView.ScoreView;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.CourseScore;

import java.util.List;

public class ScoreItemAdapter  extends BaseAdapter {

    private Activity activity;
    private List<CourseScore> scores;

    public ScoreItemAdapter(List<CourseScore> scores,Activity activity) {
        this.activity = activity;
        this.scores = scores;
    }

    @Override
    public int getCount() {
        return scores.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        CourseScore score = scores.get(i);
        // A new cell on every call means the ScoreView added below is never stacked onto an older
        // one.
        View view = activity.getLayoutInflater().inflate(R.layout.score_report_item_lvitem, null);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView score2 = (TextView) view.findViewById(R.id.score);
        LinearLayout score_ll = (LinearLayout) view.findViewById(R.id.scoreview_ll);
        // The full display width in pixels, read again for each cell.
        int width = activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        // With a width of 1080 and dip2px(12f) returning 36, the size argument is (1080 - 216) / 3
        // = 288; the parsed score must be numeric or NumberFormatException is thrown here.
        ScoreView scoreView = new ScoreView(activity,
                (width - DensityUtil.dip2px(activity, 12f) * 6) / 3, Integer.parseInt(score.getScore()), DensityUtil.dip2px(activity, 8f));
        // The layout box uses five margins instead of six: (1080 - 180) / 3 = 300 pixels square
        // for the same numbers.
        scoreView.setLayoutParams(new LinearLayout.LayoutParams((width-DensityUtil.dip2px(activity,12f)*5)/3,(width-DensityUtil.dip2px(activity,12f)*5)/3));
        score_ll.addView(scoreView);
        name.setText(score.getCourseName());
        // The raw score string is shown as text, while the parsed int above feeds the ScoreView.
        score2.setText(score.getScore());
        return view;
    }
}
