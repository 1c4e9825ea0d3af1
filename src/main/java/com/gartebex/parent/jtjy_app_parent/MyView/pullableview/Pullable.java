/*
 * Lets the content view tell PullToRefreshLayout when pulling may begin.
 */
package com.gartebex.parent.jtjy_app_parent.MyView.pullableview;

public interface Pullable {
    boolean canPullDown();
    boolean canPullUp();
}
