/*
 * Shows the user's own micro lessons on two swipeable pages, with a tab label for each page, a
 * create button and a close button. Page 0 is MyMicroLessonTempFragment and page 1 is
 * MyMicroLessonSenderFragment. Both are built once in onCreate, before initViews installs the
 * pager adapter that reads them. Swipes and tab taps both end in highlightTab, which keeps the two
 * tab colours in step with the page being shown.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.fragment.MyMicroLessonSenderFragment;
import com.gartebex.parent.jtjy_app_parent.fragment.MyMicroLessonTempFragment;
import com.gartebex.parent.jtjy_app_parent.renrador.MicroCreateActivity;

import java.util.ArrayList;
import java.util.List;

public class MyMicroLessonActivity extends FragmentActivity{
	private ViewPager viewPager;
	/**
	 * List order fixes the page index: tempFragment at 0 and sendFragment at 1. These match the
	 * indices used by the tab listeners and highlightTab.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private TextView tempTab;
	private TextView sendTab;
	private FragmentManager fragmentManager;
	private MyMicroLessonTempFragment tempFragment;
	private MyMicroLessonSenderFragment sendFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mymicrolesson);
		fragmentManager = getSupportFragmentManager();
		tempFragment = new MyMicroLessonTempFragment();
		sendFragment = new MyMicroLessonSenderFragment();
		fragments.add(tempFragment);
		fragments.add(sendFragment);
		// Runs after both fragments are in the list, because the adapter set in initViews serves
		// pages from it.
		initViews();
	}
	private void initViews() {
		tempTab = (TextView)findViewById(R.id.mymicretemp);
		sendTab = (TextView)findViewById(R.id.mymicrosend);
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		
		//set adapter to the viewpager
		viewPager.setAdapter(new FragmentPagerAdapter(fragmentManager) {
			@Override
			public int getCount() {
				return fragments.size();
			}
			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the tabs in step when the user swipes instead of tapping.
				highlightTab(position);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		sendTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Moves to the sent page and recolours the tabs straight away.
				viewPager.setCurrentItem(1);
				highlightTab(1);
			}
		});
		tempTab.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
				highlightTab(0);
			}
		});
		findViewById(R.id.mymicrocreate).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the creator with isNote set to false, the same extra the school list
				// screen passes.
				Intent mIntent = new Intent(MyMicroLessonActivity.this, MicroCreateActivity.class);
            	mIntent.putExtra("isNote", false);
            	startActivity(mIntent);
				
			}
		});
		findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * Any position other than 1 is treated as page 0. The selected tab gets a main_bg background
	 * with total_bg text, and the other tab gets a total_bg background with writer text.
	 */
	public void highlightTab(int position) {
		if (1 == position) {
			tempTab.setBackgroundColor(getResources().getColor(
					R.color.total_bg));
			tempTab.setTextColor(getResources().getColor(R.color.writer));
			sendTab.setBackgroundColor(getResources().getColor(
					R.color.main_bg));
			sendTab.setTextColor(getResources().getColor(R.color.total_bg));
		} else {
			sendTab.setBackgroundColor(getResources().getColor(
					R.color.total_bg));
			sendTab.setTextColor(getResources().getColor(R.color.writer));
			tempTab.setBackgroundColor(getResources().getColor(
					R.color.main_bg));
			tempTab.setTextColor(getResources().getColor(R.color.total_bg));
		}
	}
}
