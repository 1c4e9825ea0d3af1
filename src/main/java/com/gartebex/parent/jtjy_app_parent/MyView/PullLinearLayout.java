/*
 * A LinearLayout that tells the Pullable contract it can always be pulled both down and up, since
 * both checks return true whatever its content or scroll position.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.Pullable;

/**
 * 可下拉、上拉的LinearLayout
 */
public class PullLinearLayout extends LinearLayout implements Pullable {

    public PullLinearLayout(Context context) {
        super(context);
    }

    public PullLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean canPullDown() {
        return true;
    }

    @Override
    public boolean canPullUp() {
        return true;
    }
}
