/*
 * Tests the parent's written homework flow: photos are picked from the gallery or taken with the
 * camera, a comment is written, and the time taken is computed from a start time kept in shared
 * preferences. The tests then check the submitted answer on the local SchoolServer. The photo grid
 * always ends with an add tile, so its adapter count is the photo count plus one. pickFromGallery
 * and the camera path both go through that tile's dialog. The finished-answer screen and its redo
 * are also covered, including saving one picture from the full-screen viewer. savePicture is
 * public static so other tests can reuse it.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.ParentHomeworkListTest.PARENT;
import static com.gartebex.parent.jtjy_app_parent.ParentHomeworkListTest.opened;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherHomeworkGradingTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import schoolserver.SchoolServer;

/** Written homework: photos, comment and time taken (Homework_Copy_Activity), the finished answer and its redo. */
@RunWith(RobolectricTestRunner.class)
public class ParentHomeworkWrittenTest {

    static String text(Activity a, int id) {
        // Reads a TextView's text; a non-TextView id fails with ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static File photo(String name) throws Exception {
        // Writes a 60×80 solid blue PNG into the app's cache dir under the given name. An existing
        // file of that name is overwritten.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static GridView grid(Activity screen) {
        return screen.findViewById(R.id.listview);
    }

    /** Taps the grid's last cell (the add tile) and picks these files in the gallery. */
    static void pickFromGallery(Activity screen, File... files) {
        GridView grid = grid(screen);
        // The add tile is always the grid's last cell; a freshly built view for it is clicked to
        // open the source dialog.
        grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pictures).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // The first file seeds the ClipData and the rest are added as items. At least one file is
        // required, or files[0] throws.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // The gallery result is fed back as if the picker returned RESULT_OK with those URIs.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, picked);
    }

    /** Taps the submit button and confirms on the mobile-network dialog. */
    static void submit(Activity screen) {
        screen.findViewById(R.id.finish).performClick();
        // Clicking the confirmation dialog's content view is the step that actually submits.
        ShadowDialog.getLatestDialog().findViewById(R.id.content).performClick();
    }

    static String served(SchoolServer server, String url) {
        // Returns the URL only if it carries the files-host prefix (21 characters) and the
        // server's file store holds the rest as a key; otherwise null.
        return url.startsWith("http://files.example/") && server.files.files.containsKey(url.substring(21)) ? url : null;
    }

    @Test
    public void timerPhotosAndCommentAreSubmitted() throws Exception {
        SchoolServer server = login(PARENT);
        // Camera permission and mounted external storage are both needed for the camera path used
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity screen = Robolectric.buildActivity(Homework_Copy_Activity.class, opened(1, 0)).setup().get();
        assertEquals("口算练习一页", text(screen, R.id.home_body));
        // the start dialog, put off once, comes back from the timer row
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        // Tapping the timer row reopens the start dialog; tostart begins timing and the label
        // switches to the auto-finish text.
        screen.findViewById(R.id.timer_rl).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.tostart).performClick();
        waitFor("timing", () -> text(screen, R.id.homework_input_time).equals("上传作业后自动完成计时"));
        // as if it started 25 minutes ago
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("home4",
                new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date(System.currentTimeMillis() - 25 * 60000 - 5000))).commit();

        // After one gallery photo the grid is photo plus add tile, so cell 1 is the add tile
        // again; this time the camera is chosen.
        pickFromGallery(screen, photo("page1.png"));
        grid(screen).getAdapter().getView(1, null, grid(screen)).findViewById(R.id.image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.crnema).performClick();
        Intent capture = shadowOf(screen).getNextStartedActivity();
        // The camera intent names its output file in EXTRA_OUTPUT. A PNG is moved there before the
        // result arrives, as a real camera would write it.
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo("shot.png").renameTo(shot);
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        // Two photos plus the add tile give 3 cells.
        assertEquals(3, grid(screen).getAdapter().getCount());

        ((EditText) screen.findViewById(R.id.homework_parent_speak)).setText("写完了");
        submit(screen);
        waitFor("rank", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("1", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ann_body)).getText().toString());
        waitFor("closed", screen::isFinishing);
        JSONObject answer = item(server, "homeworkDone", "homeworkId", 4);
        assertEquals("写完了", answer.getString("content"));
        // Start 25 min 5 s ago is reported as 25.0 minutes. The 5 s margin keeps the result from
        // falling under 25 if the clock ticks between writing and reading.
        assertEquals("25.0", answer.getString("useTime"));
        JSONArray photos = answer.getJSONArray("imgKeys");
        assertEquals(2, photos.length());
        assertNotNull(served(server, photos.getString(0)));
        // Both photos must have been uploaded, so each key resolves in the server's file store.
        assertNotNull(served(server, photos.getString(1)));
    }

    @Test
    public void submitNeedsPhotosAndACommentAndRetriesAfterARefusal() throws Exception {
        SchoolServer server = login(PARENT);
        Activity screen = Robolectric.buildActivity(Homework_Copy_Activity.class, opened(1, 0)).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tostart).performClick();
        screen.findViewById(R.id.finish).performClick();
        // Finish checks photos first, then the comment.
        assertEquals("您还没有上传照片!", ShadowToast.getTextOfLatestToast());
        pickFromGallery(screen, photo("page1.png"));
        screen.findViewById(R.id.finish).performClick();
        assertEquals("对这次作业说点什么吧!", ShadowToast.getTextOfLatestToast());

        // the homework is withdrawn while the parent writes: the server refuses, then takes the retry
        ((EditText) screen.findViewById(R.id.homework_parent_speak)).setText("写完了");
        JSONArray works = server.list("homeworks");
        JSONObject work = item(server, "homeworks", "id", 4);
        // The entry is removed by identity, the same object item returned, and kept so it can be
        // put back unchanged.
        for (int i = 0; i < works.length(); i++) if (works.get(i) == work) works.remove(i);
        submit(screen);
        waitFor("refused", () -> "不存在".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the picked photo stays, so the grid still holds one photo plus the add
        // tile.
        assertEquals(2, grid(screen).getAdapter().getCount());
        works.put(work);
        submit(screen);
        waitFor("closed", screen::isFinishing);
        // The retry stores exactly one image key, so the failed attempt left no extra key on the
        // answer.
        assertEquals(1, item(server, "homeworkDone", "homeworkId", 4).getJSONArray("imgKeys").length());
    }

    @Test
    public void timeOverAnHourIsReportedInFull() throws Exception {
        // 90 minutes taken are reported as 90, not as the 30 past the whole hour
        SchoolServer server = login(PARENT);
        // Timing starts from the start dialog; the stored start time is then moved 90 min 5 s
        // back.
        Activity screen = Robolectric.buildActivity(Homework_Copy_Activity.class, opened(1, 0)).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tostart).performClick();
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("home4",
                new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date(System.currentTimeMillis() - 90 * 60000 - 5000))).commit();
        pickFromGallery(screen, photo("page1.png"));
        ((EditText) screen.findViewById(R.id.homework_parent_speak)).setText("写完了");
        submit(screen);
        waitFor("closed", screen::isFinishing);
        // useTime 90.0 counts the whole span in minutes.
        assertEquals("90.0", item(server, "homeworkDone", "homeworkId", 4).getString("useTime"));
    }

    @Test
    public void aRefusedUploadClosesTheTipAndSaysSo() throws Exception {
        // the server refuses the upload: the tip dialog closes, the error shows and the add tile is back
        SchoolServer server = login(PARENT);
        // Every upload to this route fails with the given message.
        server.route("/uploadFile.html", request -> {
            throw new SchoolServer.Fail("上传失败");
        });
        Activity screen = Robolectric.buildActivity(Homework_Copy_Activity.class, opened(1, 0)).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tostart).performClick();
        pickFromGallery(screen, photo("page1.png"));
        ((EditText) screen.findViewById(R.id.homework_parent_speak)).setText("写完了");
        submit(screen);
        Dialog tip = ShadowDialog.getLatestDialog();
        waitFor("tip closed", () -> !tip.isShowing());
        assertEquals("图片上传出错,请重新选择的图片", ShadowToast.getTextOfLatestToast());
        // After the failed upload the grid is back to only the add tile: the picked photo is
        // dropped.
        assertEquals(1, grid(screen).getAdapter().getCount());
    }

    @Test
    @Config(shadows = TeacherHomeworkGradingTest.GalleryShadow.class)
    public void finishedWrittenShowsPhotosFullScreenSavesOneAndIsCollected() throws Exception {
        SchoolServer server = login(PARENT);
        Activity done = Robolectric.buildActivity(HomeworkCopyFinishActivtity.class, opened(4, 0)).setup().get();
        waitFor("detail", () -> text(done, R.id.home_body).equals("练习册第12页"));
        // The written answer shows minutes with no decimal, the teacher's comment, no grade image,
        // and two photos.
        assertEquals("用时：25分钟", text(done, R.id.home_usetime));
        assertEquals("字要写工整", text(done, R.id.homework_teacher_speak));
        assertEquals(View.GONE, done.findViewById(R.id.score_image).getVisibility());
        GridView photos = done.findViewById(R.id.finish_picture);
        assertEquals(2, photos.getAdapter().getCount());

        savePicture(photos);
        // savePicture stores one non-empty file under yjxy/picture in external storage.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "yjxy/picture").listFiles();
        assertTrue(saved.length == 1 && saved[0].length() > 0);

        TextView collect = done.findViewById(R.id.collect_tv);
        collect.performClick();
        waitFor("collected", () -> collect.getText().toString().equals("已收藏"));
        // noticeType 0 is sent for the written answer, against 2 for the voice answer.
        assertEquals(0, item(server, "collections", "noticeId", 1402).getInt("noticeType"));
        collect.performClick();
        waitFor("uncollected", () -> collect.getText().toString().equals("收藏"));
        assertEquals(null, item(server, "collections", "noticeId", 1402));

        done.findViewById(R.id.upload).performClick();
        Intent redo = shadowOf(done).getNextStartedActivity();
        assertEquals(Homework_CopyAgin_Activity.class.getName(), redo.getComponent().getClassName());
        // The upload button opens Homework_CopyAgin_Activity for this homework, id 1402.
        assertEquals(1402, redo.getIntExtra("homeId", 0));
    }

    /** Opens the full-screen viewer at the second picture and saves it with a long press. */
    public static void savePicture(GridView photos) {
        // Clicking grid cell 1 opens the viewer dialog. Idling the main looper lets its pager
        // settle on that page before it is checked.
        photos.getAdapter().getView(1, null, photos).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = viewer.findViewById(R.id.adv_pager);
        assertEquals(1, pager.getCurrentItem());
        // The long press goes to the pager's first attached child, whichever page that is, and
        // opens the menu whose save button writes the picture.
        pager.getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        assertEquals("图片保存成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void redoKeepsTheOldPhotosUploadsTheNewAndResubmits() throws Exception {
        SchoolServer server = login(PARENT);
        Activity done = Robolectric.buildActivity(HomeworkCopyFinishActivtity.class, opened(4, 0)).setup().get();
        waitFor("detail", () -> text(done, R.id.home_body).equals("练习册第12页"));
        done.findViewById(R.id.upload).performClick();
        Intent redoIntent = shadowOf(done).getNextStartedActivity();
        Activity redo = Robolectric.buildActivity(Homework_CopyAgin_Activity.class, redoIntent).setup().get();
        // The redo grid starts with the two stored photos plus the add tile, and the stored
        // comment is already in the editor.
        assertEquals(3, grid(redo).getAdapter().getCount());
        assertEquals("认真完成了", ((EditText) redo.findViewById(R.id.homework_parent_speak)).getText().toString());

        pickFromGallery(redo, photo("page3.png"));
        // One more photo makes three photos plus the add tile.
        assertEquals(4, grid(redo).getAdapter().getCount());
        ((EditText) redo.findViewById(R.id.homework_parent_speak)).setText("补了第三页");
        submit(redo);
        waitFor("closed", redo::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(redo).getResultCode());
        JSONObject answer = item(server, "homeworkDone", "homeworkId", 1402);
        JSONArray keys = answer.getJSONArray("imgKeys");
        assertEquals(3, keys.length());
        // The two old keys are resent unchanged and in order. Only the new photo is uploaded and
        // becomes the third key.
        assertEquals("http://files.example/seed-note-1.png", keys.getString(0));
        assertEquals("http://files.example/seed-note-2.png", keys.getString(1));
        assertNotNull(served(server, keys.getString(2)));
        // The redo resends the stored useTime, 25, without a decimal.
        assertEquals("25", answer.getString("useTime"));

        // The RESULT_OK result makes the finished screen reload and show the new comment and three
        // photos.
        shadowOf(done).receiveResult(redoIntent, Activity.RESULT_OK, null);
        waitFor("reloaded", () -> text(done, R.id.homework_parent_speak).equals("补了第三页"));
        assertEquals(3, ((GridView) done.findViewById(R.id.finish_picture)).getAdapter().getCount());
    }
}
