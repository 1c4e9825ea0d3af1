/*
 * Shows school news items as rows with a time, a title rendered from HTML, a read count and an
 * image loaded through the application's shared image loader. Tapping a row opens
 * NewsTrend_ItemActivity with the item's id, detail URL, altFour as the list type, the plain
 * title, its evaluations and its video.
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
import com.gartebex.parent.jtjy_app_parent.model.SchoolTtend;

import java.util.List;

public class NewsTrendAdapter extends BaseAdapter {

    /**
     * Kept by reference, so any change the caller makes to the list appears after
     * notifyDataSetChanged.
     */
    private List<SchoolTtend> items;
    private Activity activity;

    public NewsTrendAdapter(List<SchoolTtend> items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int postition, View convertView, ViewGroup parent) {
        final SchoolTtend item = items.get(postition);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.news_trend_item, null);

        }
        TextView time = (TextView) convertView.findViewById(R.id.news_trend_time);
        final TextView body = (TextView) convertView.findViewById(R.id.news_trend_body);
        TextView readNum = (TextView) convertView.findViewById(R.id.news_trend_readnum);
        ImageView image = (ImageView) convertView.findViewById(R.id.news_trend_image);

        time.setText(item.getTime());
        // Html.fromHtml turns tags into styled text; for example "<b>Hi</b>" displays as a bold
        // "Hi".
        body.setText(Html.fromHtml(item.getTitle()));
        readNum.setText("" + item.getReadCount());
        // Loads the image into the recycled ImageView for each bind, so a reused row shows the
        // current item's image.
        ExampleApplication.getImageLoader().display(item.getIamge(), image);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, NewsTrend_ItemActivity.class);
                intent.putExtra("id", item.getId());
                intent.putExtra("detailUrl", item.getDetailUrl());
                intent.putExtra("type", AppConstants.altFour);
                // Takes the shown text rather than the raw title, so toString drops the styling
                // and the screen gets "Hi", not "<b>Hi</b>".
                intent.putExtra("title", body.getText().toString());
                intent.putExtra("evaluate", item.getEvaluates());
                intent.putExtra("video", item.getVideo());
                activity.startActivity(intent);
            }
        });

        return convertView;
    }

}
