/*
 * Keeps the items a creator adds, in the order added; Row reads this list directly to build its
 * buttons.
 */
package com.gartebex.parent.jtjy_app_parent.MyView.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}
