/*
 * Tests the ring list on MainActivity's class tab while logged in as the parent. classTab stores a
 * class id in the "news" preferences, opens MainActivity with come=4 and waits for an exact row
 * count. row finds a row by its content and inflates it fresh from the adapter, so each call shows
 * the adapter's current data. addPost copies OWN_POST's stored moment with a new id, owner and
 * content and no pictures, letting tests grow the ring before it loads. Likes, comments, replies,
 * long-press deletes, post deletes, paging, refresh, empty results and refused requests are
 * checked against both the row views and the server's JSON.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.ClassRingPostTest.OWN_POST;
import static com.gartebex.parent.jtjy_app_parent.ClassRingPostTest.PARENTS_POST;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.pullDown;
import static com.gartebex.parent.jtjy_app_parent.Teacher.pullUp;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.model.Moment;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherShareReadHomeworkActivtity;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import schoolserver.SchoolServer;

/** The class tab's ring (class_main_fragment, ClassRoundAdapter, EvaluateEditAdapter), as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class ClassRingTabTest {
    /**
     * The parent's user id, used to log in and as the owner expected on likes, replies and own
     * posts.
     */
    static final int PARENT = 2;

    /** The parent's home on the class tab, as a post's publishing returns to it; its ring once the first page shows. */
    static ListView classTab(int rows) throws Exception {
        // commit writes synchronously, so the class id is in place before MainActivity is built
        // below.
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("classId", "1").commit();
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("come", 4)).setup().get();
        // Runs the main-thread work that setup posted before polling begins.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.pullListView);
        // Waiting for the exact count, not just for an adapter, keeps tests from acting on a
        // half-loaded ring.
        waitFor("ring", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    static View row(ListView list, String content) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a new row; null is returned when no row
            // has that content.
            if (((Moment) list.getAdapter().getItem(i)).getContent().equals(content)) return list.getAdapter().getView(i, null, list);
        }
        return null;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A long press on a row built apart from its list (the row needs a parent for the context menu that follows). */
    static void longPress(View row) {
        // The FrameLayout is never attached anywhere; it only gives the row a parent.
        new FrameLayout(row.getContext()).addView(row);
        row.performLongClick();
    }

    static JSONObject addPost(SchoolServer server, int userId, String content) throws Exception {
        // The round trip through toString makes a separate copy, so OWN_POST's stored object stays
        // untouched. nextId gives an unused id, and imgKeys is emptied, so added posts carry no
        // pictures.
        JSONObject m = new JSONObject(item(server, "moments", "content", OWN_POST).toString()).put("id", server.nextId(server.list("moments")))
                .put("userId", userId).put("content", content).put("imgKeys", new JSONArray());
        // Appended to the server's stored list, so the next ring load includes it.
        server.list("moments").put(m);
        return m;
    }

    static JSONObject comment(SchoolServer server, int at) throws Exception {
        // Indexes the post's comments as they are stored now; after a deletion the later comments
        // shift down.
        return item(server, "moments", "content", PARENTS_POST).getJSONArray("comments").getJSONObject(at);
    }

    @Test
    public void ringLoadsNewestFirstPagesUpAndRefreshesToTheFirstPage() throws Exception {
        SchoolServer server = login(PARENT);
        // Six new posts plus the two seeded make 8; the first page holds 6, newest first.
        for (int i = 1; i <= 6; i++) addPost(server, 3, "动态" + i);
        ListView list = classTab(6);
        assertEquals("动态6", ((Moment) list.getAdapter().getItem(0)).getContent());
        JSONObject parent = server.findUser(PARENT);
        int newest = server.nextId(server.list("moments")) - 1;
        // Loading the ring records the newest moment id as ringReadId on the parent's record,
        // asynchronously.
        waitFor("ring marked read", () -> parent.optInt("ringReadId") == newest);

        PullToRefreshLayout pull = list.getRootView().findViewById(R.id.pullToRefreshLayout);
        pullUp(pull);
        // The second page adds the two seeded posts, OWN_POST before PARENTS_POST.
        waitFor("second page", () -> list.getAdapter().getCount() == 8);
        assertEquals(OWN_POST, ((Moment) list.getAdapter().getItem(6)).getContent());
        assertEquals(PARENTS_POST, ((Moment) list.getAdapter().getItem(7)).getContent());

        addPost(server, 3, "动态7");
        pullDown(pull);
        waitFor("refreshed", () -> "动态7".equals(((Moment) list.getAdapter().getItem(0)).getContent()));
        // Refresh drops the paged rows and shows one page of 6 again, with the new post on top.
        assertEquals(6, list.getAdapter().getCount());
        pullUp(pull);
        // With 9 posts, paging after the refresh starts from the second page again and appends the
        // remaining 3.
        waitFor("pages again from the second", () -> list.getAdapter().getCount() == 9);
        assertEquals(PARENTS_POST, ((Moment) list.getAdapter().getItem(8)).getContent());
    }

    @Test
    public void likeCommentReplyAndDeleteReplyCommentAndOwnPost() throws Exception {
        SchoolServer server = login(PARENT);
        addPost(server, PARENT, "我的动态");
        ListView list = classTab(3);
        View post = row(list, PARENTS_POST);
        JSONArray likes = item(server, "moments", "content", PARENTS_POST).getJSONArray("likes");
        // The seeded like belongs to the parent, so the first tap takes it back (1 to 0) and the
        // second restores it.
        post.findViewById(R.id.favourity_ll).performClick();
        waitFor("like taken back", () -> text(post, R.id.click_num).equals("0"));
        assertEquals(0, likes.length());
        post.findViewById(R.id.favourity_ll).performClick();
        waitFor("liked", () -> text(post, R.id.click_num).equals("1"));
        assertTrue(post.findViewById(R.id.favourity).isSelected());
        assertEquals(PARENT, likes.getInt(0));

        // reply to the comment of the post: the count takes in the reply
        ListView comments = post.findViewById(R.id.evaluatelv);
        // Tapping a comment opens the reply dialog. The reply is stored in that comment's
        // evaluateItems with the parent as replyerId, and the row's count includes replies (1 to
        // 2).
        comments.getAdapter().getView(0, null, comments).performClick();
        Dialog reply = ShadowDialog.getLatestDialog();
        ((EditText) reply.findViewById(R.id.input)).setText("谢谢老师");
        reply.findViewById(R.id.fasong).performClick();
        waitFor("reply", () -> text(row(list, PARENTS_POST), R.id.evaluate_num).equals("2"));
        JSONObject stored = comment(server, 0).getJSONArray("evaluateItems").getJSONObject(0);
        assertEquals("谢谢老师", stored.getString("body"));
        assertEquals(PARENT, stored.getInt("replyerId"));

        // comment through the input bar
        View again = row(list, PARENTS_POST);
        // This input opens a PopupWindow bar, not a dialog; the new comment is stored second and
        // the count reaches 3.
        again.findViewById(R.id.evaluate_ll).performClick();
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) bar.getContentView().findViewById(R.id.input)).setText("下次继续");
        bar.getContentView().findViewById(R.id.fasong).performClick();
        waitFor("comment", () -> text(row(list, PARENTS_POST), R.id.evaluate_num).equals("3"));
        assertEquals("下次继续", comment(server, 1).getString("body"));

        // the own reply and the own comment are deleted by a long press
        comments = row(list, PARENTS_POST).findViewById(R.id.evaluatelv);
        View first = comments.getAdapter().getView(0, null, comments);
        ListView replies = first.findViewById(R.id.evaluate_lv);
        // The reply's row sits in the first comment's nested list. Deleting it brings the count
        // from 3 to 2 and empties evaluateItems.
        longPress(replies.getAdapter().getView(0, null, replies));
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        waitFor("reply deleted", () -> text(row(list, PARENTS_POST), R.id.evaluate_num).equals("2"));
        assertEquals(0, comment(server, 0).getJSONArray("evaluateItems").length());
        longPress(first);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        waitFor("comment deleted", () -> text(row(list, PARENTS_POST), R.id.evaluate_num).equals("1"));
        // With the first comment gone, the comment made through the bar moves to index 0.
        assertEquals("下次继续", comment(server, 0).getString("body"));

        // only the own post offers delete
        assertEquals(View.GONE, row(list, PARENTS_POST).findViewById(R.id.delect).getVisibility());
        View own = row(list, "我的动态");
        assertEquals(View.VISIBLE, own.findViewById(R.id.delect).getVisibility());
        own.findViewById(R.id.delect).performClick();
        // Deleting the own post drops the list from 3 rows to 2.
        waitFor("post deleted", () -> list.getAdapter().getCount() == 2);
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertNull(item(server, "moments", "content", "我的动态"));
    }

    @Test
    public void twoOwnPostsDeletedOneAfterTheOtherBothGo() throws Exception {
        // the second delete is tapped before the first one's answer is shown: each removes its own post
        SchoolServer server = login(PARENT);
        addPost(server, PARENT, "第一条");
        addPost(server, PARENT, "第二条");
        ListView list = classTab(4);
        // Both rows are built before either delete, so the second tap uses a row made from the
        // list as it was before the first delete.
        View newer = row(list, "第二条"), older = row(list, "第一条");
        newer.findViewById(R.id.delect).performClick();
        // Polls the server, not the list, for up to 20 s, so the second tap comes after the first
        // delete is stored but possibly before the list shows it.
        for (long end = System.currentTimeMillis() + 20000; item(server, "moments", "content", "第二条") != null && System.currentTimeMillis() < end; ) Thread.sleep(20);
        older.findViewById(R.id.delect).performClick();
        waitFor("both deleted", () -> list.getAdapter().getCount() == 2);
        assertNull(row(list, "第一条"));
        assertNull(row(list, "第二条"));
    }

    static Map<String, String> form(String... pairs) {
        Map<String, String> form = new HashMap<>();
        // Reads the arguments as key, value pairs; an odd count throws on the last key, and a
        // repeated key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) form.put(pairs[i], pairs[i + 1]);
        return form;
    }

    @Test
    public void picturesFullScreenVideoLinkAndSharedHomework() throws Exception {
        SchoolServer server = login(PARENT);
        // Both posts go through the app's own HttpUtils with tokens issued by the server: a link
        // post by the parent and a shared-homework post by user 1, with student, course and
        // homework fields.
        HttpUtils.request("/writeClassRing.html", form("userId", "2", "token", server.issueToken(PARENT), "content", "看看这个",
                "imgKey", "0", "isClassRing", "1", "videoUrl", "http://article.example/a/1.html"));
        HttpUtils.request("/writeClassRingForTeacher.html", form("userId", "1", "token", server.issueToken(1), "content", "写得工整",
                "imgKey", "", "homeworkId", "1", "workType", "2", "studentName", "王小明", "studentId", "1", "courseName", "语文",
                "isClassRing", "1", "videoUrl", ""));
        addPost(server, 3, "只有文字");
        // 2 seeded, 2 posted and 1 added make 5 rows.
        ListView list = classTab(5);
        Activity main = (Activity) list.getContext();

        View grid = row(list, PARENTS_POST).findViewById(R.id.gridview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        ((ListAdapter) ((android.widget.GridView) grid).getAdapter()).getView(1, null, (ViewGroup) grid).performClick();
        // Tapping a grid picture opens a full-screen dialog with one circle per picture, 2 here.
        assertEquals(2, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.circles)).getChildCount());
        // OWN_POST's single picture uses the image view instead of the grid.
        View single = row(list, OWN_POST).findViewById(R.id.image);
        assertEquals(View.VISIBLE, single.getVisibility());
        single.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(android.R.id.content) != null);

        View video = row(list, "看看这个").findViewById(R.id.video_ll);
        assertEquals(View.VISIBLE, video.getVisibility());
        video.performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(ClassRoundVideoUrlActivity.class, link).setup().get();
        // The link opens ClassRoundVideoUrlActivity, whose WebView loads the stored videoUrl.
        assertEquals("http://article.example/a/1.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        View shared = row(list, "写得工整");
        // The share line is built from the posted studentName and courseName.
        assertEquals("分享了王小明的语文作业", text(shared, R.id.share_word));
        shared.findViewById(R.id.share_ll).performClick();
        Intent work = shadowOf(main).getNextStartedActivity();
        assertEquals(TeacherShareReadHomeworkActivtity.class.getName(), work.getComponent().getClassName());
        // The extras come from the posted form: studentId 1 as an int, and homeworkId 1 both as
        // the string homeInfoId and as the int homeId.
        assertEquals(1, work.getIntExtra("studentId", 0));
        assertEquals("1", work.getStringExtra("homeInfoId"));
        assertEquals(1, work.getIntExtra("homeId", 0));
        assertEquals("王小明", work.getStringExtra("studentName"));

        // a post of text alone shows no video or share box, also in the row that showed the share
        View text = row(list, "只有文字");
        assertEquals(View.GONE, text.findViewById(R.id.video_ll).getVisibility());
        assertEquals(View.GONE, text.findViewById(R.id.share_ll).getVisibility());
        int at = 0;
        while (!((Moment) list.getAdapter().getItem(at)).getContent().equals("只有文字")) at++;
        // Passing the shared row as convertView checks that a recycled row hides its share box
        // again.
        assertEquals(View.GONE, list.getAdapter().getView(at, shared, list).findViewById(R.id.share_ll).getVisibility());
    }

    @Test
    public void emptyCommentAndReplyAreRefused() throws Exception {
        SchoolServer server = login(PARENT);
        ListView list = classTab(2);
        View post = row(list, PARENTS_POST);
        post.findViewById(R.id.evaluate_ll).performClick();
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) bar.getContentView().findViewById(R.id.input)).setText("  ");
        bar.getContentView().findViewById(R.id.fasong).performClick();
        // Whitespace-only text counts as empty; the bar stays open.
        assertEquals("评论内容不能为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(bar.isShowing());
        ListView comments = post.findViewById(R.id.evaluatelv);
        comments.getAdapter().getView(0, null, comments).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fasong).performClick();
        // The reply dialog refuses empty text too and stays open, and the server still holds its
        // one comment.
        assertEquals("回复内容不能为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, item(server, "moments", "content", PARENTS_POST).getJSONArray("comments").length());
    }

    @Test
    public void refusalsShowTheirMessageAndChangeNothing() throws Exception {
        SchoolServer server = login(PARENT);
        ListView list = classTab(2);
        View post = row(list, PARENTS_POST);
        ListView comments = post.findViewById(R.id.evaluatelv);
        View first = comments.getAdapter().getView(0, null, comments);
        // The comment is removed on the server after its row was built, so the reply below targets
        // a comment that no longer exists.
        item(server, "moments", "content", PARENTS_POST).put("comments", new JSONArray()); // deleted meanwhile
        first.performClick();
        Dialog reply = ShadowDialog.getLatestDialog();
        ((EditText) reply.findViewById(R.id.input)).setText("还在吗");
        reply.findViewById(R.id.fasong).performClick();
        waitFor("reply refused", () -> "回复失败！".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the row still counts 1.
        assertEquals("1", text(row(list, PARENTS_POST), R.id.evaluate_num));

        // With a token the server doesn't know, a fresh MainActivity shows the server's message
        // and an empty ring.
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("token", "expired").commit();
        Activity again = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("come", 4)).setup().get();
        waitFor("refused", () -> "token invalid".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ListView) again.findViewById(R.id.pullListView)).getAdapter().getCount());
    }

    @Test
    public void refreshToAnEmptyRingEndsThePull() throws Exception {
        SchoolServer server = login(PARENT);
        ListView list = classTab(2);
        // The server's moments are emptied after the first load, so the refresh below returns
        // nothing.
        server.data.put("moments", new JSONArray());
        PullToRefreshLayout pull = list.getRootView().findViewById(R.id.pullToRefreshLayout);
        View noData = ((View) pull.getParent()).findViewById(R.id.noData);
        pullDown(pull);
        waitFor("empty ring", () -> noData.getVisibility() == View.VISIBLE);
        // The pull header reports refresh_succeed, so an empty result still ends the pull, and
        // noData is shown.
        assertEquals(pull.getContext().getString(R.string.refresh_succeed), text(pull, R.id.state_tv));
    }
}
