/*
 * Shows a teacher's micro-class items, grouped into one tab per course. onCreate reads the saved
 * token and user id and starts a plain thread that fetches the teacher's grades with their
 * courses. That thread flattens the result into groups, one ClassInfo per course, and reports to a
 * main-thread Handler. On success the Handler gives the Gallery a tab per group and requests the
 * first tab's items; after that, each Gallery selection starts a SmallClassTask for that course.
 * Every request refills the shared smallClasses list, which SmallClassAdapter displays.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.SmallClassSearch_Activity;
import com.gartebex.parent.jtjy_app_parent.adapter.SmallClassAdapter;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherSmallClassActivity extends Activity implements View.OnClickListener{
    private ListView listView;
    private Gallery gallery;
    /**
     * Holds one tab underline per gallery position. GalleryAdapter.getView fills it, and tab
     * selection reads it to clear every underline.
     */
    private List<TextView>lineViews;
    private LinearLayout noDataView;
    private SmallClassAdapter adapter;
    private int userId,courseId,gradeId;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private String token,courseName,className;
    /**
     * This list is handed to SmallClassAdapter in onCreate and is only cleared and refilled in
     * place, never reassigned. That is why notifyDataSetChanged alone refreshes the ListView.
     */
    private List<SmallClass>smallClasses;
    /**
     * Holds one entry per course of every grade, in server order. The index of an entry equals its
     * Gallery position, so selection and getView can both look up groups by position.
     */
    private List<ClassInfo>groups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smallclass);
        // token and userId come from the "news" preferences and are sent with both the grade
        // request and every micro-class request on this screen.
        SharedPreferences share=getSharedPreferences("news", MODE_PRIVATE);
        progressDialog=new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        token=share.getString("token", "");
        userId=share.getInt("userId", 0);
        // initLists runs before the adapter is built because it creates the smallClasses list the
        // adapter wraps. It also starts the grade download. The Handler reply is queued on this
        // main thread, so it runs only after onCreate returns and initViews has set gallery and
        // progressBar.
        initLists();
        adapter=new SmallClassAdapter(this, smallClasses);
        initViews();
    }

    private void initLists(){
        lineViews=new ArrayList<>();
        groups=new ArrayList<>();
        smallClasses=new ArrayList<>();
        loadCourses();
    }

    private void initViews() {
        gallery=(Gallery)findViewById(R.id.gallery);
        findViewById(R.id.go_back).setOnClickListener(this);
        listView=(ListView)findViewById(R.id.list_newsmallclass);
        // There are two separate empty views. The ListView shows R.id.nodata by itself whenever
        // the adapter is empty, while R.id.noData is shown and hidden by hand in showMicroClasses
        // and on tab selection.
        listView.setEmptyView(findViewById(R.id.nodata));
        progressBar=(ProgressBar)findViewById(R.id.progessbar);
        listView.setAdapter(adapter);
        noDataView=(LinearLayout)findViewById(R.id.noData);
        findViewById(R.id.search).setOnClickListener(this);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The latest tab line at each position is reset to the plain colour before the
                // chosen one is highlighted.
                for(int i=0;i<lineViews.size();i++){
                    lineViews.get(i).setBackgroundResource(R.color.writer);
                }
                // Any exception while finding or colouring this tab's line is caught and ignored,
                // so a missing highlight never stops the course from loading.
                try {
                    TextView line = (TextView) view.findViewById(R.id.line);
                    line.setBackgroundResource(R.color.total_bg);
                }catch (Exception e){}
                // courseName has to be set before execute because queryMicroClasses reads this
                // field from the background thread.
                courseId=groups.get(position).getClassId();
                courseName=groups.get(position).getDisplayName();
                progressBar.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
                // The tab text, grade label plus course name, becomes the group of every item this
                // task returns. The two arguments are the course id and the value stored through
                // setCount, which loadCourses fills from the grade's classId and which is then
                // sent as gradeId.
                new SmallClassTask(groups.get(position).getLabel()+groups.get(position).getDisplayName()).execute(groups.get(position).getClassId(),groups.get(position).getCount());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void refresh(){
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.go_back:
                finish();
                break;
            case R.id.search:
                intent=new Intent(this, SmallClassSearch_Activity.class);
                startActivityForResult(intent,2);
                break;
        }
    }

    /**
     * One task is created per request. doInBackground performs the HTTP call off the main thread,
     * and onPostExecute parses and updates views on the main thread. groupName is fixed when the
     * task is constructed.
     */
    private class SmallClassTask extends AsyncTask<Integer,Integer,String>{
        private String groupName;
        public SmallClassTask(String string){
            groupName=string;
        }
        /**
         * args[0] is sent as courseId and args[1] as gradeId. courseName is read from the activity
         * field when the request is built, not when the task was created.
         */
        protected String queryMicroClasses(Integer... args) {
            Map<String,String>maps=new HashMap<>();
            String url="/find/getMicroClasses.html";
            maps.put("userId", userId+"");
            maps.put("token",token);
            maps.put("gradeId",args[1]+"");
            maps.put("courseId",args[0] + "");
            maps.put("courseName",courseName);
            String result=HttpUtils.request(url,maps);
            Log.d("json,weike", result);
            return result;
        }

        /**
         * The result depends on status. "0" shows the server's info text as a toast and leaves the
         * list untouched. "200" replaces the list contents. Any other status changes nothing but
         * the progress bar. For example, status "200" with 3 info objects clears the list, adds 3
         * items and hides noData, while an empty info array leaves the list empty and shows
         * noData.
         */
        protected void showMicroClasses(String result){
            try{
                JSONObject object=new JSONObject(result);
                String status=object.getString("status");
                if(status.equals("0")){
                    Toast.makeText(TeacherSmallClassActivity.this,(String)object.get("info"),Toast.LENGTH_SHORT).show();
                }else if(status.equals("200")){
                    JSONArray array=object.getJSONArray("info");
                    smallClasses.clear();
                    if(array.length()>0){
                        for(int i=0;i<array.length();i++){
                            JSONObject obj=array.getJSONObject(i);
                            // Each info object is converted by SmallClass.ToProject and then
                            // tagged with this task's tab label, so every item in one response
                            // shares the same group.
                            SmallClass smallClass=SmallClass.ToProject(obj);
                            smallClass.setGroup(groupName);
                            smallClasses.add(smallClass);
                        }
                        adapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                        noDataView.setVisibility(View.GONE);
                    }else{
                        noDataView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                    }
                }
                // This runs after every successfully parsed status, whether "0", "200" or another
                // value.
                progressBar.setVisibility(View.GONE);
            }catch(Exception e){
                Log.d("eeeeee",e.toString());
                progressBar.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);
        }
        @Override
        protected String doInBackground(Integer... params) {
            return queryMicroClasses(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showMicroClasses(result);
        }
    }

    /**
     * Fetches the grade and course list once on a plain background thread. The outcome reaches the
     * Handler below only as a message code, while the parsed data is left in groups.
     */
    public void loadCourses(){
        // Runs on the main thread. what 1 means the grades were parsed, 0 an empty info array, and -1
        // an empty response, a status other than "200" or an exception. 0 changes nothing on
        // screen, and -1 only hides the progress bar.
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==1){
                    // The Gallery adapter is set only after groups is filled, so getCount reports
                    // every tab at once.
                    gallery.setAdapter(new GalleryAdapter());
                    courseId=groups.get(0).getClassId();
                    // The first tab's items are requested here as soon as the tabs exist, using
                    // the same label and arguments a selection of position 0 would use.
                    new SmallClassTask(groups.get(0).getLabel() + groups.get(0).getDisplayName()).execute(groups.get(0).getClassId(), groups.get(0).getCount());
                }else if(msg.what==0){

                }else if(msg.what==-1){
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                super.run();
                Map<String,String>maps=new HashMap<>();
                maps.put("userId",userId+"");
                maps.put("token",token);
                String url="/find/getGradeCourseForTea.html";
                String result=HttpUtils.request(url,maps);
                Log.d("json,logincc", result);
                if(!result.equals("")){
                    try{
                        JSONObject object=new JSONObject(result);
                        smallClasses.clear();
                        String status=(String)object.get("status");
                        if(status.equals("200")){
                            JSONArray array=(JSONArray)object.get("info");
                            // Each info element is a grade carrying className, classId and a
                            // coursePojos array. Every course becomes one ClassInfo whose id and
                            // name come from the course, and whose label and count come from the
                            // grade. For example, one grade with 2 courses gives 2 tabs that share
                            // that grade's label and classId.
                            if(array.length()>0){
                                for(int i=0;i<array.length();i++){
                                    JSONObject obj=array.getJSONObject(i);
                                    JSONArray array1=obj.getJSONArray("coursePojos");
                                    for(int j=0;j<array1.length();j++){
                                        JSONObject object1=array1.getJSONObject(j);
                                        ClassInfo classInfo=new ClassInfo();
                                        classInfo.setClassId(object1.getInt("id"));
                                        classInfo.setDisplayName(object1.getString("name"));
                                        classInfo.setLabel(obj.getString("className"));
                                        classInfo.setCount(obj.getInt("classId"));
                                        groups.add(classInfo);
                                    }
                                }
                                handler.sendEmptyMessage(1);
                            }else{
                                handler.sendEmptyMessage(0);
                            }
                        }else{
                            handler.sendEmptyMessage(-1);
                        }
                    }catch (Exception e){
                        handler.sendEmptyMessage(-1);
                    }
                }else{
                    handler.sendEmptyMessage(-1);
                }
            }
        }.start();
    }

    /**
     * Supplies one Gallery tab per entry of groups and uses the position itself as the item id.
     */
    public class GalleryAdapter extends BaseAdapter{
        public GalleryAdapter(){

        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh view is inflated on every call, and each line is recorded in lineViews at its
            // position so a selection can reset all tabs.
            View view=getLayoutInflater().inflate(R.layout.smallclass_top_item,null);
            TextView textView=(TextView)view.findViewById(R.id.text);
            textView.setText(groups.get(position).getLabel() + groups.get(position).getDisplayName());
            TextView line=(TextView)view.findViewById(R.id.line);
            line.setBackgroundResource(R.color.writer);
            // The loop pads lineViews until index position exists, and set then stores this call's
            // line there. For example, with size 0 and position 2 it adds three entries, and the
            // last one stays. A later call for the same position overwrites the older line.
            while(lineViews.size()<=position){
                lineViews.add(line);
            }
            lineViews.set(position,line);
            return view;
        }
    }

}
