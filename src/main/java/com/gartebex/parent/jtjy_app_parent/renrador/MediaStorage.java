/*
 * Builds directory paths under the root returned by c.a() plus the app's package name, creates
 * such directories, formats the current time, and deletes files from the buffer subdirectory.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import cn.renrador.b.c;

import com.gartebex.parent.jtjy_app_parent.R;

import java.io.File;
import java.text.SimpleDateFormat;

public class MediaStorage {
    public static final String BUFFER_DIR = "buffer";
    public static final String VIDEO_DIR = "video";
    public static final String PHOTO_DIR = "photo";
    public static final String DATA_DIR = "data";

    /**
     * Succeeds when the path is a directory after mkdirs, so a directory that already existed also
     * returns true.
     */
    public static boolean ensureDirectory(String dir) {
        String dirPath = buildDirPath(dir);
        File outputDir = new File(dirPath);
        outputDir.mkdirs();
        if (!outputDir.isDirectory()) {
            return false;
        }
        return true;
    }

    /**
     * The result always ends with "/"; a null or empty dir gives just the package directory, while
     * "video" gives root/package/video/.
     */
    public static String buildDirPath(String dir) {
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(c.a())
                .append("/")
                .append(getPackageBase())
                .append("/");
        if (null != dir && !dir.isEmpty()) {
            pathBuilder.append(dir)
                    .append("/");
        }
        return pathBuilder.toString();
    }

    public static String currentTimestamp() {
        return formatTime("yyyyMMddHHmmss");
    }

    public static String formatTime(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return String.valueOf(formatter.format(System.currentTimeMillis()));
    }

    /**
     * Strips ".R" from R's canonical name, so com.gartebex.parent.jtjy_app_parent.R becomes
     * com.gartebex.parent.jtjy_app_parent.
     */
    public static String getPackageBase() {
        return R.class.getCanonicalName().replace(".R", "");
    }

    /**
     * filename is appended right after the buffer path's trailing slash; false means File.delete
     * removed nothing.
     */
    public static boolean deleteBufferFile(String filename) {
        String filepath = buildDirPath(BUFFER_DIR) + filename;
        File file = new File(filepath);
        return file.delete();
    }
}
