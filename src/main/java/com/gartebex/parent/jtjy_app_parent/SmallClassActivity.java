/*
 * Shows a strip of courses fetched from the server and, under it, the micro-class items for
 * whichever course is selected. onCreate reads token and userId from the "news" preferences,
 * creates the shared lists, and starts a worker thread for the course request before any view is
 * bound. That is possible because the Handler runs handleMessage on the UI thread only after
 * onCreate has returned. On success, handleMessage installs CourseAdapter and sets a selection.
 * Each gallery selection then starts a MicroClassLoadTask, which refills microClasses for the list
 * adapter.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class SmallClassActivity extends Activity implements OnClickListener {


    private Gallery courseGallery;
    /**
     * Underline views of the gallery items, indexed by gallery position and filled by
     * CourseAdapter.getView.
     */
    private List<TextView> lineViews;
    private List<TextView> courseNameViews;
    /**
     * Appended to by the loader thread and read by CourseAdapter once message 1 arrives.
     */
    private List<ClassInfo> courses;
    /**
     * Passed to microClassAdapter and refilled in place by showMicroClasses, so it must never be
     * replaced by a new list while the adapter is in use.
     */
    private List<SmallClass> microClasses;
    private ListView microClassList;
    private SmallClassAdapter microClassAdapter;

    /**
     * Set from info.classId by loadCourses and sent as gradeId with every micro-class request.
     */
    private int classId;//轮播数据的
    /**
     * Prefixed to each course name, both in the gallery labels and in the group label given to
     * loaded items.
     */
    private String className;    //轮播数据的
    private int userId; //请求标识参数
    private String token; //请求标识参数
    private ImageView searchButton;
    /**
     * The selected course; MicroClassLoadTask copies this field and courseId when it is
     * constructed.
     */
    private String courseName;
    private int courseId;
    private ProgressDialog progressDialog;
    /**
     * Shown while a micro-class request runs and hidden when any course or micro-class response is
     * handled.
     */
    private ProgressBar progressBar;
    private LinearLayout noDataView;

    /**
     * Drops the references to the course list, name views, micro-class list and adapter once the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (courses != null) {
            courses = null;
        }
        if (courseNameViews != null) {
            courseNameViews = null;
        }
        if (microClasses != null) {
            microClasses = null;
        }
        if (microClassAdapter != null) {
            microClassAdapter = null;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smallclass);
        SharedPreferences sp=getSharedPreferences("news", Context.MODE_PRIVATE);
        progressDialog=new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        // Without a stored login, the defaults "" and 0 are sent as they are in every request.
        token=sp.getString("token", "");
        userId=sp.getInt("userId", 0);
        // initData must run first: it creates microClasses, which the adapter on the next line
        // receives.
        initData();
        microClassAdapter=new SmallClassAdapter(SmallClassActivity.this,microClasses);
        initViews();

    }

    /**
     * Creates the empty lists that the adapters, the selection listener and the loader thread all
     * share, then starts the course request.
     */
    private void initData() {
        courseNameViews = new ArrayList<TextView>();

        lineViews = new ArrayList<TextView>();
        courses=new ArrayList<ClassInfo>();
        microClasses=new ArrayList<SmallClass>();
        // 加载轮播
        loadCourses();
    }

    private void initViews() {
        courseGallery = (Gallery) findViewById(R.id.gallery);
        findViewById(R.id.go_back).setOnClickListener(this);
        microClassList=(ListView)findViewById(R.id.list_newsmallclass);
        noDataView = (LinearLayout) findViewById(R.id.noData);
        microClassList.setAdapter(microClassAdapter);
        progressBar = (ProgressBar) findViewById(R.id.progessbar);
        searchButton = (ImageView) findViewById(R.id.search);
        searchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 点击搜索
                Intent toSearch = new Intent(SmallClassActivity.this,
                        SmallClassSearch_Activity.class);
                startActivityForResult(toSearch, 2);
            }
        });

        // In the shown code, selecting a course here is the only way micro classes are loaded.
        courseGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                TextView line = (TextView) view.findViewById(R.id.line);
                TextView name = (TextView) view.findViewById(R.id.text);
                // lineViews and courseNameViews are always filled in pairs by
                // CourseAdapter.getView, so the same index is valid in both. The latest view at
                // each position is reset to the unselected colours.
                for (int i = 0; i < courseNameViews.size(); i++) {
                    lineViews.get(i).setBackgroundResource(R.color.writer);
                    courseNameViews.get(i).setTextColor(getResources().getColor(R.color.bluck_bg));
                }
                name.setTextColor(getResources().getColor(R.color.total_bg));
                line.setBackgroundResource(R.color.total_bg);

                // position is the index in courses. courseId and courseName must be set before the
                // task is created, because the task copies these fields in its constructor.
                courseId=courses.get(position).getClassId();
                courseName = courses.get(position).getDisplayName();
                progressBar.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
                // The label is className followed by the course name, as in the gallery; for
                // className "A" and course "Math" every loaded item gets group "AMath".
                new MicroClassLoadTask(className+courses.get(position).getDisplayName()).execute();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Only the back button uses this listener; the search icon has its own.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back:
                finish();
                break;
            default:
                break;
        }
    }

    public void loadCourses()
    {
        // The Handler binds to the thread that creates it, which is the UI thread when called from
        // onCreate. Views are changed only in handleMessage. Codes: 1 means courses were loaded, 0
        // means info was empty, -1 means an empty response, a non-200 status or a parse failure.
        final Handler mHandler=new Handler()
        {
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                if(msg.what==1)
                {
                    courseGallery.setAdapter(new CourseAdapter());
                    // With three or more courses, index 1 is selected; with two, index 1; with
                    // one, index 0; with none, -1.
                    courseGallery.setSelection(courses.size()>2? 1:courses.size()-1);
                    if(courses.size()>0)
                        courseId=courses.get(0).getClassId();
                    progressBar.setVisibility(View.GONE);
                    noDataView.setVisibility(View.GONE);
                }
                else  if(msg.what==0)
                {
                    progressBar.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                }
                else if(msg.what==-1)
                {
                    progressBar.setVisibility(View.GONE);
                    noDataView.setVisibility(View.GONE);
                }
            }
        };
        // The request runs off the UI thread; results reach the views only through mHandler.
        new Thread()
        {
            @Override
            public void run() {
                super.run();

                Map<String,String> loadparam=new HashMap<String,String>();
                loadparam.put("userId",userId+"");
                loadparam.put("token",token);
                String str= HttpUtils.request("/find/getGradeCourse.html", loadparam);
                Log.d("json,login",str);
                // An empty response is treated like a failure and sends -1.
                if(!str.equals(""))
                {
                    try {
                        JSONObject jb=new JSONObject(str);
                        // The cast expects status as a JSON string; a numeric status throws
                        // ClassCastException, which the catch turns into -1.
                        String status=(String) jb.get("status");
                        if(status.equals("200"))
                        {

                            JSONObject info=jb.getJSONObject("info");
                            // length() counts the keys of info, so an empty object sends 0, which
                            // shows the no-data view.
                            if(info.length()>0){
                                JSONArray clist=info.getJSONArray("coursePojos");
                                for(int i=0;i<clist.length();i++)
                                {

                                    ClassInfo ci=new ClassInfo();
                                    JSONObject obj=clist.getJSONObject(i);
                                    ci.setClassId(obj.getInt("id"));
                                    ci.setDisplayName(obj.getString("name"));
                                    courses.add(ci);
                                }
                                // If classId or className is missing, the catch sends -1 even
                                // though courses already holds the parsed entries.
                                classId=info.getInt("classId");
                                className=info.getString("className");
                                mHandler.sendEmptyMessage(1);
                            }
                            else
                            {
                                mHandler.sendEmptyMessage(0);
                            }
                        }
                        else
                        {
                            mHandler.sendEmptyMessage(-1);
                        }

                    }
                    catch (Exception e)
                    {
                        mHandler.sendEmptyMessage(-1);
                    }
                }
                else
                {
                    mHandler.sendEmptyMessage(-1);
                }

            }
        }.start();
    }

    /**
     * Fetches micro classes for one course on a background thread and applies the JSON on the UI
     * thread in onPostExecute.
     */
    private class MicroClassLoadTask extends AsyncTask<Integer, Integer, String> {
        /**
         * Despite its name, this holds the display label that is set as the group of every loaded
         * item.
         */
        private String url;
        private int courseId;
        private String courseName;
        protected String doInBackground( Integer... p) {
            return fetchMicroClasses(p);
        }

        protected void onPostExecute(String str) {
            showMicroClasses(str);
        }


        public MicroClassLoadTask(String url){
            this.url=url;
            this.courseId=SmallClassActivity.this.courseId;
            this.courseName=SmallClassActivity.this.courseName;
        }
        /**
         * Runs on the background thread. userId, token and classId are read from the activity at
         * this point, while courseId and courseName come from the copies taken in the constructor.
         */
        protected String fetchMicroClasses( Integer... p){
            Map<String,String> loadparam=new HashMap<String,String>();
            loadparam.put("userId", userId+"");
            loadparam.put("token",token);
            loadparam.put("gradeId",classId+"");
            loadparam.put("courseId",courseId+"");
            loadparam.put("courseName",courseName);
            String json = HttpUtils.request("/find/getMicroClasses.html", loadparam);
            Log.d("json,weike", json+courseName);
            return json;
        }

        /**
         * Status "0" shows the server's info text, and status "200" replaces the list contents.
         * For any other status, only the progress bar is hidden.
         */
        protected void showMicroClasses(String str){
            try {
                JSONObject jb = new JSONObject(str);
                String status = jb.getString("status");
                if (status.equals("0")) {
                    Toast.makeText(SmallClassActivity.this, (String) jb.get("info"), Toast.LENGTH_SHORT).show();
                } else if (status.equals("200")) {
                    JSONArray list = jb.getJSONArray("info");
                    // The list is cleared before refilling, so it holds only the latest course's
                    // items, or none when info is empty.
                    microClasses.clear();
                    if(list.length()>0) {
                        for (int i = 0; i < list.length(); i++) {
                            SmallClass proj = SmallClass.ToProject(list.getJSONObject(i));
                            proj.setGroup(url);
                            microClasses.add(proj);
                        }
                        noDataView.setVisibility(View.GONE);
                        microClassAdapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                    }
                    else
                    {
                        noDataView.setVisibility(View.VISIBLE);
                        // Refreshing after the clear makes the list show no rows for an empty
                        // result.
                        microClassAdapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                    }
                }
                // Reached for every status; exceptions skip it, so the catch hides the bar itself.
                progressBar.setVisibility(View.GONE);
            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                microClassAdapter.notifyDataSetChanged();
                Log.d("eeeeee", e.toString());
            }
            super.onPostExecute(str);
        }


    }



    /**
     * Gallery adapter over courses; the item id is simply the position.
     */
    public class CourseAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {


            return courses.size();
        }

        @Override
        public Object getItem(int position) {
            return courses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call. Its two TextViews are recorded at its position
            // so that onItemSelected can reset every highlight.
            View v=getLayoutInflater().inflate(R.layout.smallclass_top_item, null);
            TextView tv = (TextView) v.findViewById(R.id.text);
            tv.setText(className+courses.get(position).getDisplayName());
            TextView tv2 = (TextView) v.findViewById(R.id.line);
            tv2.setBackgroundResource(R.color.writer);
            // The loop pads both lists so that set() below has a valid index. A first call at
            // position 2 with empty lists adds this pair three times, then sets index 2 again.
            while (lineViews.size() <= position) {
                lineViews.add(tv2);
                courseNameViews.add(tv);
            }
            lineViews.set(position, tv2);
            courseNameViews.set(position, tv);

            return v;
        }

    }

}
