/*
 * RubberView draws an eraser-size marker: a translucent white disc outlined in the app's main
 * colour, inside a square of side twice the radius at the view's top-left. setRadius does not
 * invalidate, so the marker appears on the next draw pass. onDraw then clears the radius, so each
 * later redraw is blank until setRadius is called again.
 */
package cn.renrador.views.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.view.View;

import cn.renrador.views.R;

/**
 * description 橡皮轨迹显示
 */

public class RubberView extends View {

    /**
     * A value above zero means a marker is waiting to be drawn.
     */
    private float mRadius;
    private Path mPath = new Path();
    private Paint mPaint = new Paint();
    public RubberView(Context context) {
        super(context);
        mPaint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mRadius > 0) {
            // Centre (r, r) with radius r-4: r 20 draws a circle of radius 16 centred at (20, 20).
            mPath.addCircle(mRadius, mRadius, mRadius - 4, Path.Direction.CW);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrokeWidth(2);
            mPaint.setColor(0x99FFFFFF);
            canvas.drawPath(mPath, mPaint);
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.renrador_main));
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(mPath, mPaint);
            // Clearing the path and radius makes the marker show for one draw only.
            mPath.reset();
            mRadius = 0;
        }
    }

    public void setRadius(float radius){
        this.mRadius = radius;
    }
}
