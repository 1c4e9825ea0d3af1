/*
 * Draws a two-bar comparison chart in which each TextItem's order is a count plotted as a bar
 * height and its text labels the x axis. onDraw derives the y scale from the largest order and
 * writes each item's bar-top position into its extra Point. drawBars then reads those points, so
 * extra only holds positions after a draw has run. setItems swaps in a list and requests a redraw,
 * and a press within a bar's slot above the axis requests another one through onItemClicked.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Point;
import com.gartebex.parent.jtjy_app_parent.model.TextItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyTableVirView extends View {
    /**
     * Set by setItems. onDraw overwrites each item's extra with that bar's centre x and top y.
     */
    private List<TextItem> items = new ArrayList<>();
    /**
     * Fixed pixel margins. Left and right bound the axis and gridlines, and top is where the
     * highest gridline sits.
     */
    private int paddingLeft=50;
    private int paddingRight=50;
    private int paddingTop=50;
    /**
     * Half the horizontal space per item, recomputed on each draw. Item i is centred at
     * paddingLeft + (2i+1)*slotWidth, and touch handling uses the same value as the half-width of
     * a hit zone.
     */
    private int slotWidth;
    private int rowHeight;
    private int rowCount;
    /**
     * Value between adjacent gridlines. rowCount rows of rowHeight pixels run down from paddingTop
     * to about chartHeight.
     */
    private int valueStep;
    private int viewWidth;
    /**
     * Y pixel of the x axis measured from the view's top. Bars grow upward from it, and it
     * defaults to 800 px.
     */
    private float chartHeight;
    /**
     * Half of each bar's width, since bars run from x - barWidth to x + barWidth. Defaults to 50
     * px.
     */
    private float barWidth;
    public MyTableVirView(Context context) {
        super(context);
    }

    public MyTableVirView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index, 0 for chart height and 1 for bar half-width, so their
        // order in the styleable matters.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MyTableView, 0, 0);
        chartHeight = array.getDimension(0, 800);
        barWidth = array.getDimension(1, 50);
        array.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width is read at draw time, so a resize changes the layout on the next draw. With no
        // items, not even the axis is drawn.
        viewWidth=getWidth();
        if (items.isEmpty()) {
            return;
        }
        Paint paint=new Paint();
        paint.setColor(getResources().getColor(R.color.text));
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(40);
        Paint paintBar = new Paint();
        paintBar.setColor(getResources().getColor(R.color.shine));
        float[] lineStyle = new float[]{10, 8};  //虚线：实线长10像素，间隔8像素
        DashPathEffect dash = new DashPathEffect(lineStyle, 1);
        Paint dashPaint = new Paint();
        dashPaint.reset();
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(1);
        dashPaint.setColor(getResources().getColor(R.color.text));
        dashPaint.setAntiAlias(true);
        dashPaint.setPathEffect(dash);
        // The dashed gridlines are collected into pathLine. The usable width is then split into
        // two slots per item with integer division: width 1080 and two items give (1080-100)/2/2 =
        // 245, so the bars centre at x 295 and 785.
        Path pathLine=new Path();
//        关于x轴的间距
        slotWidth = (viewWidth - paddingLeft - paddingRight)/2/items.size();
//        关于y轴的间距
        List<Integer> numbers = new ArrayList<>();
        for (TextItem item : items) {
            numbers.add(item.order);
        }
        // A maximum above 5 gives about four steps with integer division, so any maximum of 6 or
        // more gives a step of at least 1. Smaller maxima use a fixed step of 5. E.g. max 20 gives
        // step 5 and max 7 gives step 1.
        valueStep = Collections.max(numbers) > 5 ? Collections.max(numbers) / 4 : 5;
        try {
            // One row more than the maximum's whole steps, so the top label reaches the maximum or
            // beyond. Max 20, step 5 and chartHeight 800 give 5 rows of (800-50)/5 = 150 px. A
            // maximum of -5 makes rowCount 0, the division throws, and rowHeight keeps its earlier
            // value.
            rowCount = Collections.max(numbers) / valueStep + 1;
            rowHeight = ((int) (chartHeight - paddingTop)) /rowCount;
        } catch (Exception e) {

        }
        canvas.drawLine(paddingLeft, chartHeight, viewWidth - paddingRight, chartHeight + 1, paint);
        for (int i = 0; i < items.size(); i++) {
            // Each label starts 60 px left of its slot centre and 60 px below the axis.
            canvas.drawText(items.get(i).text, (i * 2 + 1) * slotWidth + paddingLeft - 60, chartHeight + 60, paint);
        }
        // Labels run top-down from rowCount*valueStep to 0, each 12 px above its gridline. In the
        // example they read 25, 20 ... 0 at y 38, 188 ... 788.
        for (int i = 0; i <= rowCount; i++) {
            canvas.drawText("" + (rowCount - i) * valueStep, paddingLeft, i * rowHeight + paddingTop - 12, paint);
        }
        // Dashed gridlines start 5 px right of the left margin. Because rowHeight was rounded
        // down, the last one lies at or just above chartHeight.
        for (int i = 0; i <=rowCount; i++) {
            pathLine.moveTo(paddingLeft+5,i*rowHeight+paddingTop);
            pathLine.lineTo(viewWidth-paddingRight,i*rowHeight+paddingTop);
            canvas.drawPath(pathLine,dashPaint);
        }
        for (int i = 0; i < items.size(); i++) {
            TextItem item = items.get(i);
            // Pixel height is whole steps times rowHeight plus the remainder scaled within one
            // row, all in integer maths. Order 13 with step 5 and row 150 gives 2*150 + 3*150/5 =
            // 390, so the top is at y 800 - 390 = 410.
            item.extra=new Point(paddingLeft + (i * 2 + 1) * slotWidth
                    , (int) chartHeight - (item.order / valueStep * rowHeight + item.order % valueStep * rowHeight / valueStep));
        }
        // 画柱状图；
        drawBars(canvas);
    }

    /**
     * Keeps the caller's list rather than a copy. An empty list is redrawn without reading the
     * maximum. When every order is below zero, no redraw is requested.
     */
    public void setItems(List<TextItem> items) {
        this.items=items;
        List<Integer> numbers = new ArrayList<>();
        for (TextItem item2 : this.items) {
            numbers.add(item2.order);
        }
        if (numbers.isEmpty() || Collections.max(numbers) >= 0) {
        postInvalidate();
        }
    }

    /**
     * The hit item is not used; this only schedules a redraw, which may be called from any thread.
     */
    public void onItemClicked(TextItem item) {
        postInvalidate();
    }

    /**
     * Reads only items 0 and 1, so at least two items are needed, and it relies on the extra
     * points set earlier in the same onDraw. A branch runs only when the smaller order, or the
     * shared equal order, is above zero; otherwise no bars appear. Each branch puts a stat_bg
     * block as tall as the larger bar in the smaller bar's slot, fills both bars with stat_b up to
     * the smaller height, and fills the larger bar's remainder with stat_t.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void drawBars(Canvas canvas) {
        Paint p2 = new Paint();
        p2.setStyle(Paint.Style.FILL_AND_STROKE);
        Paint paint = new Paint();
        // The count labels and the arrow bitmap share this black 30 px paint.
        paint.setTextSize(30);
        paint.setColor(getResources().getColor(R.color.black));
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        TextItem itemT=items.get(0);
        TextItem itemB=items.get(1);
        // Item 0 is smaller here. Both labels sit 20 px above the taller bar, and the rise arrow
        // rests on top of bar 0.
        if (itemT.order<itemB.order && itemT.order>0) {
            //背景矩形
            Path path_bg=new Path();
            p2.setColor(this.getResources().getColor(R.color.stat_bg));
            path_bg.moveTo(itemT.extra.getX()-barWidth, chartHeight);
            path_bg.lineTo(itemT.extra.getX()-barWidth, itemB.extra.getY());
            path_bg.lineTo(itemT.extra.getX()+barWidth, itemB.extra.getY());
            path_bg.lineTo(itemT.extra.getX()+barWidth, chartHeight);
            canvas.drawPath(path_bg, p2);
            //较小值的矩形
            Path path_b=new Path();
            // path_merge reuses this stat_b colour, so both bars get the same lower fill.
            p2.setColor(this.getResources().getColor(R.color.stat_b));
            path_b.moveTo(itemT.extra.getX()-barWidth, chartHeight);
            path_b.lineTo(itemT.extra.getX()-barWidth, itemT.extra.getY());
            path_b.lineTo(itemT.extra.getX()+barWidth, itemT.extra.getY());
            path_b.lineTo(itemT.extra.getX()+barWidth, chartHeight);
            canvas.drawPath(path_b, p2);
            //另一柱中与较小值等高的矩形
            Path path_merge=new Path();
            path_merge.moveTo(itemB.extra.getX() - barWidth, chartHeight);
            path_merge.lineTo(itemB.extra.getX() - barWidth, itemT.extra.getY());
            path_merge.lineTo(itemB.extra.getX() + barWidth, itemT.extra.getY());
            path_merge.lineTo(itemB.extra.getX() + barWidth, chartHeight);
            canvas.drawPath(path_merge, p2);
            //两柱的差值部分
            Path path_t = new Path();
            p2.setColor(getResources().getColor(R.color.stat_t));
            path_t.moveTo(itemB.extra.getX() - barWidth, itemT.extra.getY());
            path_t.lineTo(itemB.extra.getX() - barWidth, itemB.extra.getY());
            path_t.lineTo(itemB.extra.getX() + barWidth, itemB.extra.getY());
            path_t.lineTo(itemB.extra.getX() + barWidth, itemT.extra.getY());
            canvas.drawPath(path_t, p2);
            //文字
            canvas.drawText(itemT.order+"次", itemT.extra.getX() - barWidth/2,  itemB.extra.getY() - 20, paint);
            canvas.drawText(itemB.order+"次", itemB.extra.getX() - barWidth/2, itemB.extra.getY() - 20, paint);
            Bitmap mBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.to_rise)).getBitmap();
            int bitmapWidth = mBitmap.getWidth();
            // The arrow starts half the absolute gap between bar half-width and bitmap width right
            // of bar 0's centre, with its bottom on bar 0's top.
            canvas.drawBitmap(mBitmap, itemT.extra.getX()+ Math.abs((barWidth - bitmapWidth)/2), itemT.extra.getY() - mBitmap.getHeight(), paint);
        }else if(itemT.order>itemB.order && itemB.order>0){
            //背景矩形
            Path path_bg=new Path();
            // Mirror case with item 1 smaller. Background and lower fill move to bar 1 and the
            // difference part to bar 0. Labels sit above bar 0, and the lower arrow sits on bar 0
            // with its bottom at bar 1's height.
            p2.setColor(this.getResources().getColor(R.color.stat_bg));
            path_bg.moveTo(itemB.extra.getX()-barWidth, chartHeight);
            path_bg.lineTo(itemB.extra.getX()-barWidth, itemT.extra.getY());
            path_bg.lineTo(itemB.extra.getX()+barWidth, itemT.extra.getY());
            path_bg.lineTo(itemB.extra.getX()+barWidth, chartHeight);
            canvas.drawPath(path_bg, p2);
            //较小值的矩形
            Path path_b=new Path();
            p2.setColor(this.getResources().getColor(R.color.stat_b));
            path_b.moveTo(itemB.extra.getX()-barWidth, chartHeight);
            path_b.lineTo(itemB.extra.getX()-barWidth, itemB.extra.getY());
            path_b.lineTo(itemB.extra.getX()+barWidth, itemB.extra.getY());
            path_b.lineTo(itemB.extra.getX()+barWidth, chartHeight);
            canvas.drawPath(path_b, p2);
            //另一柱中与较小值等高的矩形
            Path path_merge=new Path();
            path_merge.moveTo(itemT.extra.getX() - barWidth, chartHeight);
            path_merge.lineTo(itemT.extra.getX() - barWidth, itemB.extra.getY());
            path_merge.lineTo(itemT.extra.getX() + barWidth, itemB.extra.getY());
            path_merge.lineTo(itemT.extra.getX() + barWidth, chartHeight);
           canvas.drawPath(path_merge, p2);
            //两柱的差值部分
            Path path_t = new Path();
            p2.setColor(getResources().getColor(R.color.stat_t));
            path_t.moveTo(itemT.extra.getX() - barWidth, itemB.extra.getY());
            path_t.lineTo(itemT.extra.getX() - barWidth, itemT.extra.getY());
            path_t.lineTo(itemT.extra.getX() + barWidth, itemT.extra.getY());
            path_t.lineTo(itemT.extra.getX() + barWidth, itemB.extra.getY());
            canvas.drawPath(path_t, p2);

            //文字
            canvas.drawText(itemT.order+"次", itemT.extra.getX() - barWidth/2,  itemT.extra.getY() - 20, paint);
            canvas.drawText(itemB.order+"次", itemB.extra.getX() - barWidth/2, itemT.extra.getY() - 20, paint);
            Bitmap mBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.to_lower)).getBitmap();
            int bitmapWidth = mBitmap.getWidth();
           canvas.drawBitmap(mBitmap, itemT.extra.getX()+Math.abs((barWidth - bitmapWidth)/2), itemB.extra.getY() - mBitmap.getHeight(), paint);
        } else if(itemT.order==itemB.order && itemT.order>0) {//两个值相等时
            //背景矩形
            Path path_bg = new Path();
            // With equal orders the difference path has zero height, so both bars are fully
            // stat_b; the rise arrow is shown.
            p2.setColor(this.getResources().getColor(R.color.stat_bg));
            path_bg.moveTo(itemT.extra.getX() - barWidth, chartHeight);
            path_bg.lineTo(itemT.extra.getX() - barWidth, itemB.extra.getY());
            path_bg.lineTo(itemT.extra.getX() + barWidth, itemB.extra.getY());
            path_bg.lineTo(itemT.extra.getX() + barWidth, chartHeight);
            canvas.drawPath(path_bg, p2);
            //较小值的矩形
            Path path_b = new Path();
            p2.setColor(this.getResources().getColor(R.color.stat_b));
            path_b.moveTo(itemT.extra.getX() - barWidth, chartHeight);
            path_b.lineTo(itemT.extra.getX() - barWidth, itemT.extra.getY());
            path_b.lineTo(itemT.extra.getX() + barWidth, itemT.extra.getY());
            path_b.lineTo(itemT.extra.getX() + barWidth, chartHeight);
            canvas.drawPath(path_b, p2);
            //另一柱中与较小值等高的矩形
            Path path_merge=new Path();
            path_merge.moveTo(itemB.extra.getX() - barWidth, chartHeight);
            path_merge.lineTo(itemB.extra.getX() - barWidth, itemT.extra.getY());
            path_merge.lineTo(itemB.extra.getX() + barWidth, itemT.extra.getY());
            path_merge.lineTo(itemB.extra.getX() + barWidth, chartHeight);
            canvas.drawPath(path_merge, p2);
            //两柱的差值部分
            Path path_t = new Path();
            p2.setColor(getResources().getColor(R.color.stat_t));
            path_t.moveTo(itemB.extra.getX() - barWidth, itemT.extra.getY());
            path_t.lineTo(itemB.extra.getX() - barWidth, itemB.extra.getY());
            path_t.lineTo(itemB.extra.getX() + barWidth, itemB.extra.getY());
            path_t.lineTo(itemB.extra.getX() + barWidth, itemT.extra.getY());
            canvas.drawPath(path_t, p2);
            //文字
            canvas.drawText(itemT.order + "次", itemT.extra.getX() - barWidth / 2, itemB.extra.getY() - 20, paint);
            canvas.drawText(itemB.order + "次", itemB.extra.getX() - barWidth / 2, itemB.extra.getY() - 20, paint);
            Bitmap mBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.to_rise)).getBitmap();
            int bitmapWidth = mBitmap.getWidth();
            canvas.drawBitmap(mBitmap, itemT.extra.getX()+Math.abs((barWidth - bitmapWidth)/2), itemT.extra.getY() - mBitmap.getHeight(), paint);
        }
    }
    /**
     * Only delegates to View, which also makes the view clickable when a listener is set.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }
    /**
     * On a press, each item whose centre lies within slotWidth horizontally triggers onItemClicked
     * when the press is above the axis. An exception while reading an item, such as before extra
     * has been set, is swallowed. The event still goes to View so normal click handling runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            for (TextItem item : items) {
                try {
                    if (Math.abs(event.getX() - item.extra.getX()) < slotWidth && event.getY() < chartHeight) {
                        onItemClicked(item);
                    }
                }catch (Exception e){
                }
            }
        }
        return super.onTouchEvent(event);
    }

}
