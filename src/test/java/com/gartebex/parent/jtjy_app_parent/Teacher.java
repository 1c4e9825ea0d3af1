package com.gartebex.parent.jtjy_app_parent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import schoolserver.SchoolServer;

/** What the screen tests share: the stub server, a logged-in user and a bounded wait. */
public final class Teacher {
    public static final int TEACHER = 1;
    public static final String CARD = "440101198001010011";

    private Teacher() {
    }

    /** Starts the server and logs this user in as the login screen would (userId, token, name, teacher's card). */
    public static SchoolServer login(int userId) throws Exception {
        SchoolServer server = TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("news", 0).edit().putInt("userId", userId)
                .putString("token", server.issueToken(userId)).putString("name", server.findUser(userId).getString("name"))
                .putInt("userType", server.findUser(userId).getInt("userType")).putString("card", CARD).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return server;
    }

    /** Runs the main looper until the condition holds, at most 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    /** A finger's swipe up the list: it scrolls to the end, pulls past the load limit and lets go. */
    public static void pullUp(PullToRefreshLayout pull) throws InterruptedException {
        swipe(pull, pull.getHeight() - 1, -20);
    }

    /** A finger's swipe down the list: it scrolls to the top, pulls past the refresh limit and lets go. */
    public static void pullDown(PullToRefreshLayout pull) throws InterruptedException {
        swipe(pull, 0, 20);
    }

    /** Once the list is back in place (a refresh's result shows for a second), 150 moves of dy from y. */
    private static void swipe(PullToRefreshLayout pull, int y, int dy) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the list back in place", () -> pull.getChildAt(1).getTop() == 0);
        long start = SystemClock.uptimeMillis();
        for (int i = 0, steps = 150; i <= steps + 1; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + 10 * i, action, pull.getWidth() / 2f, y + dy * i, 0);
            pull.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The item of a server list whose key has this value. */
    public static JSONObject item(SchoolServer server, String list, String key, Object value) throws Exception {
        JSONArray items = server.list(list);
        for (int i = 0; i < items.length(); i++) {
            if (String.valueOf(items.getJSONObject(i).get(key)).equals(String.valueOf(value))) return items.getJSONObject(i);
        }
        return null;
    }
}
