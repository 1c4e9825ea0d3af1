/*
 * Lists school news items for parents. Each row shows the title rendered from HTML, the creation
 * time, the read count and an image fetched through the application's shared image loader. Tapping
 * a row opens NewsTrend_ItemActivity with the item's id, detail URL, a fixed type constant, its
 * comments and its video. No holder is used: child views are looked up again on every bind.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.NewsTrend_ItemActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.SchoolNews;

import java.util.List;

/**
 *   家长校内动态
 */
public class ParentSchoolAdapter2 extends BaseAdapter{
    private Activity activity;
    private List<SchoolNews> news;
    public ParentSchoolAdapter2(List<SchoolNews> news, Activity activity){
        this.news = news;
        this.activity = activity;
    }
    @Override
    public int getCount() {
        return news.size();
    }

    @Override
    public Object getItem(int position) {
        return news.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
       // Declared final so the row click listener captures the news item for this position.
       final SchoolNews schoolNews = news.get(position);
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.parent_school_item, null);
        }
        TextView titleView = (TextView) view.findViewById(R.id.parentschool_tital);
        TextView timeView = (TextView) view.findViewById(R.id.parentschool_time);
        TextView readnumView = (TextView) view.findViewById(R.id.parentschool_readnum);
        ImageView imageView = (ImageView) view.findViewById(R.id.parentschool_image);

        timeView.setText(schoolNews.getCreateTime());
        // Html.fromHtml turns markup in the title into styled text instead of showing the tags.
        titleView.setText(Html.fromHtml(schoolNews.getTitle()));
        // Concatenating with "" passes text to setText. If the count is an int, passing it
        // directly would pick setText(int), which treats the number as a string resource id.
        readnumView.setText(schoolNews.getReadCount()+"");
        // The image is requested on every bind, so a recycled ImageView is pointed at the current
        // item's image key.
        ExampleApplication.getImageLoader().display(schoolNews.getImgKey(), imageView);
        // The listener is replaced on every bind so a recycled row opens the item it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, NewsTrend_ItemActivity.class);
                intent.putExtra("id", schoolNews.getId());
                intent.putExtra("detailUrl", schoolNews.getDetailUrl());
                // A fixed constant under "type" tells the detail screen which kind of item it is
                // showing.
                intent.putExtra("type", AppConstants.altFive);
                intent.putExtra("evaluate",schoolNews.getCommentsPojos());
                intent.putExtra("video",schoolNews.getVideo());
                activity.startActivity(intent);
            }
        });
        return view;
    }

}
