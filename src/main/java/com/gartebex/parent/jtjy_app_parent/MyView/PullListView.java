/*
 * Tells the pull-to-refresh layout when the list is scrolled fully to either end, so a drag there
 * pulls instead of scrolling.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.Pullable;

/** A ListView for PullToRefreshLayout: pull down at the top, pull up at the bottom. */
public class PullListView extends ListView implements Pullable {
    public PullListView(Context context) {
        super(context);
    }

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canPullDown() {
        // An empty list allows pulling both ways.
        if (getCount() == 0) return true;
        View first = getChildAt(0);
        // The first visible row must be the adapter's first, with its top not cut off above the
        // list.
        return getFirstVisiblePosition() == 0 && first != null && first.getTop() >= 0;
    }

    @Override
    public boolean canPullUp() {
        if (getCount() == 0) return true;
        if (getLastVisiblePosition() != getCount() - 1) return false;
        View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
        // The last visible row must be the final item, with its bottom inside the list's measured
        // height.
        return last != null && last.getBottom() <= getMeasuredHeight();
    }
}
