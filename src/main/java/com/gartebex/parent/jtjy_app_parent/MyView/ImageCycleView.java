/*
 * Shows images as an endlessly paging banner with one indicator dot per image, advancing itself
 * every 3 seconds. setImageResources builds the dots before installing CyclePagerAdapter, since
 * page changes read circleViews; the adapter reports Integer.MAX_VALUE pages and maps each
 * position to an image modulo the list size. autoScrollTask runs on a Handler; touching the pager
 * pauses it, and lifting the finger or the pager coming to rest restarts the 3 s delay.
 * CyclePageListener recolors the dots on each page change. Nothing auto-scrolls until a non-empty
 * list is set, as the task checks circleViews.
 */
package com.gartebex.parent.jtjy_app_parent.MyView;

import android.content.Context;
import android.os.Handler;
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

public class ImageCycleView extends LinearLayout {

    private Context context;

    private ViewPager pager = null;

    private ImageView circleView = null;
    /**
     * Screen density, used to turn the dots' 10 and 5 unit sizes into pixels.
     */
    private float density;
    /**
     * One dot per image, indexed by image position; null until setImageResources gets a non-empty
     * list.
     */
    private ImageView[] circleViews = null;

    private ViewGroup circlesLayout;

    private CyclePagerAdapter adapter;

    private int currentIndex = 0;
    private Handler handler = new Handler();
    /**
     * Set by pauseAutoPlay so a running autoScrollTask does not queue itself again.
     */
    private boolean paused;

    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (circleViews != null) {
                // The adapter reports Integer.MAX_VALUE pages, so a next page always exists;
                // modulo wraps it back to the first image.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                if (!paused) {
                    handler.postDelayed(autoScrollTask, 3000);
                }
            }
        }
    };


    private ArrayList<String> imageUrls;

    public ImageCycleView(Context context) {
        super(context);
        init(context);
    }

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {

        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        // Inflating with this as root attaches the layout as children, so findViewById below finds
        // the pager and dot container.
        LayoutInflater.from(context).inflate(R.layout.ad_cycle_view, this);
        pager = (ViewPager) findViewById(R.id.adv_pager);
        pager.setOnPageChangeListener(new CyclePageListener());
        pager.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch action except ACTION_UP or ACTION_CANCEL cancels the pending
                // auto-scroll, and those two schedule it again after 3 s. Returning false lets
                // the pager still handle the swipe.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        resumeAutoPlay();
                        break;
                    default:
                        pauseAutoPlay();
                }
                return false;
            }
        });
        circlesLayout = (ViewGroup) findViewById(R.id.circles);
    }

    /**
     * Replaces the dots and adapter and restarts auto-scroll; a null or empty list only makes the
     * view visible, so old dots and pages stay.
     */
    public void setImageResources(List<PhotoItem> imageUrlList, CycleItemListener listener) {
        // 清除所有子视图
        if (imageUrlList != null && imageUrlList.size() > 0) {
            setVisibility(View.VISIBLE);
            circlesLayout.removeAllViews();
            // 将点点加入到ViewGroup中
            int count = imageUrlList.size();
            circleViews = new ImageView[count];
            for (int i = 0; i < count; i++) {
                circleView = new ImageView(context);
                // Adding 0.5 rounds to the nearest pixel: at density 1.5, size is (int) 15.5 = 15
                // and padding (int) 8.0 = 8.
                int size = (int) (10 * density + 0.5f);
                int padding = (int) (5 * density + 0.5f);
                LayoutParams params = new LayoutParams(size, size);
                params.leftMargin = 10;
                circleView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                circleView.setLayoutParams(params);
                circleView.setPadding(padding, padding, padding, padding);
                circleViews[i] = circleView;
                // The first dot starts highlighted because a new adapter opens on page 0.
                if (i == 0) {
                    circleViews[i].setBackgroundResource(R.drawable.radiobutton_foucs);
                } else {
                    circleViews[i].setBackgroundResource(R.drawable.radiobutton_normal);
                }
                circlesLayout.addView(circleViews[i]);
            }
            // 设置适配器
            adapter = new CyclePagerAdapter(context, imageUrlList, listener);
            pager.setAdapter(adapter);
            resumeAutoPlay();
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    public void startAutoPlay() {
        resumeAutoPlay();
    }

    public void stopAutoPlay() {
        pauseAutoPlay();
    }

    private void resumeAutoPlay() {
        // Removing the pending task first keeps at most one auto-scroll queued, however often this
        // is called; then the task may post itself again.
        pauseAutoPlay();
        paused = false;
        handler.postDelayed(autoScrollTask, 3000);
    }

    private void pauseAutoPlay() {
        paused = true;
        handler.removeCallbacks(autoScrollTask);
    }

    /**
     * 滑动到指定的位置
     *
     */
    public void setCurrent(int position) {
        pauseAutoPlay();
        if (pager != null) pager.setCurrentItem(position);
    }

    /**
     * 页面切换监听，更新指示点，滑动停止后恢复自动播放
     */
    private final class CyclePageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            // 0 is ViewPager's idle state, reached after a swipe, a setCurrent jump or an
            // auto-scroll settles; each restarts the full 3 s wait.
            if (state == 0) {
                resumeAutoPlay();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // With 4 images, page 6 maps to dot 6 % 4 = 2.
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
     * The view loads no bitmaps itself; the caller supplies image loading and click handling.
     */
    public interface CycleItemListener {
        void onItemClick(int position, View view);

        /**
         * Called with the item's imgKey and the page's ImageView each time a page is created,
         * whether the view is new or reused.
         */
        void loadImage(String imgKey, ImageView view);
    }

    /**
     * 填充ViewPager页面的适配器
     */
    private class CyclePagerAdapter extends PagerAdapter {
        private Context context;
        private List<PhotoItem> images = new ArrayList<PhotoItem>();
        private ArrayList<String> imageUrls = new ArrayList<String>();
        private CycleItemListener listener;
        /**
         * Views taken off the pager by destroyItem, handed out again oldest first by
         * instantiateItem.
         */
        private ArrayList<ImageView> recycledViews;

        public CyclePagerAdapter(Context context, List<PhotoItem> result, CycleItemListener listener) {
            this.context = context;
            this.images = result;
            this.listener = listener;
            recycledViews = new ArrayList<ImageView>();
        }

        @Override
        public int getCount() {
            // An effectively endless page count; positions beyond the list wrap by modulo
            // images.size().
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // With 3 images, position 7 loads image 7 % 3 = 1.
            String uri = images.get(position % images.size()).getImgKey();
            ImageView imageView;
            if (recycledViews.isEmpty()) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                // A reused view keeps the layout params and scale type set when it was first made;
                // its click listener and tag are replaced below.
                imageView = recycledViews.remove(0);
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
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
            pager.removeView(view);
            recycledViews.add(view);
        }
    }


}
