/*
 * Robolectric tests that pin down rules of the board and lesson screens. A board started with an
 * empty intent still stores touch strokes. Write storage is requested before a board opens, and a
 * board without it neither crashes nor stays blocked once the permission is granted. A missing
 * microphone leaves recording off. Closing a board deletes its scratch pages, files list in number
 * order, and a notebook emptied on the server shows no rows. Every test that touches the app
 * begins with Pen.startAsTeacher, and Teacher.waitFor covers work that finishes after server or
 * database calls.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import com.gartebex.parent.jtjy_app_parent.Teacher;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.ExampleApplication;
import com.gartebex.parent.jtjy_app_parent.MyNoteBookActivity;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import cn.renrador.model.db.BlockEntityDao;
import cn.renrador.utils.FileUtils;
import schoolserver.SchoolServer;

/** The rules the pen jobs rest on, where the first code slipped. */
@RunWith(RobolectricTestRunner.class)
public class BoardFaultsTest {

    @Test
    public void boardStartedWithoutExtrasWritesByTouch() throws Exception {
        // Pen.startAsTeacher grants only audio and camera, so this test runs with whatever storage
        // state the runner starts from.
        Pen.startAsTeacher();
        // as study_fragment starts it: no extras at all
        Board board = Board.launch(new Intent(), true);
        board.stroke(30, 30, 120, 90);
        // Exactly one stored stroke at index 0 of the current page shows that touch writing works
        // even though the intent carried no type, course or name.
        assertEquals(1, Board.stored(board.view.getTrailBlock(), 0).size());
    }

    @Test
    public void creatingALessonAsksForWriteStorageBeforeTheBoardOpens() throws Exception {
        Pen.startAsTeacher();
        // Storage is denied before the screen is built, so the create click has to ask for it
        // rather than start the board at once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MicroCreateActivity create = Robolectric.buildActivity(MicroCreateActivity.class, new Intent()).setup().get();
        TextView course = create.findViewById(R.id.micro_create_type_tv);
        // The create button needs a course, and the first one only arrives from the server;
        // clicking earlier would test the no-course path instead.
        Teacher.waitFor("first course", () -> "语文".equals(course.getText().toString()));
        ((EditText) create.findViewById(R.id.micro_create_name_et)).setText("x");
        create.findViewById(R.id.create).performClick();
        // This takes the last permission request recorded on the activity, which must include
        // write storage.
        String[] asked = shadowOf(create).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // No board may start while the request is still open; startedBoard drains the started
        // intents here, so the later call sees only intents started after the grant.
        assertEquals(null, startedBoard(create));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant array carries two entries to match the request this screen sends, and it uses
        // request code 1, the code the screen checks for.
        create.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The board started after the grant still carries the course that was loaded before the
        // request.
        assertEquals("语文", startedBoard(create).getStringExtra("course"));
    }

    @Test
    public void aBoardOpenedWithoutStorageCloses() throws Exception {
        Pen.startAsTeacher();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test asserts nothing: it passes as long as the whole lifecycle, through destroy,
        // runs without throwing while storage is denied.
        Robolectric.buildActivity(RecordBoardActivity.class, Board.intent(50, "x", true, "")).create().start().resume().pause().stop().destroy();
    }

    @Test
    public void aBoardOpenedWithoutStorageAsksForItAndOpensOnceGranted() throws Exception {
        Pen.startAsTeacher();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as study_fragment starts it, with no permission asked before
        ActivityController<RecordBoardActivity> controller = Robolectric.buildActivity(RecordBoardActivity.class, new Intent()).create().start().resume();
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        // Both read and write storage are requested, in that order.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.get().onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // created again, it writes as a board that had storage from the start
        Board board = new Board(controller.visible());
        // The board is stroked only after the page exists and h() returns non-null, the same state
        // a board that had storage from the start reaches.
        Teacher.waitFor("first page", () -> board.view.getTrailBlock() != null && board.activity.h() != null);
        board.stroke(30, 30, 120, 90);
        assertEquals(1, Board.stored(board.view.getTrailBlock(), 0).size());
    }

    /** The board the screen started, past the permission requests, or null. */
    private static Intent startedBoard(android.app.Activity activity) {
        // Each getNextStartedActivity call removes an intent from the queue, so the loop consumes
        // every queued start up to and including the first board intent.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Intents with no component are skipped before the class name is compared, so implicit
            // intents cannot throw here.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(RecordBoardActivity.class.getName())) return i;
        }
        return null;
    }

    @Test
    public void recordingRefusedWithoutMicrophoneLeavesTheBoardIdle() throws Exception {
        Pen.startAsTeacher();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Board board = Board.start(50, "x", false, "");
        // With the microphone denied, the click must neither start recording nor mark the button
        // selected.
        board.click(R.id.record_start_bt);
        assertFalse(board.view.getIsRecording());
        assertFalse(board.activity.findViewById(R.id.record_start_bt).isSelected());
        // once granted, the same button starts it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        board.click(R.id.record_start_bt);
        // The same button on the same board starts recording once the permission is granted, so
        // the refusal left no state that blocks a later attempt.
        assertEquals(true, board.view.getIsRecording());
        board.view.dispose(); // ends it without callbacks into later tests
    }

    @Test
    public void closingTheBoardDeletesEveryPageOfItsScratchNote() throws Exception {
        Pen.startAsTeacher();
        Board board = Board.start(50, "x", false, "");
        // Each pass strokes the current page and then moves to a new one, so three passes leave
        // the starting page plus three new pages.
        for (int i = 0; i < 3; i++) {
            board.stroke(30, 30, 120, 90);
            board.click(R.id.gotoNextBut);
        }
        BlockEntityDao blocks = ExampleApplication.getInstance().getDatabase().getBlockEntityDao();
        // 4 = the starting page + 3 clicks on next.
        assertEquals(4, board.view.getBlockCount());
        // Destroying the activity is what triggers the deletion; it finishes later, so the check
        // below waits instead of asserting at once.
        board.controller.pause().stop().destroy();
        // Both the database rows under the scratch note key and the strokes of the last page must
        // be gone; a null page is read as "" so the lookup does not receive null.
        Teacher.waitFor("pages deleted", () -> blocks.queryBuilder().where(BlockEntityDao.Properties.NoteKey.eq("android_tmp")).count() == 0
                && Board.stored(board.view.getTrailBlock() == null ? "" : board.view.getTrailBlock(), 0).isEmpty());
    }

    @Test
    public void pagesKeepTheirNumberOrder() throws Exception {
        // The files go in a fresh cache subdirectory so only these three are listed.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "order");
        dir.mkdirs();
        for (String name : new String[]{"n10.jpg", "n2.jpg", "n1.jpg"}) {
            File f = new File(dir, name);
            f.createNewFile();
            // Giving all three the same modification time means the order cannot come from file
            // times, only from the names.
            f.setLastModified(1_000_000L);
        }
        String[] names = Arrays.stream(FileUtils.listSorted(dir)).map(File::getName).toArray(String[]::new);
        // Numeric order puts n2 before n10, where plain string order would give n1, n10, n2.
        assertArrayEquals(new String[]{"n1.jpg", "n2.jpg", "n10.jpg"}, names);
    }

    @Test
    public void notebookEmptiedOnTheServerShowsNoRows() throws Exception {
        SchoolServer server = Pen.startAsTeacher();
        MyNoteBookActivity book;
        // Holding the server's monitor while the activity is set up matches NoteBookTest, where
        // the first server answer waits until setup is done.
        synchronized (server) {
            book = Robolectric.buildActivity(MyNoteBookActivity.class, new Intent().putExtra("type", 0)).setup().get();
        }
        ListView list = book.findViewById(R.id.listview);
        // The server starts with one seeded note, so the list first shows one row.
        Teacher.waitFor("the seeded note", () -> list.getAdapter().getCount() == 1);
        Map<String, String> form = new HashMap<>();
        form.put("userId", "1");
        // The request reuses the token the app saved after login, read from its "news"
        // preferences, so the server accepts the delete as that teacher's.
        form.put("token", book.getSharedPreferences("news", 0).getString("token", ""));
        form.put("myMicroClassId", "2");
        // The notes are deleted on the server directly, behind the app's back, so only a refresh
        // can reveal the change.
        HttpUtils.request("/deleteNotes.html", form);
        ((PullToRefreshLayout) book.findViewById(R.id.pullToRefreshLayout)).autoRefresh();
        Teacher.waitFor("empty list", () -> list.getAdapter().getCount() == 0);
        // An empty adapter alone is not enough: the layout is requested and the main looper idled
        // so the ListView drops the old row views, and the child count then proves no row is still
        // on screen.
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(0, list.getChildCount());
    }
}
