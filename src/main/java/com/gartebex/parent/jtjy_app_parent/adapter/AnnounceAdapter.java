/*
 * Backs a list of system-notice rows, one per Bulletin in the supplied list. getView reuses
 * recycled rows through a view holder kept in each row's tag. It loads the bulletin image through
 * the application's image loader and shows the summary under a fixed "系统通知" title. It also sets a
 * click listener that picks one of three detail screens by the bulletin's message type and passes
 * the message id as the "id" extra.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.FoundItemActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.SmailClassItemActivity;
import com.gartebex.parent.jtjy_app_parent.SyclClassItemActivity;
import com.gartebex.parent.jtjy_app_parent.model.Bulletin;

import java.util.List;

public class AnnounceAdapter extends BaseAdapter {
    /**
     * Used both to inflate rows and to start the detail activities.
     */
    private Activity activity;
    private List<Bulletin> items;
    private int type;

    public AnnounceAdapter(List<Bulletin> items, Activity activity, int type) {
        this.activity = activity;
        this.items = items;
        this.type=type;
    }

    @Override
    public int getCount() {
        // Counts from the caller's list itself, since the constructor keeps that reference rather
        // than a copy.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id, so ids do not stay with a bulletin when the list is
        // reordered or changed.
        return i;
    }

    @Override

    public View getView(int position, View convertView, ViewGroup parent) {
        final Bulletin bulletin = items.get(position);
        AnnounceViewHolder viewHolder;  //1创建一个Viewholder对象
        if (convertView == null) {  //2如果convertview等于空
            viewHolder = new AnnounceViewHolder(); //3创建一个新的viewholder
            // Inflated with a null parent, so the layout params on the XML root are not applied
            // against the list.
            convertView = activity.getLayoutInflater().inflate(R.layout.news_system_announce, null);//4.获得一个新的convertview
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.news_item_trends_item_tital);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.news_item_trends_item_time);
            viewHolder.bodyView = (TextView) convertView
                    .findViewById(R.id.news_item_trends_item_body);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.news_item_image);
            viewHolder.insertView = (TextView) convertView.findViewById(R.id.insert);
            convertView.setTag(viewHolder); //7.把当前的viewholder对象放入这个convertview中
        } else {
            viewHolder = (AnnounceViewHolder) convertView.getTag(); //8.如果不为空则直接取出缓存的viewholder
        }
        // Runs for fresh and recycled rows alike, so each row's image view is aimed at the current
        // bulletin's URL.
        ExampleApplication.getImageLoader().display(bulletin.getImgUrl(), viewHolder.imageView);
        viewHolder.bodyView.setText(bulletin.getSummary());
        // The title is the same fixed text for every bulletin; the time and insert views are
        // looked up but not filled here.
        viewHolder.titleView.setText("系统通知");

        // A new listener is set on every bind and captures the final bulletin, so a recycled row
        // opens the bulletin now bound to it, not an earlier one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Message type 0 opens FoundItemActivity, 1 opens SyclClassItemActivity and 2
                // opens SmailClassItemActivity; any other value leaves the click with no effect.
                switch (bulletin.getMsgType()) {
                    case 0:
                        // 发现活动详情
                        Intent found = new Intent(activity, FoundItemActivity.class);
                        found.putExtra("id", bulletin.getMsgId());
                        activity.startActivity(found);
                        break;
                    case 1:
                        Intent syckItem = new Intent(activity, SyclClassItemActivity.class);
                        syckItem.putExtra("id", bulletin.getMsgId());
                        activity.startActivity(syckItem);
                        break;
                    case 2:
                        Intent smailItem = new Intent(activity, SmailClassItemActivity.class);
                        smailItem.putExtra("id", bulletin.getMsgId());
                        activity.startActivity(smailItem);
                        break;
                    default:
                        break;
                }
            }
        });
        return convertView;
    }


    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    class AnnounceViewHolder {
        private ImageView imageView;
        private TextView titleView;
        private TextView bodyView;
        private TextView timeView;
        private TextView insertView;
    }
}
