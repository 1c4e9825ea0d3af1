/*
 * Robolectric tests of the micro lesson screens. They cover the class lessons page in the homework
 * tab, the school list and a class list that page on pull-up, and the lesson player
 * (MicroLessonItemActivity) with video, likes, collecting and comments. `addLessons` appends
 * copies of seeded lesson 1501 to the server's list, so that a list spans more than one page. Most
 * checks wait on the grid adapter's count, because pages arrive from the server on other threads.
 * Server state is read back through the `item`, `field`, `collected` and `comments` helpers.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.Discover.PARENT;
import static com.gartebex.parent.jtjy_app_parent.Discover.collected;
import static com.gartebex.parent.jtjy_app_parent.Discover.comments;
import static com.gartebex.parent.jtjy_app_parent.Discover.field;
import static com.gartebex.parent.jtjy_app_parent.Discover.login;
import static com.gartebex.parent.jtjy_app_parent.Discover.pull;
import static com.gartebex.parent.jtjy_app_parent.Discover.toast;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.gartebex.parent.jtjy_app_parent.MyView.HomeListView;
import com.gartebex.parent.jtjy_app_parent.MyView.PullToRefreshView;
import com.gartebex.parent.jtjy_app_parent.fragment.micro_fragment;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.renrador.MicroCreateActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import schoolserver.SchoolServer;

/** Jobs 6-8: the class's micro lessons (homework tab), the school's and a class's lists, the lesson player. */
@RunWith(RobolectricTestRunner.class)
public class MicroLessonScreensTest {

    /** Adds lessons of teacher 1 to the server, sent to class 1 or (school) published to the school. */
    private static void addLessons(SchoolServer server, int n, boolean school) throws Exception {
        // The new lessons are appended to this array, so the server serves them without any other
        // step.
        JSONArray all = server.list("microClasses");
        for (int i = 0; i < n; i++) {
            // Each copy parses 1501's JSON text again, so changing it leaves 1501 alone. Ids run
            // from 1570, titles are "加课" plus the index, and school lessons get type 1 with no
            // class ids.
            all.put(new JSONObject(item(server, "microClasses", "id", 1501).toString()).put("id", 1570 + i)
                    .put("title", "加课" + i).put("classIds", school ? "" : "1").put("type", school ? 1 : 0));
        }
    }

    private static SmallClass lesson(GridView grid, int position) {
        // Adapter items are the SmallClass models that each grid cell shows.
        return (SmallClass) grid.getAdapter().getItem(position);
    }

    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        // Sets the target class on the given Intent, so callers only supply the extras.
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    @Test
    public void homeworkTabListsClassLessonsPagesOpensAndDeletesOwn() throws Exception {
        SchoolServer server = login(PARENT);
        // 12 added class lessons fill the first page. The pull-up then brings the 3 seeded class
        // lessons, for 15 in all. The newest, "加课11", comes first.
        addLessons(server, 12, false);
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.main_homeword).performClick();
        waitFor("homework tab", () -> home.findViewById(R.id.study_micro) != null);
        home.findViewById(R.id.study_micro).performClick();
        waitFor("micro page", () -> microPage(home) != null && microPage(home).getView() != null);
        View page = microPage(home).getView();
        GridView grid = page.findViewById(R.id.gridview);
        waitFor("first page", () -> grid.getAdapter().getCount() == 12);
        assertEquals("加课11", lesson(grid, 0).getBody());
        assertEquals("李老师", lesson(grid, 0).getGroup());
        pull(page.findViewById(R.id.pullToRefreshLayout), true);
        waitFor("second page", () -> grid.getAdapter().getCount() == 15);
        assertEquals("家里的植物", lesson(grid, 12).getBody());
        assertEquals("http://files.example/seed-note-1.png", lesson(grid, 12).getImage());

        // Building row 14 and tapping it opens the player for that row's lesson, id 1501.
        grid.getAdapter().getView(14, null, grid).performClick();
        assertEquals(1501, shadowOf(home).getNextStartedActivity().getIntExtra("id", 0));

        // the parent's own lesson goes; the teacher's is refused
        grid.getAdapter().getView(12, null, grid).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        waitFor("deleted", () -> grid.getAdapter().getCount() == 14);
        assertNull(item(server, "microClasses", "id", 1504));
        grid.getAdapter().getView(0, null, grid).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        waitFor("refused", () -> "删除失败！".equals(toast()));
        assertEquals(14, grid.getAdapter().getCount());
    }

    /**
     * The micro page may be a child of a shown fragment or a top-level fragment, and both are
     * searched. Null is returned until it exists, which keeps the waits polling.
     */
    private static Fragment microPage(Activity home) {
        for (Fragment f : home.getFragmentManager().getFragments()) {
            if (f.getView() == null) continue;
            for (Fragment c : f.getChildFragmentManager().getFragments()) if (c instanceof micro_fragment) return c;
        }
        for (Fragment f : home.getFragmentManager().getFragments()) if (f instanceof micro_fragment) return f;
        return null;
    }

    @Test
    public void schoolAndClassListsPageAndCreate() throws Exception {
        SchoolServer server = login(Teacher.TEACHER);
        // 12 school lessons plus the one seeded school lesson give a first page of 12 and 13 after
        // the pull.
        addLessons(server, 12, true);
        Activity school = open(MicroLessonForSchoolActivity.class, new Intent());
        GridView grid = school.findViewById(R.id.gridview);
        waitFor("school page", () -> grid.getAdapter().getCount() == 12);
        pull(school.findViewById(R.id.pullToRefreshLayout), true);
        waitFor("school second page", () -> grid.getAdapter().getCount() == 13);
        assertEquals("古诗朗读", lesson(grid, 12).getBody());
        school.findViewById(R.id.button_sm).performClick();
        Intent create = shadowOf(school).getNextStartedActivity();
        assertEquals(MicroCreateActivity.class.getName(), create.getComponent().getClassName());
        // The create button starts MicroCreateActivity with "isNote" false, and true is the
        // default read if it is absent.
        assertFalse(create.getBooleanExtra("isNote", true));

        addLessons(server, 0, false);
        // Class 2 has one seeded lesson. Pulling up finds no more, so the count stays 1 and the
        // footer returns to its pull-up text.
        Activity cls = open(MicroLessonForClassActivity.class, new Intent().putExtra("classId", 2));
        GridView classGrid = cls.findViewById(R.id.gridview);
        waitFor("class 2 lessons", () -> classGrid.getAdapter().getCount() == 1);
        assertEquals("古诗朗读", lesson(classGrid, 0).getBody());
        pull(cls.findViewById(R.id.pullToRefreshLayout), true);
        // The footer is the pull view's third child; its text resets once the empty load has been
        // handled.
        waitFor("footer done", () -> ((TextView) ((PullToRefreshView) cls.findViewById(R.id.pullToRefreshLayout)).getChildAt(2))
                .getText().toString().equals(cls.getString(R.string.xw_ptr_pull_up_to_load)));
        assertEquals(1, classGrid.getAdapter().getCount());
    }

    @Test
    public void playerPlaysPausesSeeksLikesCommentsAndReplies() throws Exception {
        SchoolServer server = login(PARENT);
        Activity player = open(MicroLessonItemActivity.class, new Intent().putExtra("id", 1501));
        TextView name = player.findViewById(R.id.micro_name);
        waitFor("lesson", () -> "名称: 认识钟表".equals(name.getText().toString()));
        assertEquals("李老师", ((TextView) player.findViewById(R.id.micro_person_name)).getText().toString());
        assertEquals("作品分类: 数学", ((TextView) player.findViewById(R.id.micro_type)).getText().toString());
        // Opening the player reports a play to the server, so the stored count is awaited rather
        // than assumed.
        waitFor("play counted", () -> field(server, "microClasses", 1501, "playCount") == 4);

        VideoView video = player.findViewById(R.id.videoview);
        assertEquals("http://files.example/lesson-1501.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        player.findViewById(R.id.video_stop).performClick();
        assertFalse(video.isPlaying());
        player.findViewById(R.id.video_start).performClick();
        assertTrue(video.isPlaying());
        // With a 200000 ms duration, releasing the seek bar at 40 seeks to 40% of it: 0.4 × 200000
        // = 80000 ms.
        shadowOf(video).setDuration(200000);
        SeekBar seek = player.findViewById(R.id.videoview_seek);
        seek.setProgress(40);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(80000, video.getCurrentPosition());

        player.findViewById(R.id.micro_good).performClick();
        waitFor("liked", () -> player.findViewById(R.id.micro_good).isSelected());
        // Likes are stored as the ids of the users who liked, and a second tap removes the id
        // again.
        assertEquals(PARENT, item(server, "microClasses", "id", 1501).getJSONArray("likes").getInt(0));
        player.findViewById(R.id.micro_good).performClick();
        waitFor("unliked", () -> !player.findViewById(R.id.micro_good).isSelected());
        assertEquals(0, item(server, "microClasses", "id", 1501).getJSONArray("likes").length());
        player.findViewById(R.id.micro_collection).performClick();
        waitFor("collected", () -> player.findViewById(R.id.micro_collection).isSelected());
        assertTrue(collected(server, PARENT, 1501, 6));
        assertEquals("已收藏", ((TextView) player.findViewById(R.id.micro_collect_num)).getText().toString());
        player.findViewById(R.id.micro_collection).performClick();
        waitFor("uncollected", () -> !player.findViewById(R.id.micro_collection).isSelected());
        assertFalse(collected(server, PARENT, 1501, 6));
        assertEquals("收藏", ((TextView) player.findViewById(R.id.micro_collect_num)).getText().toString());
        player.findViewById(R.id.micro_share).performClick();
        // The share button opens an alert dialog with four items.
        assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

        // the comment drawer: a reply to the first comment, then a comment of its own
        player.findViewById(R.id.fillview).performClick();
        ListView drawer = player.findViewById(R.id.micro_evaluatelist);
        EditText input = player.findViewById(R.id.microToEvaluate_et);
        assertEquals(1, drawer.getAdapter().getCount());
        // Replying to a comment puts "回复" and the commenter's name into the input's hint.
        Discover.row(drawer, 0).findViewById(R.id.favourity_evaluate).performClick();
        assertEquals("回复赵家长:", input.getHint().toString());
        input.setText("谢谢老师");
        player.findViewById(R.id.microToEvaluate_tv).performClick();
        waitFor("reply shown", () -> "回复成功！".equals(toast()));
        assertEquals("谢谢老师", item(server, "comments", "id", 1501).getJSONArray("replies").getJSONObject(0).getString("content"));
        HomeListView replies = Discover.row(drawer, 0).findViewById(R.id.evaluate_lv);
        assertEquals("谢谢老师", ((TextView) Discover.row(replies, 0).findViewById(R.id.body)).getText().toString());
        // The input is cleared after a successful send.
        assertEquals("", input.getText().toString());

        input.setText("很有帮助");
        player.findViewById(R.id.microToEvaluate_tv).performClick();
        waitFor("comment shown", () -> drawer.getAdapter().getCount() == 2);
        // A comment of the player's own, with no reply target, adds a second comment under the key
        // "lesson:1501" and updates the drawer's count label.
        assertEquals(2, comments(server, "lesson:1501"));
        assertEquals("王家长的妈妈", ((TextView) Discover.row(drawer, 1).findViewById(R.id.favourity_person)).getText().toString());
        assertEquals("评论区 (2)", ((TextView) player.findViewById(R.id.fragme_evalua)).getText().toString());
    }

    @Test
    public void likeAnsweredAfterThePlayerClosedDoesNotCrash() throws Exception {
        // the user likes the lesson and leaves before the server answers: the late answer must not crash
        SchoolServer server = login(PARENT);
        ActivityController<MicroLessonItemActivity> player = Robolectric.buildActivity(MicroLessonItemActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MicroLessonItemActivity.class).putExtra("id", 1501)).setup();
        TextView name = player.get().findViewById(R.id.micro_name);
        waitFor("lesson", () -> "名称: 认识钟表".equals(name.getText().toString()));
        View like = player.get().findViewById(R.id.micro_good);
        // Inside the lock the like tap only sends its request. The player is destroyed before the
        // reply can be handled, and the late reply must still mark the kept view and leave the
        // like stored.
        synchronized (server) {
            like.performClick();
            player.pause().stop().destroy();
        }
        waitFor("liked", like::isSelected);
        assertEquals(PARENT, item(server, "microClasses", "id", 1501).getJSONArray("likes").getInt(0));
    }

    @Test
    public void playerRefusesAnEmptyCommentAndShowsAMissingLesson() throws Exception {
        login(PARENT);
        Activity player = open(MicroLessonItemActivity.class, new Intent().putExtra("id", 1501));
        waitFor("lesson", () -> ((TextView) player.findViewById(R.id.micro_name)).getText().toString().startsWith("名称: "));
        // An empty comment is refused locally, so the toast is checked without waiting.
        player.findViewById(R.id.microToEvaluate_tv).performClick();
        assertEquals("请输入评论内容", toast());
        // A lesson id the server does not have makes the player show the server's "不存在" message.
        open(MicroLessonItemActivity.class, new Intent().putExtra("id", 9999));
        waitFor("message", () -> "不存在".equals(toast()));
    }
}
