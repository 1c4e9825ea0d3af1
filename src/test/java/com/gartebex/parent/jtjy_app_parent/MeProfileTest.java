/*
 * Robolectric tests of the profile editor (FillTeacherDateActivity) running against the in-process
 * SchoolServer that `Teacher.login` returns. The parent reaches the editor through the Intent that
 * the me tab's profile row starts. The teacher reaches it with a bare Intent. Edits are made the
 * way a user makes them: the name through an InputConnection, the sex through the screen's latest
 * dialog, and the picture through a picker result. Server replies arrive on other threads, so each
 * check polls with `waitFor` rather than asserting at once. Some steps run inside `synchronized
 * (server)` to make taps land before replies are handled.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.MeTabTest.PARENT;
import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.FillTeacherDateActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import schoolserver.SchoolServer;

/** The profile: the parent's from the me tab, the teacher's by Intent; name, sex and picture. */
@RunWith(RobolectricTestRunner.class)
public class MeProfileTest {
    /**
     * Reads the shown text of the view with this id; the id must name a TextView or the cast
     * throws.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Types the name over the one shown, as the keyboard does. */
    private static void typeName(Activity profile, String name) {
        // Goes through the view's InputConnection rather than setText, so any text watchers see a
        // keyboard edit.
        TextView field = profile.findViewById(R.id.fill_persondate_name);
        InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
        // Selecting from 0 to the current length makes the commit replace the whole name. Typing
        // "" therefore clears the field.
        keyboard.setSelection(0, field.length());
        keyboard.commitText(name, 1);
    }

    /** Picks the sex in the screen's dialog. */
    private static void pickSex(Activity profile, int choice) {
        // The sex row opens a dialog. The choice id must belong to that dialog, because only the
        // most recent dialog is searched.
        profile.findViewById(R.id.fill_persondate_sex).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(choice).performClick();
    }

    @Test
    public void parentChangesNameSexAndPictureAndTheMeTabShowsThem() throws Exception {
        // Logs in as the parent and keeps the server so that its stored users and files can be
        // checked afterwards.
        SchoolServer server = login(PARENT);
        // Gives the device the pictures that the picker result below points at. MediaStore row 7
        // is expected to upload the same bytes as the server's seed-note-2.png, as the final byte
        // comparison checks.
        ClassPhotoAlbumTest.devicePictures(server);
        ActivityController<MainActivity> home = MeTabTest.meTabController();
        // The row tap only records the Intent. Home is paused and stopped so that restarting it
        // later makes the me tab refresh.
        Intent open = MeTabTest.open(home.get(), R.id.person_news_ll);
        home.pause().stop();
        Activity profile = Robolectric.buildActivity(FillTeacherDateActivity.class, open).setup().get();
        // The editor fills in the name from a server reply, so the test waits for it before typing
        // over it.
        waitFor("profile", () -> text(profile, R.id.fill_persondate_name).equals("王小明"));

        typeName(profile, "王晓明");
        pickSex(profile, R.id.women);
        profile.findViewById(R.id.fill_persondate_image).performClick();
        // The picture tap starts a picker for a result. Its action must be ACTION_PICK, and the
        // content Uri of row 7 is fed back as the chosen image.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        profile.findViewById(R.id.fill_persondate_save).performClick();
        // A successful save finishes the screen, so finishing marks the end of the save.
        waitFor("saved", profile::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        JSONObject user = server.findUser(PARENT);
        // The parent's name is stored on student item 1, not on the user record, while sex and
        // picture are stored on the user.
        assertEquals("王晓明", Teacher.item(server, "students", "id", 1).getString("name"));
        assertEquals(AppConstants.genderFemale, user.getInt("sex"));
        String url = user.getString("headImg");
        // The picture URL is h5BaseUrl plus the storage key. Stripping the prefix gives the key
        // under which the uploaded bytes must equal the seeded file.
        assertTrue(url.startsWith(ServerUrls.h5BaseUrl));
        assertArrayEquals(server.files.files.get("seed-note-2.png"), server.files.files.get(url.substring(ServerUrls.h5BaseUrl.length())));

        // back on the me tab: the new name and picture
        home.start().resume();
        assertEquals("王晓明", text(home.get(), R.id.name));
        ImageView face = home.get().findViewById(R.id.person_image);
        // the picture loaded from the new URL (the image cache names its file by the URL's hash)
        waitFor("picture", () -> face.getDrawable() instanceof BitmapDrawable && String.valueOf(shadowOf(
                ((BitmapDrawable) face.getDrawable()).getBitmap()).getCreatedFromPath()).endsWith(File.separator + url.hashCode()));
    }

    @Test
    public void teacherChangesNameAndSex() throws Exception {
        SchoolServer server = login(TEACHER);
        // Sets the stored sex to male first, so that the screen shows "男" and the change to female
        // is visible.
        server.findUser(TEACHER).put("sex", AppConstants.genderMale);
        Activity profile = Robolectric.buildActivity(FillTeacherDateActivity.class, new Intent()).setup().get();
        waitFor("profile", () -> text(profile, R.id.fill_persondate_name).equals("李老师"));
        assertEquals("男", text(profile, R.id.sex));

        typeName(profile, "李明");
        pickSex(profile, R.id.women);
        profile.findViewById(R.id.fill_persondate_save).performClick();
        waitFor("saved", profile::isFinishing);
        assertEquals("李明", server.findUser(TEACHER).getString("name"));
        assertEquals(AppConstants.genderFemale, server.findUser(TEACHER).getInt("sex"));
        // A successful save also writes the new name into the "news" preferences that other
        // screens read.
        assertEquals("李明", RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).getString("name", ""));

        // saved while the profile is still loading: each reply reaches its own handler
        Activity again;
        // A second editor is built, edited and saved while the server object is locked. Its save
        // is issued before its own profile load has been answered.
        synchronized (server) {
            again = Robolectric.buildActivity(FillTeacherDateActivity.class, new Intent()).setup().get();
            typeName(again, "李老师");
            again.findViewById(R.id.fill_persondate_save).performClick();
        }
        waitFor("saved again", again::isFinishing);
        // Both requests run on threads whose classes are nested in FillTeacherDateActivity. Once
        // none is alive, both replies have been received.
        waitFor("both replies", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getEnclosingClass() == FillTeacherDateActivity.class));
        // Idling the main looper runs the handler messages the replies posted, so the stored name
        // reflects the second save.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("李老师", server.findUser(TEACHER).getString("name"));
    }

    @Test
    public void failuresShowTheirMessages() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity profile = Robolectric.buildActivity(FillTeacherDateActivity.class, new Intent()).setup().get();
        waitFor("profile", () -> text(profile, R.id.fill_persondate_name).equals("李老师"));
        // An empty name is refused before any request is sent, so the toast can be checked at once
        // without waiting.
        typeName(profile, "");
        profile.findViewById(R.id.fill_persondate_save).performClick();
        assertEquals("姓名不能为空！", ShadowToast.getTextOfLatestToast());

        // no network: the save, then with a new picture its upload token, fail and close the dialog
        typeName(profile, "李明");
        // With the server stopped, every request below gets no answer.
        server.stop();
        // a picture the device gives no file path for is not taken: the save goes without one
        Uri noPath = Uri.parse("content://com.android.providers.downloads.documents/document/9");
        RoboCursor noPathRow = new RoboCursor();
        noPathRow.setColumnNames(java.util.Arrays.asList(MediaStore.Images.Media.DATA));
        noPathRow.setResults(new Object[][] {{null}});
        shadowOf(profile.getContentResolver()).setCursor(noPath, noPathRow);
        profile.findViewById(R.id.fill_persondate_image).performClick();
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(noPath));
        profile.findViewById(R.id.fill_persondate_save).performClick();
        // The save shows a progress dialog. Each failure path below must dismiss it as well as
        // show its toast.
        Dialog saving = ShadowDialog.getLatestDialog();
        waitFor("no network", () -> "网络异常！".equals(ShadowToast.getTextOfLatestToast()) && !saving.isShowing());
        // Picks a picture that has a file path, so this save first asks for an upload token and
        // fails at that step.
        ClassPhotoAlbumTest.devicePictures(server);
        profile.findViewById(R.id.fill_persondate_image).performClick();
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        profile.findViewById(R.id.fill_persondate_save).performClick();
        waitFor("no token", () -> "上传失败".equals(ShadowToast.getTextOfLatestToast()) && !saving.isShowing());
        // the picture was moved away on the device after it was picked: the storage gets nothing
        server.start();
        // Reads the file path the screen kept when the picture was picked. Renaming that file away
        // leaves the upload without its file.
        File picture = new File((String) ReflectionHelpers.getField(profile, "localImagePath")), kept = new File(picture + ".kept");
        assertTrue(picture.renameTo(kept));
        // Clears the earlier identical "上传失败" toast so that the wait cannot pass on the old one.
        ShadowToast.reset();
        profile.findViewById(R.id.fill_persondate_save).performClick();
        waitFor("upload failed", () -> "上传失败".equals(ShadowToast.getTextOfLatestToast()) && !saving.isShowing());
        // Puts the picture back so later steps see the device as before. The name stays unchanged
        // because no save reached the server.
        assertTrue(kept.renameTo(picture));
        assertEquals("李老师", server.findUser(TEACHER).getString("name"));

        // logged out elsewhere meanwhile: the server's message, and the screen stays
        MeSettingsTest.logOutElsewhere(TEACHER);
        typeName(profile, "李明");
        profile.findViewById(R.id.fill_persondate_save).performClick();
        waitFor("message", () -> "token invalid".equals(ShadowToast.getTextOfLatestToast()));
        // On this refusal the screen shows the server's message and does not finish.
        assertFalse(profile.isFinishing());
    }
}
