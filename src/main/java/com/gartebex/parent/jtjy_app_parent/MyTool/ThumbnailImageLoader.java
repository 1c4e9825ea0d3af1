/*
 * Loads small thumbnails into ImageViews in the background, keeping each decoded side at 30 px or
 * more. display records the URL a view wants, shows a memory cache hit or the placeholder, and
 * submits a LoadImageTask to a five-thread pool. That task checks isStale, gets the bitmap through
 * loadBitmap from the file cache or from a download into it, puts it in the memory cache and posts
 * a ShowBitmapTask to the view's Activity. ShowBitmapTask checks isStale again before setting the
 * image, so only the latest URL recorded for a view is shown.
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
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailImageLoader {
    /**
     * Weak keys let unused views drop out; synchronization is needed because pool threads read
     * while the UI thread writes.
     */
    private Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executor;

    final int placeholderRes = R.drawable.null_picture;
    MemoryCache memoryCache = new MemoryCache();
    FileCache fileCache;

    public ThumbnailImageLoader(Context context) {
        fileCache = new FileCache(context);
        executor = Executors.newFixedThreadPool(5);
    }

    public void display(String url, ImageView imageView) {
        viewUrls.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        else {

            submitLoad(url, imageView);
            imageView.setImageResource(R.drawable.null_picture);

        }

    }

    private void submitLoad(String url, ImageView imageView) {
        ImageRequest imageReq = new ImageRequest(url, imageView);
        // A task the pool rejects, for example after shutdown, makes submit throw
        // RejectedExecutionException out of display.
        executor.submit(new LoadImageTask(imageReq));
    }

    public Bitmap loadBitmap(String url) {
        File imgFile = fileCache.getFile(url);
        Bitmap map = null;
        // null from a missing or undecodable file falls through to the download.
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
                // Closed and nulled before decoding so the file is complete and finally does not
                // close it again.
                os.close();
                os = null;

                map = decodeSampled(imgFile);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Closing before the delete releases the handle; nulling os skips the second close
                // in finally.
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
        try {
            // decode image size
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Bounds-only pass that fills outWidth and outHeight without pixels; a missing file
            // throws FileNotFoundException, which is caught to return null.
            opt.inJustDecodeBounds = true;
            FileInputStream boundsIn = new FileInputStream(f);
            // Each stream is closed right after its own decode, even if decoding throws.
            try {
                BitmapFactory.decodeStream(boundsIn, null, opt);
            } finally {
                EmojiFilter.closeQuietly(boundsIn);
            }
            // find the bigest sample size
            int width = opt.outWidth;
            int height = opt.outHeight;
            int scale = 1;
            // Halves while both halves stay at least 30: 400x300 goes 200x150, 100x75, 50x37, then
            // 25 < 30 stops it at scale 8. A failed bounds pass leaves -1 sizes and scale 1.
            while (true) {
                if (width / 2 < 30 || height / 2 < 30)
                    break;
                width /= 2;
                height /= 2;
                scale *= 2;
            }
            // decode with sample size
            BitmapFactory.Options opt2 = new BitmapFactory.Options();
            // A power-of-two sample size, so the example decodes near 50x37.
            opt2.inSampleSize = scale;
            // A fresh stream is needed because the bounds pass read and closed the first.
            FileInputStream in = new FileInputStream(f);
            try {
                return BitmapFactory.decodeStream(in, null, opt2);
            } finally {
                EmojiFilter.closeQuietly(in);
            }
        } catch (FileNotFoundException e) {
        }
        return null;
    }

    /**
     * Stale when the view has no entry or now maps to another URL; a row rebound from A to B drops
     * the task for A.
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
        ImageRequest imageRequest;

        LoadImageTask(ImageRequest imgReq) {
            this.imageRequest = imgReq;
        }

        @Override
        public void run() {
            if (!isStale(imageRequest)) {
                Bitmap loadedBitmap = loadBitmap(imageRequest.url);
                // Cached before the second check so the download is kept even if this view has
                // moved on.
                memoryCache.put(imageRequest.url, loadedBitmap);
                if (!isStale(imageRequest)) {
                    ShowBitmapTask show = new ShowBitmapTask(loadedBitmap, imageRequest);
                    // Requires an Activity context; any other context makes this cast throw on the
                    // pool thread.
                    Activity act = (Activity) imageRequest.target.getContext();
                    act.runOnUiThread(show);
                }
            }
        }
    }

    class ShowBitmapTask implements Runnable {
        Bitmap bitmap;
        ImageRequest imageRequest;

        public ShowBitmapTask(Bitmap downloadedBitmap, ImageRequest imgReq) {
            this.bitmap = downloadedBitmap;
            this.imageRequest = imgReq;
        }

        @Override
        public void run() {
            // Rechecked on the UI thread since the view may have been rebound after posting; null
            // shows the placeholder.
            if (!isStale(imageRequest)) {
                if (this.bitmap != null) {
                    imageRequest.target.setImageBitmap(this.bitmap);
                } else {
                    imageRequest.target.setImageResource(placeholderRes);
                }
            }
        }
    }
    public void clearCache() {
        memoryCache.clear();
        fileCache.clear();
    }

    /**
     * Copies 1024-byte chunks until read returns -1. Any exception becomes a RuntimeException,
     * which the catch in loadBitmap handles like other failures by deleting the file.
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
