/*
 * Drives the teacher screens under Robolectric against the SchoolServer that login returns, then
 * checks both the widgets and the records that server holds. The publish test goes from the
 * homework tab's add button through the form, a failed send and a retried send, the tab's reload
 * and a parent's view of the same item; fill is its shared step for choosing class, type and text.
 * readers and groups turn a class notice's read or unread list into one comparable string, for two
 * tests that differ only in the server data they alter first. The reading tests depend on the
 * screen's own per-second countdown and its leave dialog.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherHomeworkGradingTest.open;
import static com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherHomeworkListTest.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherHomeworkListTest.homeworkTab;
import static com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherHomeworkListTest.listView;
import static com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherHomeworkListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.AddHomeTeacherActivity;
import com.gartebex.parent.jtjy_app_parent.MainActivity;
import com.gartebex.parent.jtjy_app_parent.New_class_reportActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.fragment.homework_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_center_fragment;
import com.gartebex.parent.jtjy_app_parent.model.HomeItem_Item;
import com.gartebex.parent.jtjy_app_parent.model.HomeWork;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.model.WeakHome;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import schoolserver.SchoolServer;

/** Publishing homework, the "+" menus, who read a class notice, and the reading screen's countdown. */
@RunWith(RobolectricTestRunner.class)
public class TeacherHomeworkPublishTest {

    /** Fills the form's class (from the class dialog), type (from the type dialog) and text. */
    private static void fill(View form, int typeId, String body) throws InterruptedException {
        // The condition reopens the class dialog on every attempt, so when the adapter is still
        // empty it dismisses that dialog before returning false and the next attempt starts from a
        // closed dialog; only once classes have arrived does it click the first one, row 0.
        waitFor("the teacher's classes", () -> {
            form.findViewById(R.id.chose_class).performClick();
            Dialog classes = ShadowDialog.getLatestDialog();
            // The dialog's content frame holds the list as its only child, so child 0 is the
            // ListView whose adapter carries the classes.
            ListView list = (ListView) ((ViewGroup) classes.findViewById(android.R.id.content)).getChildAt(0);
            if (list.getAdapter().getCount() == 0) {
                classes.dismiss();
                return false;
            }
            list.performItemClick(null, 0, 0);
            classes.dismiss();
            // Idling the main looper runs the click's posted work, so the chosen class reaches the
            // form before the next assertion reads chose_class_lv.
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        });
        // The type dialog opens on this tap, and typeId picks a button inside it; callers pass
        // R.id.father or R.id.another, which the publish test checks as stored types 2 and 0.
        form.findViewById(R.id.home_type_et).performClick();
        ShadowDialog.getLatestDialog().findViewById(typeId).performClick();
        ((EditText) form.findViewById(R.id.home_body_et)).setText(body);
    }

    /**
     * Publishes two entries, the first after a failed send, then checks the stored records, the
     * teacher's tab after reload, and a parent's homework list.
     */
    @Test
    public void publishesItemsForTheChosenClassesAndTheTabListsThem() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity home = homeworkTab();
        ((View) listView(home).getParent().getParent()).findViewById(R.id.homework_add).performClick();
        ShadowActivity.IntentForResult add = shadowOf(home).getNextStartedActivityForResult();
        // Request code 2 is the one the tab later receives back at the receiveResult call, which
        // triggers its reload.
        assertEquals(2, add.requestCode);
        Activity publish = open(add.intent);
        ListView forms = publish.findViewById(R.id.addhome_listview);
        // The form's list is ready once it has an adapter and exactly one child; that child is the
        // single form row used for the rest of the test.
        waitFor("the teacher's courses", () -> forms.getAdapter() != null && forms.getChildCount() == 1);
        View form = forms.getChildAt(0);
        assertEquals("语文", ((TextView) form.findViewById(R.id.home_type)).getText().toString());

        // A finish tap on an untouched form only shows a toast, and nothing is sent to the server.
        publish.findViewById(R.id.finish).performClick();
        assertEquals("您还没有编辑作业", ShadowToast.getTextOfLatestToast());

        fill(form, R.id.father, "朗读第七课");
        assertEquals("四年级一班;", ((TextView) form.findViewById(R.id.chose_class_lv)).getText().toString());
        assertEquals("语音作业", ((TextView) form.findViewById(R.id.home_type_et)).getText().toString());
        // add_ll moves the filled entry into the row's inner mylistview (count 1) and empties the
        // text field, so the second fill starts with blank text.
        publish.findViewById(R.id.add_ll).performClick();
        assertEquals(1, ((ListView) form.findViewById(R.id.mylistview)).getAdapter().getCount());
        assertEquals("", ((TextView) form.findViewById(R.id.home_body_et)).getText().toString());
        fill(form, R.id.another, "抄写生字");
        // the server is away: the wait dialog closes with a message, and a second tap publishes
        server.stop();
        // With the server stopped the send fails; the assertion after the wait checks that the
        // wait dialog is closed rather than left open on screen.
        publish.findViewById(R.id.finish).performClick();
        waitFor("failed", () -> "网络异常！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        server.start();
        // After restart the same form, still holding both entries, is sent again and the screen
        // finishes with RESULT_OK.
        publish.findViewById(R.id.finish).performClick();
        waitFor("published", publish::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
        // The first ten characters of the server clock give the day string that both records'
        // dateTime must match.
        String today = SchoolServer.now().substring(0, 10);
        JSONObject voice = item(server, "homeworks", "subject", "朗读第七课");
        assertEquals(TEACHER, voice.getInt("teacherId"));
        // The class id comes from the class picked as row 0 in fill, and the course id from the
        // form's default subject shown earlier.
        assertEquals(1700, voice.getInt("classId"));
        assertEquals(1, voice.getInt("courseId"));
        assertEquals(2, voice.getInt("type"));
        assertEquals(today, voice.getString("dateTime"));
        assertEquals(0, item(server, "homeworks", "subject", "抄写生字").getInt("type"));

        // Feeding RESULT_OK for the recorded intent back to the tab makes it fetch again, which
        // the following wait observes.
        shadowOf(home).receiveResult(add.intent, Activity.RESULT_OK, null);
        waitFor("listed on the tab", () -> {
            if (listView(home).getAdapter().getCount() == 0) return false;
            for (HomeWork day : ((WeakHome) listView(home).getAdapter().getItem(0)).getHomeWorks()) {
                List<HomeItem_Item> items = day.getHomeList();
                // The tab labels a day by today's string without its first five characters plus
                // the day suffix; on that day the last item must be the second entry, so the
                // entries are listed in the order they were added.
                if (day.getHometime().startsWith(today.substring(5) + "日")) return items.get(items.size() - 1).getHome_body().equals("抄写生字");
            }
            return false;
        });

        // a parent of the class finds it on the homework tab
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putInt("userId", 1701)
                .putString("token", server.issueToken(1701)).putString("name", "吴家长").putInt("userType", 0).commit();
        Activity parent = Robolectric.buildActivity(MainActivity.class).setup().get();
        parent.findViewById(R.id.main_homeword).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the parent's list", () -> {
            ListView days = null;
            for (Fragment f : parent.getFragmentManager().getFragments()) {
                // Each attempt scans the fragments again, because the homework fragment and its
                // list may not exist yet when the condition first runs.
                if (f instanceof homework_fragment) days = f.getView().findViewById(R.id.fragment_homework_listview);
            }
            for (int i = 0; days != null && days.getAdapter() != null && i < days.getAdapter().getCount(); i++) {
                for (HomeItem_Item work : ((HomeWork) days.getAdapter().getItem(i)).getHomeList()) {
                    // The condition returns at the first item with the voice text, passing only if
                    // that item has type 2 and is not finished.
                    if (work.getHome_body().equals("朗读第七课")) return work.getType() == 2 && work.getIsfinish() == 0;
                }
            }
            return false;
        });
    }

    /**
     * The teacher centre's two menu entries, and the same two buttons on both add sheets, each
     * start the expected screen; a sheet also closes on cancel.
     */
    @Test
    public void plusMenusOpenTheTeachersHomeworkFormAndTheClassNotice() throws Exception {
        login(TEACHER);
        Activity home = Robolectric.buildActivity(TeacherMainActivity.class).setup().get();
        home.findViewById(R.id.main_center).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View menu = null;
        // The centre fragment's root view holds the menu buttons; the loop keeps the last matching
        // fragment.
        for (Fragment f : home.getFragmentManager().getFragments()) if (f instanceof teacher_center_fragment) menu = f.getView();
        menu.findViewById(R.id.home).performClick();
        assertEquals(AddHomeTeacherActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.class_announce).performClick();
        assertEquals(TeacherClassAnnounceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The two sheet activities share view ids, so one loop body checks both, including that
        // neither finishes until cancel is tapped.
        for (Class<? extends Activity> sheet : List.of(TeacherCenterAddActivity.class, TeacherTableAddActivity.class)) {
            Activity add = Robolectric.buildActivity(sheet).setup().get();
            add.findViewById(R.id.home).performClick();
            assertEquals(AddHomeTeacherActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
            add.findViewById(R.id.class_announce).performClick();
            assertEquals(TeacherClassAnnounceActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
            assertFalse(add.isFinishing());
            add.findViewById(R.id.cancel).performClick();
            assertTrue(add.isFinishing());
        }
    }

    /** The read (type 1) or unread list of the teacher's class notice, opened from the notice's row. */
    private static Activity readers(Activity notices, int link) throws Exception {
        // readers waits for exactly one notice, takes row 0 from the adapter directly, and clicks
        // the read or unread link given as link.
        ListView list = notices.findViewById(R.id.activity_news_item_ll);
        waitFor("the notice", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.read_unread).getVisibility());
        row.findViewById(link).performClick();
        // The list screen is built from the intent the row's click started, so it receives
        // whatever extras the notice row put in.
        Activity names = Robolectric.buildActivity(TeacherReadUnReadListActivity.class, shadowOf(notices).getNextStartedActivity()).setup().get();
        ListView groups = names.findViewById(R.id.student_lv);
        waitFor("names", () -> groups.getAdapter() != null);
        // By the time the adapter is set the loading dialog must already be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return names;
    }

    /** The group letters and names a read/unread list shows. */
    private static String groups(Activity names) {
        // groups joins each group's letter, a colon and its names, with groups separated by
        // spaces; for a list with F holding 冯家长 and W holding 吴家长 the result is "F:冯家长 W:吴家长", and
        // trim removes the trailing space.
        ListView list = names.findViewById(R.id.student_lv);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View group = list.getAdapter().getView(i, null, list);
            out.append(((TextView) group.findViewById(R.id.text)).getText()).append(':');
            ListView people = group.findViewById(R.id.item_lv);
            // Names come from the inner list's School items, so a group with no one shows as just
            // its letter and colon.
            for (int j = 0; j < people.getAdapter().getCount(); j++) out.append(((School) people.getAdapter().getItem(j)).getName());
            out.append(' ');
        }
        return out.toString().trim();
    }

    /**
     * Checks both lists of the single class notice, the letter search on the unread list, and how
     * the screen reacts when the notice's id has changed.
     */
    @Test
    public void whoReadAClassNoticeGroupedByInitialAndSearched() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity notices;
        // The notice screen is built and idled for 100 ms while this thread holds the server's
        // monitor.
        synchronized (server) { // the first page answers after the screen's first frame, as on a device
            notices = Robolectric.buildActivity(New_class_reportActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Activity read = readers(notices, R.id.isread);
        assertEquals("已读列表", text(read, R.id.tital));
        assertEquals("F:冯家长 W:吴家长", groups(read));
        Activity unread = readers(notices, R.id.unread);
        assertEquals("未读列表", text(unread, R.id.tital));
        assertEquals("C:陈家长 Z:郑家长", groups(unread));

        // A tap on the search field hides the ll container; the list itself stays visible, as
        // checked after the searches.
        unread.findViewById(R.id.news_search).performClick();
        assertEquals(View.GONE, unread.findViewById(R.id.ll).getVisibility());
        ((EditText) unread.findViewById(R.id.news_search)).setText("z");
        assertEquals("Z:郑家长", groups(unread));
        ((EditText) unread.findViewById(R.id.news_search)).setText("陈");
        assertEquals("C:陈家长", groups(unread));
        assertTrue(unread.findViewById(R.id.student_lv).isShown());

        // a notice withdrawn meanwhile: the server's message, and the loading dialog closes
        item(server, "classNotices", "id", 1700).put("id", 1799);
        ListView list = notices.findViewById(R.id.activity_news_item_ll);
        list.getAdapter().getView(0, null, list).findViewById(R.id.isread).performClick();
        // The started list screen gets no further checks; only the server's refusal toast and the
        // closed loading dialog matter.
        Robolectric.buildActivity(TeacherReadUnReadListActivity.class, shadowOf(notices).getNextStartedActivity()).setup();
        waitFor("refusal", () -> "不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Two seconds in the timer reads 58s; continuing keeps the screen open, the negative button
     * closes it, and a new screen starts again at 59s.
     */
    @Test
    public void readingCountsDownItsOwnMinuteAndAsksBeforeLeaving() throws Exception {
        login(TEACHER);
        Activity first = Robolectric.buildActivity(TeacherReaderItemActivity.class).setup().get();
        waitFor("two seconds read", () -> text(first, R.id.time).equals("58s"));
        first.findViewById(R.id.finish_read).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("当前阅读还未完成,是否继续阅读？", shadowOf(ask).getMessage().toString());
        // The positive button means keep reading, so after idling the activity must still be open.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isFinishing());
        first.findViewById(R.id.finish_read).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());

        // opened again, the screen starts its own minute
        Activity second = Robolectric.buildActivity(TeacherReaderItemActivity.class).setup().get();
        // The wait only needs the first value ending in "s"; the next line then proves the new
        // screen did not carry on from the first one's count.
        waitFor("first second", () -> text(second, R.id.time).endsWith("s"));
        assertEquals("59s", text(second, R.id.time));
        // onKeyDown is called directly with the back key, and the dialog must appear instead of
        // the screen closing.
        second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backWhileReadingAsksAndStays() throws Exception {
        // No login: the leave dialog on back does not depend on a session, and the key is sent
        // through dispatchKeyEvent as a full down/up press.
        Activity reading = Robolectric.buildActivity(TeacherReaderItemActivity.class).setup().get();
        reading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertFalse(reading.isFinishing());
    }

    /**
     * Blanking one receiver's name before the notice screen opens drops that person from the
     * unread list, leaving only the Z group.
     */
    @Test
    public void aReceiverWithoutANameIsLeftOutOfTheUnreadList() throws Exception {
        SchoolServer server = login(TEACHER);
        item(server, "users", "name", "陈家长").put("name", "");
        Activity notices;
        synchronized (server) {
            notices = Robolectric.buildActivity(New_class_reportActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("Z:郑家长", groups(readers(notices, R.id.unread)));
    }
}
