/*
 * Gives a ViewPager its pages from a list the caller passes in: the page count is the list size
 * and page n is the fragment at index n of that list.
 */
package com.gartebex.parent.jtjy_app_parent.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class HomePagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    public HomePagerAdapter(FragmentManager fm,List<Fragment> frs) {
        super(fm);
        this.fragments=frs;
    }

    @Override
    public Fragment getItem(int position) {
        // Position ranges over 0 to getCount() - 1, so it always indexes inside the list.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
