/*
 * Shows a list of names held in a private teachers list that starts empty, using the same screen
 * layout and row layout as the teacher class list. LoadTeacherListTask fills that list: it reads
 * the credentials from the "news" shared preferences, requests the entries, and appends each one
 * before redrawing. The adapter shows only each entry's name, with no checked state and no click
 * handling.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo2;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class teacher_schoolannounce_teacher_person_fragment extends Fragment {
    private View rootView;
    private TextView chooseAllLayout;
    private CheckBox selectAllBox;
    private ListView listView;
    private TeacherPersonAdapter adapter;
    private String token;
    private int userId;
    private List<ClassInfo2> teachers;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent through the activity's inflater, so the passed container is
        // not used for layout params.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_teacher_schoolannounce_teacher, null);
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * teachers has to exist before the adapter is attached, because getCount reads its size as
     * soon as the list view binds.
     */
    private void initViews() {
        teachers = new ArrayList<>();
        listView = (ListView) rootView.findViewById(R.id.listview);
        selectAllBox = (CheckBox) rootView.findViewById(R.id.checkbox);
        chooseAllLayout = (TextView) rootView.findViewById(R.id.chose_all);
        adapter = new TeacherPersonAdapter();
        listView.setAdapter(adapter);
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
            }
        });

    }

    private class LoadTeacherListTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            // The credentials come from shared preferences, not fragment arguments. If they are
            // missing, the request sends the string "null" and userId 0.
            SharedPreferences shared =
                    getActivity().getSharedPreferences("news", Context.MODE_PRIVATE);
            token = shared.getString("token", "null");
            userId = shared.getInt("userId", 0);
            Map<String, String> param = new HashMap<>();
            param.put("userId",userId+"");
            param.put("token",token);
            String json = HttpUtils.request("/getTeaForSchoolNotice.html", param);
            Log.d("json,teacherlist", json);
            return json;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                // Only a "200" status adds entries; other replies and parse errors leave the list
                // as it was. Entries are appended without checking for duplicates, so a second run
                // would list them twice.
                if(jsonObject.getString("status").equals("200")) {
                    JSONArray infos = jsonObject.getJSONArray("info");
                    for(int i = 0; i < infos.length(); i++) {
                        ClassInfo2 classInfo = ClassInfo2.fromJson(infos.getJSONObject(i));
                        teachers.add(classInfo);
                    }
                    adapter.notifyDataSetChanged();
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

    class PersonPlaceholder {}

    class TeacherPersonAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return teachers.size();
        }

        @Override
        public Object getItem(int i) {
            return teachers.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Sets only the name, so a recycled row needs nothing else reset.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.teacher_announce_teacher_item, null);
            }
            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(teachers.get(position).getClassName());
            return convertView;
        }

    }

}
