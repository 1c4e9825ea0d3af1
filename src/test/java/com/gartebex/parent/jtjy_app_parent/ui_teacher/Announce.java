package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gartebex.parent.jtjy_app_parent.New_class_reportActivity;
import com.gartebex.parent.jtjy_app_parent.New_school_announceActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.common.LoginState;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_schoolannounce_parent_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_news_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_schoolannounce_teacher_fragment;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo2;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.model.VoiceMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import schoolserver.SchoolServer;

/** What the notice tests share: the screens as the app opens them, the receiver chooser, lists as they show. */
final class Announce {
    private Announce() {
    }

    /** A new process's receiver lists (they are static in the app). */
    static void freshLists() {
        LoginState.parentClasses = new ArrayList<>();
        LoginState.teacherClasses = new ArrayList<>();
    }

    static ListView page(FragmentActivity chooser, Class<? extends Fragment> type) {
        for (Fragment f : chooser.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return f.getView().findViewById(R.id.listview);
        }
        return null;
    }

    static int rows(FragmentActivity chooser, Class<? extends Fragment> type) {
        ListView list = page(chooser, type);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** Taps the row of the group with this name, as the page's rows open the group's screen. */
    static Intent openGroup(FragmentActivity chooser, ListView page, String name) {
        ListAdapter rows = page.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((ClassInfo2) rows.getItem(i)).getClassName().equals(name)) rows.getView(i, null, page).performClick();
        }
        ShadowActivity.IntentForResult open = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(4, open.requestCode);
        return open.intent;
    }

    /** Opens the receiver chooser from a new school notice screen. */
    static ActivityController<TeacherSchoolAnnounceActivity> announce() {
        return Robolectric.buildActivity(TeacherSchoolAnnounceActivity.class).setup();
    }

    static FragmentActivity chooser(SchoolServer server, Activity announce) throws Exception {
        announce.findViewById(R.id.announce_chose_person).performClick();
        ShadowActivity.IntentForResult open = shadowOf(announce).getNextStartedActivityForResult();
        assertEquals(3, open.requestCode);
        FragmentActivity chooser;
        synchronized (server) { // answers come after the first layout, as on a phone, so the pages fetch too
            chooser = Robolectric.buildActivity(TeacherSchoolAnnounce_ChoseActivity.class, open.intent).setup().get();
        }
        waitFor("both pages", () -> rows(chooser, teacher_schoolannounce_teacher_fragment.class) == 5
                && rows(chooser, teacher_schoolannounce_parent_fragment.class) > 0);
        return chooser;
    }

    /** The class notice screen as the news tab's add button opens it for a teacher who is no administrator. */
    static Activity classNotice() {
        Activity home = Robolectric.buildActivity(TeacherMainActivity.class).setup().get();
        for (android.app.Fragment f : home.getFragmentManager().getFragments()) {
            if (f instanceof teacher_news_fragment) f.getView().findViewById(R.id.add).performClick();
        }
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(TeacherClassAnnounceActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(TeacherClassAnnounceActivity.class, open).setup().get();
    }

    /** Opens the class popup, taps these classes once they have loaded and closes it. */
    static void chooseClasses(Activity notice, String... names) throws InterruptedException {
        notice.findViewById(R.id.chose_class).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = popup.getContentView().findViewById(R.id.gridview);
        waitFor("classes", () -> grid.getAdapter().getCount() > 0);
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
    static void record(Activity notice) throws InterruptedException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        View button = notice.findViewById(R.id.recover_image);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        File folder = new File(Environment.getExternalStorageDirectory(), "yjxy/audio");
        waitFor("recording", () -> folder.listFiles() != null && folder.listFiles().length > 0 && folder.listFiles()[0].length() > 0);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The school notice screen as the news tab's add menu opens it for an administrator (saved by login as an int). */
    static ActivityController<TeacherSchoolAnnounceActivity> schoolNotice() {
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

    /** Taps the picture grid's "+" tile and the chooser dialog's entry with this id; the started intent. */
    static ShadowActivity.IntentForResult addPicture(Activity notice, int entry) {
        GridView pictures = notice.findViewById(R.id.listview);
        pictures.getAdapter().getView(pictures.getAdapter().getCount() - 1, null, pictures).findViewById(R.id.image).performClick();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
        return shadowOf(notice).getNextStartedActivityForResult();
    }

    static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Another user of the same server, saved as login saves them. */
    static void actAs(SchoolServer server, int userId) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putInt("userId", userId)
                .putString("token", server.issueToken(userId)).putString("name", server.findUser(userId).getString("name"))
                .putInt("userType", server.findUser(userId).getInt("userType")).commit();
    }

    /** The school announcements as the news tab opens them, answers held back until the first layout. */
    static Activity announcements(SchoolServer server) {
        synchronized (server) {
            return Robolectric.buildActivity(New_school_announceActivity.class).setup().get();
        }
    }

    /** The grouped names the list shows, e.g. "[C 陈老师, Z 周家长]". */
    static String names(Activity list) throws InterruptedException {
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

    /** The class notices a parent's news tab opens, answers held back until the first layout. */
    static ListView classNotices(SchoolServer server, int parent) throws Exception {
        actAs(server, parent);
        Activity notices;
        synchronized (server) {
            notices = Robolectric.buildActivity(New_class_reportActivity.class).setup().get();
        }
        ListView rows = notices.findViewById(R.id.activity_news_item_ll);
        waitFor("class notices", () -> rows.getAdapter().getCount() > 0);
        return rows;
    }

    /** The row of the notice with this text or voice, or null. */
    static View row(ListView rows, String textOrVoice) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            VoiceMessage notice = (VoiceMessage) rows.getAdapter().getItem(i);
            if (notice.getContent().equals(textOrVoice) || notice.getVoice().equals(textOrVoice)) return rows.getAdapter().getView(i, null, rows);
        }
        return null;
    }
}
