/*
 * Saves a two-page board as a note and checks the uploaded page images. The first test reads the
 * note back through the app's getNotes request and checks its title, type, page count, image width
 * and which page is blank. The second test steps back a page before saving and checks that the
 * pages still come out in page order. NATIVE graphics mode makes Robolectric render real pixels,
 * so the bitmaps that fetch downloads can be sampled by darkest.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import com.gartebex.parent.jtjy_app_parent.Teacher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import schoolserver.SchoolServer;

/** Job 5: the board's pages are uploaded as pictures and saved as a note under the typed name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveNoteTest {

    @Test
    public void pagesAreUploadedInOrderAndTheNoteIsListed() throws Exception {
        SchoolServer server = Pen.startAsTeacher();
        Board board = Board.start(50, "练习", true, "");
        board.stroke(20, 20, 300, 200);
        // Moving on leaves page 2 blank, so the saved note has one drawn page and one empty page.
        board.click(R.id.gotoNextBut);
        board.click(R.id.savenote);
        ((EditText) Board.inDialog(R.id.et_name)).setText("我的笔记");
        Board.inDialog(R.id.trues).performClick();
        // The activity finishes once the note is saved, so the list request below waits on this.
        Teacher.waitFor("note saved", board.activity::isFinishing);

        Map<String, String> form = new HashMap<>();
        form.put("userId", "1");
        form.put("token", board.activity.getSharedPreferences("news", 0).getString("token", ""));
        form.put("pageNumber", "1");
        form.put("pageSize", "12");
        JSONObject note = new JSONObject(HttpUtils.request("/getNotes.html", form)).getJSONArray("info").getJSONObject(0);
        assertEquals("我的笔记", note.getString("title"));
        assertEquals(1, note.getInt("noteType"));
        assertEquals("数学", note.getString("classType"));
        String[] pages = note.getString("noteImg").split(",");
        assertEquals(2, pages.length);
        Bitmap first = fetch(pages[0]), second = fetch(pages[1]);
        // Page images are stored at the board's drawing-area width.
        assertEquals(board.view.getDrawAreaWidth(), first.getWidth());
        // page 1 holds the stroke, page 2 is blank
        assertNotEquals(Color.WHITE, darkest(first));
        assertEquals(Color.WHITE, darkest(second));
        // imgKey is the URL of the last page.
        assertEquals(pages[1], note.getString("imgKey"));
    }

    @Test
    public void aPageLeftBackwardsIsSavedInItsPlace() throws Exception {
        SchoolServer server = Pen.startAsTeacher();
        Board board = Board.start(50, "练习", true, "");
        board.stroke(20, 20, 300, 200);
        board.click(R.id.gotoNextBut);
        // Going back to page 1 before saving checks that the current page is not moved to the
        // front; page 1 with its stroke must still come first.
        board.click(R.id.gotoProBut);
        board.click(R.id.savenote);
        ((EditText) Board.inDialog(R.id.et_name)).setText("回翻");
        Board.inDialog(R.id.trues).performClick();
        Teacher.waitFor("note saved", board.activity::isFinishing);

        JSONArray all = server.list("microClasses");
        // Reads the record straight from the server's store rather than through the app's request.
        String[] pages = all.getJSONObject(all.length() - 1).getString("noteImg").split(",");
        assertEquals(2, pages.length);
        // The page URL must not carry the login token.
        assertFalse(pages[0].contains(board.activity.getSharedPreferences("news", 0).getString("token", "")));
        assertNotEquals(Color.WHITE, darkest(fetch(pages[0])));
        assertEquals(Color.WHITE, darkest(fetch(pages[1])));
    }

    private static Bitmap fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            byte[] bytes = in.readAllBytes();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
    }

    /** The first clearly dark pixel, or white when there is none. */
    private static int darkest(Bitmap b) {
        // Every second pixel is sampled in each direction, which quarters the work; a mark two or
        // more pixels wide cannot fall between the samples.
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                int c = b.getPixel(x, y);
                // Pure white sums to 765; a light grey of 200 per channel sums to exactly 600 and
                // still counts as not dark, while anything darker is returned at once, so this is
                // the first dark pixel, not the darkest one.
                if (Color.red(c) + Color.green(c) + Color.blue(c) < 600) return c;
            }
        }
        // White stands for "no dark pixel", which is why the assertions compare against
        // Color.WHITE.
        return Color.WHITE;
    }
}
