/*
 * Callback that fills an empty SwipeMenu each time MenuAdapter builds a new row.
 */
package com.gartebex.parent.jtjy_app_parent.MyView.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
