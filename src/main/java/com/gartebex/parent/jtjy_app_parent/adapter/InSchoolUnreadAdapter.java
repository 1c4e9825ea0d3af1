/*
 * Binds unread school notices (per the class comment), as MessageSummary items, to rows showing
 * title and time. It inflates the same item layout as the score adapter and caches child views in
 * a ViewHolder kept in the row tag.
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
 *  校内动态未读通知
 */
public class InSchoolUnreadAdapter extends BaseAdapter {
    private Activity activity;
    private List<MessageSummary> messages;
    public InSchoolUnreadAdapter(Activity activity,List<MessageSummary> messages){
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
        // Reads straight from the caller's list, so the list must not shrink between getCount and
        // this call.
        final MessageSummary message = messages.get(position);
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // The layout also holds tital and type views. This adapter never writes to them, so
            // they keep the text set in the layout.
            view = activity.getLayoutInflater().inflate(R.layout.teacher_inschool_unreaditem, null);
            holder.bodyView = (TextView) view.findViewById(R.id.body);
            holder.timeView = (TextView) view.findViewById(R.id.time);
            holder.titleView = (TextView) view.findViewById(R.id.tital);
            holder.typeView = (TextView) view.findViewById(R.id.type);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The item's title goes into the body view.
        holder.bodyView.setText(message.title);
        holder.timeView.setText(message.time);
        return view;
    }


    /**
     * Caches the four child views of one row so recycled rows skip findViewById.
     */
    class ViewHolder {
        private TextView titleView;
        private TextView bodyView;
        private TextView timeView;
        private TextView typeView;
    }
}
