package com.gartebex.parent.jtjy_app_parent;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gartebex.parent.jtjy_app_parent.MyView.PullToRefreshView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/** What the discovery and micro-lesson tests share: a login with the prefs those screens read, the last toast, a pull. */
public final class Discover {
    public static final int PARENT = 2;

    private Discover() {
    }

    /** Logs the user in and saves what the identity choice saves besides (ChoseIdentityActivity.saveUser). */
    public static SchoolServer login(int userId) throws Exception {
        SchoolServer server = Teacher.login(userId);
        String name = server.findUser(userId).getString("name");
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit()
                .putString("headimage", "http://files.example/seed-note-2.png").putString("userName", name)
                .putString("classId", String.valueOf(server.findUser(userId).getInt("classId")))
                .putString("relationName", userId == Teacher.TEACHER ? name + "老师" : name + "的妈妈").commit();
        return server;
    }

    /** An int field of the server list's item with this id (for waits), -1 when missing. */
    public static int field(SchoolServer server, String list, int id, String key) {
        try {
            return Teacher.item(server, list, "id", id).optInt(key, -1);
        } catch (Exception e) {
            return -1;
        }
    }

    /** The user's collection of this item (noticeId) and type, or null. */
    public static org.json.JSONObject collection(SchoolServer server, int userId, int noticeId, int type) throws Exception {
        for (int i = 0; i < server.list("collections").length(); i++) {
            org.json.JSONObject c = server.list("collections").getJSONObject(i);
            if (c.getInt("userId") == userId && c.getInt("noticeId") == noticeId && c.getInt("type") == type) return c;
        }
        return null;
    }

    /** Whether the user's collections hold this item of this type (for waits). */
    public static boolean collected(SchoolServer server, int userId, int noticeId, int type) {
        try {
            return collection(server, userId, noticeId, type) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the image view shows this drawable resource. */
    public static boolean shows(View image, int drawable) {
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) image).getDrawable();
        return d != null && shadowOf(d).getCreatedFromResId() == drawable;
    }

    /** The number of comments on a target ("find:3") the server holds. */
    public static int comments(SchoolServer server, String target) throws Exception {
        int n = 0;
        for (int i = 0; i < server.list("comments").length(); i++) {
            n += target.equals(server.list("comments").getJSONObject(i).getString("target")) ? 1 : 0;
        }
        return n;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The count of a list's adapter, 0 before it has one. */
    public static int count(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /** The row of a list at this position, as the list would show it. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Pulls the view's content up (load more) or down (refresh) with a finger, past the bar. */
    public static void pull(PullToRefreshView view, boolean up) {
        View content = view.getChildAt(1);
        if (content instanceof AbsListView) {
            // a finger first scrolls the list to the end it pulls from
            ((AbsListView) content).setSelection(up ? ((AbsListView) content).getCount() - 1 : 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        float from = 400, step = up ? -40 : 40;
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 10; i++) {
            view.onTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, 100, from + i * step, 0));
        }
        view.onTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 100, from + 10 * step, 0));
    }
}
