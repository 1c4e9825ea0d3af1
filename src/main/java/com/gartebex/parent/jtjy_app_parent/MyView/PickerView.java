/*
 * A vertical picker that draws the selected string at the centre with its neighbours above and
 * below, fading with distance. Dragging shifts scrollOffset, and once the shift passes half a row
 * the list is rotated in place, so selectedIndex stays fixed while the content under it changes.
 * On release a Timer task ticks every 10 ms and posts to the handler, which steps the offset 2 px
 * toward zero and then reports the centred string. Nothing is drawn until onMeasure has run.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 滚动选择控件
 */
public class PickerView extends View {
    public static final String LOG_TAG = "PickerView";
    /**
     * Row pitch as a multiple of minTextSize. With the 50 px set in onMeasure, rows are 140 px
     * apart and a 70 px drag rotates the list.
     */
    public static final float ITEM_SPACE_RATIO = 2.8f;//间距
    public static final float STOP_THRESHOLD = 2f;//停止区域

    private List<String> items;//数据的集合
    private int selectedIndex;//选中的位置
    private float maxTextSize = 80;//最大字体
    private float minTextSize = 40;//最小字体
    private float maxAlpha = 255;//透明度
    private float minAlpha = 120;
    /**
     * The alpha byte here is zero, but every draw sets alpha explicitly afterwards.
     */
    private int textColor = 0x333333;//字体颜色

    private float scrollOffset = 0;//偏移量
    private Paint paint;//画笔
    private int measuredHeight;//整个控件的高度
    private int measuredWidth;//整个控件的宽度
    private boolean measured = false;//是否已经测量过
    private float lastTouchY;//y轴上一次触摸的位置
    private OnSelectListener listener;//回调接口
    private String selectedText = "";
    private Timer timer;
    private ScrollTask scrollTask;
    /**
     * Bound to the looper of the thread that constructs the view, so offset changes and redraws
     * happen there even though the Timer runs elsewhere.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Settles once within 2 px. Clearing scrollTask means the listener is notified only
            // once; ticks already queued then find it null and only redraw.
            if (Math.abs(scrollOffset) < STOP_THRESHOLD) {
                scrollOffset = 0;

                if (scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;

                    notifySelected();
                }
            } else {
                // Moves 2 px toward zero and keeps the sign: 7 goes 5, 3, 1, then settles to 0.
                scrollOffset = scrollOffset - scrollOffset / Math.abs(scrollOffset) * STOP_THRESHOLD;
            }

            invalidate();
        }
    };

    public PickerView(Context context) {
        super(context);
        init();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 设置监听
     */
    public void setOnSelectListener(OnSelectListener pickerViewListener) {
        listener = pickerViewListener;

    }

    /**
     * 通知监听者--已经选择了某项
     */
    private void notifySelected() {
        if (listener != null)
            listener.onSelect(items.get(selectedIndex));
    }

    /**
     * 设置数据
     */
    public void setData(List<String> itemsList) {
        // Keeps the caller's list, which drags then rotate in place. The start index is the
        // middle, e.g. 2 for five items. The list must be non-empty before a draw, because the
        // centre item is always read.
        items = itemsList;
        selectedIndex = itemsList.size() / 2;
        invalidate();
    }

    /**
     * Does not redraw, and the index must lie within the list.
     */
    public void setSelected(int position) {
        selectedIndex = position;
    }

    /**
     * 把第一个移到最后
     */
    private void moveFirstToEnd() {
        String first = items.get(0);
        items.remove(0);
        items.add(first);
    }

    /**
     * 把最后一个移到最前
     *
     */
    private void moveLastToStart() {
        String last = items.get(items.size() - 1);
        items.remove(items.size() - 1);
        items.add(0, last);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredHeight = getMeasuredHeight();
        measuredWidth = getMeasuredWidth();
        // Both sizes are fixed at 50, so only alpha changes with distance.
        maxTextSize = 50;
        minTextSize = maxTextSize;
        measured = true;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A cancelled Timer cannot take new tasks, so a fresh one is made when the view is
        // attached again after detaching.
        if (timer == null) {
            timer = new Timer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void init() {
        timer = new Timer();
        items = new ArrayList<>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(textColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (measured) {
            drawContent(canvas);
        }
    }

    /**
     * 绘制内容
     */
    private void drawContent(Canvas canvas) {
        Paint selectPaint = new Paint();
        // A quarter of the view height is the distance at which an item is fully faded. Height 400
        // gives 100, so an offset of 50 yields scale 0.75 and alpha (int)(135*0.75+120) = 221.
        float scale = computeScale(measuredHeight / 4.0f, scrollOffset);
        float size = (maxTextSize - minTextSize) * scale + minTextSize;
        paint.setTextSize(size);
        paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));

        // 计算开始y的位置
        float x = (float) (measuredWidth / 2.0);
        float y = (float) (measuredHeight / 2.0 + scrollOffset);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        // Moves from the text centre to the baseline by half of top (negative) plus bottom, so
        // glyphs are centred on y.
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
        canvas.drawText(items.get(selectedIndex), x, baseline, paint);
        selectedText=items.get(selectedIndex);
        // 绘制上方data
        for (int i = 1; (selectedIndex - i) >= 0; i++) {
            drawItem(canvas, i, -1);
        }
        // 绘制下方data
        for (int i = 1; (selectedIndex + i) < items.size(); i++) {
            drawItem(canvas, i, 1);
        }
    }

    /**
     * @param rawOffset 与选中项相隔的位数
     * @param type      1表示选中项下方，-1表示选中项上方
     */
    private void drawItem(Canvas canvas, int rawOffset, int type) {
        // Distance of row rawOffset from the centre; multiplying by type makes the rows on both
        // sides move with the drag. Row 1 above with scrollOffset 30 gives 140 - 30 = 110, so y =
        // centre - 110.
        float offset = ITEM_SPACE_RATIO * minTextSize * rawOffset + type * scrollOffset;
        float scale = computeScale( measuredHeight / 4.0f, offset);
        float size = (maxTextSize - minTextSize) * scale + minTextSize;
        paint.setTextSize(size);
        paint.setAlpha((int) ((maxAlpha - minAlpha) * scale + minAlpha));

        float y = (float) (measuredHeight / 2.0 + type * offset);
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        float baseline = (float) (y - (fmi.bottom / 2.0 + fmi.top / 2.0));
        canvas.drawText(items.get(selectedIndex + type * rawOffset), (float) (measuredWidth / 2.0), baseline, paint);
    }


    /**
     * 计算缩放比例
     *
     * @param start 开始点
     * @param y     圆筒上面的y坐标
     * @return 0-1之间的缩放值
     */
    private float computeScale(float start, float y) {
        // Parabola in distance: 1 at the centre and 0 at or beyond start, clamped so it never goes
        // negative.
        float scale = (float) (1 - Math.pow((y / start), 2));
        return scale < 0 ? 0 : scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //根据用户手势行为执行不同操作
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);//按下
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);//移动
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchUp(event);//抬起
                break;
        }
        // Consuming every event keeps the move and up events coming after a down.
        return true;
    }
    private void onTouchDown(MotionEvent event) {
        // A new press stops any settle in progress and leaves the offset where it is, so dragging
        // resumes from there.
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        lastTouchY = event.getY();
    }

    private void onTouchMove(MotionEvent event) {
        float move = event.getY() - lastTouchY;

        scrollOffset += move;

        //最后一个移到最前
        if (scrollOffset > minTextSize * ITEM_SPACE_RATIO / 2) {
            moveLastToStart();

            scrollOffset -= minTextSize * ITEM_SPACE_RATIO;
        } else if (scrollOffset < -ITEM_SPACE_RATIO * minTextSize / 2) {
            //第一个移到最后
            moveFirstToEnd();

            scrollOffset += minTextSize * ITEM_SPACE_RATIO;
        }

        lastTouchY = event.getY();

        invalidate();
    }

    private void onTouchUp(MotionEvent event) {
        // A release with no net offset counts as a tap: nothing animates and the listener is not
        // called.
        if (Math.abs(scrollOffset) < 0.0001) {    //点击事件的话
            scrollOffset = 0;

            return;
        } else {
            if (scrollTask != null) {
                scrollTask.cancel();
                scrollTask = null;
            }

            //定时器循环移动offset
            scrollTask = new ScrollTask(handler);

            timer.schedule(scrollTask, 0, 10);
        }

    }

    /**
     * Only posts an empty message; the handler does all the work.
     */
    class ScrollTask extends TimerTask {
        Handler handler;

        public ScrollTask(Handler h) {
            handler = h;
        }

        @Override
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }
    }

    public interface OnSelectListener {
        void onSelect(String text);
    }
}
