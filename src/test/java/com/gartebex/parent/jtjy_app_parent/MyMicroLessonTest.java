/*
 * Robolectric tests that drive the teacher's and the parent's micro-lesson screens against an
 * in-process SchoolServer and then read the server's microClasses list to see what each click
 * stored. Each test logs in, builds the activity through setup(), finds the drafts and sent tab
 * lists with list(), and acts on fresh row views from row(). Dialog buttons are reached through
 * inDialog() right after the click that opens the dialog. Lists fill asynchronously, so every
 * check after an action waits on waitFor with a condition rather than asserting at once.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.Discover.PARENT;
import static com.gartebex.parent.jtjy_app_parent.Discover.count;
import static com.gartebex.parent.jtjy_app_parent.Discover.login;
import static com.gartebex.parent.jtjy_app_parent.Discover.row;
import static com.gartebex.parent.jtjy_app_parent.Discover.toast;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.pullUp;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.fragment.MyMicroLessonSenderFragment;
import com.gartebex.parent.jtjy_app_parent.fragment.MyMicroLessonSenderStudentFragment;
import com.gartebex.parent.jtjy_app_parent.fragment.MyMicroLessonTempFragment;
import com.gartebex.parent.jtjy_app_parent.fragment.MyMicroLessonTempStudentFragment;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.renrador.MicroCreateActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import schoolserver.SchoolServer;

/** Jobs 9-10: my micro lessons, drafts and sent, for the teacher and for the parent. */
@RunWith(RobolectricTestRunner.class)
public class MyMicroLessonTest {

    /**
     * Returns the list view of the first fragment of the given tab class that already has a view,
     * skipping instances without one; if none matches it throws an AssertionError naming the tab,
     * which fails the test.
     */
    private static ListView list(FragmentActivity screen, Class<? extends Fragment> tab) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f) && f.getView() != null) return f.getView().findViewById(R.id.listview);
        }
        throw new AssertionError("no " + tab.getSimpleName());
    }

    /**
     * Looks inside the decor view of the most recently shown dialog, so it must be called after
     * the click that opens that dialog and before another dialog appears.
     */
    private static View inDialog(int id) {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(id);
    }

    /**
     * Scans microClasses for the first saved note (isNoteSaved 1) with this user id and title, and
     * returns null when none matches; the list is fetched again on each pass, so entries added
     * meanwhile are seen.
     */
    private static JSONObject note(SchoolServer server, int userId, String title) throws Exception {
        for (int i = 0; i < server.list("microClasses").length(); i++) {
            JSONObject m = server.list("microClasses").getJSONObject(i);
            if (m.getInt("isNoteSaved") == 1 && m.getInt("userId") == userId && m.getString("title").equals(title)) return m;
        }
        return null;
    }

    @Test
    public void teacherSavesSendsAndDeletesLessons() throws Exception {
        SchoolServer server = login(Teacher.TEACHER);
        FragmentActivity mine = Robolectric.buildActivity(MyMicroLessonActivity.class, new Intent()).setup().get();
        // Both lists are looked up at once, so both tab fragments must have views right after
        // setup; otherwise list() throws.
        ListView drafts = list(mine, MyMicroLessonTempFragment.class), sent = list(mine, MyMicroLessonSenderFragment.class);
        // The teacher's seed data gives one draft and two sent lessons; the wait covers both tabs'
        // first loads.
        waitFor("drafts", () -> count(drafts) == 1 && count(sent) == 2);
        assertEquals("生字书写", ((SmallClass) drafts.getAdapter().getItem(0)).getBody());
        assertEquals("古诗朗读", ((SmallClass) sent.getAdapter().getItem(0)).getBody());

        row(drafts, 0).findViewById(R.id.microtemp_save_tv).performClick();
        waitFor("saved", () -> "保存成功！".equals(toast()));
        // Saving copies the draft's image key into a new saved-note entry for user 1, found here
        // by its title.
        assertEquals("http://files.example/seed-note-1.png", note(server, 1, "生字书写").getString("imgKey"));

        // send the draft to class 2 and to the school
        row(drafts, 0).findViewById(R.id.microtemp_send_tv).performClick();
        // The send click opens a dialog whose grid lists the teacher's classes; the grid fills
        // asynchronously, hence the wait below.
        GridView classes = (GridView) inDialog(R.id.dialog_gridview);
        waitFor("teacher's classes", () -> classes.getAdapter().getCount() == 2);
        // Clicking the view the adapter builds for position 1 picks the second of the two classes,
        // the one whose id "2" is expected in classIds below.
        classes.getAdapter().getView(1, null, classes).performClick();
        inDialog(R.id.dialog_check_ll).performClick();
        inDialog(R.id.dialog_button).performClick();
        waitFor("sent", () -> count(drafts) == 0);
        // The lesson is fetched once and then polled, so the wait below passes only if the server
        // updates that same object in place.
        JSONObject lesson = item(server, "microClasses", "id", 1);
        waitFor("sent to both", () -> lesson.optInt("type") == 1 && "2".equals(lesson.optString("classIds")));
        mine.findViewById(R.id.mymicrosend).performClick();
        // Showing the sent tab reloads it: the two seeded lessons plus the one just sent make 3.
        waitFor("sent list", () -> count(sent) == 3);

        row(sent, 1).findViewById(R.id.microtemp_delete_tv).performClick();
        inDialog(R.id.delete).performClick();
        waitFor("deleted", () -> count(sent) == 2);
        // Row 1 of the sent list is expected to be lesson 1501, which must be gone from the server
        // after the confirmed delete.
        assertNull(item(server, "microClasses", "id", 1501));

        mine.findViewById(R.id.mymicrocreate).performClick();
        // Robolectric records the started intent instead of launching the screen, so only its
        // target class is checked.
        assertEquals(MicroCreateActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void parentSavesPublishesTakesBackAndDeletes() throws Exception {
        SchoolServer server = login(PARENT);
        FragmentActivity mine = Robolectric.buildActivity(MyMicroLessonStudentActivity.class, new Intent()).setup().get();
        ListView drafts = list(mine, MyMicroLessonTempStudentFragment.class), sent = list(mine, MyMicroLessonSenderStudentFragment.class);
        // The parent's seed data has one draft and one published lesson.
        waitFor("lists", () -> count(drafts) == 1 && count(sent) == 1);

        row(drafts, 0).findViewById(R.id.microtemp_save_tv).performClick();
        waitFor("saved", () -> "保存成功！".equals(toast()));
        // The saved note must carry the parent's own user id, not the teacher's.
        assertEquals(PARENT, note(server, PARENT, "我的手工").getInt("userId"));
        row(drafts, 0).findViewById(R.id.microtemp_send_tv).performClick();
        // For the parent the send button publishes at once without a class dialog; lesson 1503
        // then gets classIds "1".
        waitFor("published", () -> "发布成功".equals(toast()));
        assertEquals("1", item(server, "microClasses", "id", 1503).getString("classIds"));

        // On a published row the same send button takes the lesson back, which empties its
        // classIds.
        row(sent, 0).findViewById(R.id.microtemp_send_tv).performClick();
        waitFor("taken back", () -> "取消发布成功".equals(toast()));
        assertEquals("", item(server, "microClasses", "id", 1504).getString("classIds"));
        row(sent, 0).findViewById(R.id.microtemp_delete_tv).performClick();
        inDialog(R.id.delete).performClick();
        waitFor("deleted", () -> count(sent) == 0);
        assertNull(item(server, "microClasses", "id", 1504));
    }

    @Test
    public void sentListPagesOnAfterTheTabIsShownAgain() throws Exception {
        SchoolServer server = login(PARENT);
        String sample = item(server, "microClasses", "id", 1504).toString();
        // Each copy is parsed afresh from the string, so setting its id touches only that copy;
        // ids run 1600 to 1611, twelve extra published lessons.
        for (int i = 0; i < 12; i++) server.list("microClasses").put(new JSONObject(sample).put("id", 1600 + i));
        FragmentActivity mine = Robolectric.buildActivity(MyMicroLessonStudentActivity.class, new Intent()).setup().get();
        mine.findViewById(R.id.mymicrosend).performClick();
        ListView sent = list(mine, MyMicroLessonSenderStudentFragment.class);
        // Paging is driven through the layout that wraps the list, not the list itself.
        PullToRefreshLayout pull = (PullToRefreshLayout) sent.getParent();
        // Pages hold 6 rows, so the first page shows 6 of the lessons.
        waitFor("page 1", () -> count(sent) == 6);
        Thread.sleep(1000); // page 1 is asked for at the start, the resume and the tab shown: all answer first
        // Checked again after the pause so a late duplicate answer for page 1 would show up as
        // more than 6 rows.
        waitFor("page 1", () -> count(sent) == 6);
        pullUp(pull);
        waitFor("page 2", () -> count(sent) == 12);
        // Row 6 is the first row of page 2.
        assertEquals("观察绿萝", ((TextView) row(sent, 6).findViewById(R.id.microtemp_info)).getText().toString());

        // Leaving the sent tab and showing it again reloads page 1; the next pull-up must then ask
        // for page 2 again, giving 12 rather than staying at 6.
        mine.findViewById(R.id.mymicretemp).performClick();
        mine.findViewById(R.id.mymicrosend).performClick();
        waitFor("page 1 again", () -> count(sent) == 6);
        pullUp(pull);
        waitFor("page 2 again", () -> count(sent) == 12);
    }
}
