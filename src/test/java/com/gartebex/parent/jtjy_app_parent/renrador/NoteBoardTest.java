/*
 * Tests for RecordBoardNoteActivity. In the first test, a picture is written to a directory passed
 * as "path"; the test waits for it on page 1 and checks that a state change does not add it twice.
 * It then strokes the board, saves through the dialog and reads the saved note back from the
 * server. The second test draws on a second page, steps back to page 1 and checks that the save
 * uploads exactly two different page images. In these assertions Board.stored is read at index 0
 * for strokes and index 1 for pictures.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import com.gartebex.parent.jtjy_app_parent.Teacher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.gartebex.parent.jtjy_app_parent.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

import cn.renrador.record.widget.RecordBoardView;
import cn.renrador.views.widget.PenDrawView;
import schoolserver.SchoolServer;

/** Job 6: RecordBoardNoteActivity started with its extras shows the given pictures and saves the note. */
@RunWith(RobolectricTestRunner.class)
public class NoteBoardTest {

    @Test
    public void picturesOfThePathAreShownAndTheNoteIsSaved() throws Exception {
        SchoolServer server = Pen.startAsTeacher();
        File dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "pages");
        // One picture file is written into the directory so the board has exactly one page picture
        // to load.
        WriteOnBoardTest.png(new File(dir, "p0.png"));
        Intent intent = new Intent().putExtra("path", dir.getPath()).putExtra("info", "课后")
                .putExtra("name", "旧名").putExtra("isNote", true);
        RecordBoardNoteActivity a = Robolectric.buildActivity(RecordBoardNoteActivity.class, intent).setup().get();
        RecordBoardView board = a.findViewById(R.id.recordBoardView);
        // The picture is loaded asynchronously, so the test waits until the first page exists and
        // holds exactly one picture.
        Teacher.waitFor("the picture on page 1", () -> board.getTrailBlock() != null
                && Board.stored(board.getTrailBlock(), 1).size() == 1);
        // the pen service reports a state change: the pictures are not added again
        a.onStateChanged(6, "");
        // Idling the main looper runs any work the state change posted before the picture count is
        // checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Board.stored(board.getTrailBlock(), 1).size());

        stroke(board);
        // The touch stroke is stored separately from the picture, at index 0 of the same page.
        assertEquals(1, Board.stored(board.getTrailBlock(), 0).size());

        save(a, "新名");

        JSONArray all = server.list("microClasses");
        // The newest note is taken to be the last entry of the server's list.
        JSONObject note = all.getJSONObject(all.length() - 1);
        // The name typed in the save dialog replaces the "name" extra, while desc comes from the
        // "info" extra.
        assertEquals("新名", note.getString("title"));
        assertEquals(1, note.getInt("isNoteSaved"));
        assertEquals("课后", note.getString("desc"));
        assertEquals(1, note.getInt("noteType"));
        // noteImg is a file URL on the test server; removing its prefix gives the key under which
        // the uploaded bytes are stored, and they must not be empty.
        String key = note.getString("noteImg").substring("http://files.example/".length());
        assertTrue(server.files.files.get(key).length > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPageLeftBackwardsIsSavedOnceInItsPlace() throws Exception {
        SchoolServer server = Pen.startAsTeacher();
        Intent intent = new Intent().putExtra("info", "课后").putExtra("name", "回翻").putExtra("isNote", true);
        RecordBoardNoteActivity a = Robolectric.buildActivity(RecordBoardNoteActivity.class, intent).setup().get();
        RecordBoardView board = a.findViewById(R.id.recordBoardView);
        Teacher.waitFor("page 1", () -> board.getTrailBlock() != null);
        // The stroke goes on the second page, and the next click leaves that page backwards before
        // the save.
        a.findViewById(R.id.gotoNextBut).performClick();
        stroke(board);
        a.findViewById(R.id.gotoProBut).performClick();

        save(a, "回翻");

        JSONArray all = server.list("microClasses");
        // noteImg holds one URL per page, separated by commas, each with the test server prefix.
        String[] pages = all.getJSONObject(all.length() - 1).getString("noteImg").replace("http://files.example/", "").split(",");
        // Two keys, not three, means the page left backwards was saved once, not once per visit.
        assertEquals(2, pages.length);
        // page 1 is blank, page 2 holds the stroke
        assertFalse(Arrays.equals(server.files.files.get(pages[0]), server.files.files.get(pages[1])));
    }

    /** One finger stroke on the board's pen layer. */
    private static void stroke(RecordBoardView board) {
        // If several children are PenDrawView, the last one in child order receives the stroke.
        PenDrawView pen = null;
        for (int i = 0; i < board.getChildCount(); i++) {
            if (board.getChildAt(i) instanceof PenDrawView) pen = (PenDrawView) board.getChildAt(i);
        }
        // All three events share the same down time, with 20 ms between them, as one gesture from
        // (30,30) through (90,60) to (150,90).
        long t = SystemClock.uptimeMillis();
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 30, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 90, 60, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150, 90, 0));
    }

    /** Saves the note under this name through the save dialog and waits for the screen to close. */
    private static void save(RecordBoardNoteActivity a, String name) throws InterruptedException {
        a.findViewById(R.id.savenote).performClick();
        // Idling lets the save dialog appear before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) Board.inDialog(R.id.et_name)).setText(name);
        Board.inDialog(R.id.trues).performClick();
        // The screen finishes only after the save, so waiting for isFinishing also waits for the
        // upload and the server record.
        Teacher.waitFor("note saved", a::isFinishing);
    }
}
