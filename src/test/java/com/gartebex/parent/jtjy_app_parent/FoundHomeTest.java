/*
 * Checks the discovery tab on both home screens. A user is logged in through Teacher.login, the
 * home activity is built and its discovery button is clicked. The test then reads the tab's rows,
 * banner pages and buttons, and clicks each one. Every launch is checked through the next intent
 * that Robolectric recorded. Because assertOpens consumes one recorded start per call, each click
 * must be followed by exactly one assertOpens, in click order, or later checks read the wrong
 * intent.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.fragment.found_fragment;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherMainActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherSmallClassActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherSyncClassActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the discovery tab (found_fragment) of the parent's and the teacher's home. */
@RunWith(RobolectricTestRunner.class)
public class FoundHomeTest {

    /**
     * The fragment and its view appear only after the click, so both are awaited through waitFor
     * before the view is returned. The tests search this root view for every discovery-tab widget.
     */
    private static View foundTab(Activity home) throws Exception {
        home.findViewById(R.id.main_found).performClick();
        waitFor("discovery tab", () -> tab(home) != null && tab(home).getView() != null);
        return tab(home).getView();
    }

    /**
     * Returns the first found_fragment in the activity's framework fragment manager, or null while
     * the tab has not been added yet, which is the case foundTab polls past.
     */
    private static Fragment tab(Activity home) {
        for (Fragment f : home.getFragmentManager().getFragments()) if (f instanceof found_fragment) return f;
        return null;
    }

    @Test
    public void parentHomeShowsBannerDynamicsSpecialsAndOpensEach() throws Exception {
        login(2);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View found = foundTab(home);
        ListView dynamics = found.findViewById(R.id.found_listview);
        // Rows arrive after the view exists, so the adapter and a count of exactly six are
        // awaited. The specials count is asserted straight after this wait, with no wait of its
        // own.
        waitFor("dynamics", () -> dynamics.getAdapter() != null && dynamics.getAdapter().getCount() == 6);
        ListView specials = found.findViewById(R.id.speciallv);
        assertEquals(2, specials.getAdapter().getCount());
        // six dynamics (newest first), the first five pictures in the banner, both specials
        assertEquals(5, ((ViewGroup) found.findViewById(R.id.circles)).getChildCount());
        // A null convertView makes the adapter inflate a fresh row, so the row can be read and
        // clicked without being attached to the list.
        View newest = dynamics.getAdapter().getView(0, null, dynamics);
        assertEquals("亲子运动推荐", ((TextView) newest.findViewById(R.id.title)).getText().toString());
        View oldest = dynamics.getAdapter().getView(5, null, dynamics);
        assertEquals("1", ((TextView) oldest.findViewById(R.id.comment_count)).getText().toString());

        newest.performClick();
        assertOpens(home, FoundItemActivity.class, "id", 1506);
        // Banner page 1 is instantiated straight from the pager adapter and clicked. It must open
        // item 1505, one below the newest item's 1506.
        ViewPager banner = found.findViewById(R.id.adv_pager);
        ((View) banner.getAdapter().instantiateItem(banner, 1)).performClick();
        assertOpens(home, FoundItemActivity.class, "id", 1505);
        specials.getAdapter().getView(0, null, specials).performClick();
        assertOpens(home, FoundSpecialActivity.class, "id", 1521);
        found.findViewById(R.id.search).performClick();
        // A null extra means only the target class is compared.
        assertOpens(home, FoundSearch_Activity.class, null, 0);
        found.findViewById(R.id.found_lisclass).performClick();
        assertOpens(home, SmallClassActivity.class, null, 0);
        found.findViewById(R.id.found_syncclass).performClick();
        assertOpens(home, SyncClassActivity.class, null, 0);
    }

    @Test
    public void teacherOpensTheTeachersClassScreens() throws Exception {
        // The teacher account uses the same discovery buttons, but they must open the teacher
        // variants of both class screens.
        login(Teacher.TEACHER);
        Activity home = Robolectric.buildActivity(TeacherMainActivity.class).setup().get();
        View found = foundTab(home);
        found.findViewById(R.id.found_lisclass).performClick();
        assertOpens(home, TeacherSmallClassActivity.class, null, 0);
        found.findViewById(R.id.found_syncclass).performClick();
        assertOpens(home, TeacherSyncClassActivity.class, null, 0);
    }

    /**
     * getNextStartedActivity removes the start it returns, so a click that starts nothing leaves
     * started null and the test fails on getComponent. The extra is read with a default of -1, so
     * an absent extra fails against any expected id.
     */
    private static void assertOpens(Activity from, Class<?> screen, String extra, int value) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        if (extra != null) assertEquals(value, started.getIntExtra(extra, -1));
    }
}
