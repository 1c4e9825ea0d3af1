/*
 * Lets a teacher pick announcement receivers from two pages: teacher classes on page 0 and parent
 * classes on page 1. It returns the chosen ids as one comma-separated string. onCreate fills the
 * shared LoginState class lists with three background tasks, but only when a list is null or
 * empty, and then builds the pager, whose tab clicks and swipes both repaint the tabs through
 * highlightTab. Check flags set on the cached classes and receivers, for example by the person
 * screen, are read back by confirmSelection to build the 'data' result. Results with request code
 * 4 carry a 'come' page index that moves the pager.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.common.LoginState;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_schoolannounce_parent_fragment;
import com.gartebex.parent.jtjy_app_parent.fragment.teacher_schoolannounce_teacher_fragment;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo2;
import com.gartebex.parent.jtjy_app_parent.model.School;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherSchoolAnnounce_ChoseActivity extends FragmentActivity {
    private TextView addButton;
    private ViewPager viewPager;
    private teacher_schoolannounce_parent_fragment parentFragment;
    private teacher_schoolannounce_teacher_fragment teacherFragment;
    private TextView parentTab, teacherTab;
    private FragmentManager fragmentManager;
    private List<Fragment> fragments;
    private String token;
    private int userId;
    /**
     * Built up as ',id,id'. The leading comma lets isChosen match whole ids, and substring(1)
     * drops it when the result is returned.
     */
    private String selectedIds = "";
    private int currentPage = 0;
    private int source = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_teacher_schoolannounce_chose);

        fragmentManager = getSupportFragmentManager();

        // Credentials come from the 'news' preferences. A missing token becomes the literal string
        // "null" and a missing userId becomes 0, and the tasks send both exactly as read.
        SharedPreferences sharedPreferences = getSharedPreferences("news", Context.MODE_PRIVATE);
        token = sharedPreferences.getString("token", "null");
        userId = sharedPreferences.getInt("userId", 0);
        source = getIntent().getIntExtra("come", 0);

        // The class lists live in LoginState, so they outlast this screen, and they are fetched
        // only when absent or empty. The fresh empty list is installed before the task starts so
        // that its onPostExecute has a list to append to.
        if(LoginState.parentClasses==null||LoginState.parentClasses.isEmpty()){
            LoginState.parentClasses=new ArrayList<ClassInfo2>();
            new ParentListTask().execute(new Integer[0]);
        }
        // Teacher classes come from two endpoints that both append to the same list, and their
        // completion order is not fixed. Only CourseTeacherTask skips classes the list already
        // contains.
        if(LoginState.teacherClasses==null||LoginState.teacherClasses.isEmpty()){
            LoginState.teacherClasses=new ArrayList<ClassInfo2>();
            new TeacherNoticeTask().execute(new Integer[0]);//获取老师
            new CourseTeacherTask().execute(new Integer[0]);
        }
        // Views are built at once while the lists may still be empty; the tasks fill the lists
        // later on the main thread.
        initViews();
    }

    private void initViews() {
        parentFragment = teacher_schoolannounce_parent_fragment.newInstance(token, userId);
        teacherFragment = teacher_schoolannounce_teacher_fragment.newInstance(token, userId);
        //fragment集合
        fragments = new ArrayList<Fragment>();
        // The order fixes the page indices: 0 is the teacher page and 1 the parent page, matching
        // the tab clicks and highlightTab.
        fragments.add(teacherFragment);
        fragments.add(parentFragment);
        addButton = (TextView) findViewById(R.id.school_add);
        parentTab = (TextView) findViewById(R.id.tital_parent);
        teacherTab = (TextView) findViewById(R.id.tital_teacher);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter hands out the prebuilt fragments from the list rather than creating a new
        // one per position.
        viewPager.setAdapter(new FragmentPagerAdapter(fragmentManager) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Remembered so that onActivityResult can fall back to the page that was showing.
                currentPage = position;
                highlightTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        //设置标题点击事件
        teacherTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // highlightTab is called here as well as from onPageSelected, so the tabs repaint
                // even when the page does not change.
                viewPager.setCurrentItem(0);
                highlightTab(0);
            }
        });
        parentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
                highlightTab(1);
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });
    }

    /**
     * Collects ids from both cached lists. A class with its own checked flag set adds every
     * receiver; otherwise only receivers checked one by one are added. Each id gets a leading
     * comma and is skipped when the string already holds that whole id. selectedIds is a field, so ids
     * from an earlier call on this screen are kept.
     */
    public void confirmSelection() {
        for(ClassInfo2 classInfo:LoginState.parentClasses){
            if(classInfo.isChecked()){
                for(School school:classInfo.getReceives()){
                    if(!isChosen(school.getId())){
                        selectedIds += ("," + school.getId());
                    }
                }
            }else{
                for(School school:classInfo.getReceives()){
                    if(school.isCheck()){
                        if(!isChosen(school.getId())){
                            selectedIds += ("," + school.getId());
                        }
                    }
                }
            }
        }
        for(ClassInfo2 classInfo:LoginState.teacherClasses){
            if(classInfo.isChecked()){
                for(School school:classInfo.getReceives()){
                    if(!isChosen(school.getId())){
                        selectedIds += ("," + school.getId());
                    }
                }
            }else{
                for(School school:classInfo.getReceives()){
                    if(school.isCheck()){
                        if(!isChosen(school.getId())){
                            selectedIds += ("," + school.getId());
                        }
                    }
                }
            }
        }
        // Removes every 'null,' substring before the empty check.
        if (selectedIds != null && !selectedIds.isEmpty() && selectedIds.contains("null,")) {
            selectedIds = selectedIds.replace("null,", "");
        }
        // If nothing was picked from either list, a toast is shown, the screen stays open and the
        // user's own id is not added.
        if (selectedIds != null && selectedIds.isEmpty()) {
            Toast.makeText(this, "您还没有选择接受者", Toast.LENGTH_SHORT).show();
        } else {
            // The result reuses the intent that started this screen, so its existing extras go
            // back together with 'data'.
            Intent intent = getIntent();
            // The sender's own id is appended once unless it is already chosen. Example: receivers
            // 3 and 15 with userId 7 build ',3,15', then ',3,15,7', and substring(1) returns
            // '3,15,7'.
            if(!isChosen(userId)){
                selectedIds += ("," + userId);
            }
            intent.putExtra("data", selectedIds.substring(1));
            Log.d("jsonperson", selectedIds);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /** Whether selectedIds already holds this whole id (5 is not found in ",15"). */
    private boolean isChosen(int id) {
        return (selectedIds + ",").contains("," + id + ",");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 results carry the page to show in 'come'; without that extra the current
        // page is kept. The person screen sends 0 from its teacher tab and 1 from its parent tab.
        if (requestCode == 4&&resultCode==RESULT_OK) {
            int current = data.getIntExtra("come",currentPage);
            highlightTab(current);
            viewPager.setCurrentItem(current);
        }
    }

    /**
     * The tab for the selected page gets the writer color as background and total_bg as text, and
     * the other tab gets the reverse. Numbers other than 0 and 1 change nothing.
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

    /**
     * Fetches the parent-side classes. The request runs in doInBackground off the main thread, and
     * parsing runs in onPostExecute on the main thread, which is where LoginState.parentClasses is
     * appended to.
     */
    private class ParentListTask extends AsyncTask {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because onCreate executes the task with an Integer[]; the request
            // does not use the params.
            return requestParents((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            parseParents((String) result);
        }

        protected String requestParents(Integer... params) {
            Map<String, String> param = new HashMap();
            param.put("userId", "" + userId);
            param.put("token", token);
            // Sends userId and token; the response text goes to onPostExecute unchanged.
            String json = HttpUtils.request("/getStuForSchoolNotice.html", param);
            Log.d("json,parentlist", json);
            return json;
        }

        /**
         * Classes are added only when the response's 'status' reads "200": each 'info' element
         * becomes a ClassInfo2 appended in order. Any exception, such as unparsable text or a
         * missing key, is logged and ends parsing, and classes already added from earlier elements
         * are kept.
         */
        protected void parseParents(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.getString("status").equals("200")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("info");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object2 = jsonArray.getJSONObject(i);
                        ClassInfo2 classInfo = ClassInfo2.fromJson(object2);
                        LoginState.parentClasses.add(classInfo);
                    }
                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(json);
        }
    }
    /**
     * Fetches the teacher classes for courses into LoginState.teacherClasses, parsing the same
     * response shape as ParentListTask.
     */
    private class CourseTeacherTask extends AsyncTask {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        @Override
        protected Object doInBackground(Object[] params) {
            return requestTeachers((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            parseTeachers((String) result);
        }

        protected String requestTeachers(Integer... params) {
            Map<String, String> param = new HashMap();
            param.put("userId", "" + userId);
            param.put("token", token);
            String json = HttpUtils.request("/getTeatherForCourse.html", param);
            Log.d("json,teacherlist", json);
            return json;
        }

        protected void parseTeachers(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.getString("status").equals("200")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("info");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object2 = jsonArray.getJSONObject(i);
                        ClassInfo2 classInfo = ClassInfo2.fromJson(object2);
                        // An entry equal, by ClassInfo2's equality, to one already in the list is
                        // skipped. So a class returned by both teacher endpoints is not added
                        // twice when this task finishes second.
                        if (!LoginState.teacherClasses.contains(classInfo)) {
                            LoginState.teacherClasses.add(classInfo);
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(json);
        }
    }
    /**
     * Fetches the teacher classes for school notices. Unlike CourseTeacherTask, it appends every
     * parsed class without checking the list for an equal entry.
     */
    private class TeacherNoticeTask extends AsyncTask {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

        @Override
        protected Object doInBackground(Object[] params) {
            return requestNoticeTeachers((Integer[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            parseNoticeTeachers((String) result);
        }

        protected String requestNoticeTeachers(Integer... params) {
            Map<String, String> param = new HashMap();
            param.put("userId", "" + userId);
            param.put("token", token);
            String json = HttpUtils.request("/getTeaForSchoolNotice.html", param);
            Log.d("json,teacherlist", json);
            return json;
        }

        /**
         * Uses the same status and 'info' handling as the other tasks; a failure partway through
         * keeps the classes appended before it.
         */
        protected void parseNoticeTeachers(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.getString("status").equals("200")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("info");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object2 = jsonArray.getJSONObject(i);
                        ClassInfo2 classInfo = ClassInfo2.fromJson(object2);
                        LoginState.teacherClasses.add(classInfo);
                    }
                }
            } catch (Exception e) {
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(json);
        }
    }
}
