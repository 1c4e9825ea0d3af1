/*
 * Shows images in an endlessly paging pager with one indicator dot per image, moved only by the
 * user or setCurrent. setImageResources builds the dots before installing ShowPagerAdapter, since
 * page changes read circleViews; the adapter reports Integer.MAX_VALUE pages, maps each position
 * to an image modulo the list size and reuses views that destroyItem returns. ShowPageListener
 * keeps one dot highlighted and records the selected image index, which getCurrentUrl returns.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;

import java.util.ArrayList;
import java.util.List;

public class ImageShowView extends LinearLayout {

    private Context context;

    private ViewPager pager = null;

    private ImageView circleView = null;
    /**
     * Display density that converts the dots' 10 and 5 unit sizes to pixels.
     */
    private float density;
    /**
     * Dots indexed by image position; null until a non-empty list is set.
     */
    private ImageView[] circleViews = null;

    private ViewGroup circlesLayout;

    private ShowPagerAdapter adapter;

    /**
     * Selected image index, kept by ShowPageListener and returned by getCurrentUrl; 0 until the
     * page first changes.
     */
    private int currentIndex = 0;

    private String url = "";

    public ImageShowView(Context context) {
        super(context);
        init(context);
    }

    public ImageShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        LayoutInflater.from(context).inflate(R.layout.ad_cycle_view, this);
        pager = (ViewPager) findViewById(R.id.adv_pager);
        pager.setOnPageChangeListener(new ShowPageListener());
        pager.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch returns false, so the pager handles all touches itself.
                switch (event.getAction()) {
                    default:
                        return false;
                }
            }
        });
        circlesLayout = (ViewGroup) findViewById(R.id.circles);
    }

    /**
     * A null or empty list only makes the view visible, leaving earlier dots and pages in place.
     */
    public void setImageResources(List<PhotoItem> imageUrlList, ShowItemListener listener) {
        // 清除所有子视图
        if (imageUrlList != null && imageUrlList.size() > 0) {
            setVisibility(View.VISIBLE);
            circlesLayout.removeAllViews();
            // 将点点加入到ViewGroup中
            int count = imageUrlList.size();
            circleViews = new ImageView[count];
            for (int i = 0; i < count; i++) {
                circleView = new ImageView(context);
                // The + 0.5 rounds to the nearest pixel: at density 3, size is (int) 30.5 = 30 and
                // padding (int) 15.5 = 15.
                int size = (int) (10 * density + 0.5f);
                int padding = (int) (5 * density + 0.5f);
                LayoutParams params = new LayoutParams(size, size);
                params.leftMargin = 10;
                circleView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                circleView.setLayoutParams(params);
                circleView.setPadding(padding, padding, padding, padding);
                circleViews[i] = circleView;
                // Page 0 is shown first, so its dot starts highlighted.
                if (i == 0) {
                    circleViews[i].setBackgroundResource(R.drawable.radiobutton_foucs);
                } else {
                    circleViews[i].setBackgroundResource(R.drawable.radiobutton_normal);
                }
                circlesLayout.addView(circleViews[i]);
            }
            // 设置适配器
            adapter = new ShowPagerAdapter(context, imageUrlList, listener);
            pager.setAdapter(adapter);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * 滑动到指定的位置
     */
    public void setCurrent(int position) {
        if (pager != null) pager.setCurrentItem(position);
    }

    /**
     * Returns the selected image index, not a URL.
     */
    public int getCurrentUrl() {
        return currentIndex;
    }


    /**
     * 页面切换监听，更新指示点
     */
    private final class ShowPageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // With 5 images, page 12 maps to dot 12 % 5 = 2, which is also stored as the current
            // index.
            int newPosition = position % circleViews.length;
            currentIndex = newPosition;
            circleViews[newPosition].setBackgroundResource(R.drawable.radiobutton_foucs);
            for (int i = 0; i < circleViews.length; i++) {
                if (newPosition != i) {
                    circleViews[i].setBackgroundResource(R.drawable.radiobutton_normal);
                }
            }
        }

    }

    /**
     * Callers load each image by key into the given view and handle clicks by image index.
     */
    public interface ShowItemListener {
        void onItemClick(int position, View view);

        void loadImage(String imgKey, ImageView view);
    }

    /**
     * 填充ViewPager页面的适配器
     */
    private class ShowPagerAdapter extends PagerAdapter {
        private Context context;
        private List<PhotoItem> images = new ArrayList<PhotoItem>();
        private ShowItemListener listener;
        /**
         * Pages removed in destroyItem wait here and are reused oldest first.
         */
        private ArrayList<ImageView> recycledViews;

        public ShowPagerAdapter(Context context, List<PhotoItem> result, ShowItemListener listener) {
            this.context = context;
            this.images = result;
            this.listener = listener;
            recycledViews = new ArrayList<ImageView>();
        }

        @Override
        public int getCount() {
            // Practically endless paging; positions are wrapped by modulo images.size().
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // With 2 images, position 5 loads image 5 % 2 = 1.
            String uri = images.get(position % images.size()).getImgKey();
            ImageView imageView;
            if (recycledViews.isEmpty()) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                // A recycled view keeps its first layout params and scale type; listener and tag
                // are reset below.
                imageView = recycledViews.remove(0);
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click reports the image index, not the pager position.
                    listener.onItemClick(position % images.size(), v);
                }
            });
            imageView.setTag(uri);
            container.addView(imageView);
            listener.loadImage(uri, imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView view = (ImageView) object;
            // Detaches the page from the pager and keeps it for the next instantiateItem call.
            pager.removeView(view);
            recycledViews.add(view);
        }
    }


}
