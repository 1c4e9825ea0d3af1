/*
 * Shows four guide images in a swipeable pager and opens the login screen from a button that
 * appears only on the last page. onCreate inflates one page view per drawable into pageViews, then
 * installs GuidePagerAdapter, which adds and removes those prebuilt views as the pager asks. The
 * page change listener does nothing.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {
    private ViewPager viewPager;
    /**
     * The array order is the page order, and its length sets both the page count and which page
     * shows the button.
     */
    private int[] guideImages= {R.drawable.load_one, R.drawable.load_two, R.drawable.load_three, R.drawable.load_four};
    private List<View> pageViews;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        guideImages=null;
        pageViews=null;
        viewPager=null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        pageViews = new ArrayList<View>();
        for (int i = 0; i < guideImages.length; i++) {
            View view = getLayoutInflater().inflate(R.layout.splash_item, null);
            ImageView iv=(ImageView)view.findViewById(R.id.image);
            iv.setImageResource(guideImages[i]);
            TextView button=(TextView)view.findViewById(R.id.button);
            // Every page gets the click listener, but the visibility check below hides the button
            // on all pages but the last.
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(SplashActivity.this,LoginActivity.class);
                    startActivity(intent);
                }
            });
            // With four images, only the page at index 3 shows the button.
            if(i==guideImages.length-1)
               button.setVisibility(View.VISIBLE);
            else
                button.setVisibility(View.GONE);


            pageViews.add(view);
        }
        initViewPager();
    }

    private void initViewPager() {
        viewPager=(ViewPager)findViewById(R.id.viewpager);
        viewPager.setAdapter(new GuidePagerAdapter());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Serves the prebuilt views from pageViews instead of creating pages on demand, so each
     * position always maps to the same view.
     */
    public class GuidePagerAdapter extends PagerAdapter {


        @Override
        public void destroyItem(View container,int position,Object object) {
            ((ViewPager)container).removeView(pageViews.get(position));
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            // onDestroy sets pageViews to null, so the count falls back to 0 instead of throwing.
            return  pageViews != null ? pageViews.size() : 0;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager)container).addView(pageViews.get(position),0);
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view==object;
        }



    }

}
