/*
 * A ScrollView whose single child can be dragged past the top or bottom edge with resistance and
 * springs back on release. The child's laid-out bounds are recorded after each layout as its rest
 * position. dispatchTouchEvent checks edge state at touch-down and shifts the child by 30% of the
 * finger movement while dragging from an edge. On lift or cancel it restores the recorded bounds
 * with a 300 ms animation. Every event still goes on to normal ScrollView handling.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    private static final String TAG = "ElasticScrollView";
    private static final float DAMPING_FACTOR = 0.3f;
    private static final int ANIMATION_DURATION = 300;

    private View child;
    private Rect originalRect = new Rect();
    private float startY;
    private boolean canPullDown = false;
    private boolean canPullUp = false;
    private boolean isMoved = false;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Only a child present when inflation finishes is captured; without one, every touch takes
        // the plain ScrollView path.
        if (getChildCount() > 0) {
            child = getChildAt(0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (child != null) {
            originalRect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (child == null) {
            return super.dispatchTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Edge state is judged at touch-down, and the drag start point is taken at the
                // same time.
                canPullDown = isAtTop();
                canPullUp = isAtBottom();
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!canPullDown && !canPullUp) {
                    // While not at an edge, each move refreshes the start point and flags, so a
                    // drag that scrolls into an edge starts stretching from where the edge was
                    // reached.
                    startY = ev.getY();
                    canPullDown = isAtTop();
                    canPullUp = isAtBottom();
                    break;
                }
                    int moveY = (int) (ev.getY() - startY);
                // Stretching applies when pulling down at the top, up at the bottom, or either way
                // when both flags hold, as with content shorter than the view; a 100 px pull moves
                // the child 30 px.
                boolean condition = (canPullDown && moveY > 0) || (canPullUp && moveY < 0) || (canPullUp && canPullDown);
                if (condition) {
                    moveY = (int) (moveY * DAMPING_FACTOR);
                    child.layout(originalRect.left, originalRect.top + moveY, originalRect.right, originalRect.bottom + moveY);
                    isMoved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isMoved) {
                    // The animation takes the child's current top and its recorded top as Y
                    // values; the child is then laid out back at the recorded bounds at once and
                    // the flags are cleared.
                    TranslateAnimation animation = new TranslateAnimation(0, 0, child.getTop(), originalRect.top);
                    animation.setDuration(ANIMATION_DURATION);
                    child.startAnimation(animation);
                    child.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
                    canPullDown = canPullUp = isMoved = false;
                }
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    private boolean isAtTop() {
        // True at scroll 0 and whenever the child is shorter than the visible height plus the
        // scroll offset.
        return getScrollY() == 0 || child.getHeight() < getHeight() + getScrollY();
    }

    private boolean isAtBottom() {
        // True once the visible window reaches the child's end, e.g. a 1000 px child in a 600 px
        // view scrolled to 400.
        return child.getHeight() <= getHeight() + getScrollY();
    }
}
