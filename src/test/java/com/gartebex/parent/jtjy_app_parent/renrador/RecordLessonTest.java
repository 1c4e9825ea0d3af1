/*
 * Drives a whole recording session on the board screen under Robolectric and checks what it leaves
 * behind. A teacher session is started, strokes are recorded across a pause and a page change, and
 * the stop is confirmed in a dialog. The result is then checked four ways: the server's stored
 * micro-class, the app's own list request, the "my micro lessons" screen, and the local .mp4
 * decoded with JCodec. The helper wait lets wall-clock time pass through Teacher.waitFor, so
 * recording timers advance while the main looper keeps running.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import com.gartebex.parent.jtjy_app_parent.Teacher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListView;

import com.gartebex.parent.jtjy_app_parent.MyMicroLessonActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import schoolserver.SchoolServer;

/** Job 4: a lesson is recorded (start, pause, resume, stop), the .mp4 uploaded and the lesson saved. */
@RunWith(RobolectricTestRunner.class)
public class RecordLessonTest {

    @Test
    public void recordedLessonIsPublishedWithFramesAndDuration() throws Exception {
        SchoolServer server = Pen.startAsTeacher();
        // The title given here is the one the saved lesson, the list request and the lessons
        // screen must all show later.
        Board board = Board.start(50, "分数的意义", false, "");
        // The same button starts the recording and then toggles pause and resume, so the number of
        // clicks on it decides the state.
        board.click(R.id.record_start_bt);
        assertTrue(board.view.getIsRecording());
        board.stroke(40, 40, 200, 100);
        // Real time has to pass for frames to be captured; the two 1200 ms spells are the recorded
        // time, about 2.4 s, and the 1500 ms spell is paused.
        wait(board, 1200);
        board.click(R.id.record_start_bt); // pause
        wait(board, 1500);
        board.click(R.id.record_start_bt); // resume
        board.click(R.id.gotoNextBut);
        board.stroke(40, 140, 200, 180);
        wait(board, 1200);
        board.click(R.id.record_startting_stop_bt);
        Board.inDialog(R.id.trues).performClick();
        // The activity finishes only once saving is done, so the server checks below would race
        // without this wait.
        Teacher.waitFor("lesson saved", board.activity::isFinishing);

        JSONArray lessons = server.list("microClasses");
        // The newest lesson is taken to be the last entry in the server's list.
        JSONObject lesson = lessons.getJSONObject(lessons.length() - 1);
        assertEquals("分数的意义", lesson.getString("title"));
        assertEquals(0, lesson.getInt("isNoteSaved"));
        assertEquals("数学", lesson.getString("classType"));
        String video = lesson.getString("content");
        // Stripping the host prefix leaves the storage key, used below to compare the uploaded
        // bytes with the local file.
        String key = video.substring("http://files.example/".length());
        assertTrue(key.endsWith(".mp4"));
        // the page change and the end as frame URLs of the uploaded video
        String[] frames = lesson.getString("noteImg").split(",");
        assertEquals(2, frames.length);
        // The page images are not separate uploads but URLs into the video with a vframe offset
        // query.
        assertTrue(frames[0].startsWith(video + "?vframe/jpg/offset/"));
        assertTrue(lesson.getString("imgKey").startsWith(video + "?vframe/jpg/offset/"));
        // The pattern accepts 2 to 5 seconds, leaving room around the 2.4 s recorded for the time
        // taken by clicks and strokes.
        assertTrue(lesson.getString("duration").matches("00:0[2-5]"));
        // Fetching a frame URL must return a JPEG; 0xFF 0xD8 is the JPEG start-of-image marker.
        try (InputStream in = new URL(frames[1]).openStream()) {
            byte[] jpeg = in.readAllBytes();
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
        }

        // the micro-lesson lists read it back, unsent (no classes, own type 0)
        Map<String, String> form = new HashMap<>();
        form.put("userId", "1");
        // The request authenticates with the token that login saved in the "news" preferences.
        form.put("token", board.activity.getSharedPreferences("news", 0).getString("token", ""));
        form.put("pageNumber", "1");
        form.put("pageSize", "6");
        JSONObject listed = new JSONObject(HttpUtils.request("/getMyMicroClass.html", form)).getJSONArray("info").getJSONObject(0);
        assertEquals("分数的意义", listed.getString("title"));
        assertEquals(video, listed.getString("address"));
        assertEquals("", listed.getString("classIds"));
        assertEquals(0, listed.getInt("type"));

        // and the "my micro lessons" screen lists it among the unsent ones
        android.app.Activity mine;
        // Holding the server's monitor while the activity is built holds back its replies until
        // setup returns, so the screen fetches after its first layout.
        synchronized (server) {
            mine = Robolectric.buildActivity(MyMicroLessonActivity.class).setup().get();
        }
        ListView unsent = mine.findViewById(R.id.listview);
        // The list must reach two rows, and the new lesson must be the first of them.
        Teacher.waitFor("my lessons", () -> unsent.getAdapter() != null && unsent.getAdapter().getCount() == 2);
        assertEquals("分数的意义", ((SmallClass) unsent.getAdapter().getItem(0)).getBody());

        File local = new File(Environment.getExternalStorageDirectory(), "yjxy/video");
        File[] mp4 = local.listFiles((d, n) -> n.endsWith(".mp4"));
        assertEquals(1, mp4.length);
        // Equal lengths for the local file and the server's stored bytes show that the whole
        // recording was uploaded.
        assertEquals(mp4[0].length(), server.files.files.get(key).length);
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4[0]));
        int frameCount = grab.getVideoTrack().getMeta().getTotalFrames();
        // about 2.4 s at 5 frames a second; the 1.5 s pause adds none
        assertTrue("frames " + frameCount, frameCount >= 5 && frameCount <= 17);
        // the frames show the board: the stroke drawn on page 2 is in the last one
        grab.seekToFramePrecise(frameCount - 1);
        byte[] luma = grab.getNativeFrame().getPlaneData(0);
        // Luma samples are signed Java bytes, so the scan starts at the highest byte value, 127,
        // and keeps the minimum.
        int darkest = 127;
        for (byte y : luma) darkest = Math.min(darkest, y);
        // A minimum below 0 means at least one sample lies in the lower half of the range, where
        // the dark stroke lies.
        assertTrue("darkest " + darkest, darkest < 0);
    }

    /** Lets real time pass with the main looper running. */
    static void wait(Board board, long ms) throws InterruptedException {
        // The deadline is fixed once, so the polling below ends after ms of real time, however
        // long each poll takes.
        long end = System.currentTimeMillis() + ms;
        Teacher.waitFor(ms + " ms", () -> System.currentTimeMillis() >= end);
    }
}
