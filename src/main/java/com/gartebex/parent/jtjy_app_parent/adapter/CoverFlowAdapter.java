/*
 * Feeds photo items to a FancyCoverFlow, building a new ImageView for every position at the size
 * given in the constructor's sizes array. Each view shows the null_picture drawable until the
 * application's image loader displays the item's image key into it.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.fancycoverflow.FancyCoverFlow;
import com.gartebex.parent.jtjy_app_parent.fancycoverflow.FancyCoverFlowAdapter;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;

import java.util.List;

public class CoverFlowAdapter extends FancyCoverFlowAdapter {

    private List<PhotoItem> focusItems;
    /**
     * Index 0 is the item width and index 1 its height, cast to int pixels when laid out; the
     * array must hold at least two values.
     */
    private float[] sizes;
    private Activity activity;

    public CoverFlowAdapter(List<PhotoItem> items,Activity activity,float[] sizes){
        this.focusItems=items;
        this.sizes=sizes;
        this.activity=activity;
    }

    @Override
    public int getCount() {
        return focusItems.size();
    }

    @Override
    public Object getItem(int i) {
        return focusItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getCoverFlowItem(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so every call allocates a fresh view.
        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.null_picture);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ExampleApplication.getImageLoader().display(focusItems.get(position).getImgKey(), imageView);
        imageView.setAdjustViewBounds(false);
        // For example, sizes {240.7f, 320.2f} gives a 240 by 320 item, because the int cast drops
        // the fraction.
        imageView.setLayoutParams(new FancyCoverFlow.LayoutParams((int) sizes[0], (int) sizes[1]));
        return imageView;
    }
}
