/*
 * Draws a full ring in one colour, then a clockwise arc from the top in another colour for the
 * score, with the score text centred. It is built only in code, with its size, score and stroke
 * fixed.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.gartebex.parent.jtjy_app_parent.R;

/** A score out of 100 as a ring of the given diameter and stroke, with the number inside. */
public class ScoreView extends View {
    private final int size, score, stroke;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScoreView(Context context, int size, int score, int stroke) {
        super(context);
        this.size = size;
        this.score = score;
        this.stroke = stroke;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring's box is centred in the view and inset by half the stroke, so the stroke stays
        // inside size.
        float left = (getWidth() - size) / 2f + stroke / 2f, top = (getHeight() - size) / 2f + stroke / 2f;
        RectF oval = new RectF(left, top, left + size - stroke, top + size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(getResources().getColor(R.color.item_bg));
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(getResources().getColor(R.color.total_bg));
        // The sweep is clamped to 0–100, e.g. 75 gives 270 degrees, while the printed number is
        // the raw score.
        canvas.drawArc(oval, -90, 360f * Math.max(0, Math.min(score, 100)) / 100, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(score), oval.centerX(), oval.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
