/*
 * Shows the receivers of one cached parent-side class and lets the teacher check them one by one
 * or all at once. onCreate finds the class in LoginState.parentClasses whose id matches the
 * 'dataid' extra. The list rows, the select-all button and onDestroy all read and write the check
 * flags of that same object, which confirmSelection on the chooser screen reads later. The tab
 * labels do not switch pages here: they finish with RESULT_OK and a 'come' index of 0 or 1 for the
 * chooser to show. A matching class must exist, because initViews and the adapter use group
 * without a null check.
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
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo2;
import com.gartebex.parent.jtjy_app_parent.model.School;

public class TeacherSchoolAnnounce_Chose_PersonActivity extends FragmentActivity {
    /**
     * Holds a row's views. It is set as the row's tag, but getView builds a fresh one on every
     * call.
     */
    class ViewHolder {
        CheckBox checkBox;
        TextView gradeView;
        TextView nameView;
    }

    private TextView addButton;
    private TextView parentTab, teacherTab;
    private TextView selectAllButton;
    private ClassInfo2 group;
    private ListView listView;
    private PersonAdapter adapter;
    private String token, selectedIds;
    private int userId;
    /**
     * Sets the initial tab highlight from the 'current' extra: 0 is the teacher tab and 1 the
     * parent tab.
     */
    private int currentTab = 0;
    private int dataId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_schoolannounce_chose_person);

        SharedPreferences sharedPreferences = getSharedPreferences("news", Context.MODE_PRIVATE);
        token = sharedPreferences.getString("token", "null");
        userId = sharedPreferences.getInt("userId", 0);
        currentTab = getIntent().getIntExtra("current", 0);
        dataId = getIntent().getIntExtra("dataid", 0);
        // When several classes share the id, the last one wins.
        for (ClassInfo2 classInfo : LoginState.parentClasses){
            if(classInfo.getClassId()==dataId){
                group = classInfo;
            }
        }
        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Writes group's receiver list back onto the class with the same id. Because group came
        // from this same list, the flags set on this screen are already stored there.
        for (ClassInfo2 classInfo : LoginState.parentClasses){
            if(classInfo.getClassId()==dataId){
                classInfo.setReceives(group.getReceives());
            }
        }
    }

    private void initViews() {
        addButton = (TextView) findViewById(R.id.school_add);
        listView = (ListView) findViewById(R.id.listview);
        selectAllButton = (TextView) findViewById(R.id.chose_all);
        parentTab = (TextView) findViewById(R.id.tital_parent);
        teacherTab = (TextView) findViewById(R.id.tital_teacher);
        adapter = new PersonAdapter();
        listView.setAdapter(adapter);
        teacherTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both tabs close this screen instead of switching pages, passing the chosen index
                // back as 'come'.
                currentTab = 0;
                Intent intent = getIntent();
                intent.putExtra("come", currentTab);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        parentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 1;
                Intent intent = getIntent();
                intent.putExtra("come", currentTab);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        highlightTab(currentTab);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                intent.putExtra("data", selectedIds);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // The label doubles as the select-all state: the click handler decides what to do by
        // comparing the text with "全选".
        if (group.isChecked()) {
            selectAllButton.setText("取消全选");
        } else {
            selectAllButton.setText("全选");
        }
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectAllButton.getText().toString().equals("全选")) {
                    // Selecting all sets every receiver's flag and the class flag, so the chooser
                    // then adds all receivers of this class. Cancelling clears both.
                    for (School person : group.getReceives()) {
                        person.setCheck(true);
                    }
                    group.setChecked(true);
                    adapter.notifyDataSetChanged();
                    selectAllButton.setText("取消全选");

                } else {
                    for (School person : group.getReceives()) {
                        person.setCheck(false);
                    }
                    group.setChecked(false);
                    adapter.notifyDataSetChanged();
                    selectAllButton.setText("全选");

                }
            }
        });

    }

    /**
     * Same painting as on the chooser screen: the selected tab gets the writer background and
     * total_bg text.
     */
    public void highlightTab(int number) {
        switch (number) {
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
        }
    }

    class PersonAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return group.getReceives().size();
        }

        @Override
        public Object getItem(int position) {
            return group.getReceives().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Every call inflates a new row and ignores convertView, so no listener from an
            // earlier binding is left on the CheckBox.
            final ViewHolder viewHolder = new ViewHolder();
            convertView = getLayoutInflater().inflate(R.layout.teacher_announce_teacher_item_person, null);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
            viewHolder.gradeView = (TextView) convertView.findViewById(R.id.gradename);
            convertView.setTag(viewHolder);
            viewHolder.nameView.setText(group.getReceives().get(position).getName());
            // The grade is shown in parentheses only when it is non-empty; getGradeName must not
            // return null.
            if (!group.getReceives().get(position).getGradeName().equals("")) {
                viewHolder.gradeView.setText("(" + group.getReceives().get(position).getGradeName() + ")");
            }
            // While the class flag is set, every drawn row is forced to checked and its receiver
            // flag is set to match.
            if (group.isChecked()) {
                viewHolder.checkBox.setChecked(true);
                (group.getReceives().get(position)).setCheck(true);
            } else {
                viewHolder.checkBox.setChecked((group.getReceives().get(position)).isCheck());
            }

            // The listener is attached after setChecked, so setting the initial state above does
            // not trigger it.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking any one row clears the class flag and resets the label, so the
                    // chooser falls back to the per-receiver flags. Checking every row by hand
                    // does not set the class flag.
                    if (!isChecked) {
                        selectAllButton.setText("全选");
                        group.setChecked(false);
                    }
                    group.getReceives().get(position).setCheck(isChecked);
                }
            });
            return convertView;
        }
    }
}
