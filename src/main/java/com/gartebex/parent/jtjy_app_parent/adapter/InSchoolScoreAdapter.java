/*
 * Binds MessageSummary items to score rows (per the class comment) using a ViewHolder. Each row
 * shows four values: the title in the body view, the time, a fixed label in the type view, and the
 * message type in the view with id tital. Lookups happen only when a row is first inflated. Later
 * binds reuse the holder stored in the row tag.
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
 *  我的成绩
 */
public class InSchoolScoreAdapter extends BaseAdapter {
    private Activity activity;
    private List<MessageSummary> messages;
    public InSchoolScoreAdapter(Activity activity,List<MessageSummary> messages){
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
        final MessageSummary message = messages.get(position);
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Uses the same item layout as the unread-notice adapter. That layout provides the
            // tital and type views this adapter fills in.
            view = activity.getLayoutInflater().inflate(R.layout.teacher_inschool_unreaditem, null);
            holder.bodyView = (TextView) view.findViewById(R.id.body);
            holder.timeView = (TextView) view.findViewById(R.id.time);
            holder.titleView = (TextView) view.findViewById(R.id.tital);
            holder.typeView = (TextView) view.findViewById(R.id.type);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Every text view is written on each bind, so a recycled row shows nothing left over from
        // the item it held before.
        holder.bodyView.setText(message.title);
        holder.timeView.setText(message.time);
        // Each row shows this same fixed label, whatever the message is.
        holder.typeView.setText("+0.0625分");
        holder.titleView.setText(message.messageType);
        return view;
    }


    /**
     * Non-static inner holder. The else branch in getView casts the row tag back to this type.
     */
    class ViewHolder {
        private TextView titleView;
        private TextView bodyView;
        private TextView timeView;
        private TextView typeView;
    }
}
