/*
 * A View that fills a circle of radius 100 px centred at (100, 100) with the writer color each
 * time it draws, regardless of its own size.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.gartebex.parent.jtjy_app_parent.R;

public class MyButton extends View {
    private Paint paint;
    private Canvas canvas;
    public MyButton(Context context) {
        super(context);
        canvas=new Canvas();
        paint=new Paint();
        paint.setColor(getResources().getColor(R.color.writer));

        canvas.drawCircle(100,100,100,paint);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(100,100,100,paint);
    }


}
