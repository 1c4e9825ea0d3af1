package com.gartebex.parent.jtjy_app_parent.MyTool;

import android.content.Context;

import java.io.File;

public class FileCache {
    private final File dir;

    public FileCache(Context context) {
        dir = new File(context.getCacheDir(), "images");
        dir.mkdirs();
    }

    public File getFile(String url) {
        dir.mkdirs();
        return new File(dir, String.valueOf(String.valueOf(url).hashCode()));
    }

    public void clear() {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }
}
