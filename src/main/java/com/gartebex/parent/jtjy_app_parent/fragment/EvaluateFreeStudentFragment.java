/*
 * Lists a school's classes grouped by grade in an always-expanded two-level list, with a search
 * box that asks the server for matching students. loadStudents runs on creation and searchStudents
 * runs when the search field submits. Both post to the same endpoint and parse the same nested
 * JSON: entries hold "classesPojos", and each class holds its "students". Each class becomes an
 * EvaluateProject in projects and a class row under its grade in gradeGroups. After each parsed
 * class, updateHandler replaces the list's adapter. Tapping a class row finds the matching project
 * and opens the evaluation chooser with it.
 */
package com.gartebex.parent.jtjy_app_parent.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.EvaluateProject;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherEvaluateChoseActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaluateFreeStudentFragment extends Fragment {

    private View rootView;
    private ExpandableListView expandableListView;
    /**
     * One entry per class in the last response, each carrying its students. It is used only by the
     * row click lookup.
     */
    private List<EvaluateProject> projects = new ArrayList<EvaluateProject>();
    /**
     * One entry per grade. Each entry's gradeClass list holds that grade's classes, and these are
     * the adapter's groups and children.
     */
    private List<EvaluateProject> gradeGroups = new ArrayList<EvaluateProject>();
    private ExpandableAdapter adapter;
    private LinearLayout searchLayout;
    private EditText searchEdit;
    private int userId;
    private String token;
    /**
     * Set only by the search field. On the first load no search has run yet, so loadStudents sends
     * whatever the field holds at that point.
     */
    private String searchKey;
    private ImageView searchIcon;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflater argument is not used; the layout is inflated through the activity with no
        // parent.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_evaluatefreestudent, null);
        // Views must exist before loadStudents, because updateHandler sets the adapter on
        // expandableListView as soon as a class is parsed.
        initViews();
        SharedPreferences sp = getActivity().getSharedPreferences("news", getActivity().MODE_PRIVATE);
        userId = sp.getInt("userId", 0);
        token = sp.getString("token", "");
        loadStudents();
        return rootView;
    }


    private void initViews() {
        expandableListView = (ExpandableListView) rootView.findViewById(R.id.listview);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.evaluatefree_studentsearchll);
        searchEdit = (EditText) rootView.findViewById(R.id.evaluatefree_studentsearchet);
        // The search bar starts as a tappable layout. A tap hides it and shows the edit field in
        // its place; nothing switches them back.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLayout.setVisibility(View.GONE);
                searchEdit.setVisibility(View.VISIBLE);
            }
        });
        /**
         * 隐藏闭合的箭头
         */
        expandableListView.setGroupIndicator(null);
        // Single-line mode with the search IME action makes the keyboard's enter key submit rather
        // than insert a newline.
        searchEdit.setSingleLine(true);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {      //设置编辑框的回车搜索功能
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Runs for every editor action, whatever actionId is. The trimmed text is kept in
                // searchKey and sent as the search.
                searchKey = searchEdit.getText().toString().trim();
                searchStudents(searchKey);
                return true;
            }
        });
    }


    /**
     * Same request and parsing as loadStudents, but with the typed key. It differs when the reply
     * is empty: the old lists are kept and a "no data found" toast is shown instead of clearing.
     */
    public void searchStudents(String searchKey) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", "" + userId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("searchKey", searchKey);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getSchoolStudents.html", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    Log.d("jsonevaluatefree", json.toString());
                    String status = json.getString("status");
                    if (status.equals("0")) {//失败
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), (String) json.get("info"), Toast.LENGTH_SHORT).show();
                    } else if (status.equals("200")) {//成功
                        JSONArray array = json.getJSONArray("info");
                        // The lists are cleared only when results arrived, so an empty search
                        // leaves the previous grades and classes on screen.
                        if (array.length() > 0) {
                            projects.clear();
                            gradeGroups.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj1 = array.getJSONObject(i);
                                // Each top-level entry holds a "classesPojos" array. Each class
                                // there has gradeName, gradeId, id, name and a "students" array.
                                JSONArray array1 = obj1.getJSONArray("classesPojos");
                                for (int j = 0; j < array1.length(); j++) {
                                    JSONObject obj = array1.getJSONObject(j);
                                    EvaluateProject evaluateProject = new EvaluateProject();
                                    List<School> users = new ArrayList<School>();
                                    evaluateProject.setGradeName(obj.getString("gradeName"));
                                    evaluateProject.setGradId(obj.getInt("gradeId"));
                                    evaluateProject.setId(obj.getInt("id"));
                                    evaluateProject.setName(obj.getString("name"));
                                    // This School stands for the class itself, with the class id
                                    // and name. It becomes a child row under the grade group.
                                    School school = new School();
                                    school.setId(evaluateProject.getId());
                                    school.setName(evaluateProject.getName());
                                    // The test depends on EvaluateProject's equals. When it
                                    // reports a match, the class is added to every group whose
                                    // grade id equals this class's grade id.
                                    if (gradeGroups.contains(evaluateProject)) {
                                        for (int k = 0; k < gradeGroups.size(); k++) {
                                            if (gradeGroups.get(k).getGradId() == evaluateProject.getGradId())
                                                gradeGroups.get(k).getGradeClass().add(school);
                                        }
                                    } else {
                                        // With no match, this class's own project object becomes
                                        // the grade group. Its gradeClass list starts with its own
                                        // class, and later classes of the same grade are appended
                                        // to it.
                                        List<School> schools = new ArrayList<School>();
                                        schools.add(school);
                                        evaluateProject.setGradeClass(schools);
                                        gradeGroups.add(evaluateProject);
                                    }
                                    Log.d("jsonstudent", evaluateProject.getGradeName() + evaluateProject.getName() + j);
                                    JSONArray array2 = obj.getJSONArray("students");
                                    for (int k = 0; k < array2.length(); k++) {
                                        JSONObject object = array2.getJSONObject(k);
                                        // Each student's gradeName field holds the grade name
                                        // followed directly by the class name.
                                        School friend = new School();
                                        friend.setName(object.getString("name"));
                                        friend.setId(object.getInt("id"));
                                        friend.setGradeName(evaluateProject.getGradeName() + evaluateProject.getName());
                                        friend.setImage(object.getString("headImgUrl"));
                                        users.add(friend);
                                    }
                                    evaluateProject.setUsers(users);
                                    projects.add(evaluateProject);
                                    // A message is sent after every class, so a reply with 5
                                    // classes rebuilds the adapter 5 times. The last rebuild sees
                                    // the complete lists.
                                    updateHandler.sendEmptyMessage(1);
                                }
                            }
                        } else {
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), "未搜索到数据", Toast.LENGTH_SHORT).show();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(HttpException e, String s) {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }
        });
    }

    /**
     * Runs once from onCreateView. Unlike searchStudents, it clears both lists before looking at
     * the array, so an empty reply empties the list, and it shows no toast for an empty result.
     */
    public void loadStudents() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("userId", "" + userId);
        params.addBodyParameter("token", token);
        params.addBodyParameter("searchKey", searchKey);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, ServerUrls.baseUrl + "/getSchoolStudents.html", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    Log.d("jsonevaluatefree", json.toString());
                    String status = json.getString("status");
                    if (status.equals("0")) {//失败
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), (String) json.get("info"), Toast.LENGTH_SHORT).show();
                    } else if (status.equals("200")) {//成功
                        JSONArray array = json.getJSONArray("info");
                        // Clearing before the length check means a successful but empty reply
                        // leaves no groups. The adapter is not rebuilt in that case, so the old
                        // one stays set on the list.
                        projects.clear();
                        gradeGroups.clear();
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj1 = array.getJSONObject(i);
                                JSONArray array1 = obj1.getJSONArray("classesPojos");
                                for (int j = 0; j < array1.length(); j++) {
                                    JSONObject obj = array1.getJSONObject(j);
                                    EvaluateProject evaluateProject = new EvaluateProject();
                                    List<School> users = new ArrayList<School>();
                                    evaluateProject.setGradeName(obj.getString("gradeName"));
                                    evaluateProject.setGradId(obj.getInt("gradeId"));
                                    evaluateProject.setId(obj.getInt("id"));
                                    evaluateProject.setName(obj.getString("name"));
                                    School school = new School();
                                    school.setId(evaluateProject.getId());
                                    school.setName(evaluateProject.getName());
                                    if (gradeGroups.contains(evaluateProject)) {
                                        for (int k = 0; k < gradeGroups.size(); k++) {
                                            if (gradeGroups.get(k).getGradId() == evaluateProject.getGradId())
                                                gradeGroups.get(k).getGradeClass().add(school);
                                        }
                                    } else {
                                        List<School> schools = new ArrayList<School>();
                                        schools.add(school);
                                        evaluateProject.setGradeClass(schools);
                                        gradeGroups.add(evaluateProject);
                                    }
                                    Log.d("jsonstudent", evaluateProject.getGradeName() + evaluateProject.getName() + j);
                                    JSONArray array2 = obj.getJSONArray("students");
                                    for (int k = 0; k < array2.length(); k++) {
                                        JSONObject object = array2.getJSONObject(k);
                                        School friend = new School();
                                        friend.setName(object.getString("name"));
                                        friend.setId(object.getInt("id"));
                                        friend.setGradeName(evaluateProject.getGradeName() + evaluateProject.getName());
                                        friend.setImage(object.getString("headImgUrl"));
                                        users.add(friend);
                                    }
                                    evaluateProject.setUsers(users);
                                    projects.add(evaluateProject);
                                    updateHandler.sendEmptyMessage(1);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(HttpException e, String s) {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }
        });
    }


    /**
     * The message's what value is ignored: every message rebuilds the adapter from the current
     * gradeGroups on the Handler's looper thread.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A fresh adapter is needed because ExpandableAdapter keeps no data-set observers.
            // Setting a new adapter is the only way the list picks up new data.
            adapter = new ExpandableAdapter();
            expandableListView.setAdapter(adapter);
        }
    };



    /**
     * 二级列表的适配器
     */
    class ExpandableAdapter implements ExpandableListAdapter {

        /**
         * Observers are discarded, so change notifications never reach the list.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getGroupCount() {
            return gradeGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Children are the classes stored on the grade group, not the students.
            return gradeGroups.get(groupPosition).getGradeClass().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Group, child and id lookups return placeholders. The view methods read gradeGroups
            // directly by position instead.
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final EvaluateProject friendGroups = gradeGroups.get(groupPosition);
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_evaluatefreestudent_item, null);
            }
            TextView nameTv = (TextView) convertView.findViewById(R.id.evaluate_free_grade);
            nameTv.setText(friendGroups.getGradeName()); //设置每组的标题


            /**
             * 展开所有组
             */
            expandableListView.expandGroup(groupPosition);
            return convertView;
        }

        class StudentViewHolder {
            private TextView nameText;
            private ImageView image;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // The child is the class entry built while parsing; its id is the class id.
            final School student = gradeGroups.get(groupPosition).getGradeClass().get(childPosition);
            StudentViewHolder holder;
            if (convertView == null) {
                holder = new StudentViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_evaluatefreestudenitem_item, null);
                holder.image = (ImageView) convertView.findViewById(R.id.item_img);
                holder.nameText = (TextView) convertView.findViewById(R.id.item_name);
                convertView.setTag(holder);
            } else {
                holder = (StudentViewHolder) convertView.getTag();
            }
            // Name and id are concatenated without a separator, so a class named "A" with id 7
            // shows "A7".
            holder.nameText.setText(student.getName() + student.getId());
            // The icon follows the group's position, not the class. Group 4 gives 4 % 3 = 1, so
            // all its rows get the second drawable, and the icons repeat every three grades.
            switch (groupPosition % 3) {
                case 0:
                    holder.image.setImageResource(R.drawable.evaluate_freestudentitem_one);
                    break;

                case 1:
                    holder.image.setImageResource(R.drawable.evaluate_freestudentitem_two);
                    break;

                case 2:
                    holder.image.setImageResource(R.drawable.evaluate_freestudentitem_three);
                    break;

            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loop keeps the last project whose id equals the class id. If none
                    // matches, null is sent as "data".
                    EvaluateProject studentId = null;
                    for (int i = 0; i < projects.size(); i++) {
                        studentId = student.getId() == projects.get(i).getId() ? projects.get(i) : studentId;
                    }
                    Intent intent = new Intent(getActivity(), TeacherEvaluateChoseActivity.class);
                    intent.putExtra("data", studentId);
                    // Always "0" from this screen; it is passed as a String, not an int.
                    intent.putExtra("type", "0");
                    getActivity().startActivity(intent);
                }
            });
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows report themselves as not selectable, so taps are handled only by the listener
            // set on each child view.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            // Always reports non-empty, even when gradeGroups has no entries.
            return false;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {

        }

        @Override
        public void onGroupCollapsed(int groupPosition) {

        }

        /**
         * Combined ids are all 0, which matches hasStableIds returning false.
         */
        @Override
        public long getCombinedChildId(long groupId, long childId) {
            return 0;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return 0;
        }
    }


}
