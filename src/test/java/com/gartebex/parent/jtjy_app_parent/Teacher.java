package com.gartebex.parent.jtjy_app_parent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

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

    /** The item of a server list whose key has this value. */
    public static JSONObject item(SchoolServer server, String list, String key, Object value) throws Exception {
        JSONArray items = server.list(list);
        for (int i = 0; i < items.length(); i++) {
            if (String.valueOf(items.getJSONObject(i).get(key)).equals(String.valueOf(value))) return items.getJSONObject(i);
        }
        return null;
    }
}
