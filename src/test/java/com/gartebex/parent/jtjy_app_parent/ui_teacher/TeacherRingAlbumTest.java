/*
 * Tests the teacher's class ring, posting to it, and the class photo albums under Robolectric,
 * with each test checking widgets against the lists held by the SchoolServer from login. ring,
 * newPost and posts open the ring for class 1, follow its add button and collect row bodies;
 * album, albums and addAlbum locate a tile, count class 1's albums on the server, and drive the
 * new-album dialog. The ring tests seed extra moments so paging can be counted in pages of six,
 * then check a like, picture and link posts, and a token refusal. The album tests create, delete,
 * open and reload albums and cover empty and duplicate names.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.pullDown;
import static com.gartebex.parent.jtjy_app_parent.Teacher.pullUp;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static com.gartebex.parent.jtjy_app_parent.ui_teacher.EvaluateClassTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import schoolserver.SchoolServer;

/** The teacher's class ring (TeacherClassRoundActivity), a new post to it, and the class albums (Teacher_ClassPhotoActivity). */
@RunWith(RobolectricTestRunner.class)
public class TeacherRingAlbumTest {

    /** The ring of class 1, opened by its Intent (nothing in the app starts it). */
    static ActivityController<TeacherClassRoundActivity> ring() {
        // The intent carries id 1 and gradeId 1900, and idling after setup lets the first request
        // go out before callers wait on the list.
        ActivityController<TeacherClassRoundActivity> ring = Robolectric.buildActivity(TeacherClassRoundActivity.class,
                new Intent().putExtra("id", 1).putExtra("gradeId", 1900)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ring;
    }

    /**
     * The add button's intent must pass the ring's id on as classId and keep gradeId, so the
     * asserts fail if either is lost.
     */
    static Activity newPost(Activity ring) {
        ring.findViewById(R.id.classround_add).performClick();
        Intent add = shadowOf(ring).getNextStartedActivity();
        assertEquals(1, add.getIntExtra("classId", 0));
        assertEquals(1900, add.getIntExtra("gradeId", 0));
        return Robolectric.buildActivity(TeacherClassRoundAddActivity.class, add).setup().get();
    }

    /**
     * A set removes repeated bodies, so a size equal to the row count shows every row has a
     * different body.
     */
    static Set<String> posts(ListView list) {
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(text(list.getAdapter().getView(i, null, list), R.id.body));
        return shown;
    }

    @Test
    public void ringPagesRefreshesTakesALikeAndShowsANewPostWithAPicture() throws Exception {
        SchoolServer server = login(TEACHER);
        JSONArray moments = server.list("moments");
        JSONObject model = item(server, "moments", "content", "明天带好美术用品");
        int have = 0;
        for (int i = 0; i < moments.length(); i++) if (moments.getJSONObject(i).getInt("classId") == 1) have++;
        // Copies of one seeded moment pad class 1 to twelve posts, each with its own id and body;
        // with four already there, i runs 4 to 11 and adds ids 1904 to 1911.
        for (int i = have; i < 12; i++) moments.put(new JSONObject(model.toString()).put("id", 1900 + i).put("content", "通知" + i));
        Activity ring = ring().get();
        ListView list = ring.findViewById(R.id.pullListView);
        PullToRefreshLayout pull = ring.findViewById(R.id.pullToRefreshLayout);
        // The first page holds six posts; one pull up adds the next six, and a further pull up,
        // after 500 ms of idling, leaves the count at twelve because nothing remains.
        waitFor("first page", () -> list.getAdapter().getCount() == 6);
        pullUp(pull);
        waitFor("second page", () -> list.getAdapter().getCount() == 12);
        assertEquals(12, posts(list).size());
        assertEquals(ring.getString(R.string.refresh_succeed), text(pull, R.id.state_tv));
        pullUp(pull);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor("no third page", () -> list.getAdapter().getCount() == 12);
        pullDown(pull);
        // A pull down reloads from the start, so the count falls back to one page of six.
        waitFor("refreshed", () -> list.getAdapter().getCount() == 6);
        assertEquals(ring.getString(R.string.refresh_succeed), text(pull, R.id.state_tv));
        pullUp(pull);
        waitFor("second page again", () -> list.getAdapter().getCount() == 12);
        assertEquals(12, posts(list).size());

        list.getAdapter().getView(0, null, list).findViewById(R.id.favourity_ll).performClick();
        // Liking row 0 must put the teacher's id in the likes array of the moment stored last in
        // the server's list.
        waitFor("liked", () -> moments.optJSONObject(moments.length() - 1).optJSONArray("likes").toString().equals("[" + TEACHER + "]"));

        Activity post = newPost(ring);
        ((EditText) post.findViewById(R.id.word)).setText("今天的板报");
        post.findViewById(R.id.school_add_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pictures).performClick();
        Intent pick = shadowOf(post).getNextStartedActivity();
        // The picture is written from a seeded server file into the app cache and returned as
        // ClipData, the shape of a multi-pick result.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "board.png");
        Files.write(picture.toPath(), server.files.files.get("seed-note-1.png"));
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", Uri.fromFile(picture)));
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK, picked);
        GridView grid = post.findViewById(R.id.gridview);
        // With one picture picked the grid holds two entries.
        assertEquals(2, grid.getAdapter().getCount());
        post.findViewById(R.id.finish).performClick();
        waitFor("posted", post::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        JSONObject stored = item(server, "moments", "content", "今天的板报");
        assertEquals(1, stored.getInt("classId"));
        assertEquals(TEACHER, stored.getInt("userId"));
        assertEquals(1, stored.getInt("isClassRing"));
        String url = stored.getJSONArray("imgKeys").getString(0);
        // The stored image key is a URL whose last path segment must name a file the server now
        // keeps.
        assertTrue(url, server.files.files.containsKey(url.substring(url.lastIndexOf('/') + 1)));

        // back on the ring, the new post comes first
        ActivityController<TeacherClassRoundActivity> again = ring();
        ListView shown = again.get().findViewById(R.id.pullListView);
        waitFor("new post", () -> shown.getAdapter().getCount() > 0 && text(shown.getAdapter().getView(0, null, shown), R.id.body).equals("今天的板报"));
    }

    /**
     * Covers empty text, a link mode with no link and a link without a scheme, before a valid link
     * is stored as videoUrl; then an expired token is refused.
     */
    @Test
    public void newPostsRefuseEmptyTextAndBadLinksAndTakeALink() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity post = newPost(ring().get());
        post.findViewById(R.id.finish).performClick();
        assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
        post.findViewById(R.id.add_web_url).performClick();
        ((EditText) post.findViewById(R.id.word)).setText("推荐一篇文章");
        post.findViewById(R.id.finish).performClick();
        assertEquals("链接地址不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) post.findViewById(R.id.web_url)).setText("article.example/a/1.html");
        post.findViewById(R.id.finish).performClick();
        assertEquals("链接地址格式错误", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts may have created a moment with this text.
        assertNull(item(server, "moments", "content", "推荐一篇文章"));
        ((EditText) post.findViewById(R.id.web_url)).setText("http://article.example/a/1.html");
        post.findViewById(R.id.finish).performClick();
        waitFor("posted", post::isFinishing);
        assertEquals("http://article.example/a/1.html", item(server, "moments", "content", "推荐一篇文章").getString("videoUrl"));

        // Overwriting only the token leaves the rest of the session as it was, so the ring's
        // request reaches the server and gets the token error toast.
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("token", "expired").commit();
        ring();
        waitFor("refused", () -> "token invalid".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Album tiles by name (the last tile adds one). */
    static View album(GridView grid, String name) {
        // The last tile adds an album, so the loop stops one short of the count; null means no
        // tile has that name.
        for (int i = 0; i < grid.getAdapter().getCount() - 1; i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if (text(tile, R.id.photo_name).equals(name)) return tile;
        }
        return null;
    }

    static int albums(SchoolServer server) throws Exception {
        int n = 0;
        // The album list is fetched from the server on each pass, and only class 1's albums are
        // counted.
        for (int i = 0; i < server.list("classPhotoAlbums").length(); i++) {
            if (server.list("classPhotoAlbums").getJSONObject(i).getInt("classId") == 1) n++;
        }
        return n;
    }

    static Dialog addAlbum(GridView grid, String name) {
        // The add tile is the last grid position; its click opens the name dialog, and toshare
        // submits it.
        grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.photo_name)).setText(name);
        dialog.findViewById(R.id.toshare).performClick();
        return dialog;
    }

    @Test
    public void albumsAreListedCreatedDeletedAndOpened() throws Exception {
        SchoolServer server = login(TEACHER);
        int count = albums(server);
        Activity screen = Robolectric.buildActivity(Teacher_ClassPhotoActivity.class, new Intent().putExtra("id", 1)).setup().get();
        GridView grid = screen.findViewById(R.id.gridview);
        // The grid shows each class 1 album plus the add tile, hence count + 1.
        waitFor("albums", () -> grid.getAdapter().getCount() == count + 1);
        assertEquals("3", text(album(grid, "秋游"), R.id.photo_num));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.compile).getVisibility());

        Dialog dialog = addAlbum(grid, "毕业照");
        waitFor("created", () -> grid.getAdapter().getCount() == count + 2);
        // After a successful create the dialog has closed and the new album shows 0 photos.
        assertTrue(!dialog.isShowing());
        assertEquals(1, item(server, "classPhotoAlbums", "name", "毕业照").getInt("classId"));
        assertEquals("0", text(album(grid, "毕业照"), R.id.photo_num));

        // compile switches the grid into edit mode, relabels itself, and shows a delete button on
        // each tile.
        screen.findViewById(R.id.compile).performClick();
        assertEquals("取消", text(screen.getWindow().getDecorView(), R.id.compile));
        View graduation = album(grid, "毕业照");
        assertEquals(View.VISIBLE, graduation.findViewById(R.id.delete).getVisibility());
        graduation.findViewById(R.id.delete).performClick();
        waitFor("deleted", () -> grid.getAdapter().getCount() == count + 1);
        assertNull(item(server, "classPhotoAlbums", "name", "毕业照"));

        album(grid, "秋游").performClick();
        ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
        // Opening an album uses request code 3 and passes the album's name in the intent.
        assertEquals(3, open.requestCode);
        assertEquals("秋游", open.intent.getStringExtra("name"));
        Activity show = Robolectric.buildActivity(Teacher_ClassPhoto_ShowActivity.class, open.intent).setup().get();
        GridView photos = show.findViewById(R.id.gridview);
        // The seeded album shows 3 photos, and the photo screen adds one more tile, giving four.
        waitFor("photos and the add tile", () -> photos.getAdapter().getCount() == 4);
        // A copy of another album with a new id and name is added before the result comes back, so
        // finding it proves the RESULT_OK made the grid reload.
        server.list("classPhotoAlbums").put(new JSONObject(item(server, "classPhotoAlbums", "name", "运动会").toString()).put("id", 1990).put("name", "合唱"));
        shadowOf(screen).receiveResult(open.intent, Activity.RESULT_OK, null);
        waitFor("reloaded", () -> album(grid, "合唱") != null);
    }

    @Test
    public void anEmptyOrTakenAlbumNameIsRefused() throws Exception {
        SchoolServer server = login(TEACHER);
        int count = albums(server);
        Activity screen = Robolectric.buildActivity(Teacher_ClassPhotoActivity.class, new Intent().putExtra("id", 1)).setup().get();
        GridView grid = screen.findViewById(R.id.gridview);
        waitFor("albums", () -> grid.getAdapter().getCount() == count + 1);
        // A name of only a space is refused at once with a toast, before any request.
        addAlbum(grid, " ");
        assertEquals("相册名称不能为空", ShadowToast.getTextOfLatestToast());
        Dialog dialog = addAlbum(grid, "秋游");
        // A taken name is refused only by the server's reply, so the test waits for the toast, the
        // dialog stays open, and the album count is unchanged.
        waitFor("refused", () -> "相册名称已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertEquals(count, albums(server));
    }
}
