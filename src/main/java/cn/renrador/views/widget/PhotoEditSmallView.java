/*
 * Shows an image cropped to fill the view and, while marked focused, draws a stroked outline
 * around its edge. setFocused toggles the outline and redraws.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

public class PhotoEditSmallView extends ImageView {
    private Paint mPaint;
    private boolean isFocused = false;
    private Rect mRect = new Rect();
    private int mStrokeWidth = 3;

    public PhotoEditSmallView(Context context, boolean isFocused) {
        super(context);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.isFocused = isFocused;
        mPaint = new Paint();
        mPaint.setColor(0xff9ac925);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isFocused) {
            // Insets the outline by half the stroke, because the line is centered on the rect edge
            // and would otherwise be partly clipped. With width 3, integer division gives 1.
            int offset = mStrokeWidth / 2;
            mRect.set(0 + offset, 0 + offset, getWidth() - offset, getHeight() - offset);
            canvas.drawRect(mRect, mPaint);
        }
    }

    public void setFocused(boolean isFocused) {
        this.isFocused = isFocused;
        invalidate();
    }
}
