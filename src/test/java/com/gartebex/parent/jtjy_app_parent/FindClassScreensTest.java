/*
 * Drives the micro-class and sync-class screens under Robolectric against the SchoolServer that
 * Discover.login returns, checking both what the screens show and what the server's lists hold
 * afterwards. Each test logs in first, builds screens with open, then alternates clicks and typing
 * with waitFor polls, because list data, details and server changes do not appear at once. The
 * before and after pair sets a Robolectric system property for every test and clears it
 * afterwards. Screens are opened directly instead of following started intents, which Robolectric
 * only records.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.Discover.PARENT;
import static com.gartebex.parent.jtjy_app_parent.Discover.collected;
import static com.gartebex.parent.jtjy_app_parent.Discover.collection;
import static com.gartebex.parent.jtjy_app_parent.Discover.comments;
import static com.gartebex.parent.jtjy_app_parent.Discover.count;
import static com.gartebex.parent.jtjy_app_parent.Discover.login;
import static com.gartebex.parent.jtjy_app_parent.Discover.row;
import static com.gartebex.parent.jtjy_app_parent.Discover.toast;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherSmallClassActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherSyncClassActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import schoolserver.SchoolServer;

/** Jobs 11-14: micro and sync classes by course, their search, a micro class and a sync class with its comments. */
@RunWith(RobolectricTestRunner.class)
public class FindClassScreensTest {

    /**
     * Runs before each test, so the property is already set when a test builds its first screen
     * and gallery.
     */
    @Before
    public void realGallerySelection() {
        // host set-up: a gallery selects as on a device, telling its listener of the laid-out tab
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Clears the property after each test so that later test classes in the same JVM get
     * Robolectric's default gallery selection again.
     */
    @After
    public void shadowGallerySelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Lets the gallery get its tabs and lay them out (frames run), as on a device. */
    private static void tabsShown(Gallery tabs) throws Exception {
        // Waits only until the adapter is set; the idle that follows is what lets layout and the
        // selection callback run.
        waitFor("tabs", () -> tabs.getAdapter() != null);
        // Advancing the main looper by 100 ms runs queued frames and short delayed posts, so the
        // gallery reports its selected tab and the screen can start loading that course's list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * setClass rewrites the component of the intent passed in, so a recorded intent can be reused
     * and re-targeted; setup() takes the activity through create, start and resume before it is
     * returned.
     */
    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /**
     * Reads the title from a row newly built from the adapter (no convert view), so it reflects
     * adapter data and not rows laid out on screen.
     */
    private static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.title)).getText().toString();
    }

    /**
     * Looks in the most recently shown dialog, so it must be called after the click that opens the
     * input dialog; a later dialog hides an earlier one from this lookup.
     */
    private static View inDialog(int id) {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(id);
    }

    /**
     * Parent view: the course gallery decides which micro classes the list holds, a row opens its
     * detail, and search keeps its word.
     */
    @Test
    public void parentMicroClassesByCourseOpenOneAndSearch() throws Exception {
        login(PARENT);
        Activity screen = open(SmallClassActivity.class, new Intent());
        Gallery courses = screen.findViewById(R.id.gallery);
        ListView list = screen.findViewById(R.id.list_newsmallclass);
        // two courses: the second one (数学) starts selected
        tabsShown(courses);
        // With the second course preselected the list settles at one class; its title is checked
        // below.
        waitFor("course list", () -> count(list) == 1);
        assertEquals(2, courses.getAdapter().getCount());
        assertEquals("两位数乘法", title(list, 0));
        // Selecting course 0 only fires the listener once the looper runs, hence the 100 ms idle
        // before waiting for that course's two rows.
        courses.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor("语文", () -> count(list) == 2);
        assertEquals("修辞手法：比喻", title(list, 0));
        // The second row of course 0 must start the detail screen with id 1531 and its class
        // group; getNextStartedActivity removes the intent it returns.
        row(list, 1).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(SmailClassItemActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1531, open.getIntExtra("id", 0));
        assertEquals("三年级一班语文", open.getStringExtra("group"));

        screen.findViewById(R.id.search).performClick();
        // Search is started for a result, so the intent is read from the for-result queue and not
        // the plain one.
        assertEquals(SmallClassSearch_Activity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // A search screen is built directly; typing and tapping the search button lets it query
        // the server.
        Activity search = open(SmallClassSearch_Activity.class, new Intent());
        ((EditText) search.findViewById(R.id.search_et)).setText("乘法");
        search.findViewById(R.id.to_search).performClick();
        ListView results = search.findViewById(R.id.listview);
        waitFor("found", () -> count(results) == 1);
        assertEquals("两位数乘法", title(results, 0));
        // A second search screen shows the word in its history grid, so the word outlives the
        // screen that searched it.
        GridView history = open(SmallClassSearch_Activity.class, new Intent()).findViewById(R.id.search_history);
        assertEquals("乘法", history.getAdapter().getItem(0));
    }

    /**
     * Teacher view: the same micro and sync screens, but with four tabs per screen, one per class
     * and course pairing.
     */
    @Test
    public void teacherTabsAreClassAndCourse() throws Exception {
        login(Teacher.TEACHER);
        Activity micro = open(TeacherSmallClassActivity.class, new Intent());
        ListView list = micro.findViewById(R.id.list_newsmallclass);
        // The first tab's list is awaited directly, with no tabsShown, before the tab count and
        // labels are checked.
        waitFor("first tab", () -> count(list) == 2);
        Gallery tabs = micro.findViewById(R.id.gallery);
        assertEquals(4, tabs.getAdapter().getCount());
        assertEquals("三年级二班数学", ((TextView) tabs.getAdapter().getView(3, null, tabs).findViewById(R.id.text)).getText().toString());
        // The list's items are SmallClass objects, and the first carries the group of the first
        // tab.
        assertEquals("三年级一班语文", ((SmallClass) list.getAdapter().getItem(0)).getGroup());

        Activity sync = open(TeacherSyncClassActivity.class, new Intent());
        ListView syncList = sync.findViewById(R.id.list_newsmallclass);
        waitFor("first sync tab", () -> count(syncList) == 1);
        assertEquals("第五课 秋天的雨", title(syncList, 0));
        assertEquals(4, ((Gallery) sync.findViewById(R.id.gallery)).getAdapter().getCount());
    }

    /**
     * One micro class detail: body, like count, video, liking, commenting, replying, collecting
     * and sharing, each checked against the server.
     */
    @Test
    public void microClassPlaysLikesTakesACommentAndAReply() throws Exception {
        SchoolServer server = login(PARENT);
        Activity screen = open(SmailClassItemActivity.class, new Intent().putExtra("id", 1531).putExtra("group", "三年级一班语文"));
        TextView body = screen.findViewById(R.id.body);
        waitFor("detail", () -> "生字的笔顺".equals(body.getText().toString()));
        assertEquals("三年级一班语文", ((TextView) screen.findViewById(R.id.class_class)).getText().toString());
        // One like before the click; liking raises the server's likes array for 1531 from 1 to 2
        // and liking again brings it back to 1.
        assertEquals("1次", ((TextView) screen.findViewById(R.id.good_num)).getText().toString());
        assertEquals("http://files.example/find-micro-1531.mp4", shadowOf((VideoView) screen.findViewById(R.id.videoview)).getVideoURIString());

        screen.findViewById(R.id.good).performClick();
        waitFor("liked", () -> screen.findViewById(R.id.good).isSelected());
        // The second name carries the relationName suffix that Discover.login stored for a parent,
        // so the liker list is built from those prefs.
        assertEquals("　 赵家长 、王家长的妈妈", ((TextView) screen.findViewById(R.id.linkperson)).getText().toString());
        assertEquals(2, item(server, "findMicroClasses", "id", 1531).getJSONArray("likes").length());
        screen.findViewById(R.id.good).performClick();
        waitFor("unliked", () -> !screen.findViewById(R.id.good).isSelected());
        assertEquals(1, item(server, "findMicroClasses", "id", 1531).getJSONArray("likes").length());

        ListView comments = screen.findViewById(R.id.evaluate_listview);
        // The seed comment is the only row; sending one through the write dialog makes two rows
        // and two server comments with target "micro:1531".
        assertEquals(1, count(comments));
        screen.findViewById(R.id.write).performClick();
        ((EditText) inDialog(R.id.input)).setText("学会了");
        inDialog(R.id.fasong).performClick();
        waitFor("comment", () -> count(comments) == 2);
        assertEquals(2, comments(server, "micro:1531"));

        // The reply button of row 0 opens another input dialog; the reply goes into the replies
        // array of comment 1503, which held one before.
        row(comments, 0).findViewById(R.id.favourity_evaluate).performClick();
        ((EditText) inDialog(R.id.input)).setText("一起加油");
        inDialog(R.id.fasong).performClick();
        waitFor("reply kept", () -> replies(server, 1503) == 2);
        // The star toggles a collection of type 3 for 1531: its icon switches between two
        // drawables and the server entry appears and then goes away.
        screen.findViewById(R.id.star).performClick();
        waitFor("collected", () -> Discover.shows(screen.findViewById(R.id.star), R.drawable.found_favourity_fouse));
        assertEquals("生字的笔顺", collection(server, PARENT, 1531, 3).getString("title"));
        screen.findViewById(R.id.star).performClick();
        waitFor("removed", () -> Discover.shows(screen.findViewById(R.id.star), R.drawable.found_favourity_select));
        assertTrue(!collected(server, PARENT, 1531, 3));
        screen.findViewById(R.id.share).performClick();
        // Sharing offers a list dialog of four items.
        assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

        // the same micro class from the teacher's collections
        Activity again = open(SynclClassItemActivity.class, new Intent().putExtra("id", 1531).putExtra("group", ""));
        // Reaching two rows means this screen reads the same comments, including the one posted
        // above.
        ListView againComments = again.findViewById(R.id.evaluate_listview);
        waitFor("detail again", () -> count(againComments) == 2);
    }

    /**
     * Returns -1 when the comment or its replies array cannot be read, so a waitFor on it keeps
     * polling instead of throwing.
     */
    private static int replies(SchoolServer server, int commentId) {
        try {
            return item(server, "comments", "id", commentId).getJSONArray("replies").length();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Sync classes: course list, row click, search with history, then one sync class page with
     * likes, collection, sharing and its comments screen.
     */
    @Test
    public void syncClassesByCourseSearchAndOneWithItsComments() throws Exception {
        SchoolServer server = login(PARENT);
        Activity screen = open(SyncClassActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.list_newsmallclass);
        tabsShown(screen.findViewById(R.id.gallery));
        waitFor("sync classes", () -> count(list) == 1);
        assertEquals("第六单元 多位数乘一位数", title(list, 0));
        row(list, 0).performClick();
        // The first row opens id 1542.
        assertEquals(1542, shadowOf(screen).getNextStartedActivity().getIntExtra("id", 0));
        Activity search = open(SyncClassSearch_Activity.class, new Intent());
        ((EditText) search.findViewById(R.id.search_et)).setText("秋天");
        search.findViewById(R.id.to_search).performClick();
        ListView results = search.findViewById(R.id.listview);
        waitFor("found", () -> count(results) == 1);
        assertEquals("秋天", ((GridView) open(SyncClassSearch_Activity.class, new Intent()).findViewById(R.id.search_history)).getAdapter().getItem(0));

        // The sync class detail shows a web page, so the wait is on the URL the WebView last
        // loaded.
        Activity sync = open(SyclClassItemActivity.class, new Intent().putExtra("id", 1541));
        WebView page = sync.findViewById(R.id.webView);
        waitFor("page", () -> "http://files.example/sync-1541.html".equals(shadowOf(page).getLastLoadedUrl()));
        sync.findViewById(R.id.good).performClick();
        waitFor("liked", () -> sync.findViewById(R.id.good).isSelected());
        // Liking raises the server's likes array for 1541 to 2.
        assertEquals(2, item(server, "findSyncClasses", "id", 1541).getJSONArray("likes").length());
        // The favourite button toggles a type 4 collection, swapping between the finished and
        // unfinished star drawables.
        sync.findViewById(R.id.favourity).performClick();
        waitFor("collected", () -> Discover.shows(sync.findViewById(R.id.favourity), R.drawable.home_stare_finish));
        assertEquals("第五课 秋天的雨", collection(server, PARENT, 1541, 4).getString("title"));
        sync.findViewById(R.id.favourity).performClick();
        waitFor("removed", () -> Discover.shows(sync.findViewById(R.id.favourity), R.drawable.home_stare_unfinish));
        assertTrue(!collected(server, PARENT, 1541, 4));
        sync.findViewById(R.id.share).performClick();
        assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        // The comments button starts a screen with the class id as the "id" extra.
        sync.findViewById(R.id.evaluate).performClick();
        Intent toComments = shadowOf(sync).getNextStartedActivity();
        assertEquals(1541, toComments.getIntExtra("id", 0));

        // The recorded intent is reused, and open re-targets it to SyncItemEvaluateActivity, so
        // its extras reach the comments screen.
        Activity evaluate = open(SyncItemEvaluateActivity.class, toComments);
        ListView comments = evaluate.findViewById(R.id.favourity_list);
        waitFor("comments", () -> count(comments) == 1);
        assertEquals("　 赵家长 、王家长", ((TextView) evaluate.findViewById(R.id.linkperson)).getText().toString());
        // Sending with the field empty only shows a toast; after text is typed a second send adds
        // a row and a second "sync:1541" comment on the server.
        evaluate.findViewById(R.id.evaluate).performClick();
        assertEquals("评论内容不能为空", toast());
        ((EditText) evaluate.findViewById(R.id.evaluate_et)).setText("很美的课文");
        evaluate.findViewById(R.id.evaluate).performClick();
        waitFor("comment", () -> count(comments) == 2);
        assertEquals(2, comments(server, "sync:1541"));
    }
}
