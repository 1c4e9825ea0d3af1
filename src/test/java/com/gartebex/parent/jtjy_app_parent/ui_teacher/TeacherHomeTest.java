/*
 * Drives the teacher's main screen in Robolectric against a SchoolServer reached through
 * Teacher.login, then follows the homework tab into the day screen, the search it opens and the
 * count screen of who has finished. The helpers find fragments by class in the platform
 * FragmentManager and read the WeakHome rows from the homework tab's ListView adapter. The tabs
 * load asynchronously, so each test logs in, builds TeacherMainActivity with setup(), clicks a tab
 * and then polls with waitFor until the rows or views it needs have landed.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.app.FragmentActivity;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_homecount_unfinish_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_homework_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_news_fragment;
import com.gartebex.parent.jtjy_app_parent.model.WeakHome;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import schoolserver.SchoolServer;

/** The teacher's home (tabs, badge, upload token, back key, homework reload) and the homework screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class TeacherHomeTest {
    /**
     * A single down event stands for one back press; each press in the tests dispatches this same
     * object.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    /**
     * The "news" preferences file, where the home screen keeps the class post count and the upload
     * token the tests read back.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("news", 0);
    }

    /**
     * Returns the first fragment of the given class, or null while the tab has not been added yet,
     * which lets waitFor treat null as "not yet".
     */
    private static <T extends Fragment> T fragment(Activity home, Class<T> type) {
        for (Fragment f : home.getFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The WeakHome rows the homework tab lists. */
    private static List<WeakHome> homeworkRows(Activity home) {
        List<WeakHome> rows = new ArrayList<>();
        teacher_homework_fragment tab = fragment(home, teacher_homework_fragment.class);
        // With no tab or no view yet the list comes back empty, so a waitFor on its size keeps
        // polling instead of failing on a null.
        if (tab == null || tab.getView() == null) return rows;
        ListAdapter adapter = ((ListView) tab.getView().findViewById(R.id.listview)).getAdapter();
        // Positions that hold anything other than a WeakHome are skipped, so a size of 2 counts
        // only class and course rows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof WeakHome) rows.add((WeakHome) adapter.getItem(i));
        }
        return rows;
    }

    @Test
    public void homeShowsNewsTabBadgeAndKeepsUploadToken() throws Exception {
        login(TEACHER);
        Activity home = Robolectric.buildActivity(TeacherMainActivity.class).setup().get();
        teacher_news_fragment news = fragment(home, teacher_news_fragment.class);
        assertTrue(news != null && news.isVisible());
        // two posts in the teacher's class, none seen before: the badge shows and the count is kept
        waitFor("badge", () -> home.findViewById(R.id.main_news).findViewById(R.id.news_number).getVisibility() == View.VISIBLE);
        // The count is stored under "teacherclassNum" followed by the teacher id; two unseen posts
        // give 2.
        assertEquals(2, prefs().getInt("teacherclassNum" + TEACHER, 0));
        // The token arrives asynchronously and is polled; the empty default keeps startsWith from
        // failing before it is written.
        waitFor("upload token", () -> prefs().getString("qiniutoken", "").startsWith("up"));
        // Setting up the home screen creates the picture folder on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "yjxy/picture").isDirectory());
    }

    @Test
    public void backGoesToFirstTabThenHome() throws Exception {
        login(TEACHER);
        Activity home = Robolectric.buildActivity(TeacherMainActivity.class).setup().get();
        home.findViewById(R.id.main_homeword).performClick();
        waitFor("homework tab", () -> fragment(home, teacher_homework_fragment.class) != null);
        // The selected tab's label is drawn in the total_bg colour.
        assertEquals(home.getResources().getColor(R.color.total_bg), ((TextView) home.findViewById(R.id.main_homework_tv)).getCurrentTextColor());

        home.dispatchKeyEvent(BACK);
        // Idling the main looper lets the tab switch commit before the fragments' visibility is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(home, teacher_news_fragment.class).isVisible());
        assertTrue(fragment(home, teacher_homework_fragment.class).isHidden());
        // The first press from the homework tab only switches back to the news tab, which is
        // checked by the next started activity being null.
        assertNull(shadowOf(home).getNextStartedActivity());

        home.dispatchKeyEvent(BACK);
        // The second press, from the first tab, starts a home-category intent instead of finishing
        // the activity.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(home.isFinishing());
    }

    @Test
    public void addedHomeworkReloadsTheHomeworkTab() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity home = Robolectric.buildActivity(TeacherMainActivity.class).setup().get();
        home.findViewById(R.id.main_homeword).performClick();
        // one row per class and course, the latest set first (a tie keeps the order they were set)
        waitFor("homework rows", () -> homeworkRows(home).size() == 2);
        // In these rows getTime holds the course and getWeak the class in brackets.
        assertEquals("语文", homeworkRows(home).get(0).getTime());
        assertEquals("(三年级一班)", homeworkRows(home).get(0).getWeak());
        assertEquals(2, homeworkRows(home).get(0).getHomeWorks().size());

        // the tab asks twice on opening (view created, resumed): let the second answer land first
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The new homework is put in the server's list before the add screen reports back, so the
        // reload sees it and the 数学 row becomes the first one.
        server.list("homeworks").put(new JSONObject().put("id", 9).put("teacherId", TEACHER).put("classId", 1)
                .put("courseId", 2).put("subject", "应用题三道").put("dateTime", "2026-12-16"));
        fragment(home, teacher_homework_fragment.class).getView().findViewById(R.id.homework_add).performClick();
        // The add screen's intent is captured so its result can be delivered by hand.
        Intent add = shadowOf(home).getNextStartedActivity();
        // Switching to the news tab before the result arrives shows that an OK result both reloads
        // the rows and brings the homework tab back.
        home.findViewById(R.id.main_news).performClick();
        shadowOf(home).receiveResult(add, Activity.RESULT_OK, new Intent());
        waitFor("reloaded rows", () -> homeworkRows(home).size() == 2 && homeworkRows(home).get(0).getTime().equals("数学"));
        assertTrue(fragment(home, teacher_homework_fragment.class).isVisible());
        assertEquals(2, homeworkRows(home).get(0).getHomeWorks().size());
    }

    @Test
    public void homeworkRowOpensItsDaysSearchAndCount() throws Exception {
        login(TEACHER);
        Activity home = Robolectric.buildActivity(TeacherMainActivity.class).setup().get();
        home.findViewById(R.id.main_homeword).performClick();
        waitFor("homework rows", () -> homeworkRows(home).size() == 2);
        ListView list = fragment(home, teacher_homework_fragment.class).getView().findViewById(R.id.listview);
        // Walks back from the last adapter position until it reaches the WeakHome row whose course
        // is 语文.
        int chinese = list.getAdapter().getCount() - 1;
        while (!(list.getAdapter().getItem(chinese) instanceof WeakHome) || !((WeakHome) list.getAdapter().getItem(chinese)).getTime().equals("语文")) chinese--;
        list.getAdapter().getView(chinese, null, list).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();

        // The row's intent is handed to TeacherHomework_Activity, as the app would start it.
        Activity days = Robolectric.buildActivity(TeacherHomework_Activity.class, open).setup().get();
        LinearLayout blocks = days.findViewById(R.id.homework_ll);
        // The day screen holds one child view per day block: the first block's header and the
        // second block's list are checked.
        assertEquals(2, blocks.getChildCount());
        assertEquals("12-15日   星期二", ((TextView) blocks.getChildAt(0).findViewById(R.id.time)).getText().toString());
        ListView dayList = blocks.getChildAt(1).findViewById(R.id.homelistview);
        assertEquals(2, dayList.getAdapter().getCount());
        View row = dayList.getAdapter().getView(0, null, dayList);
        assertEquals("抄写第五课生字", ((TextView) row.findViewById(R.id.home_body)).getText().toString());

        days.findViewById(R.id.search).performClick();
        Intent search = shadowOf(days).getNextStartedActivity();
        assertEquals(TeacherHomeWorkSearch_Activity.class.getName(), search.getComponent().getClassName());
        // The search screen gets the class and course ids of the row it came from, both 1 here.
        assertEquals(1, search.getIntExtra("classId", 0));
        assertEquals(1, search.getIntExtra("courseId", 0));

        row.performClick();
        Intent count = shadowOf(days).getNextStartedActivity();
        // Clicking a day row opens the count screen for that homework's id.
        assertEquals(1, count.getIntExtra("id", 0));
        Activity counts = Robolectric.buildActivity(TeacherHomeCountActivity.class, count).setup().get();
        TextView unfinished = counts.findViewById(R.id.unfinish_tv);
        // The counts load asynchronously, so the unfinished label is polled before the finished
        // one is read.
        waitFor("counts", () -> unfinished.getText().toString().equals("未完成(1人)"));
        assertEquals("已完成(2人)", ((TextView) counts.findViewById(R.id.finish_tv)).getText().toString());
        ListView names = null;
        // The count screen's tabs are support-library fragments, found through
        // getSupportFragmentManager.
        for (android.support.v4.app.Fragment f : ((FragmentActivity) counts).getSupportFragmentManager().getFragments()) {
            if (f instanceof teacher_homecount_unfinish_fragment) names = f.getView().findViewById(R.id.listview);
        }
        assertEquals(1, names.getAdapter().getCount());
        View name = names.getAdapter().getView(0, null, names);
        assertEquals("孙小刚", ((TextView) name.findViewById(R.id.student_name)).getText().toString());
        // The number column shows the 1-based position of the student in the list.
        assertEquals("1", ((TextView) name.findViewById(R.id.number)).getText().toString());
    }
}
