/*
 * Lists the items returned by the sync-class endpoint for a teacher, with one tab per course.
 * onCreate reads the saved token and user id and starts a plain thread that downloads the
 * teacher's grades and courses. That thread flattens them into groups and reports to a main-thread
 * Handler. On success the Handler fills the Gallery and requests the first course; each later tab
 * selection starts a SyncClassTask for that course. Every task parses its response itself and
 * refills the shared smallClasses list shown by SyclClassAdapter.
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
import com.gartebex.parent.jtjy_app_parent.SyncClassSearch_Activity;
import com.gartebex.parent.jtjy_app_parent.adapter.SyclClassAdapter;
import com.gartebex.parent.jtjy_app_parent.model.SmallClass;
import com.gartebex.parent.jtjy_app_parent.model.ClassInfo;
import com.gartebex.parent.jtjy_app_parent.model.ServerUrls;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherSyncClassActivity extends Activity implements View.OnClickListener {
    private ListView listView;
    private Gallery gallery;
    /**
     * Holds one underline view per gallery position. GalleryAdapter.getView writes it, and tab
     * selection reads it to reset every tab before highlighting one.
     */
    private List<TextView>lineViews;
    private LinearLayout noDataView;
    private SyclClassAdapter adapter;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private int userId, courseId, gradeId;
    private String token,courseName,className;
    /**
     * This list is created once and given to SyclClassAdapter. Later code only clears and refills
     * it, so notifyDataSetChanged keeps the ListView in step.
     */
    private List<SmallClass>smallClasses;
    /**
     * Holds one entry per course of every grade, in server order. The index of an entry is the
     * Gallery position used by selection and getView.
     */
    private List<ClassInfo>groups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syncclass);
        SharedPreferences share=getSharedPreferences("news", MODE_PRIVATE);
        progressDialog=new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        token=share.getString("token", "");
        userId=share.getInt("userId", 0);
        // initLists must come before the adapter is built because it creates smallClasses. Its
        // download reply is handled on the main thread only after onCreate has finished initViews.
        initLists();
        adapter=new SyclClassAdapter(this, smallClasses);
        initViews();
    }

    private void initLists() {
        lineViews=new ArrayList<>();
        groups=new ArrayList<>();
        smallClasses=new ArrayList<>();
        loadCourses();
    }

    private void initViews() {
        gallery=(Gallery)findViewById(R.id.gallery);
        findViewById(R.id.go_back).setOnClickListener(this);
        listView=(ListView)findViewById(R.id.list_newsmallclass);
        // R.id.nodata appears automatically when the adapter is empty. The separate R.id.noData
        // layout is switched by hand in showClasses and on selection.
        listView.setEmptyView(findViewById(R.id.nodata));
        listView.setAdapter(adapter);
        noDataView=(LinearLayout)findViewById(R.id.noData);
        progressBar=(ProgressBar)findViewById(R.id.progessbar);
        findViewById(R.id.search).setOnClickListener(this);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the micro-class screen, this lookup is not wrapped in a try, and it runs
                // before the other lines are reset.
                TextView line = (TextView) view.findViewById(R.id.line);
                for (int i = 0; i < lineViews.size(); i++) {
                    lineViews.get(i).setBackgroundResource(R.color.writer);
                }
                line.setBackgroundResource(R.color.total_bg);
                courseId=groups.get(position).getClassId();
                // courseName has to be set before execute because queryClasses reads it from the
                // background thread.
                courseName=groups.get(position).getDisplayName();
                progressBar.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
                // The arguments are the course id and the value stored through setCount, which
                // loadCourses fills from the grade's classId; queryClasses sends it as gradeId.
                new SyncClassTask().execute(groups.get(position).getClassId(),groups.get(position).getCount());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.go_back:
                finish();
                break;
            case R.id.search:
                intent=new Intent(this, SyncClassSearch_Activity.class);
                startActivityForResult(intent,2);
                break;
        }
    }

    /**
     * Each selection creates a new task. doInBackground makes the request off the main thread, and
     * onPostExecute hands the raw text to showClasses on the main thread.
     */
    private class SyncClassTask extends AsyncTask<Integer,Integer,String> {
        /**
         * args[0] is sent as courseId and args[1] as gradeId. courseName is taken from the
         * activity field when the request is built.
         */
        protected String queryClasses(Integer... args){
            Map<String,String>maps=new HashMap<>();
            String url="/find/getSyncClasses.html";
            maps.put("userId",userId+"");
            maps.put("token",token);
            maps.put("gradeId",args[1]+"");
            maps.put("courseId", args[0] + "");
            maps.put("courseName",courseName);
            String result= HttpUtils.request(url,maps);
            Log.d("json,sync", result);
            return result;
        }

        /**
         * Status "0" shows the info text as a toast and keeps the list as it is. Status "200"
         * clears and rebuilds it. Any other status only hides the progress bar. For example, "200"
         * with 2 info objects yields 2 items and hides noData, while an empty array leaves the
         * list empty and shows noData.
         */
        protected void showClasses(String result){
            try{
                JSONObject object=new JSONObject(result);
                String status=object.getString("status");
                if(status.equals("0")){
                    Toast.makeText(TeacherSyncClassActivity.this,(String)object.get("info"),Toast.LENGTH_SHORT).show();
                }else if(status.equals("200")){
                    smallClasses.clear();
                    JSONArray array=object.getJSONArray("info");
                    if(array.length()>0){
                        for(int i=0;i<array.length();i++){
                            JSONObject obj=array.getJSONObject(i);
                            // Items are built field by field here. isClick maps to isLike and
                            // isConllect to iscollect. imgKey and detailUrl are prefixed with
                            // ServerUrls.h5BaseUrl to form full addresses. The item's name goes
                            // into address, and the raw commentsPojos array is kept as JSON text
                            // in group.
                            SmallClass smallClass=new SmallClass();
                            smallClass.setIsLike(obj.getInt("isClick"));
                            smallClass.setId(obj.getInt("id"));
                            smallClass.setImage(ServerUrls.h5BaseUrl+obj.getString("imgKey"));
                            smallClass.setIscollect(obj.getInt("isConllect"));
                            smallClass.setBody(ServerUrls.h5BaseUrl + obj.getString("detailUrl"));
                            smallClass.setTime(obj.getString("createTime"));
                            smallClass.setAddress(obj.getString("name"));
                            smallClass.setGroup(obj.getJSONArray("commentsPojos").toString());
                            smallClasses.add(smallClass);
                        }
                        noDataView.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                    }else{
                        noDataView.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                    }
                }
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
            return queryClasses(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showClasses(result);
        }
    }

    /**
     * Downloads the grade and course list once on a plain background thread. The parsed data goes
     * into groups, and only a message code is passed to the Handler.
     */
    public void loadCourses(){
        // On the main thread: what 1 means the grades were parsed and course 0 is requested; 0 means
        // the info array was empty; -1 means an empty response, a non-"200" status or an exception,
        // and hides the progress bar.
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==1){
                    // The adapter is created only once groups is complete, so every tab appears
                    // together.
                    gallery.setAdapter(new GalleryAdapter());
                    courseId=groups.get(0).getClassId();
                    // The first tab's list is requested as soon as the tabs exist, with the same
                    // arguments that selecting position 0 would pass.
                    new SyncClassTask().execute(groups.get(0).getClassId(),groups.get(0).getCount());
                }else if(msg.what==0){
                    ///无数据
                }else if(msg.what==-1){
                    ///失败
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
                Log.d("json,login", result);
                if(!result.equals("")){
                    try{
                        JSONObject object=new JSONObject(result);
                        String status=(String)object.get("status");
                        if(status.equals("200")){
                            // smallClasses is emptied here only when the grade request returns
                            // status "200".
                            smallClasses.clear();
                            JSONArray array=(JSONArray)object.get("info");
                            // Each info element is a grade with className, classId and
                            // coursePojos. Each course yields one ClassInfo, with id and name from
                            // the course and count and label from the grade. For example, a grade
                            // holding 3 courses produces 3 tabs that share its classId.
                            if(array.length()>0){
                                for(int i=0;i<array.length();i++){
                                    JSONObject obj=array.getJSONObject(i);
                                    JSONArray array1=obj.getJSONArray("coursePojos");
                                    for(int j=0;j<array1.length();j++){
                                        JSONObject object1=array1.getJSONObject(j);
                                        ClassInfo classInfo=new ClassInfo();
                                        classInfo.setClassId(object1.getInt("id"));
                                        classInfo.setDisplayName(object1.getString("name"));
                                        classInfo.setCount(obj.getInt("classId"));
                                        classInfo.setLabel(obj.getString("className"));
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
                        ///失败
                        handler.sendEmptyMessage(-1);
                    }
                }else{
                    ///请求失败
                    handler.sendEmptyMessage(-1);
                }
            }
        }.start();
    }

    /**
     * Supplies one Gallery tab per entry of groups, using the position as the item id.
     */
    public class GalleryAdapter extends BaseAdapter {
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
            // Views are never reused, and each inflated line is stored in lineViews at its position
            // for the selection reset.
            View view=getLayoutInflater().inflate(R.layout.smallclass_top_item,null);
            TextView textView=(TextView)view.findViewById(R.id.text);
            textView.setText(groups.get(position).getLabel() + groups.get(position).getDisplayName());
            TextView line=(TextView)view.findViewById(R.id.line);
            line.setBackgroundResource(R.color.writer);
            // The loop grows lineViews until index position exists, and set stores this call's
            // line there. For example, size 1 and position 3 adds three entries, leaving size 4.
            // Inflating the same position again replaces the stored line.
            while(lineViews.size()<=position){
                lineViews.add(line);
            }
            lineViews.set(position,line);
            return view;
        }
    }

}
