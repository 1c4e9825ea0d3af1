package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.MessageSummary;

import java.util.List;

/**
 * Adapter for message summary rows. It has no view holder, so the child views are looked up again
 * on every bind.
 */
public class NewsAdapter extends BaseAdapter {
    private Activity activity;
    private List<MessageSummary> newsList;

    public NewsAdapter(List<MessageSummary> newsList, Activity activity) {
        this.activity = activity;
        this.newsList = newsList;
    }

    @Override
    public int getCount() {
        return newsList.size();
    }

    @Override
    public Object getItem(int i) {
        return newsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MessageSummary news=newsList.get(position);
        // Rows are recycled, so each field below is written on every call to replace the previous
        // row's values.
        if (convertView==null){
            convertView=activity.getLayoutInflater().inflate(R.layout.news_item,null);
        }
        TextView newsTypeView=(TextView)convertView.findViewById(R.id.news_item_news_type);
        TextView newsTimeView=(TextView)convertView.findViewById(R.id.news_item_news_time);
        TextView newsComView=(TextView)convertView.findViewById(R.id.news_item_news_com);
        TextView newsMainView=(TextView)convertView.findViewById(R.id.news_item_news_main);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.news_item_image);
        TextView numberView= (TextView) convertView.findViewById(R.id.news_number);


        newsMainView.setText(news.title);
        newsComView.setText(news.sender);
        newsTimeView.setText(news.time);

        // messageType is only a fallback label. bindType overwrites it for every known typeIndex.
        newsTypeView.setText(news.messageType);

        // The badge shows only for a positive count. For zero or a negative count it is GONE,
        // which also frees its space.
        if (news.count>0){
            numberView.setVisibility(View.VISIBLE);
            numberView.setText(news.count+"");
        }else {
            numberView.setVisibility(View.GONE);
        }

        // This must run after the texts above are set: known types replace the type label, and
        // type 8 clears the main text.
        bindType(imageView,news.typeIndex,newsTypeView,newsMainView);

        return convertView;
    }

    /**
     * Maps typeIndex to an icon and a label. The case order does not matter. Index 6 and unknown
     * values hit default, which sets no icon, so a recycled row keeps its previous image.
     */
    private void bindType(ImageView imageView,int type,TextView typeView,TextView mainView){
        switch (type){
            case 1:
                imageView.setImageResource(R.drawable.system_announce);
                typeView.setText("系统消息");
                break;
            case 2:
                imageView.setImageResource(R.drawable.school_trend);
                typeView.setText("校园动态");
                break;
            case 7:
                imageView.setImageResource(R.drawable.school_s);
                typeView.setText("在校评价");
                break;
            case 5:
                imageView.setImageResource(R.drawable.score_report_an);
                typeView.setText("成绩报告");
                break;
            case 3:
                imageView.setImageResource(R.drawable.school_announce_an);
                typeView.setText("学校公告");
                break;
            case 8:
                imageView.setImageResource(R.drawable.another_name);
                typeView.setText("关联账号");
                // Linked-account rows show no title.
                mainView.setText("");
                break;
            case 9:
                imageView.setImageResource(R.drawable.homework_announce);
                typeView.setText("作业通知");
                break;
            case 10:
                imageView.setImageResource(R.drawable.news_table);
                typeView.setText("统计");

                break;
            case 4:
                imageView.setImageResource(R.drawable.class_annouce);
                typeView.setText("班级通知");

                break;
            default:
                break;
        }
    }
}
