/*
 * Lists the classes cached in the static LoginState.parentClasses list, showing each class's
 * checked or partly-checked state, and lets the user select or clear everything at once. The first
 * creation with an empty cache fetches the classes from the server on a background task; later
 * creations reuse the cache and skip the request. The click handler and the adapter change and
 * read the checked flags on the same ClassInfo2 and School objects. Tapping a row opens a chooser
 * activity for that class, and onResume redraws the rows afterwards.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.common.LoginState;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo2;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherSchoolAnnounce_Chose_PersonActivity;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Because the class list lives in LoginState, state survives this fragment being recreated and is
 * shared with the chooser activity that rows open.
 */
public class teacher_schoolannounce_parent_fragment extends Fragment {
    private View rootView;
    private TextView choseAll;
    private ListView listView;
    private ProgressBar progressBar;
    private ImageView noData ;
    private ParentChoiceAdapter adapter;


    private String token;
    private int userId;

    /**
     * Packs the credentials into the arguments Bundle so onCreate can read them back, including
     * after the system recreates the fragment.
     */
    public static teacher_schoolannounce_parent_fragment newInstance(String token, int userId) {
        teacher_schoolannounce_parent_fragment fragment = new teacher_schoolannounce_parent_fragment();
        Bundle args = new Bundle();
        args.putString("token", token);
        args.putInt("userId", userId);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, token stays null and userId stays 0, and those values are what the
        // load request sends.
        Bundle args = getArguments();
        if (args != null) {
            token = args.getString("token");
            userId = args.getInt("userId");
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built with the activity's inflater and no parent. The passed inflater and
        // container are ignored, so layout params from the container are not applied to the root.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_teacher_schoolannounce_parent, null);
        initViews();



        // An empty cache is swapped for a fresh list before the task starts. The adapter set in
        // onPostExecute therefore reads a non-null list, and the else branch can bind the cached
        // list right away with no spinner.
        if(LoginState.parentClasses == null || LoginState.parentClasses.isEmpty()) {
            LoginState.parentClasses = new ArrayList<>();
            new LoadStudentsTask().execute();
        }else {
            progressBar.setVisibility(View.GONE);
            listView.setAdapter(adapter);

        }
        return rootView;
    }

    /**
     * Must run before anything touches adapter or the views, since onResume and the load task both
     * use these fields.
     */
    private void initViews() {
        listView = (ListView) rootView.findViewById(R.id.listview);
        choseAll = (TextView) rootView.findViewById(R.id.chose_all);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progessbar);
        noData = (ImageView) rootView.findViewById(R.id.nodata);
        adapter = new ParentChoiceAdapter();

        choseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's own label acts as the toggle state. Matching the initial label
                // checks every class and every receiver under it; any other label unchecks them
                // all. Either way the label flips and the adapter redraws.
                if(choseAll.getText().toString().equals("全选")) {
                    for(ClassInfo2 classInfo2:LoginState.parentClasses) {
                        classInfo2.setChecked(true);
                        for(School school: classInfo2.getReceives()) {
                            school.setCheck(true);
                        }
                    }
                    choseAll.setText("取消全选");
                    adapter.notifyDataSetChanged();
                }else {
                    for(ClassInfo2 classInfo2:LoginState.parentClasses) {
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

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows so their checkboxes match any flags changed on the shared ClassInfo2
        // objects while the fragment was hidden.
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true only when the class itself is unchecked and some, but not all, of its receivers
     * are checked. For example, 2 of 3 checked gives true, 3 of 3 gives false, and 0 of 3 gives
     * false. A checked class leaves the list empty, so it always gives false.
     */
    public boolean isPartiallyChecked(int position) {
        List<School> list = new ArrayList<>();
        if(!LoginState.parentClasses.get(position).isChecked()) {
        for(School school:LoginState.parentClasses.get(position).getReceives()) {
            if(school.isCheck()) {
                list.add(school);
            }
        }
        }
        return list.size()>0 && list.size() < LoginState.parentClasses.get(position).getReceives().size();
    }

    /**
     * Fetches the classes for this user. doInBackground runs the HTTP call off the main thread,
     * and onPostExecute parses the reply on the main thread before passing the outcome to handler.
     */
    private class LoadStudentsTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            Map<String, String> param = new HashMap<>();
            param.put("userId",userId+"");
            param.put("token",token);
            String json = HttpUtils.request("/getStuForSchoolNotice.html", param);
            Log.d("json,parentlist", json);
            return json;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                // Only a "200" status fills the list and gets code 1. Any other status gets 0, and
                // a parse failure or missing field lands in the catch with -1.
                if(jsonObject.getString("status").equals("200")) {
                    JSONArray infos = jsonObject.getJSONArray("info");
                    for(int i = 0; i < infos.length(); i++) {
                        ClassInfo2 classInfo = ClassInfo2.fromJson(infos.getJSONObject(i));
                        // Skips entries that contains() reports as already present, which relies
                        // on ClassInfo2's equality. This keeps a repeated load from duplicating
                        // rows in the shared list.
                        if(LoginState.parentClasses.contains(classInfo)) {

                        }else {
                            LoginState.parentClasses.add(classInfo);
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
         * Created when the task is constructed, which happens in onCreateView on the main thread,
         * so the messages are handled there. Code 1 hides the spinner alone; 0 and -1 also show
         * the empty-data image.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    progressBar.setVisibility(View.GONE);
                    noData.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    noData.setVisibility(View.VISIBLE);

                }
            }
        };
    }

    /**
     * Reads straight from LoginState.parentClasses on every call, so changes to that list show up
     * after notifyDataSetChanged.
     */
    class ParentChoiceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return LoginState.parentClasses.size();
        }

        @Override
        public Object getItem(int i) {
            return LoginState.parentClasses.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            // Recycled rows are reused as they are, so each branch below must set both the
            // checkbox and the is_chose label, or a recycled row would keep old state.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.teacher_announce_teacher_item, null);
            }
            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(LoginState.parentClasses.get(position).getClassName());
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            TextView isChose = (TextView) convertView.findViewById(R.id.is_chose);
            if(LoginState.parentClasses.get(position).isChecked()) {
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
            // A new listener is attached on each bind so the captured position matches the row as
            // it is now. The result goes to the activity under request code 4, with current set to
            // 1.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), TeacherSchoolAnnounce_Chose_PersonActivity.class);
                    intent.putExtra("current", 1);
                    intent.putExtra("dataid", LoginState.parentClasses.get(position).getClassId());
                    getActivity().startActivityForResult(intent, 4);
                }
            });
            return convertView;
        }
    }

}
