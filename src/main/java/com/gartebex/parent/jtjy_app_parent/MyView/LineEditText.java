/*
 * An EditText that, after drawing its text as usual, strokes one horizontal line in the bluck_bg
 * color just below the last text line.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.gartebex.parent.jtjy_app_parent.R;

public class LineEditText extends AppCompatEditText {
	private Paint paint;

	public LineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(getResources().getColor(R.color.bluck_bg));
		paint.setAntiAlias(true);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int count = getLineCount();
		//getLineHeight()获取一行的高度
		int height = getLineHeight();
		int paddingValue = 15;
		int drawOffset = 12;
		// y is line height × line count + 15 px, inset 12 px at each end; 3 lines of 40 px put the
		// line at y = 135.
		canvas.drawLine(drawOffset, height * count + paddingValue,
				getWidth() - drawOffset, height * count + paddingValue, paint);
	}
}
