/*
 * Lists the classes cached in the static LoginState.teacherClasses list, with each class's checked
 * or partly-checked state and a control that selects or clears everything. When the cache is
 * empty, two background tasks fetch entries from a class endpoint and a course endpoint, and both
 * append to the same shared list. Only the class task's reply hides the progress bar. Tapping a
 * row opens the teacher chooser activity for that entry, and onResume redraws the rows so they
 * match the shared flags.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.common.LoginState;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo2;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherSchoolAnnounce_Chose_TeacherActivity;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class teacher_schoolannounce_teacher_fragment extends Fragment {
    private View rootView;
    private TextView choseAll;
    private ListView listView;
    /**
     * Reads LoginState.teacherClasses on each call, so the results from both load tasks appear in
     * the one list.
     */
    private TeacherChoiceAdapter adapter;
    private ProgressBar progressBar;

    private String token;
    private int userId;
    private String title;

    /**
     * Stores the credentials in the arguments Bundle, which onCreate reads back after the fragment
     * is recreated.
     */
    public static teacher_schoolannounce_teacher_fragment newInstance(String token, int userId) {
        teacher_schoolannounce_teacher_fragment fragment = new teacher_schoolannounce_teacher_fragment();
        Bundle args = new Bundle();
        args.putString("token", token);
        args.putInt("userId", userId);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            token = args.getString("token");
            userId = args.getInt("userId");
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent through the activity's inflater, so the inflater and container
        // passed to this method are not used.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_teacher_schoolannounce_teacher, null);
        initViews();

        // Replacing an empty or missing cache before starting the tasks gives their onPostExecute
        // a non-null list to append to. Both tasks write to the same list, and the rows appear in
        // the order the replies arrive.
        if(LoginState.teacherClasses == null || LoginState.teacherClasses.isEmpty()) {
            LoginState.teacherClasses = new ArrayList<>();
            new LoadTeacherClassTask().execute();
            new LoadTeacherCourseTask().execute();
        }else {
            progressBar.setVisibility(View.GONE);
            listView.setAdapter(adapter);
        }

        return rootView;
    }

    private void initViews() {
        listView = (ListView) rootView.findViewById(R.id.listview);
        choseAll = (TextView) rootView.findViewById(R.id.chose_all);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progessbar);

        adapter = new TeacherChoiceAdapter();

        // The label text acts as the toggle: the initial label checks every class and its
        // receivers, and any other label clears them. The label then flips and the rows redraw.
        choseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(choseAll.getText().toString().equals("全选")) {
                    for(ClassInfo2 classInfo2:LoginState.teacherClasses) {
                        classInfo2.setChecked(true);
                        for(School school: classInfo2.getReceives()) {
                            school.setCheck(true);
                        }
                    }
                    choseAll.setText("取消全选");
                    adapter.notifyDataSetChanged();
                }else {
                    for(ClassInfo2 classInfo2:LoginState.teacherClasses) {
                        classInfo2.setChecked(false);
                        for(School school: classInfo2.getReceives()) {
                            school.setCheck(false);
                        }
                    }
                    choseAll.setText("全选");
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Redraws the rows so their checkboxes match flags changed on the shared ClassInfo2 objects
     * while the fragment was not visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike the parent-list version, this returns true whenever the class is unchecked and at
     * least one receiver is checked, even if all of them are. For example, 3 of 3 checked on an
     * unchecked class gives true, and 0 checked gives false.
     */
    public boolean isPartiallyChecked(int position) {
        List<School> list = new ArrayList<>();
        if(!LoginState.teacherClasses.get(position).isChecked()) {
            for(School school:LoginState.teacherClasses.get(position).getReceives()) {
                if(school.isCheck()) {
                    list.add(school);
                }
            }
        }
        boolean isPartially =    list.size()>0 ? true: false;
        Log.d("jsonsize",list.size()+"--"+LoginState.teacherClasses.get(position).getReceives().size());
        return isPartially;
    }

    /**
     * Fetches the course-based entries and appends them to the shared list. It reports nothing to
     * the progress bar, and any error is only logged.
     */
    private class LoadTeacherCourseTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            Map<String, String> param = new HashMap<>();
            param.put("userId",userId+"");
            param.put("token",token);
            String json = HttpUtils.request("/getTeatherForCourse.html", param);
            Log.d("json,teacherlist", json);
            return json;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                if(jsonObject.getString("status").equals("200")) {
                    JSONArray infos = jsonObject.getJSONArray("info");
                    for(int i = 0; i < infos.length(); i++) {
                        ClassInfo2 classInfo = ClassInfo2.fromJson(infos.getJSONObject(i));
                        // Relies on ClassInfo2 equality to avoid adding an entry twice. This
                        // matters because two endpoints feed this list and a repeat load can
                        // return the same entries.
                        if(LoginState.teacherClasses.contains(classInfo)) {

                        }else {
                            LoginState.teacherClasses.add(classInfo);
                        }
                    }
                    // Rebinding the adapter here shows the entries even if this reply arrives
                    // before the class task's reply.
                    listView.setAdapter(adapter);
                }

            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(s);
        }

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }
    /**
     * Fetches the class-based entries. Its handler is what ends the loading state, whatever the
     * outcome.
     */
    private class LoadTeacherClassTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            Map<String, String> param = new HashMap<>();
            param.put("userId",userId+"");
            param.put("token",token);
            String json = HttpUtils.request("/getTeatherForClass.html", param);
            Log.d("json,teacherlist", json);
            return json;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                // A "200" status appends the entries and sends 1; any other status sends 0; an
                // exception sends -1.
                if(jsonObject.getString("status").equals("200")) {
                    JSONArray infos = jsonObject.getJSONArray("info");
                    for(int i = 0; i < infos.length(); i++) {
                        ClassInfo2 classInfo = ClassInfo2.fromJson(infos.getJSONObject(i));
                        if(LoginState.teacherClasses.contains(classInfo)) {

                        }else {
                            LoginState.teacherClasses.add(classInfo);
                        }
                    }
                    listView.setAdapter(adapter);
                    handler.sendEmptyMessage(1);
                }

                else {
                    handler.sendEmptyMessage(0);
                }

            } catch (Exception e) {
                handler.sendEmptyMessage(-1);
                Log.d("eeeeee", e.toString());
            }

            super.onPostExecute(s);
        }

        /**
         * Every message code hides the progress bar. This screen has no empty-data image, so the
         * outcome is not shown in any other way.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
    }

    class TeacherPlaceholder {}

    class TeacherChoiceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return LoginState.teacherClasses.size();
        }

        @Override
        public Object getItem(int i) {
            return LoginState.teacherClasses.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Recycled rows keep their old widget state, so every branch sets both the checkbox and
         * the is_chose label.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.teacher_announce_teacher_item, null);
            }
            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(LoginState.teacherClasses.get(position).getClassName());
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            TextView isChose = (TextView) convertView.findViewById(R.id.is_chose);

            if(LoginState.teacherClasses.get(position).isChecked()) {
                checkBox.setChecked(true);
                isChose.setVisibility(View.GONE);
            }else {
                if(isPartiallyChecked(position)) {
                    checkBox.setChecked(false);
                    isChose.setVisibility(View.VISIBLE);
                }
                else {
                    isChose.setVisibility(View.GONE);
                    checkBox.setChecked(false);
                }
            }
            // The listener is rebound on each call so the captured position is current. It passes
            // current set to 0 and the entry's class id, and the result returns to the activity
            // under request code 4.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), TeacherSchoolAnnounce_Chose_TeacherActivity.class);
                    intent.putExtra("current", 0);
                    intent.putExtra("dataid", LoginState.teacherClasses.get(position).getClassId());
                    getActivity().startActivityForResult(intent, 4);
                }
            });
            return convertView;
        }
    }

}
