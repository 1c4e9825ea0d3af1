/*
 * Holds the settings for one swipe-menu button, which Row reads field by field when it builds the
 * button's TextView; only setIcon does work, loading a drawable through the context's resources.
 */
package com.gartebex.parent.jtjy_app_parent.MyView.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
    final Context context;
    Drawable background, icon;
    String title;
    /**
     * width goes straight into the button's LayoutParams, so an item left at 0 gets no space;
     * titleSize starts at 14.
     */
    int width, titleSize = 14, titleColor;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setIcon(int resId) {
        icon = context.getResources().getDrawable(resId);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleSize(int sp) {
        titleSize = sp;
    }

    public void setTitleColor(int color) {
        titleColor = color;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
