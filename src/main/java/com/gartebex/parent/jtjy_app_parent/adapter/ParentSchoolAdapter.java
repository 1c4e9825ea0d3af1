/*
 * Shows parent-school articles as rows with a title rendered from HTML, a creation time, a read
 * count and an image loaded by image key through the application's shared image loader. Tapping a
 * row opens NewsTrend_ItemActivity with the article's id, detail URL, altFive as the list type,
 * the raw title, its comments and its video.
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

public class ParentSchoolAdapter extends BaseAdapter{
    private Activity activity;
    /**
     * Kept by reference; rows follow the caller's list after notifyDataSetChanged.
     */
    private List<SchoolNews> items;

    public ParentSchoolAdapter(List<SchoolNews> items, Activity activity){
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i) ;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        final SchoolNews item = items.get(i);
        if (null == convertView){
            convertView = activity.getLayoutInflater().inflate(R.layout.parent_school_item,null);
        }
        TextView title = (TextView) convertView.findViewById(R.id.parentschool_tital);
        TextView time = (TextView) convertView.findViewById(R.id.parentschool_time);
        TextView readNum = (TextView) convertView.findViewById(R.id.parentschool_readnum);
        ImageView image = (ImageView) convertView.findViewById(R.id.parentschool_image);

        time.setText(item.getCreateTime());
        // The tags are rendered as styles here, but the click below passes the title string
        // unchanged.
        title.setText(Html.fromHtml(item.getTitle()));
        readNum.setText(""+item.getReadCount());
        // Loads by image key into the recycled view on each bind, so the image matches the current
        // row.
        ExampleApplication.getImageLoader().display(item.getImgKey(), image);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity,NewsTrend_ItemActivity.class);
                intent.putExtra("id",item.getId());
                intent.putExtra("detailUrl",item.getDetailUrl());
                // altFive marks this list.
                intent.putExtra("type", AppConstants.altFive);
                // Sends the raw title, so any HTML tags are passed on; for example "<b>Hi</b>"
                // arrives as "<b>Hi</b>".
                intent.putExtra("title", item.getTitle());
                // The item's comments are passed under the "evaluate" key.
                intent.putExtra("evaluate", item.getCommentsPojos());
                intent.putExtra("video",item.getVideo());
                activity.startActivity(intent);
            }
        });
        return convertView;
    }
}
