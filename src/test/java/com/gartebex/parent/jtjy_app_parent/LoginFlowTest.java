/*
 * Covers app start, onboarding, parent and teacher login, identity choice and the teacher-login
 * link, and supplies static helpers that LoginHomeTest reuses. Activities are built with
 * Robolectric, and delayed jumps are triggered by advancing the main looper's clock. Launches are
 * read from the starts recorded on the application. Tests that log in start TestServer first, so
 * the app's HTTP calls reach a local SchoolServer. The app and the assertions share session state
 * through the "news" SharedPreferences file.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.common.LoginState;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.LoginByTeacherActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherMainActivity;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import schoolserver.SchoolServer;

/** App start, onboarding, login, identities, the teacher-login link; helpers the other login tests share. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /**
     * Mode 0 is MODE_PRIVATE. This is the file where the app stores the session fields the tests
     * assert on.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("news", 0);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Polls until any start is recorded application-wide. The one-element array lets the lambda
     * hand the intent out, since a lambda cannot assign a local. The start is consumed, so the
     * next call waits for a later one.
     */
    static Intent next(String what) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(what, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in through the login screen; the intent of the screen it opens. */
    static Intent loginThrough(String name, String password) throws Exception {
        // Needs a running TestServer. The start that follows the click is awaited through next
        // rather than read right away, because the login reply comes back later.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_name_et, name);
        type(login, R.id.login_passwd_et, password);
        login.findViewById(R.id.login_login).performClick();
        return next("screen after login");
    }

    /** The answer's status to a call with the saved userId and token. */
    static String statusWithSavedToken() throws Exception {
        // Missing values fall back to user 0 and an empty token. The server's status string is
        // returned unchanged, and the tests treat "200" as a session that is still accepted.
        Map<String, String> params = new HashMap<>();
        params.put("userId", prefs().getInt("userId", 0) + "");
        params.put("token", prefs().getString("token", ""));
        return new JSONObject(HttpUtils.request("/user/getUserInfo.html", params)).getString("status");
    }

    /**
     * Waits for the latest toast to equal the given text, then returns whatever start is recorded.
     * Callers expect null, meaning the app stayed on its screen.
     */
    static Intent toastOrNext(String toast) throws InterruptedException {
        waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startWaitsTwoSecondsThenOpensOnboardingOrTheMainScreen() throws Exception {
        Robolectric.buildActivity(LoadActivity.class).setup();
        // At 1900 ms nothing may have started. After another 200 ms, 2100 ms in all, onboarding
        // must have started, which brackets a two-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // With no saved login state, the first start goes to onboarding.
        assertEquals(SplashActivity.class.getName(), next("onboarding").getComponent().getClassName());

        // a logged-in parent; the screen paused and resumed before the jump still jumps once
        prefs().edit().putString("mobile", "13800000002").putInt("userType", 0).putBoolean("isLogin", true).commit();
        // A saved session with isLogin true and userType 0 sends the start to the parent main
        // screen instead of onboarding.
        ActivityController<LoadActivity> load = Robolectric.buildActivity(LoadActivity.class).setup();
        // Pausing and resuming before the delay ends must not schedule a second jump. The
        // assertNull after the first start checks that exactly one happened.
        load.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), next("main screen").getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // after logout the start asks for a login
        prefs().edit().putBoolean("isLogin", false).commit();
        // Only isLogin is cleared here. The mobile and userType saved above must not be enough to
        // skip the login screen.
        Robolectric.buildActivity(LoadActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LoginActivity.class.getName(), next("login").getComponent().getClassName());
    }

    @Test
    public void onboardingHasFourPagesAndTheLastOpensLogin() throws Exception {
        Robolectric.buildActivity(LoadActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The onboarding screen is built from the intent the start produced, so it receives the
        // same extras.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next("onboarding")).setup().get();
        ViewPager pager = splash.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        // The first page's button is hidden. The loop below expects exactly the last page to show
        // one.
        assertEquals(View.GONE, pager.getChildAt(0).findViewById(R.id.button).getVisibility());
        // The jump has no animation, and idle lets the pager lay out the new page. Pager children
        // are not ordered by page, so the visible button is found by scanning every child.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        View button = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View b = pager.getChildAt(i).findViewById(R.id.button);
            if (b.getVisibility() == View.VISIBLE) button = b;
        }
        button.performClick();
        assertEquals(LoginActivity.class.getName(), next("login").getComponent().getClassName());
    }

    @Test
    public void parentWithOneIdentityLogsInToTheMainScreen() throws Exception {
        TestServer.start();
        Intent main = loginThrough("13800000002", "123456");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // userType is read with a default of 3, so a missing value cannot pass as the parent value
        // 0.
        assertEquals(2, prefs().getInt("userId", 0));
        assertEquals(0, prefs().getInt("userType", 3));
        assertEquals("1", prefs().getString("classId", ""));
        assertEquals("妈妈", prefs().getString("relation", ""));
        assertTrue(prefs().getBoolean("isLogin", false));
        // The token saved by the login must still be accepted by the server.
        assertEquals("200", statusWithSavedToken());
        // The student name and relation label come from a later user-info request, so they are
        // awaited rather than read at once.
        waitFor("user info", () -> "王小明".equals(prefs().getString("studentName", "")));
        assertEquals("王小明的妈妈", prefs().getString("relationName", ""));
    }

    @Test
    public void teacherWithOneIdentityLogsInToTheTeacherHomeWithItsPushAlias() throws Exception {
        TestServer.start();
        Intent home = loginThrough("13800000001", "123456");
        assertEquals(TeacherMainActivity.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(TeacherMainActivity.class, home).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads Robolectric's captured log for the JPush tag. The expected line carries teacher
        // 1's alias and class tag, written when the teacher home starts.
        assertTrue(ShadowLog.getLogsForTag("JPush").stream().anyMatch(l -> l.msg.equals("alias 1, tags [1]")));
    }

    @Test
    public void loginErrorsAreShown() throws Exception {
        SchoolServer server = TestServer.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty the name check fires first. With a name but no password, the
        // password check fires. Neither toast is awaited, so both must appear during the click
        // itself.
        login.findViewById(R.id.login_login).performClick();
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_name_et, "13800000002");
        login.findViewById(R.id.login_login).performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_passwd_et, "000000");
        login.findViewById(R.id.login_login).performClick();
        // A wrong password must produce its toast and start nothing.
        assertNull(toastOrNext("密码错误"));
        // With the server stopped, the same request fails at the network level. It must then
        // produce the generic failure toast and still start nothing.
        server.stop();
        login.findViewById(R.id.login_login).performClick();
        assertNull(toastOrNext("登录失败"));
    }

    @Test
    public void severalIdentitiesArePagedInTwosAndATapOpensThatIdentitysHome() throws Exception {
        TestServer.start();
        // This mobile has several identities, so login opens the chooser and passes the mobile
        // along as an extra.
        Intent chose = loginThrough("13800001100", "123456");
        assertEquals(ChoseIdentityActivity.class.getName(), chose.getComponent().getClassName());
        assertEquals("13800001100", chose.getStringExtra("mobile"));
        ChoseIdentityActivity screen = Robolectric.buildActivity(ChoseIdentityActivity.class, chose).setup().get();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // Three identities at two per page make two pages. The second page shows one identity,
        // with its second slot hidden, as checked below.
        waitFor("identity pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        // Right after setup, page 0 is the pager's last child. After the page change, the new page
        // is child 0. These indexes follow ViewPager's child order, not page positions.
        View first = pager.getChildAt(pager.getChildCount() - 1);
        assertEquals("孙小刚", text(first, R.id.user1_name));
        assertEquals("(家长)", text(first, R.id.user1_parent));
        assertEquals("孙丽", text(first, R.id.user2_name));
        assertEquals("(老师)", text(first, R.id.user2_parent));
        // The right arrow moves forward one page, and idle lets the change settle before the
        // current item is read.
        screen.findViewById(R.id.right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        View second = pager.getChildAt(0);
        assertEquals("赵小红", text(second, R.id.user1_name));
        assertEquals(View.GONE, second.findViewById(R.id.user2).getVisibility());

        // Choosing the teacher slot of the first page saves that identity's own session: user
        // 1101, userType 1 and class "2".
        first.findViewById(R.id.user2_chose).performClick();
        assertEquals(TeacherMainActivity.class.getName(), next("teacher home").getComponent().getClassName());
        assertEquals(1101, prefs().getInt("userId", 0));
        assertEquals(1, prefs().getInt("userType", 3));
        assertEquals("2", prefs().getString("classId", ""));
        assertEquals("200", statusWithSavedToken());
        waitFor("user info", () -> "孙丽老师".equals(prefs().getString("relationName", "")));
    }

    @Test
    public void identitiesArrivingAfterTheScreenClosedDoNotCrash() throws Exception {
        SchoolServer server = TestServer.start();
        Intent chose = loginThrough("13800001100", "123456");
        // the user leaves the identity screen before its user list comes back
        synchronized (server) {
            Robolectric.buildActivity(ChoseIdentityActivity.class, chose).setup().pause().stop().destroy();
        }
        // Waits until no thread whose class is nested in ChoseIdentityActivity is still alive,
        // then drains the main looper so any posted result runs. The test passes simply by not
        // throwing.
        waitFor("the user list reply", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getEnclosingClass() == ChoseIdentityActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void teacherLoginLinkKeepsTheNameAndOpensThePasswordScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The teacher-login link opens its own screen. That screen is built from the recorded
        // intent so the typed name can be followed through.
        login.findViewById(R.id.login_byteacher).performClick();
        LoginByTeacherActivity link = Robolectric.buildActivity(LoginByTeacherActivity.class, next("teacher login")).setup().get();
        type(link, R.id.login_name_et, "李老师");
        type(link, R.id.login_passwd_et, "123456");
        link.findViewById(R.id.login_login).performClick();
        // usertype, lower case, is a string key separate from the int userType written by the
        // normal login. This path stores "parent" there and sets the static LoginState flag.
        assertEquals(UpdatePwdActivity.class.getName(), next("password screen").getComponent().getClassName());
        assertEquals("李老师", prefs().getString("name", ""));
        assertEquals("parent", prefs().getString("usertype", ""));
        assertTrue(LoginState.loggedIn);
    }
}
