/*
 * Robolectric tests of the security screens: Person_Safe_Activity, UpdatePwdActivity and
 * UpdateBoundTelActivity. They run against the server from `Teacher.login`, with the session kept
 * in the "news" preferences. Phone changes need an SMS code. `typeTextedCode` asks for one and
 * reads it from the server's smsCodes list, and `tapWhenCodeKept` retries the submit until the
 * screen has stored the code's reply. A separate `login` helper calls the login endpoint directly,
 * to prove which password the server accepts.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.MeTabTest.PARENT;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import schoolserver.SchoolServer;

/** Security: the masked phone, changing the password, changing the phone, unbinding the account. */
@RunWith(RobolectricTestRunner.class)
public class MeSecurityTest {

    /**
     * The "news" preferences are where the app keeps the session (mobile, token) and the user's
     * details.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("news", 0);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void unbindingEndsTheSession() throws Exception {
        SchoolServer server = Teacher.login(PARENT);
        Activity safe = Robolectric.buildActivity(Person_Safe_Activity.class,
                MeTabTest.open(MeTabTest.meTab(), R.id.person_safe)).setup().get();
        // The masked form keeps the first three and last four digits: 13800000002 is shown as
        // 138****0002.
        assertEquals("138****0002", text(safe, R.id.tel1));
        assertEquals("13800000002", text(safe, R.id.username));

        safe.findViewById(R.id.remove_bound).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("138****0002", ((TextView) dialog.findViewById(R.id.phone)).getText().toString());
        dialog.findViewById(R.id.remove).performClick();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand out the Intent it found. Polling continues
        // until the unbind reply has started a screen.
        waitFor("login screen", () -> (started[0] = shadowOf(safe).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
        // the saved session is gone, so the next start asks for a login
        assertFalse(prefs().contains("mobile") || prefs().contains("token"));
        // The server clears the account's mobile to an empty string on unbinding.
        assertEquals("", server.findUser(PARENT).getString("mobile"));
    }

    /** Asks for a code for this mobile, waits for the text and types its code. */
    static void typeTextedCode(SchoolServer server, Activity screen, String mobile, int codeField) throws Exception {
        // The mobile must already be typed into the screen, because the code request uses it.
        screen.findViewById(R.id.get_smscode).performClick();
        String[] code = new String[1];
        // textedCode returns null until the server has stored a code for this mobile, which keeps
        // waitFor polling.
        waitFor("code texted", () -> (code[0] = textedCode(server, mobile)) != null);
        type(screen, codeField, code[0]);
    }

    /**
     * Scans every stored code and keeps the last one matching the mobile, so a re-sent code wins
     * over an older one.
     */
    private static String textedCode(SchoolServer server, String mobile) {
        try {
            JSONArray codes = server.list("smsCodes");
            String code = null;
            for (int i = 0; i < codes.length(); i++) {
                if (codes.getJSONObject(i).getString("mobile").equals(mobile)) code = codes.getJSONObject(i).getString("code");
            }
            return code;
        } catch (JSONException e) {
            // JSONException is checked and cannot escape the waitFor lambda, so it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Taps the button once the screen holds the texted code (the reply reaches it on another thread). */
    static void tapWhenCodeKept(Activity screen, int button) throws InterruptedException {
        // Each poll clears the toast and taps again. While the screen still answers "not
        // verified", its code reply has not arrived yet. Any other toast, or none, ends the loop
        // after the tap that got through.
        waitFor("code kept", () -> {
            ShadowToast.reset();
            screen.findViewById(button).performClick();
            return !"您还没有进行短信验证！".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    /**
     * Sets the text directly; no keyboard path is needed for these fields.
     */
    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** What the login endpoint answers this mobile and password. */
    private static String login(String mobile, String password) {
        // Sends the credentials the way the login screen does and returns the raw reply text.
        // Callers look for the status value in it.
        Map<String, String> params = new HashMap<>();
        params.put("userName", mobile);
        params.put("password", password);
        return HttpUtils.request("/userLogin.html", params);
    }

    @Test
    public void changedPasswordTakesAtLogin() throws Exception {
        SchoolServer server = Teacher.login(PARENT);
        Activity safe = Robolectric.buildActivity(Person_Safe_Activity.class, new Intent()).setup().get();
        safe.findViewById(R.id.updata_password).performClick();
        Intent intent = shadowOf(safe).getNextStartedActivity();
        // The safe screen marks the password change with "come" = 2. The Intent is handed on
        // unchanged to the change screen.
        assertEquals(2, intent.getIntExtra("come", 0));
        Activity change = Robolectric.buildActivity(UpdatePwdActivity.class, intent).setup().get();
        type(change, R.id.update_old_pwd, "123456");
        type(change, R.id.update_new_pwd, "654321");
        type(change, R.id.update_re_pwd, "654321");
        change.findViewById(R.id.update_button).performClick();
        waitFor("changed", change::isFinishing);
        assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("654321", server.findUser(PARENT).getString("password"));
        // The new password logs in with status "200", while the old one now gets status "0".
        assertTrue(login("13800000002", "654321").contains("\"status\":\"200\""));
        assertTrue(login("13800000002", "123456").contains("\"status\":\"0\""));
    }

    @Test
    public void changedPhoneShowsMasked() throws Exception {
        SchoolServer server = Teacher.login(PARENT);
        // Stores the current mobile before the safe screen opens, so it has a number to show.
        prefs().edit().putString("mobile", "13800000002").commit();
        ActivityController<Person_Safe_Activity> safe = Robolectric.buildActivity(Person_Safe_Activity.class, new Intent()).setup();
        safe.get().findViewById(R.id.phone_ll).performClick();
        Activity bind = Robolectric.buildActivity(UpdateBoundTelActivity.class, shadowOf(safe.get()).getNextStartedActivity()).setup().get();
        // Stopping the safe screen lets its later resume reload the number after the change.
        safe.pause().stop();
        type(bind, R.id.person_bound_phone, "13800001616");
        typeTextedCode(server, bind, "13800001616", R.id.person_bound_code);
        tapWhenCodeKept(bind, R.id.person_boundtel);
        waitFor("bound", bind::isFinishing);
        assertEquals("号码绑定成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("13800001616", server.findUser(PARENT).getString("mobile"));
        safe.start().resume();
        // The new number 13800001616 is masked as 138****1616.
        assertEquals("138****1616", text(safe.get(), R.id.tel1));
    }

    @Test
    public void failuresShowTheirMessages() throws Exception {
        SchoolServer server = Teacher.login(PARENT);
        Activity change = Robolectric.buildActivity(UpdatePwdActivity.class, new Intent().putExtra("come", 2)).setup().get();
        // Empty fields are refused locally, starting with the old password.
        change.findViewById(R.id.update_button).performClick();
        assertEquals("旧密码不能为空", ShadowToast.getTextOfLatestToast());
        // "111111" is not the stored password, so the server refuses and the stored "123456"
        // stays.
        type(change, R.id.update_old_pwd, "111111");
        type(change, R.id.update_new_pwd, "654321");
        type(change, R.id.update_re_pwd, "654321");
        change.findViewById(R.id.update_button).performClick();
        waitFor("refused", () -> "密码修改失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("123456", server.findUser(PARENT).getString("password"));

        // a phone another account holds
        Activity bind = Robolectric.buildActivity(UpdateBoundTelActivity.class, new Intent()).setup().get();
        bind.findViewById(R.id.person_boundtel).performClick();
        assertEquals("手机号不能为空！", ShadowToast.getTextOfLatestToast());
        // 13800000003 belongs to another account, so binding it is refused even with a valid code.
        type(bind, R.id.person_bound_phone, "13800000003");
        typeTextedCode(server, bind, "13800000003", R.id.person_bound_code);
        tapWhenCodeKept(bind, R.id.person_boundtel);
        waitFor("refused", () -> "号码绑定失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("13800000002", server.findUser(PARENT).getString("mobile"));
        // no network: the empty reply fails the same way and closes the dialog
        server.stop();
        ShadowToast.reset();
        bind.findViewById(R.id.person_boundtel).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("no network", () -> "号码绑定失败！".equals(ShadowToast.getTextOfLatestToast()) && !progress.isShowing());
        server.start();

        // unbinding with a session the server no longer knows
        prefs().edit().putString("token", "old").putString("mobile", "13800000002").commit();
        Activity safe = Robolectric.buildActivity(Person_Safe_Activity.class, new Intent()).setup().get();
        safe.findViewById(R.id.remove_bound).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.remove).performClick();
        waitFor("message", () -> "解绑失败，请重新尝试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("13800000002", prefs().getString("mobile", ""));
    }
}
