/*
 * Tests for setting up a lesson on MicroCreateActivity. The first test waits for the first course
 * to arrive from the server. It then opens the course and page pickers from the intents the screen
 * started, makes a choice in each, and feeds each picker's result back with receiveResult. Finally
 * it checks the extras the board is started with. The second test answers the course picker with
 * an intent that carries no course and checks that the create button then starts nothing.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import com.gartebex.parent.jtjy_app_parent.Teacher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 1: a lesson is set up on MicroCreateActivity (course from the server, page type, name) and starts the board. */
@RunWith(RobolectricTestRunner.class)
public class MicroCreateTest {

    @Test
    public void chosenCourseTypeAndNameStartTheBoard() throws Exception {
        Pen.startAsTeacher();
        // isNote is passed as false here so the last assertion can tell a passed-through extra
        // from the getter's default of true.
        Activity create = Robolectric.buildActivity(MicroCreateActivity.class,
                new Intent().putExtra("isNote", false)).setup().get();
        TextView course = create.findViewById(R.id.micro_create_type_tv);
        // The first server course has to be shown before the picker is opened, or the picker's
        // result would replace nothing.
        Teacher.waitFor("first course", () -> "语文".equals(course.getText().toString()));
        ShadowActivity shadow = shadowOf(create);

        create.findViewById(R.id.micro_create_type_ll).performClick();
        // The picker is not launched for real; its intent is taken from the started queue and used
        // to build the picker activity directly.
        Intent toCourses = shadow.getNextStartedActivity();
        Activity courses = Robolectric.buildActivity(MicroCreateChoseTypeActivity.class, toCourses).setup().get();
        ListView list = courses.findViewById(R.id.listview);
        // The server offers two courses, and index 1 is the second, whose name is checked after
        // the result comes back.
        Teacher.waitFor("course list", () -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(1, null, list).performClick();
        courses.findViewById(R.id.create).performClick();
        // Robolectric does not deliver picker results by itself, so the picker's result intent is
        // handed to the create screen by hand.
        shadow.receiveResult(toCourses, Activity.RESULT_OK, shadowOf(courses).getResultIntent());
        assertEquals("数学", course.getText().toString());

        create.findViewById(R.id.micro_create_page_ll).performClick();
        Intent toPages = shadow.getNextStartedActivity();
        Activity pages = Robolectric.buildActivity(MicroCreateChosePageActivity.class, toPages).setup().get();
        // The page type picked here is what the board receives as type 51 below.
        pages.findViewById(R.id.pagetype_a5h).performClick();
        pages.findViewById(R.id.create).performClick();
        shadow.receiveResult(toPages, Activity.RESULT_OK, shadowOf(pages).getResultIntent());

        ((EditText) create.findViewById(R.id.micro_create_name_et)).setText("分数的意义");
        create.findViewById(R.id.create).performClick();
        Intent board = shadow.getNextStartedActivity();
        assertEquals(RecordBoardActivity.class.getName(), board.getComponent().getClassName());
        // The default of 0 passed to getIntExtra makes a missing type fail instead of matching.
        assertEquals(51, board.getIntExtra("type", 0));
        assertEquals("数学", board.getStringExtra("course"));
        assertEquals("分数的意义", board.getStringExtra("name"));
        assertFalse(board.getBooleanExtra("isNote", true));
    }

    @Test
    public void noCourseChosenKeepsTheBoardClosed() throws Exception {
        Pen.startAsTeacher();
        Activity create = Robolectric.buildActivity(MicroCreateActivity.class, new Intent()).setup().get();
        TextView course = create.findViewById(R.id.micro_create_type_tv);
        // Waiting for the first course makes sure the missing course comes from the picker's
        // answer, not from a load still in flight.
        Teacher.waitFor("first course", () -> "语文".equals(course.getText().toString()));
        create.findViewById(R.id.micro_create_type_ll).performClick();
        Intent toCourses = shadowOf(create).getNextStartedActivity();
        // the picker answered before its list arrived: no course
        shadowOf(create).receiveResult(toCourses, Activity.RESULT_OK, new Intent(toCourses));
        ((EditText) create.findViewById(R.id.micro_create_name_et)).setText("x");
        create.findViewById(R.id.create).performClick();
        // Null means no activity at all was started after the click, the board included.
        assertNull(shadowOf(create).getNextStartedActivity());
    }
}
