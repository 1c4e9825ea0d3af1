/*
 * Sends getView, which is final here, to getCoverFlowItem and passes the recycled view on as
 * reusableView.
 */
package com.gartebex.parent.jtjy_app_parent.fancycoverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/** Adapter for FancyCoverFlow: subclasses supply each cover. */
public abstract class FancyCoverFlowAdapter extends BaseAdapter {
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return getCoverFlowItem(position, convertView, parent);
    }

    public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);
}
