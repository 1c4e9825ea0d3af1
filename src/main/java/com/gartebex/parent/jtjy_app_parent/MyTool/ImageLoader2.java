/*
 * Loads images for ImageViews from a memory cache, a file cache or the network, off the UI thread.
 * display records which URL each view currently wants, shows a memory hit at once, and otherwise
 * queues a LoadImageTask on a five-thread pool and shows the placeholder. The task reads or
 * downloads the file through loadBitmap, puts the result in the memory cache, then posts a
 * ShowBitmapTask to the view's Activity. Both tasks check isStale first, so a view rebound to
 * another URL, as in a recycled list row, never receives the older image.
 */
package com.gartebex.parent.jtjy_app_parent.MyTool;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.gartebex.parent.jtjy_app_parent.R;

import java.io.File;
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

public class ImageLoader2 {
    /**
     * Weak keys let views that are no longer referenced drop out of the map; the synchronized
     * wrapper is needed because pool threads read it while the UI thread writes.
     */
    private Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executor;
    private Bitmap displayBitmap;
    private  Bitmap loadedBitmap;

    final int placeholderRes = R.drawable.null_picture;
    MemoryCache memoryCache = new MemoryCache();
    FileCache fileCache;

    public ImageLoader2(Context context) {
        fileCache = new FileCache(context);
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * 加载图片流程
     * 1）获取映射的url，再取已经存放的（弱引用）图片，正确则显示，完成流程；
     * 2）若缓存中获取失败再去文件缓存中
     * 3）如果上两步获取失败，就联网获取
     *
     */
    public void display(String url, ImageView imageView) {
        // Recorded before any task for this view can check isStale, so the newest URL always wins.
        viewUrls.put(imageView, url);
        displayBitmap = memoryCache.get(url);
        if (displayBitmap != null) {
            imageView.setImageBitmap(displayBitmap);
        }
        else {

            submitLoad(url, imageView);
            imageView.setImageResource(R.drawable.null_picture);

        }

    }

    private void submitLoad(String url, ImageView imageView) {
        ImageRequest imageReq = new ImageRequest(url, imageView);
        executor.submit(new LoadImageTask(imageReq));
    }

    public Bitmap loadBitmap(String url) {
        File imgFile = fileCache.getFile(url);

        Bitmap map = null;
        //加载本地文件
        map = EmojiFilter.decodeBitmap(imgFile.getAbsolutePath());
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
                // Closed before decoding so every written byte is in the file; closing again in
                // finally has no effect on an already closed FileOutputStream.
                os.close();
                map = EmojiFilter.decodeBitmap(imgFile.getAbsolutePath());
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure, including a partial download, deletes the file so a later load does
                // not decode a truncated image and goes back to the network.
                imgFile.delete();
                map = null;
            } finally {
                try { if (is != null) is.close(); } catch (Exception e) { }
                try { if (os != null) os.close(); } catch (Exception e) { }
                if (conn != null) conn.disconnect();
            }
        }
        return map;
    }

    boolean isStale(ImageRequest imgReq) {
        String imgUrl = viewUrls.get(imgReq.target);
        // Stale when the view has no entry or now maps to another URL; for example, a row bound to
        // A and then to B makes the task for A stop.
        return imgUrl == null || !imgUrl.equals(imgReq.url);
    }

    /**
     * 包含图片加载请求信息
     */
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
                // Stored before the second check, so a finished download is kept for later display
                // calls even if this view has moved on.
                memoryCache.put(imageRequest.url, loadedBitmap);
                if (!isStale(imageRequest)) {
                    ShowBitmapTask show = new ShowBitmapTask(loadedBitmap, imageRequest);
                    // Requires the view's context to be an Activity; any other context makes this
                    // cast throw on the pool thread.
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
            // Checked again on the UI thread because the view may have been rebound between
            // posting and running; a null bitmap shows the placeholder instead.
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
     * Copies in 1024-byte chunks until read returns -1. Any exception ends the copy and is
     * rethrown unchecked to the caller.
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
