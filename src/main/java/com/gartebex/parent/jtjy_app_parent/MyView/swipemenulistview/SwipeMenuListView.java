/*
 * Wraps any ListAdapter so that each row becomes a Row: the adapter's view plus a strip of buttons
 * built from the SwipeMenuCreator. Horizontal drags then move that row sideways.
 * dispatchTouchEvent finds the touched Row on down and closes any other open row. Once a move
 * passes the touch slop and is more horizontal than vertical, it cancels the list's own handling
 * and sets the row's offset itself. On release the row snaps open if more than half the menu
 * shows, otherwise closed, and openRow records it. A button tap reports the position, menu and
 * item index to the listener, then closes the row.
 */
package com.gartebex.parent.jtjy_app_parent.MyView.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/** A ListView whose rows slide left to show a menu of buttons made by the SwipeMenuCreator. */
public class SwipeMenuListView extends ListView {
    /**
     * Receives the adapter position of the row, that row's menu, and the index of the tapped item
     * in the order it was added.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator creator;
    private OnMenuItemClickListener menuListener;
    /**
     * touchRow is the Row under the current gesture's down point, or null; openRow is the row left
     * showing its menu, or null.
     */
    private Row touchRow, openRow;
    private float downX, downY;
    /**
     * startOffset is touchRow's offset at down, so a drag continues from where the row was: open
     * at 200, dragged 50 px right gives 200 - 50 = 150.
     */
    private int startOffset;
    /**
     * True once the current gesture has been taken over as a row drag; from then on the list sees
     * only the cancel until the gesture ends.
     */
    private boolean swiping;
    private final int touchSlop;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.creator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter passes through unwrapped, so clearing the list still works.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                // Off any row pointToPosition yields -1, so the child index is out of range and
                // getChildAt gives null; header or footer views are not Rows, so touchRow stays
                // null.
                View v = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
                touchRow = v instanceof Row ? (Row) v : null;
                // Touching anywhere except the open row closes it, while touching the open row
                // keeps it so it can be dragged shut.
                if (openRow != null && openRow != touchRow) {
                    openRow.setOffset(0);
                    openRow = null;
                }
                startOffset = touchRow == null ? 0 : touchRow.offset;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A swipe starts only on a Row whose menu has measured width, after the finger
                // passes the slop horizontally and moves more sideways than up or down.
                if (!swiping && touchRow != null && touchRow.menuWidth() > 0
                        && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    // A copy of the event, turned into ACTION_CANCEL, stops the list's scroll or
                    // press on the row; the copy is recycled afterwards.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    touchRow.setOffset(startOffset - (int) dx);
                    // Returning without calling super keeps the list from scrolling during the
                    // drag.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // Snap rule: with a 200 px menu, offset 101 opens fully to 200 and offset 100
                    // closes to 0.
                    boolean open = touchRow.offset > touchRow.menuWidth() / 2;
                    touchRow.setOffset(open ? touchRow.menuWidth() : 0);
                    openRow = open ? touchRow : null;
                    return true;
                }
                break;
        }
        // Every event not taken as a swipe goes to the ListView unchanged.
        return super.dispatchTouchEvent(ev);
    }

    /** One list row: the adapter's view, with the menu laid out beyond its right edge. */
    private class Row extends ViewGroup {
        final View content;
        final LinearLayout menuView;
        /**
         * position is the adapter position last bound by MenuAdapter; offset is how many pixels
         * the content is shifted left, kept between 0 and menuWidth.
         */
        int position, offset;

        Row(View content, final SwipeMenu menu) {
            super(content.getContext());
            this.content = content;
            addView(content);
            menuView = new LinearLayout(getContext());
            // Makes one centred TextView per item, in menu order, each as wide as item.width and
            // as tall as the row.
            for (int i = 0; i < menu.items.size(); i++) {
                SwipeMenuItem item = menu.items.get(i);
                TextView button = new TextView(getContext());
                button.setGravity(Gravity.CENTER);
                button.setBackgroundDrawable(item.background);
                button.setText(item.title);
                button.setTextSize(item.titleSize);
                button.setTextColor(item.titleColor);
                button.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is read at tap time, so a recycled row reports the position it
                        // is currently bound to.
                        if (menuListener != null) menuListener.onMenuItemClick(position, menu, index);
                        setOffset(0);
                        openRow = null;
                    }
                });
                menuView.addView(button, new LinearLayout.LayoutParams(item.width, LinearLayout.LayoutParams.MATCH_PARENT));
            }
            addView(menuView);
        }

        /**
         * This is the sum of the button widths from the last measure, and 0 before the first
         * measure.
         */
        int menuWidth() {
            return menuView.getMeasuredWidth();
        }

        void setOffset(int offset) {
            // Clamps the offset into range: with a 200 px menu, 250 becomes 200 and -30 becomes 0.
            // requestLayout makes onLayout apply the new shift.
            this.offset = Math.max(0, Math.min(offset, menuWidth()));
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutParams lp = content.getLayoutParams();
            // The content's height is exact if its LayoutParams give a positive height; otherwise
            // it is unspecified, so the content takes its natural height.
            int h = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
            int height = content.getMeasuredHeight();
            // The menu takes its natural width but the content's exact height, so the buttons fill
            // the row vertically.
            menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = r - l;
            // The content moves left by offset and the menu sits right after it: for w = 720 and
            // offset 200, the content spans -200 to 520 and the menu spans 520 to 720.
            content.layout(-offset, 0, w - offset, content.getMeasuredHeight());
            menuView.layout(w - offset, 0, w - offset + menuView.getMeasuredWidth(), menuView.getMeasuredHeight());
        }
    }

    /**
     * Forwards counts, ids, view types and observers to the inner adapter, so notifyDataSetChanged
     * on the inner adapter reaches the list directly.
     */
    private class MenuAdapter extends BaseAdapter {
        final ListAdapter inner;

        MenuAdapter(ListAdapter inner) {
            this.inner = inner;
        }

        @Override
        public int getCount() {
            return inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return inner.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return inner.getItemId(position);
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a recycled Row is reused, and its inner content is offered to the inner adapter
            // as that adapter's convertView.
            Row old = convertView instanceof Row ? (Row) convertView : null;
            View content = inner.getView(position, old == null ? null : old.content, parent);
            Row row = old;
            // A new Row, and a new menu from the creator, is built only when there is no recycled
            // Row or the inner adapter returned a different view.
            if (row == null || row.content != content) {
                // A view can have only one parent, and addView throws if the content is still
                // attached, so it is detached first.
                if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
                SwipeMenu menu = new SwipeMenu();
                // With no creator the menu stays empty, its width measures 0, and swipes never
                // start.
                if (creator != null) creator.create(menu);
                row = new Row(content, menu);
            }
            row.position = position;
            // A bound row is always shown closed, so a reused row stops being the open one.
            if (row == openRow) openRow = null;
            row.setOffset(0);
            return row;
        }
    }
}
