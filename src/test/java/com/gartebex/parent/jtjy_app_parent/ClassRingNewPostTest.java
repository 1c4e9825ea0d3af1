/*
 * Drives the parent's new-post screen under Robolectric against the SchoolServer that login
 * starts. Each test reaches ClassAddActivity through the class tab's add button with newPost,
 * types text or a link with write, attaches pictures by feeding faked gallery and camera results,
 * and taps finish. picture writes real files holding the server's seed image bytes, so the uploads
 * carry content the server can store. Results are checked in three places: toasts and started
 * intents on the device, the moment stored on the server, and, for the full path, the ring rebuilt
 * from the intent that publishing returns.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.ClassRingTabTest.PARENT;
import static com.gartebex.parent.jtjy_app_parent.ClassRingTabTest.classTab;
import static com.gartebex.parent.jtjy_app_parent.ClassRingTabTest.row;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import schoolserver.SchoolServer;

/** A new class-ring post (ClassAddActivity) from the class tab's add button: pictures or a link, then back to the ring. */
@RunWith(RobolectricTestRunner.class)
public class ClassRingNewPostTest {

    /** The parent's class tab and the post screen its add button opens. */
    static Activity newPost() throws Exception {
        // classTab(2) waits until both seeded posts show, so the add button is pressed on a fully
        // loaded main screen.
        ListView ring = classTab(2);
        Activity main = (Activity) ring.getContext();
        main.findViewById(R.id.school_add).performClick();
        // Robolectric only records started activities, so the intent is taken off the queue and
        // built by hand; ClassAddActivity then gets exactly the extras MainActivity sent.
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(ClassAddActivity.class.getName(), add.getComponent().getClassName());
        return Robolectric.buildActivity(ClassAddActivity.class, add).setup().get();
    }

    /**
     * Creates missing parent directories first, then writes seed-note-1.png's bytes, replacing any
     * earlier file. The file is returned so calls can nest inside Uri.fromFile.
     */
    static File picture(SchoolServer server, File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), server.files.files.get("seed-note-1.png"));
        return file;
    }

    static void write(Activity post, int id, String text) {
        ((EditText) post.findViewById(id)).setText(text);
    }

    @Test
    public void textWithGalleryAndCameraPicturesIsUploadedPostedAndShownInTheRing() throws Exception {
        SchoolServer server = login(PARENT);
        // Grants the camera permission and marks external storage mounted before the screen opens,
        // the conditions under which the camera step below runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity post = newPost();
        write(post, R.id.word, "周末去植物园");

        post.findViewById(R.id.school_add_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pictures).performClick();
        Intent pick = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Both files go into one ClipData, the shape a multi-select gallery result has; the empty
        // label is never read.
        ClipData chosen = ClipData.newRawUri("", Uri.fromFile(picture(server, new File(dir, "a.png"))));
        chosen.addItem(new ClipData.Item(Uri.fromFile(picture(server, new File(dir, "b.png")))));
        Intent picked = new Intent();
        picked.setClipData(chosen);
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK, picked);
        GridView grid = post.findViewById(R.id.gridview);
        // The grid shows one tile per picture plus the add tile: two picks give 3, and the single
        // pick in the deletion test gives 2.
        assertEquals(3, grid.getAdapter().getCount());

        // Position 2 is the add tile after two pictures; tapping it opens the same source dialog,
        // and this time the camera is chosen.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.id_item_gridview_pic_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.crnema).performClick();
        Intent camera = shadowOf(post).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is faked by writing the picture at the EXTRA_OUTPUT path the app chose; the
        // result below carries no data, so the app has to read the file it named.
        picture(server, new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
        // Two gallery pictures, one camera picture and the add tile.
        assertEquals(4, grid.getAdapter().getCount());

        post.findViewById(R.id.finish).performClick();
        // Upload and posting finish asynchronously, so the test polls until the activity queues
        // its next start, which doesn't happen while the server is down.
        waitFor("posted", () -> shadowOf(post).peekNextStartedActivity() != null);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(post).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // come=4 is the same extra classTab uses to open MainActivity on the class tab.
        assertEquals(4, back.getIntExtra("come", 0));
        JSONObject stored = item(server, "moments", "content", "周末去植物园");
        JSONArray urls = stored.getJSONArray("imgKeys");
        assertEquals(3, urls.length());
        for (int i = 0; i < 3; i++) {
            String url = urls.getString(i);
            assertTrue(url, url.startsWith("http://files.example/") && server.files.files.containsKey(url.substring(21)));
        }

        // MainActivity is built from the returned intent itself, so the ring is checked as
        // publishing leaves it.
        Activity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        ListView ring = main.findViewById(R.id.pullListView);
        // Two seeded posts plus the new one give 3 rows.
        waitFor("ring", () -> ring.getAdapter() != null && ring.getAdapter().getCount() == 3);
        View shown = row(ring, "周末去植物园");
        assertEquals(3, ((GridView) shown.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    @Test
    public void textWithALinkIsPostedAsTheVideoLink() throws Exception {
        SchoolServer server = login(PARENT);
        Activity post = newPost();
        write(post, R.id.word, "推荐一篇文章");
        post.findViewById(R.id.add_web_url).performClick();
        assertEquals(View.VISIBLE, post.findViewById(R.id.web_url).getVisibility());
        write(post, R.id.web_url, "http://article.example/a/2.html");
        post.findViewById(R.id.finish).performClick();
        waitFor("posted", () -> shadowOf(post).peekNextStartedActivity() != null);
        JSONObject stored = item(server, "moments", "content", "推荐一篇文章");
        // The link is stored as videoUrl, and imgKeys is still present but empty.
        assertEquals("http://article.example/a/2.html", stored.getString("videoUrl"));
        assertEquals(0, stored.getJSONArray("imgKeys").length());
    }

    @Test
    public void emptyTextAndBadLinksAreRefused() throws Exception {
        SchoolServer server = login(PARENT);
        Activity post = newPost();
        // The three taps meet three checks in turn: no text, a link field opened but left empty,
        // and a link in the wrong format.
        post.findViewById(R.id.finish).performClick();
        assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
        post.findViewById(R.id.add_web_url).performClick();
        write(post, R.id.word, "看这里");
        post.findViewById(R.id.finish).performClick();
        assertEquals("链接地址不能为空", ShadowToast.getTextOfLatestToast());
        write(post, R.id.web_url, "www.example");
        post.findViewById(R.id.finish).performClick();
        assertEquals("链接地址格式错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(post).getNextStartedActivity());
        // The server still holds only its 2 seeded moments, so no refused tap sent anything.
        assertEquals(2, server.list("moments").length());
    }

    @Test
    public void aPictureDeletedAgainLeavesNoContent() throws Exception {
        SchoolServer server = login(PARENT);
        Activity post = newPost();
        post.findViewById(R.id.school_add_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pictures).performClick();
        Intent pick = shadowOf(post).getNextStartedActivity();
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", Uri.fromFile(picture(server, new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.png")))));
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK, picked);
        GridView grid = post.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        // the picture is deleted again, so only the add tile is left and the text is empty
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.id_item_gridview_pic_select).performClick();
        assertEquals(1, grid.getAdapter().getCount());
        post.findViewById(R.id.finish).performClick();
        assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(post).getNextStartedActivity());
        assertEquals(2, server.list("moments").length());
    }

    @Test
    public void withoutNetworkThePostStaysOnScreen() throws Exception {
        SchoolServer server = login(PARENT);
        Activity post = newPost();
        // The server is stopped after newPost has loaded the screen, so only the post request
        // fails.
        server.stop();
        write(post, R.id.word, "没有网络");
        post.findViewById(R.id.finish).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The progress dialog closes once the request gives up. The screen stays open without
        // starting anything, and the typed text is kept.
        waitFor("given up", () -> !progress.isShowing());
        assertNull(shadowOf(post).getNextStartedActivity());
        assertFalse(post.isFinishing());
        assertEquals("没有网络", ((EditText) post.findViewById(R.id.word)).getText().toString());
    }
}
