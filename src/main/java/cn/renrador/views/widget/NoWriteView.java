/*
 * Draws a round, translucent gray badge with a colored outline and a cross through its center, on
 * top of the image content. The whole view is rotated 45 degrees, so the cross appears as an X.
 * The circle's center and radius come from the width alone.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import cn.renrador.utils.LogUtil;
import cn.renrador.views.R;

public class NoWriteView extends ImageView {
    private Paint mPaint;
    private Path mPath = new Path();

    public NoWriteView(Context context) {
        super(context);
        this.setRotation(45);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        this.mPaint.setStrokeWidth(3);
        this.mPaint.setColor(0x66666666);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        LogUtil.log("NoWriteView", "onDraw w:" + getWidth() + ",h:" + getHeight());

        // Integer division happens before widening to float, so an odd width such as 41 gives a
        // half of 20, not 20.5.
        float half = getWidth() / 2;
        mPath.addCircle(half, half, half - 4, Path.Direction.CW);
        this.mPaint.setStyle(Paint.Style.FILL);
        this.mPaint.setColor(0x66666666);
        canvas.drawPath(mPath, mPaint);
        this.mPaint.setColor(ContextCompat.getColor(getContext(), R.color.renrador_focus));
        this.mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(mPath, mPaint);
        // The path is reset before each line so that the circle is not stroked again along with
        // it.
        mPath.reset();
        mPath.moveTo(4, half - 1);
        mPath.lineTo(getWidth() - 4, half - 1);
        canvas.drawPath(mPath, mPaint);
        mPath.reset();
        mPath.moveTo(half - 1, 4);
        mPath.lineTo(half - 1, getHeight() - 4);
        canvas.drawPath(mPath, mPaint);
    }
}
