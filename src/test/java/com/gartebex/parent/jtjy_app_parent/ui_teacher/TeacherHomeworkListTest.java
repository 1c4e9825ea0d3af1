/*
 * Covers teacher 1700's homework tab, one course's day screen, the day search with its calendar
 * and year/month picker, and the count screen of who has finished. The static helpers are shared
 * with TeacherHomeworkGradingTest: homeworkTab opens the tab and waits for its adapter, row finds
 * a course's row view, countScreen goes from the tab through the day screen to the count screen
 * for a subject, and finishedList reads the finished fragment's list. Calendar touches are worked
 * out from the view's width, so the calendar is drawn onto a bitmap before touching or searching.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyView.MyCalendarView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_homecount_finish_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_homework_fragment;
import com.gartebex.parent.jtjy_app_parent.model.TeacherSHome;
import com.gartebex.parent.jtjy_app_parent.model.WeakHome;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import schoolserver.SchoolServer;

/** The teacher's homework tab, one class and course by day, the search by day and who has finished (teacher 1700's class). */
@RunWith(RobolectricTestRunner.class)
public class TeacherHomeworkListTest {
    /**
     * The logged-in teacher; in the server data used here, 1700 is also the id of that teacher's
     * class.
     */
    static final int TEACHER = 1700;
    /**
     * Ids of the voice homework and the written homework.
     */
    static final int VOICE = 1700, WRITTEN = 1701;

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The home screen on the homework tab, once it lists its rows. */
    static Activity homeworkTab() throws Exception {
        Activity home = Robolectric.buildActivity(TeacherMainActivity.class).setup().get();
        home.findViewById(R.id.main_homeword).performClick();
        // The tab loads asynchronously, so both the ListView and its adapter are polled; idling
        // afterwards runs the posts still pending.
        waitFor("homework rows", () -> listView(home) != null && listView(home).getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    static ListView listView(Activity home) {
        for (Fragment f : home.getFragmentManager().getFragments()) {
            // Only a homework fragment that has a view counts; until then the result is null.
            if (f instanceof teacher_homework_fragment && f.getView() != null) return f.getView().findViewById(R.id.listview);
        }
        return null;
    }

    /** The row view of the tab's course (rows are WeakHome: course in getTime). */
    static View row(Activity home, String course) {
        // Returns null when no row matches the course; the callers click the result directly.
        ListView list = listView(home);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof WeakHome && ((WeakHome) adapter.getItem(i)).getTime().equals(course)) {
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    /** Who has finished this homework of the teacher's 语文, opened from the tab and the day's list. */
    static FragmentActivity countScreen(String subject) throws Exception {
        Activity home = homeworkTab();
        row(home, "语文").performClick();
        Activity days = Robolectric.buildActivity(TeacherHomework_Activity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView day = ((LinearLayout) days.findViewById(R.id.homework_ll)).getChildAt(0).findViewById(R.id.homelistview);
        for (int i = 0; i < day.getAdapter().getCount(); i++) {
            View item = day.getAdapter().getView(i, null, day);
            // Every item whose body matches the subject is clicked.
            if (((TextView) item.findViewById(R.id.home_body)).getText().toString().equals(subject)) item.performClick();
        }
        // The count screen is built from the intent the day screen recorded.
        FragmentActivity count = Robolectric.buildActivity(TeacherHomeCountActivity.class, shadowOf(days).getNextStartedActivity()).setup().get();
        // waitFor keeps polling until the finished list has its adapter.
        waitFor("who finished", () -> finishedList(count).getAdapter() != null);
        return count;
    }

    static ListView finishedList(FragmentActivity count) {
        for (android.support.v4.app.Fragment f : count.getSupportFragmentManager().getFragments()) {
            // The count screen's tabs are support-library fragments.
            if (f instanceof teacher_homecount_finish_fragment) return f.getView().findViewById(R.id.listview);
        }
        return null;
    }

    private static String stateText(Activity home) {
        // The list's parent is the pull-to-refresh layout, whose state_tv shows how the last pull
        // ended.
        PullToRefreshLayout layout = (PullToRefreshLayout) listView(home).getParent();
        return ((TextView) layout.findViewById(R.id.state_tv)).getText().toString();
    }

    @Test
    public void tabListsTaughtCoursesRefreshesAndSaysWhenACourseHasNoHomework() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity home = homeworkTab();
        ListAdapter rows = listView(home).getAdapter();
        assertEquals(2, rows.getCount());
        WeakHome chinese = (WeakHome) rows.getItem(0);
        assertEquals("语文", chinese.getTime());
        assertEquals("(四年级一班)", chinese.getWeak());
        // The 语文 row's first day holds two homework items, and the 数学 row has none.
        assertEquals(2, chinese.getHomeWorks().get(0).getHomeList().size());
        assertEquals(0, ((WeakHome) rows.getItem(1)).getHomeWorks().size());

        row(home, "数学").performClick();
        // A course with no homework shows a toast and starts nothing.
        assertEquals("您还没有作业！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // the server goes away: the pull ends as failed instead of spinning on; back, a pull shows new homework
        PullToRefreshLayout refresh = (PullToRefreshLayout) listView(home).getParent();
        server.stop();
        refresh.autoRefresh();
        waitFor("refresh failed", () -> "刷新失败".equals(stateText(home)));
        server.start();
        // The new 数学 homework is the latest set, so after the pull its row comes first.
        server.list("homeworks").put(new JSONObject().put("id", 1790).put("teacherId", TEACHER).put("classId", 1700)
                .put("courseId", 2).put("subject", "口算二十道").put("dateTime", "2026-12-17").put("type", 0));
        refresh.autoRefresh();
        waitFor("refreshed", () -> ((WeakHome) listView(home).getAdapter().getItem(0)).getTime().equals("数学"));
        WeakHome math = (WeakHome) listView(home).getAdapter().getItem(0);
        assertEquals("口算二十道", math.getHomeWorks().get(0).getHomeList().get(0).getHome_body());
        row(home, "数学").performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(TeacherHomework_Activity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void searchByDayListsThatDaysHomeworkAndOpensWhoFinished() throws Exception {
        login(TEACHER);
        Activity search = searchScreen();
        MyCalendarView calendar = search.findViewById(R.id.calendar);
        // Drawing gives the calendar its sizes before it is touched.
        draw(calendar);

        // the year/month picker: nothing picked yet is refused, a picked month moves the label and the arrows
        search.findViewById(R.id.date).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Idling lets the dialog's pickers settle before the first press.
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.trues).performClick();
        assertEquals("请选择日期", ShadowToast.getTextOfLatestToast());
        // Each short drag settles its picker on the item in the middle, which the test expects to
        // be the current year and month 07.
        drag(picker.findViewById(R.id.picker_year));
        drag(picker.findViewById(R.id.picker_month));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The confirm button is pressed on each poll until the dialog closes, since the pickers
        // report their choice only after settling.
        waitFor("picked", () -> {
            picker.findViewById(R.id.trues).performClick();
            return !picker.isShowing();
        });
        assertEquals(year + "-07", text(search, R.id.date));
        search.findViewById(R.id.goleft).performClick();
        assertEquals(year + "-06", text(search, R.id.date));
        // One press moves the label one month. If the current year is one before the target year,
        // months = 12 + 6 = 18 presses right; if it is one after, months = -12 + 6 = -6 presses
        // left.
        int months = (2026 - year) * 12 + 6;
        for (int i = 0; i < Math.abs(months); i++) search.findViewById(months > 0 ? R.id.goright : R.id.goleft).performClick();
        assertEquals("2026-12", text(search, R.id.date));

        // a day of the month
        touchDay(calendar, 16);
        search.findViewById(R.id.search).performClick();
        Intent dayIntent = shadowOf(search).getNextStartedActivity();
        // The search asks for the touched day inside the month the label shows.
        assertEquals("2026-12-16", dayIntent.getStringExtra("toDayTime"));

        Activity items = Robolectric.buildActivity(TeacherHomeWorkSearch_itemActivity.class, dayIntent).setup().get();
        ListView list = items.findViewById(R.id.listview);
        // That day has two homework items, and position 1 is the written one.
        waitFor("that day's homework", () -> list.getAdapter().getCount() == 2);
        View written = list.getAdapter().getView(1, null, list);
        assertEquals("看图写话", ((TextView) written.findViewById(R.id.home_body)).getText().toString());
        assertEquals("语文", ((TextView) written.findViewById(R.id.home_type)).getText().toString());
        written.performClick();
        Intent count = shadowOf(items).getNextStartedActivity();
        // Clicking it opens the count screen for the written homework.
        assertEquals(WRITTEN, count.getIntExtra("id", 0));
        FragmentActivity counts = Robolectric.buildActivity(TeacherHomeCountActivity.class, count).setup().get();
        waitFor("counts", () -> text(counts, R.id.finish_tv).equals("已完成(4人)"));
        assertEquals("看图写话", text(counts, R.id.home_body));
    }

    @Test
    public void aDayFocusedInALongerMonthIsClampedInTheNextMonthsSearch() throws Exception {
        // day 31 of 2026-12 focused, then 2026-11 (30 days): the search asks for a real day of November
        login(TEACHER);
        Activity search = searchScreen();
        MyCalendarView calendar = search.findViewById(R.id.calendar);
        draw(calendar);
        // to 2026-12 from next month, whatever today is
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        search.findViewById(R.id.goright).performClick();
        // The label starts one month ahead after the first press; Calendar.MONTH counts from 0, so
        // 11 is December. For example, if the month index is 3 and the year is one before the
        // target, months = 12 + 11 - 3 = 20 presses right.
        int months = (2026 - next.get(Calendar.YEAR)) * 12 + 11 - next.get(Calendar.MONTH);
        for (int i = 0; i < Math.abs(months); i++) search.findViewById(months > 0 ? R.id.goright : R.id.goleft).performClick();
        assertEquals("2026-12", text(search, R.id.date));

        touchDay(calendar, 31);
        search.findViewById(R.id.search).performClick();
        assertEquals("2026-12-31", shadowOf(search).getNextStartedActivity().getStringExtra("toDayTime"));
        search.findViewById(R.id.goleft).performClick();
        assertEquals("2026-11", text(search, R.id.date));
        // Redrawing after the month change lets the calendar lay out the shorter month before the
        // search.
        draw(calendar);
        search.findViewById(R.id.search).performClick();
        // The focused day 31 is cut down to 30, the last day of the 30-day month.
        assertEquals("2026-11-30", shadowOf(search).getNextStartedActivity().getStringExtra("toDayTime"));
    }

    /** A frame of the calendar, as the screen draws it. */
    /** The day search of the Chinese homework, opened from its list as the app does. */
    private static Activity searchScreen() throws Exception {
        // Opens the 语文 day screen from the tab and then its search, as the app does.
        Activity home = homeworkTab();
        row(home, "语文").performClick();
        Activity days = Robolectric.buildActivity(TeacherHomework_Activity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        days.findViewById(R.id.search).performClick();
        Activity search = Robolectric.buildActivity(TeacherHomeWorkSearch_Activity.class, shadowOf(days).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    /** A finger on that day of 2026-12 in the drawn calendar. */
    private static void touchDay(MyCalendarView calendar, int day) {
        draw(calendar);
        // The width minus 30 is divided as an int, so the cell size is truncated; for a width of
        // 730, cell = 100.
        float cell = (calendar.getWidth() - 30) / 7;
        // The grid position is the month's first weekday, counted from 1, plus the day, both moved
        // to 0-based.
        int index = MyCalendarView.getFirstWeekday(2026, 12) - 1 + day - 1;
        // For example, with cell 100 and index 17, the column is 3 and the row is 2, so x = 100*4
        // - 50 - 15 = 335 and y = 100*3 + 50 = 350.
        float x = cell * (index % 7 + 1) - cell / 2 - 15, y = cell * (index / 7 + 1) + 50;
        // A single move event is all the test sends for the touch.
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
    }

    private static void draw(View view) {
        // Draws the view onto a bitmap of its own size so its drawing code runs as it would on
        // screen.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A short drag on a picker: it settles on the item in its middle and reports it. */
    private static void drag(View picker) {
        long t = SystemClock.uptimeMillis();
        // A 10-pixel downward drag, with down, move and up all at the same timestamp.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 110, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 110, 0));
    }

    @Test
    public void finishedTabRanksTheFirstThreeMarksTheGradedAndOpensTheScreenForTheType() throws Exception {
        login(TEACHER);
        FragmentActivity count = countScreen("看图写话");
        assertEquals("已完成(4人)", text(count, R.id.finish_tv));
        assertEquals("未完成(1人)", text(count, R.id.unfinish_tv));
        ListView finished = finishedList(count);
        String[] names = {"吴小雨", "郑小东", "冯小文", "陈小乐"};
        for (int i = 0; i < 4; i++) {
            View row = finished.getAdapter().getView(i, null, finished);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.student_name)).getText().toString());
            // Only the first three finished students show the rank image.
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, row.findViewById(R.id.image).getVisibility());
            // Only the second student's answer carries the graded mark.
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, row.findViewById(R.id.iseval).getVisibility());
        }
        View fourth = finished.getAdapter().getView(3, null, finished);
        assertEquals("4", ((TextView) fourth.findViewById(R.id.number)).getText().toString());

        fourth.performClick();
        Intent grade = shadowOf(count).getNextStartedActivity();
        assertEquals(TeacherCopyHomeworkEvaluateActivtity.class.getName(), grade.getComponent().getClassName());
        assertEquals(WRITTEN, grade.getIntExtra("homeid", 0));
        // The fourth row opens the written grading screen at index 3, with all four answers in
        // "data"; the fourth answer's info id is "1705".
        assertEquals(3, grade.getIntExtra("current", 0));
        List<TeacherSHome> data = grade.getParcelableArrayListExtra("data");
        assertEquals(4, data.size());
        assertEquals("1705", data.get(3).getHomeworkInfoId());

        FragmentActivity voice = countScreen("朗读第六课");
        // Three students have not finished the voice homework.
        assertEquals("未完成(3人)", text(voice, R.id.unfinish_tv));
        ListView voiceFinished = finishedList(voice);
        voiceFinished.getAdapter().getView(0, null, voiceFinished).performClick();
        Intent read = shadowOf(voice).getNextStartedActivity();
        // A voice homework row opens the read grading screen instead.
        assertEquals(TeacherReadHomeworkEvaluateActivtity.class.getName(), read.getComponent().getClassName());
        assertEquals(VOICE, read.getIntExtra("homeid", 0));
        assertTrue(read.hasExtra("data"));
    }

    @Test
    public void anExpiredLoginEndsTheTabsLoading() throws Exception {
        login(TEACHER);
        // The stored login token is replaced, so the tab's request is made with an expired token.
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("token", "expired").commit();
        Activity home = Robolectric.buildActivity(TeacherMainActivity.class).setup().get();
        home.findViewById(R.id.main_homeword).performClick();
        // The tab's progress bar sits two parents above the list and must end up GONE.
        waitFor("the tab's progress bar hidden", () -> listView(home) != null
                && ((View) listView(home).getParent().getParent()).findViewById(R.id.progessbar).getVisibility() == View.GONE);
    }
}
