/*
 * Robolectric tests cover AddHomeActivity, opened from the homework tab's add button, against a
 * SchoolServer. publishing saves a class name, opens the tab with isHouse 1, taps add and builds
 * AddHomeActivity from the intent that tap started, then waits for the course list. Items are
 * added through the footer of the form row, and tapping finish sends them. published reads back,
 * in server order, the homework stored with this parent's id.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.ParentHomeworkListTest.PARENT;
import static com.gartebex.parent.jtjy_app_parent.ParentHomeworkListTest.homeworkTab;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import schoolserver.SchoolServer;

/** A parent publishes homework (AddHomeActivity, from the homework tab's add button). */
@RunWith(RobolectricTestRunner.class)
public class ParentHomeworkPublishTest {

    static Activity publishing() throws Exception {
        // The class name saved here is what the footer's class label shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("className", "三年级一班").commit();
        Activity main = homeworkTab(1).get();
        main.findViewById(R.id.study_home_add).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(AddHomeActivity.class, add).setup().get();
        // The course adapter is set only when the course list arrives, so the test waits for it
        // and then idles the looper for any follow-up layout.
        waitFor("courses", () -> ((ListView) screen.findViewById(R.id.addhome_listview)).getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static List<JSONObject> published(SchoolServer server) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray works = server.list("homeworks");
        // Only homework whose parentId is PARENT is kept, so anything else on the server's list is
        // left out of the count.
        for (int i = 0; i < works.length(); i++) if (works.getJSONObject(i).optInt("parentId") == PARENT) out.add(works.getJSONObject(i));
        return out;
    }

    @Test
    public void itemsOfTwoCoursesArePublishedForTheClass() throws Exception {
        SchoolServer server = login(PARENT);
        Activity screen = publishing();
        // The form is the course list's first child; add_ll's parent is the footer holding the
        // class label, course label and body input.
        View form = ((ListView) screen.findViewById(R.id.addhome_listview)).getChildAt(0);
        View footer = (View) form.findViewById(R.id.add_ll).getParent();
        assertEquals("三年级一班", ((TextView) footer.findViewById(R.id.chose_class_lv)).getText().toString());
        assertEquals("语文作业", ((TextView) footer.findViewById(R.id.home_type)).getText().toString());

        // the first tap opens the form and asks the type; the next adds the item
        footer.findViewById(R.id.add_ll).performClick();
        assertEquals(View.VISIBLE, footer.findViewById(R.id.input_rl).getVisibility());
        // The type dialog from the first tap is answered with its father option. The item added
        // next is stored with type 2, while the second course's item, added without this dialog,
        // is stored with type 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.father).performClick();
        ((EditText) footer.findViewById(R.id.home_body_et)).setText("背诵课文");
        footer.findViewById(R.id.add_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = form.findViewById(R.id.mylistview);
        // Footer views are subtracted so only added items count; after an add, the footer's own
        // input is cleared.
        assertEquals(1, items.getAdapter().getCount() - items.getFooterViewsCount());
        assertEquals("背诵课文", ((EditText) items.getChildAt(0).findViewById(R.id.home_body_et)).getText().toString());
        assertEquals("", ((EditText) footer.findViewById(R.id.home_body_et)).getText().toString());

        footer.findViewById(R.id.home_type).performClick();
        ListView courses = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // Picks the second course from the dialog, which changes the footer label. Text typed but
        // never added is still published at finish, under course id 2.
        courses.getAdapter().getView(1, null, courses).performClick();
        assertEquals("数学作业", ((TextView) footer.findViewById(R.id.home_type)).getText().toString());
        ((EditText) footer.findViewById(R.id.home_body_et)).setText("做口算");

        screen.findViewById(R.id.finish).performClick();
        // Publishing finishes the screen; the server then holds two records, in order, with course
        // ids 1 and 2 and class id 1.
        waitFor("published", screen::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        List<JSONObject> works = published(server);
        assertEquals(2, works.size());
        assertEquals("背诵课文", works.get(0).getString("subject"));
        assertEquals(1, works.get(0).getInt("courseId"));
        assertEquals(2, works.get(0).getInt("type"));
        assertEquals("做口算", works.get(1).getString("subject"));
        assertEquals(2, works.get(1).getInt("courseId"));
        assertEquals(0, works.get(1).getInt("type"));
        assertEquals(1, works.get(1).getInt("classId"));
    }

    @Test
    public void itemAddedAfterTheFormIsReboundIsListed() throws Exception {
        login(PARENT);
        Activity screen = publishing();
        ListView list = screen.findViewById(R.id.addhome_listview);
        View form = list.getChildAt(0);
        // the list binds the form row again with its recycled view, as a layout pass does
        list.getAdapter().getView(0, form, list);
        View footer = (View) form.findViewById(R.id.add_ll).getParent();
        // Taps on the rebound form's footer must still add items to the same nested list.
        footer.findViewById(R.id.add_ll).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.father).performClick();
        ((EditText) footer.findViewById(R.id.home_body_et)).setText("背诵课文");
        footer.findViewById(R.id.add_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = form.findViewById(R.id.mylistview);
        assertEquals(1, items.getAdapter().getCount() - items.getFooterViewsCount());
        assertEquals("背诵课文", ((EditText) items.getChildAt(0).findViewById(R.id.home_body_et)).getText().toString());
    }

    @Test
    public void nothingWrittenIsNotPublished() throws Exception {
        SchoolServer server = login(PARENT);
        Activity screen = publishing();
        // Finishing with no added item and an empty input only shows a toast; nothing reaches the
        // server.
        screen.findViewById(R.id.finish).performClick();
        assertEquals("您还没有添加要发布的作业!", ShadowToast.getTextOfLatestToast());
        assertTrue(published(server).isEmpty());
    }
}
