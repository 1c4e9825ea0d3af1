/*
 * A Spinner whose only override, draw, passes straight through to the standard drawing, so it
 * behaves as a plain Spinner.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.Spinner;

public class MySpinner extends Spinner {
    public MySpinner(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }
}
