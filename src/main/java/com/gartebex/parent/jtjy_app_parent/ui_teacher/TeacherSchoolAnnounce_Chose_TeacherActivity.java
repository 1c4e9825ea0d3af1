/*
 * Lets a teacher tick recipients of the group whose class id equals the "dataid" extra, editing
 * that group's School objects in place. onCreate reads the extras and finds the group. initViews
 * then wires the two tab labels, the confirm button, the select-all label and SchoolAdapter, all
 * of which read or write schoolGroup. A tap on either tab or on confirm finishes with RESULT_OK on
 * the launching intent, so the caller tells them apart by the "come" or "data" extra. onDestroy
 * hands the same receive list back to every group with the matching id.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.common.LoginState;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo2;

/**
 * Lets the user tick schools of one group in LoginState.teacherClasses. Ticks are stored on the shared
 * School objects rather than returned in the result.
 */
public class TeacherSchoolAnnounce_Chose_TeacherActivity extends FragmentActivity{
    private TextView teacherTab, parentTab;
    private int tabIndex = 0;
    private TextView confirmButton;
    private ListView listView;
    private SchoolAdapter adapter;
    private TextView selectAllButton;
    private ClassInfo2 schoolGroup;
    private int dataId;
    private String token;
    private int userId;
    private String selectedData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_schoolannounce_chose_person);
        SharedPreferences pre = getSharedPreferences("news", Context.MODE_PRIVATE);
        token = pre.getString("token", "null");
        userId = pre.getInt("userId", 0);
        // The "current" extra picks which tab selectTab highlights: 0, also the default, is the
        // teacher tab and 1 the parent tab.
        tabIndex = getIntent().getIntExtra("current", 0);
        dataId = getIntent().getIntExtra("dataid", 0);
        // Keeps the last group whose id matches. With no match schoolGroup stays null, and
        // initViews reads it without a check, so the caller must pass an id present in
        // LoginState.teacherClasses.
        for (ClassInfo2 group : LoginState.teacherClasses) {
            if (group.getClassId() == dataId) {
                schoolGroup = group;
            }
        }
        initViews();
    }

    private void initViews() {
        confirmButton = (TextView) findViewById(R.id.school_add);
        listView = (ListView)findViewById(R.id.listview);
        selectAllButton = (TextView) findViewById(R.id.chose_all);
        parentTab = (TextView) findViewById(R.id.tital_parent);
        teacherTab = (TextView) findViewById(R.id.tital_teacher);
        adapter = new SchoolAdapter();
        listView.setAdapter(adapter);
        // Reuses the launching intent, so the caller gets its own extras back plus "come" = 0.
        teacherTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabIndex = 0;
                Intent intent = getIntent();
                intent.putExtra("come", tabIndex);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        parentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabIndex = 1;
                Intent intent = getIntent();
                intent.putExtra("come", tabIndex);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        // Must run after both tab views are found, since selectTab recolours them.
        selectTab(tabIndex);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ticks already live in the School objects of the matched group, so the caller
                // reads them from LoginState.teacherClasses.
                Intent intent = getIntent();
                intent.putExtra("data",selectedData);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        // The label text doubles as the select-all state: the click handler below decides what to
        // do by comparing it with "全选".
        if (schoolGroup.isChecked()) {
            selectAllButton.setText("取消全选");
        }else{
            selectAllButton.setText("全选");
        }
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "全选" means the group is not bulk-ticked yet, so this tap ticks every School and
                // sets the group flag; otherwise it clears both. notifyDataSetChanged redraws the
                // rows so their checkboxes match.
                if (selectAllButton.getText().toString().equals("全选")) {
                    for (School student : schoolGroup.getReceives()) {
                        student.setCheck(true);
                    }
                    schoolGroup.setChecked(true);
                    adapter.notifyDataSetChanged();
                    selectAllButton.setText("取消全选");
                }else{
                    selectAllButton.setText("全选");
                    for (School student : schoolGroup.getReceives()) {
                        student.setCheck(false);
                    }
                    schoolGroup.setChecked(false);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Gives the chosen tab the writer background with total_bg text and the other tab the reverse.
     * Any index other than 0 or 1 leaves both colours unchanged.
     */
    public void selectTab(int index){
        switch (index) {
            case 0:
                parentTab.setBackgroundColor(getResources().getColor(R.color.total_bg));
                parentTab.setTextColor(getResources().getColor(R.color.writer));
                teacherTab.setBackgroundColor(getResources().getColor(R.color.writer));
                teacherTab.setTextColor(getResources().getColor(R.color.total_bg));
                break;
            case 1:
                teacherTab.setBackgroundColor(getResources().getColor(R.color.total_bg));
                teacherTab.setTextColor(getResources().getColor(R.color.writer));
                parentTab.setBackgroundColor(getResources().getColor(R.color.writer));
                parentTab.setTextColor(getResources().getColor(R.color.total_bg));
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // schoolGroup is itself one of the groups in LoginState.teacherClasses, so this gives each
        // matching group the same list, whose items already carry the ticks.
        for (ClassInfo2 group : LoginState.teacherClasses) {
            if (group.getClassId() == dataId) {
                group.setReceives(schoolGroup.getReceives());
            }
        }
    }

    /**
     * Filled and tagged on each row, but getView builds a new one each time and never reads the
     * tag back.
     */
    class ItemHolder{
        private TextView
                nameText,gradeText;
        private CheckBox
                checkBox;
    }

    class SchoolAdapter extends BaseAdapter {
        @Override
        public int getCount() {// 返回数据个数
            return schoolGroup.getReceives().size();
        }

        @Override
        public Object getItem(int position) {
            return schoolGroup.getReceives().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is ignored and a fresh row is inflated for each position, so every row
            // gets its own listener bound to its own position.
            ItemHolder holder = new ItemHolder();
            View view = getLayoutInflater().inflate(R.layout.teacher_announce_teacher_item_person, null);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.nameText = (TextView) view.findViewById(R.id.name);
            holder.gradeText = (TextView) view.findViewById(R.id.gradename);
            view.setTag(holder);
            holder.nameText.setText(schoolGroup.getReceives().get(position).getName());
            // The grade is shown in parentheses only when it is non-empty; otherwise the layout's
            // default text stays.
            if (!schoolGroup.getReceives().get(position).getGradeName().equals("")) {
                holder.gradeText.setText("("+schoolGroup.getReceives().get(position).getGradeName()+")");
            }
            // While the group flag is set, each row drawn is forced ticked and its School is
            // marked too, so a select-all also covers rows drawn later while scrolling.
            if (schoolGroup.isChecked()) {
                holder.checkBox.setChecked(true);
                schoolGroup.getReceives().get(position).setCheck(true);
            }else{
                holder.checkBox.setChecked(schoolGroup.getReceives().get(position).isCheck());
            }
            // Set after setChecked, so setting the initial state above does not fire it. Unticking
            // a row clears the group flag and resets the label, so the next label tap ticks all
            // again. Ticking every row by hand does not set the flag.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        selectAllButton.setText("全选");
                        schoolGroup.setChecked(false);
                    }
                    schoolGroup.getReceives().get(position).setCheck(isChecked);

                }
            });


            return view;
        }

    }
}
