/*
 * Draws a line chart: a baseline with one label and tick per item, dashed grid rows with value
 * labels, and a filled cubic-spline curve through one point per item whose height follows its
 * order. setItems stores the data and requests a redraw. onDraw then derives the value scale and
 * stores each item's screen point in its extra field before calling drawCurve and, when an item is
 * selected, drawSelected, both of which read those points. Dragging across the view picks the item
 * nearest the finger's x and redraws with its popup.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Point;
import com.gartebex.parent.jtjy_app_parent.model.TextItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MyTableView extends View {
    /**
     * Number of points sampled along each spline interval between two neighbouring items.
     */
    private static final int SEGMENTS = 6*2;
    private int stepCount;
    private int rowHeight;
    private int columnWidth;
    /**
     * Screen y of the baseline; larger y is lower on screen, so every item point sits at or above
     * it.
     */
    private float axisY;
    private int viewWidth;
    private int marginLeft = 50;
    private int marginRight = 50;
    private int marginBottom = 50;
    private List<TextItem> items = new ArrayList<>();
    private TextItem selected;
    /**
     * One cubic in a parameter running from 0 to 1; drawCurve also reuses instances as plain
     * sample points, keeping x in constant and y in linear.
     */
    public class SplineSegment {
        float linear;
        float constant;
        float quadratic;
        float cubic;
        public SplineSegment(float constant, float linear, float quadratic, float cubic) {
            this.linear = linear;
            this.constant = constant;
            this.quadratic = quadratic;
            this.cubic = cubic;
        }

        /**
         * Horner form of the polynomial: evaluate(0) returns constant and evaluate(1) returns the
         * sum of all four coefficients.
         */
        public float evaluate(float percent) {
               /*
                y = a + bx + cx^2 + dx^3
                a is the constant
                b is the linear
                c is the quadratic
                d is the cubic
                        */
            return constant + (percent * (linear + (percent * (quadratic + (percent *cubic)))));
        }

    }
    private List<SplineSegment> segments = new ArrayList<>();

    /**
     * Created from code only, axisY keeps its field default of 0, since only the attribute
     * constructor reads it.
     */
    public MyTableView(Context context) {
        super(context);
    }

    public MyTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,R.styleable.MyTableView, 0, 0);
        // get the value of the xml values in definitions
        axisY = a.getDimension(0, 800);
        // The TypedArray is returned to its pool here, so it must not be read after this line.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // nothing to draw before items are set
        if (items.isEmpty()) {
            return;
        }
        viewWidth = this.getWidth();
        Paint paint=new Paint();
        paint.setColor(getResources().getColor(R.color.text));
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(40);
        Paint paintAxisY=new Paint();
        paintAxisY.setColor(getResources().getColor(R.color.shine));
        DashPathEffect effects = new DashPathEffect(new float[] { 10, 8 }, 1);
        Paint mPaint = new Paint();
        mPaint.reset();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(getResources().getColor(R.color.text));
        mPaint.setAntiAlias(true);
        mPaint.setPathEffect(effects);
        Path dysPath=new Path();
        // Each item owns a slot two column widths wide and is centred at (2i+1)*columnWidth +
        // marginLeft; e.g. width 1080 with 5 items gives (1080-100)/2/5 = 98, so centres fall at
        // 148, 344, 540 and onward.
        columnWidth = (viewWidth - marginLeft - marginRight)/2/items.size();
        //绘制横轴
        List<Integer> xs1 = new ArrayList<>();
        for (TextItem item : items) {
            xs1.add(item.order);
        }
        // The scale aims at about four rows above zero: max order 20 gives a step of 20/4 = 5, max
        // 10 gives 2, and any max up to 5 uses 5.
        valueStep = Collections.max(xs1) > 5 ? Collections.max(xs1) / 4 : 5;
        Log.d("jsonitem", valueStep + "---" + Collections.max(xs1));
        stepCount = Collections.max(xs1) / valueStep + 1;
        // With max 20, step 5 and axisY 800: stepCount = 20/5 + 1 = 5 and rowHeight = (800-50)/5 =
        // 150, so grid rows run from y 50 down to y 800.
        rowHeight = (int) (axisY - marginBottom) / stepCount;
        canvas.drawLine(marginLeft,axisY,viewWidth-marginRight,axisY + 1,paint);
        for (int i = 0; i < items.size(); i++) {
            canvas.drawText(items.get(i).text,(i*2 + 1)*columnWidth + marginLeft - 60,axisY + 60,paint);
        }
        //绘制纵轴
        for (int i = 0; i < items.size(); i++) {
            canvas.drawLine((i*2 + 1)*columnWidth + marginLeft,axisY,(i*2 + 1)*columnWidth + marginLeft,axisY + 20,paint);
        }
        for (int i = 0; i <= stepCount; i++){
            // Labels go top-down, so row i shows (stepCount - i) * valueStep; the top row at y =
            // marginBottom shows the largest value and the row on the baseline shows 0.
            canvas.drawText("" + (stepCount - i)*valueStep,marginLeft,rowHeight*i + marginBottom -12,paint);
        }
        //绘制小横线
        for (int i = 0; i <= stepCount; i++){
            dysPath.moveTo(marginLeft + 5,rowHeight*i + marginBottom);
            dysPath.lineTo(viewWidth-marginRight,rowHeight*i + marginBottom);
            canvas.drawPath(dysPath, mPaint);
        }

        for (int i = 0; i < items.size(); i++) {
            TextItem item = items.get(i);
            // Integer steps plus the remainder scaled inside the step approximate axisY - order *
            // rowHeight / valueStep; with step 5, rowHeight 150 and axisY 800, order 7 gives 800 -
            // 150 - 2*150/5 = 590.
            item.extra = new Point(marginLeft + (i*2 + 1) * columnWidth, (int) axisY - item.order/valueStep * rowHeight - (item.order%valueStep * rowHeight)/valueStep);
        }
        // The curve is drawn first in both branches so the selection popup paints over it.
        if (selected != null) {
            drawCurve(canvas);
            drawSelected(canvas);
        } else {
            drawCurve(canvas);
        }


    }

    /**
     * Keeps the caller's list itself, so later changes to that list appear on the next draw.
     */
    public void setItems(List<TextItem> items){
        this.items = items;
        List<Integer> xs1 = new ArrayList<>();
        for (TextItem item : this.items) {
            xs1.add(item.order);
        }
        // An empty list is redrawn without reading the maximum. When every order is below zero, no
        // redraw is requested.
        if(xs1.isEmpty() || Collections.max(xs1)>=0) {
            postInvalidate();
        }
    }

    /**
     * postInvalidate lets this be called from a non-UI thread; the redraw happens on the next
     * frame.
     */
    public void setSelected(TextItem item) {
        selected = item;
        postInvalidate();
    }
    /**
     * Reads selected.extra, which onDraw's placement loop sets just before calling this method.
     */
    public void drawSelected(Canvas canvas){
        Paint paint=null;
        Path path=null;
        DashPathEffect effects = new DashPathEffect(new float[] { 10, 8 }, 1);
        Paint mPaint = new Paint();
        mPaint.reset();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
        mPaint.setColor(getResources().getColor(R.color.shine_b));
        mPaint.setAntiAlias(true);
        mPaint.setPathEffect(effects);
        path=new Path();
        // Dashed guide from 20 pixels above the point down to the baseline.
        path.moveTo(selected.extra.getX(), selected.extra.getY() - 20);
        path.lineTo(selected.extra.getX(), axisY);
        canvas.drawPath(path,mPaint);

        paint=new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.item_bg));
        // Pointer triangle with its tip 20 pixels above the point and a 40-pixel base 50 pixels
        // above it.
        Path path2=new Path();
        path2.moveTo(selected.extra.getX(), selected.extra.getY() - 20);
        path2.lineTo(selected.extra.getX() - 20, selected.extra.getY() - 50);
        path2.lineTo(selected.extra.getX() + 20, selected.extra.getY() - 50);
        canvas.drawPath(path2,paint);

        // A 280 by 150 box is appended to the same path above the triangle, so this drawPath fills
        // triangle and box together.
        path2.moveTo(selected.extra.getX() - 140, selected.extra.getY() - 50);
        path2.lineTo(selected.extra.getX() - 140, selected.extra.getY() - 200);
        path2.lineTo(selected.extra.getX() + 140, selected.extra.getY() - 200);
        path2.lineTo(selected.extra.getX() + 140, selected.extra.getY() - 50);
        canvas.drawPath(path2,paint);

        Paint paint1=new Paint();
        paint1.setColor(getResources().getColor(R.color.shine_b));
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setStrokeWidth(4);
        // Ring of radius 10 with a white dot of radius 5 inside marks the selected point.
        canvas.drawCircle(selected.extra.getX(), selected.extra.getY(), 10, paint1);

        Paint paint2=new Paint();
        paint2.setColor(getResources().getColor(R.color.white));
        canvas.drawCircle(selected.extra.getX(), selected.extra.getY(), 5, paint2);
        paint2.setTextSize(30);
        // Item text and its order value sit inside the box, both starting near its left edge.
        canvas.drawText(selected.text,selected.extra.getX() - 120,selected.extra.getY() - 150,paint2);
        paint2.setTextSize(50);
        canvas.drawText(selected.order + "次", selected.extra.getX() - 125, selected.extra.getY() - 75,paint2);
    }

    List<Integer> xs = new ArrayList<>();
    List<Integer> ys = new ArrayList<>();
    private int valueStep = 10;

    /**
     * Splines x and y separately against the item index, samples the result, fills the area
     * beneath it strip by strip, then strokes the curve on top.
     */
    private void drawCurve(Canvas canvas) {
        // With a single item computeSpline throws, and the catch below leaves the chart without a
        // curve while the axes and labels stay drawn.
        try {
            Paint paint = new Paint();
            Path path = new Path();
            paint.setColor(getResources().getColor(R.color.shine_b));
            paint.setTextSize(0);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);

            Paint paint1 = new Paint();
            paint1.setColor(getResources().getColor(R.color.shine));
            paint1.setStrokeWidth(10);
            paint1.setStyle(Paint.Style.FILL_AND_STROKE);
            // The lists are fields reused on every draw, so they are emptied first.
            xs.clear();
            ys.clear();
            for (int i = 0; i < items.size(); i++) {
                xs.add(items.get(i).extra.getX());
                ys.add(items.get(i).extra.getY());
            }
            // Using the item index as the shared parameter turns the two value splines into one
            // parametric curve through all points.
            List<SplineSegment> xSegment = computeSpline(xs);
            List<SplineSegment> ySegment = computeSpline(ys);
            path.moveTo(xSegment.get(0).evaluate(0), ySegment.get(0).evaluate(0));
            segments.clear();
            for (int i = 0; i < xSegment.size(); i++) {
                for (int j = 1; j <= SEGMENTS; j++) {
                    // j starts at 1 because the start of interval i equals the end of interval
                    // i-1; 5 items give 4 intervals and 48 samples.
                    float percent = j / (float) SEGMENTS;
                    // The y sample is capped at axisY so spline overshoot never dips below the
                    // baseline.
                    segments.add(new SplineSegment(
                            xSegment.get(i).evaluate(percent),
                            ySegment.get(i).evaluate(percent) > axisY ? axisY : ySegment.get(i).evaluate(percent),
                            0, 0));
                }
            }
            Paint paint2 = new Paint();
            paint2.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint2.setColor(getResources().getColor(R.color.shine));
            // No segment follows the earlier moveTo, so the stroked curve starts here at the left
            // end of the axis and rises to the first sample.
            path.moveTo(marginLeft, axisY);
            for (int i = 0; i < segments.size(); i++) {
                SplineSegment segment = segments.get(i);
                path.lineTo(segment.constant, segment.linear);
                // The first sample closes a triangle with the axis start; later samples add a
                // strip from the previous sample down to the baseline.
                if (i == 0) {
                    Path pathBG = new Path();
                    pathBG.moveTo(marginLeft, axisY);
                    pathBG.lineTo(segment.constant, segment.linear);
                    pathBG.lineTo(segment.constant, axisY);
                    canvas.drawPath(pathBG, paint2);
                    pathBG.close();
                } else {
                    Path pathBG = new Path();
                    pathBG.moveTo(segments.get(i - 1).constant, axisY);
                    pathBG.lineTo(segments.get(i - 1).constant, segments.get(i - 1).linear);
                    pathBG.lineTo(segments.get(i).constant, segments.get(i).linear);
                    pathBG.lineTo(segments.get(i).constant, axisY);
                    canvas.drawPath(pathBG, paint2);
                    pathBG.close();
                }

            }

            // Stroked after all fills so the line stays visible over the shaded area.
            canvas.drawPath(path, paint);
            path.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only drags select; a plain tap changes nothing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                for (TextItem item : items) {
                    try {
                        // Slots are two column widths apart, so a window of one column width on
                        // either side reaches about one item; when several match, the last one
                        // wins.
                        if (Math.abs(event.getX() - item.extra.getX()) < columnWidth && event.getY() < axisY) {
                            setSelected(item);
                        }
                    } catch (Exception e) {

                    }
                }
        }
        // Returning true also consumes ACTION_DOWN, which is what makes the view receive the
        // following move events.
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    /**
     * Solves for slopes u with unit spacing, then builds n cubics for n+1 values; each segment
     * equals ks[ctr] at 0 and ks[ctr+1] at 1.
     */
    private List<SplineSegment> computeSpline(List<Integer> ks) throws Exception {
            /*
            Natural cubic spline through the given values: the tridiagonal
            system is solved for the derivatives u, then one cubic segment
            is built per interval.
             */
        int ctr, n;
        n = ks.size() - 1;
        float[] p = new float[n + 1];
        float[] q = new float[n + 1];
        float[] u = new float[n + 1];
        // p holds the forward-elimination factors for diagonals 2, 4, ..., 4, 2 and q the reduced
        // right-hand side.
        p[0] = 0.5f;
        for (ctr = 1; ctr < n; ctr++) {
            p[ctr] = 1 / (4 - p[ctr - 1]);
        }
        // Needs at least two values; with one, n is 0 and p[n - 1] reads index -1 and throws.
        p[n] = 1 / (2 - p[n - 1]);
        q[0] = 3 * (ks.get(1) - ks.get(0)) * p[0];
        for (ctr = 1; ctr < n; ctr++) {
            q[ctr] = (3 * (ks.get(ctr + 1) - ks.get(ctr - 1)) - q[ctr - 1]) * p[ctr];
        }
        q[n] = (3 * (ks.get(n) - ks.get(n - 1)) - q[n - 1]) * p[n];
        u[n] = q[n];

        // Back substitution from the last slope down to the first.
        for (ctr = n - 1; ctr >= 0; ctr--) {
            u[ctr] = q[ctr] - p[ctr] * u[ctr + 1];
        }
        List<SplineSegment> segs = new LinkedList<>();
        for (ctr = 0; ctr < n; ctr++) {
            // For ks = [0, 3]: p = [0.5, 0.667], q = [4.5, 3], u = [3, 3], giving segment 0 + 3t +
            // 0t^2 + 0t^3, a straight line.
            segs.add(new SplineSegment(ks.get(ctr),
                    u[ctr],
                    (3 * (ks.get(ctr + 1) - ks.get(ctr))) - (2 * u[ctr]) - u[ctr + 1],
                    (2 * (ks.get(ctr) - ks.get(ctr + 1))) + u[ctr] + u[ctr + 1]));
        }
        return segs;
    }


    /**
     * @param points        所有的点坐标
     * @param smoothing     每段的采样次数
     * @param smoothPoints  返回point的值
     * @param smoothPath    返回用于画图的路径
     */
    public void buildSmoothPath(List<com.gartebex.parent.jtjy_app_parent.model.Point> points, int smoothing,
                                List<com.gartebex.parent.jtjy_app_parent.model.Point> smoothPoints, Path smoothPath) {
        //至少四个点才能画
        if(points.size() < 4) return;

        // Appends to the caller's path and list rather than clearing them first.
        smoothPath.moveTo(points.get(0).x, points.get(0).y);

        smoothPoints.add(points.get(0));

        for (int i = 1; i < points.size() - 2; i ++) {
            Point p0 = points.get(i - 1);
            Point p1 = points.get(i );
            Point p2 = points.get(i + 1);
            Point p3 = points.get(i + 2);

            for (int t = 1; t <= smoothing; t++) {
                float step = t * (1.0F / smoothing);
                float stepCubed = step * (step * step);
            }
        }
        smoothPath.lineTo(points.get(points.size() - 1).x, points.get(points.size() - 1).y);

        smoothPoints.add(points.get(points.size() - 1));
    }

}
