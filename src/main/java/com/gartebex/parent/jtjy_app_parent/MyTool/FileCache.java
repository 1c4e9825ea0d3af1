package com.gartebex.parent.jtjy_app_parent.MyTool;

import android.content.Context;

import java.io.File;

public class FileCache {
    private final Context context;

    /** Touches no file yet: an Activity builds its loader before it has a context to ask. */
    public FileCache(Context context) {
        this.context = context;
    }

    private File dir() {
        File dir = new File(context.getCacheDir(), "images");
        dir.mkdirs();
        return dir;
    }

    public File getFile(String url) {
        return new File(dir(), String.valueOf(String.valueOf(url).hashCode()));
    }

    public void clear() {
        File[] files = dir().listFiles();
        if (files != null) for (File f : files) f.delete();
    }
}
