/*
 * Reports and empties the app's internal and external cache folders by walking each tree
 * recursively. A missing external cache counts as zero and is skipped.
 */
package com.gartebex.parent.jtjy_app_parent.MyTool;

import android.content.Context;

import java.io.File;

public class CacheHelper {
    public static String getCacheSize(Context context) {
        long size = sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
        // Under 1 MiB it shows kilobytes, e.g. 524288 bytes gives "512.00KB"; otherwise megabytes,
        // e.g. 3145728 gives "3.00MB".
        return size < 1024 * 1024 ? String.format("%.2fKB", size / 1024.0) : String.format("%.2fMB", size / 1048576.0);
    }

    public static void clearCache(Context context) {
        delete(context.getCacheDir());
        delete(context.getExternalCacheDir());
    }

    private static long sizeOf(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long n = 0;
        File[] files = f.listFiles();
        if (files != null) for (File c : files) n += sizeOf(c);
        return n;
    }

    private static void delete(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File c : files) {
            // Children go first so the emptied folder can be deleted; the cache roots themselves
            // are kept.
            if (c.isDirectory()) delete(c);
            c.delete();
        }
    }
}
