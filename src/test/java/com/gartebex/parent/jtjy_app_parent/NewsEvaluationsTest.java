/*
 * Robolectric tests of the parent's evaluation screens: the evaluation list, the score report, the
 * overall evaluation with its class ranking, and the monthly view. Each test logs in as user 2,
 * may add evaluations to the server's evaluations list through evaluate() or write values into the
 * "news" shared preferences that the screens read, and opens the screen with NewsNoticesTest.open
 * so the server answers only after the first layout. Rows are built with NewsNoticesTest.row and
 * read with text, and each asynchronous load is awaited with waitFor before its rows are checked.
 */
package com.gartebex.parent.jtjy_app_parent;

import static com.gartebex.parent.jtjy_app_parent.NewsNoticesTest.open;
import static com.gartebex.parent.jtjy_app_parent.NewsNoticesTest.row;
import static com.gartebex.parent.jtjy_app_parent.NewsNoticesTest.text;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.pullUp;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

import schoolserver.SchoolServer;

/** The child's evaluations, score report, overall evaluation with the class ranking, and monthly evaluation. */
@RunWith(RobolectricTestRunner.class)
public class NewsEvaluationsTest {
    /**
     * User id of the parent account the tests log in as; its child is student 1.
     */
    private static final int PARENT = 2;

    /** A teacher's evaluation of a student, as /addEvaForStudent.html stores it. */
    private static void evaluate(SchoolServer server, int studentId, int score, String content, String time) throws Exception {
        // The new id comes from the server's nextId over the same list, so added evaluations do
        // not clash with seeded ones; status 2 and the teacher id are fixed for every call.
        server.list("evaluations").put(new JSONObject().put("id", server.nextId(server.list("evaluations")))
                .put("teacherId", Teacher.TEACHER).put("studentId", studentId).put("status", 2).put("score", score)
                .put("content", content).put("createTime", time));
    }

    @Test
    public void evaluationsShowAndHomeworkOnesOpenTheHomework() throws Exception {
        SchoolServer server = login(PARENT);
        // Student 1 gets a score of 8; this evaluation is timed later than the homework review
        // below, so it is expected as row 0 and the review as row 1.
        evaluate(server, 1, 8, "帮助同学讲题", "2026-12-21 15:00:00");
        // A read-over homework result for homework 2 with a teacher comment; the screen lists it
        // as a homework evaluation.
        server.list("homeworkDone").put(new JSONObject().put("id", 1290).put("homeworkId", 2).put("studentId", 1)
                .put("finishTime", "2026-12-20 19:00:00").put("readOver", 1).put("score", "A").put("teaComment", "背得很熟"));
        Activity screen = open(server, New_school_evaluateActivity.class);
        ListView rows = screen.findViewById(R.id.activity_news_item_ll);
        // More than 2 rows: the two entries added here plus whatever the seed data provides.
        waitFor("evaluations", () -> rows.getAdapter().getCount() > 2);
        View score = row(rows, 0), homework = row(rows, 1);
        assertEquals("帮助同学讲题", text(score, R.id.news_item_trends_item_body));
        assertEquals("评分  8", text(score, R.id.news));
        assertEquals("作业评价", text(homework, R.id.news_item_trends_item_tital));
        assertEquals("背得很熟", text(homework, R.id.news_item_trends_item_body));
        // The row's time is the finish time cut to month-day and hour:minute.
        assertEquals("12-20 19:00", text(homework, R.id.news_item_trends_item_time));
        assertEquals("来自李老师老师", text(homework, R.id.item_come));

        homework.findViewById(R.id.news).performClick();
        ShadowActivity.IntentForResult done = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(HomeworkFinishActivtity.class.getName(), done.intent.getComponent().getClassName());
        assertEquals(2, done.intent.getIntExtra("homeId", 0));
        // Clicking the score area of a homework row starts the homework screen for a result with
        // request code 5, passing the homework id 2 as homeId.
        assertEquals(5, done.requestCode);
    }

    @Test
    public void scoreReportShowsEachExamWithRanksAndCourses() throws Exception {
        SchoolServer server = login(PARENT);
        // The report shows the student name from the "news" preferences, so it is written there
        // before the screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("userName", "王小明").commit();
        Activity screen = open(server, PersonScoreReportActivity.class);
        ListView rows = screen.findViewById(R.id.person_score_report_lv);
        waitFor("reports", () -> rows.getAdapter().getCount() == 2);
        View midterm = row(rows, 0), monthly = row(rows, 1);
        assertEquals("期中考试", text(midterm, R.id.tital));
        assertEquals("2026-11-12", text(midterm, R.id.time));
        assertEquals("王小明", text(midterm, R.id.student_name));
        assertEquals("1", text(midterm, R.id.class_rank));
        assertEquals("2", text(monthly, R.id.class_rank));
        GridView courses = midterm.findViewById(R.id.listview);
        // Each exam row carries its own grid of courses; the midterm has 2, and position 1 is math
        // with 98.
        assertEquals(2, courses.getAdapter().getCount());
        View math = courses.getAdapter().getView(1, null, courses);
        assertEquals("数学", text(math, R.id.name));
        assertEquals("98", text(math, R.id.score));
        assertEquals(1, ((LinearLayout) math.findViewById(R.id.scoreview_ll)).getChildCount());
    }

    @Test
    public void overallEvaluationPagesAndOpensTheClassRanking() throws Exception {
        SchoolServer server = login(PARENT);
        // the student's class, as login saves it: the ranking asks for this class
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit()
                .putString("classId", String.valueOf(server.findUser(PARENT).getInt("classId"))).commit();
        String[] days = {"2026-09-08", "2026-09-15", "2026-10-12", "2026-10-20", "2026-11-03", "2026-11-20"};
        // Six evaluations of 5 points each for student 1 make the expected total of 30.
        for (int i = 0; i < days.length; i++) evaluate(server, 1, 5, "第" + (i + 1) + "次", days[i] + " 10:00:00");
        // A 20-point evaluation for another student, student 3; it is left out of the total but
        // outranks student 1 in its week.
        evaluate(server, 3, 20, "按时完成值日", "2026-09-16 16:00:00");
        Activity screen = open(server, PersonSchoolEvaluaterActivity.class);
        ListView days7 = screen.findViewById(R.id.student_listview);
        waitFor("total", () -> "总得分 30".equals(text(screen.getWindow().getDecorView(), R.id.student_score)));
        assertEquals("三年级一班", text(screen.getWindow().getDecorView(), R.id.student_class));
        assertEquals("王小明", text(screen.getWindow().getDecorView(), R.id.student_name));
        assertEquals(2, screen.<LinearLayout>findViewById(R.id.score_ll).getChildCount());
        // The first page shows 6 day rows; the pull-up below loads more.
        waitFor("first page", () -> days7.getAdapter() != null && days7.getAdapter().getCount() == 6);
        pullUp(screen.findViewById(R.id.pullToRefreshLayout));
        waitFor("second page", () -> days7.getAdapter().getCount() > 6);
        // Days come newest first, so after the second page the earliest of the six days is the
        // last row.
        assertEquals("2026-09-08", text(row(days7, days7.getAdapter().getCount() - 1), R.id.daytime));

        screen.findViewById(R.id.class_evaluate).performClick();
        Intent ranking = shadowOf(screen).getNextStartedActivity();
        // The ranking screen is built from the intent the button click recorded.
        Activity bank = Robolectric.buildActivity(PersonSchoolEvaluaterBankActivity.class, ranking).setup().get();
        assertEquals("王小明:", text(bank.getWindow().getDecorView(), R.id.student_score_name));
        Gallery weeks = bank.findViewById(R.id.gallery);
        waitFor("weeks", () -> weeks.getAdapter().getCount() > 3);
        assertEquals("本周", weeks.getAdapter().getItem(0));
        // Gallery entry 0 is the current week and entry 2 is the week-2 label.
        assertEquals("第2周", weeks.getAdapter().getItem(2));
        ListView ranks = bank.findViewById(R.id.student_listview);
        // No evaluation falls in the current week, so the screen shows its empty-state view.
        waitFor("this week, none yet", () -> bank.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        // Selecting without animation makes the selection take effect at once, which starts the
        // week-2 load.
        weeks.setSelection(2, false);
        // In week 2 student 3 has 20 points and student 1 has 5, so student 3 ranks first and
        // student 1 second.
        waitFor("week 2", () -> ranks.getAdapter().getCount() == 2);
        assertEquals("1. 孙小刚 : ", text(row(ranks, 0), R.id.student_name));
        assertEquals("2. 王小明 : ", text(row(ranks, 1), R.id.student_name));
        assertEquals("5分", text(row(ranks, 1), R.id.evalute_score));
        waitFor("own stars", () -> bank.<LinearLayout>findViewById(R.id.weak_score_ll).getChildCount() == 1);

        // The last gallery entry is the whole term: student 1's 6 x 5 = 30 beats student 3's 20.
        weeks.setSelection(weeks.getAdapter().getCount() - 1, false);
        waitFor("term", () -> "1. 王小明 : ".equals(text(row(ranks, 0), R.id.student_name)));
        assertEquals("30分", text(row(ranks, 0), R.id.evalute_score));
    }

    @Test
    public void monthlyEvaluationLoadsThePickedMonth() throws Exception {
        SchoolServer server = login(PARENT);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Evaluations are dated in the current calendar year; the banner positions 2 and 3 clicked
        // below are expected to load March and April of it.
        evaluate(server, 1, 12, "朗读有感情", year + "-03-10 09:00:00");
        evaluate(server, 1, 5, "字写得端正", year + "-04-02 09:00:00");
        Activity screen = open(server, PersonSchoolEvaluaterFreeActivity.class);
        RecyclerView months = screen.findViewById(R.id.bannerview);
        ListView dayRows = screen.findViewById(R.id.student_listview);
        LinearLayout stars = screen.findViewById(R.id.score_ll);

        months.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.history_month).performClick();
        // March holds only the 12-point evaluation, so its total is 12 and 2 score views are
        // drawn.
        waitFor("March", () -> "12分".equals(text(screen.getWindow().getDecorView(), R.id.student_score)));
        assertEquals(2, stars.getChildCount());
        assertEquals(year + "-03-10", text(row(dayRows, 0), R.id.daytime));
        ListView march = row(dayRows, 0).findViewById(R.id.listview);
        assertEquals("朗读有感情", text(march.getAdapter().getView(0, null, march), R.id.body));

        months.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.history_month).performClick();
        waitFor("April", () -> "5分".equals(text(screen.getWindow().getDecorView(), R.id.student_score)));
        // April's single 5-point evaluation gives 1 score view.
        assertEquals(1, stars.getChildCount());
    }
}
