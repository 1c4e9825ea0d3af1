/*
 * Exercises the parent and teacher home screens after a real login against TestServer. It covers
 * tab switching and the back key, the start-up storage and version checks, the download and
 * installer hand-off, and push notification taps. It also covers the message list rows and the
 * dialog shown when the session ended elsewhere. Fixture data is changed through the SchoolServer
 * handle before a home screen is built, so the app sees the change on its first requests. Dialogs,
 * toasts and logs are read from Robolectric shadows, and each read of a recorded start consumes
 * it.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.LoginFlowTest.loginThrough;
import static com.gartebex.parent.jtjy_app_parent.LoginFlowTest.next;
import static com.gartebex.parent.jtjy_app_parent.LoginFlowTest.prefs;
import static com.gartebex.parent.jtjy_app_parent.LoginFlowTest.text;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.gartebex.parent.jtjy_app_parent.fragment.class_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.found_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.news_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.person_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.study_fragment;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.StatisticsActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherClassAnnounceActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherMainActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherSchoolAnnounceActivity;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import schoolserver.SchoolServer;

/** The parent's and teacher's main screens, version update, push taps and the two message tabs. */
@RunWith(RobolectricTestRunner.class)
public class LoginHomeTest {
    /**
     * A single key-down of BACK. dispatchKeyEvent passes it to the activity's own key handling,
     * which decides between switching tabs and leaving.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    /**
     * A generic form of the discovery-tab lookup: it returns the first framework fragment of the
     * given type, or null when that tab has not been added.
     */
    private static <T extends Fragment> T fragment(Activity home, Class<T> type) {
        for (Fragment f : home.getFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The message tab's list once its rows have arrived. */
    private static ListView rows(Activity home) throws InterruptedException {
        // The rows come from a server request, so the adapter is awaited until it holds at least
        // one row.
        ListView list = home.findViewById(R.id.news_list);
        waitFor("message rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Taps the row of this typeIndex. */
    private static void tapRow(ListView list, int typeIndex) {
        // Every row whose typeIndex matches is clicked, not just the first. performItemClick
        // receives a freshly inflated row, so the list's item listener runs with both position and
        // id set to i.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((com.gartebex.parent.jtjy_app_parent.model.MessageSummary) list.getAdapter().getItem(i)).typeIndex == typeIndex) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    /** Another device logs in as this user: the saved session ends there. */
    private static void loginElsewhere(String mobile) {
        // Sends a fresh login with the fixture password. The tests expect this to invalidate the
        // token the app saved earlier.
        Map<String, String> params = new HashMap<>();
        params.put("userName", mobile);
        params.put("password", "123456");
        HttpUtils.request("/userLogin.html", params);
    }

    /** After a login elsewhere, two resumes of the home screen show the logged-in-elsewhere dialog once. */
    private static void showsOneElsewhereDialog(ActivityController<?> home, String mobile) throws Exception {
        loginElsewhere(mobile);
        String body = "您的账户已在别地登录，点击此消息去登录";
        // Each pause/resume makes the home screen recheck its session. The first must raise the
        // dialog. The second, after a short sleep and a drained looper, must not add another one.
        home.pause().resume();
        waitFor("logged in elsewhere", () -> shownDialogs(body) == 1);
        home.pause().resume();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shownDialogs(body));
    }

    private static long shownDialogs(String body) {
        // Dialogs without a dialog_body view are filtered out first, so text is never called on a
        // missing view.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.dialog_body) != null
                && text(d.findViewById(R.id.dialog_body).getRootView(), R.id.dialog_body).equals(body)).count();
    }

    @Test
    public void parentHomeHasFiveTabsBadgeTokenAliasAndFolders() throws Exception {
        SchoolServer server = TestServer.start();
        Activity home = Robolectric.buildActivity(MainActivity.class, loginThrough("13800000002", "123456")).setup().get();
        assertTrue(fragment(home, news_fragment.class).isVisible());
        // the class-ring posts of class 1, none seen before
        int posts = 0;
        // Counts the fixture moments for class 1, the logged-in parent's class. The app is
        // expected to store this number under parentclassNum2 once the count has loaded.
        for (int i = 0; i < server.list("moments").length(); i++) posts += server.list("moments").getJSONObject(i).getInt("classId") == 1 ? 1 : 0;
        // Copied to an effectively final local so the lambda can read it.
        int count = posts;
        waitFor("class-ring count", () -> prefs().getInt("parentclassNum2", 0) == count);
        shadowOf(Looper.getMainLooper()).idle();
        // A nonzero unseen count makes the badge on the messages tab visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_news).findViewById(R.id.news_number).getVisibility());
        int[] tabs = {R.id.main_homeword, R.id.main_school, R.id.main_found, R.id.main_person};
        Class<?>[] shown = {study_fragment.class, class_fragment.class, found_fragment.class, person_fragment.class};
        // Each tab click must show its own fragment while the messages fragment stays added but
        // hidden, so tabs are shown and hidden, not replaced.
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(fragment(home, (Class<? extends Fragment>) shown[i]).isVisible());
            assertTrue(fragment(home, news_fragment.class).isHidden());
        }
        // The upload token is fetched by a separate request, so it is awaited. Only its prefix is
        // checked.
        waitFor("upload token", () -> prefs().getString("qiniutoken", "").startsWith("up"));
        // The home screen creates an audio folder under external storage during start-up.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "yjxy/audio").isDirectory());
        assertTrue(ShadowLog.getLogsForTag("JPush").stream().anyMatch(l -> l.msg.equals("alias 2, tags [1]")));
    }

    @Test
    public void openedOnTheClassTabBackGoesToTheFirstTabThenHome() throws Exception {
        TestServer.start();
        // The extra come set to 4 opens the home screen on the class tab, with the class tab icon
        // in its focused state.
        Intent open = loginThrough("13800000002", "123456").putExtra("come", 4);
        Activity home = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue(fragment(home, class_fragment.class).isVisible());
        assertEquals(R.drawable.table_class_foucs, shadowOf(((android.widget.ImageView) home.findViewById(R.id.main_school_rl))
                .getDrawable()).getCreatedFromResId());
        // The first back only returns to the messages tab and starts nothing. The second starts
        // the launcher's home intent.
        home.dispatchKeyEvent(BACK);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(home, news_fragment.class).isVisible());
        assertNull(shadowOf(home).getNextStartedActivity());
        home.dispatchKeyEvent(BACK);
        assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void withoutStorageTheDialogLeavesTheApp() throws Exception {
        TestServer.start();
        Intent open = loginThrough("13800000002", "123456");
        // Storage is marked removed before the activity is built, so the check and its dialog
        // happen during setup.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity home = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.findViewById(R.id.dialog_body).getRootView(), R.id.dialog_body).startsWith("应用数据加载过程需要存储设备支持"));
        // Cancel in the storage dialog finishes the screen and sends the user to the launcher.
        dialog.findViewById(R.id.cancel).performClick();
        assertTrue(home.isFinishing());
        assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        SchoolServer server = TestServer.start();
        Intent open = loginThrough("13800000002", "123456");
        // Raising versionCode in the fixture makes the app see a newer version. The dialog must
        // show the fixture's update notes as two lines.
        server.data.getJSONObject("version").put("versionCode", 14).put("versionName", "2.1");
        Activity home = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.version) != null);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("1.作业提交更稳定\n2.班级圈图片更清晰", text(update.findViewById(R.id.version).getRootView(), R.id.version));
        update.findViewById(R.id.upload).performClick();
        // The progress bar is taken from the download dialog before the installer start is
        // awaited, so its final value can be checked afterwards.
        ProgressBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.bar);
        Intent install = next("installer");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the package stays in the app's own cache and the installer is granted it by a content address
        assertEquals("content://com.gartebex.parent.jtjy_app_parent.apkprovider/apk/yjxy.apk", install.getDataString());
        // The read-permission flag is what lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(home.getCacheDir(), "yjxy.apk");
        // The cached file must be exactly as long as the bytes served at apkUrl, which shows the
        // whole download was written.
        assertEquals(new URL(ServerUrls.apkUrl).openStream().readAllBytes().length, apk.length());
        assertEquals(100, bar.getProgress());
        assertTrue(home.isFinishing());

        // a must-update version offers only update or leave
        server.data.getJSONObject("version").put("versionStatus", 1);
        // With versionStatus 1 the dialog has an upload button but no version text view. Its
        // cancel leaves to the launcher.
        Activity again = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        waitFor("must-update dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.version) == null
                && ShadowDialog.getLatestDialog().findViewById(R.id.upload) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(shadowOf(again).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void versionXmlWithoutWhitespaceBetweenTagsStillOffersTheUpdate() throws Exception {
        SchoolServer server = TestServer.start();
        Intent open = loginThrough("13800000002", "123456");
        // the same version data written compactly, one tag right after the other
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><version><versionCode>14</versionCode><versionName>2.1</versionName>"
                + "<versionStatus>0</versionStatus><versionNews>1.作业提交更稳定2.班级圈图片更清晰</versionNews><updateTime>2026-12-01</updateTime></version>";
        // Only the version route is replaced. The news arrives without a newline, yet the same
        // two-line text is expected, so tag parsing must not depend on whitespace between
        // elements.
        server.route("/version.xml", request -> new SchoolServer.Raw(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8)));
        Robolectric.buildActivity(MainActivity.class, open).setup();
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.version) != null);
        assertEquals("1.作业提交更稳定\n2.班级圈图片更清晰", text(ShadowDialog.getLatestDialog().findViewById(R.id.version).getRootView(), R.id.version));
    }

    @Test
    public void tappedNotificationOpensItsScreen() throws Exception {
        // Broadcasts a JPush notification-opened intent, passing a copy of the base intent each
        // time. The messageType field of the extra's JSON decides which screen opens.
        Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(opened).putExtra(JPushInterface.EXTRA_EXTRA, "{\"messageType\":\"班级通知\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(New_class_reportActivity.class.getName(), next("class notices").getComponent().getClassName());
        // A malformed extra must start nothing and must not throw.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(opened).putExtra(JPushInterface.EXTRA_EXTRA, "not json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void noticeSummaryRowsOpenTheirScreensAndSwitchAccount() throws Exception {
        SchoolServer server = TestServer.start();
        // the parent has read the earlier class notices; one new one arrives
        JSONArray notices = server.list("classNotices");
        // Marks every existing notice as read by user 1100, then appends one unread notice from
        // user 1 for class 1. The class-notice row should then show a count of exactly 1.
        for (int i = 0; i < notices.length(); i++) notices.getJSONObject(i).getJSONArray("readers").put(1100);
        notices.put(new JSONObject().put("id", 1100).put("classIds", new JSONArray().put(1)).put("userId", 1)
                .put("content", "周五开家长会").put("voice", "").put("createTime", "2027-01-05 08:00:00").put("readers", new JSONArray()));
        ChoseIdentityActivity chose = Robolectric.buildActivity(ChoseIdentityActivity.class, loginThrough("13800001100", "123456")).setup().get();
        ViewPager pager = chose.findViewById(R.id.viewpager);
        waitFor("identities", () -> pager.getChildCount() > 0);
        // Right after setup the last child is page 0. Its first slot is the parent identity, user
        // 1100.
        pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.user1_chose).performClick();
        assertEquals(1100, prefs().getInt("userId", 0));
        Activity home = Robolectric.buildActivity(MainActivity.class, next("parent home")).setup().get();
        ListView list = rows(home);
        View classRow = null;
        // The class-notice row is found by its type label. Its content, sender and unread count
        // must come from the notice appended above.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.news_item_news_type).equals("班级通知")) classRow = row;
        }
        assertEquals("周五开家长会", text(classRow, R.id.news_item_news_main));
        assertEquals("李老师", text(classRow, R.id.news_item_news_com));
        assertEquals("1", text(classRow, R.id.news_number));
        // The row with typeIndex 4 opens the class-notice screen.
        tapRow(list, 4);
        assertEquals(New_class_reportActivity.class.getName(), next("class notices").getComponent().getClassName());

        // The row with typeIndex 8 asks to switch account. Confirming reopens the chooser for the
        // saved mobile.
        tapRow(list, 8);
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        Intent again = next("identity chooser");
        assertEquals(ChoseIdentityActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("13800001100", again.getStringExtra("mobile"));
    }

    @Test
    public void sessionEndedElsewhereShowsOneDialogLeadingToLoginAndOneIdentityCannotSwitch() throws Exception {
        TestServer.start();
        Intent open = loginThrough("13800000002", "123456");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, open).setup();
        // A parent with a single identity gets a toast instead of the chooser when switching
        // account.
        tapRow(rows(home.get()), 8);
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        waitFor("no other account", () -> "您还没有关联其他账号".equals(ShadowToast.getTextOfLatestToast()));

        showsOneElsewhereDialog(home, "13800000002");
        ((View) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_body).getParent()).performClick();
        // Clicking the dialog body's parent view leads to the login screen.
        assertEquals(LoginActivity.class.getName(), next("login").getComponent().getClassName());
    }

    @Test
    public void teacherMessagesAddLoginPointsOpenStatisticsAndTheNoticeScreens() throws Exception {
        SchoolServer server = TestServer.start();
        // This is the live fixture array. The app's login-point request appends to it, so its
        // length is polled instead of read once.
        JSONArray points = server.list("integrals");
        int before = points.length();
        ActivityController<TeacherMainActivity> home = Robolectric.buildActivity(TeacherMainActivity.class,
                loginThrough("13800000001", "123456")).setup();
        ListView list = rows(home.get());
        waitFor("login point", () -> points.length() == before + 1);
        assertEquals(1, points.getJSONObject(before).getInt("userId"));
        assertEquals("login", points.getJSONObject(before).getString("type"));
        // The row with typeIndex 10 opens the statistics screen for the homework kind.
        tapRow(list, 10);
        Intent statistics = next("statistics");
        assertEquals(StatisticsActivity.class.getName(), statistics.getComponent().getClassName());
        assertEquals("作业统计", statistics.getStringExtra("type"));

        // an administrator chooses class or school notices
        home.get().findViewById(R.id.add).performClick();
        // For an administrator, add opens a popup offering class or school notices, and the school
        // choice is clicked here.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.school_announce).performClick();
        assertEquals(TeacherSchoolAnnounceActivity.class.getName(), next("school notice").getComponent().getClassName());
        // With isAdministrator set to 0, a new teacher home opens the class-notice screen straight
        // from add, with no popup.
        prefs().edit().putInt("isAdministrator", 0).commit();
        TeacherMainActivity other = Robolectric.buildActivity(TeacherMainActivity.class).setup().get();
        other.findViewById(R.id.add).performClick();
        assertEquals(TeacherClassAnnounceActivity.class.getName(), next("class notice").getComponent().getClassName());

        // The teacher home also shows the logged-in-elsewhere dialog only once, and it must remain
        // open rather than finish.
        showsOneElsewhereDialog(home, "13800000001");
        assertFalse(home.get().isFinishing());
    }
}
