/*
 * Builds a column of fixed-height rows with offset blank rows on each side of the items, and sizes
 * itself to show 2×offset+1 rows, so scrolling to selected×itemHeight puts the selected item in
 * the middle. After a touch ends, settle polls the scroll position until it stops and snaps to the
 * nearest row. select clamps that row, scrolls to it, highlights it and reports it. setOffset must
 * come before setItems, which builds the rows from it.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** A vertical picker: offset empty rows above and below, the middle row is the selection. */
public class WheelView extends ScrollView {
    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private final LinearLayout column;
    private final List<String> items = new ArrayList<String>();
    private int offset = 1, selected, itemHeight;
    private OnWheelViewListener listener;
    private final Runnable settle = new Runnable() {
        // -1 means no reading yet, so the first poll always waits another 50 ms.
        int lastY = -1;

        @Override
        public void run() {
            int y = getScrollY();
            if (y != lastY) {
                lastY = y;
                postDelayed(this, 50);
                return;
            }
            lastY = -1;
            // Snaps to the nearest row: y 130 with 80 px rows gives round(1.625), item 2.
            select(Math.round((float) y / itemHeight), true);
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
        addView(column);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setItems(List<String> list) {
        items.clear();
        items.addAll(list);
        column.removeAllViews();
        for (int i = 0; i < offset; i++) column.addView(row(""));
        for (String s : items) column.addView(row(s));
        for (int i = 0; i < offset; i++) column.addView(row(""));
        highlight();
    }

    /**
     * Moves the selection without notifying the listener.
     */
    public void setSeletion(int position) {
        select(position, false);
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to exactly the visible rows, e.g. three rows for offset 1.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Restarting the poll on release also waits out any fling that follows.
            removeCallbacks(settle);
            postDelayed(settle, 50);
        }
        return super.onTouchEvent(ev);
    }

    private void select(int index, boolean notify) {
        if (items.isEmpty()) return;
        selected = Math.max(0, Math.min(index, items.size() - 1));
        final int y = selected * itemHeight;
        // Posted, so the scroll runs after work already queued on the view, such as layout from
        // setItems.
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(0, y);
            }
        });
        highlight();
        // The listener's index counts the blank rows: with offset 1 the first item is reported as
        // 1.
        if (notify && listener != null) listener.onSelected(selected + offset, items.get(selected));
    }

    private void highlight() {
        for (int i = 0; i < column.getChildCount(); i++)
            ((TextView) column.getChildAt(i)).setTextColor(i == selected + offset ? Color.BLACK : Color.GRAY);
    }

    private TextView row(String text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextSize(18);
        tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        return tv;
    }
}
