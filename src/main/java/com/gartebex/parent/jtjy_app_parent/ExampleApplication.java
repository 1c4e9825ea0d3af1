/*
 * Creates the app-wide image loader and database session once in onCreate and keeps them where any
 * code can reach them. The static getters return null if read before this Application's onCreate
 * has run.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Application;

import com.gartebex.parent.jtjy_app_parent.MyTool.ImageLoader2;

import cn.renrador.model.db.DaoMaster;
import cn.renrador.model.db.DaoSession;

public class ExampleApplication extends Application {
    private static ExampleApplication instance;
    private static ImageLoader2 imageLoader;
    private DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        imageLoader = new ImageLoader2(this);
        // Opens or creates the "notes-db" database for writing.
        daoSession = new DaoMaster(new DaoMaster.DevOpenHelper(this, "notes-db").getWritableDb()).newSession();
    }

    public static ExampleApplication getInstance() {
        return instance;
    }

    public static ImageLoader2 getImageLoader() {
        return imageLoader;
    }

    /**
     * Returns the same loader as getImageLoader.
     */
    public static ImageLoader2 getHelper() {
        return imageLoader;
    }

    public DaoSession getDatabase() {
        return daoSession;
    }
}
