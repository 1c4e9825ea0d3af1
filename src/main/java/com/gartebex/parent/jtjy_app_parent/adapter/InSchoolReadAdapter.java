/*
 * Binds a list of MessageSummary items (read notices, per the class comment) to rows that show
 * each item's title and time. A ViewHolder caches the row's child views in the row tag, so
 * recycled rows skip the lookups.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.MessageSummary;

import java.util.List;

/**
 *   已读公告
 */
public class InSchoolReadAdapter extends BaseAdapter {
    private Activity activity;
    private List<MessageSummary> messages;
    public InSchoolReadAdapter(Activity activity,List<MessageSummary> messages){
        this.activity=activity;
        this.messages = messages;
    }
    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // The adapter keeps a direct reference to the caller's list, so getCount and this lookup
        // always see its current contents.
        final MessageSummary message = messages.get(position);
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = activity.getLayoutInflater().inflate(R.layout.teacher_inschool_readitem, null);
            holder.bodyView = (TextView) view.findViewById(R.id.body);
            holder.timeView = (TextView) view.findViewById(R.id.time);
            holder.typeView = (TextView) view.findViewById(R.id.type);
            // The else branch below depends on every row made here carrying this ViewHolder as its
            // tag.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The title field goes into the view with id body, not into a title view.
        holder.bodyView.setText(message.title);
        holder.timeView.setText(message.time);
        return view;
    }


    /**
     * Non-static inner class that holds one row's child views between binds.
     */
    class ViewHolder {
        private TextView titleView;
        private TextView bodyView;
        private TextView timeView;
        private TextView typeView;
    }
}
