/*
 * Covers the discovery article page, its comments screen, the article search and a special topic
 * list, each run under Robolectric against the SchoolServer that Discover.login seeds. Tests drive
 * screens built by open and poll with waitFor, then confirm side effects on the server through
 * Teacher.item and the Discover helpers field, collection and comments. Two tests build a screen
 * inside a block synchronized on the server object, so any server work guarded by that same lock
 * is held back until the block ends. The special-topic test adds articles to the server's list
 * before opening the screen, so paging has more than one page to load.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.Discover.PARENT;
import static com.gartebex.parent.jtjy_app_parent.Discover.shows;
import static com.gartebex.parent.jtjy_app_parent.Discover.collection;
import static com.gartebex.parent.jtjy_app_parent.Discover.comments;
import static com.gartebex.parent.jtjy_app_parent.Discover.count;
import static com.gartebex.parent.jtjy_app_parent.Discover.field;
import static com.gartebex.parent.jtjy_app_parent.Discover.login;
import static com.gartebex.parent.jtjy_app_parent.Discover.row;
import static com.gartebex.parent.jtjy_app_parent.Discover.toast;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.pullDown;
import static com.gartebex.parent.jtjy_app_parent.Teacher.pullUp;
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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import schoolserver.SchoolServer;

/** Jobs 2-5: an article, its comments, the discovery search and a special topic. */
@RunWith(RobolectricTestRunner.class)
public class FoundArticleTest {

    /**
     * Same helper as in the class-screen tests: re-targets the given intent and returns the
     * activity after setup.
     */
    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /**
     * Article detail: page load, a counted read, a collection toggle, sharing and the start of the
     * comments screen.
     */
    @Test
    public void articleShowsItsPageCountsTheReadSharesAndOpensComments() throws Exception {
        SchoolServer server = login(PARENT);
        Activity article = open(FoundItemActivity.class, new Intent().putExtra("id", 1501));
        WebView page = article.findViewById(R.id.webView);
        waitFor("page", () -> "http://files.example/find-1501.html".equals(shadowOf(page).getLastLoadedUrl()));
        // The page's address can also be read from the test JVM, and its body holds the article's
        // title.
        try (InputStream in = new URL("http://files.example/find-1501.html").openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("冬季流感预防"));
        }
        // field returns -1 while the lookup fails, so this polls until the server's readCount for
        // 1501 reaches 11.
        waitFor("read counted", () -> field(server, "findArticles", 1501, "readCount") == 11);

        // Collection type 0 for 1501 appears with the article's title and is removed on a second
        // click, with the star drawable following each change.
        article.findViewById(R.id.favourity).performClick();
        waitFor("collected", () -> shows(article.findViewById(R.id.favourity), R.drawable.home_stare_finish));
        assertEquals("冬季流感预防", collection(server, PARENT, 1501, 0).getString("title"));
        article.findViewById(R.id.favourity).performClick();
        waitFor("uncollected", () -> shows(article.findViewById(R.id.favourity), R.drawable.home_stare_unfinish));
        assertEquals(null, collection(server, PARENT, 1501, 0));

        article.findViewById(R.id.share).performClick();
        assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        // The comments screen is started with the key "foundid", not "id".
        article.findViewById(R.id.evaluate).performClick();
        Intent comments = shadowOf(article).getNextStartedActivity();
        assertEquals(FoundItemEvaluateActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(1501, comments.getIntExtra("foundid", 0));
    }

    @Test
    public void articleLeftBeforeItsDetailAnswersLoadsWithoutACrash() throws Exception {
        // the user leaves (home key) before the detail answers: the late answer still loads the page, no crash
        SchoolServer server = login(PARENT);
        // Built and paused while the server's lock is held, so the activity is already paused when
        // any lock-guarded answer can arrive.
        ActivityController<FoundItemActivity> article;
        synchronized (server) {
            article = Robolectric.buildActivity(FoundItemActivity.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                    FoundItemActivity.class).putExtra("id", 1501)).setup().pause();
        }
        WebView page = article.get().findViewById(R.id.webView);
        // The wait runs after the lock is released; the paused screen must still load the page
        // URL.
        waitFor("page", () -> "http://files.example/find-1501.html".equals(shadowOf(page).getLastLoadedUrl()));
    }

    /**
     * Id 9999 is absent from the server, whose message must reach a toast.
     */
    @Test
    public void missingArticleShowsTheServersMessage() throws Exception {
        login(PARENT);
        open(FoundItemActivity.class, new Intent().putExtra("id", 9999));
        waitFor("message", () -> "不存在".equals(toast()));
    }

    /**
     * Comments screen: lists the seed comment, appends a new one and stores a reply to the first.
     */
    @Test
    public void commentsListTakeACommentAndAReply() throws Exception {
        SchoolServer server = login(PARENT);
        Activity screen = open(FoundItemEvaluateActivity.class, new Intent().putExtra("foundid", 1501));
        ListView list = screen.findViewById(R.id.favourity_list);
        waitFor("comments", () -> count(list) == 1);
        assertEquals("赵家长", ((TextView) row(list, 0).findViewById(R.id.favourity_person)).getText().toString());

        ((EditText) screen.findViewById(R.id.evaluate_et)).setText("说得对");
        screen.findViewById(R.id.evaluate).performClick();
        waitFor("comment added", () -> count(list) == 2);
        // The new comment is appended, so it is row 1, after the seed comment.
        assertEquals("说得对", ((TextView) row(list, 1).findViewById(R.id.favourity_body)).getText().toString());
        // The saved comment is found by its content and must target "find:1501" and belong to the
        // logged-in parent.
        JSONObject saved = item(server, "comments", "content", "说得对");
        assertEquals("find:1501", saved.getString("target"));
        assertEquals(PARENT, saved.getInt("userId"));

        row(list, 0).findViewById(R.id.replay).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.input)).setText("谢谢分享");
        dialog.findViewById(R.id.fasong).performClick();
        // The object is fetched once and polled, so this passes only if replies are added to that
        // same server object.
        JSONObject first = item(server, "comments", "id", 1502);
        waitFor("reply kept", () -> first.optJSONArray("replies").length() == 1);
        assertEquals(3, first.getJSONArray("replies").getJSONObject(0).getInt("byReplyerId"));
        // Rows are rebuilt from the adapter on each poll, so the nested reply list counts as shown
        // only once the adapter data holds the reply.
        waitFor("reply shown", () -> count(row(list, 0).findViewById(R.id.evaluate_lv)) == 1);
        HomeListView replies = row(list, 0).findViewById(R.id.evaluate_lv);
        assertEquals("谢谢分享", ((TextView) row(replies, 0).findViewById(R.id.body)).getText().toString());
    }

    /**
     * Input rules of the comment box: an emoji is refused and an empty comment is not sent.
     */
    @Test
    public void commentRefusesEmojiAndEmptyText() throws Exception {
        SchoolServer server = login(PARENT);
        Activity screen = open(FoundItemEvaluateActivity.class, new Intent().putExtra("foundid", 1501));
        EditText input = screen.findViewById(R.id.evaluate_et);
        // The string is one surrogate pair; the toast and the cleared field are checked with no
        // wait, so the filter acts within setText.
        input.setText("\uD83D\uDE00");
        assertEquals("暂不支持表情符号输入", toast());
        assertEquals("", input.getText().toString());
        screen.findViewById(R.id.evaluate).performClick();
        assertEquals("评论内容不能为空!", toast());
        // Still only the seed comment on the server, so the empty send never reached it.
        assertEquals(1, comments(server, "find:1501"));
    }

    /**
     * Search: results hide the history, a result opens its article, an empty search toasts, words
     * are kept in order and can be cleared.
     */
    @Test
    public void searchFindsArticlesKeepsTheWordAndClearsIt() throws Exception {
        login(PARENT);
        Activity search = open(FoundSearch_Activity.class, new Intent());
        ListView results = search.findViewById(R.id.listview);
        ((EditText) search.findViewById(R.id.search_et)).setText("安全");
        search.findViewById(R.id.to_search).performClick();
        waitFor("results", () -> count(results) == 2);
        // The history block is GONE while results are listed.
        assertEquals(View.GONE, search.findViewById(R.id.history_ll).getVisibility());
        row(results, 0).performClick();
        assertEquals(1513, shadowOf(search).getNextStartedActivity().getIntExtra("id", 0));

        ((EditText) search.findViewById(R.id.search_et)).setText("火星");
        search.findViewById(R.id.to_search).performClick();
        waitFor("nothing found", () -> "未搜索到数据".equals(toast()));

        // the words searched are kept: a new search screen lists both, a tap searches again
        Activity again = open(FoundSearch_Activity.class, new Intent());
        GridView history = again.findViewById(R.id.search_history);
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("安全", history.getAdapter().getItem(0));
        // Tapping a history entry searches that word again and fills the list with the same two
        // results.
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        ListView againResults = again.findViewById(R.id.listview);
        waitFor("results again", () -> count(againResults) == 2);

        // Clearing empties this grid at once and the stored list too, since a new screen also
        // shows none.
        again.findViewById(R.id.clean_all).performClick();
        assertEquals(0, history.getAdapter().getCount());
        assertEquals(0, ((GridView) open(FoundSearch_Activity.class, new Intent()).findViewById(R.id.search_history)).getAdapter().getCount());
    }

    @Test
    public void specialPagesOnAndARefreshStartsAgain() throws Exception {
        SchoolServer server = login(PARENT);
        // Ten extra articles with ids 1560 to 1569 join topic 1521, so the topic holds thirteen
        // and a second page exists.
        for (int i = 0; i < 10; i++) {
            server.list("findArticles").put(new JSONObject().put("id", 1560 + i).put("title", "安全小贴士" + i)
                    .put("imgKey", "seed-note-1.png").put("detailUrl", "find-1511.html").put("createTime", "2026-12-10 08:00:00")
                    .put("readCount", 0).put("specialId", 1521));
        }
        Activity special;
        // Opened and idled for 50 ms while the server's lock is held, so the screen's start-up
        // runs before any lock-guarded server work.
        synchronized (server) {
            special = open(FoundSpecialActivity.class, new Intent().putExtra("id", 1521));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        ListView list = special.findViewById(R.id.listview);
        PullToRefreshLayout pull = special.findViewById(R.id.pullToRefreshLayout);
        waitFor("first page", () -> count(list) == 10);
        // The last added article comes first, so the list is ordered with the newest entries on
        // top.
        assertEquals("安全小贴士9", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
        pullUp(pull);
        // Pulling up loads the second page: 10 rows plus the 3 remaining make 13.
        waitFor("second page", () -> count(list) == 13);
        assertEquals("过马路的规则", ((TextView) row(list, 12).findViewById(R.id.title)).getText().toString());
        pullDown(pull);
        // Pulling down refreshes back to the first page of 10 instead of adding rows.
        waitFor("first page again", () -> count(list) == 10);
        pullUp(pull);
        // A second pull up again reaches 13, so the refresh also reset paging to start from page
        // two.
        waitFor("second page again", () -> count(list) == 13);
        // The last row opens article 1511.
        row(list, 12).performClick();
        assertEquals(1511, shadowOf(special).getNextStartedActivity().getIntExtra("id", 0));
    }
}
