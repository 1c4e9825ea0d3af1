/*
 * Wraps a header view and a content view and lets the user drag the content down to refresh or up
 * to load more. Each layout offsets both children by the pull distance. dispatchTouchEvent turns
 * finger movement into pullDistance or pullUpDistance, damping it more as the pull grows, and
 * moves through the state constants as the pull crosses its limit. On release a RefreshTimer ticks
 * every 5 ms, and updateHandler retracts the pull, stopping near the limit while a refresh or load
 * runs. refreshFinished then shows the result and lets the pull retract to zero.
 */
package com.gartebex.parent.jtjy_app_parent.MyView.pullableview;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;

import java.util.Timer;
import java.util.TimerTask;

public class PullToRefreshLayout extends RelativeLayout {
    public static final String TAG = "PullToRefreshLayout";
    // 初始状态
    public static final int STATE_NORMAL = 0;
    // 释放刷新状态
    public static final int STATE_RELEASE_TO_REFRESH = 1;
    // 正在刷新状态
    public static final int STATE_REFRESHING = 2;
    // 释放加载状态
    public static final int STATE_RELEASE_TO_LOAD = 3;
    // Loading状态
    public static final int STATE_LOADING = 4;
    // done状态
    public static final int STATE_DONE = 5;
    /**
     * Values for refreshFinished; any value other than RESULT_SUCCEED is shown as failure.
     */
    public static final int RESULT_SUCCEED = 0;
    public static final int RESULT_FAIL = 1;
    // 当前状态
    private int state = STATE_NORMAL;
    // 多点触控时为-1,用于忽略这次移动
    private int touchState;
    // 顶部刷新视图
    private View headView;
    // 内容视图
    private View contentView;
    // 头部视图中的控件
    private View pullIconView;
    private TextView stateTextView;
    private View refreshingIconView;
    private View stateIconView;
    /**
     * Downward pull in pixels, zero or positive. pullUpDistance below is its mirror, zero or
     * negative, and the children are offset by the sum of the two.
     */
    public float pullDistance = 0;
    private float pullUpDistance = 0;
    private float downY, lastY;
    /**
     * Replaced on the first layout by the height of the header's first child; loadLimit keeps its
     * 200 px.
     */
    private float refreshLimit = 200;
    private float loadLimit = 200;
    /**
     * Pixels retracted per timer tick, recomputed on every tick from the current pull.
     */
    public float moveSpeed = 8;
    private RotateAnimation rotateLoading;
    private RotateAnimation rotateReverse;
    private OnRefreshListener refreshListener;
    private boolean hasInit = false;
    /**
     * Divides finger movement into pull; it is recomputed on each move, so the pull stiffens as it
     * grows.
     */
    private float damping = 2;
    private RefreshTimer refreshTimer;
    /**
     * Per-gesture flags, both reset on ACTION_DOWN. Crossing zero in one direction turns that
     * direction off and opens the other.
     */
    private boolean canPullDown = true;
    private boolean canPullUp = true;
    private Context context;
    /**
     * True while the user drags during a refresh or load; it skips the pin at the limit, so the
     * header may retract past it.
     */
    private boolean holding = false;
    /**
     * Created without a looper, so messages are handled on the thread that builds the view. This
     * lets the timer's background ticks update the pull and the layout on that thread.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The speed grows with the pull: with a measured height of 1000 and a total pull of
            // 500, tan(pi/4) is 1 and the speed is 8 + 5 = 13 px per tick.
            moveSpeed = (float) (8 + 5 * Math.tan(Math.PI / 2 / getMeasuredHeight()
                    * (pullDistance + Math.abs(pullUpDistance))));
            if (!holding) {
                // Once a running refresh or load has retracted to its limit, the distance is set
                // back to the limit and the timer stops. The header then stays near the limit
                // until the timer is started again.
                if (state == STATE_REFRESHING && pullDistance <= refreshLimit) {
                    pullDistance = refreshLimit;
                    refreshTimer.cancelTask();
                } else if (state == STATE_LOADING && -pullUpDistance <= loadLimit) {
                    pullUpDistance = -loadLimit;
                    refreshTimer.cancelTask();
                }
            }
            // Only one direction moves per tick, downward pull first.
            if (pullDistance > 0)
                pullDistance -= moveSpeed;
            else if (pullUpDistance < 0)
                pullUpDistance = pullUpDistance + moveSpeed;
            // Overshoot past zero is clamped. A finished pull returns to STATE_NORMAL, but a
            // running refresh or load keeps its state.
            if (pullDistance < 0) {
                pullDistance = 0;
                pullIconView.clearAnimation();
                if (state != STATE_REFRESHING && state != STATE_LOADING)
                    changeState(STATE_NORMAL);
                refreshTimer.cancelTask();
                requestLayout();
            }
            if (pullUpDistance > 0) {
                pullUpDistance = 0;
                if (state != STATE_REFRESHING && state != STATE_LOADING)
                    changeState(STATE_NORMAL);
                refreshTimer.cancelTask();
                requestLayout();
            }
            Log.d("handle", "handle");
            requestLayout();
            // With no pull left, the timer stops.
            if (pullDistance + Math.abs(pullUpDistance) == 0) {
                refreshTimer.cancelTask();
            }
        }
    };

    public PullToRefreshLayout(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 执行自动加载操作
     */
    public void autoLoad() {
        // Jumps straight to the load limit and starts loading. Like changeState, it needs the
        // header views that are set up on the first layout.
        pullUpDistance = -loadLimit;
        requestLayout();
        changeState(STATE_LOADING);
        if (refreshListener != null)
            refreshListener.onLoadMore(this);
    }

    /**
     * 自动执行下拉刷新
     */
    public void autoRefresh() {
        // Animates the header down in 20 ms steps on a background task, then starts a refresh as
        // if the user had released past the limit.
        new RefreshTask().execute(20);
    }

    /**
     * 下拉刷新和加载完成之后重新设置状态的方法
     *
     */
    public void refreshFinished(int refreshResult) {
        // Before the first layout the head is not set up and no refresh is shown: nothing to end.
        if (!hasInit) return;
        refreshingIconView.clearAnimation();
        refreshingIconView.setVisibility(View.GONE);
        switch (refreshResult) {
            case RESULT_SUCCEED:
                // 刷新或加载成功
                stateIconView.setVisibility(View.VISIBLE);
                stateTextView.setText(R.string.refresh_succeed);
                stateIconView.setBackgroundResource(R.drawable.refresh_succeed);
                break;
            case RESULT_FAIL:
            default:
                // 刷新或加载失败
                stateIconView.setVisibility(View.VISIBLE);
                stateTextView.setText(R.string.refresh_fail);
                stateIconView.setBackgroundResource(R.drawable.refresh_failed);
                break;
        }
        // If the header is still pulled down, the result stays visible for one second before
        // STATE_DONE and retraction. This Handler belongs to the calling thread, which must have a
        // Looper.
        if (pullDistance > 0) {
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    changeState(STATE_DONE);
                    startTimer();
                }
            }.sendEmptyMessageDelayed(0, 1000);
        } else {
            changeState(STATE_DONE);
            startTimer();
        }
    }

    /**
     * 不限制上拉或下拉
     */
    private void resetFlags() {
        canPullDown = true;
        canPullUp = true;
    }
    public interface OnRefreshListener {
        /**
         * 刷新操作回调
         */
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new finger halts any retraction, so the header stays under it.
                downY = ev.getY();
                lastY = downY;
                refreshTimer.cancelTask();
                touchState = 0;
                resetFlags();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // A second finger going down or up makes the next move only update lastY, so the
                // jump between pointers is not added to the pull.
                touchState = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == 0) {
                    // An existing pull keeps moving even if the content can no longer scroll. A
                    // new pull starts only when the content, which must implement Pullable, allows
                    // it and no load is running.
                    if ((pullDistance > 0)
                            || (((Pullable) contentView).canPullDown() && canPullDown
                            && state != STATE_LOADING)) {
                        pullDistance += (ev.getY() - lastY) / damping;
                        // Pushing back past zero ends the downward pull for this gesture and lets
                        // the same gesture continue upward.
                        if (pullDistance < 0) {
                            pullDistance = 0;
                            canPullDown = false;
                            canPullUp = true;
                        }
                        // The pull never exceeds the layout's measured height.
                        if (pullDistance > getMeasuredHeight())
                            pullDistance = getMeasuredHeight();
                        if (state == STATE_REFRESHING) {
                            holding = true;
                        }
                    } else if ((pullUpDistance < 0)
                            || (((Pullable) contentView).canPullUp() && canPullUp
                            && state != STATE_REFRESHING)) {
                        // The upward pull mirrors the downward one, with pullUpDistance at 0 or
                        // less.
                        pullUpDistance += (ev.getY() - lastY) / damping;
                        // Pushing back past zero ends the upward pull and lets the gesture turn
                        // downward.
                        if (pullUpDistance > 0) {
                            pullUpDistance = 0;
                            canPullDown = true;
                            canPullUp = false;
                        }
                        if (pullUpDistance < -getMeasuredHeight())
                            pullUpDistance = -getMeasuredHeight();
                        if (state == STATE_LOADING) {
                            holding = true;
                        }
                    } else
                        resetFlags();
                } else
                    touchState = 0;
                lastY = ev.getY();
                // Damping is 2 at rest and 4 at half the height (tan(pi/4) = 1), so finger travel
                // counts for less the further the pull goes.
                damping = (float) (Math
                        .tan(Math.PI / 2 / getMeasuredHeight() * (pullDistance + Math.abs(pullUpDistance))) * 2 + 2);
                if (pullDistance > 0 || pullUpDistance < 0)
                    requestLayout();
                // Crossing the limit flips between STATE_NORMAL and the release state; dragging
                // back under the limit also clears STATE_DONE.
                if (pullDistance > 0) {
                    if (pullDistance <= refreshLimit
                            && (state == STATE_RELEASE_TO_REFRESH || state == STATE_DONE))
                        changeState(STATE_NORMAL);
                    if (pullDistance >= refreshLimit && state == STATE_NORMAL) {
                        changeState(STATE_RELEASE_TO_REFRESH);
                    }
                } else if (pullUpDistance < 0) {
                    if (-pullUpDistance <= loadLimit
                            && (state == STATE_RELEASE_TO_LOAD || state == STATE_DONE))
                        changeState(STATE_NORMAL);
                    if (-pullUpDistance >= loadLimit && state == STATE_NORMAL) {
                        changeState(STATE_RELEASE_TO_LOAD);
                    }
                }
                // 拉动距离足够大时取消子控件的事件
                if (pullDistance + Math.abs(pullUpDistance) > 8)
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                break;
            case MotionEvent.ACTION_UP:
                // Releasing past a limit clears holding, so the retraction pins at that limit. A
                // release below the limit keeps holding, and the pull retracts fully.
                if (pullDistance > refreshLimit || -pullUpDistance > loadLimit)
                    holding = false;
                // Only a release in a release state starts the refresh or load, and the listener
                // runs synchronously here.
                if (state == STATE_RELEASE_TO_REFRESH) {
                    changeState(STATE_REFRESHING);
                    // 刷新操作
                    if (refreshListener != null)
                        refreshListener.onRefresh(this);
                } else if (state == STATE_RELEASE_TO_LOAD) {
                    changeState(STATE_LOADING);
                    // 加载操作
                    if (refreshListener != null)
                        refreshListener.onLoadMore(this);
                }
                // Every release starts the retraction timer.
                startTimer();
                break;
        }
        // Children still get the event, possibly turned into ACTION_CANCEL, but returning true
        // keeps this layout receiving the whole gesture.
        super.dispatchTouchEvent(ev);
        return true;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    private void init(Context context) {
        this.context = context;
        // The timer posts to updateHandler; both rotations use a linear interpolator for a steady
        // spin.
        refreshTimer = new RefreshTimer(updateHandler);
        rotateReverse = (RotateAnimation) AnimationUtils
                .loadAnimation(context, R.anim.reverse_anim);
        rotateLoading = (RotateAnimation) AnimationUtils.loadAnimation(context,
                R.anim.rotating);
        LinearInterpolator lir = new LinearInterpolator();
        rotateReverse.setInterpolator(lir);
        rotateLoading.setInterpolator(lir);
    }

    /**
     * 开始计时器
     */
    private void startTimer() {
        // Ticks every 5 ms, starting at once and replacing any running task.
        refreshTimer.schedule(5);
    }

    /**
     * Only the first three states change the header views; the load and done states just record
     * the state.
     */
    private void changeState(int to) {
        state = to;
        switch (state) {
            case STATE_NORMAL:
                stateIconView.setVisibility(View.GONE);
                stateTextView.setText(R.string.pull_to_refresh);
                pullIconView.clearAnimation();
                pullIconView.setVisibility(View.VISIBLE);
                break;
            case STATE_RELEASE_TO_REFRESH:
                stateTextView.setText(R.string.release_to_refresh);
                pullIconView.startAnimation(rotateReverse);
                break;
            case STATE_REFRESHING:
                pullIconView.clearAnimation();
                refreshingIconView.setVisibility(View.VISIBLE);
                pullIconView.setVisibility(View.INVISIBLE);
                refreshingIconView.startAnimation(rotateLoading);
                stateTextView.setText(R.string.refreshing);
                break;
            default:
        }
    }

    private void initViews() {
        pullIconView = headView.findViewById(R.id.pull_icon);
        stateTextView = (TextView) headView
                .findViewById(R.id.state_tv);
        refreshingIconView = headView
                .findViewById(R.id.refreshing_icon);
        stateIconView = headView.findViewById(R.id.state_iv);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d("Test", "Test");
        if (!hasInit) {
            // The first child is the header and the second is the content; the layout needs both.
            headView = getChildAt(0);
            contentView = getChildAt(1);
            hasInit = true;
            initViews();
            refreshLimit = ((ViewGroup) headView).getChildAt(0)
                    .getMeasuredHeight() * 1;
        }
        // The header sits directly above the content, its bottom at the offset. With an offset of
        // 150 and a header 300 high, the header spans -150 to 150 and the content starts at 150.
        headView.layout(0, (int) (pullDistance + pullUpDistance)
                - headView.getMeasuredHeight(), headView.getMeasuredWidth(),
                (int) (pullDistance + pullUpDistance));
        contentView.layout(0, (int) (pullDistance + pullUpDistance),
                contentView.getMeasuredWidth(), (int) (pullDistance
                        + pullUpDistance)
                        + contentView.getMeasuredHeight());
    }

    /**
     * One Timer thread drives at most one task at a time, and each tick sends an empty message to
     * the handler.
     */
    class RefreshTimer {
        private Handler handler;
        private TimerHandlerTask task;
        private Timer timer;

        public RefreshTimer(Handler handler) {
            this.handler = handler;
            timer = new Timer();
        }

        public void cancelTask() {
            if (task != null) {
                task.cancel();
                task = null;
            }
        }

        public void schedule(long period) {
            if (task != null) {
                task.cancel();
                task = null;
            }
            task = new TimerHandlerTask(handler);
            timer.schedule(task, 0, period);
        }

        class TimerHandlerTask extends TimerTask {
            private Handler handler;

            public TimerHandlerTask(Handler handler) {
                this.handler = handler;
            }

            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                msg.sendToTarget();
            }
        }
    }

    private class RefreshTask extends AsyncTask<Integer, Float, String> {

        @Override
        protected String doInBackground(Integer... params) {
            return simulatePull(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onPullFinished(result);
        }

        @Override
        protected void onProgressUpdate(Float... pull) {
            onPullProgress(pull);
        }

        protected String simulatePull(Integer... params) {
            // Runs on a background thread and paces the steps until refreshLimit is reached.
            // pullDistance itself is raised on the main thread.
            float pulled = pullDistance;
            // Starting from rest, with refreshLimit 200 and moveSpeed 8, this takes 25 steps,
            // about half a second at 20 ms each.
            while (pulled < 1.0f * refreshLimit) {
                float step = moveSpeed;
                pulled += step;
                publishProgress(step);
                try {
                    Thread.sleep(params[0]);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Runs on the main thread after the last step; the timer then retracts the pull toward the
         * refresh limit.
         */
        protected void onPullFinished(String result) {
            changeState(STATE_REFRESHING);
            if (refreshListener != null)
                refreshListener.onRefresh(PullToRefreshLayout.this);
            startTimer();
        }

        protected void onPullProgress(Float... pull) {
            // Past the limit the state shows release-to-refresh, matching a manual pull.
            pullDistance += pull[0];
            if (pullDistance > refreshLimit) {
                changeState(STATE_RELEASE_TO_REFRESH);
            }
            requestLayout();
        }
    }
}
