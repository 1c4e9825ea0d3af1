/*
 * Tests for the "my notes" list. The tests add twelve notes through the server API, on top of a
 * two-page note the server already holds, so the first page shows twelve rows and a pull-up loads
 * the thirteenth. The first test deletes the newest note, refreshes, shares the seeded note to the
 * class ring and checks it as the class's parent. It then exports that note to the share dialog,
 * opens it on the board and checks the add button. The second test checks that after leaving and
 * coming back, the next pull-up asks for page two again.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import com.gartebex.parent.jtjy_app_parent.Teacher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyNoteBookActivity;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import schoolserver.SchoolServer;

/** Job 7: "my notes" lists the server's notes in pages; a note is deleted, shared, exported and reopened. */
@RunWith(RobolectricTestRunner.class)
public class NoteBookTest {
    /**
     * Set by each test before call() is used, since call() sends this server's teacher token.
     */
    private SchoolServer server;
    private String token;

    @Test
    public void notesPageDeleteShareExportAndOpen() throws Exception {
        server = Pen.startAsTeacher();
        token = server.issueToken(Teacher.TEACHER);
        // Twelve added notes plus the seeded one make thirteen: twelve fill the first page and one
        // is left for the second.
        for (int i = 1; i <= 12; i++) {
            call("/addMyMicroClass.html", "title", "笔记" + i, "isNoteSaved", "1", "noteType", "1", "desc", "d",
                    "noteImg", "http://files.example/seed-note-1.png", "imgKey", "http://files.example/seed-note-1.png");
        }
        MyNoteBookActivity book;
        // the first answer waits for the first frame, as on a device, where the layout comes first
        synchronized (server) {
            book = Robolectric.buildActivity(MyNoteBookActivity.class, new Intent().putExtra("type", 0)).setup().get();
            // The main looper is idled inside the lock, so the layout runs before the server can
            // send its first answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        ListView list = book.findViewById(R.id.listview);
        Teacher.waitFor("first page", () -> list.getAdapter().getCount() == 12);
        // The list is newest first: the last note added, 笔记12, is row 0.
        assertEquals("笔记12", row(list, 0, R.id.microtemp_name).getText().toString());
        PullToRefreshLayout pull = book.findViewById(R.id.pullToRefreshLayout);
        Teacher.pullUp(pull);
        Teacher.waitFor("second page", () -> list.getAdapter().getCount() == 13);
        // the seeded two-page note comes last
        assertEquals("口算笔记", ((SmallClass) list.getAdapter().getItem(12)).getBody());

        // delete the newest
        row(list, 0, R.id.microtemp_delete_tv).performClick();
        // The delete only happens after it is confirmed in the dialog.
        Board.inDialog(R.id.delete).performClick();
        Teacher.waitFor("row removed", () -> list.getAdapter().getCount() == 12);
        // notes() asks for page size 50, so it sees every note: 13 − 1 = 12 remain on the server.
        assertEquals(12, notes().length());
        // The old first item is kept so the wait below can tell a real reload from a list that
        // only kept its count.
        Object stale = list.getAdapter().getItem(0);
        Teacher.pullDown(pull);
        // After the delete, 笔记11 is the newest note, so a real reload shows it first.
        Teacher.waitFor("refreshed", () -> list.getAdapter().getItem(0) != stale && "笔记11".equals(((SmallClass) list.getAdapter().getItem(0)).getBody())
                && list.getAdapter().getCount() == 12);

        // share the seeded note, now last on page 1: it shows in the class ring of the parent of that class
        int seeded = 11;
        row(list, seeded, R.id.microtemp_save_tv).performClick();
        // The row is rebuilt on every check, so the wait sees the label the adapter currently
        // gives that row.
        Teacher.waitFor("shared", () -> "已发布到班级圈".equals(row(list, seeded, R.id.microtemp_save_tv).getText().toString()));
        // User 2 is the parent whose class ring the shared note must reach.
        String parentToken = server.issueToken(2);
        JSONArray ring = new JSONObject(HttpUtils.request("/getClassRingInfo.html", form("userId", "2", "token", parentToken,
                "pageNumber", "1", "pageSize", "4"))).getJSONArray("info");
        assertEquals("口算笔记", ring.getJSONObject(0).getString("content"));
        // Both pages of the seeded note are carried into the ring entry.
        assertEquals(2, ring.getJSONObject(0).getJSONArray("imgKeys").length());

        // export: both pages downloaded and offered to the share board
        row(list, seeded, R.id.microtemp_send_tv).performClick();
        Teacher.waitFor("share board", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // The test expects four entries in the share dialog's list.
        assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());

        // open on the board: the pages become the board's pages
        View seededRow = list.getAdapter().getView(seeded, null, list);
        seededRow.performClick();
        Teacher.waitFor("board started", () -> shadowOf(book).peekNextStartedActivity() != null);
        Intent open = shadowOf(book).getNextStartedActivity();
        assertEquals(RecordBoardActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(50, open.getIntExtra("type", 0));
        // Opening the note writes one file per page into the directory passed as "path".
        assertEquals(2, new File(open.getStringExtra("path")).listFiles().length);
        // The board is launched from the captured intent, so it gets exactly the extras the list
        // sent.
        Board board = Board.launch(open, true);
        ((View) Board.inDialog(R.id.close)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "1/2" shows the board starts on the first of the note's two pages.
        assertEquals("1/2", ((TextView) board.activity.findViewById(R.id.blocknum)).getText().toString());
        assertEquals(1, Board.stored(board.view.getTrailBlock(), 1).size());
        board.click(R.id.gotoNextBut);
        // The second page also holds one picture, so each downloaded page became its own board
        // page.
        assertEquals(1, Board.stored(board.view.getTrailBlock(), 1).size());

        book.findViewById(R.id.add).performClick();
        Intent add = shadowOf(book).getNextStartedActivity();
        assertEquals(MicroCreateActivity.class.getName(), add.getComponent().getClassName());
        // The default of false makes a missing extra fail, so notes are created with isNote set.
        assertTrue(add.getBooleanExtra("isNote", false));
    }

    @Test
    public void pullUpAfterLeavingAndComingBackListsPageTwoAgain() throws Exception {
        // coming back reloads page one, so the next pull-up must ask for page two again, not skip it
        server = Pen.startAsTeacher();
        token = server.issueToken(Teacher.TEACHER);
        for (int i = 1; i <= 12; i++) {
            call("/addMyMicroClass.html", "title", "笔记" + i, "isNoteSaved", "1", "noteType", "1", "desc", "d",
                    "noteImg", "http://files.example/seed-note-1.png", "imgKey", "http://files.example/seed-note-1.png");
        }
        ActivityController<MyNoteBookActivity> book;
        synchronized (server) {
            // The controller is kept, not just the activity, so the test can pause and resume it
            // later.
            book = Robolectric.buildActivity(MyNoteBookActivity.class, new Intent().putExtra("type", 0)).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        ListView list = book.get().findViewById(R.id.listview);
        PullToRefreshLayout pull = book.get().findViewById(R.id.pullToRefreshLayout);
        Teacher.waitFor("first page", () -> list.getAdapter().getCount() == 12);
        Teacher.pullUp(pull);
        Teacher.waitFor("second page", () -> list.getAdapter().getCount() == 13);
        // Pausing and resuming reloads page one, leaving twelve rows; the pull-up that follows
        // must then fetch page two again.
        book.pause().resume();
        Teacher.waitFor("first page back", () -> list.getAdapter().getCount() == 12);
        Teacher.pullUp(pull);
        Teacher.waitFor("second page again", () -> list.getAdapter().getCount() == 13);
        assertEquals("口算笔记", ((SmallClass) list.getAdapter().getItem(12)).getBody());
    }

    private static TextView row(ListView list, int position, int id) {
        ListAdapter adapter = list.getAdapter();
        // Each call builds a fresh row view with no view to reuse, so clicks and reads act on what
        // the adapter gives for that position now.
        return adapter.getView(position, null, list).findViewById(id);
    }

    private JSONArray notes() throws Exception {
        // Page size 50 covers every note these tests create, so the result counts all notes on the
        // server.
        return new JSONObject(call("/getNotes.html", "pageNumber", "1", "pageSize", "50")).getJSONArray("info");
    }

    private String call(String path, String... pairs) {
        // userId and token are put after the pairs, so they overwrite any pair with the same key.
        Map<String, String> map = form(pairs);
        map.put("userId", "" + Teacher.TEACHER);
        map.put("token", token);
        return HttpUtils.request(path, map);
    }

    private static Map<String, String> form(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Keys sit at even indices and values at odd ones; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }
}
