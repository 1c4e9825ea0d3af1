/*
 * A ListView whose height is measured to fit every row, rather than limited to the height its
 * parent offers.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class HomeListView extends ListView {

	public HomeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public HomeListView(Context context) {
		super(context);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is shifted right by two because MeasureSpec keeps the mode in the top two bits.
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
