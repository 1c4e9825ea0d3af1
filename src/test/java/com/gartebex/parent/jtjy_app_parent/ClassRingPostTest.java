/*
 * Tests the single-post screen ClassRound_Item_Activity while logged in as the teacher against
 * seeded data. open resolves a post's server id from its content, starts the screen with momentId
 * and waits for the body text, so later assertions see loaded data. After each action (like and
 * take back, comment, deleting the teacher's own post) the tests compare the screen with the
 * stored moment. They also follow a picture tap into ClassRoundPictureShowActivity and the share
 * choice into a send intent. Likes and comments are read from the arrays the server stores, so a
 * reference taken before an action shows the change after it.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import schoolserver.SchoolServer;

/** A class-ring post in full (ClassRound_Item_Activity): like, comment, delete, and its pictures. */
@RunWith(RobolectricTestRunner.class)
public class ClassRingPostTest {
    /**
     * PARENTS_POST comes from another user and has two pictures, one like and one comment;
     * OWN_POST belongs to the teacher and shows a single picture.
     */
    static final String PARENTS_POST = "今天的手工课作品", OWN_POST = "明天带好美术用品";

    static Activity open(SchoolServer server, String content) throws Exception {
        int id = item(server, "moments", "content", content).getInt("id");
        Activity post = Robolectric.buildActivity(ClassRound_Item_Activity.class, new Intent().putExtra("momentId", id)).setup().get();
        TextView body = post.findViewById(R.id.body);
        // The views fill in only after the server answers, so returning earlier would leave
        // assertions racing the load.
        waitFor("post", () -> body.getText().toString().equals(content));
        return post;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAnotherUsersPostWithPicturesAndComments() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity post = open(server, PARENTS_POST);
        assertEquals("赵家长", text(post, R.id.name));
        assertEquals("1", text(post, R.id.click_num));
        assertEquals("1", text(post, R.id.evaluate_num));
        // The teacher hasn't liked this post, and a post by someone else hides delete and the
        // single-picture view, using the grid instead.
        assertFalse(post.findViewById(R.id.favourity).isSelected());
        assertEquals(View.GONE, post.findViewById(R.id.delect).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.picture).getVisibility());
        GridView grid = post.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        ListView comments = post.findViewById(R.id.evaluate_lv);
        View first = comments.getAdapter().getView(0, null, comments);
        assertEquals("做得真好", ((TextView) first.findViewById(R.id.body)).getText().toString());
    }

    @Test
    public void likeAndTakeBackChangeServerAndCount() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity post = open(server, PARENTS_POST);
        JSONArray likes = item(server, "moments", "content", PARENTS_POST).getJSONArray("likes");
        View like = post.findViewById(R.id.favourity);
        like.performClick();
        // The count goes from 1 to 2 and the teacher's id is appended after the existing like, at
        // index 1. The button must be enabled again, so the request doesn't leave it locked.
        waitFor("liked", () -> text(post, R.id.click_num).equals("2"));
        assertTrue(like.isSelected() && like.isEnabled());
        assertEquals(TEACHER, likes.getInt(1));

        like.performClick();
        waitFor("like taken back", () -> text(post, R.id.click_num).equals("1"));
        assertFalse(like.isSelected());
        // Taking the like back removes only the teacher's id, leaving the original like.
        assertEquals(1, likes.length());
    }

    @Test
    public void commentIsStoredAndListed() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity post = open(server, PARENTS_POST);
        post.findViewById(R.id.evaluate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("谢谢分享");
        dialog.findViewById(R.id.fasong).performClick();
        // The count goes from 1 to 2; the server keeps the new comment second, with the teacher's
        // display name as person.
        waitFor("comment", () -> text(post, R.id.evaluate_num).equals("2"));
        ListView comments = post.findViewById(R.id.evaluate_lv);
        assertEquals(2, comments.getAdapter().getCount());
        JSONArray stored = item(server, "moments", "content", PARENTS_POST).getJSONArray("comments");
        assertEquals("谢谢分享", stored.getJSONObject(1).getString("body"));
        assertEquals("李老师", stored.getJSONObject(1).getString("person"));

        // A fresh screen shows 2, so the count comes from the server and not from the first
        // screen's state.
        Activity again = open(server, PARENTS_POST);
        assertEquals("2", text(again, R.id.evaluate_num));
    }

    @Test
    public void shareSendsTextWithFirstPicture() throws Exception {
        SchoolServer server = login(TEACHER);
        // An installed package with this name puts it on the share list; clickOnItem(0) picks the
        // first entry, which the assertions show targets that package.
        android.content.pm.PackageInfo weixin = new android.content.pm.PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
        Activity post = open(server, PARENTS_POST);
        post.findViewById(R.id.share).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent send = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mm", send.getPackage());
        // The shared text is the content, a newline, then the URL of the first picture.
        assertEquals(PARENTS_POST + "\nhttp://files.example/seed-note-1.png", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ownPostIsDeleted() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity post = open(server, OWN_POST);
        assertEquals(View.VISIBLE, post.findViewById(R.id.delect).getVisibility());
        assertEquals(View.VISIBLE, post.findViewById(R.id.picture).getVisibility());
        // Own post: delete is offered and its one picture uses the single view, not the grid.
        assertEquals(View.GONE, post.findViewById(R.id.gridview).getVisibility());
        post.findViewById(R.id.delect).performClick();
        // The screen finishes itself once the server confirms the delete, and the moment is gone
        // from the server.
        waitFor("deleted", post::isFinishing);
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertNull(item(server, "moments", "content", OWN_POST));
    }

    @Test
    public void pictureViewerOpensAtTappedPictureAndSavesIt() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity post = open(server, PARENTS_POST);
        GridView grid = post.findViewById(R.id.gridview);
        // Tapping position 1 sends select=1, so the viewer opens on the second picture.
        grid.getAdapter().getView(1, null, grid).performClick();
        Intent show = shadowOf(post).getNextStartedActivity();
        assertEquals(1, show.getIntExtra("select", 0));

        Activity viewer = Robolectric.buildActivity(ClassRoundPictureShowActivity.class, show).setup().get();
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        LinearLayout dots = viewer.findViewById(R.id.radiogroup);
        // One dot per picture; only the dot of the current page is selected, and it follows
        // setCurrentItem.
        assertEquals(2, dots.getChildCount());
        assertFalse(dots.getChildAt(0).findViewById(R.id.image).isSelected());
        assertTrue(dots.getChildAt(1).findViewById(R.id.image).isSelected());
        pager.setCurrentItem(0);
        assertTrue(dots.getChildAt(0).findViewById(R.id.image).isSelected());
        // Back on the second page, so the saved file should hold seed-note-2.png's bytes.
        pager.setCurrentItem(1);

        View page = pager.getChildAt(0);
        page.performLongClick();
        // String.valueOf turns a missing toast into "null", so the poll doesn't throw before any
        // toast shows; the toast text carries the saved path after its fixed prefix.
        waitFor("saved", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已保存到"));
        String path = ShadowToast.getTextOfLatestToast().substring("图片已保存到".length());
        assertArrayEquals(server.files.files.get("seed-note-2.png"), Files.readAllBytes(Paths.get(path)));
        // A single tap on the page closes the viewer.
        page.performClick();
        assertTrue(viewer.isFinishing());
    }
}
