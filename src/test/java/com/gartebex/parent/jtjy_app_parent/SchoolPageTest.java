/*
 * Drives the class tab's school page against the stub SchoolServer, logged in as user 2, and
 * follows the page's links into the screens they open. openSchoolPage hosts class_fragment in a
 * bare Activity, switches it to the school page and polls until the seeded school name shows. Each
 * test then reads lists, grids or the banner, clicks an entry and checks the Intent the click
 * recorded. Several tests feed that Intent to Robolectric.buildActivity, so the next screen starts
 * with the extras the app gave it. All waits go through Teacher.waitFor, which idles the main
 * looper until a condition holds or fails after 20 s.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.NewsNoticesTest.row;
import static com.gartebex.parent.jtjy_app_parent.NewsNoticesTest.text;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.gartebex.parent.jtjy_app_parent.fragment.class_fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import schoolserver.SchoolServer;

/** The class tab's school page and the screens its links open. */
@RunWith(RobolectricTestRunner.class)
public class SchoolPageTest {
    /**
     * User id passed to login, which copies this user's token, name and type from the stub server
     * into the "news" preferences the screens read.
     */
    private static final int PARENT = 2;

    /** The class tab with its "school" page chosen, once the page has loaded. */
    static Activity openSchoolPage(SchoolServer server) throws Exception {
        Activity host;
        synchronized (server) {
            host = Robolectric.buildActivity(Activity.class).setup().get();
            host.getFragmentManager().beginTransaction().add(android.R.id.content, new class_fragment()).commitNow();
            // Advancing the main looper 100 ms lets the fragment's posted work run, so the school
            // title view exists before it is clicked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host.findViewById(R.id.school_tital_school).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The page's content comes from the server, so the helper polls for the seeded school name
        // instead of idling for a fixed time.
        waitFor("school page", () -> "实验小学".equals(text(host.getWindow().getDecorView(), R.id.school_name)));
        return host;
    }

    /**
     * Each call removes one intent from the activity's started queue, so intents are read in the
     * order they were started; the result is null if the click started nothing.
     */
    private static Intent click(Activity from, int id) {
        from.findViewById(id).performClick();
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void schoolPageShowsTheSchoolAndOpensItsSections() throws Exception {
        SchoolServer server = login(PARENT);
        Activity page = openSchoolPage(server);
        View root = page.getWindow().getDecorView();
        assertEquals("一所重视阅读的小学", text(root, R.id.school_introduce));
        ListView news = page.findViewById(R.id.news_trend_lv), parents = page.findViewById(R.id.parent_school);
        // These counts and texts are the stub server's seed data for this user's school: 3 news
        // rows, 2 parent-school rows, 3 e-books and 1 lesson.
        assertEquals(3, news.getAdapter().getCount());
        assertEquals("教师基本功大赛举行", text(row(news, 0), R.id.news_trend_body));
        assertEquals(2, parents.getAdapter().getCount());
        assertEquals("培养孩子的阅读习惯", text(row(parents, 0), R.id.parentschool_tital));
        assertEquals(3, page.<GridView>findViewById(R.id.e_book_gridview).getAdapter().getCount());
        GridView lessons = page.findViewById(R.id.gridview);
        assertEquals(1, lessons.getAdapter().getCount());
        // The "no data" view stays hidden because the lesson grid holds one item.
        assertEquals(View.GONE, page.findViewById(R.id.news_parendmicro_nodata).getVisibility());
        // The cell is built straight from the adapter, so the check does not depend on the grid
        // having laid out its children.
        View lesson = lessons.getAdapter().getView(0, null, lessons);
        assertEquals("古诗朗读", text(lesson, R.id.video_name));
        lesson.performClick();
        Intent player = shadowOf(page).getNextStartedActivity();
        assertEquals(MicroLessonItemActivity.class.getName(), player.getComponent().getClassName());
        // 1502 is the seeded lesson's id, which the player screen receives under "id".
        assertEquals(1502, player.getIntExtra("id", 0));

        assertEquals(E_BookActivity.class.getName(), click(page, R.id.e_book_ll).getComponent().getClassName());
        assertEquals(MicroLessonForSchoolActivity.class.getName(), click(page, R.id.parent_micro_ll).getComponent().getClassName());

        Activity updates = Robolectric.buildActivity(News_TrendActivity.class, click(page, R.id.news_trend_ll)).setup().get();
        ListView updateRows = updates.findViewById(R.id.listview);
        // The full updates screen lists 7 rows while the school page shows only the first 3.
        waitFor("school updates", () -> updateRows.getAdapter().getCount() == 7);
        // "9" is the read count the first seeded update carries.
        assertEquals("9", text(row(updateRows, 0), R.id.news_trend_readnum));
        row(updateRows, 0).performClick();
        assertEquals("教师基本功大赛举行", shadowOf(updates).getNextStartedActivity().getStringExtra("title"));

        Activity parentSchool = Robolectric.buildActivity(Parent_SchoolActivity.class, click(page, R.id.parent_school_ll)).setup().get();
        ListView articles = parentSchool.findViewById(R.id.listview);
        waitFor("parent school", () -> articles.getAdapter().getCount() == 2);
        row(articles, 1).performClick();
        Intent article = shadowOf(parentSchool).getNextStartedActivity();
        // The second row (index 1) hands its article's id, title and detail page address to the
        // next screen as extras.
        assertEquals(1210, article.getIntExtra("id", 0));
        assertEquals("如何陪孩子写作业", article.getStringExtra("title"));
        assertEquals("http://files.example/news-1210.html", article.getStringExtra("detailUrl"));

        Intent profile = click(page, R.id.school_introduce_ll);
        // The profile link passes school id 1; the introduce screen fetches the profile, shows the
        // name and loads the profile's page into its WebView.
        assertEquals(1, profile.getIntExtra("id", 0));
        Activity introduce = Robolectric.buildActivity(SchoolIntroduceActivity.class, profile).setup().get();
        waitFor("school name", () -> "实验小学".equals(text(introduce.getWindow().getDecorView(), R.id.name)));
        WebView web = introduce.findViewById(R.id.webView);
        assertEquals("http://files.example/school-1.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void bannerTurnsItsCoversAndOpensTheSchoolPictures() throws Exception {
        SchoolServer server = login(PARENT);
        Activity page = openSchoolPage(server);
        ViewPager covers = page.findViewById(R.id.adv_pager);
        // Two indicator circles mean the banner holds two covers.
        assertEquals(2, page.<ViewGroup>findViewById(R.id.circles).getChildCount());
        int first = covers.getCurrentItem();
        // Each 3100 ms of looper time moves the banner one page forward. With two covers the index
        // still reaches first + 2, so the pager index keeps growing rather than wrapping back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(first + 1, covers.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(first + 2, covers.getCurrentItem());

        covers.getChildAt(0).performClick();
        Intent pictures = shadowOf(page).getNextStartedActivity();
        assertEquals(SchoolPictureActivity.class.getName(), pictures.getComponent().getClassName());
        Activity albums = Robolectric.buildActivity(SchoolPictureActivity.class, pictures).setup().get();
        ListView uploads = albums.findViewById(R.id.listview);
        // The list's adapter can be null until the screen sets it, so that is checked before
        // counting.
        waitFor("uploads", () -> uploads.getAdapter() != null && uploads.getAdapter().getCount() == 3);
        View latest = row(uploads, 0);
        assertEquals("12-12 10:00", text(latest, R.id.year));
        GridView photos = latest.findViewById(R.id.listview);
        // Each upload row holds an inner grid of photos; clicking the first one shows a viewer
        // dialog with one indicator circle.
        photos.getAdapter().getView(0, null, photos).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        assertEquals(1, viewer.<ViewGroup>findViewById(R.id.circles).getChildCount());
    }

    @Test
    public void ownLessonIsDeletedByALongPress() throws Exception {
        SchoolServer server = login(PARENT);
        // A lesson owned by user 2 is added before the page opens, so the page loads it alongside
        // the seeded lesson. The grid then counts 2 and shows this one first.
        server.list("microClasses").put(new JSONObject().put("id", 1290).put("userId", PARENT).put("isNoteSaved", 0)
                .put("title", "我的朗读").put("desc", "").put("classType", "语文").put("content", "").put("imgKey", "")
                .put("noteImg", "").put("noteType", 1).put("duration", "00:30").put("createTime", "2026-12-14 20:00:00")
                .put("isShare", 0).put("classIds", "1").put("type", 1).put("playCount", 0).put("commentCount", 0));
        Activity page = openSchoolPage(server);
        GridView lessons = page.findViewById(R.id.gridview);
        assertEquals(2, lessons.getAdapter().getCount());
        View mine = lessons.getAdapter().getView(0, null, lessons);
        assertEquals("我的朗读", text(mine, R.id.video_name));
        mine.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        // The grid must drop back to 1, and the server must no longer hold id 1290, so the delete
        // is checked on both sides.
        waitFor("deleted", () -> lessons.getAdapter().getCount() == 1);
        assertNull(item(server, "microClasses", "id", 1290));
    }
}
