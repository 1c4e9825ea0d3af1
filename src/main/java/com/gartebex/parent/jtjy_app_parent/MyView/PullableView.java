package com.gartebex.parent.jtjy_app_parent.MyView;

/**
 * Lets a content view report whether a pull down or a pull up may start now.
 */
public interface PullableView {

	/**
	 * 判断是否可以下拉
	 * 
	 * @return true如果可以下拉否则返回false
	 */
	boolean canPullDown();

	/**
	 * 判断是否可以上拉
	 * 
	 * @return true如果可以上拉否则返回false
	 */
	boolean canPullUp();

}
