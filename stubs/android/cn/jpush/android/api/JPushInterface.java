// Stands in for the push SDK's JPushInterface (not served): no push service here; the broadcast
// actions and extras keep the SDK's documented values, and setAliasAndTags reports success (0).
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    private static boolean debug;

    public static void setDebugMode(boolean enable) {
        debug = enable;
    }

    /**
     * This stub only logs, whereas the SDK's init starts the push service.
     */
    public static void init(Context context) {
        if (debug) Log.d("JPush", "init " + context.getPackageName());
    }

    public static void onResume(Context context) {
        if (debug) Log.d("JPush", "onResume " + context);
    }

    public static void onPause(Context context) {
        if (debug) Log.d("JPush", "onPause " + context);
    }

    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
                                       final TagAliasCallback callback) {
        if (debug) Log.d("JPush", "alias " + alias + ", tags " + tags);
        // Always answers code 0, posted to the main looper, without contacting the push server;
        // the SDK can report failure codes.
        new Handler(Looper.getMainLooper()).post(() -> callback.gotResult(0, alias, tags));
    }
}
