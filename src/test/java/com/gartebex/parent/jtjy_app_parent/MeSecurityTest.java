package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.MeTabTest.PARENT;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/** Security: the masked phone, changing the password, changing the phone, unbinding the account. */
@RunWith(RobolectricTestRunner.class)
public class MeSecurityTest {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("news", 0);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void unbindingEndsTheSession() throws Exception {
        SchoolServer server = login(PARENT);
        Activity safe = Robolectric.buildActivity(Person_Safe_Activity.class,
                MeTabTest.open(MeTabTest.meTab(), R.id.person_safe)).setup().get();
        assertEquals("138****0002", text(safe, R.id.tel1));
        assertEquals("13800000002", text(safe, R.id.username));

        safe.findViewById(R.id.remove_bound).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("138****0002", ((TextView) dialog.findViewById(R.id.phone)).getText().toString());
        dialog.findViewById(R.id.remove).performClick();
        Intent[] started = new Intent[1];
        waitFor("login screen", () -> (started[0] = shadowOf(safe).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
        // the saved session is gone, so the next start asks for a login
        assertFalse(prefs().contains("mobile") || prefs().contains("token"));
        assertEquals("", server.findUser(PARENT).getString("mobile"));
    }

    @Test
    public void unbindRefusedShowsTheMessage() throws Exception {
        login(PARENT);
        prefs().edit().putString("token", "old").putString("mobile", "13800000002").commit();
        Activity safe = Robolectric.buildActivity(Person_Safe_Activity.class, new Intent()).setup().get();
        safe.findViewById(R.id.remove_bound).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.remove).performClick();
        waitFor("message", () -> "解绑失败，请重新尝试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("13800000002", prefs().getString("mobile", ""));
    }
}
