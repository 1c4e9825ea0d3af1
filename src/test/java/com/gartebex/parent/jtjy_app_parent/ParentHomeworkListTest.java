/*
 * Robolectric tests cover the parent's homework tab in MainActivity, run against a SchoolServer.
 * homeworkTab saves isHouse in the "news" preferences, builds MainActivity and switches to the
 * tab. The fragment, rows, row and tap helpers find homework_fragment among the attached
 * fragments, read its rows as HomeWork models and click nested items, returning the intent that
 * was started. The first load chains pages 1 and 2 into three rows, and a pull-up adds page 3 for
 * five rows. ParentHomeworkPublishTest reuses PARENT and homeworkTab.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.pullUp;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.adapter.HomeworkAdapter2;
import com.gartebex.parent.jtjy_app_parent.fragment.homework_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.micro_fragment;
import com.gartebex.parent.jtjy_app_parent.model.HomeItem_Item;
import com.gartebex.parent.jtjy_app_parent.model.HomeWork;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import schoolserver.SchoolServer;

/** The parent's homework tab (study_fragment, homework_fragment): rows by day and course, paging, the screen each row opens. */
@RunWith(RobolectricTestRunner.class)
public class ParentHomeworkListTest {
    /**
     * User id the tests log in as; also used by ParentHomeworkPublishTest to pick the homework
     * this parent published.
     */
    static final int PARENT = 2;

    /** The parent's main screen on its homework tab, with isHouse saved as login saves it. */
    static ActivityController<MainActivity> homeworkTab(int isHouse) {
        // isHouse is written before MainActivity is built. With 1 the add button is shown on the
        // homework tab, with 0 it stays hidden, as the tests below check.
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putInt("isHouse", isHouse).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.main_homeword).performClick();
        // Idles the main looper so work queued by the tab switch runs before callers look up the
        // homework fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The screen that item j of row i opens from the homework tab (rows 3 and 4 are on page 3). */
    static Intent opened(int i, int j) throws Exception {
        Activity main = homeworkTab(1).get();
        // Pages 1 and 2 give three rows; for i of 3 or more one pull-up loads page 3, bringing the
        // count to five, e.g. opened(3, 0) taps the first item of page 3's first row.
        waitFor("two pages", () -> rows(main).getAdapter().getCount() == 3);
        if (i >= 3) {
            pullUp(fragment(main, homework_fragment.class).getView().findViewById(R.id.pullToRefreshLayout));
            waitFor("page 3", () -> rows(main).getAdapter().getCount() == 5);
        }
        return tap(main, i, j);
    }

    static <T extends Fragment> T fragment(Activity main, Class<T> type) {
        // Returns the first attached fragment of the given type, or null if none is attached, so
        // callers that dereference it fail with NullPointerException when the tab never loaded.
        for (Fragment f : main.getFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    static ListView rows(Activity main) {
        return fragment(main, homework_fragment.class).getView().findViewById(R.id.fragment_homework_listview);
    }

    static HomeWork row(Activity main, int i) {
        // The cast holds because the homework list's adapter items are HomeWork models.
        return (HomeWork) rows(main).getAdapter().getItem(i);
    }

    /** Taps item j of row i and returns the Intent it starts. */
    static Intent tap(Activity main, int i, int j) {
        ListView list = rows(main);
        // The row view is built from the adapter rather than read from laid-out children, so rows
        // beyond the visible area can be tapped as well.
        View row = list.getAdapter().getView(i, null, list);
        ListView items = row.findViewById(R.id.listview);
        // Item j is built from the row's nested adapter and clicked; its listener starts the
        // screen whose intent is returned.
        items.getAdapter().getView(j, null, items).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void rowsByDayAndCourseOpenTheScreenOfTheirStateAndType() throws Exception {
        login(PARENT);
        Activity main = homeworkTab(1).get();
        // page 1 (the newest day, one row per course) and, chained after it, page 2
        waitFor("two pages", () -> rows(main).getAdapter().getCount() == 3);
        // Rows 0 and 1 are the newest day's two courses; row 2 comes from page 2 and carries the
        // earlier day.
        assertEquals("语文", row(main, 0).getHomeType());
        assertEquals("数学", row(main, 1).getHomeType());
        assertEquals("2026-12-14 00:00:00", row(main, 2).getHometime());
        View first = rows(main).getAdapter().getView(0, null, rows(main));
        // The row header shows only month and day.
        assertEquals("12-15", ((TextView) first.findViewById(R.id.time)).getText().toString());

        // Unfinished items open by type: row 0's item opens Homework_UnfinishActivity with homeId
        // 3 and its text as body, while row 1's opens the copy screen.
        Intent voice = tap(main, 0, 0);
        assertEquals(Homework_UnfinishActivity.class.getName(), voice.getComponent().getClassName());
        assertEquals(3, voice.getIntExtra("homeId", 0));
        assertEquals("朗读课文", voice.getStringExtra("body"));
        assertEquals(Homework_Copy_Activity.class.getName(), tap(main, 1, 0).getComponent().getClassName());

        pullUp(fragment(main, homework_fragment.class).getView().findViewById(R.id.pullToRefreshLayout));
        waitFor("page 3", () -> rows(main).getAdapter().getCount() == 5);
        // Page 3 holds finished items, which open the finish screens instead, here with homeId
        // 1401.
        Intent doneVoice = tap(main, 3, 0);
        assertEquals(HomeworkFinishActivtity.class.getName(), doneVoice.getComponent().getClassName());
        assertEquals(1401, doneVoice.getIntExtra("homeId", 0));
        assertEquals(HomeworkCopyFinishActivtity.class.getName(), tap(main, 4, 0).getComponent().getClassName());

        // both add buttons open publishing
        main.findViewById(R.id.study_home_add).performClick();
        assertEquals(AddHomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        fragment(main, homework_fragment.class).getView().findViewById(R.id.homework_add).performClick();
        assertEquals(AddHomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nestedRowsOfTheSecondAdapterOpenTheScreenOfTheirState() throws Exception {
        // A bare Activity hosts HomeworkAdapter2 directly, so no main screen or server is
        // involved.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HomeWork work = new HomeWork();
        work.setHomeType("语文");
        work.setHomeList(Arrays.asList(
                HomeItem_Item.ToProject(new JSONObject("{id:1401,subject:'朗读第六课',type:2,isfinish:1,usetime:'3'}")),
                HomeItem_Item.ToProject(new JSONObject("{id:5,subject:'抄写生字',type:0,isfinish:0,usetime:''}"))));
        View row = new HomeworkAdapter2(Collections.singletonList(work), host).getView(0, null, new ListView(host));
        ListView items = row.findViewById(R.id.homelistview);
        View done = items.getAdapter().getView(0, null, items);
        // A finished item hides home_unfinish and is opened from home_finish with
        // startActivityForResult, using request code 5.
        assertEquals(View.GONE, done.findViewById(R.id.home_unfinish).getVisibility());
        done.findViewById(R.id.home_finish).performClick();
        ShadowActivity.IntentForResult open = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(HomeworkFinishActivtity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(5, open.requestCode);
        // The unfinished item is opened from home_unfinish with a plain startActivity, into the
        // copy screen.
        items.getAdapter().getView(1, null, items).findViewById(R.id.home_unfinish).performClick();
        assertEquals(Homework_Copy_Activity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backFromTheMicroTabShowsTheServersNewState() throws Exception {
        SchoolServer server = login(PARENT);
        Activity main = homeworkTab(1).get();
        waitFor("two pages", () -> rows(main).getAdapter().getCount() == 3);
        // Switching to the micro tab shows micro_fragment and hides the add button even though
        // isHouse is 1.
        main.findViewById(R.id.study_micro).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(main, micro_fragment.class).isVisible());
        assertEquals(View.GONE, main.findViewById(R.id.study_home_add).getVisibility());

        // While the micro tab is showing, the server records homework 3 as done for student 1.
        // Returning to the homework tab must reload pages 1 and 2 and show row 0's first item as
        // finished.
        server.list("homeworkDone").put(new JSONObject().put("id", 1490).put("homeworkId", 3).put("studentId", 1)
                .put("finishTime", SchoolServer.now()).put("readOver", 0).put("useTime", "2.0"));
        main.findViewById(R.id.study_home).performClick();
        waitFor("homework 3 done, pages 1 and 2 again",
                () -> row(main, 0).getHomeList().get(0).getIsfinish() == 1 && rows(main).getAdapter().getCount() == 3);
        // Back on the homework tab with isHouse 1, the add button shows again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.study_home_add).getVisibility());
    }

    @Test
    public void addButtonStaysHiddenUnlessIsHouse() throws Exception {
        login(PARENT);
        // With isHouse 0 the button stays hidden, both at first and after a round trip through the
        // micro tab.
        Activity main = homeworkTab(0).get();
        assertEquals(View.GONE, main.findViewById(R.id.study_home_add).getVisibility());
        main.findViewById(R.id.study_micro).performClick();
        main.findViewById(R.id.study_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.study_home_add).getVisibility());
    }

    @Test
    public void refusedListShowsTheServersMessage() throws Exception {
        login(PARENT);
        // The saved token is replaced with one the server refuses; the server's message must come
        // up as a toast and the list stays empty.
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("token", "expired").commit();
        // opened on the homework tab, as a homework notice opens it, so no other tab asks first
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("come", 3)).setup().get();
        waitFor("message", () -> "token invalid".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(main).getAdapter().getCount());
    }

    @Test
    public void closingTheScreenBeforeTheListArrives() throws Exception {
        SchoolServer server = login(PARENT);
        // the server answers only after the screen is gone
        synchronized (server) {
            // The whole activity lifecycle through destroy runs while this thread holds the
            // server's monitor.
            Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("come", 3)).setup().pause().stop().destroy();
        }
        // The loop then allows about one second (50 × 20 ms) for the late reply, idling the main
        // looper each time so the reply is handled against the destroyed screen; the test passes
        // if nothing throws.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
