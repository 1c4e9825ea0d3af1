/*
 * Keeps one shared loader that decodes local pictures on three worker threads into a
 * memory-bounded LRU cache and posts them to the main thread. A weak map records the latest path
 * asked for each view. The worker and the UI step both check it, so a view reused for another path
 * never gets a stale picture.
 */
package com.gartebex.parent.jtjy_app_parent.MyTool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads local pictures as thumbnails, off the UI thread. */
public class ImageLoader {
    private static ImageLoader instance;
    /**
     * The cap is an eighth of the heap limit in bytes, e.g. 32 MB of a 256 MB heap. Each entry
     * weighs its bitmap's byte count.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final Map<ImageView, String> viewPaths = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader getInstance() {
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    public void loadImage(final String path, final ImageView view) {
        viewPaths.put(view, path);
        // On a miss the view keeps what it showed until the decode lands, and a failed decode
        // leaves it that way.
        Bitmap cached = cache.get(path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!path.equals(viewPaths.get(view))) return;
                final Bitmap bm = decode(path, 240);
                if (bm == null) return;
                cache.put(path, bm);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(viewPaths.get(view))) view.setImageBitmap(bm);
                    }
                });
            }
        });
    }

    private static Bitmap decode(String path, int size) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // Doubles while the short side would stay at least size: 1000×800 with size 240 stops at
        // 2, giving 500×400.
        int sample = 1;
        while (Math.min(opts.outWidth, opts.outHeight) / (sample * 2) >= size) sample *= 2;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }
}
