package com.gartebex.parent.jtjy_app_parent.MyView;

import android.view.View;

/**
 * 事件监听器
 */
public interface ViewActionListener {
    /**
     * 主要操作触发事件
     */
    public void onPrimaryAction(View view);

    /**
     * 次要操作触发事件
     */
    public void onSecondaryAction(View view);
}
