/*
 * Passes a tag and message to Android's Log at debug level.
 */
package cn.renrador.utils;

import android.util.Log;

public class LogUtil {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
