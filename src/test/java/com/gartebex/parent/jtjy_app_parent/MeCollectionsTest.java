/*
 * Tests the collections screens of the parent and of the teacher under Robolectric against the
 * test school server, after a login through the Teacher helper. row and title build list rows
 * straight from the adapter and read their titles. The tests click a row's content or its swipe
 * menu, then check the started Intent, the adapter's count and the server's "collections" list.
 * Deletes and failures are forced by changing the server's lists or the stored token between
 * steps.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.MeTabTest.PARENT;
import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherCollectActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherCopyHomeworkEvaluateActivtity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/** Collections: the parent's list (open by type, delete by long-press and by the swipe menu), the teacher's list. */
@RunWith(RobolectricTestRunner.class)
public class MeCollectionsTest {

    /** A swipe-menu row of the list: the adapter's view (child 0), then the menu (child 1). */
    private static ViewGroup row(ListView list, int position) {
        // getView with a null convertView makes a new row on each call, detached from the
        // ListView, so clicks on it run the adapter's own listeners.
        return (ViewGroup) list.getAdapter().getView(position, null, list);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.home_tital)).getText().toString();
    }

    @Test
    public void parentListOpensByTypeAndDeletes() throws Exception {
        SchoolServer server = login(PARENT);
        Activity home = MeTabTest.meTab();
        Activity screen = Robolectric.buildActivity(PersonCollectActivity.class,
                MeTabTest.open(home, R.id.person_collect_ll)).setup().get();
        ListView list = screen.findViewById(R.id.listview);
        // The seed gives the parent two collections: a micro lesson first and a homework second.
        waitFor("collections", () -> list.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        ViewGroup lesson = row(list, 0), homework = row(list, 1);
        assertEquals("田字格里的笔顺", title(lesson));
        assertEquals("背诵古诗两首", title(homework));

        // A lesson opens the lesson screen with its id as "id"; a homework opens the homework
        // screen for a result, with "homeId".
        lesson.getChildAt(0).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(MicroLessonItemActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("id", 0));
        homework.getChildAt(0).performClick();
        ShadowActivity.IntentForResult work = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(HomeworkCopyFinishActivtity.class.getName(), work.intent.getComponent().getClassName());
        assertEquals(2, work.intent.getIntExtra("homeId", 0));

        // long-press, delete, confirm
        homework.getChildAt(0).performLongClick();
        // The long-press opens a dialog whose delete button asks for confirmation, so both buttons
        // are tapped in turn.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.delete).performClick();
        dialog.findViewById(R.id.todelete).performClick();
        waitFor("homework removed", () -> list.getAdapter().getCount() == 1);
        // The homework's collection record is id 1600 and the lesson's is 1601, so each delete is
        // checked by its record being gone from the server.
        assertNull(item(server, "collections", "id", 1600));

        // the swipe menu's delete button
        ((ViewGroup) lesson.getChildAt(1)).getChildAt(1).performClick();
        waitFor("lesson removed", () -> list.getAdapter().getCount() == 0);
        assertNull(item(server, "collections", "id", 1601));
    }

    @Test
    public void teacherListOpensTheGradingScreenAndASyncClass() throws Exception {
        SchoolServer server = login(TEACHER);
        // Adds a collection of type 4 for the teacher. Together with the seed's collected answer
        // the list then holds two rows, with the answer as row 1.
        server.list("collections").put(new org.json.JSONObject().put("id", 1610).put("userId", TEACHER).put("noticeId", 1541)
                .put("noticeType", 0).put("type", 4).put("title", "第五课 秋天的雨").put("createTime", SchoolServer.now()));
        Activity screen = Robolectric.buildActivity(TeacherCollectActivity.class, new Intent()).setup().get();
        ListView list = screen.findViewById(R.id.listview);
        waitFor("collections", () -> list.getAdapter().getCount() == 2);
        row(list, 0).getChildAt(0).performClick();
        assertEquals(SyclClassItemActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        View answer = row(list, 1).getChildAt(0);
        assertEquals("抄写第五课生字", title(answer));
        answer.performClick();
        ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(TeacherCopyHomeworkEvaluateActivtity.class.getName(), open.intent.getComponent().getClassName());
        // The grading screen is built from the Intent the list started, so it gets the same
        // extras.
        Activity grading = Robolectric.buildActivity(TeacherCopyHomeworkEvaluateActivtity.class, open.intent).setup().get();
        // it pages through the one collected answer
        assertEquals("当前第1页，共1页", ((TextView) grading.findViewById(R.id.pager_id)).getText().toString());
    }

    @Test
    public void failuresShowTheirMessages() throws Exception {
        SchoolServer server = login(PARENT);
        Activity screen = Robolectric.buildActivity(PersonCollectActivity.class, new Intent()).setup().get();
        ListView list = screen.findViewById(R.id.listview);
        waitFor("collections", () -> list.getAdapter().getCount() == 2);
        // removed meanwhile elsewhere: the delete fails and the row stays
        server.list("collections").remove(0);
        ((ViewGroup) row(list, 1).getChildAt(1)).getChildAt(1).performClick();
        waitFor("delete failure", () -> "删除收藏失败！".equals(ShadowToast.getTextOfLatestToast()));
        // The adapter keeps its item after the failed delete, so the count is still 2.
        assertEquals(2, list.getAdapter().getCount());

        // a session the server no longer knows: its message
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("token", "old").commit();
        Robolectric.buildActivity(PersonCollectActivity.class, new Intent()).setup();
        waitFor("list failure", () -> "token invalid".equals(ShadowToast.getTextOfLatestToast()));
    }
}
