/*
 * Drives the parent's voice homework screens end to end under Robolectric against a local
 * SchoolServer that each test starts with login(PARENT). Segments are recorded into the yjxy/cache
 * folder of external storage, and the stop button merges them into a file in yjxy/audio. The tests
 * then play and seek that file, submit it, and check what the server stored. Shared helpers cover
 * reading labels, listing segments, counting MP3 frames and the two-step submit. They are also
 * reused for the finished-answer screen and the redo screen. Every test that needs the recorder or
 * player depends on the 90-second duration that the @Before method gives each media source.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.ParentHomeworkListTest.PARENT;
import static com.gartebex.parent.jtjy_app_parent.ParentHomeworkListTest.homeworkTab;
import static com.gartebex.parent.jtjy_app_parent.ParentHomeworkListTest.opened;
import static com.gartebex.parent.jtjy_app_parent.ParentHomeworkListTest.row;
import static com.gartebex.parent.jtjy_app_parent.ParentHomeworkListTest.rows;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyTool.MediaPlayerController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import schoolserver.SchoolServer;

/** Voice homework: recording, playing and submitting it (Homework_UnfinishActivity), the finished answer and its redo. */
@RunWith(RobolectricTestRunner.class)
public class ParentHomeworkVoiceTest {
    /**
     * Length in milliseconds reported for every media source. 90 000 ms is the 1.5 minutes and the
     * 01:30 / 00:01:30 totals that the tests expect.
     */
    static final int DURATION = 90000;

    /**
     * Runs before each test so every MediaPlayer the screens create reports DURATION. Without it
     * the seek and time-label checks would have no known length to work from.
     */
    @Before
    public void mediaInfo() {
        // the host's media info: every source lasts 90 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    static String text(Activity a, int id) {
        // Reads a TextView's current text as a String; it fails with ClassCastException if the id
        // is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static File[] segments() {
        // Segments live in external storage under yjxy/cache; listFiles returns null while that
        // folder does not exist yet.
        File[] files = new File(Environment.getExternalStorageDirectory(), "yjxy/cache").listFiles();
        if (files == null) return new File[0];
        // Sorting by path gives a stable order, so index n can be read as the n-th segment when
        // names sort in creation order.
        Arrays.sort(files);
        return files;
    }

    /** Records one segment: start, then wait until the recorder has written some of it. */
    static void recordSegment(Activity screen, int before) throws Exception {
        screen.findViewById(R.id.dialog_start).performClick();
        // Polls until exactly one more segment exists and the file at index before holds over 1000
        // bytes. Only then has the recorder written real audio rather than just creating the file.
        waitFor("segment " + (before + 1), () -> segments().length == before + 1 && segments()[before].length() > 1000);
    }

    /** The number of whole MPEG audio frames the bytes hold, back to back to the end, or -1. */
    static int mp3Frames(byte[] b) {
        // Bitrate tables in kbit/s indexed by the header's 4-bit bitrate field: v1 for version
        // index 3, v2 for the others. rates is indexed [version][2-bit sample-rate field].
        int[] v1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}, v2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int[][] rates = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};
        int frames = 0, at = 0;
        // Walks header to header: each pass reads the 4-byte header at at, jumps by the computed
        // frame length, and stops once fewer than 4 bytes remain.
        while (at + 4 <= b.length) {
            // A header needs 11 sync bits set and layer bits equal to 1. Any other value, for
            // example a tag or junk between frames, makes the whole buffer count as -1.
            if ((b[at] & 0xff) != 0xff || (b[at + 1] & 0xe0) != 0xe0 || (b[at + 1] >> 1 & 3) != 1) return -1;
            int version = b[at + 1] >> 3 & 3, rate = rates[version][b[at + 2] >> 2 & 3], pad = b[at + 2] >> 1 & 1;
            // Frame length is coefficient × kbit/s ÷ sample rate + padding, with integer division.
            // Example: version 3, bitrate field 9 (128), rate field 0 (44100), pad 0 gives 144000
            // × 128 / 44100 = 417 bytes.
            at += version == 3 ? 144000 * v1[b[at + 2] >> 4 & 15] / rate + pad : 72000 * v2[b[at + 2] >> 4 & 15] / rate + pad;
            frames++;
        }
        // The last frame must end exactly at the buffer's end. A truncated tail makes at overshoot
        // b.length and yields -1.
        return at == b.length ? frames : -1;
    }

    /** Taps the submit button and confirms on the mobile-network dialog. */
    static void submit(Activity screen) {
        screen.findViewById(R.id.finish).performClick();
        // The finish tap opens a confirmation dialog; clicking its content view is the confirm
        // that actually starts the upload.
        ShadowDialog.getLatestDialog().findViewById(R.id.content).performClick();
    }

    @Test
    public void recordsInSegmentsPlaysAndSubmitsAnMp3() throws Exception {
        SchoolServer server = login(PARENT);
        ActivityController<MainActivity> main = homeworkTab(1);
        // The list adapter reaching 3 entries is the signal that the homework rows have loaded
        // before a row is tapped.
        waitFor("two pages", () -> rows(main.get()).getAdapter().getCount() == 3);
        Intent intent = ParentHomeworkListTest.tap(main.get(), 0, 0);
        // The intent returned by tapping the first row is replayed into a fresh
        // Homework_UnfinishActivity, since Robolectric does not start activities on its own.
        Activity screen = Robolectric.buildActivity(Homework_UnfinishActivity.class, intent).setup().get();
        assertEquals("朗读课文", text(screen, R.id.home_body));
        assertEquals("2026-12-15 ", text(screen, R.id.home_time));

        // start, pause, resume, stop: two segments merged into one MP3
        recordSegment(screen, 0);
        screen.findViewById(R.id.dialog_pause).performClick();
        recordSegment(screen, 1);
        screen.findViewById(R.id.dialog_stop).performClick();
        assertEquals("作业录制成功", ShadowToast.getTextOfLatestToast());
        // Stop merges the segments into the first file of yjxy/audio. The segments themselves stay
        // in yjxy/cache.
        File[] merged = new File(Environment.getExternalStorageDirectory(), "yjxy/audio").listFiles();
        byte[] voice = Files.readAllBytes(merged[0].toPath());
        // The merge must keep every frame, so the merged file's frame count equals segment 0's
        // plus segment 1's. A -1 from any file would make the sums disagree.
        assertEquals(mp3Frames(Files.readAllBytes(segments()[0].toPath())) + mp3Frames(Files.readAllBytes(segments()[1].toPath())), mp3Frames(voice));

        // play, fast, seek, slow
        screen.findViewById(R.id.homework_play).performClick();
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.homework_stop_iv).getVisibility());
        screen.findViewById(R.id.homework_fast).performClick();
        // Fast moves playback 10 s forward, and the hh:mm:ss label reaches 00:00:10.
        waitFor("10 s on", () -> text(screen, R.id.seekbar_time).equals("00:00:10"));
        SeekBar bar = screen.findViewById(R.id.homework_seekbar);
        // Half of the bar's max over a 90 s source is 45 s. The seek only happens when the
        // listener's onStopTrackingTouch is called, so setProgress alone would not move the
        // player.
        bar.setProgress(bar.getMax() / 2);
        ((SeekBar.OnSeekBarChangeListener) screen).onStopTrackingTouch(bar);
        waitFor("half way", () -> text(screen, R.id.seekbar_time).equals("00:00:45"));
        screen.findViewById(R.id.homework_slow).performClick();
        // Slow moves 10 s back: 45 − 10 = 35 s, shown as 00:00:35.
        waitFor("10 s back", () -> text(screen, R.id.seekbar_time).equals("00:00:35"));
        screen.findViewById(R.id.homework_stop_iv).performClick();
        // play again resumes where it paused
        screen.findViewById(R.id.homework_play).performClick();
        // The screen's private player field is read by reflection. Idling the main looper lets the
        // resumed playback start before its position is checked against the 35 000 ms it was
        // paused at.
        android.media.MediaPlayer player = ReflectionHelpers.getField(screen, "player");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getCurrentPosition() >= 35000);
        screen.findViewById(R.id.homework_stop_iv).performClick();

        ((EditText) screen.findViewById(R.id.homework_parent_speak)).setText("读了两遍");
        submit(screen);
        waitFor("rank", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The alert's body shows the parent's rank among submitters; as the only submitter here it
        // is 1.
        assertEquals("1", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ann_body)).getText().toString());
        waitFor("closed", screen::isFinishing);
        JSONObject answer = item(server, "homeworkDone", "homeworkId", 3);
        assertEquals("读了两遍", answer.getString("content"));
        // useTime is 1.5, which is DURATION (90 000 ms) expressed in minutes.
        assertEquals("1.5", answer.getString("useTime"));
        // voiceKey is a full URL; stripping the files-host prefix gives the key under which the
        // server's file store holds the bytes, which must equal the merged MP3.
        assertArrayEquals(voice, server.files.files.get(answer.getString("voiceKey").substring("http://files.example/".length())));

        // Pausing and resuming the main screen makes it refetch the list, after which the first
        // homework of row 0 carries isfinish 1.
        main.pause().resume();
        waitFor("listed as done", () -> row(main.get(), 0).getHomeList().get(0).getIsfinish() == 1);
    }

    @Test
    public void submitNeedsARecordingACommentAndANetwork() throws Exception {
        SchoolServer server = login(PARENT);
        Activity screen = Robolectric.buildActivity(Homework_UnfinishActivity.class, opened(0, 0)).setup().get();
        screen.findViewById(R.id.dialog_stop).performClick();
        // Stop with nothing recorded only warns. Finish then refuses too, because no merged file
        // exists.
        assertEquals("您还没有录制音频！", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.finish).performClick();
        assertEquals("您还没有完成录音!", ShadowToast.getTextOfLatestToast());

        recordSegment(screen, 0);
        File audio = new File(Environment.getExternalStorageDirectory(), "yjxy/audio");
        // the voice folder gone from the device: nothing is merged, and the next stop merges
        assertTrue(audio.delete());
        // With yjxy/audio gone the merge fails and the device-error toast shows. Finish still sees
        // no recording, and after mkdirs a second stop merges the same segment.
        screen.findViewById(R.id.dialog_stop).performClick();
        assertEquals("设备录音功能异常！", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.finish).performClick();
        assertEquals("您还没有完成录音!", ShadowToast.getTextOfLatestToast());
        assertTrue(audio.mkdirs());
        screen.findViewById(R.id.dialog_stop).performClick();
        screen.findViewById(R.id.finish).performClick();
        // With a recording present, the next check is the parent's comment, which is still empty
        // here.
        assertEquals("对这次作业说点什么吧!", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.homework_parent_speak)).setText("读完了");
        // no upload token, then the recording gone from the device: each closes the dialog with a message
        server.stop();
        // With the server stopped, no upload token can be fetched. The submit dialog must close
        // and the upload-failed toast must show.
        submit(screen);
        Dialog submitting = ShadowDialog.getLatestDialog();
        waitFor("no token", () -> "上传失败".equals(ShadowToast.getTextOfLatestToast()) && !submitting.isShowing());
        server.start();
        // Deleting the merged file while the server is up makes the upload fail on the missing
        // file. The toast is reset first so the old failure text cannot satisfy the wait.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "yjxy/audio").listFiles()[0].delete());
        ShadowToast.reset();
        submit(screen);
        Dialog again = ShadowDialog.getLatestDialog();
        waitFor("refused file", () -> "上传失败".equals(ShadowToast.getTextOfLatestToast()) && !again.isShowing());

        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the finish tap is refused with a toast before any dialog opens.
        shadowOf(network).setActiveNetworkInfo(null);
        screen.findViewById(R.id.finish).performClick();
        assertEquals("当前网络不可用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playingAgainAndClosingWhilePlayingLeaveNoProgressTimerRunning() throws Exception {
        login(PARENT);
        // The same timer check runs on the new-answer screen and, further down, on the redo screen
        // opened from a finished answer's finish button.
        leaveNoProgressTimer(Robolectric.buildActivity(Homework_UnfinishActivity.class, opened(0, 0)).setup());
        Activity done = Robolectric.buildActivity(HomeworkFinishActivtity.class, opened(3, 1)).setup().get();
        waitFor("detail", () -> text(done, R.id.home_body).equals("背诵第六课第二段"));
        done.findViewById(R.id.finish).performClick();
        leaveNoProgressTimer(Robolectric.buildActivity(Homework_Unfinish_AgainActivity.class, shadowOf(done).getNextStartedActivity()).setup());
    }

    /** Records, plays, pauses and plays again, then closes while it plays; no progress timer is left. */
    static void leaveNoProgressTimer(ActivityController<? extends Activity> controller) throws Exception {
        Activity screen = controller.get();
        // Passing the current segment count lets this helper run after earlier recordings have
        // left files in yjxy/cache.
        recordSegment(screen, segments().length);
        screen.findViewById(R.id.dialog_stop).performClick();
        // Threads alive before playback are recorded so only threads started by playing count as
        // leftover timers.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        screen.findViewById(R.id.homework_play).performClick();
        screen.findViewById(R.id.homework_stop_iv).performClick();
        screen.findViewById(R.id.homework_play).performClick();
        // closed while it plays, with a progress tick already waiting on the main thread
        controller.pause().stop();
        // The wait of just over a second between stop and destroy lets a progress tick come due
        // while the screen is stopped but not yet destroyed.
        Thread.sleep(1100);
        controller.destroy();
        // java.util.Timer names its threads Timer-N. Any such thread that is new since the
        // snapshot and still alive means a progress timer survived destroy.
        waitFor("timers ended", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("Timer-")));
    }

    static boolean playing(Activity screen, String field) {
        // The player field is read by reflection; a null player counts as not playing.
        android.media.MediaPlayer player = ReflectionHelpers.getField(screen, field);
        return player != null && player.isPlaying();
    }

    @Test
    public void finishedVoiceShowsItsGradePlaysAndIsCollected() throws Exception {
        SchoolServer server = login(PARENT);
        Intent intent = opened(3, 0);
        Activity done = Robolectric.buildActivity(HomeworkFinishActivtity.class, intent).setup().get();
        waitFor("detail", () -> text(done, R.id.home_body).equals("朗读第六课"));
        // The finished answer shows the stored time in minutes, the parent's and teacher's
        // comments, and a grade image. It hides the no-comment note and the finish button, and 90
        // s is shown as 01:30.
        assertEquals("用时：1.0分钟", text(done, R.id.home_usetime));
        assertEquals("读得很流利", text(done, R.id.speak));
        assertEquals("读得有感情", text(done, R.id.homework_teacher_speak));
        assertEquals(View.GONE, done.findViewById(R.id.homework_teacher_nospeak).getVisibility());
        assertEquals(View.VISIBLE, done.findViewById(R.id.score_image).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.finish).getVisibility());
        assertEquals("01:30", text(done, R.id.all_time));

        // play, 10 s on, pause, resume where it paused, 10 s on again
        done.findViewById(R.id.homework_play).performClick();
        waitFor("playing", () -> playing(done, "mediaPlayer"));
        done.findViewById(R.id.homework_fast).performClick();
        // This screen's time label is mm:ss, unlike the hh:mm:ss label of the recording screens.
        waitFor("10 s on", () -> text(done, R.id.seekbar_time).equals("00:10"));
        done.findViewById(R.id.homework_stop_iv).performClick();
        assertEquals(View.VISIBLE, done.findViewById(R.id.homework_play).getVisibility());
        done.findViewById(R.id.homework_play).performClick();
        // Idling after play again lets playback resume from the paused 10 s, so one more fast
        // lands on 00:20 rather than 00:10.
        shadowOf(Looper.getMainLooper()).idle();
        done.findViewById(R.id.homework_fast).performClick();
        waitFor("20 s on", () -> text(done, R.id.seekbar_time).equals("00:20"));

        TextView collect = done.findViewById(R.id.collect_tv);
        collect.performClick();
        waitFor("collected", () -> collect.getText().toString().equals("已收藏"));
        // Collecting creates a collections entry keyed by noticeId for this parent. noticeType 2
        // is what the voice answer sends, while the written answer in ParentHomeworkWrittenTest
        // sends 0.
        JSONObject collection = item(server, "collections", "noticeId", 1401);
        assertEquals(PARENT, collection.getInt("userId"));
        assertEquals(2, collection.getInt("noticeType"));
        collect.performClick();
        waitFor("uncollected", () -> collect.getText().toString().equals("收藏"));
        // A second tap removes the entry; item returns null when nothing matches.
        assertEquals(null, item(server, "collections", "noticeId", 1401));

        done.findViewById(R.id.home_another).performClick();
        Intent another = shadowOf(done).getNextStartedActivity();
        // The home_another button opens TeacherHomeCountActivity for the same homework id, 1401.
        assertEquals(com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherHomeCountActivity.class.getName(), another.getComponent().getClassName());
        assertEquals(1401, another.getIntExtra("id", 0));
    }

    @Test
    public void redoPlaysTheOldVoiceUntilANewOneIsRecordedAndResubmits() throws Exception {
        SchoolServer server = login(PARENT);
        Activity done = Robolectric.buildActivity(HomeworkFinishActivtity.class, opened(3, 1)).setup().get();
        waitFor("detail", () -> text(done, R.id.home_body).equals("背诵第六课第二段"));
        // This finished answer has no grade image, and its finish button opens the redo screen.
        assertEquals(View.GONE, done.findViewById(R.id.score_image).getVisibility());
        done.findViewById(R.id.finish).performClick();
        Intent redoIntent = shadowOf(done).getNextStartedActivity();
        Activity redo = Robolectric.buildActivity(Homework_Unfinish_AgainActivity.class, redoIntent).setup().get();
        assertEquals("背了三遍", ((EditText) redo.findViewById(R.id.homework_parent_speak)).getText().toString());
        // The redo screen starts from the stored answer: the old comment is in the editor and the
        // old voice's 90 s shows as 00:01:30.
        assertEquals("00:01:30", text(redo, R.id.all_time));

        redo.findViewById(R.id.homework_play).performClick();
        waitFor("old voice playing", () -> playing(redo, "mediaPlayer"));
        MediaPlayerController old = ReflectionHelpers.getField(redo, "player");
        // Before a new recording exists, play streams the old voice from the server. The data
        // source sits on the mediaPlayer inside the MediaPlayerController kept in the player
        // field.
        assertEquals(DataSource.toDataSource("http://files.example/seed-voice-1.mp3"), shadowOf(old.mediaPlayer).getDataSource());
        redo.findViewById(R.id.homework_stop_iv).performClick();

        recordSegment(redo, 0);
        File audio = new File(Environment.getExternalStorageDirectory(), "yjxy/audio");
        // The same failed merge as on the new-answer screen: the device-error toast shows and the
        // second stop, after mkdirs, merges.
        assertTrue(audio.delete());
        redo.findViewById(R.id.dialog_stop).performClick();
        assertEquals("设备录音功能异常！", ShadowToast.getTextOfLatestToast());
        assertTrue(audio.mkdirs());
        redo.findViewById(R.id.dialog_stop).performClick();
        redo.findViewById(R.id.homework_play).performClick();
        File voice = new File(Environment.getExternalStorageDirectory(), "yjxy/audio").listFiles()[0];
        android.media.MediaPlayer now = ReflectionHelpers.getField(redo, "mediaPlayer");
        // Once a local file exists, play uses it, through the activity's own mediaPlayer field
        // rather than the controller.
        assertEquals(DataSource.toDataSource(voice.getPath()), shadowOf(now).getDataSource());
        redo.findViewById(R.id.homework_stop_iv).performClick();

        ((EditText) redo.findViewById(R.id.homework_parent_speak)).setText("又背了一遍");
        // no upload token, then the recording gone from the device: each closes the dialog with a message
        server.stop();
        submit(redo);
        Dialog submitting = ShadowDialog.getLatestDialog();
        waitFor("no token", () -> "上传失败".equals(ShadowToast.getTextOfLatestToast()) && !submitting.isShowing());
        server.start();
        // Renaming the voice away, rather than deleting it, makes the upload fail on a missing
        // file. The rename back lets the third submit succeed with the same bytes.
        File kept = new File(voice + ".kept");
        assertTrue(voice.renameTo(kept));
        ShadowToast.reset();
        submit(redo);
        Dialog again = ShadowDialog.getLatestDialog();
        waitFor("refused file", () -> "上传失败".equals(ShadowToast.getTextOfLatestToast()) && !again.isShowing());
        assertTrue(kept.renameTo(voice));
        submit(redo);
        waitFor("closed", redo::isFinishing);
        // The redo screen finishes with RESULT_OK, which the finished-answer screen uses to
        // reload.
        assertEquals(Activity.RESULT_OK, shadowOf(redo).getResultCode());
        JSONObject answer = item(server, "homeworkDone", "homeworkId", 1403);
        // 21 is the length of the files-host prefix, so the remainder is the store key of the
        // uploaded bytes.
        assertArrayEquals(Files.readAllBytes(voice.toPath()), server.files.files.get(answer.getString("voiceKey").substring(21)));

        // Delivering the redo's result to the finished screen makes it reload. It then shows the
        // new comment and the no-teacher-comment note, because the resubmitted answer has no
        // teacher comment yet.
        shadowOf(done).receiveResult(redoIntent, Activity.RESULT_OK, null);
        waitFor("reloaded", () -> text(done, R.id.speak).equals("又背了一遍"));
        assertEquals(View.VISIBLE, done.findViewById(R.id.homework_teacher_nospeak).getVisibility());
    }

    @Test
    public void olderReadAloudScreenRecordsMergesAndMarksTheHomeworkDone() throws Exception {
        SchoolServer server = login(PARENT);
        // nothing starts this screen: it opens by its Intent
        Activity read = Robolectric.buildActivity(Homework_Read_Activity.class, new Intent().putExtra("homeId", 2)).setup().get();
        read.findViewById(R.id.homework_start).performClick();
        assertEquals(View.VISIBLE, read.findViewById(R.id.homework_stop).getVisibility());
        // The elapsed label is mm:ss and reaches 00:01 after one second of recording.
        waitFor("a second", () -> text(read, R.id.homework_time).equals("00:01"));
        read.findViewById(R.id.homework_upload).performClick();
        assertEquals(View.VISIBLE, read.findViewById(R.id.homework_start).getVisibility());
        // Upload stops recording and merges into a single .acc file at the root of external
        // storage. No yjxy*.mp3 file appears there.
        File[] merged = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".acc"));
        assertEquals(1, merged.length);
        assertEquals(0, Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("yjxy") && name.endsWith("mp3")).length);

        read.findViewById(R.id.finish).performClick();
        // Any exception from item is treated as not done yet, so waitFor keeps polling until the
        // homeworkDone entry appears.
        waitFor("done", () -> {
            try {
                return item(server, "homeworkDone", "homeworkId", 2) != null;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
