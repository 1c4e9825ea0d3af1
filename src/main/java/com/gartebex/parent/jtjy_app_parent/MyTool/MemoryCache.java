/*
 * Wraps an LRU bitmap cache capped at an eighth of the heap limit, measured in bitmap bytes. put
 * ignores null keys or bitmaps, and get treats a null key as a miss.
 */
package com.gartebex.parent.jtjy_app_parent.MyTool;

import android.graphics.Bitmap;
import android.util.LruCache;

public class MemoryCache {
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public Bitmap get(String url) {
        return url == null ? null : cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) cache.put(url, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}
