/*
 * Loads downscaled images into ImageViews in the background. display remembers the URL each view
 * wants, shows a memory cache hit or the placeholder, and queues a LoadImageTask on a five-thread
 * pool. That task calls loadBitmap, which decodes the cached file or downloads it first, caches
 * the bitmap in memory and posts a ShowBitmapTask to the view's Activity. isStale is checked
 * before loading, before posting and on the UI thread, so only a view's latest URL is shown;
 * clearCache empties both caches.
 */
package com.gartebex.parent.jtjy_app_parent.MyTool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.gartebex.parent.jtjy_app_parent.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Same flow as the other loaders, but files come from FileCache and are decoded downscaled,
 * keeping each side at 70 px or more.
 */
public class SampledImageLoader {
    /**
     * Weak keys let unused views drop out; synchronization is needed because pool threads read
     * while the UI thread writes.
     */
    private Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executor;
    private Bitmap currentBitmap;
    private List<Bitmap> bitmaps = new ArrayList<Bitmap>();

    final int placeholderRes = R.drawable.null_picture;
    MemoryCache memoryCache = new MemoryCache();
    FileCache fileCache;

    public SampledImageLoader(Context context) {
        fileCache = new FileCache(context);
        executor = Executors.newFixedThreadPool(5);
    }

    public void display(String url, ImageView imageView) {
        viewUrls.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            submitLoad(url, imageView);
            imageView.setImageResource(R.drawable.null_picture);

        }

    }
    private void submitLoad(String url, ImageView imageView) {

        ImageRequest imageReq = new ImageRequest(url, imageView);
        try {
            // If the pool refuses the task, for example after shutdown, both caches are cleared
            // and the view keeps the placeholder set by display.
            executor.submit(new LoadImageTask(imageReq));
        } catch (Exception e) {
            clearCache();
        }
    }

    public Bitmap loadBitmap(String url) {
        File imgFile = fileCache.getFile(url);
        Bitmap map = null;
        // null from a missing or unreadable file triggers the download below.
        map = decodeSampled(imgFile);
        if (map == null) {
            // 本地文件中无该图片，从网络获取
            HttpURLConnection conn = null;
            InputStream is = null;
            OutputStream os = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                is = conn.getInputStream();
                os = new FileOutputStream(imgFile);
                copyStream(is, os);
                // Closing here lets the decode read a complete file, and nulling os keeps finally
                // from closing it a second time.
                os.close();
                os = null;
                map = decodeSampled(imgFile);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Closed before the delete so the file handle is released; os is nulled so finally
                // skips it.
                EmojiFilter.closeQuietly(os);
                os = null;
                imgFile.delete();
                map = null;
            } finally {
                EmojiFilter.closeQuietly(os);
                EmojiFilter.closeQuietly(is);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return map;
    }

    private Bitmap decodeSampled(File f) {
        FileInputStream boundsIn = null;
        FileInputStream dataIn = null;
        try {
            // decode image size
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // This pass fills only outWidth and outHeight without allocating pixels; a missing
            // file throws FileNotFoundException and the method returns null.
            opt.inJustDecodeBounds = true;
            boundsIn = new FileInputStream(f);
            BitmapFactory.decodeStream(boundsIn, null, opt);
            // find the bigest sample size
            int width = opt.outWidth;
            int height = opt.outHeight;
            int scale = 1;
            // Halves both sides while each half stays at least 70: 1000x600 goes 500x300, 250x150,
            // 125x75, then 62 < 70 stops it at scale 8. An unreadable file leaves outWidth at -1,
            // so the loop stops at scale 1 and the decode returns null.
            while (true) {
                if (width / 2 < 70 || height / 2 < 70)
                    break;
                width /= 2;
                height /= 2;
                scale *= 2;
            }
            // decode with sample size
            BitmapFactory.Options opt2 = new BitmapFactory.Options();
            // With inSampleSize 8 the example decodes to about 125x75.
            opt2.inSampleSize = scale;
            // A second stream is opened because the bounds pass has already consumed the first.
            dataIn = new FileInputStream(f);
            return BitmapFactory.decodeStream(dataIn, null, opt2);
        } catch (FileNotFoundException e) {
        } finally {
            EmojiFilter.closeQuietly(boundsIn);
            EmojiFilter.closeQuietly(dataIn);
        }
        return null;
    }

    /**
     * Stale when the view has no entry or now maps to a different URL, so work for an older
     * binding is dropped.
     */
    boolean isStale(ImageRequest imgReq) {
        String imgUrl = viewUrls.get(imgReq.target);
        return imgUrl == null || !imgUrl.equals(imgReq.url);
    }

    private class ImageRequest {
        public String url;
        public ImageView target;
        public ImageRequest(String url, ImageView imageView) {
            this.url = url;
            this.target = imageView;
        }
    }

    class LoadImageTask implements Runnable {
        ImageRequest imageReq;

        LoadImageTask(ImageRequest imgReq) {
            this.imageReq = imgReq;

        }

        @Override
        public void run() {
            if (!isStale(imageReq)) {
                Bitmap loaded = loadBitmap(imageReq.url);
                // Cached before the second check so the download is kept even if this view has
                // moved on.
                memoryCache.put(imageReq.url, loaded);
                if (!isStale(imageReq)) {
                    ShowBitmapTask show = new ShowBitmapTask(loaded, imageReq);
                    // Requires an Activity context; otherwise this cast throws on the pool thread.
                    Activity act = (Activity) imageReq.target.getContext();
                    act.runOnUiThread(show);
                }
            }
        }
    }
    class ShowBitmapTask implements Runnable {
        Bitmap bitmap;
        ImageRequest imageReq;

        public ShowBitmapTask(Bitmap downloadedBitmap, ImageRequest imgReq) {
            this.bitmap = downloadedBitmap;
            this.imageReq = imgReq;
        }

        @Override
        public void run() {
            // Rechecked on the UI thread because the view may have been rebound after posting;
            // null shows the placeholder.
            if (!isStale(imageReq)) {
                if (this.bitmap != null) {
                    imageReq.target.setImageBitmap(this.bitmap);
                } else {
                    imageReq.target.setImageResource(placeholderRes);
                }
            }
        }
    }
    public void clearCache() {
        memoryCache.clear();
        fileCache.clear();
    }

    /**
     * Chunks of 1024 bytes until end of stream. Exceptions stop the copy and are rethrown
     * unchecked.
     */
    public static void copyStream(InputStream is, OutputStream os) {
        final int buffer_size = 1024;
        try {
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
