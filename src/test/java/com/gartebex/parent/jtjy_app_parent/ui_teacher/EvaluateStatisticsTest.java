/*
 * Checks the teacher's statistics screen, opened from its entry in the home messages list, against
 * server lists seeded with dated items so each page compares this week with the last. dated builds
 * the seed items, weeks and firstRow wait for a page fragment's list of three weeks and read it,
 * and drawsInside renders a chart into a bitmap twice its height to check its colour appears above
 * and nothing is drawn below. The second test replaces the token so the server refuses and its
 * message appears as a toast.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static com.gartebex.parent.jtjy_app_parent.ui_teacher.EvaluateClassTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.fragment.StatistCommentFragment;
import com.gartebex.parent.jtjy_app_parent.fragment.StatistHomeFragment;
import com.gartebex.parent.jtjy_app_parent.fragment.StatistNoticeFragment;
import com.gartebex.parent.jtjy_app_parent.fragment.StatistRoundFragment;
import com.gartebex.parent.jtjy_app_parent.model.MessageSummary;
import com.gartebex.parent.jtjy_app_parent.model.SubjectReport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

import schoolserver.SchoolServer;

/** The teacher's statistics (notices, homework, evaluations, class ring) from the messages tab. */
@RunWith(RobolectricTestRunner.class)
public class EvaluateStatisticsTest {

    /** Items of the logged-in teacher on these days. */
    static JSONArray dated(String who, String when, LocalDate... days) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < days.length; i++) {
            // Ids count up from 1900; a dateTime field gets the bare date, any other field the
            // date plus 09:00:00.
            out.put(new JSONObject().put("id", 1900 + i).put(who, TEACHER)
                    .put(when, days[i] + (when.equals("dateTime") ? "" : " 09:00:00")));
        }
        return out;
    }

    /** The list of a statistics page, once its three weeks have loaded. */
    static ListView weeks(FragmentActivity screen, Class<? extends Fragment> page) throws Exception {
        // A one-element array lets the polling lambda hand the found list back, since a lambda
        // cannot assign a local variable.
        ListView[] rows = new ListView[1];
        waitFor(page.getSimpleName(), () -> {
            // Fragments are searched on every poll because the page may not yet be added or have a
            // view when the wait starts.
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (page.isInstance(f) && f.getView() != null) rows[0] = f.getView().findViewById(R.id.listview);
            }
            // A page counts as loaded only when its adapter holds exactly three weeks.
            return rows[0] != null && rows[0].getAdapter() != null && rows[0].getAdapter().getCount() == 3;
        });
        return rows[0];
    }

    static View firstRow(FragmentActivity screen, Class<? extends Fragment> page) throws Exception {
        ListView weeks = weeks(screen, page);
        return weeks.getAdapter().getView(0, null, weeks);
    }

    /** The chart shows its colour within its height and draws nothing below it. */
    static void drawsInside(View chart, int color) {
        int width = chart.getWidth(), height = chart.getHeight();
        // The bitmap starts transparent and is twice the chart's height, so any nonzero pixel in
        // the lower half was drawn outside the chart. Width and height must be nonzero for
        // createBitmap, which the caller's measure and layout ensure.
        Bitmap drawn = Bitmap.createBitmap(width, 2 * height, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(drawn));
        int[] pixels = new int[width * 2 * height];
        drawn.getPixels(pixels, 0, width, 0, 0, width, 2 * height);
        boolean shown = false;
        // Pixels run row by row, so the first width*height entries are the chart's own area, where
        // the colour must appear at least once.
        for (int i = 0; i < pixels.length; i++) {
            if (i < width * height) shown |= pixels[i] == color;
            else assertEquals("drawn below the chart", 0, pixels[i]);
        }
        assertTrue(shown);
    }

    /**
     * Native graphics makes draw produce real pixels for drawsInside to read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void statisticsCompareThisWeekWithTheLastOnEachPage() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity home = Robolectric.buildActivity(TeacherMainActivity.class).setup().get();
        ListView messages = home.findViewById(R.id.news_list);
        waitFor("messages", () -> messages.getAdapter().getCount() > 0);
        // Steps to the message whose typeIndex is 10, the statistics entry, which opens with type
        // 作业统计.
        int statistics = 0;
        while (((MessageSummary) messages.getAdapter().getItem(statistics)).typeIndex != 10) statistics++;
        messages.performItemClick(messages.getAdapter().getView(statistics, null, messages), statistics, statistics);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals("作业统计", open.getStringExtra("type"));

        // monday is this week's Monday, or today when today is Monday; last is five days earlier,
        // a day of the previous week.
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)), last = monday.minusDays(5);
        // Homework: 3 this week against 2 last gives (3-2)/2 = 50% growth. Class notices: 1
        // against 2 gives a 50% fall. Evaluations: 2 against 2 shows as a 0% fall. Moments: 4
        // against 1 gives 300% growth. The notices and teacherEvaluations lists are emptied so
        // only seeded items count.
        server.data.put("homeworks", dated("teacherId", "dateTime", monday, monday, monday.plusDays(1), last, last));
        server.data.put("classNotices", dated("userId", "createTime", monday.plusDays(2), last, last));
        server.data.put("notices", new JSONArray());
        server.data.put("evaluations", dated("teacherId", "createTime", monday, monday, last, last));
        server.data.put("teacherEvaluations", new JSONArray());
        server.data.put("moments", dated("userId", "createTime", monday, monday, monday, monday, last));
        FragmentActivity screen = Robolectric.buildActivity(StatisticsActivity.class, open).setup().get();

        // The homework page is chosen on opening, so its tab line carries total_bg.
        int chosen = screen.getResources().getColor(R.color.total_bg);
        assertEquals(chosen, ((ColorDrawable) screen.findViewById(R.id.static_home_line).getBackground()).getColor());
        View homework = firstRow(screen, StatistHomeFragment.class);
        assertEquals(monday.toString(), text(homework, R.id.statist_date));
        // The range shows month and day from Monday to Sunday, cutting the year off each date.
        assertEquals(monday.toString().substring(5) + "至" + monday.plusDays(6).toString().substring(5), text(homework, R.id.statist_time));
        assertEquals("同比增长50%", text(homework, R.id.statist_betwoon));
        // The week's seven items run from Monday; order holds each day's count: 2 homeworks
        // Monday, 1 Tuesday.
        SubjectReport week = (SubjectReport) weeks(screen, StatistHomeFragment.class).getAdapter().getItem(0);
        assertEquals(7, week.getItems().size());
        assertEquals("周一", week.getItems().get(0).text);
        assertEquals(2, week.getItems().get(0).order);
        assertEquals(1, week.getItems().get(1).order);
        // the day curve and the week bars, laid out as the list lays out the row
        homework.measure(View.MeasureSpec.makeMeasureSpec(weeks(screen, StatistHomeFragment.class).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Without measuring and laying out the row, the charts would have zero size and no bitmap
        // could be created for them.
        homework.layout(0, 0, homework.getMeasuredWidth(), homework.getMeasuredHeight());
        drawsInside(homework.findViewById(R.id.statist_tableview), screen.getResources().getColor(R.color.shine));
        drawsInside(homework.findViewById(R.id.statist_virview), screen.getResources().getColor(R.color.stat_b));

        // Each tab click shows its page; firstRow waits for that page's three weeks before its
        // comparison text is read.
        screen.findViewById(R.id.static_notice_tv).performClick();
        assertEquals("同比降低50%", text(firstRow(screen, StatistNoticeFragment.class), R.id.statist_betwoon));
        screen.findViewById(R.id.static_comment_tv).performClick();
        assertEquals("同比降低0%", text(firstRow(screen, StatistCommentFragment.class), R.id.statist_betwoon));
        screen.findViewById(R.id.static_round_tv).performClick();
        assertEquals("同比增长300%", text(firstRow(screen, StatistRoundFragment.class), R.id.statist_betwoon));
        // After the last tab is chosen its line carries the chosen colour.
        assertEquals(chosen, ((ColorDrawable) screen.findViewById(R.id.static_round_line).getBackground()).getColor());
    }

    @Test
    public void anExpiredLoginGetsTheServersMessage() throws Exception {
        login(TEACHER);
        // Replacing the token after login makes the server refuse, and the screen shows the
        // server's message.
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("token", "expired").commit();
        Robolectric.buildActivity(StatisticsActivity.class, new Intent().putExtra("type", "作业统计")).setup();
        waitFor("refused", () -> "token invalid".equals(ShadowToast.getTextOfLatestToast()));
    }
}
