/*
 * Shows the users of an EvaluateProject, passed in the launching Intent, as a list grouped by the
 * pinyin initial of each name, and submits an evaluation for a chosen set. onCreate reads the
 * Intent extras. initData loads the users and builds a 27-entry letter index. initViews wires the
 * views and posts a message, so the main-thread handler groups the users and installs the list
 * adapter. Tapping a letter in the side index scrolls the list to that group, typing in the search
 * box rebuilds the list from matching entries, and submission sends the joined student ids to the
 * server on an AsyncTask whose reply is shown as a toast.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.TeacherChoseClassAdapter;
import com.gartebex.parent.jtjy_app_parent.model.EvaluateProject;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.model.SchoolGroup;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the search bar and the search box, both of which open search
 * mode.
 */
public class TeacherEvaluateChoseActivity extends Activity implements View.OnClickListener {

    private ListView studentListView;
    private TextView goBack;
    private List<School> students;
    private List<SchoolGroup> sections;
    private EditText searchEdit;
    private RelativeLayout searchLayout;
    private LinearLayout contentLayout;
    /**
     * Students the evaluation is sent for; evaluateSelected will not open the dialog while this is
     * empty, and uncheckAll empties it.
     */
    private List<School> selectedStudents;
    private             int                  classId;
    private ProgressDialog        loadingDialog;
    private TeacherChoseClassAdapter adapter;
    /**
     * Filtered groups shown while searching; filterSchools clears and refills this list on every
     * text change.
     */
    private List<SchoolGroup> searchSections = new ArrayList<>();
    private String            studentIds;
    private String            content;
    private EvaluateProject   project;
    private int               type;
    private TextView titleView;
    private ListView namelv;
    private NameAdapter nameAdapter;
    private School              selectedSchool;
    private PinyinConverter pinyinHelper = new PinyinConverter();
    /**
     * Side index labels: A to Z followed by "#", the bucket groupByPinyin uses for names whose
     * initial is not a Latin letter. Position i here matches position i in schools.
     */
    private String[] letters = new String[]{"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U",
            "V","W","X","Y","Z","#"};
    /**
     * One School per letter, used only as an entry of the side index; its check flag marks the
     * highlighted letter.
     */
    private List<School> schools = new ArrayList<>();
    /**
     * Created on the main thread, so the message posted from initViews is handled later on that
     * thread. It regroups the students field and does not use msg.obj.
     */
    private Handler              handler      = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // 将所有的学生按拼音首字母分组

                sections = groupByPinyin(students);
                // A new adapter replaces any previous one, so the list always shows the freshly
                // grouped sections.
                adapter = new TeacherChoseClassAdapter(sections, TeacherEvaluateChoseActivity.this, type);
                studentListView.setAdapter(adapter);

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_evaluate_chose);
        // The class id defaults to 0 when the extra is missing; only StudentListTask sends it.
        classId = getIntent().getIntExtra("id", 0);
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setMessage("正在加载,请稍等...");
        // The "data" extra must hold an EvaluateProject, because initData calls getUsers on it and
        // would throw on null.
        project = (EvaluateProject) getIntent().getSerializableExtra("data");
        type = getIntent().getIntExtra("type", 0);
        // initData must run first, because initViews posts the students list that initData fills
        // in.
        initData();
        initViews();
    }

    private void initData() {
        students = new ArrayList<>();
        sections = new ArrayList<>();
        // Grouping the still-empty list gives an empty sections list, so sections is never null
        // before the handler regroups it.
        sections = groupByPinyin(students);
        selectedStudents = new ArrayList<>();
        // students now refers to the project's own list, so later additions by StudentListTask go
        // into that same list.
        students = project.getUsers();
        // Builds the 27 index entries in the order of letters, all unchecked.
        for (int i = 0;i<letters.length;i++){
            School school = new School();
            school.setName(letters[i]);
            school.setCheck(false);
            schools.add(school);
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        //返回
        goBack = (TextView) findViewById(R.id.go_back);
        //搜索
        searchEdit = (EditText) findViewById(R.id.news_search);

        searchEdit.setOnClickListener(this);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchLayout = (RelativeLayout) findViewById(R.id.search_rel);
        searchLayout.setOnClickListener(this);

        contentLayout = (LinearLayout) findViewById(R.id.ll);
        studentListView = (ListView) findViewById(R.id.student_lv);
        namelv = (ListView) findViewById(R.id.namelv);

        titleView = (TextView) findViewById(R.id.register_total);
        // A type of 1 titles the screen as teacher evaluation; any other value, including the
        // default 0, titles it as student evaluation.
        if (type == 1) {
            titleView.setText("教师评价");
        } else {
            titleView.setText("学生评价");
        }
        // Grouping is deferred to the handler instead of being done inline; the message is
        // processed after the views above have been found.
        Message message = new Message();
        message.obj = students;
        message.what = 1;
        handler.sendMessage(message);

        nameAdapter = new NameAdapter();
        namelv.setAdapter(nameAdapter);

        // Only one letter is highlighted at a time: the previous one is cleared before the new one
        // is set and the index is redrawn.
        namelv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectedSchool!=null){
                    selectedSchool.setCheck(false);
                }
                selectedSchool = schools.get(position);
                selectedSchool.setCheck(true);
                nameAdapter.notifyDataSetChanged();
                // Scrolls to the group whose name equals the tapped letter. Group names are
                // unique, so at most one matches, and nothing scrolls if that letter has no
                // students.
                for (int i = 0; i < sections.size(); i++) {
                    if (sections.get(i).name.equals(letters[position])) {
                        studentListView.setSelection(i);
                    }
                }

            }
        });
    }

    /**
     * 全选
     */
    private void checkAll() {
        // Marks every student in every group as checked and redraws; selectedStudents is not
        // touched here.
        for (int i = 0; i < sections.size(); i++) {
            SchoolGroup section = sections.get(i);
            for (int j = 0; j < section.schools.size(); j++) {
                School school = section.schools.get(j);
                school.setCheck(true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void uncheckAll() {
        // Clears the selection list as well as every check flag, then redraws through the current
        // adapter.
        selectedStudents.clear();
        for (int i = 0; i < sections.size(); i++) {
            SchoolGroup section = sections.get(i);
            for (int j = 0; j < section.schools.size(); j++) {
                School school = section.schools.get(j);
                school.setCheck(false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 开始评价
     */
    private void evaluateSelected(int status, int score) {
        // A local handler whose only job is to post the no-students-selected toast.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Toast.makeText(TeacherEvaluateChoseActivity.this, "您还没有选择学生", Toast.LENGTH_SHORT).show();
            }
        };
        //判断有没有选中的学生
        if (selectedStudents.size() == 0) {
            handler.sendEmptyMessage(1);
        } else {
            showEvaluateDialog(status, score);
        }
    }

    /**
     * The dialog cannot be closed by tapping outside it; only cancel or sure dismiss it. Sure then
     * submits the current selectedStudents with the status and score captured here.
     */
    public void showEvaluateDialog(final int status, final int score) {
        View view = getLayoutInflater().inflate(R.layout.teacher_evaluate_dialog, null);
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView sure = (TextView) view.findViewById(R.id.sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                submitEvaluate(selectedStudents, status, score);
            }
        });
    }

    /**
     * 显示搜索框
     */
    public void showSearch() {
        // Swaps the content area for the search box and gives the box focus, so typing starts at
        // once.
        searchEdit.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        //添加文本框变化监听
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every change, so each keystroke rebuilds the list from the full,
                // unfiltered sections.
                filterSchools(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Builds a filtered copy of sections in which each group keeps its name but holds only its
     * matching students, and groups left empty are dropped. An empty filter matches everyone,
     * because every name contains the empty string. For example, filter "b" keeps the whole B
     * group, since "b".toUpperCase() equals "B", plus any name elsewhere that contains "b".
     */
    public void filterSchools(String filterStr) {
        searchSections.clear();
        for (SchoolGroup section : sections) {
            List<School> searchStudents = new ArrayList<>();
            SchoolGroup sear            = new SchoolGroup(section.name, searchStudents);
            for (School student : section.schools) {
                if (student.getName().contains(filterStr)
                        || section.name.equals(filterStr)
                        || section.name.equals(filterStr.toUpperCase())) {
                    searchStudents.add(student);
                }
            }
            if (searchStudents.size() > 0) {
                searchSections.add(sear);
            }
        }
        // The adapter field now points at the filtered groups, so later notifyDataSetChanged calls
        // redraw this list.
        adapter = new TeacherChoseClassAdapter(searchSections, this, type);
        studentListView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_rel:
                showSearch();
                break;
            case R.id.news_search:
                showSearch();
                break;
        }
    }

    /**
     * Buckets names by the upper-case first letter of the pinyin of their first character, using
     * "#" for anything outside A to Z, then orders the groups. Every name must be non-empty,
     * because charAt(0) is read.
     */
    public List<SchoolGroup> groupByPinyin(List<School> names) {
        Map<String, SchoolGroup> map = new HashMap<>();
        for (School NewsType : names) {
            // A Latin 'b' comes back from toPinyin unchanged and becomes "B"; a digit '3' comes
            // back as "3" and falls into "#" below.
            String pinyin = pinyinHelper.toPinyin(NewsType.getName().charAt(0)).substring(0, 1).toUpperCase();
            // "#" collects digits, punctuation and any character the converter returns unchanged
            // that is not a letter from A to Z.
            if (pinyin.charAt(0) < 'A' || pinyin.charAt(0) > 'Z') {
                pinyin = "#";
            }
            if (map.containsKey(pinyin)) {
                SchoolGroup tmp = map.get(pinyin);
                tmp.schools.add(NewsType);
            } else {
                List<School> newNames = new ArrayList<>();
                newNames.add(NewsType);
                SchoolGroup tmp = new SchoolGroup(pinyin, newNames);
                map.put(pinyin, tmp);
            }
        }
        // HashMap order is arbitrary, hence the sort below.
        List<SchoolGroup> result = new ArrayList<>();
        for (SchoolGroup tmp : map.values()) {
            result.add(tmp);
        }
        //对结果集进行排序
        for (SchoolGroup tmp1 : result) {
            // This pass compares all pairs and exchanges their contents whenever tmp1 sorts before
            // tmp2, which leaves the groups ascending by first character, so "#" (below 'A') comes
            // first. Trace for Z, A, #: the pass for A gives A, Z, #, and the pass for # gives #,
            // Z, A and then #, A, Z.
            for (SchoolGroup tmp2 : result) {
                if (tmp1.name.charAt(0) < tmp2.name.charAt(0)) {
                    // The objects stay in place and only their name and schools fields are
                    // exchanged through this temporary copy, so the list is never structurally
                    // changed during iteration.
                    SchoolGroup tmp = new SchoolGroup(tmp1.name, tmp1.schools);
                    tmp1.name = tmp2.name;
                    tmp1.schools = tmp2.schools;
                    tmp2.name = tmp.name;
                    tmp2.schools = tmp.schools;
                }
            }
        }
        return result;
    }

    /**
     * Joins the ids in list order, so ids 3 and 7 give studentIds "3,7"; an empty list leaves
     * studentIds as it was. The ids go into the field because EvaluateTask reads them from there.
     */
    public void submitEvaluate(List<School> students, int status, int score) {
        String name = null;
        for (int i = 0; i < students.size(); i++) {
            School student = students.get(i);
            if (i == 0) {
                name = student.getName();
                studentIds = student.getId() + "";
            } else {
                name = name + "," + student.getName();
                studentIds = studentIds + "," + student.getId();
            }
        }
        EvaluateTask evaluateTask = new EvaluateTask();
        // The Integer[] becomes the varargs array itself, which is what lets doInBackground cast
        // its parameters back to Integer[].
        evaluateTask.execute(new Integer[]{status, score});
    }

    //发送班级Id获取班级学生列表
    private class StudentListTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return getStudentList((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            parseJson((String) o);
        }

        /**
         * Credentials come from the "news" preferences: a missing token is sent as the string
         * "null" and a missing user id as 0. classId comes from the activity field, not from the
         * parameters.
         */
        protected String getStudentList(Integer... str) {
            SharedPreferences sharedPreferences = getSharedPreferences("news", Context.MODE_PRIVATE);
            String token = sharedPreferences.getString("token", "null");
            int id = sharedPreferences.getInt("userId", 0);
            Map<String, String> params = new HashMap<>();
            params.put("userId", "" + id);
            params.put("token", token);
            params.put("classId", "" + classId);
            String json = HttpUtils.request("/getStudentsForEva.html", params);
            Log.d("json,studentlist", json);
            return json;
        }

        /**
         * Runs on the main thread. Status "0" shows the server's info message, "200" appends each
         * student from the info array and posts the regroup message, and any other status does
         * nothing. Parsing errors are only logged.
         */
        protected void parseJson(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String     status     = jsonObject.getString("status");
                if (status.equals("0")) {
                    Toast.makeText(TeacherEvaluateChoseActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("info");
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            School     names       = new School();
                            names.setName(jsonObject1.getString("name"));
                            names.setImage(jsonObject1.getString("headImgUrl"));
                            names.setId(jsonObject1.getInt("id"));
                            students.add(names);
                        }
                        loadingDialog.dismiss();
                        // Regrouping through the handler rebuilds sections and the adapter from
                        // the enlarged students list.
                        Message message = new Message();
                        message.obj = students;
                        message.what = 1;
                        handler.sendMessage(message);
                    } else {
                        loadingDialog.dismiss();
                        Toast.makeText(TeacherEvaluateChoseActivity.this, "暂无数据！", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(json);
        }
    }

    /**
     * Sends one evaluation for all ids in studentIds; it must be executed with an Integer[] of
     * {status, score}.
     */
    private class EvaluateTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return getEvaluate((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            parseJson((String) o);
        }

        protected String getEvaluate(Integer... str) {
            int status = str[0];
            int score  = str[1];
            SharedPreferences sharedPreferences = getSharedPreferences("news", Context.MODE_PRIVATE);
            String token = sharedPreferences.getString("token", "null");
            int id = sharedPreferences.getInt("userId", 0);
            Map<String, String> params = new HashMap<>();
            params.put("userId", "" + id);
            params.put("token", token);
            params.put("status", status + "");
            params.put("studentId", studentIds + "");
            // Status 1 sends a fixed encouragement text and status 0 a fixed criticism text,
            // neither with a score; any other status sends the content field and the score.
            if (status == 1) {
                params.put("content", "给了一个鼓励");
            } else if (status == 0) {
                params.put("content", "给了一个批评");
            } else {
                params.put("content", content);
                params.put("score", score + "");
            }
            String json = HttpUtils.request("/addEvaForStudent.html", params);
            Log.d("json,studentevaluate", json + "--" + studentIds);
            return json;
        }

        /**
         * Both "0" and "200" toast the server's info text, and other statuses stay silent. A reply
         * that fails to parse is logged and an evaluation-failed toast is shown.
         */
        protected void parseJson(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String     status     = jsonObject.getString("status");
                if (status.equals("0")) {
                    Toast.makeText(TeacherEvaluateChoseActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    Toast.makeText(TeacherEvaluateChoseActivity.this, (String) jsonObject.get("info"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
                Toast.makeText(TeacherEvaluateChoseActivity.this, "评价失败", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(json);
        }
    }

    public class PinyinConverter {

        /**
         * Returns the tone-less pinyin of a character in the range 0x4E00 to 0x9FA5. Any other
         * character, or one with no reading, is returned as itself. For a character with several
         * readings, the first one is used.
         */
        public String toPinyin(char chineseCharacter) {
            //设置汉字拼音输出的格式
            HanyuPinyinOutputFormat format    = new HanyuPinyinOutputFormat();
            String[]  pinyin    = null;
            format.setToneType(net.sourceforge.pinyin4j.format.HanyuPinyinToneType.WITHOUT_TONE);
            try {
                //判断是否为汉字字符
                if (chineseCharacter >= 0x4E00 && chineseCharacter <= 0x9fa5) {
                    pinyin = PinyinHelper.toHanyuPinyinStringArray(chineseCharacter, format);
                } else {
                    return String.valueOf(chineseCharacter);
                }
            } catch (BadHanyuPinyinOutputFormatCombination badHanyuPinyinOutputFormatCombination) {
                badHanyuPinyinOutputFormatCombination.printStackTrace();
            }
            return pinyin == null ? String.valueOf(chineseCharacter) : pinyin[0];
        }
    }

    public class NameAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // Always 27, one per entry of letters.
            return schools.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final School school = schools.get(position);
            // A fresh TextView is made on every call; convertView is not reused.
            TextView textView = new TextView(TeacherEvaluateChoseActivity.this);
            textView.setText(school.getName());
            // The highlighted letter is drawn at 20sp and the rest at 13sp.
            if(school.isCheck()){
                textView.setTextSize(20);
            }else {
                textView.setTextSize(13);
            }
            textView.setGravity(Gravity.CENTER);
            return textView;
        }
    }
}
