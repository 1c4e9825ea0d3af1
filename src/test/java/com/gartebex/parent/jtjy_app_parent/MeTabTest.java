/*
 * Robolectric test of the parent's me tab in MainActivity: the user's name, relation and class,
 * and the screen each row opens. It also provides `PARENT`, `meTab`, `meTabController` and `open`,
 * which the other profile, security and settings tests reuse. Those helpers seed the session
 * preferences, show the tab, and wait until the user's info has been filled in.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.ui_teacher.FillTeacherDateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import schoolserver.SchoolServer;

/** The parent's me tab: the user's info, and its rows open their screens. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
    /**
     * User id of the seeded parent account, used both for login and for server lookups.
     */
    static final int PARENT = 2;

    /** The parent's home with the me tab shown, as a tap on the tab shows it, once it has the user's info. */
    static Activity meTab() throws InterruptedException {
        return meTabController().get();
    }

    static ActivityController<MainActivity> meTabController() throws InterruptedException {
        // The me tab reads the class and the account's mobile and user name from these
        // preferences, so they are set before MainActivity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("classId", "1")
                .putString("mobile", "13800000002").putString("userName", "13800000002").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity home = controller.get();
        home.findViewById(R.id.main_person).performClick();
        // The relation is shown wrapped in parentheses once the user info reply is handled. A
        // leading "(" therefore marks the tab as ready.
        waitFor("user info", () -> ((TextView) home.findViewById(R.id.relation)).getText().toString().startsWith("("));
        return controller;
    }

    /** The Intent a tap on this row of the me tab starts. */
    static Intent open(Activity home, int row) {
        // Returns the Intent the tap recorded, or null if the row started nothing.
        home.findViewById(row).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserAndOpensEachRow() throws Exception {
        SchoolServer server = login(PARENT);
        Activity home = meTab();
        assertEquals("王小明", text(home, R.id.name));
        assertEquals("(" + server.findUser(PARENT).getString("relation") + ")", text(home, R.id.relation));
        assertEquals("三年级一班", text(home, R.id.class_name));
        // Loading the me tab also saves the user's name into the preferences.
        assertEquals("王小明", RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).getString("name", ""));

        assertEquals(FillTeacherDateActivity.class.getName(), open(home, R.id.person_news_ll).getComponent().getClassName());
        assertEquals(PersonFamilyActivity.class.getName(), open(home, R.id.person_famary_ll).getComponent().getClassName());
        assertEquals(PersonSchoolEvaluaterActivity.class.getName(), open(home, R.id.person_school_evaluater_ll).getComponent().getClassName());
        assertEquals(PersonScoreReportActivity.class.getName(), open(home, R.id.person_score_report_ll).getComponent().getClassName());
        assertEquals(PersonCollectActivity.class.getName(), open(home, R.id.person_collect_ll).getComponent().getClassName());
        assertEquals(MyMicroLessonStudentActivity.class.getName(), open(home, R.id.person_mysmall).getComponent().getClassName());
        Intent notes = open(home, R.id.person_mynote);
        assertEquals(MyNoteBookActivity.class.getName(), notes.getComponent().getClassName());
        // The notebook row opens MyNoteBookActivity with "type" 0.
        assertEquals(0, notes.getIntExtra("type", -1));
        assertEquals(Person_Safe_Activity.class.getName(), open(home, R.id.person_safe).getComponent().getClassName());
        assertEquals(Person_Setting_Activity.class.getName(), open(home, R.id.person_setting).getComponent().getClassName());

        // a customised school's evaluation
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putInt("isCustomered", 1).commit();
        assertEquals(PersonSchoolEvaluaterFreeActivity.class.getName(),
                open(meTab(), R.id.person_school_evaluater_ll).getComponent().getClassName());
    }
}
