/*
 * Static wrappers over android.util.Log at debug level, except i at info level; all use the fixed
 * tag except d(tag, msg).
 */
package cn.renrador.utils.log;

import android.util.Log;

/**
 * Debug logging of the board under the tag "renrador".
 */
public class DebugLog {
    private static final String TAG = "renrador";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * String.valueOf turns a null message into the text "null".
     */
    public static void log(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
