/*
 * Exercises the school notice flow under Robolectric: writing a notice, choosing its receivers
 * through a chooser activity and its per-group screens, attaching camera and gallery pictures,
 * sending it to the SchoolServer, and reading the outcome as a receiver or as the publisher. The
 * helpers statically imported from Announce build the screens and fake picture files. Results
 * between activities are passed by hand with receiveResult, pairing the intent the caller started
 * with the result intent the callee set. Assertions then read the server's stored notices and
 * uploaded files, so each test depends on the server's fixture users, classes and notices.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static com.gartebex.parent.jtjy_app_parent.ui_teacher.Announce.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ListView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.UploadPictureActivity;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_schoolannounce_parent_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_schoolannounce_teacher_fragment;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import schoolserver.SchoolServer;

/** School notices: writing one, choosing its receivers, who read it. */
@RunWith(RobolectricTestRunner.class)
public class AnnounceSchoolNoticeTest {

    @Before
    public void freshProcess() {
        // Runs Announce.freshLists before every test, so each test starts from the same lists.
        freshLists();
    }

    @Test
    public void schoolNoticeWithPicturesReachesItsReceiversAndKeepsTheSender() throws Exception {
        SchoolServer server = login(TEACHER);
        // External storage is marked mounted before the notice is built; the camera intent's
        // output path is later written by jpeg.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<TeacherSchoolAnnounceActivity> controller = schoolNotice();
        Activity notice = controller.get();
        ((TextView) notice.findViewById(R.id.announce_tital)).setText("校运会通知");
        ((TextView) notice.findViewById(R.id.announce_body)).setText("下周三举行校运会");
        ((TextView) notice.findViewById(R.id.announce_sender)).setText("校办公室");

        // The chooser is opened from the notice, and the parent page's class group is opened from
        // it. Ticking all parents there and pressing school_add on the chooser sets the chooser's
        // result.
        FragmentActivity chooser = chooser(server, notice);
        Activity parentsOfClass = Robolectric.buildActivity(TeacherSchoolAnnounce_Chose_PersonActivity.class,
                openGroup(chooser, page(chooser, teacher_schoolannounce_parent_fragment.class), "三年级一班")).setup().get();
        parentsOfClass.findViewById(R.id.chose_all).performClick();
        chooser.findViewById(R.id.school_add).performClick();
        // The chooser's result is delivered back to the notice as if the chooser had finished.
        shadowOf(notice).receiveResult(chooser.getIntent(), Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        ShadowActivity.IntentForResult camera = addPicture(notice, R.id.crnema);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera app is faked by writing a JPEG at the EXTRA_OUTPUT path before RESULT_OK is
        // returned with no data intent.
        jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(notice).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult picker = addPicture(notice, R.id.pictures);
        assertEquals(UploadPictureActivity.class.getName(), picker.intent.getComponent().getClassName());
        // With one camera picture already attached, the picker is allowed eight more.
        assertEquals(8, picker.intent.getIntExtra("num", 0));
        ArrayList<String> picked = new ArrayList<>();
        picked.add(jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg")).getPath());
        shadowOf(notice).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", picked));
        // Two pictures plus the add tile make three grid entries.
        assertEquals(3, ((GridView) notice.findViewById(R.id.listview)).getAdapter().getCount());

        notice.findViewById(R.id.finish).performClick();
        waitFor("sent", notice::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        JSONObject sent = item(server, "notices", "title", "校运会通知");
        String receives = sent.getJSONArray("receives").toString();
        // Receivers start with the class's parents, ids 2 and 3, and end with the sender, user 1,
        // whom the chooser appends last.
        assertTrue(receives, receives.startsWith("[2,3,") && receives.endsWith(",1]"));
        assertEquals("校办公室", sent.getString("publisher"));
        JSONArray keys = sent.getJSONArray("imgKeys");
        // Both pictures were uploaded. Each key is the h5 base URL followed by the stored name, so
        // cutting that prefix gives the key held in server.files.
        assertEquals(2, keys.length());
        assertTrue(server.files.files.containsKey(keys.getString(1).substring(ServerUrls.h5BaseUrl.length())));
        controller.destroy();

        // a receiver's school announcements list it
        actAs(server, 2);
        Activity parent = announcements(server);
        ListView rows = parent.findViewById(R.id.activity_news_item_ll);
        waitFor("announcements", () -> rows.getAdapter().getCount() > 0);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("校运会通知", ((TextView) row.findViewById(R.id.news_item_trends_item_tital)).getText().toString());
        assertEquals("校办公室", ((TextView) row.findViewById(R.id.sender)).getText().toString());

        // the next notice offers the sender kept in the history
        actAs(server, TEACHER);
        // The sender typed earlier is kept in a history shown as one tile, and clicking the tile
        // fills the sender field.
        Activity next = schoolNotice().get();
        GridView senders = next.findViewById(R.id.gridview);
        assertEquals(1, senders.getAdapter().getCount());
        senders.getAdapter().getView(0, null, senders).performClick();
        assertEquals("校办公室", ((TextView) next.findViewById(R.id.announce_sender)).getText().toString());
    }

    @Test
    public void aNoticeThatFailedOnTheNetworkGoesAgainWithItsPictureOnce() throws Exception {
        SchoolServer server = login(TEACHER);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity notice = schoolNotice().get();
        ((TextView) notice.findViewById(R.id.announce_tital)).setText("停电通知");
        ((TextView) notice.findViewById(R.id.announce_sender)).setText("校办公室");
        // Receivers are set by returning a data string of ids straight to the notice, without
        // building the chooser.
        notice.findViewById(R.id.announce_chose_person).performClick();
        shadowOf(notice).receiveResult(shadowOf(notice).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", "1803"));
        ShadowActivity.IntentForResult picker = addPicture(notice, R.id.pictures);
        ArrayList<String> picked = new ArrayList<>();
        picked.add(jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "power.jpg")).getPath());
        shadowOf(notice).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", picked));

        // no network for the upload token: the dialog closes with a message
        server.stop();
        notice.findViewById(R.id.finish).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("no token", () -> "网络连接异常".equals(ShadowToast.getTextOfLatestToast()) && !loading.isShowing());
        // the picture is up, and the network goes before the notice is sent
        server.start();
        // From here AsyncTasks queue on a paused executor, so the notice send can be held back and
        // the server stopped before it runs.
        PausedExecutorService sends = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(sends);
        // Clearing the toasts makes the next wait see a new network message rather than the
        // earlier one.
        ShadowToast.reset();
        notice.findViewById(R.id.finish).performClick();
        // A queued task means the picture upload has finished and the send is waiting.
        waitFor("picture up", sends::hasQueuedTasks);
        server.stop();
        // runAll executes the queued send against the stopped server.
        sends.runAll();
        waitFor("not sent", () -> "网络连接异常".equals(ShadowToast.getTextOfLatestToast()));
        // sent again: the picture once
        server.start();
        notice.findViewById(R.id.finish).performClick();
        waitFor("picture up again", sends::hasQueuedTasks);
        sends.runAll();
        waitFor("sent", notice::isFinishing);
        // The retry reuses the picture already uploaded instead of uploading it again, so imgKeys
        // holds a single key.
        assertEquals(1, item(server, "notices", "title", "停电通知").getJSONArray("imgKeys").length());
    }

    @Test
    public void aNinthPictureFromTheCameraLeavesNoAddTile() throws Exception {
        login(TEACHER);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity notice = schoolNotice().get();
        ShadowActivity.IntentForResult picker = addPicture(notice, R.id.pictures);
        ArrayList<String> picked = new ArrayList<>();
        // Eight picked pictures fill the picker, and the camera then adds a ninth.
        for (int i = 0; i < 8; i++) picked.add(jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), i + ".jpg")).getPath());
        shadowOf(notice).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", picked));
        ShadowActivity.IntentForResult camera = addPicture(notice, R.id.crnema);
        jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(notice).receiveResult(camera.intent, Activity.RESULT_OK, null);
        GridView grid = notice.findViewById(R.id.listview);
        // Nine pictures plus the add tile give ten items. The ninth picture, at position 8, shows
        // its delete button, and the tile at position 9 is hidden.
        assertEquals(10, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(8, null, grid).findViewById(R.id.delect).getVisibility());
        assertEquals(View.GONE, grid.getAdapter().getView(9, null, grid).getVisibility());
    }

    @Test
    public void aPhotoTakenWhileTheNoticeWasRecreatedIsAdded() throws Exception {
        login(TEACHER);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<TeacherSchoolAnnounceActivity> controller = schoolNotice();
        ShadowActivity.IntentForResult camera = addPicture(controller.get(), R.id.crnema);
        File photo = jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // the notice is recreated while the camera is open
        controller.recreate();
        shadowOf(controller.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        GridView grid = controller.get().findViewById(R.id.listview);
        // The grid's item 0 is the photo's path as a string.
        assertEquals(photo.getPath(), grid.getAdapter().getItem(0));
    }

    @Test
    public void schoolNoticeNeedsTitleContentSenderAndReceivers() throws Exception {
        login(TEACHER);
        Activity notice = schoolNotice().get();
        String[] refusals = {"标题不能为空", "内容不能为空", "发送者不能为空", "您还没有选择接受者"};
        int[] fields = {R.id.announce_tital, R.id.announce_body, R.id.announce_sender};
        // Each click shows the refusal for the first empty input. After each of the first three
        // clicks that field is filled, so the next click moves on to the next check. The fourth
        // click meets the empty receiver list.
        for (int i = 0; i < refusals.length; i++) {
            notice.findViewById(R.id.finish).performClick();
            assertEquals(refusals[i], ShadowToast.getTextOfLatestToast());
            if (i < fields.length) ((TextView) notice.findViewById(fields[i])).setText("校运会");
        }
        assertTrue(!notice.isFinishing());
    }

    @Test
    public void receiversChosenOnBothPagesComeBackAsUserIds() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity announce = announce().get();
        FragmentActivity chooser = chooser(server, announce);
        ListView teachers = page(chooser, teacher_schoolannounce_teacher_fragment.class);
        ListView parents = page(chooser, teacher_schoolannounce_parent_fragment.class);

        // one teacher of the maths group, ticked by hand
        Activity group = Robolectric.buildActivity(TeacherSchoolAnnounce_Chose_TeacherActivity.class,
                openGroup(chooser, teachers, "数学组")).setup().get();
        ListView people = group.findViewById(R.id.listview);
        assertEquals(1, people.getAdapter().getCount());
        ((CheckBox) people.getAdapter().getView(0, null, people).findViewById(R.id.checkbox)).performClick();
        group.findViewById(R.id.school_add).performClick();
        // The teacher group's result is handed back to the chooser by hand. The parent group below
        // is confirmed with school_add alone, and its parents still appear in the final list.
        shadowOf(chooser).receiveResult(group.getIntent(), Activity.RESULT_OK, shadowOf(group).getResultIntent());

        // all parents of class 2
        Activity parentsOfClass = Robolectric.buildActivity(TeacherSchoolAnnounce_Chose_PersonActivity.class,
                openGroup(chooser, parents, "三年级二班")).setup().get();
        parentsOfClass.findViewById(R.id.chose_all).performClick();
        parentsOfClass.findViewById(R.id.school_add).performClick();

        chooser.findViewById(R.id.school_add).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent chosen = shadowOf(chooser).getResultIntent();
        // parents, teachers, then the sender himself (user 1, not taken for found in "1803")
        assertEquals("1803,1801,1", chosen.getStringExtra("data"));

        shadowOf(announce).receiveResult(chooser.getIntent(), Activity.RESULT_OK, chosen);
        // Once receivers are returned, chose_true shows and the to_right arrow hides.
        assertEquals(View.VISIBLE, announce.findViewById(R.id.chose_true).getVisibility());
        assertEquals(View.GONE, announce.findViewById(R.id.to_right).getVisibility());
    }

    @Test
    public void nothingChosenIsRefusedAndTicksDoNotOutliveTheNotice() throws Exception {
        SchoolServer server = login(TEACHER);
        ActivityController<TeacherSchoolAnnounceActivity> first = announce();
        FragmentActivity chooser = chooser(server, first.get());
        // With nothing ticked the chooser refuses with a toast and sets no result intent.
        chooser.findViewById(R.id.school_add).performClick();
        assertEquals("您还没有选择接受者", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chooser).getResultIntent());

        ListView parents = page(chooser, teacher_schoolannounce_parent_fragment.class);
        Activity parentsOfClass = Robolectric.buildActivity(TeacherSchoolAnnounce_Chose_PersonActivity.class,
                openGroup(chooser, parents, "三年级一班")).setup().get();
        parentsOfClass.findViewById(R.id.chose_all).performClick();
        // The first notice is destroyed while a whole class is ticked, and the next notice's
        // chooser must start with no receivers.
        first.destroy();

        FragmentActivity next = chooser(server, announce().get());
        // Clearing the toasts first means the assertion sees a toast raised by this click.
        ShadowToast.reset();
        next.findViewById(R.id.school_add).performClick();
        assertEquals("您还没有选择接受者", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publisherSeesWhoReadTheNoticeByPinyinAndSearches() throws Exception {
        // User 1801 is the publisher of the fixture notice whose id is also 1801.
        SchoolServer server = login(1801);
        Activity mine = announcements(server);
        ListView rows = mine.findViewById(R.id.activity_news_item_ll);
        waitFor("announcements", () -> rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        // The publisher's row shows the read and unread entries that open the reader lists.
        assertEquals(View.VISIBLE, row.findViewById(R.id.read_unread).getVisibility());
        row.findViewById(R.id.isread).performClick();
        Activity read = Robolectric.buildActivity(TeacherSchoolAnnounceReadUnReadListActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        assertEquals("已读列表", ((TextView) read.findViewById(R.id.tital)).getText().toString());
        // Each name is shown after the letter it is grouped under.
        assertEquals("[Z 张老师]", names(read));

        row.findViewById(R.id.unread).performClick();
        Activity unread = Robolectric.buildActivity(TeacherSchoolAnnounceReadUnReadListActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        assertEquals("未读列表", ((TextView) unread.findViewById(R.id.tital)).getText().toString());
        assertEquals("[C 陈老师, Z 周家长]", names(unread));
        unread.findViewById(R.id.search_rel).performClick();
        ((TextView) unread.findViewById(R.id.news_search)).setText("z");
        assertEquals("[Z 周家长]", names(unread));
        assertTrue(unread.findViewById(R.id.student_lv).isShown());
        // Opening the reader lists does not change the notice's readers on the server.
        assertEquals("[1801]", item(server, "notices", "id", 1801).getJSONArray("readers").toString());
    }
}
