package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gartebex.parent.jtjy_app_parent.New_school_announceActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.UploadPictureActivity;
import com.gartebex.parent.jtjy_app_parent.common.LoginState;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_schoolannounce_parent_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_news_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_schoolannounce_teacher_fragment;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo2;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import schoolserver.SchoolServer;

/** The teacher's class and school notices, their receivers and who read them. */
@RunWith(RobolectricTestRunner.class)
public class AnnounceNoticeTest {

    @Before
    public void freshProcess() {
        LoginState.parentClasses = new ArrayList<>();
        LoginState.teacherClasses = new ArrayList<>();
    }

    private static ListView page(FragmentActivity chooser, Class<? extends Fragment> type) {
        for (Fragment f : chooser.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return f.getView().findViewById(R.id.listview);
        }
        return null;
    }

    private static int rows(FragmentActivity chooser, Class<? extends Fragment> type) {
        ListView list = page(chooser, type);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** Taps the row of the group with this name, as the page's rows open the group's screen. */
    private static Intent openGroup(FragmentActivity chooser, ListView page, String name) {
        ListAdapter rows = page.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((ClassInfo2) rows.getItem(i)).getClassName().equals(name)) rows.getView(i, null, page).performClick();
        }
        ShadowActivity.IntentForResult open = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(4, open.requestCode);
        return open.intent;
    }

    /** Opens the receiver chooser from a new school notice screen. */
    private static ActivityController<TeacherSchoolAnnounceActivity> announce() {
        return Robolectric.buildActivity(TeacherSchoolAnnounceActivity.class).setup();
    }

    private static FragmentActivity chooser(SchoolServer server, Activity announce) throws Exception {
        int classes = 0;
        for (int i = 0; i < server.list("classes").length(); i++) classes += server.list("classes").getJSONObject(i).getInt("schoolId") == 1 ? 1 : 0;
        int parentPages = classes;
        announce.findViewById(R.id.announce_chose_person).performClick();
        ShadowActivity.IntentForResult open = shadowOf(announce).getNextStartedActivityForResult();
        assertEquals(3, open.requestCode);
        FragmentActivity chooser;
        synchronized (server) { // answers come after the first layout, as on a phone, so the pages fetch too
            chooser = Robolectric.buildActivity(TeacherSchoolAnnounce_ChoseActivity.class, open.intent).setup().get();
        }
        waitFor("both pages", () -> rows(chooser, teacher_schoolannounce_teacher_fragment.class) == 5
                && rows(chooser, teacher_schoolannounce_parent_fragment.class) == parentPages);
        return chooser;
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
        assertEquals(View.VISIBLE, announce.findViewById(R.id.chose_true).getVisibility());
        assertEquals(View.GONE, announce.findViewById(R.id.to_right).getVisibility());
    }

    @Test
    public void nothingChosenIsRefusedAndTicksDoNotOutliveTheNotice() throws Exception {
        SchoolServer server = login(TEACHER);
        ActivityController<TeacherSchoolAnnounceActivity> first = announce();
        FragmentActivity chooser = chooser(server, first.get());
        chooser.findViewById(R.id.school_add).performClick();
        assertEquals("您还没有选择接受者", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chooser).getResultIntent());

        ListView parents = page(chooser, teacher_schoolannounce_parent_fragment.class);
        Activity parentsOfClass = Robolectric.buildActivity(TeacherSchoolAnnounce_Chose_PersonActivity.class,
                openGroup(chooser, parents, "三年级一班")).setup().get();
        parentsOfClass.findViewById(R.id.chose_all).performClick();
        first.destroy();

        FragmentActivity next = chooser(server, announce().get());
        ShadowToast.reset();
        next.findViewById(R.id.school_add).performClick();
        assertEquals("您还没有选择接受者", ShadowToast.getTextOfLatestToast());
    }

    /** The class notice screen as the news tab's add button opens it for a teacher who is no administrator. */
    private static Activity classNotice() {
        Activity home = Robolectric.buildActivity(TeacherMainActivity.class).setup().get();
        for (android.app.Fragment f : home.getFragmentManager().getFragments()) {
            if (f instanceof teacher_news_fragment) f.getView().findViewById(R.id.add).performClick();
        }
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(TeacherClassAnnounceActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(TeacherClassAnnounceActivity.class, open).setup().get();
    }

    /** Opens the class popup, taps these classes once they have loaded and closes it. */
    private static void chooseClasses(Activity notice, String... names) throws InterruptedException {
        notice.findViewById(R.id.chose_class).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = popup.getContentView().findViewById(R.id.gridview);
        waitFor("classes", () -> grid.getAdapter().getCount() == 2);
        for (String name : names) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                View cell = grid.getAdapter().getView(i, null, grid);
                if (((TextView) cell.findViewById(R.id.text)).getText().toString().equals(name)) cell.performClick();
            }
        }
        notice.findViewById(R.id.chose_class).performClick();
        assertTrue(!popup.isShowing());
    }

    /** Holds the record button until the recording has started, then lets go. */
    private static void record(Activity notice) throws InterruptedException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        View button = notice.findViewById(R.id.recover_image);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        File folder = new File(Environment.getExternalStorageDirectory(), "yjxy/audio");
        waitFor("recording", () -> folder.listFiles() != null && folder.listFiles().length > 0 && folder.listFiles()[0].length() > 0);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The school notice screen as the news tab's add menu opens it for an administrator (saved by login as an int). */
    private static ActivityController<TeacherSchoolAnnounceActivity> schoolNotice() {
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putInt("isAdministrator", 1).commit();
        Activity home = Robolectric.buildActivity(TeacherMainActivity.class).setup().get();
        for (android.app.Fragment f : home.getFragmentManager().getFragments()) {
            if (f instanceof teacher_news_fragment) f.getView().findViewById(R.id.add).performClick();
        }
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.school_announce).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(TeacherSchoolAnnounceActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(TeacherSchoolAnnounceActivity.class, open).setup();
    }

    @Test
    public void schoolNoticeNeedsTitleContentSenderAndReceivers() throws Exception {
        login(TEACHER);
        Activity notice = schoolNotice().get();
        String[] refusals = {"标题不能为空", "内容不能为空", "发送者不能为空", "您还没有选择接受者"};
        int[] fields = {R.id.announce_tital, R.id.announce_body, R.id.announce_sender};
        for (int i = 0; i < refusals.length; i++) {
            notice.findViewById(R.id.finish).performClick();
            assertEquals(refusals[i], ShadowToast.getTextOfLatestToast());
            if (i < fields.length) ((TextView) notice.findViewById(fields[i])).setText("校运会");
        }
        assertTrue(!notice.isFinishing());
    }

    /** Taps the picture grid's "+" tile and the chooser dialog's entry with this id; the started intent. */
    private static ShadowActivity.IntentForResult addPicture(Activity notice, int entry) {
        GridView pictures = notice.findViewById(R.id.listview);
        pictures.getAdapter().getView(pictures.getAdapter().getCount() - 1, null, pictures).findViewById(R.id.image).performClick();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        return shadowOf(notice).getNextStartedActivityForResult();
    }

    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    @Test
    public void schoolNoticeWithPicturesReachesItsReceiversAndKeepsTheSender() throws Exception {
        SchoolServer server = login(TEACHER);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<TeacherSchoolAnnounceActivity> controller = schoolNotice();
        Activity notice = controller.get();
        ((TextView) notice.findViewById(R.id.announce_tital)).setText("校运会通知");
        ((TextView) notice.findViewById(R.id.announce_body)).setText("下周三举行校运会");
        ((TextView) notice.findViewById(R.id.announce_sender)).setText("校办公室");

        FragmentActivity chooser = chooser(server, notice);
        Activity parentsOfClass = Robolectric.buildActivity(TeacherSchoolAnnounce_Chose_PersonActivity.class,
                openGroup(chooser, page(chooser, teacher_schoolannounce_parent_fragment.class), "三年级一班")).setup().get();
        parentsOfClass.findViewById(R.id.chose_all).performClick();
        chooser.findViewById(R.id.school_add).performClick();
        shadowOf(notice).receiveResult(chooser.getIntent(), Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        ShadowActivity.IntentForResult camera = addPicture(notice, R.id.crnema);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(notice).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult picker = addPicture(notice, R.id.pictures);
        assertEquals(UploadPictureActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(8, picker.intent.getIntExtra("num", 0));
        ArrayList<String> picked = new ArrayList<>();
        picked.add(jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg")).getPath());
        shadowOf(notice).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", picked));
        assertEquals(3, ((GridView) notice.findViewById(R.id.listview)).getAdapter().getCount());

        notice.findViewById(R.id.finish).performClick();
        waitFor("sent", notice::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        JSONObject sent = item(server, "notices", "title", "校运会通知");
        String receives = sent.getJSONArray("receives").toString();
        assertTrue(receives, receives.startsWith("[2,3,") && receives.endsWith(",1]"));
        assertEquals("校办公室", sent.getString("publisher"));
        JSONArray keys = sent.getJSONArray("imgKeys");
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
        Activity next = schoolNotice().get();
        GridView senders = next.findViewById(R.id.gridview);
        assertEquals(1, senders.getAdapter().getCount());
        senders.getAdapter().getView(0, null, senders).performClick();
        assertEquals("校办公室", ((TextView) next.findViewById(R.id.announce_sender)).getText().toString());
    }

    /** Another user of the same server, saved as login saves them. */
    private static void actAs(SchoolServer server, int userId) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putInt("userId", userId)
                .putString("token", server.issueToken(userId)).putString("name", server.findUser(userId).getString("name"))
                .putInt("userType", server.findUser(userId).getInt("userType")).commit();
    }

    /** The school announcements as the news tab opens them, answers held back until the first layout. */
    private static Activity announcements(SchoolServer server) {
        synchronized (server) {
            return Robolectric.buildActivity(New_school_announceActivity.class).setup().get();
        }
    }

    @Test
    public void publisherSeesWhoReadTheNoticeByPinyinAndSearches() throws Exception {
        SchoolServer server = login(1801);
        Activity mine = announcements(server);
        ListView rows = mine.findViewById(R.id.activity_news_item_ll);
        waitFor("announcements", () -> rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(View.VISIBLE, row.findViewById(R.id.read_unread).getVisibility());
        row.findViewById(R.id.isread).performClick();
        Activity read = Robolectric.buildActivity(TeacherSchoolAnnounceReadUnReadListActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        assertEquals("已读列表", ((TextView) read.findViewById(R.id.tital)).getText().toString());
        assertEquals("[Z 张老师]", names(read));

        row.findViewById(R.id.unread).performClick();
        Activity unread = Robolectric.buildActivity(TeacherSchoolAnnounceReadUnReadListActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        assertEquals("未读列表", ((TextView) unread.findViewById(R.id.tital)).getText().toString());
        assertEquals("[C 陈老师, Z 周家长]", names(unread));
        unread.findViewById(R.id.search_rel).performClick();
        ((TextView) unread.findViewById(R.id.news_search)).setText("z");
        assertEquals("[Z 周家长]", names(unread));
        assertEquals("[1801]", item(server, "notices", "id", 1801).getJSONArray("readers").toString());
    }

    /** The grouped names the list shows, e.g. "[C 陈老师, Z 周家长]". */
    private static String names(Activity list) throws InterruptedException {
        ListView groups = list.findViewById(R.id.student_lv);
        waitFor("names", () -> groups.getAdapter() != null && groups.getAdapter().getCount() > 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            View group = groups.getAdapter().getView(i, null, groups);
            ListView people = group.findViewById(R.id.item_lv);
            for (int j = 0; j < people.getAdapter().getCount(); j++) {
                String name = ((School) people.getAdapter().getItem(j)).getName();
                out.add(((TextView) group.findViewById(R.id.text)).getText() + " " + name);
            }
        }
        return out.toString();
    }
}
