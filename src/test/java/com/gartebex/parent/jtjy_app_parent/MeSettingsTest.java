/*
 * Robolectric tests of the parent's settings (Person_Setting_Activity) and the teacher's settings
 * (Teacher_Setting_Activity). Switches are checked by reading the "news" preferences. The cache
 * size is checked after writing a known file into the cache directory. Logout is checked by asking
 * the server about the old token through `sessionAnswer`. `logOutElsewhere` ends the saved session
 * on the server directly, as another device would, and is also used by the profile tests.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.MeTabTest.PARENT;
import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.ui_teacher.Teacher_Setting_Activity;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import schoolserver.SchoolServer;

/** Settings: switches kept in prefs, cache size and clear, about, logout; the teacher's settings. */
@RunWith(RobolectricTestRunner.class)
public class MeSettingsTest {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("news", 0);
    }

    /** What the server answers the session saved at login now. */
    static String sessionAnswer(int userId, String token) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", "" + userId);
        params.put("token", token);
        return HttpUtils.request("/getIntegral.html", params);
    }

    /** Logs the saved session out, as another screen of the user would. */
    static void logOutElsewhere(int userId) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", "" + userId);
        params.put("token", prefs().getString("token", ""));
        HttpUtils.request("/userOutLogin.html", params);
    }

    /**
     * Polls because the logout reply arrives on another thread before the next screen is started.
     */
    private static Intent waitForStart(Activity screen) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor("next screen", () -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void parentSettingsKeepSwitchesClearCacheAndLogOut() throws Exception {
        login(PARENT);
        // Keeps the token from before logout so the server can be asked about it afterwards.
        String token = prefs().getString("token", "");
        // 2048 bytes in the cache directory should show as 2048 / 1024 = 2.00KB, and as 0.00KB
        // once cleared.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.bin"))) {
            out.write(new byte[2048]);
        }
        Activity settings = Robolectric.buildActivity(Person_Setting_Activity.class,
                MeTabTest.open(MeTabTest.meTab(), R.id.person_setting)).setup().get();
        CheckBox upload = settings.findViewById(R.id.remind_upload);
        // Both reminder switches start checked when nothing has been stored yet.
        assertTrue(upload.isChecked() && ((CheckBox) settings.findViewById(R.id.remind_download)).isChecked());
        upload.performClick();
        // The default of true means a false result proves the tap wrote the switch. A fresh
        // settings screen must then read it back as unchecked.
        assertFalse(prefs().getBoolean("upload", true));
        assertFalse(((CheckBox) Robolectric.buildActivity(Person_Setting_Activity.class).setup().get()
                .findViewById(R.id.remind_upload)).isChecked());

        TextView cache = settings.findViewById(R.id.clean_text);
        assertEquals("2.00KB", cache.getText().toString());
        settings.findViewById(R.id.clean_ll).performClick();
        assertEquals("0.00KB", cache.getText().toString());

        settings.findViewById(R.id.about_us).performClick();
        assertEquals(AboutUsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.cancel).performClick();
        Intent login = waitForStart(settings);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // On successful logout the settings screen finishes and starts the login screen.
        assertTrue(settings.isFinishing());
        assertFalse(prefs().getBoolean("isLogin", true));
        assertTrue(sessionAnswer(PARENT, token).contains("token invalid"));
    }

    @Test
    public void teacherSettingsKeepSwitchesAndLogOut() throws Exception {
        login(TEACHER);
        String token = prefs().getString("token", "");
        Activity settings = Robolectric.buildActivity(Teacher_Setting_Activity.class, new Intent()).setup().get();
        settings.findViewById(R.id.remind_download).performClick();
        assertFalse(prefs().getBoolean("download", true));
        settings.findViewById(R.id.about_us).performClick();
        assertEquals(AboutUsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.cancel).performClick();
        assertEquals(LoginActivity.class.getName(), waitForStart(settings).getComponent().getClassName());
        assertFalse(prefs().getBoolean("isLogin", true));
        assertTrue(sessionAnswer(TEACHER, token).contains("token invalid"));
    }

    @Test
    public void teacherLogoutRefusedShowsTheMessage() throws Exception {
        login(TEACHER);
        // A token the server does not recognise makes the logout fail with the server's message,
        // and no login screen is started.
        prefs().edit().putString("token", "old").commit();
        Activity settings = Robolectric.buildActivity(Teacher_Setting_Activity.class, new Intent()).setup().get();
        settings.findViewById(R.id.cancel).performClick();
        waitFor("message", () -> "token invalid".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void teacherLeavingDuringLogoutIsLoggedOutWithoutTheLoginScreen() throws Exception {
        SchoolServer server = login(TEACHER);
        ActivityController<Teacher_Setting_Activity> settings = Robolectric.buildActivity(Teacher_Setting_Activity.class, new Intent()).setup();
        // While the server is locked, the logout tap only shows its progress dialog. The screen is
        // destroyed before any reply can be handled.
        synchronized (server) {
            settings.get().findViewById(R.id.cancel).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            settings.pause().stop().destroy();
        }
        // The logout request runs on a thread nested in Teacher_Setting_Activity. The wait lasts
        // until that thread has ended.
        waitFor("the logout reply", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getEnclosingClass() == Teacher_Setting_Activity.class));
        // Running the posted reply handling after destruction must still clear isLogin, but must
        // not start the login screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(settings.get()).getNextStartedActivity());
        assertFalse(prefs().getBoolean("isLogin", true));
    }
}
