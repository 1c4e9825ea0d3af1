/*
 * Drives the login screens under Robolectric against a test school server started for each test.
 * It covers the first login of a parent, the first login of a teacher, and the reset of a
 * forgotten password. Each test builds one activity at a time from the Intent the previous screen
 * started and taps its views. It then checks toasts, the next started Intent, shared preferences
 * and the users the server stores. Helpers from LoginFlowTest and Teacher do the login, typing and
 * waiting, and smsIntent builds the SMS broadcast from which the reset screen reads the code the
 * server texted.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.LoginFlowTest.loginThrough;
import static com.gartebex.parent.jtjy_app_parent.LoginFlowTest.next;
import static com.gartebex.parent.jtjy_app_parent.LoginFlowTest.prefs;
import static com.gartebex.parent.jtjy_app_parent.LoginFlowTest.text;
import static com.gartebex.parent.jtjy_app_parent.LoginFlowTest.toastOrNext;
import static com.gartebex.parent.jtjy_app_parent.LoginFlowTest.type;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gartebex.parent.jtjy_app_parent.ui_teacher.JudgeIdentity_TeacherActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.JudgeIdentity_TeacherSchoolActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import schoolserver.SchoolServer;

/** First login (parent and teacher) and the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginPasswordTest {

    @Test
    public void firstLoginOfAParentChangesThePasswordThenBindsThePhone() throws Exception {
        SchoolServer server = TestServer.start();
        // loginThrough returns the Intent the login ended on. For this first-login parent that is
        // the identity screen, which carries the typed password as "passwd", and the class id has
        // already been stored in preferences.
        Intent judge = loginThrough("13800001103", "123456");
        assertEquals("123456", judge.getStringExtra("passwd"));
        assertEquals("1", prefs().getString("classId", ""));
        JudgeIdentity_ParentActivity parent = Robolectric.buildActivity(JudgeIdentity_ParentActivity.class, judge).setup().get();
        assertEquals("三年级一班", text(parent.getWindow().getDecorView(), R.id.student_class));
        assertEquals("王小明", text(parent.getWindow().getDecorView(), R.id.student_name));
        // Taps the first Button found by a depth-first walk of the window; the identity screen
        // then starts the password screen.
        firstButton(parent.getWindow().getDecorView()).performClick();
        Intent update = next("password screen");
        assertEquals(FristUpdatePwdActivity.class.getName(), update.getComponent().getClassName());

        FristUpdatePwdActivity pwd = Robolectric.buildActivity(FristUpdatePwdActivity.class, update).setup().get();
        pwd.findViewById(R.id.update_button).performClick();
        // With both fields still empty, the first check fails with a toast.
        assertEquals("新密码不能为空", ShadowToast.getTextOfLatestToast());
        type(pwd, R.id.update_new_pwd, "654321");
        type(pwd, R.id.update_re_pwd, "654320");
        pwd.findViewById(R.id.update_button).performClick();
        assertEquals("两次输入不一致", ShadowToast.getTextOfLatestToast());
        // Only when both fields match does the screen go on. The next started Intent is the
        // phone-binding screen, and the server now holds the new password with isFirstLogin set to
        // 1.
        type(pwd, R.id.update_re_pwd, "654321");
        pwd.findViewById(R.id.update_button).performClick();
        assertEquals(UpdateBoundTelActivity.class.getName(), next("phone binding").getComponent().getClassName());
        assertEquals("654321", server.findUser(1103).getString("password"));
        assertEquals(1, server.findUser(1103).getInt("isFirstLogin"));

        // the old password is refused by the server
        FristUpdatePwdActivity again = Robolectric.buildActivity(FristUpdatePwdActivity.class, update).setup().get();
        // This second screen is built from the same Intent, so it still sends "123456" as the
        // current password, which no longer matches after the change above.
        type(again, R.id.update_new_pwd, "111111");
        type(again, R.id.update_re_pwd, "111111");
        again.findViewById(R.id.update_button).performClick();
        // toastOrNext, given the server's refusal message, must return null here.
        assertNull(toastOrNext("原密码错误"));
    }

    /**
     * Returns the view itself if it is a Button, otherwise the first hit among its children
     * searched in order, depth first, or null when the tree has none. Subclasses of Button such as
     * CheckBox also match.
     */
    private static View firstButton(View view) {
        if (view instanceof Button) return view;
        // The loop condition also guards against leaves: a view that is neither a Button nor a
        // ViewGroup runs zero iterations and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = firstButton(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void firstLoginOfATeacherSavesTheIdCardThenChangesThePassword() throws Exception {
        SchoolServer server = TestServer.start();
        Intent judge = loginThrough("13800001104", "123456");
        // Kept as a controller so that the result of the ID-card screen can later be handed back
        // to this same instance.
        ActivityController<JudgeIdentity_TeacherActivity> teacher = Robolectric.buildActivity(JudgeIdentity_TeacherActivity.class, judge).setup();
        assertEquals("周明", text(teacher.get().getWindow().getDecorView(), R.id.student_name));
        firstButton(teacher.get().getWindow().getDecorView()).performClick();
        // The identity screen starts the ID-card screen for a result, so the Intent is taken from
        // the for-result queue.
        Intent card = shadowOf(teacher.get()).getNextStartedActivityForResult().intent;
        assertEquals(JudgeIdentity_TeacherSchoolActivity.class.getName(), card.getComponent().getClassName());

        JudgeIdentity_TeacherSchoolActivity school = Robolectric.buildActivity(JudgeIdentity_TeacherSchoolActivity.class, card).setup().get();
        // A five-digit number fails the format check with a toast; the 18-character number below
        // passes and is saved.
        type(school, R.id.idcard, "12345");
        school.findViewById(R.id.submits).performClick();
        assertEquals("身份证格式错误", ShadowToast.getTextOfLatestToast());
        type(school, R.id.idcard, "440101198001010022");
        school.findViewById(R.id.submits).performClick();
        // Saving goes through the server, so the test waits until the screen finishes. It then
        // checks the OK result and the card both on the server and in the "card" preference.
        waitFor("card saved", school::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(school).getResultCode());
        assertEquals("440101198001010022", server.findUser(1104).getString("card"));
        assertEquals("440101198001010022", prefs().getString("card", ""));

        // Robolectric does not pass the result back by itself. Handing RESULT_OK to the identity
        // screen makes it start the password screen, passing the login password on.
        shadowOf(teacher.get()).receiveResult(card, Activity.RESULT_OK, null);
        Intent update = next("password screen");
        assertEquals(FristUpdatePwdActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("123456", update.getStringExtra("passwd"));
        // or skipped
        JudgeIdentity_TeacherSchoolActivity skip = Robolectric.buildActivity(JudgeIdentity_TeacherSchoolActivity.class, card).setup().get();
        // Skipping on a fresh card screen finishes it at once, with no server wait, and also
        // reports RESULT_OK.
        skip.findViewById(R.id.jump).performClick();
        assertTrue(skip.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(skip).getResultCode());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCodeAndLoginTakesIt() throws Exception {
        SchoolServer server = TestServer.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_pass).performClick();
        ForgetPasswdActivity forget = Robolectric.buildActivity(ForgetPasswdActivity.class, next("forgot password")).setup().get();
        // A seven-digit number is refused with a format toast.
        type(forget, R.id.person_bound_phone, "1380000");
        forget.findViewById(R.id.get_smscode).performClick();
        assertEquals("号码格式输入错误！", ShadowToast.getTextOfLatestToast());

        type(forget, R.id.person_bound_phone, "13800000002");
        forget.findViewById(R.id.get_smscode).performClick();
        // The password fields become visible only once the request for a code has gone through.
        waitFor("code sent", () -> forget.findViewById(R.id.passwd_ll).getVisibility() == View.VISIBLE);
        // The server keeps each texted code in its "smsCodes" list, holding both the message text
        // and the bare code.
        JSONObject sms = item(server, "smsCodes", "mobile", "13800000002");
        // The server's message text is sent as an SMS from this sender, and the main looper is
        // idled so the broadcast is handled. The code field must then hold the server's code
        // without the test typing it.
        forget.sendOrderedBroadcast(smsIntent("10690000000000", sms.getString("text")), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sms.getString("code"), text(forget.getWindow().getDecorView(), R.id.person_bound_code));

        type(forget, R.id.new_pwd, "abc123");
        type(forget, R.id.re_pwd, "abc123");
        forget.findViewById(R.id.person_boundtel).performClick();
        waitFor("reset", forget::isFinishing);
        // After the reset finishes the screen, the server holds the new password, and a normal
        // login with it reaches MainActivity.
        assertEquals("密码修改成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("abc123", server.findUser(2).getString("password"));
        assertEquals(MainActivity.class.getName(), loginThrough("13800000002", "abc123").getComponent().getClassName());
    }

    @Test
    public void passwordResetErrorsAreShown() throws Exception {
        SchoolServer server = TestServer.start();
        ForgetPasswdActivity forget = Robolectric.buildActivity(ForgetPasswdActivity.class).setup().get();
        // No user has this number, yet a code is still sent for it, as the lookup in "smsCodes"
        // below shows.
        type(forget, R.id.person_bound_phone, "13900000009");
        forget.findViewById(R.id.get_smscode).performClick();
        waitFor("code sent", () -> forget.findViewById(R.id.passwd_ll).getVisibility() == View.VISIBLE);
        type(forget, R.id.person_bound_code, "000000x");
        type(forget, R.id.new_pwd, "abc123");
        type(forget, R.id.re_pwd, "abc123");
        forget.findViewById(R.id.person_boundtel).performClick();
        // the server checks the code: the reply to sending it does not hold it
        waitFor("refused", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // With the server's real code the code check passes, so the next refusal is for the
        // unregistered number.
        type(forget, R.id.person_bound_code, item(server, "smsCodes", "mobile", "13900000009").getString("code"));
        forget.findViewById(R.id.person_boundtel).performClick();
        assertNull(toastOrNext("该手机号未注册"));
    }

    /** An SMS_RECEIVED broadcast carrying one GSM PDU (UCS-2 text) from this sender. */
    static Intent smsIntent(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes: 14 for the sender used above.
        pdu.write(sender.length());
        pdu.write(0x81);
        // Digits are packed two per byte with each pair swapped, and an odd count is padded with
        // F. For "10690000000000" the first pairs "10" and "69" become 0x01 and 0x96.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        byte[] time = {0x62, 0x21, 0x51, 0x00, 0x00, 0x00, 0x23};
        pdu.write(time, 0, time.length);
        // UTF-16BE gives two bytes for each character of the body.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        // write keeps only the low eight bits, so this length byte is right only for bodies of at
        // most 255 bytes, that is 127 characters.
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        // The PDU travels in the "pdus" extra as an Object array holding one byte array per
        // message part.
        return new Intent(SMSBroadcastReceiver.ACTION_SMS_RECEIVED).putExtra("pdus", new Object[]{pdu.toByteArray()});
    }
}
