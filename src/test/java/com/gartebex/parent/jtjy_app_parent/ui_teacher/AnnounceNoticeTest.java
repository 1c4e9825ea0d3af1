package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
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
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.common.LoginState;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_schoolannounce_parent_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_news_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_schoolannounce_teacher_fragment;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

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

    private static FragmentActivity chooser(Activity announce) throws InterruptedException {
        announce.findViewById(R.id.announce_chose_person).performClick();
        ShadowActivity.IntentForResult open = shadowOf(announce).getNextStartedActivityForResult();
        assertEquals(3, open.requestCode);
        FragmentActivity chooser = Robolectric.buildActivity(TeacherSchoolAnnounce_ChoseActivity.class, open.intent).setup().get();
        waitFor("both pages", () -> rows(chooser, teacher_schoolannounce_teacher_fragment.class) == 5
                && rows(chooser, teacher_schoolannounce_parent_fragment.class) == 2);
        return chooser;
    }

    @Test
    public void receiversChosenOnBothPagesComeBackAsUserIds() throws Exception {
        login(TEACHER);
        Activity announce = announce().get();
        FragmentActivity chooser = chooser(announce);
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
        login(TEACHER);
        ActivityController<TeacherSchoolAnnounceActivity> first = announce();
        FragmentActivity chooser = chooser(first.get());
        chooser.findViewById(R.id.school_add).performClick();
        assertEquals("您还没有选择接受者", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chooser).getResultIntent());

        ListView parents = page(chooser, teacher_schoolannounce_parent_fragment.class);
        Activity parentsOfClass = Robolectric.buildActivity(TeacherSchoolAnnounce_Chose_PersonActivity.class,
                openGroup(chooser, parents, "三年级一班")).setup().get();
        parentsOfClass.findViewById(R.id.chose_all).performClick();
        first.destroy();

        FragmentActivity next = chooser(announce().get());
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
}
