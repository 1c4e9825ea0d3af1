/*
 * Covers the teacher's grading screens reached from the count screen's finished list: voice
 * answers played through ShadowMediaPlayer, written answers with pictures, the comment screen that
 * returns text and keeps templates, and answers shared to the class ring. Each test logs in,
 * builds the count screen through TeacherHomeworkListTest.countScreen, clicks a finished row, and
 * builds whatever screen that click started from the recorded intent, since Robolectric records
 * the intent without launching it. What the screens sent is then checked in the server's JSON
 * lists through Teacher.item. Paging moves between a screen class and its copy twin, each started
 * with a "current" index.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherHomeworkListTest.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherHomeworkListTest.countScreen;
import static com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherHomeworkListTest.finishedList;
import static com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherHomeworkListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyTool.DatabaseHelper;
import com.gartebex.parent.jtjy_app_parent.ParentHomeworkWrittenTest;
import com.gartebex.parent.jtjy_app_parent.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import schoolserver.SchoolServer;

/** Grading a voice or written answer, the comment screen, and the answers shared to the class ring. */
@RunWith(RobolectricTestRunner.class)
public class TeacherHomeworkGradingTest {

    /** The grading screen a finished row of this homework opens. */
    @SuppressWarnings("unchecked")
    static Activity grading(String subject, int row) throws Exception {
        FragmentActivity count = countScreen(subject);
        ListView finished = finishedList(count);
        // The row view is built from the adapter and clicked; the screen it requests is taken from
        // the count activity's shadow and built from that same intent.
        finished.getAdapter().getView(row, null, finished).performClick();
        return open(shadowOf(count).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        // The class is loaded by name from the intent's component, so any screen a click starts
        // can be built with its extras; the cast is unchecked.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static void mediaInfo() {
        // Every media source reports a 65000 ms length and no preparation delay, so playback can
        // be prepared under Robolectric and the voice screens show 65 s as "01:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    @Test
    public void voiceAnswerPlaysIsGradedWithACommentAndPagesToTheNextStudent() throws Exception {
        SchoolServer server = login(TEACHER);
        mediaInfo();
        Activity read = grading("朗读第六课", 0);
        waitFor("answer", () -> text(read, R.id.student_name).equals("吴小雨"));
        assertEquals("朗读第六课", text(read, R.id.home_body));
        assertEquals("用时：8分钟", text(read, R.id.home_usetime));
        assertEquals("读得很流利", text(read, R.id.speak));
        assertEquals("01:05", text(read, R.id.all_time));
        // The voice homework has two finished answers, so the first one is page 1 of 2.
        assertEquals("当前第1页，共2页", text(read, R.id.pager_id));
        assertEquals(View.VISIBLE, visibility(read, R.id.speak_noword));

        read.findViewById(R.id.homework_play).performClick();
        // Pressing play swaps the play button for the stop icon.
        assertEquals(View.VISIBLE, visibility(read, R.id.homework_stop_iv));
        // Stop is pressed again on each poll until the play button shows once more.
        waitFor("playing, then paused", () -> {
            read.findViewById(R.id.homework_stop_iv).performClick();
            return visibility(read, R.id.homework_play) == View.VISIBLE;
        });
        // On the first page, "last" only shows a toast.
        read.findViewById(R.id.last).performClick();
        assertEquals("当前已经是第一页", ShadowToast.getTextOfLatestToast());
        View collect = read.findViewById(R.id.collect_image);
        collect.performClick();
        // The selected state changes asynchronously, so it is polled after each tap.
        waitFor("collected", collect::isSelected);
        // A collection made from this voice grading screen is stored with noticeType 2 under the
        // answer id 1700; taking it back removes the entry, so item returns null.
        assertEquals(2, item(server, "collections", "noticeId", 1700).getInt("noticeType"));
        collect.performClick();
        waitFor("uncollected", () -> !collect.isSelected());
        assertEquals(null, item(server, "collections", "noticeId", 1700));

        // a grade tapped twice is taken back, and a missing grade is refused
        read.findViewById(R.id.home_score_a).performClick();
        read.findViewById(R.id.home_score_a).performClick();
        read.findViewById(R.id.finish).performClick();
        assertEquals("作业评分不能为空！", ShadowToast.getTextOfLatestToast());
        read.findViewById(R.id.home_score_ajia).performClick();
        // The comment screen is started for a result; the "data" extra it returns fills
        // speak_word.
        read.findViewById(R.id.to_evalaute).performClick();
        ShadowActivity.IntentForResult comment = shadowOf(read).getNextStartedActivityForResult();
        assertEquals(TeacherHomeEvalateActivity.class.getName(), comment.intent.getComponent().getClassName());
        shadowOf(read).receiveResult(comment.intent, Activity.RESULT_OK, new Intent().putExtra("data", "声音洪亮，很有感情"));
        assertEquals("声音洪亮，很有感情", text(read, R.id.speak_word));
        // Finishing sends the A+ grade with the returned comment; the server entry and the score
        // image are polled together.
        read.findViewById(R.id.finish).performClick();
        JSONObject answer = item(server, "homeworkDone", "id", 1700);
        waitFor("graded", () -> answer.optInt("readOver") == 1 && read.findViewById(R.id.score_image).getVisibility() == View.VISIBLE);
        assertEquals("A+", answer.getString("score"));
        assertEquals("声音洪亮，很有感情", answer.getString("teaComment"));
        // Once graded, the grade picker is hidden.
        assertEquals(View.GONE, visibility(read, R.id.home_score));

        // "next" starts the copy twin class with current 1 and finishes this screen; from the
        // twin, "last" starts the original class again with current 0.
        read.findViewById(R.id.next).performClick();
        Intent next = shadowOf(read).getNextStartedActivity();
        assertEquals(copyTeacherReadHomeworkEvaluateActivtity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("current", 0));
        assertTrue(read.isFinishing());
        Activity twin = open(next);
        waitFor("next answer", () -> text(twin, R.id.student_name).equals("郑小东"));
        assertEquals("当前第2页，共2页", text(twin, R.id.pager_id));
        // The second answer was graded before, so it opens with its comment and score image shown.
        assertEquals("声音洪亮", text(twin, R.id.speak_word));
        assertEquals(View.VISIBLE, visibility(twin, R.id.score_image));
        twin.findViewById(R.id.next).performClick();
        // On the last page, "next" only shows a toast.
        assertEquals("当前已经是最后一页", ShadowToast.getTextOfLatestToast());
        twin.findViewById(R.id.last).performClick();
        Intent back = shadowOf(twin).getNextStartedActivity();
        assertEquals(TeacherReadHomeworkEvaluateActivtity.class.getName(), back.getComponent().getClassName());
        assertEquals(0, back.getIntExtra("current", 1));
    }

    @Test
    public void refusedGradeShowsTheServersMessageAndClosesTheTip() throws Exception {
        SchoolServer server = login(TEACHER);
        mediaInfo();
        Activity read = grading("朗读第六课", 0);
        waitFor("answer", () -> text(read, R.id.student_name).equals("吴小雨"));
        JSONArray answers = server.list("homeworkDone"); // the answer is withdrawn meanwhile
        // Walking backwards keeps a removal from shifting the element that would be checked next.
        for (int i = answers.length() - 1; i >= 0; i--) if (answers.getJSONObject(i).getInt("id") == 1700) answers.remove(i);
        read.findViewById(R.id.home_score_a).performClick();
        read.findViewById(R.id.finish).performClick();
        // The tip dialog is taken right after finish is pressed, so its closing can be checked
        // once the refusal arrives.
        Dialog tip = ShadowDialog.getLatestDialog();
        // The message the server returns for the missing answer is shown as the toast.
        waitFor("refusal", () -> "不存在".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("tip closed", () -> !tip.isShowing());
    }

    /**
     * The host's gallery: Robolectric's MediaStore cannot decode a saved picture (ImageDecoder is native),
     * so the insert keeps the path it was given.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class GalleryShadow {
        /**
         * The path given to the last insertImage call; it is static, so a test reads it straight
         * after the save.
         */
        static String inserted;

        @Implementation
        protected static String insertImage(ContentResolver resolver, String imagePath, String name, String description) {
            inserted = imagePath;
            // A fixed content URI is returned in place of a real insert.
            return "content://media/external/images/media/1";
        }
    }

    @Test
    @Config(shadows = GalleryShadow.class)
    public void writtenAnswerShowsAndSavesPicturesAndIsGradedWithATemplateOrTheTypedComment() throws Exception {
        SchoolServer server = login(TEACHER);
        // A template is saved in the database first, so the quick-comment list has a row to tap.
        TeacherHomeEvalateActivity.saveHistory(new DatabaseHelper(RuntimeEnvironment.getApplication()), "书写工整");
        Activity copy = grading("看图写话", 0);
        waitFor("answer", () -> text(copy, R.id.student_name).equals("吴小雨"));
        assertEquals("孩子自己写的", text(copy, R.id.speak));
        assertEquals("用时：20分钟", text(copy, R.id.home_usetime));
        GridView pictures = copy.findViewById(R.id.finish_picture);
        assertEquals(2, pictures.getAdapter().getCount());

        ParentHomeworkWrittenTest.savePicture(pictures);
        // The saved picture file must exist and hold data.
        assertTrue(new File(GalleryShadow.inserted).length() > 0);

        // evaluate_fast shows the template list.
        copy.findViewById(R.id.evaluate_fast).performClick();
        ListView templates = copy.findViewById(R.id.evaluate_lv);
        assertEquals(View.VISIBLE, templates.getVisibility());
        TextView template = templates.getAdapter().getView(0, null, templates).findViewById(R.id.modul_name);
        template.performClick();
        // Tapping the same template twice still leaves the text once in the comment box.
        template.performClick();
        assertEquals("书写工整", text(copy, R.id.evaluate_et));
        copy.findViewById(R.id.home_score_a).performClick();
        copy.findViewById(R.id.finish).performClick();
        waitFor("graded", () -> "评论成功！".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject answer = item(server, "homeworkDone", "id", 1702);
        assertEquals("A", answer.getString("score"));
        assertEquals("书写工整", answer.getString("teaComment"));
        assertEquals(1, answer.getInt("readOver"));
        copy.findViewById(R.id.collect_image).performClick();
        waitFor("collected", () -> copy.findViewById(R.id.collect_image).isSelected());
        // A collection made from the written grading screen gets noticeType 0, where the voice
        // screen gave 2.
        assertEquals(0, item(server, "collections", "noticeId", 1702).getInt("noticeType"));

        // the next student opens in the twin, which sends the comment typed there
        copy.findViewById(R.id.next).performClick();
        Intent next = shadowOf(copy).getNextStartedActivity();
        assertEquals(copyTeacherCopyHomeworkEvaluateActivtity.class.getName(), next.getComponent().getClassName());
        Activity twin = open(next);
        EditText typed = twin.findViewById(R.id.evaluate_et);
        // The twin fills the comment box with the next answer's stored comment, which shows it has
        // loaded.
        waitFor("next answer", () -> typed.getText().toString().equals("写得很好"));
        assertEquals(View.VISIBLE, visibility(twin, R.id.score_image));
        typed.setText("继续加油");
        twin.findViewById(R.id.finish).performClick();
        JSONObject graded = item(server, "homeworkDone", "id", 1703);
        // The twin sends the comment typed there; the grade stays A+.
        waitFor("comment sent", () -> "继续加油".equals(graded.optString("teaComment")));
        assertEquals("A+", graded.getString("score"));
        twin.findViewById(R.id.last).performClick();
        Intent back = shadowOf(twin).getNextStartedActivity();
        // Going back from the twin starts the original written grading class with current 0.
        assertEquals(TeacherCopyHomeworkEvaluateActivtity.class.getName(), back.getComponent().getClassName());
        assertEquals(0, back.getIntExtra("current", 1));
    }

    /** Shares the answer on this grading screen, then opens it from the class ring's post. */
    private static Activity shareAndOpen(SchoolServer server, Activity grading, int homeworkId) throws Exception {
        // Share opens a dialog whose toshare button confirms; on success the grading screen
        // finishes.
        grading.findViewById(R.id.share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.toshare).performClick();
        waitFor("shared", grading::isFinishing);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // The post is stored in "moments" under the homework id, with the student and class ids of
        // the shared answer.
        JSONObject post = item(server, "moments", "homeworkId", homeworkId);
        assertEquals(1701, post.getInt("studentId"));
        assertEquals(1700, post.getInt("classId"));

        // The class ring is opened for class 1700, as its "id" extra.
        Activity ring = Robolectric.buildActivity(TeacherClassRoundActivity.class, new Intent().putExtra("id", 1700)).setup().get();
        ListView posts = ring.findViewById(R.id.pullListView);
        waitFor("the post", () -> posts.getAdapter().getCount() > 0);
        View row = posts.getAdapter().getView(0, null, posts);
        // The post text names the student and the course.
        assertEquals("分享了郑小东的语文作业", ((TextView) row.findViewById(R.id.share_word)).getText().toString());
        row.findViewById(R.id.share_ll).performClick();
        Activity shared = open(shadowOf(ring).getNextStartedActivity());
        waitFor("the answer", () -> text(shared, R.id.student_name).equals("郑小东"));
        // Opened from the ring, the answer shows no sharing, paging or grading controls, only the
        // score image.
        for (int id : new int[]{R.id.share, R.id.last, R.id.next, R.id.pager_id, R.id.to_evaluate_ll, R.id.finish}) {
            assertEquals(View.GONE, visibility(shared, id));
        }
        assertEquals(View.VISIBLE, visibility(shared, R.id.score_image));
        return shared;
    }

    @Test
    public void answersSharedToTheClassRingOpenViewOnlyAndCanBeCollected() throws Exception {
        SchoolServer server = login(TEACHER);
        mediaInfo();
        // Row 1 is the second finished answer, which is already graded.
        Activity read = grading("朗读第六课", 1);
        waitFor("answer", () -> text(read, R.id.student_name).equals("郑小东"));
        Activity voice = shareAndOpen(server, read, 1700);
        // A shared voice answer opens in TeacherShareReadHomeworkActivtity.
        assertEquals(TeacherShareReadHomeworkActivtity.class, voice.getClass());
        assertEquals("声音洪亮", text(voice, R.id.speak_word));
        assertEquals("01:05", text(voice, R.id.all_time));
        View collect = voice.findViewById(R.id.collect_image);
        collect.performClick();
        waitFor("collected", collect::isSelected);
        // Collecting from the shared voice screen stores type 1.
        assertEquals(1, item(server, "collections", "noticeId", 1700).getInt("type"));

        // A second count screen and grading screen are built in the same test for the written
        // homework.
        Activity copy = grading("看图写话", 1);
        waitFor("answer", () -> text(copy, R.id.student_name).equals("郑小东"));
        Activity written = shareAndOpen(server, copy, 1701);
        assertEquals(TeacherShareCopyHomeworkActivtity.class, written.getClass());
        assertEquals("写得很好", text(written, R.id.speak_word));
        // The shared written answer shows one picture.
        assertEquals(1, ((GridView) written.findViewById(R.id.finish_picture)).getAdapter().getCount());
        written.findViewById(R.id.collect_image).performClick();
        waitFor("collected", () -> written.findViewById(R.id.collect_image).isSelected());
        assertEquals(0, item(server, "collections", "noticeId", 1701).getInt("noticeType"));
    }

    @Test
    public void sharedVoiceAnswerPlaysOnFromWhereItWasPaused() throws Exception {
        SchoolServer server = login(TEACHER);
        mediaInfo();
        Activity read = grading("朗读第六课", 1);
        waitFor("answer", () -> text(read, R.id.student_name).equals("郑小东"));
        Activity voice = shareAndOpen(server, read, 1700);
        voice.findViewById(R.id.homework_play).performClick();
        SeekBar bar = voice.findViewById(R.id.homework_seekbar);
        waitFor("playing", () -> {
            // The main looper is moved on in 100 ms steps so the seekbar's progress updates get to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return bar.getProgress() > 0;
        });
        voice.findViewById(R.id.homework_stop_iv).performClick();
        TextView time = voice.findViewById(R.id.seekbar_time);
        // The time label is cleared, so the poll below only passes once a new value is written
        // after play is pressed again.
        time.setText("");
        voice.findViewById(R.id.homework_play).performClick();
        waitFor("the time", () -> time.length() > 0);
        // A time other than "00:00" shows the playback went on from where it was paused.
        assertFalse(time.getText().toString().equals("00:00"));
    }

    @Test
    public void commentScreenRefusesEmptyAndEmojiKeepsTemplatesAndReturnsTheText() throws Exception {
        login(TEACHER);
        mediaInfo();
        Activity read = grading("朗读第六课", 0);
        read.findViewById(R.id.to_evaluate_ll).performClick();
        // The start intent is kept so the comment screen can be opened a second time with the same
        // extras.
        Intent start = shadowOf(read).getNextStartedActivity();
        Activity comment = open(start);
        EditText edit = comment.findViewById(R.id.evaluate_et);
        // With no templates saved yet, the template list is hidden.
        assertEquals(View.GONE, visibility(comment, R.id.listview));
        comment.findViewById(R.id.to_evalaute).performClick();
        // An empty comment is refused with a toast.
        assertEquals("评论内容不完整", ShadowToast.getTextOfLatestToast());

        edit.setText("读得很有感情");
        // Inserting a surrogate pair at the cursor is refused with a toast, and the text is left
        // as it was.
        edit.getText().insert(edit.getSelectionEnd(), "\uD83D\uDE00");
        assertEquals("暂不支持表情符号输入", ShadowToast.getTextOfLatestToast());
        assertEquals("读得很有感情", edit.getText().toString());
        comment.findViewById(R.id.to_evalaute).performClick();
        // An accepted comment finishes the screen with RESULT_OK and returns the text in "data".
        assertTrue(comment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
        assertEquals("读得很有感情", shadowOf(comment).getResultIntent().getStringExtra("data"));

        // the text was kept as a template: the next opening lists it, a tap adds it, delete removes it
        Activity again = open(start);
        ListView templates = again.findViewById(R.id.listview);
        assertEquals(View.VISIBLE, templates.getVisibility());
        View row = templates.getAdapter().getView(0, null, templates);
        ((EditText) again.findViewById(R.id.evaluate_et)).setText("很好");
        row.findViewById(R.id.modul_name).performClick();
        assertEquals("很好,读得很有感情", text(again, R.id.evaluate_et));
        row.findViewById(R.id.modul_delete).performClick();
        // Deleting the only template hides the list and removes the template from the database.
        assertEquals(View.GONE, templates.getVisibility());
        List<String> kept = TeacherHomeEvalateActivity.loadHistory(new DatabaseHelper(again));
        assertFalse(kept.contains("读得很有感情"));
    }
}
