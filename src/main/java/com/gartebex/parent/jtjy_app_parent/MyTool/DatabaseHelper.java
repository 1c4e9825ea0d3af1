/*
 * Opens the local "app.db" at version 1 and creates its history and school tables on first open;
 * neither table has a key or constraint.
 */
package com.gartebex.parent.jtjy_app_parent.MyTool;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        super(context, "app.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table history (id INTEGER, content TEXT)");
        db.execSQL("create table school (type INTEGER, readcount INTEGER, id INTEGER, title TEXT, imgkey TEXT, time TEXT)");
    }

    /**
     * Empty, so raising the version changes no table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
