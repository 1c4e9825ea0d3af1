/*
 * Draws a circular timer in layers: a full disc, then a sector swept clockwise from twelve o'clock
 * by angle, then an inner disc that hollows it into a ring, plus a dot riding the ring's midline.
 * Each advance call adds 6 degrees and requests a redraw, so 60 calls make one turn. cancelTimer
 * only stops a Timer the caller passes in.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.gartebex.parent.jtjy_app_parent.R;

import java.util.Timer;

public class MyTimerView extends View {
    // 背景的大小
    private float size;
    //环的宽度
    private float lineWidth;
    //圆点的半径
    private float dotRadius;
    // 内圆相对外圆的内缩量
    private float ringInset;
    private float angle = 0;
    private int angleStep = 6;
    private float dotY;
    private float dotX;
    public MyTimerView(Context context) {
        super(context);
    }

    public MyTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read by index: 0 size, 1 ring inset, 2 line width, 3 dot radius.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MyTimerView, 0, 0);
        size = array.getDimension(0, 15);
        lineWidth = array.getDimension(2, 10);
        dotRadius = array.getDimension(3, 20);
        ringInset = array.getDimension(1, 30);
        Log.d("width-move_r", size + "--" + lineWidth + "---" + dotRadius);
        array.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //外圆区域
        RectF oval = new RectF(20, 20, size - 20, size - 20);
        // Midline between the outer radius (size-40)/2 and the inner radius
        // (size-40-2*ringInset)/2. E.g. size 300 and inset 30 give 130, 100 and 115.
        float RingRadius = (size - 40 - ringInset)/2;
        Paint p = new Paint();
        p.setFlags(Paint.ANTI_ALIAS_FLAG); // 去锯齿
        p.setColor(getResources().getColor(R.color.total_bg)); // 颜色
        //点的轨迹,参变量，角度
        dotX = size / 2 + (float) (RingRadius * Math.sin(angle * (Math.PI / 180)));
        dotY = size / 2 - (float) (RingRadius * Math.cos(angle * (Math.PI / 180)));
        Log.d("width",""+dotY+dotX);
       RectF ovalDot = new RectF(dotX - dotRadius, dotY - dotRadius, dotX + dotRadius, dotY + dotRadius);
        Paint p2 = new Paint();
        p2.setFlags(Paint.ANTI_ALIAS_FLAG);
        p2.setColor(getResources().getColor(R.color.writer));
        canvas.drawArc(oval, 0, 360, true, p2);
        Paint p3 = new Paint();
        p3.setFlags(Paint.ANTI_ALIAS_FLAG); // 去锯齿
        p3.setColor(getResources().getColor(R.color.timer_bound)); // 颜色走过的轨迹
        RectF innerOval = new RectF(20+ringInset, 20+ringInset, size - 20 - ringInset, size - 20 -ringInset);
        //点的轨迹
        canvas.drawArc(ovalDot, 0, 360, true, p3);
        //走过的轨迹
        canvas.drawArc(oval, 270, angle, true, p3);
        //内圆
        canvas.drawArc(innerOval, 0, 360, true, p);
    }
    public void advance(){
        // After a full circle the next step restarts at 6 rather than 0, so the complete ring
        // shows for one tick. The equality holds because angle only ever takes multiples of 6.
        if (angle == 360) {
            angle = angleStep;
        } else {
            angle += angleStep;
        }
        postInvalidate();
    }

    public void cancelTimer(Timer mTimer){
        if(mTimer!=null){
            mTimer.cancel();
        }
    }
}
