/*
 * Drives the teacher's class evaluation screens under Robolectric against a SchoolServer: praising
 * or criticizing single students, praising several at once, a free evaluation with a score picked
 * on a wheel and reusable templates, the weekly class ranking, and a student's paged history.
 * Screens are built from intents the test writes itself or captures with getNextStartedActivity,
 * and the main looper is idled so that posted work runs. Results are checked in the server's
 * evaluations list. The evaluate helper writes entries straight into that list to seed the ranking
 * and the history without going through the app. Templates are kept in the app's DatabaseHelper,
 * so a later form in the same test lists what an earlier one saved.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.pullUp;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.MyTool.DatabaseHelper;
import com.gartebex.parent.jtjy_app_parent.MyView.WheelView;
import com.gartebex.parent.jtjy_app_parent.New_school_evaluateActivity;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.DayEvaluations;
import com.gartebex.parent.jtjy_app_parent.model.SchoolGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import schoolserver.SchoolServer;

/** Evaluating a class's students (TeacherEvaluateActivity), a free evaluation, the class ranking and a student's history. */
@RunWith(RobolectricTestRunner.class)
public class EvaluateClassTest {

    /**
     * Reads a TextView's text by id inside the given view.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The class's evaluation screen, opened by its Intent (nothing in the app starts it), with its students listed. */
    static Activity classScreen(int classId) {
        // The id extra selects the class. Idling the main looper afterwards runs the work posted
        // during setup, so the student load can start before the caller waits.
        Activity screen = Robolectric.buildActivity(TeacherEvaluateActivity.class, new Intent().putExtra("id", classId)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** A student's row in the grouped list, built as the list shows it. */
    static View studentRow(Activity screen, String name) {
        // Walks every group row and builds its nested student list, then returns the first row
        // whose name matches. Rows are made by calling getView with no view to reuse. A name not
        // found throws AssertionError naming the student.
        ListView groups = screen.findViewById(R.id.student_lv);
        for (int g = 0; g < groups.getAdapter().getCount(); g++) {
            ListView students = groups.getAdapter().getView(g, null, groups).findViewById(R.id.item_lv);
            for (int s = 0; s < students.getAdapter().getCount(); s++) {
                View row = students.getAdapter().getView(s, null, students);
                if (text(row, R.id.student_name).equals(name)) return row;
            }
        }
        throw new AssertionError("no row of " + name);
    }

    /** What a button of a student's row in class 1 opens. */
    static Intent fromRow(String name, int button) throws Exception {
        // Opens class 1 afresh on each call, so the intent returned is the one started by this
        // click.
        Activity screen = classScreen(1);
        waitFor("students", () -> ((ListView) screen.findViewById(R.id.student_lv)).getAdapter() != null);
        studentRow(screen, name).findViewById(button).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** How many items a server list holds (for waits). */
    static int size(SchoolServer server, String list) {
        // Turns the checked exception from server.list into an AssertionError, so size can be
        // called inside waitFor lambdas.
        try {
            return server.list(list).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void confirm() {
        // Presses sure on the most recent dialog; the tests wait for the server's evaluations to
        // grow after this press.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
    }

    @Test
    public void classStudentsArePraisedCriticizedAndEvaluatedTogether() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity screen = classScreen(1);
        ListView groups = screen.findViewById(R.id.student_lv);
        waitFor("students", () -> groups.getAdapter() != null);
        // Students are grouped under capital initials in the order S, W, Z.
        assertEquals("S", ((SchoolGroup) groups.getAdapter().getItem(0)).name);
        assertEquals("W", ((SchoolGroup) groups.getAdapter().getItem(1)).name);
        assertEquals("Z", ((SchoolGroup) groups.getAdapter().getItem(2)).name);

        View wang = studentRow(screen, "王小明");
        wang.findViewById(R.id.evaluate_good).performClick();
        confirm();
        waitFor("praise", () -> size(server, "evaluations") == 1);
        // A single praise is stored with status 1, score 1 and fixed content.
        JSONObject praise = item(server, "evaluations", "studentId", 1);
        assertEquals(1, praise.getInt("status"));
        assertEquals(1, praise.getInt("score"));
        assertEquals("给了一个鼓励", praise.getString("content"));
        waitFor("told", () -> "评价成功".equals(ShadowToast.getTextOfLatestToast()));
        // The praised row's good button stays selected after the toast.
        assertTrue(wang.findViewById(R.id.evaluate_good).isSelected());
        studentRow(screen, "孙小刚").findViewById(R.id.evaluate_bad).performClick();
        confirm();
        waitFor("criticism", () -> size(server, "evaluations") == 2);
        // A criticism is stored with score -1 and its own fixed content.
        assertEquals(-1, item(server, "evaluations", "studentId", 3).getInt("score"));
        assertEquals("给了一个批评", item(server, "evaluations", "studentId", 3).getString("content"));

        // check mode: two students praised at once, or both sent to the free evaluation
        screen.findViewById(R.id.write).performClick();
        View zhao = studentRow(screen, "赵小红");
        // In check mode each row shows its checkbox and hides its per-student buttons.
        assertEquals(View.VISIBLE, zhao.findViewById(R.id.checkbox).getVisibility());
        assertEquals(View.GONE, zhao.findViewById(R.id.ll).getVisibility());
        zhao.findViewById(R.id.checkbox).performClick();
        studentRow(screen, "王小明").findViewById(R.id.checkbox).performClick();
        screen.findViewById(R.id.mult_evaluate_good).performClick();
        confirm();
        // Two more praises take the list from 2 to 4 entries.
        waitFor("both praised", () -> size(server, "evaluations") == 4);
        assertEquals("给了一个鼓励", item(server, "evaluations", "studentId", 2).getString("content"));
        screen.findViewById(R.id.mult_evaluate_free).performClick();
        // The free evaluation receives the ticked ids in tick order, 2 then 1, joined with a comma
        // in a string extra.
        assertEquals("2,1", shadowOf(screen).getNextStartedActivity().getStringExtra("studentId"));
        screen.findViewById(R.id.cancel).performClick();
        // Cancel leaves check mode: write shows again and the row checkboxes hide.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.write).getVisibility());
        assertEquals(View.GONE, studentRow(screen, "赵小红").findViewById(R.id.checkbox).getVisibility());

        // Tapping a row body opens the history with the student's id as an int extra.
        // class_evaluate opens the ranking with classId 1.
        studentRow(screen, "赵小红").findViewById(R.id.rl).performClick();
        Intent history = shadowOf(screen).getNextStartedActivity();
        assertEquals(TeacherEvaluaterHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(2, history.getIntExtra("studentId", 0));
        screen.findViewById(R.id.class_evaluate).performClick();
        assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("classId", 0));
    }

    @Test
    public void freeEvaluationWithAScoreAndTemplatesReachesTheParent() throws Exception {
        SchoolServer server = login(TEACHER);
        Intent free = fromRow("王小明", R.id.evaluate_add);
        assertEquals(EvaluateFreeActivity.class.getName(), free.getComponent().getClassName());
        Activity form = Robolectric.buildActivity(EvaluateFreeActivity.class, free).setup().get();
        // No template exists yet, so the template module is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.mymodule).getVisibility());
        ((EditText) form.findViewById(R.id.evaluate_et)).setText("上课积极发言");

        form.findViewById(R.id.evaluate_chose_score).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        WheelView wheel = picker.findViewById(R.id.score_view);
        ViewGroup column = (ViewGroup) wheel.getChildAt(0);
        // Half a second of looper time lets the wheel lay out and settle before its rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // the wheel starts on the score the form holds
        for (int i = 0; i < column.getChildCount(); i++) {
            TextView row = (TextView) column.getChildAt(i);
            // Each visible row is black exactly when its text is 1, the score the form starts
            // with.
            assertEquals(row.getText().toString(), row.getText().toString().equals("1"), row.getCurrentTextColor() == Color.BLACK);
        }
        // Scrolling two row heights and releasing makes the wheel settle two rows further on, from
        // 1 to 3, which sure then writes as 3分.
        wheel.scrollTo(0, 2 * column.getChildAt(0).getHeight());
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        picker.findViewById(R.id.trues).performClick();
        assertEquals("3分", text(form.getWindow().getDecorView(), R.id.evaluate_score));

        form.findViewById(R.id.to_evalaute).performClick();
        waitFor("sent", form::isFinishing);
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
        // The free evaluation is stored for student 1 with the chosen score 3 and status 1.
        JSONObject stored = item(server, "evaluations", "content", "上课积极发言");
        assertEquals(1, stored.getInt("studentId"));
        assertEquals(3, stored.getInt("score"));
        assertEquals(1, stored.getInt("status"));

        // saved as a template: the next form lists it, inserts it, deletes it
        Activity next = Robolectric.buildActivity(EvaluateFreeActivity.class, free).setup().get();
        ListView templates = next.findViewById(R.id.listview);
        assertEquals(View.VISIBLE, next.findViewById(R.id.mymodule).getVisibility());
        View template = templates.getAdapter().getView(0, null, templates);
        template.findViewById(R.id.modul_name).performClick();
        assertEquals("上课积极发言", text(next.getWindow().getDecorView(), R.id.evaluate_et));
        template.findViewById(R.id.modul_delete).performClick();
        // Deleting the only template hides the template list.
        assertEquals(View.GONE, templates.getVisibility());

        // the parent of 王小明 sees it among the child's evaluations
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putInt("userId", 2)
                .putString("token", server.issueToken(2)).putInt("userType", 0).commit();
        Activity parent = Robolectric.buildActivity(New_school_evaluateActivity.class).setup().get();
        ListView rows = parent.findViewById(R.id.activity_news_item_ll);
        waitFor("parent's list", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        assertEquals("上课积极发言", text(rows.getAdapter().getView(0, null, rows), R.id.news_item_trends_item_body));
    }

    @Test
    public void rankingByWeekWithTheChosenTabUnderlined() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity classes = classScreen(1);
        classes.findViewById(R.id.class_evaluate).performClick();
        Intent rank = shadowOf(classes).getNextStartedActivity();
        String now = SchoolServer.now();
        // Two evaluations fall in the current week; the third is dated into the term's second
        // week.
        evaluate(server, 2, 5, now);
        evaluate(server, 1, 2, now);
        evaluate(server, 3, 4, "2026-09-15 10:00:00");
        Activity screen = Robolectric.buildActivity(TeacherEvaluateClassRankActivity.class, rank).setup().get();
        Gallery weeks = screen.findViewById(R.id.gallery);
        ListView ranks = screen.findViewById(R.id.evaluate_list);
        // This week lists two students, ranked by score, so 5 comes before 2.
        waitFor("this week", () -> ranks.getAdapter().getCount() == 2);
        // The gallery starts with 本周, counts weeks by number from position 1, and ends with the
        // whole term.
        assertEquals("本周", weeks.getAdapter().getItem(0));
        assertEquals("第2周", weeks.getAdapter().getItem(2));
        assertEquals("本学期", weeks.getAdapter().getItem(weeks.getAdapter().getCount() - 1));
        View first = ranks.getAdapter().getView(0, null, ranks);
        assertEquals("1. 赵小红 : ", text(first, R.id.student_name));
        assertEquals("5分", text(first, R.id.evalute_score));
        int chosen = screen.getResources().getColor(R.color.total_bg);
        // The selected tab's underline takes the total_bg colour, both at start and after the
        // selection changes.
        assertEquals(chosen, ((ColorDrawable) weeks.getSelectedView().findViewById(R.id.line).getBackground()).getColor());

        // setSelection without animation switches to week 2, and the list reloads with its one
        // student.
        weeks.setSelection(2, false);
        waitFor("week 2", () -> ranks.getAdapter().getCount() == 1);
        assertEquals("1. 孙小刚 : ", text(ranks.getAdapter().getView(0, null, ranks), R.id.student_name));
        assertEquals(chosen, ((ColorDrawable) weeks.getSelectedView().findViewById(R.id.line).getBackground()).getColor());
        weeks.setSelection(1, false);
        // Week 1 has no evaluations, so nodata shows.
        waitFor("week 1, none", () -> screen.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
    }

    static void evaluate(SchoolServer server, int studentId, int score, String time) throws Exception {
        // Appends an evaluation straight to the server list with the next free id, status 2 and
        // content built from the score, without going through the app.
        server.list("evaluations").put(new JSONObject().put("id", server.nextId(server.list("evaluations")))
                .put("teacherId", TEACHER).put("studentId", studentId).put("status", 2).put("score", score)
                .put("content", "第" + score + "分").put("createTime", time));
    }

    @Test
    public void studentsHistoryShowsTheTotalAndPagesByDay() throws Exception {
        SchoolServer server = login(TEACHER);
        // Seven days scored 1 to 7 give a total of 1 + 2 + ... + 7 = 28.
        for (int day = 1; day <= 7; day++) evaluate(server, 3, day, "2026-11-0" + day + " 10:00:00");
        Intent open = fromRow("孙小刚", R.id.rl);
        Activity screen = Robolectric.buildActivity(TeacherEvaluaterHistoryActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView days = screen.findViewById(R.id.student_listview);
        // The first page holds six days, newest first.
        waitFor("first page", () -> days.getAdapter().getCount() == 6);
        waitFor("total", () -> text(screen.getWindow().getDecorView(), R.id.student_score).equals("总得分 28"));
        assertEquals("孙小刚", text(screen.getWindow().getDecorView(), R.id.student_name));
        assertEquals("三年级一班", text(screen.getWindow().getDecorView(), R.id.student_class));
        assertEquals(2, screen.<LinearLayout>findViewById(R.id.score_ll).getChildCount()); // the total and one star of 25
        assertEquals("2026-11-07", ((DayEvaluations) days.getAdapter().getItem(0)).getDayTime());

        // pullUp loads the second page, which adds the oldest remaining day as item 6.
        pullUp(screen.findViewById(R.id.pullToRefreshLayout));
        waitFor("second page", () -> days.getAdapter().getCount() == 7);
        assertEquals("2026-11-01", ((DayEvaluations) days.getAdapter().getItem(6)).getDayTime());
    }

    @Test
    public void refusalsAndMissingInputLeaveTheScreensOpen() throws Exception {
        SchoolServer server = login(TEACHER);
        // For unknown class 99 the server's refusal is shown as a toast and the loading dialog is
        // closed.
        Activity unknown = classScreen(99);
        waitFor("refused", () -> "不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A class with no students is added straight to the server, so its load comes back empty.
        server.list("classes").put(new JSONObject().put("id", 1990).put("schoolId", 1).put("name", "三年级九班"));
        classScreen(1990);
        waitFor("empty class", () -> "暂无数据！".equals(ShadowToast.getTextOfLatestToast()));

        Activity screen = classScreen(1);
        waitFor("students", () -> ((ListView) screen.findViewById(R.id.student_lv)).getAdapter() != null);
        screen.findViewById(R.id.write).performClick();
        // Multi-criticism with nothing ticked is refused with a toast.
        screen.findViewById(R.id.mult_evaluate_bad).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您还没有选择学生", ShadowToast.getTextOfLatestToast());

        // The free form reads studentId as a string extra here; 99 matches no student.
        Activity form = Robolectric.buildActivity(EvaluateFreeActivity.class, new Intent().putExtra("studentId", "99")).setup().get();
        // Empty content is refused before anything is sent.
        form.findViewById(R.id.to_evalaute).performClick();
        assertEquals("评论内容不完整", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.evaluate_et)).setText("很好");
        form.findViewById(R.id.to_evalaute).performClick();
        // The server refuses the unknown student; the form stays open and nothing is stored.
        waitFor("refused", () -> "不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        assertEquals(0, server.list("evaluations").length());

        // Clearing toasts makes sure the history's refusal is a new toast.
        ShadowToast.reset();
        Robolectric.buildActivity(TeacherEvaluaterHistoryActivity.class, new Intent().putExtra("studentId", 99)).setup();
        waitFor("history refused", () -> "不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aScrolledScoreThatIsCancelledIsNotSent() throws Exception {
        SchoolServer server = login(TEACHER);
        Activity form = Robolectric.buildActivity(EvaluateFreeActivity.class, new Intent().putExtra("studentId", "1")).setup().get();
        ((EditText) form.findViewById(R.id.evaluate_et)).setText("认真听讲");
        form.findViewById(R.id.evaluate_chose_score).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        WheelView wheel = picker.findViewById(R.id.score_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The wheel is moved to 3, but cancel discards it, so the form keeps 1 and sends that
        // score.
        wheel.scrollTo(0, 2 * ((ViewGroup) wheel.getChildAt(0)).getChildAt(0).getHeight());
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        picker.findViewById(R.id.cancel).performClick();
        form.findViewById(R.id.to_evalaute).performClick();
        waitFor("sent", form::isFinishing);
        assertEquals(1, item(server, "evaluations", "content", "认真听讲").getInt("score"));
    }

    @Test
    public void aDeselectedTemplateLeavesTheOtherWithoutAComma() throws Exception {
        login(TEACHER);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Two templates are written straight into the database before the form opens, so the form
        // lists both.
        EvaluateFreeActivity.addHistory(db, "上课认真");
        EvaluateFreeActivity.addHistory(db, "作业工整");
        Activity form = Robolectric.buildActivity(EvaluateFreeActivity.class, new Intent().putExtra("studentId", "1")).setup().get();
        ListView templates = form.findViewById(R.id.listview);
        View first = templates.getAdapter().getView(0, null, templates).findViewById(R.id.modul_name);
        // Selecting the first template and then the second joins their texts with a comma.
        // Deselecting the first must leave only the second, with no comma left over.
        first.performClick();
        templates.getAdapter().getView(1, null, templates).findViewById(R.id.modul_name).performClick();
        first.performClick();
        assertEquals("作业工整", text(form.getWindow().getDecorView(), R.id.evaluate_et));
    }
}
