/*
 * Checks teacher screens at their edges. Each test starts from a fresh stub server with the
 * teacher logged in, then changes server data or the stored preferences to force one branch.
 * Server data is changed in place through server.list and server.data, and the screen's reaction
 * is awaited with waitFor and read from views or the latest toast.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.ClassRingPostTest.PARENTS_POST;
import static com.gartebex.parent.jtjy_app_parent.ClassRingPostTest.open;
import static com.gartebex.parent.jtjy_app_parent.ClassRingPostTest.text;
import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherMainActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherToEvaluateActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/** Faults and branches the teacher screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class TeacherRulesTest {

    @Test
    public void badgeShowsOnlyForPostsNotSeenYet() throws Exception {
        SchoolServer server = login(TEACHER);
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("news", 0);
        // Stores a stale count of 5 under the per-teacher key; the home screen overwrites it with
        // the count it gets from the server.
        prefs.edit().putInt("teacherclassNum" + TEACHER, 5).commit();
        Activity home = Robolectric.buildActivity(TeacherMainActivity.class).setup().get();
        View badge = home.findViewById(R.id.main_news).findViewById(R.id.news_number);
        // Once the kept count is 2 the screen has read the server's posts; an idle then lets the
        // badge update run, and nothing is newer than the kept count.
        waitFor("count kept", () -> prefs.getInt("teacherclassNum" + TEACHER, 0) == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());

        // Adds a copy of the parents' post with id 50 and new content, so the server holds one
        // more post than the kept count. After the click the badge must become visible.
        server.list("moments").put(new JSONObject(item(server, "moments", "content", PARENTS_POST).toString())
                .put("id", 50).put("content", "新动态"));
        home.findViewById(R.id.main_found).performClick();
        waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
    }

    @Test
    public void evaluationNeedsContentAndAKnownStudent() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity screen = Robolectric.buildActivity(TeacherToEvaluateActivity.class,
                new Intent().putExtra("studentName", "无名").putExtra("stuId", 99)).setup().get();
        View send = screen.findViewById(R.id.to_evalaute);
        // Empty content is refused on the device with a toast, and the button stays enabled since
        // no request was sent.
        send.performClick();
        assertEquals("评论内容不完整", ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled());

        ((EditText) screen.findViewById(R.id.evaluate_et)).setText("很好");
        send.performClick();
        // With content the button is disabled while the request runs and enabled again when the
        // refusal arrives. The screen stays open and the server stores no evaluation.
        assertFalse(send.isEnabled());
        waitFor("refusal", send::isEnabled);
        assertEquals("不存在", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(0, server.list("evaluations").length());
    }

    @Test
    public void refusedLikeAndGonePostLeaveTheScreenAsItWas() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity post = open(server, PARENTS_POST);
        JSONObject moment = item(server, "moments", "content", PARENTS_POST);
        moment.getJSONArray("likes").put(TEACHER); // liked meanwhile on another device
        ImageView like = post.findViewById(R.id.favourity);
        like.performClick();
        // The server refuses a second like, so the like count stays "1" and the icon stays
        // unselected.
        waitFor("refusal", like::isEnabled);
        assertEquals("点赞失败！", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(post, R.id.click_num));
        assertFalse(like.isSelected());

        // An empty moments array removes every post, so the comment is refused and the comment
        // count stays "1".
        server.data.put("moments", new JSONArray()); // the post is deleted meanwhile
        post.findViewById(R.id.evaluate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("还在吗");
        dialog.findViewById(R.id.fasong).performClick();
        waitFor("comment refused", () -> "评论失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", text(post, R.id.evaluate_num));

        // Opening the detail screen with that post's id now finds nothing on the server and shows
        // the deleted-post toast.
        Robolectric.buildActivity(ClassRound_Item_Activity.class, new Intent().putExtra("momentId", moment.getInt("id"))).setup();
        waitFor("gone", () -> "该动态已删除".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void expiredTokenShowsNoBooks() throws Exception {
        login(TEACHER);
        // Replaces the issued token with one the stub rejects; the screen shows its "no data" view
        // and the server's message.
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("token", "expired").commit();
        Activity books = Robolectric.buildActivity(E_BookActivity.class).setup().get();
        waitFor("no books", () -> books.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        assertEquals("token invalid", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownCardGetsThePortalsMessage() throws Exception {
        login(TEACHER);
        // Card "000" matches no user, so the screen shows the portal's own message as a toast.
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("card", "000").commit();
        Robolectric.buildActivity(com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherPersonSchoolActivity.class).setup();
        waitFor("message", () -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
    }
}
