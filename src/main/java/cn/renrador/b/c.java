package cn.renrador.b;

import android.os.Environment;

/**
 * Storage root of the board's files.
 */
public class c {

    public static String a() {
        return Environment.getExternalStorageDirectory().getPath();
    }
}
