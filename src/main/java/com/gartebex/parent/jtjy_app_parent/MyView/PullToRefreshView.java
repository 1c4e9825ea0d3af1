/*
 * Stacks a header, the one child from XML and a footer vertically. Both bars are moved only by
 * changing the header's top margin, which starts at minus the bar height so the header is hidden.
 * A drag past the touch slop toward an end the child can't scroll further is intercepted and moves
 * the margin by half the finger distance. Releasing past the threshold sets refreshing, which
 * blocks touches until the caller calls onHeaderRefreshComplete or onFooterRefreshComplete.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;

/**
 * Wraps one scrolling child (list, grid or scroll view) with a header shown by pulling down at the
 * top and a footer shown by pulling up at the bottom; releasing past either starts its listener.
 */
public class PullToRefreshView extends LinearLayout {
    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    private static final int IDLE = 0, PULL_DOWN = 1, PULL_UP = 2;
    private final TextView header, footer;
    private final int barHeight, touchSlop;
    private View content;
    private int mode = IDLE, margin;
    private boolean refreshing;
    private float downY, lastY;
    private OnHeaderRefreshListener headerListener;
    private OnFooterRefreshListener footerListener;

    public PullToRefreshView(Context context) {
        this(context, null);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Bars are 50 dp tall, e.g. 100 px at density 2.
        barHeight = (int) (50 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = bar(R.string.pull_to_refresh);
        footer = bar(R.string.xw_ptr_pull_up_to_load);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, barHeight);
        lp.topMargin = margin = -barHeight;
        addView(header, 0, lp);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The constructor added the header before inflation appended the XML children, so the
        // first XML child sits at index 1 and the footer goes last.
        content = getChildAt(1);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        headerListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        footerListener = listener;
    }

    public void onHeaderRefreshComplete() {
        reset();
    }

    public void onFooterRefreshComplete() {
        reset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing or without content, nothing is intercepted and touches go straight to
        // the child.
        if (refreshing || content == null) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downY = ev.getY();
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && startPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While refreshing, all touches here are consumed.
        if (refreshing || content == null) return true;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == IDLE && !startPull(ev)) break;
                // The margin follows half the finger movement since the last event. With 100 px
                // bars, a 200 px pull from rest moves it from -100 to 0 and shows the whole
                // header.
                int m = margin + (int) ((ev.getY() - lastY) / 2);
                lastY = ev.getY();
                // Pulling down keeps the margin between -bar and +bar. Pulling up keeps it between
                // -3 bars and -bar, which shifts the column up to uncover the footer.
                setMargin(mode == PULL_DOWN ? Math.max(-barHeight, Math.min(m, barHeight))
                        : Math.min(-barHeight, Math.max(m, -3 * barHeight)));
                if (mode == PULL_DOWN) header.setText(margin >= 0 ? R.string.release_to_refresh : R.string.pull_to_refresh);
                else footer.setText(margin <= -2 * barHeight ? R.string.xw_ptr_release_to_load : R.string.xw_ptr_pull_up_to_load);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release past the threshold starts that side's refresh and pins the bar in
                // view; anything short snaps back through reset.
                if (mode == PULL_DOWN && margin >= 0) {
                    refreshing = true;
                    setMargin(0);
                    header.setText(R.string.refreshing);
                    if (headerListener != null) headerListener.onHeaderRefresh(this);
                } else if (mode == PULL_UP && margin <= -2 * barHeight) {
                    // Reached at -2 bars, when the footer is fully in view. footerListener is
                    // non-null here because startPull only enters PULL_UP when it is set.
                    refreshing = true;
                    setMargin(-2 * barHeight);
                    footer.setText(R.string.xw_ptr_loading);
                    footerListener.onFooterRefresh(this);
                } else reset();
                break;
        }
        return true;
    }

    private boolean startPull(MotionEvent ev) {
        float dy = ev.getY() - downY;
        // canScrollVertically(-1) false means the child is at its top, and (1) false means it is
        // at its bottom.
        if (dy > touchSlop && !content.canScrollVertically(-1)) mode = PULL_DOWN;
        else if (dy < -touchSlop && footerListener != null && !content.canScrollVertically(1)) mode = PULL_UP;
        else return false;
        // lastY starts here so the first move after the pull begins adds nothing to the margin.
        lastY = ev.getY();
        return true;
    }

    private void reset() {
        refreshing = false;
        mode = IDLE;
        setMargin(-barHeight);
        header.setText(R.string.pull_to_refresh);
        footer.setText(R.string.xw_ptr_pull_up_to_load);
    }

    private void setMargin(int m) {
        margin = m;
        LayoutParams lp = (LayoutParams) header.getLayoutParams();
        lp.topMargin = m;
        header.setLayoutParams(lp);
    }

    private TextView bar(int text) {
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        return tv;
    }
}
