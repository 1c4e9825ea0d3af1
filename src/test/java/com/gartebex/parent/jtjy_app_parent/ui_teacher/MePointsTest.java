/*
 * Seeds three point records of the logged-in teacher in different months and checks the points
 * screen's total, this month's and last month's figures and the teacher's name.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import schoolserver.SchoolServer;

/** The teacher's points: total, this month's and last month's. */
@RunWith(RobolectricTestRunner.class)
public class MePointsTest {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTotals() throws Exception {
        SchoolServer server = login(TEACHER);
        // 2 points this month, 3 last month, 5 in an older month
        LocalDate today = LocalDate.now();
        // Dates are taken from today, so the records fall in the current month, the previous month
        // and three months back whenever the test runs.
        server.list("integrals").put(new JSONObject().put("id", 1652).put("userId", TEACHER).put("count", 5)
                .put("createTime", today.minusMonths(3) + " 08:00:00"));
        server.list("integrals").put(new JSONObject().put("id", 1650).put("userId", TEACHER).put("count", 2)
                .put("createTime", today + " 08:00:00"));
        server.list("integrals").put(new JSONObject().put("id", 1651).put("userId", TEACHER).put("count", 3)
                .put("createTime", today.minusMonths(1) + " 08:00:00"));
        Activity points = Robolectric.buildActivity(IntergalActivity.class, new Intent()).setup().get();
        // The total sums all three, 5 + 2 + 3 = 10; waiting for it ensures the load is done before
        // the monthly figures are read.
        waitFor("points", () -> text(points, R.id.total).equals("10"));
        assertEquals("2", text(points, R.id.now_month));
        assertEquals("3", text(points, R.id.last_month));
        assertEquals("李老师", text(points, R.id.teacher_name));
    }
}
