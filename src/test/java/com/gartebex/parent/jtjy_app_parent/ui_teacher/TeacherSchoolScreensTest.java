/*
 * Drives the teacher's school screens under Robolectric against the SchoolServer returned by
 * login, checking what the screens show, what they store on the server and which intents they
 * start. Each test logs in first, builds an activity, and taps views directly with performClick or
 * performItemClick. It reads started intents from the activity's shadow. Lists filled from the
 * server load asynchronously, so checks on them are passed to waitFor as conditions rather than
 * asserted at once. The list helper reaches a tab's ListView through the fragment manager, because
 * the tabs are fragments inside one activity.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.pullDown;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.fragment.fragment_TeacherInSchoolRead;
import com.gartebex.parent.jtjy_app_parent.fragment.fragment_TeacherInSchoolUnRead;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_scorebank_fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import schoolserver.SchoolServer;

/** Evaluating a student, and the teacher's in-school articles, score bank and its menu. */
@RunWith(RobolectricTestRunner.class)
public class TeacherSchoolScreensTest {

    /**
     * Returns the R.id.listview of the first attached fragment of the given type whose view
     * exists, or null when no such fragment is added yet or its view is not inflated.
     */
    private static ListView list(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return f.getView().findViewById(R.id.listview);
        }
        return null;
    }

    @Test
    public void evaluationPostsScoreAndContentAndShowsInHistory() throws Exception {
        SchoolServer server = login(TEACHER);
        // The screen takes the student's name, id, type and class from these extras; stuId 2 is
        // the key later used to find the stored evaluation, and it is passed on to the history
        // screen.
        Intent start = new Intent().putExtra("studentName", "赵小红").putExtra("stuId", 2).putExtra("type", 0)
                .putExtra("className", "三年级一班");
        Activity screen = Robolectric.buildActivity(TeacherToEvaluateActivity.class, start).setup().get();
        assertEquals("赵小红", ((TextView) screen.findViewById(R.id.student_name)).getText().toString());
        // Before any choice is made, the score reads 1分.
        assertEquals("1分", ((TextView) screen.findViewById(R.id.evaluate_score)).getText().toString());

        screen.findViewById(R.id.evaluate_chose_score).performClick();
        // Confirming the score dialog as it opens switches the shown score to -1分.
        ShadowDialog.getLatestDialog().findViewById(R.id.trues).performClick();
        assertEquals("-1分", ((TextView) screen.findViewById(R.id.evaluate_score)).getText().toString());
        ((EditText) screen.findViewById(R.id.evaluate_et)).setText("上课说话");
        screen.findViewById(R.id.to_evalaute).performClick();
        // Submitting finishes the activity, so isFinishing serves as the signal that the server
        // record can be read.
        waitFor("evaluation stored", screen::isFinishing);
        // The stored evaluation for studentId 2 must carry the typed text, the -1 picked in the
        // dialog, and status 0.
        JSONObject stored = item(server, "evaluations", "studentId", 2);
        assertEquals("上课说话", stored.getString("content"));
        assertEquals(-1, stored.getInt("score"));
        assertEquals(0, stored.getInt("status"));

        screen.findViewById(R.id.history).performClick();
        // The history button passes stuId on, and the history activity is built from that same
        // intent, so its list must hold exactly the one evaluation just posted.
        Intent history = shadowOf(screen).getNextStartedActivity();
        assertEquals(2, history.getIntExtra("stuId", 0));
        Activity records = Robolectric.buildActivity(TeacherEvaluateFreeHistoryActivity.class, history).setup().get();
        ListView rows = records.findViewById(R.id.contentview);
        waitFor("history row", () -> rows.getAdapter().getCount() == 1);
    }

    @Test
    public void articleTabsListUnreadAndReadAndOpenThem() throws Exception {
        login(TEACHER);
        FragmentActivity school = Robolectric.buildActivity(TeacherPersonSchoolActivity.class).setup().get();
        TextView read = school.findViewById(R.id.read);
        // The read tab starts out highlighted in the writer color.
        assertEquals(school.getResources().getColor(R.color.writer), read.getCurrentTextColor());
        // Waits until the unread list holds 2 rows and the read list holds 1.
        waitFor("both lists", () -> list(school, fragment_TeacherInSchoolUnRead.class).getAdapter().getCount() == 2
                && list(school, fragment_TeacherInSchoolRead.class).getAdapter().getCount() == 1);

        ListView unread = list(school, fragment_TeacherInSchoolUnRead.class);
        // Tapping the first unread row must open article 3 with its URL and type 1, the same type
        // the menu's unread list sends.
        unread.performItemClick(null, 0, 0);
        Intent open = shadowOf(school).getNextStartedActivity();
        assertEquals(3, open.getIntExtra("id", 0));
        assertEquals("http://article.example/a/3.html", open.getStringExtra("url"));
        assertEquals(1, open.getIntExtra("type", 0));

        // Switching to the unread tab moves the writer color onto it and turns the read tab
        // total_bg.
        school.findViewById(R.id.unread).performClick();
        assertEquals(school.getResources().getColor(R.color.writer), ((TextView) school.findViewById(R.id.unread)).getCurrentTextColor());
        assertEquals(school.getResources().getColor(R.color.total_bg), read.getCurrentTextColor());
    }

    @Test
    public void scoreBankTabListsSchoolYearsAndOpensOne() throws Exception {
        login(TEACHER);
        FragmentActivity school = Robolectric.buildActivity(TeacherPersonSchoolActivity.class).setup().get();
        school.findViewById(R.id.score_bank).performClick();
        // The score-bank fragment is only found after its tab is clicked, so the wait is for its
        // list to appear rather than for a row count.
        waitFor("score bank page", () -> list(school, teacher_scorebank_fragment.class) != null);
        ListView years = list(school, teacher_scorebank_fragment.class);
        int now = Calendar.getInstance().get(Calendar.YEAR);
        // There is one row per school year from 2014 up to the current year Y, so Y - 2014 + 1
        // rows at positions 0 to Y - 2014.
        assertEquals(now - 2014 + 1, years.getAdapter().getCount());
        // The last position, Y - 2014, must open TeacherScoreBankActivity with time "Y-(Y+1)年度".
        years.performItemClick(null, now - 2014, 0);
        Intent bank = shadowOf(school).getNextStartedActivity();
        assertEquals(TeacherScoreBankActivity.class.getName(), bank.getComponent().getClassName());
        assertEquals(now + "-" + (now + 1) + "年度", bank.getStringExtra("time"));
    }

    @Test
    public void menuChoosesYearAndOpensRows() throws Exception {
        login(TEACHER);
        Activity menu = Robolectric.buildActivity(TeacherPersonSchoolMenuActivity.class).setup().get();
        ListView years = menu.findViewById(R.id.choselv);
        // The year list stays hidden until the year label is clicked.
        assertEquals(View.GONE, years.getVisibility());
        menu.findViewById(R.id.choseyear).performClick();
        assertEquals(View.VISIBLE, years.getVisibility());
        // Picking position 3 must write 2003年 into the label and hide the list again.
        years.performItemClick(null, 3, 0);
        assertEquals("2003年", ((TextView) menu.findViewById(R.id.choseyear)).getText().toString());
        assertEquals(View.GONE, years.getVisibility());

        ((ListView) menu.findViewById(R.id.isunread_lv)).performItemClick(null, 0, 0);
        // The first row of the unread list opens with type 1, and the first row of the read list
        // with type 0.
        assertEquals(1, shadowOf(menu).getNextStartedActivity().getIntExtra("type", 0));
        ((ListView) menu.findViewById(R.id.isread_lv)).performItemClick(null, 0, 0);
        Intent read = shadowOf(menu).getNextStartedActivity();
        // hasExtra confirms that the read row sets type explicitly rather than leaving it absent.
        assertTrue(read.hasExtra("type"));
        assertEquals(0, read.getIntExtra("type", 1));
    }

    @Test
    public void pullingDownTheReadListLoadsItAgain() throws Exception {
        login(TEACHER);
        FragmentActivity school = Robolectric.buildActivity(TeacherPersonSchoolActivity.class).setup().get();
        waitFor("read list", () -> list(school, fragment_TeacherInSchoolRead.class).getAdapter().getCount() == 1);
        ListView read = list(school, fragment_TeacherInSchoolRead.class);
        // The read ListView sits directly inside a PullToRefreshLayout, which is what pullDown
        // acts on.
        PullToRefreshLayout pull = (PullToRefreshLayout) read.getParent();
        pullDown(pull);
        // a frame while the new page is on its way: the list is laid out below the refresh head
        pull.measure(View.MeasureSpec.makeMeasureSpec(pull.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pull.getHeight(), View.MeasureSpec.EXACTLY));
        pull.layout(pull.getLeft(), pull.getTop(), pull.getRight(), pull.getBottom());
        // After the reload the list must again hold one row, so a reloaded page added to the old
        // row, giving 2, would keep this wait from passing.
        waitFor("read list again", () -> read.getAdapter().getCount() == 1);
    }
}
