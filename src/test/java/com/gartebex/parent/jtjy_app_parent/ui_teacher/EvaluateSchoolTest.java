/*
 * Drives the teacher's school-wide evaluation screens against the SchoolServer that login returns.
 * A fragment is hosted in a bare activity, a row of its list opens the chooser, a named person in
 * the chooser opens the evaluation screen, and that screen's history button opens the monthly
 * records. Each step reads the next started intent from the shadow of the current activity and
 * builds the target activity from it by hand, so the helpers run in that order and each returns
 * what the next one needs. Server state is checked through item and the server's lists.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import static com.gartebex.parent.jtjy_app_parent.Teacher.TEACHER;
import static com.gartebex.parent.jtjy_app_parent.Teacher.item;
import static com.gartebex.parent.jtjy_app_parent.Teacher.login;
import static com.gartebex.parent.jtjy_app_parent.Teacher.waitFor;
import static com.gartebex.parent.jtjy_app_parent.ui_teacher.EvaluateClassTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.fragment.EvaluateFreeStudentFragment;
import com.gartebex.parent.jtjy_app_parent.fragment.EvaluateFreeTeacherFragment;
import com.gartebex.parent.jtjy_app_parent.model.EvaluateProject;
import com.gartebex.parent.jtjy_app_parent.model.SchoolGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import schoolserver.SchoolServer;

/** School-wide evaluation: the student and teacher lists, the chooser, one evaluation and its monthly history. */
@RunWith(RobolectricTestRunner.class)
public class EvaluateSchoolTest {

    /** A fragment nothing in the app shows, in a plain activity. */
    static FragmentActivity host(Fragment fragment) {
        // setup drives the activity to resumed, so android.R.id.content exists before the fragment
        // is added to it.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views can be looked up as soon as
        // host returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    static ExpandableListAdapter classes(FragmentActivity host) throws Exception {
        ExpandableListView grades = host.findViewById(R.id.listview);
        // The adapter is set only after the fragment's load completes, so waitFor polls for it
        // instead of reading it straight away.
        waitFor("classes", () -> grades.getExpandableListAdapter() != null);
        return grades.getExpandableListAdapter();
    }

    /** The chooser a list row opens, with its list grouped. */
    static Activity chooser(Activity from, View row) {
        // The click only records an intent on the shadow; getNextStartedActivity takes it, and the
        // chooser is then built from it explicitly.
        row.performClick();
        Intent chose = shadowOf(from).getNextStartedActivity();
        assertEquals(TeacherEvaluateChoseActivity.class.getName(), chose.getComponent().getClassName());
        Activity chooser = Robolectric.buildActivity(TeacherEvaluateChoseActivity.class, chose).setup().get();
        // Idling the main looper runs the chooser's posted work, so its list is grouped before
        // callers read it.
        shadowOf(Looper.getMainLooper()).idle();
        return chooser;
    }

    /** The evaluation screen the chooser opens for this person, its evaluation sent; the intent it was opened by. */
    static Intent evaluate(Activity chooser, String name, String content) throws Exception {
        ListView groups = chooser.findViewById(R.id.student_lv);
        // Each group row holds its own nested ListView of people, so both adapters are inflated
        // through getView and scanned until a row whose student_name text equals the name exactly.
        for (int g = 0; g < groups.getAdapter().getCount(); g++) {
            ListView people = groups.getAdapter().getView(g, null, groups).findViewById(R.id.item_lv);
            for (int p = 0; p < people.getAdapter().getCount(); p++) {
                View row = people.getAdapter().getView(p, null, people);
                if (!text(row, R.id.student_name).equals(name)) continue;
                row.performClick();
                Intent open = shadowOf(chooser).getNextStartedActivity();
                Activity to = Robolectric.buildActivity(TeacherToEvaluateActivity.class, open).setup().get();
                ((EditText) to.findViewById(R.id.evaluate_et)).setText(content);
                // The send button is clicked after the text is set; the screen finishing is the
                // sign that the evaluation was sent, so waitFor polls isFinishing.
                to.findViewById(R.id.to_evalaute).performClick();
                waitFor("sent", to::isFinishing);
                // The intent is returned rather than the activity because history builds a fresh
                // evaluation screen from it.
                return open;
            }
        }
        // Reached only when no group held a row with that name, which fails the test.
        throw new AssertionError("no row of " + name);
    }

    /** The monthly history the evaluation screen's history button opens. */
    static Activity history(Intent evaluation) {
        // A new evaluation screen is built from the same intent, since the one that sent the
        // evaluation has finished.
        Activity to = Robolectric.buildActivity(TeacherToEvaluateActivity.class, evaluation).setup().get();
        to.findViewById(R.id.history).performClick();
        Intent open = shadowOf(to).getNextStartedActivity();
        return Robolectric.buildActivity(TeacherEvaluateFreeHistoryActivity.class, open).setup().get();
    }

    static View record(Activity history, int position) throws Exception {
        ListView records = history.findViewById(R.id.contentview);
        // Waits for more than position records, so position 0 waits for at least one.
        waitFor("records", () -> records.getAdapter().getCount() > position);
        return records.getAdapter().getView(position, null, records);
    }

    @Test
    public void aStudentIsFoundByClassEvaluatedAndShownInTheMonth() throws Exception {
        SchoolServer server = login(TEACHER);
        FragmentActivity host = host(new EvaluateFreeStudentFragment());
        ExpandableListView list = host.findViewById(R.id.listview);
        ExpandableListAdapter classes = classes(host);
        // Rows are inflated with a null convertView, so each getGroupView or getChildView call
        // returns a fresh view from the adapter's current data.
        assertEquals("三年级", text(classes.getGroupView(0, true, null, list), R.id.evaluate_free_grade));
        assertEquals(2, classes.getChildrenCount(0));
        View classOne = classes.getChildView(0, 0, false, null, list);
        assertEquals("三年级一班1", text(classOne, R.id.item_name));

        Activity chooser = chooser(host, classOne);
        assertEquals("学生评价", text(chooser.getWindow().getDecorView(), R.id.register_total));
        ListView groups = chooser.findViewById(R.id.student_lv);
        assertEquals(3, groups.getAdapter().getCount());
        ListView strip = chooser.findViewById(R.id.namelv);
        // The strip entry is re-inflated after the click, so the 20 text size checked below comes
        // from state the adapter kept, not from the clicked view.
        strip.performItemClick(strip.getAdapter().getView(22, null, strip), 22, 0);
        assertEquals(20f, ((TextView) strip.getAdapter().getView(22, null, strip)).getTextSize(), 0.1);
        // Filtering follows the typed text with no submit: right after setText only one group
        // remains, named Z.
        chooser.findViewById(R.id.search_rel).performClick();
        ((EditText) chooser.findViewById(R.id.news_search)).setText("小红");
        assertEquals(1, groups.getAdapter().getCount());
        assertEquals("Z", ((SchoolGroup) groups.getAdapter().getItem(0)).name);

        Intent evaluation = evaluate(chooser, "赵小红", "乐于助人");
        // The extra is the grade text 三年级 followed by 三年级一班.
        assertEquals("三年级三年级一班", evaluation.getStringExtra("className"));
        // item finds the stored evaluation by its content, so these asserts check what the server
        // received: student 2 with score 1.
        JSONObject stored = item(server, "evaluations", "content", "乐于助人");
        assertEquals(2, stored.getInt("studentId"));
        assertEquals(1, stored.getInt("score"));

        Activity month = history(evaluation);
        View shown = record(month, 0);
        assertEquals("乐于助人1", text(shown, R.id.evaluate_content));
        assertEquals("李老师对", text(shown, R.id.evaluate_teacher));
        assertEquals("赵小红点评", text(shown, R.id.evaluate_student));
        RecyclerView months = month.findViewById(R.id.bannerview);
        // A month cell is created and bound by hand: position 11, or 0 when the current month is
        // December (Calendar.MONTH 11). Since the evaluation was stored this month, the other
        // month must show nodata.
        RecyclerView.ViewHolder other = months.getAdapter().createViewHolder(months, 0);
        months.getAdapter().bindViewHolder(other, Calendar.getInstance().get(Calendar.MONTH) == 11 ? 0 : 11);
        other.itemView.findViewById(R.id.history_month).performClick();
        waitFor("another month, none", () -> month.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aTeacherIsFoundByGroupEvaluatedAndShownInTheMonth() throws Exception {
        SchoolServer server = login(TEACHER);
        FragmentActivity host = host(new EvaluateFreeTeacherFragment());
        ListView groups = host.findViewById(R.id.listview);
        waitFor("groups", () -> groups.getAdapter().getCount() == 2);
        assertEquals("语文组", text(groups.getAdapter().getView(0, null, groups), R.id.item_name));
        host.findViewById(R.id.evaluatefree_studentsearchll).performClick();
        EditText search = host.findViewById(R.id.evaluatefree_studentsearchet);
        search.setText("陈");
        // The search runs on the keyboard's search action, so onEditorAction follows each setText.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("found", () -> groups.getAdapter().getCount() == 1);
        search.setText("无名");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search with no match shows the toast and leaves the list as the previous search left
        // it, one group.
        waitFor("none found", () -> "未搜索到数据！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, groups.getAdapter().getCount());

        Activity chooser = chooser(host, groups.getAdapter().getView(0, null, groups));
        assertEquals("教师评价", text(chooser.getWindow().getDecorView(), R.id.register_total));
        Intent evaluation = evaluate(chooser, "陈老师", "课堂生动");
        // The teacher chooser opens the evaluation screen with type 1.
        assertEquals(1, evaluation.getIntExtra("type", 0));
        JSONObject stored = item(server, "teacherEvaluations", "content", "课堂生动");
        // The server records the evaluated teacher as userId 1802 and the logged-in teacher as
        // teacherId.
        assertEquals(1802, stored.getInt("userId"));
        assertEquals(TEACHER, stored.getInt("teacherId"));

        View shown = record(history(evaluation), 0);
        assertEquals("课堂生动1", text(shown, R.id.evaluate_content));
        assertEquals("陈老师点评", text(shown, R.id.evaluate_student));
    }

    @Test
    public void aClassWithoutStudentsOpensAnEmptyChooserAndAFruitlessSearchKeepsTheList() throws Exception {
        SchoolServer server = login(TEACHER);
        // The class is added before the fragment loads, with no students; its gradeId puts it
        // under the first grade as the third class.
        server.list("classes").put(new JSONObject().put("id", 1991).put("schoolId", 1).put("gradeId", 1900).put("name", "三年级三班"));
        FragmentActivity host = host(new EvaluateFreeStudentFragment());
        ExpandableListView list = host.findViewById(R.id.listview);
        classes(host);
        // classes only waits for an adapter, so a second wait is needed until the added class is
        // listed.
        waitFor("three classes", () -> list.getExpandableListAdapter().getChildrenCount(0) == 3);
        Activity chooser = chooser(host, list.getExpandableListAdapter().getChildView(0, 2, false, null, list));
        // The chooser's data extra carries the class's users; here it is empty, and so is the
        // grouped list.
        EvaluateProject empty = (EvaluateProject) chooser.getIntent().getSerializableExtra("data");
        assertEquals(0, empty.getUsers().size());
        assertEquals(0, ((ListView) chooser.findViewById(R.id.student_lv)).getAdapter().getCount());

        host.findViewById(R.id.evaluatefree_studentsearchll).performClick();
        EditText search = host.findViewById(R.id.evaluatefree_studentsearchet);
        search.setText("无名");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The student fragment's toast has no trailing ！, unlike the teacher fragment's, and the
        // wait matches the text exactly.
        waitFor("none found", () -> "未搜索到数据".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void aRefusedMonthStopsTheProgressBar() throws Exception {
        login(TEACHER);
        // Overwriting the stored token after login makes the server refuse with the message token
        // invalid.
        RuntimeEnvironment.getApplication().getSharedPreferences("news", 0).edit().putString("token", "expired").commit();
        // The history screen is built directly with a stuId extra, without going through the
        // chooser.
        Activity month = Robolectric.buildActivity(TeacherEvaluateFreeHistoryActivity.class, new Intent().putExtra("stuId", 2)).setup().get();
        waitFor("refused", () -> "token invalid".equals(ShadowToast.getTextOfLatestToast()));
        // Idling after the toast lets the failure handling finish before the progress bar's
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, month.findViewById(R.id.progessbar).getVisibility());
    }
}
