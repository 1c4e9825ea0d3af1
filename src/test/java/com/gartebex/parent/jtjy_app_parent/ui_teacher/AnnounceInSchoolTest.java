/*
 * Drives the teacher's in-school portal screens under Robolectric against the SchoolServer that
 * login returns, and checks both what the screens show and what the server's portal data records.
 * Each test logs in first and then builds every later screen itself from the intent the previous
 * screen started, because Robolectric records started activities without launching them. The
 * static helpers find a fragment's list by fragment class and wait until both the unread and read
 * pages reach expected row counts. Server state, such as the member's read ids and the score
 * entries, is read straight from server.data after each step, so the assertions depend on the
 * fixture data the server starts with.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.Teacher;
import com.gartebex.parent.jtjy_app_parent.fragment.fragment_TeacherInSchoolRead;
import com.gartebex.parent.jtjy_app_parent.fragment.fragment_TeacherInSchoolUnRead;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_class_school_fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/** The teacher's in-school portal (unread and read articles, reading one for credit, the score bank) and school tab. */
@RunWith(RobolectricTestRunner.class)
public class AnnounceInSchoolTest {

    /**
     * Scans the attached support fragments and returns the listview of the first one of the given
     * class that already has a view. It returns null while none is laid out, which lets callers
     * poll before the fragments exist.
     */
    private static ListView list(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return f.getView().findViewById(R.id.listview);
        }
        return null;
    }

    private static int rows(FragmentActivity school, Class<? extends Fragment> type) {
        ListView list = list(school, type);
        // A list that does not exist yet counts as -1 rows, so a wait for an exact count, zero
        // included, cannot pass before the list is there.
        return list == null ? -1 : list.getAdapter().getCount();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static FragmentActivity inSchool(int unread, int read) throws InterruptedException {
        // setup() runs create, start and resume, which starts both article loads. The wait then
        // holds until each page shows its expected number of rows, so a test can pass the counts
        // it expects after earlier reads.
        FragmentActivity school = Robolectric.buildActivity(TeacherPersonSchoolActivity.class).setup().get();
        waitFor("articles", () -> rows(school, fragment_TeacherInSchoolUnRead.class) == unread
                && rows(school, fragment_TeacherInSchoolRead.class) == read);
        return school;
    }

    /** Opens the score bank, its answers held back until its first layout (its refresh view needs one). */
    private static Activity scoreBank(SchoolServer server, Intent open) {
        // The lock spans the whole build, so it is released only after setup() has finished the
        // first layout.
        synchronized (server) {
            return Robolectric.buildActivity(TeacherScoreBankActivity.class, open).setup().get();
        }
    }

    private static JSONObject member(SchoolServer server) throws Exception {
        // The first portal member is the record these tests watch. Its read array lists the ids of
        // articles already credited, and the tests compare it as a JSON string.
        return server.data.getJSONObject("portal").getJSONArray("members").getJSONObject(0);
    }

    @Test
    public void unreadArticleReadForThirtySecondsEarnsCreditAndMovesToTheReadList() throws Exception {
        SchoolServer server = login(TEACHER);
        FragmentActivity school = inSchool(2, 1);
        ListView unread = list(school, fragment_TeacherInSchoolUnRead.class);
        View row = unread.getAdapter().getView(0, null, unread);
        assertEquals("作业批改的要求", text(row, R.id.body));
        assertEquals("2026-12-12 08:00:00", text(row, R.id.time));

        // performItemClick with a null view at position 0 fires the list's item listener as a tap
        // on the first row would. The intent it starts is then used to build the article screen.
        unread.performItemClick(null, 0, 0);
        Activity article = Robolectric.buildActivity(Teacher_InSchoolArticleActivity.class,
                shadowOf(school).getNextStartedActivity()).setup().get();
        assertEquals("http://article.example/a/3.html", shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadedUrl());
        TextView time = article.findViewById(R.id.time);
        // With 20 seconds left no credit has been given yet, so read still holds only the earlier
        // article.
        waitFor("countdown", () -> "20秒".equals(time.getText().toString()));
        assertEquals("[1]", member(server).getJSONArray("read").toString());
        waitFor("countdown", () -> "5秒".equals(time.getText().toString()));
        waitFor("credit", () -> "完成".equals(time.getText().toString()));
        // Once the countdown shows 完成, the article's id 3 is appended after 1 and a score entry
        // naming the article is added at the end of scores.
        assertEquals("[1,3]", member(server).getJSONArray("read").toString());
        JSONArray scores = server.data.getJSONObject("portal").getJSONArray("scores");
        assertEquals("阅读《作业批改的要求》", scores.getJSONObject(scores.length() - 1).getString("description"));

        // A new portal reloads from the server: one unread article remains, and the read page now
        // holds two, the one just read first.
        FragmentActivity again = inSchool(1, 2);
        ListView read = list(again, fragment_TeacherInSchoolRead.class);
        assertEquals("作业批改的要求", text(read.getAdapter().getView(0, null, read), R.id.body));
    }

    @Test
    public void readingTwiceOrAnUnknownArticleEarnsNothing() throws Exception {
        SchoolServer server = login(TEACHER);
        FragmentActivity school = inSchool(2, 1);
        ListView unread = list(school, fragment_TeacherInSchoolUnRead.class);
        // the same row tapped twice, and a row of the menu's placeholder list (no article id)
        Intent[] opened = new Intent[3];
        for (int i = 0; i < 2; i++) {
            unread.performItemClick(null, 0, 0);
            opened[i] = shadowOf(school).getNextStartedActivity();
        }
        Activity menu = Robolectric.buildActivity(TeacherPersonSchoolMenuActivity.class).setup().get();
        ((ListView) menu.findViewById(R.id.isunread_lv)).performItemClick(null, 0, 0);
        opened[2] = shadowOf(menu).getNextStartedActivity();
        TextView[] times = new TextView[3];
        // All three article screens are built before any wait, so their countdowns run together.
        for (int i = 0; i < 3; i++) {
            times[i] = Robolectric.buildActivity(Teacher_InSchoolArticleActivity.class, opened[i]).setup().get().findViewById(R.id.time);
        }
        // The score count is taken before any countdown ends; at the end exactly one more entry is
        // expected.
        int scores = server.data.getJSONObject("portal").getJSONArray("scores").length();
        waitFor("20 s left", () -> "20秒".equals(times[2].getText().toString()));
        waitFor("5 s left", () -> "5秒".equals(times[2].getText().toString()));
        // Waits until both openings of the same article have finished and the article without an
        // id has shown a failure toast.
        waitFor("answers", () -> "完成".equals(times[0].getText().toString()) && "完成".equals(times[1].getText().toString())
                && ShadowToast.showedToast("提交失败"));
        // Only one of the two readings of the same article is credited. The other is told 已阅读过, id
        // 3 appears once in read, and scores grows by one.
        assertTrue(ShadowToast.showedToast("已阅读过"));
        assertEquals("[1,3]", member(server).getJSONArray("read").toString());
        assertEquals(scores + 1, server.data.getJSONObject("portal").getJSONArray("scores").length());
    }

    @Test
    public void scoreBankOfAYearShowsTotalAndRecords() throws Exception {
        SchoolServer server = login(TEACHER);
        FragmentActivity school = inSchool(2, 1);
        // Index 0 is taken as the unread page, which carries the score bank button.
        Fragment unread = school.getSupportFragmentManager().getFragments().get(0);
        unread.getView().findViewById(R.id.score_bank).performClick();
        Activity years = Robolectric.buildActivity(TeacherScoreBankChoseTimeActivity.class,
                shadowOf(school).getNextStartedActivity()).setup().get();
        ListView yearList = years.findViewById(R.id.listview);
        // The year list counts from 2014, so position 2026 - 2014 = 12 is the 2026 school year.
        // The chooser passes that year on as the time extra.
        yearList.performItemClick(null, 2026 - 2014, 0);
        Intent open = shadowOf(years).getNextStartedActivity();
        assertEquals("2026-2027年度", open.getStringExtra("time"));

        Activity bank = scoreBank(server, open);
        ListView records = bank.findViewById(R.id.listview);
        TextView total = bank.findViewById(R.id.score);
        // That year holds one record worth one point, and the total label ends with 分.
        waitFor("records and total", () -> records.getAdapter().getCount() == 1 && "1分".equals(total.getText().toString()));
        View row = records.getAdapter().getView(0, null, records);
        assertEquals("阅读《教师礼仪规范》", text(row, R.id.body));
        assertEquals("2026-12-01 09:00:00", text(row, R.id.time));
        assertEquals(View.GONE, bank.findViewById(R.id.noData).getVisibility());

        // Position 0 is the first year in the list, which has no records, so the bank shows its
        // noData view and a total of 0分.
        yearList.performItemClick(null, 0, 0);
        Activity empty = scoreBank(server, shadowOf(years).getNextStartedActivity());
        waitFor("no data", () -> empty.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
        assertEquals("0分", ((TextView) empty.findViewById(R.id.score)).getText().toString());
    }

    @Test
    public void schoolTabShowsTheSchoolAndItsTeachersArticles() throws Exception {
        login(TEACHER);
        Activity home = Robolectric.buildActivity(TeacherMainActivity.class).setup().get();
        home.findViewById(R.id.main_school).performClick();
        // The tab click only queues a fragment transaction. Executing it makes the school
        // fragment's view exist before it is searched.
        home.getFragmentManager().executePendingTransactions();
        View tab = null;
        // The last matching fragment wins. If the tab fragment was never added, tab stays null and
        // the next lookup throws.
        for (android.app.Fragment f : home.getFragmentManager().getFragments()) {
            if (f instanceof teacher_class_school_fragment) tab = f.getView();
        }
        TextView name = tab.findViewById(R.id.school_name);
        ListView articles = tab.findViewById(R.id.parent_school);
        waitFor("school page", () -> "实验小学".equals(name.getText().toString()));
        assertTrue(((TextView) articles.getAdapter().getView(0, null, articles).findViewById(R.id.parentschool_tital))
                .getText().toString().equals("新教师入职培训"));
        // The e-book grid is expected to show three entries from the fixture.
        assertEquals(3, ((GridView) tab.findViewById(R.id.e_book_gridview)).getAdapter().getCount());

        tab.findViewById(R.id.parent_school_ll).performClick();
        Activity all = Robolectric.buildActivity(Teacher_SchoolActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView rows = all.findViewById(R.id.listview);
        // The wait asks only for at least two rows, so extra fixture articles do not break it; the
        // first row must still be the newest.
        waitFor("teachers' articles", () -> rows.getAdapter().getCount() >= 2);
        assertEquals("新教师入职培训", text(rows.getAdapter().getView(0, null, rows), R.id.parentschool_tital));
        assertEquals("2026-12-08", text(rows.getAdapter().getView(0, null, rows), R.id.parentschool_time));

        // The saved token is overwritten, so a screen built afterwards sends a token the server
        // refuses. The server's message must then reach the user as a toast.
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("token", "expired").commit();
        Robolectric.buildActivity(Teacher_SchoolActivity.class, all.getIntent()).setup();
        waitFor("refusal", () -> "token invalid".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scoreBankKeepsItsRecordsWhenTheNextPageIsEmpty() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity bank = scoreBank(server, new Intent().putExtra("time", "2026-2027年度"));
        ListView records = bank.findViewById(R.id.listview);
        TextView total = bank.findViewById(R.id.score);
        waitFor("records and total", () -> records.getAdapter().getCount() == 1 && "1分".equals(total.getText().toString()));
        PullToRefreshLayout pull = bank.findViewById(R.id.pullToRefreshLayout);
        // pullUp asks for the next page, and the server has no more records for this year.
        Teacher.pullUp(pull);
        // The content child returning to top 0 marks the pull as finished. The total and the
        // noData state must be unchanged by the empty page.
        waitFor("the empty next page", () -> pull.getChildAt(1).getTop() == 0);
        assertEquals("1分", total.getText().toString());
        assertEquals(View.GONE, bank.findViewById(R.id.noData).getVisibility());
    }
}
