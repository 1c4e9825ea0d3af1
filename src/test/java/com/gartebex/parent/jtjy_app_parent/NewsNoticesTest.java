/*
 * Robolectric tests of the news tab's notice screens: system notices, school announcements with
 * pictures and an attachment, class notices with voice, homework notices, and list failures. The
 * package-level helpers text, row, open and pagedTwice are shared with NewsEvaluationsTest. open
 * builds a screen while holding the server's monitor, so it gets its first layout before answers
 * arrive, and pagedTwice checks that paging restarts after a refresh. Clicks on rows, buttons and
 * dialogs are checked through the intents Robolectric records, the toasts shown, and the entries
 * the server stores.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.pullDown;
import static com.gartebex.parent.jtjy_app_parent.Teacher.pullUp;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyView.ImageShowView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherHomeworkGradingTest;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherReadUnReadListActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherSchoolAnnounceReadUnReadListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import schoolserver.SchoolServer;

/** The news tab's notices: system notices, school announcements and their attachment, class notices. */
@RunWith(RobolectricTestRunner.class)
public class NewsNoticesTest {
    /**
     * User id of the parent account; user TEACHER is used for the screens that show readers.
     */
    private static final int PARENT = 2;

    static String text(View view, int id) {
        // Casts to TextView, so the id must name a text view in that layout.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static View row(ListView list, int position) {
        // Builds a fresh row from the adapter with no view to reuse, so it reflects the adapter's
        // data at the time of the call, not what is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens the screen as the news tab does; the server answers only after its first layout. */
    static <T extends Activity> T open(SchoolServer server, Class<T> screen) {
        // While this thread holds the server's monitor, any server code synchronized on the same
        // object waits, until setup and the 100 ms of main-looper time below are done.
        synchronized (server) {
            T activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
            // Runs main-looper tasks due within the next 100 ms, so the first layout completes
            // before the lock is released.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return activity;
        }
    }

    @Test
    public void systemNoticesOpenTheirScreenByType() throws Exception {
        SchoolServer server = login(PARENT);
        Activity screen = open(server, New_system_reportActivity.class);
        ListView rows = screen.findViewById(R.id.activity_news_item_ll);
        waitFor("notices", () -> rows.getAdapter().getCount() == 3);
        Class<?>[] opens = {SmailClassItemActivity.class, SyclClassItemActivity.class, FoundItemActivity.class};
        // getNextStartedActivity removes the intent it returns, so each pass sees only the screen
        // opened by its own click.
        for (int i = 0; i < 3; i++) {
            View row = row(rows, i);
            assertEquals("系统通知", text(row, R.id.news_item_trends_item_tital));
            row.performClick();
            Intent next = shadowOf(screen).getNextStartedActivity();
            // The three seeded notices differ in type and each type opens a different screen, all
            // for item id 1.
            assertEquals(opens[i].getName(), next.getComponent().getClassName());
            assertEquals(1, next.getIntExtra("id", 0));
        }
        assertEquals("新微课：两位数乘法", text(row(rows, 0), R.id.news_item_trends_item_body));
    }

    /** The screen's list after its first page, the second, a refresh and the second again (6 and 7 rows). */
    static ListView pagedTwice(Activity screen) throws InterruptedException {
        ListView rows = screen.findViewById(R.id.activity_news_item_ll);
        PullToRefreshLayout pull = screen.findViewById(R.id.pullToRefreshLayout);
        // Pages hold 6 rows and the seed data has 7, so the second page adds 1.
        waitFor("first page", () -> rows.getAdapter().getCount() == 6);
        pullUp(pull);
        waitFor("second page", () -> rows.getAdapter().getCount() == 7);
        // A pull-down reloads page 1 only; if it did not reset the page counter, the next pull-up
        // would ask for page 3 and the count would stay at 6 instead of reaching 7.
        pullDown(pull);
        waitFor("refreshed", () -> rows.getAdapter().getCount() == 6);
        pullUp(pull);
        waitFor("second page again", () -> rows.getAdapter().getCount() == 7);
        return rows;
    }

    @Test
    @Config(shadows = TeacherHomeworkGradingTest.GalleryShadow.class)
    public void schoolAnnouncementsPageWithPicturesAttachmentAndReaders() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity screen = open(server, New_school_announceActivity.class);
        ListView rows = pagedTwice(screen);

        View newest = row(rows, 0);
        assertEquals("家长会通知", text(newest, R.id.news_item_trends_item_tital));
        assertEquals("各位家长：家长会通知，请留意。", text(newest, R.id.news_item_trends_item_body).trim());
        assertEquals("教务处", text(newest, R.id.sender));
        assertEquals("家长会议程.txt", text(newest, R.id.fujian_content));
        newest.findViewById(R.id.fujian).performClick();
        // The attachment click passes the attachment's name as "url" to the screen it starts.
        assertEquals("家长会议程.txt", shadowOf(screen).getNextStartedActivity().getStringExtra("url"));

        GridView pictures = newest.findViewById(R.id.gridview);
        assertEquals(2, pictures.getAdapter().getCount());
        // Clicking the second picture opens a viewer dialog positioned on index 1.
        pictures.getAdapter().getView(1, null, pictures).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        ImageShowView pager = viewer.findViewById(R.id.cycleView);
        assertEquals(1, pager.getCurrentUrl());
        // Idles the main looper so the viewer lays out its image views before one is found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        pager.findViewWithTag("http://files.example/seed-note-2.png").performLongClick();
        // A long click opens a second dialog whose save button stores the picture and shows the
        // saved toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        assertEquals("图片保存成功！", ShadowToast.getTextOfLatestToast());

        // The read/unread link is shown for a teacher's view of the announcement.
        assertEquals(View.VISIBLE, newest.findViewById(R.id.read_unread).getVisibility());
        newest.findViewById(R.id.isread).performClick();
        Intent readers = shadowOf(screen).getNextStartedActivity();
        assertEquals(TeacherSchoolAnnounceReadUnReadListActivity.class.getName(), readers.getComponent().getClassName());
        assertEquals(1, readers.getIntExtra("type", 0));
        assertEquals(1216, readers.getIntExtra("noticeId", 0));
        // Opening the list recorded the teacher as the first reader of announcement 1216.
        assertEquals(TEACHER, item(server, "notices", "id", 1216).getJSONArray("readers").getInt(0));
    }

    @Test
    public void attachmentDownloadsOpensAndDeletes() throws Exception {
        login(TEACHER);
        // With external storage reported as mounted the download can write its file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without this mapping the view intent would have no "text/plain" type for the .txt file.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        Activity screen = Robolectric.buildActivity(SchoolAnnounceTextUploadActivity.class,
                new Intent().putExtra("url", "家长会议程.txt")).setup().get();
        assertEquals("家长会议程.txt", text(screen.getWindow().getDecorView(), R.id.fujian_name));
        View open = screen.findViewById(R.id.fujian_open);
        // The file-size view starts the download; the open button becomes visible when it
        // finishes.
        screen.findViewById(R.id.fujian_filesize).performClick();
        waitFor("download", open::isShown);
        // The download lands under the external storage directory in yjxy/ebook, named after the
        // attachment.
        File file = new File(Environment.getExternalStorageDirectory(), "yjxy/ebook/家长会议程.txt");
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("家长会议程"));
        assertEquals("下载完成！", ShadowToast.getTextOfLatestToast());

        open.performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());

        // Deleting removes the file and swaps the buttons back, showing the size view and hiding
        // open.
        screen.findViewById(R.id.fujian_delect).performClick();
        assertFalse(file.exists());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fujian_filesize).getVisibility());
        assertEquals(View.GONE, open.getVisibility());
    }

    @Test
    public void classNoticesPagePlayVoiceAndLinkTheSenderToReaders() throws Exception {
        SchoolServer server = login(TEACHER);
        MediaPlayer[] players = new MediaPlayer[1];
        // Robolectric creates the player inside the app; the listener captures it so its state can
        // be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0] = player);
        String voice = "http://files.example/class-notice-1209.mp3";
        // a slow network: the voice takes 3 s to load
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(2000, 3000));
        Activity screen = open(server, New_class_reportActivity.class);
        ListView rows = screen.findViewById(R.id.activity_news_item_ll);
        // Class notices page 8 rows, and the seed data has 9.
        waitFor("first page", () -> rows.getAdapter().getCount() == 8);
        pullUp(screen.findViewById(R.id.pullToRefreshLayout));
        waitFor("second page", () -> rows.getAdapter().getCount() == 9);

        View spoken = row(rows, 0), written = row(rows, 1);
        assertEquals("来自：李老师老师", text(written, R.id.news_item_trends_item_come));
        assertEquals("请检查孩子的作业本", text(written, R.id.news_item_trends_item_body));
        assertEquals(View.GONE, written.findViewById(R.id.recover_ll).getVisibility());
        // Row 0 is a voice notice: its text body is hidden and its voice control is used instead,
        // while the written notice in row 1 hides the voice control.
        assertEquals(View.GONE, spoken.findViewById(R.id.news_item_trends_item_body).getVisibility());
        spoken.findViewById(R.id.recover_ll).performClick();
        // Right after the click the player is still preparing.
        assertFalse(players[0].isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(players[0].isPlaying());
        assertEquals(DataSource.toDataSource(voice), shadowOf(players[0]).getDataSource());
        // the network fails while it plays: the message
        shadowOf(players[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals("播放出错请检查您的网络！", ShadowToast.getTextOfLatestToast());

        spoken.findViewById(R.id.unread).performClick();
        Intent readers = shadowOf(screen).getNextStartedActivity();
        assertEquals(TeacherReadUnReadListActivity.class.getName(), readers.getComponent().getClassName());
        // The default of 1 shows that type 0 comes from the intent; class notices pass 0 where
        // school announcements pass 1.
        assertEquals(0, readers.getIntExtra("type", 1));
        assertEquals(1209, readers.getIntExtra("noticeId", 0));
        assertEquals(TEACHER, item(server, "classNotices", "id", 1209).getJSONArray("readers").getInt(0));
    }

    @Test
    public void homeworkNoticesOpenTheDayAndItsHomeworkScreens() throws Exception {
        SchoolServer server = login(PARENT);
        String[] subjects = {"朗读第七课", "抄写第七课生字", "背诵第七课", "听写词语"};
        for (int i = 0; i < 4; i++) {
            // Four homeworks with ids 1291 to 1294, all for one day; type alternates 2, 0, 2, 0.
            server.list("homeworks").put(new JSONObject().put("id", 1291 + i).put("teacherId", TEACHER).put("classId", 1)
                    .put("courseId", 1).put("subject", subjects[i]).put("dateTime", "2026-12-30").put("type", i % 2 == 0 ? 2 : 0));
            // Only the first two are marked done, unread and taking 12 minutes.
            if (i < 2) {
                server.list("homeworkDone").put(new JSONObject().put("id", 1291 + i).put("homeworkId", 1291 + i)
                        .put("studentId", 1).put("finishTime", "2026-12-30 19:00:00").put("readOver", 0).put("useTime", "12"));
            }
        }
        Activity screen = open(server, New_home_reportActivity.class);
        ListView rows = screen.findViewById(R.id.activity_news_item_ll);
        // The adapter is set only once the first answer arrives, hence the null check.
        waitFor("first page", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 6);
        pullUp(screen.findViewById(R.id.pullToRefreshLayout));
        waitFor("second page", () -> rows.getAdapter().getCount() > 6);
        View newest = row(rows, 0);
        assertEquals("语文作业", text(newest, R.id.news_item_trends_item_tital));
        assertEquals("朗读第七课", text(newest, R.id.news_item_trends_item_body));
        assertEquals("来自：李老师", text(newest, R.id.come));
        newest.performClick();
        Intent day = shadowOf(screen).getNextStartedActivity();
        // Clicking a homework notice opens the day view, passing the homework's date as "time".
        assertEquals("2026-12-30", day.getStringExtra("time"));

        // The day screen is built from the recorded intent, so it loads the same date.
        Activity list = Robolectric.buildActivity(HomeReportListActivity.class, day).setup().get();
        ListView courses = list.findViewById(R.id.fragment_homework_listview);
        waitFor("the day's homework", () -> courses.getAdapter().getCount() == 1);
        ListView items = row(courses, 0).findViewById(R.id.listview);
        // All four homeworks share one course, so one course row holds 4 items.
        assertEquals(4, items.getAdapter().getCount());
        assertEquals("用时12分钟", text(row(items, 0), R.id.home_usetime));
        // Done with type 2, done with type 0, not done with type 2, and not done with type 0 open
        // these four screens in that order.
        Class<?>[] opens = {HomeworkFinishActivtity.class, HomeworkCopyFinishActivtity.class,
                Homework_UnfinishActivity.class, Homework_Copy_Activity.class};
        for (int i = 0; i < 4; i++) {
            row(items, i).performClick();
            Intent next = shadowOf(list).getNextStartedActivity();
            assertEquals(opens[i].getName(), next.getComponent().getClassName());
            assertEquals(1291 + i, next.getIntExtra("homeId", 0));
        }
    }

    @Test
    public void refusedListShowsTheServerMessage() throws Exception {
        SchoolServer server = login(PARENT);
        // An invalid token in the "news" preferences makes the server refuse the list request.
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("token", "expired").commit();
        Activity screen = open(server, New_class_reportActivity.class);
        waitFor("refusal", () -> "token invalid".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, screen.<ListView>findViewById(R.id.activity_news_item_ll).getAdapter().getCount());
        // On a refusal the server's message is shown as a toast, the list stays empty and the
        // progress bar is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.progessbar).getVisibility());
    }

    @Test
    public void dayReloadedEmptyOnResumeShowsNoRows() throws Exception {
        // the day's homework is gone when the screen comes back: the reload empties the list view too
        SchoolServer server = login(PARENT);
        server.list("homeworks").put(new JSONObject().put("id", 1299).put("teacherId", TEACHER).put("classId", 1)
                .put("courseId", 1).put("subject", "听写词语").put("dateTime", "2026-12-30").put("type", 0));
        ActivityController<HomeReportListActivity> day = Robolectric.buildActivity(HomeReportListActivity.class,
                new Intent().putExtra("time", "2026-12-30")).setup();
        ListView courses = day.get().findViewById(R.id.fragment_homework_listview);
        waitFor("the day's homework", () -> courses.getAdapter().getCount() == 1);
        // put appended the homework, so removing the last entry takes away exactly that one.
        server.list("homeworks").remove(server.list("homeworks").length() - 1);
        // Pausing and resuming makes the screen reload the day.
        day.pause().resume();
        waitFor("the reload", () -> courses.getAdapter().getCount() == 0);
        // Lets the list view lay out after the reload, so its child count, not only the adapter,
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals(0, courses.getChildCount());
    }
}
