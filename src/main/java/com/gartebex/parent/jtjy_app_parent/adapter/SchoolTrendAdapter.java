/*
 * Lists school news items, recycling rows through a holder stored in the tag. Each bind renders
 * the title as HTML into the body view, sets the time and image, and attaches the same
 * detail-opening handler to both the whole row and its insert view. That handler starts
 * NewsTrend_ItemActivity with the trend's id, detail URL, title and evaluates, plus the constant
 * type AppConstants.altFour.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.NewsTrend_ItemActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.SchoolTtend;

import java.util.List;

public class SchoolTrendAdapter extends BaseAdapter {

    private Activity activity;
    private List<SchoolTtend> schoolTrends;
    private int type;

    public SchoolTrendAdapter(List<SchoolTtend> schoolTrends, Activity activity, int type) {
        this.activity = activity;
        this.schoolTrends = schoolTrends;
        this.type=type;
    }

    @Override
    public int getCount() {
        return schoolTrends.size();
    }

    @Override
    public Object getItem(int i) {
        return schoolTrends.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SchoolTtend trend = schoolTrends.get(position);
        SchoolTrendViewHolder viewHolder;
        if (convertView == null) {
            viewHolder=new SchoolTrendViewHolder();
            // Inflated with a null parent, so the layout params on the XML root are not applied
            // against the list.
            convertView = activity.getLayoutInflater().inflate(R.layout.news_school_trend, null);
            viewHolder.bodyView = (TextView) convertView.findViewById(R.id.news_item_trends_item_body);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.news_item_image);
            viewHolder.timeView= (TextView) convertView.findViewById(R.id.news_item_trends_item_time);
            viewHolder.insertView= (TextView) convertView.findViewById(R.id.insert);
            convertView.setTag(viewHolder);
        }else{
            // A recycled row brings its cached views, so the lookups are skipped.
            viewHolder= (SchoolTrendViewHolder) convertView.getTag();
        }
        // The title is parsed as HTML. If parsing throws, the error is swallowed and the plain title
        // (empty when missing) is shown instead, so a recycled row never keeps its earlier text.
        try {
            // Html.fromHtml applies tags and decodes entities; for example, "<b>Open</b> &amp;
            // fair" shows a bold "Open" followed by "& fair".
            Spanned spanned = Html.fromHtml(trend.getTitle());
            viewHolder.bodyView.setText(spanned);
        }catch (Exception e){
            viewHolder.bodyView.setText(trend.getTitle());
    }
        // The time string is shown exactly as delivered, with no formatting.
        viewHolder.timeView.setText(trend.getTime());
        // Called on every bind so a recycled row's image view is aimed at the current trend's
        // image.
        ExampleApplication.getImageLoader().display(trend.getIamge(),viewHolder.imageView);
        // Listeners are replaced on every bind and capture the final trend, so a recycled row
        // opens the item it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, NewsTrend_ItemActivity.class);
                intent.putExtra("id", trend.getId());
                intent.putExtra("detailUrl",trend.getDetailUrl());
                // Unlike the other extras, the type is the same constant for every row.
                intent.putExtra("type", AppConstants.altFour);
                intent.putExtra("title", trend.getTitle());
                intent.putExtra("evaluate",trend.getEvaluates());
                activity.startActivity(intent);
            }
        });
        // Setting a listener makes the insert view clickable, so it handles its own taps instead
        // of passing them to the row; it gets the same handler so both open the same screen.
        viewHolder.insertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, NewsTrend_ItemActivity.class);
                intent.putExtra("id", trend.getId());
                intent.putExtra("detailUrl",trend.getDetailUrl());
                intent.putExtra("type", AppConstants.altFour);
                intent.putExtra("title", trend.getTitle());
                intent.putExtra("evaluate",trend.getEvaluates());
                activity.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    class SchoolTrendViewHolder{
        private ImageView imageView;
        private TextView bodyView;
        private TextView timeView;
        private TextView insertView;
    }

}
