/*
 * Draws one stroked rectangle that marks a camera focus area. It is red until focus is reported
 * and green after that. Callers set the box position with setFocusOffset and its size with
 * setFocusSize, and each call triggers a redraw.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import cn.renrador.utils.LogUtil;

public class CameraFocusView extends View {
    private int mLeft;
    private int mTop;
    private int mWidth;
    private int mHeight;
    private Paint mPaint = new Paint();
    private Rect mRect;
    private boolean isFocus;

    public CameraFocusView(Context context) {
        super(context);
        this.mPaint.setAntiAlias(true);
        this.mPaint.setStyle(Paint.Style.STROKE);
        this.mPaint.setStrokeWidth(4);
        mRect = new Rect();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LogUtil.log("CameraFocusView", "onDraw l:" + mLeft + ",t:" + mTop + ",w:" + mWidth + ",h:" + mHeight);
        // The Rect is reused on every draw, and its right and bottom come from offset plus size;
        // for example, left 10 with width 100 gives right 110.
        mRect.set(mLeft, mTop, mLeft + mWidth, mTop + mHeight);
        mPaint.setColor(isFocus ? Color.GREEN : Color.RED);
        canvas.drawRect(mRect, mPaint);
    }

    public void setFocusSize(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
        invalidate();
    }

    public void setFocusOffset(int left, int top) {
        this.mLeft = left;
        this.mTop = top;
        invalidate();
    }

    public void focusChange(boolean isFocus) {
        // Redraws only when the state actually flips, so repeated reports of the same focus result
        // cost nothing.
        if (this.isFocus != isFocus) {
            this.isFocus = isFocus;
            invalidate();
        }
    }
}
