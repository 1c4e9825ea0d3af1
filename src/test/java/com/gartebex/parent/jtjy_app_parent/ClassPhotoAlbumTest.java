/*
 * Drives the class photo screens under Robolectric against an in-process SchoolServer logged in as
 * a parent. It covers listing albums, viewing, deleting and uploading photos, choosing device
 * pictures and the another page. A fake media store provider serves three picture files from a
 * temp folder, so the picker screens have something to list. Asynchronous loads are awaited with
 * waitFor, the main looper is idled after steps that post work, and server state is checked
 * directly through its lists and stored files.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.ClassRingTabTest.PARENT;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.fragment.ClassPhotoFragment;
import com.gartebex.parent.jtjy_app_parent.fragment.class_menu_fragment;
import com.gartebex.parent.jtjy_app_parent.model.PhotoItem;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.Teacher_ClassPhoto_ShowActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import schoolserver.SchoolServer;

/** The class tab's photo page (ClassPhotoFragment), an album (Teacher_ClassPhoto_ShowActivity), adding photos, the "another" page. */
@RunWith(RobolectricTestRunner.class)
public class ClassPhotoAlbumTest {

    /** The device's pictures as the media store lists them: three in one folder. */
    public static class Pictures extends ContentProvider {
        /**
         * devicePictures sets this before registering the provider; query lists whatever files the
         * folder holds.
         */
        static File folder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores projection, selection and order, and returns one DATA row per file holding
            // its full path, so every query sees all three pictures.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            for (String name : folder.list()) cursor.addRow(new Object[] {new File(folder, name).getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void devicePictures(SchoolServer server) throws Exception {
        // Writes the same seed image bytes under three names. It then registers the provider under
        // the media store authority, so the app's image queries reach it.
        Pictures.folder = Files.createTempDirectory("dcim").toFile();
        for (String name : new String[] {"p1.png", "p2.png", "p3.png"}) {
            Files.write(new File(Pictures.folder, name).toPath(), server.files.files.get("seed-note-2.png"));
        }
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
    }

    /** The parent's class tab with this title tab clicked; the page it shows. */
    static View classTabAt(int tab, Class<? extends Fragment> page) {
        // The "come" extra of 4 opens the class tab. The looper is idled after creation and again
        // after the click, so posted fragment work has run before the fragments are searched.
        // Returns the view of the visible fragment of the given type, or null when none is shown.
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("come", 4)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getFragmentManager().getFragments()) if (page.isInstance(f) && !f.isHidden()) return f.getView();
        return null;
    }

    static void tapPicture(GridView grid, int at) {
        // Builds a fresh cell from the adapter and clicks its image, so the selection goes through
        // the adapter's own state rather than through a view on screen.
        grid.getAdapter().getView(at, null, grid).findViewById(R.id.id_item_gridview_pic_image).performClick();
    }

    @Test
    public void albumOpensItsPhotosFullScreenDeletesAndUploadsFromTheDevice() throws Exception {
        SchoolServer server = login(PARENT);
        devicePictures(server);
        // the first login keeps the class id as an int
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putInt("classId", 1).commit();
        View page = classTabAt(R.id.school_tital_photo, ClassPhotoFragment.class);
        Activity main = (Activity) page.getContext();
        GridView albums = page.findViewById(R.id.gridview);
        waitFor("albums", () -> albums.getAdapter().getCount() == 2);
        View album = albums.getAdapter().getView(0, null, albums);
        assertEquals("秋游", ((TextView) album.findViewById(R.id.photo_name)).getText().toString());
        assertEquals("3", ((TextView) album.findViewById(R.id.photo_num)).getText().toString());

        album.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        Activity show = Robolectric.buildActivity(Teacher_ClassPhoto_ShowActivity.class, open).setup().get();
        assertEquals("秋游", ((TextView) show.findViewById(R.id.photoname)).getText().toString());
        GridView photos = show.findViewById(R.id.gridview);
        // Three photos plus the add tile make four cells. Opening the second photo shows a viewer
        // dialog whose circles view has one child per photo.
        waitFor("photos and the add tile", () -> photos.getAdapter().getCount() == 4);
        photos.getAdapter().getView(1, null, photos).performClick();
        assertEquals(3, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.circles)).getChildCount());

        // edit: the parent's own photo (the newest) is deleted
        show.findViewById(R.id.compile).performClick();
        // In edit mode the newest photo, at index 0, belongs to the parent and shows its delete
        // button. Deleting it drops the grid to three cells and removes photo 1302 on the server.
        View own = photos.getAdapter().getView(0, null, photos).findViewById(R.id.delete);
        assertEquals(View.VISIBLE, own.getVisibility());
        own.performClick();
        waitFor("deleted", () -> photos.getAdapter().getCount() == 3);
        assertNull(item(server, "classPhotos", "id", 1302));

        // the add tile: two of the device's pictures are uploaded into the album
        photos.getAdapter().getView(2, null, photos).performClick();
        // After the delete, index 2 is the add tile, following the two remaining photos.
        Intent add = shadowOf(show).getNextStartedActivity();
        assertEquals(PhotoUploadActivity.class.getName(), add.getComponent().getClassName());
        Activity upload = Robolectric.buildActivity(PhotoUploadActivity.class, add).setup().get();
        GridView device = upload.findViewById(R.id.id_gridView);
        waitFor("device pictures", () -> device.getAdapter() != null && device.getAdapter().getCount() == 3);
        tapPicture(device, 0);
        tapPicture(device, 2);
        // Two of the three pictures are tapped, and the counter shows them against the limit of
        // nine.
        assertEquals("2/9", ((TextView) upload.findViewById(R.id.picture_num)).getText().toString());
        upload.findViewById(R.id.upload_upload).performClick();
        waitFor("uploaded", upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        assertEquals(4, server.list("classPhotos").length() - 1);

        // Hands the upload's result to the album screen as its activity result. That triggers the
        // reload to four photos plus the add tile.
        shadowOf(show).receiveResult(add, Activity.RESULT_OK, shadowOf(upload).getResultIntent());
        waitFor("album reloaded", () -> photos.getAdapter().getCount() == 5);
        String url = ((PhotoItem) photos.getAdapter().getItem(0)).getImgKey();
        // The newest photo's key is a URL; with the files host prefix removed, it must name a file
        // the server stored.
        assertTrue(url, server.files.files.containsKey(url.substring("http://files.example/".length())));
    }

    @Test
    public void failedUploadsSayWhyCloseTheDialogAndGoAgain() throws Exception {
        SchoolServer server = login(PARENT);
        devicePictures(server);
        // Opens the uploader straight into album 1300, without going through the album screen.
        Activity upload = Robolectric.buildActivity(PhotoUploadActivity.class, new Intent().putExtra("id", 1300)).setup().get();
        GridView device = upload.findViewById(R.id.id_gridView);
        waitFor("device pictures", () -> device.getAdapter() != null && device.getAdapter().getCount() == 3);
        tapPicture(device, 0);
        tapPicture(device, 2);
        // no network for the upload token
        server.stop();
        upload.findViewById(R.id.upload_upload).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // With the server stopped the token request fails. The test waits until the failure toast
        // has shown and the progress dialog has closed.
        waitFor("no token", () -> "上传失败".equals(ShadowToast.getTextOfLatestToast()) && !progress.isShowing());
        server.start();
        // the network goes once the first picture is stored
        int stored = server.files.files.size();
        ShadowToast.reset();
        upload.findViewById(R.id.upload_upload).performClick();
        // Polls for up to ten seconds until the stored file count grows, reading the file map
        // while holding the server's lock. It then stops the server partway through the upload.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            synchronized (server) {
                if (server.files.files.size() > stored) break;
            }
        }
        server.stop();
        waitFor("upload failed", () -> "上传失败".equals(ShadowToast.getTextOfLatestToast()) && !progress.isShowing());
        server.start();
        // the album was removed meanwhile: the server's message, each time it is tried
        JSONArray albums = server.list("classPhotoAlbums");
        // Removes album 1300 from the server, so later uploads are refused with the server's own
        // message.
        for (int i = 0; i < albums.length(); i++) if (albums.getJSONObject(i).getInt("id") == 1300) albums.remove(i);
        // Tried twice to show that the refusal repeats and that the dialog closes each time; the
        // activity stays open throughout.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            upload.findViewById(R.id.upload_upload).performClick();
            waitFor("refused", () -> "相册不存在".equals(ShadowToast.getTextOfLatestToast()) && !progress.isShowing());
        }
        assertFalse(upload.isFinishing());
    }

    @Test
    public void uploadPictureReturnsTheChosenPaths() throws Exception {
        SchoolServer server = login(PARENT);
        devicePictures(server);
        // num is 2. The third tap is refused with the limit toast, and only two paths come back,
        // each inside the temp pictures folder.
        Activity choose = Robolectric.buildActivity(UploadPictureActivity.class, new Intent().putExtra("num", 2)).setup().get();
        GridView device = choose.findViewById(R.id.id_gridView);
        waitFor("device pictures", () -> device.getAdapter() != null && device.getAdapter().getCount() == 3);
        tapPicture(device, 0);
        tapPicture(device, 1);
        tapPicture(device, 2);
        assertEquals("最多只能上传九张", ShadowToast.getTextOfLatestToast());
        choose.findViewById(R.id.upload_upload).performClick();
        assertTrue(choose.isFinishing());
        ArrayList<String> paths = shadowOf(choose).getResultIntent().getStringArrayListExtra("data");
        assertEquals(2, paths.size());
        for (String path : paths) assertTrue(path, new File(path).getParentFile().equals(Pictures.folder));
    }

    @Test
    public void folderBarTappedBeforeTheScanEndsDoesNothing() throws Exception {
        SchoolServer server = login(PARENT);
        devicePictures(server);
        // created only: the scan's result is not handled yet, so there is no folder list to show
        Activity choose = Robolectric.buildActivity(UploadPictureActivity.class).create().get();
        // The tap on the folder bar must not fail even though the folder list does not exist yet,
        // and afterwards the scan still fills the grid.
        choose.findViewById(R.id.id_bottom_ly).performClick();
        GridView device = choose.findViewById(R.id.id_gridView);
        waitFor("device pictures", () -> device.getAdapter() != null && device.getAdapter().getCount() == 3);
    }

    @Test
    public void nothingChosenAndRefusedDeleteChangeNothing() throws Exception {
        SchoolServer server = login(PARENT);
        devicePictures(server);
        Activity upload = Robolectric.buildActivity(PhotoUploadActivity.class, new Intent().putExtra("id", 1300)).setup().get();
        // With nothing chosen, both the uploader and the picker show a toast and stay open.
        upload.findViewById(R.id.upload_upload).performClick();
        assertEquals("您还没有选择图片", ShadowToast.getTextOfLatestToast());
        assertFalse(upload.isFinishing());
        Activity choose = Robolectric.buildActivity(UploadPictureActivity.class).setup().get();
        choose.findViewById(R.id.upload_upload).performClick();
        assertEquals("您还没有选择图片", ShadowToast.getTextOfLatestToast());
        assertFalse(choose.isFinishing());

        Activity show = Robolectric.buildActivity(Teacher_ClassPhoto_ShowActivity.class,
                new Intent().putExtra("name", "秋游").putExtra("photoId", 1300)).setup().get();
        GridView photos = show.findViewById(R.id.gridview);
        waitFor("photos", () -> photos.getAdapter().getCount() == 4);
        show.findViewById(R.id.compile).performClick();
        // Index 1 is another user's photo. The delete is refused, the grid keeps its four cells
        // and photo 1301 stays on the server.
        photos.getAdapter().getView(1, null, photos).findViewById(R.id.delete).performClick();
        waitFor("refused", () -> "只能删除自己上传的照片".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, photos.getAdapter().getCount());
        assertNotNull(item(server, "classPhotos", "id", 1301));
    }

    @Test
    public void anotherPageListsTheSchoolsPhotosByUpload() throws Exception {
        login(PARENT);
        View page = classTabAt(R.id.school_another, class_menu_fragment.class);
        View main = page.getRootView();
        ListView list = page.findViewById(R.id.listview);
        // Three upload groups are listed, newest first, and the third group has two thumbnails.
        waitFor("photos by upload", () -> list.getAdapter().getCount() == 3);
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("2026-12-12 10:00:00", ((TextView) newest.findViewById(R.id.menu_time)).getText().toString());
        GridView thumbs = list.getAdapter().getView(2, null, list).findViewById(R.id.menu_gridview);
        assertEquals(2, thumbs.getAdapter().getCount());
        // On this page the add button is hidden, and both title tabs show the idle colour.
        assertEquals(View.GONE, main.findViewById(R.id.school_add).getVisibility());
        int idle = main.getContext().getColor(R.color.writer);
        assertEquals(idle, ((TextView) main.findViewById(R.id.school_tital_photo)).getCurrentTextColor());
        assertEquals(idle, ((TextView) main.findViewById(R.id.school_tital_class)).getCurrentTextColor());
    }
}
