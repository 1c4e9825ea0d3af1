/*
 * Pages a ViewPager through a caller-supplied list of ImageViews, one page per list entry, adding
 * the view for a position when the pager asks for it and removing that same view when the page is
 * destroyed.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {

    private List<ImageView> images;
    private Activity activity;

    public BannerPagerAdapter(List<ImageView> images, Activity activity){
        this.activity = activity;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager)container).removeView(images.get(position));
    }

    /**
     * The ImageView itself is returned as the page key, which is why isViewFromObject can compare
     * by identity.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ((ViewPager)container).addView(images.get(position));
        return images.get(position);
    }
}
