/*
 * Shows a teacher's class-ring feed for one class as a pull-to-refresh list of Moment items, six
 * per page, fetched from /getClassRingInfoForTeacher.html with the class id and the saved token
 * and user id. RoundLoadTask fetches page 1 in the background and, on the UI thread, replaces
 * roundList. LoadMoreTask appends the page held in pageNumber. Both tasks share roundList, the
 * adapter wrapping it and pageNumber, and each reports through its own Handler, which toggles the
 * list, no-data and error views and ends the refresh indicator. Page 1 is reloaded on create, on
 * every resume and on pull-down.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyView.PullListView;
import com.gartebex.parent.jtjy_app_parent.MyView.pullableview.PullToRefreshLayout;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.adapter.ClassRoundAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Moment;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherClassRoundActivity extends Activity implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener {
    private LinearLayout noDataLayout;
    private ImageView errorImage;
    /**
     * Created in initViews and handed to ClassRoundAdapter, so it must be set before an adapter is
     * built.
     */
    private UMShareAPI shareApi;
    private ImageView addButton;
    private TextView backButton;
    private PullToRefreshLayout refreshLayout;
    private PullListView listView;
    /**
     * Shared by reference with the adapter: the tasks change it in place on the UI thread and then
     * call notifyDataSetChanged.
     */
    private List<Moment> roundList;
    private ClassRoundAdapter adapter;
    private View rootView;
    private int gradeId;
    private Handler handler;
    @Override
    protected void onDestroy() {
        // Empties and drops the feed list and the adapter reference, and removes pending messages
        // from the activity handler when one is set.
        super.onDestroy();
        if (roundList!=null){
            roundList.clear();
            roundList=null;
        }
        if (shareApi!=null){
            shareApi=null;
        }
        if (adapter!=null){
            adapter=null;
        }
        if (handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
    }

    private int classId;
    private int userId;//当前用户Id
    /**
     * Read from the "news" preferences; when nothing is saved it falls back to the text "null",
     * which is sent as is.
     */
    private String token;
    /**
     * Page 1 is always fetched by RoundLoadTask, which sets this back to 2. Load-more asks for it,
     * 6 rows a page like page 1, and moves to the next page only after a non-empty page arrives.
     */
    private int pageNumber=2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SharedPreferences sp;
        sp = getSharedPreferences("news", MODE_PRIVATE);
        this.token = sp.getString("token", "null");
        this.userId = sp.getInt("userId", 0);
        rootView = getLayoutInflater().inflate(R.layout.activity_teacher_classround, null);
        setContentView(rootView);
        // The class id arrives under the extra key "id" but is forwarded to the add screen as
        // "classId"; it is 0 when the extra is absent.
        classId=getIntent().getIntExtra("id",0);

        gradeId=getIntent().getIntExtra("gradeId",0);

        roundList=new ArrayList<>();
        initViews();
        // Built again after initViews, so this is the adapter the list ends up with; both adapters
        // wrap the same roundList and the shareApi that initViews has already set.
        adapter = new ClassRoundAdapter(roundList, this,shareApi);
        listView.setAdapter(adapter);
        // onResume follows onCreate and starts its own page-1 load, so the first launch sends two
        // identical requests.
        new RoundLoadTask().execute(new Integer[0]);
    }



    private void initViews(){
        backButton= (TextView) findViewById(R.id.go_back);
        backButton.setOnClickListener(this);
        // Assigned before the adapter below so the adapter receives a non-null share instance.
        shareApi=UMShareAPI.get(this);
        refreshLayout= (PullToRefreshLayout)findViewById(R.id.pullToRefreshLayout);
        listView= (PullListView)findViewById(R.id.pullListView);
        addButton= (ImageView)findViewById(R.id.classround_add);
        addButton.setOnClickListener(this);
        noDataLayout= (LinearLayout) findViewById(R.id.noData);
        errorImage= (ImageView) findViewById(R.id.error);
        adapter = new ClassRoundAdapter(roundList, this,shareApi);
        listView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.go_back:
                finish();
                break;
            case R.id.classround_add:
                // When this screen comes back to the front after the add screen, onResume reloads
                // page 1 so a new post can show.
                Intent intent=new Intent(this,TeacherClassRoundAddActivity.class);
                intent.putExtra("classId",classId);
                intent.putExtra("gradeId",gradeId);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {

        // A pull-down replaces the list with page 1 and resets pageNumber to 2 when rows come
        // back.
        new RoundLoadTask().execute(new Integer[0]);
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

        // A pull-up fetches the page held in pageNumber and appends it to the current rows.
        new LoadMoreTask().execute(new Integer[0]);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every return to the foreground, so the feed is always refetched from page 1
        // rather than kept.
        new RoundLoadTask().execute(new Integer[0]);

    }

    //加载第一页数据
    private class RoundLoadTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchRounds((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // onPostExecute runs on the UI thread, so roundList, the adapter and the views can be
            // changed here.
            parseRounds((String) o);
        }

        protected String fetchRounds(Integer... params){
            Map<String, String> paramsTest = new HashMap<String, String>();
            paramsTest.put("userId", "" + userId);
            paramsTest.put("token", token);
            paramsTest.put("classId", classId + "");
            paramsTest.put("pageSize", 6 + "");
            paramsTest.put("pageNumber", 1 + "");
            // Any reply that is not a JSON object with a "status" string sends parseRounds into
            // its catch branch.
            String json = HttpUtils.request("/getClassRingInfoForTeacher.html", paramsTest);
            Log.d("jsonclassround", json +userId);
            return json;

        }
        protected void parseRounds(String json){
            try{
                JSONObject jsonObj=new JSONObject(json);
                Log.d("jsonhome", jsonObj.toString() + "作业");
                String status=jsonObj.getString("status");
                // Status 0 shows the server's info text and finishes the refresh indicator without
                // sending a message. Any status other than 0 or 200 is handled as a failure.
                if(status.equals("0")){
                    Toast.makeText(TeacherClassRoundActivity.this, (String) jsonObj.get("info"), Toast.LENGTH_SHORT).show();
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_FAIL);
                }

                else if(status.equals("200")){
                    JSONArray alljson=jsonObj.getJSONArray("info");
                    // An empty page 1 leaves roundList unchanged and shows the no-data view
                    // instead. The old rows stay in the adapter, but the list is hidden.
                    if(alljson.length()>0){
                        //先清空原有数据
                        roundList.clear();
                        pageNumber = 2;
                        for (int i = 0; i <alljson.length() ; i++) {
                            Moment roundMoment=Moment.fromJson(alljson.getJSONObject(i));
                            roundList.add(roundMoment);
                        }
                        adapter.notifyDataSetChanged();
                        // The views switch when the message is handled, which is after this method
                        // has returned.
                        uiHandler.sendEmptyMessage(1);
                    }
                    else {
                        uiHandler.sendEmptyMessage(0);
                    }

                }
                else {
                    uiHandler.sendEmptyMessage(-1);
                }


            }catch (Exception exception){
                Log.d("e",exception.toString());
                // Catches JSON syntax errors, missing "status" or "info" keys and failures inside
                // Moment.fromJson alike.
                uiHandler.sendEmptyMessage(-1);
            }

            // AsyncTask's own onPostExecute does nothing, so this call has no effect.
            super.onPostExecute(json);
        }

        /**
         * Created when the task object is built, which happens on the UI thread, so it handles
         * messages there. For what, 1 shows the list, 0 the no-data view and -1 the error image;
         * each case also ends the refresh indicator.
         */
        Handler uiHandler= new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                //数据获取失败时显示错误图片，数据为空时显示没有数据
                switch (msg.what){
                    case 0:
                        noDataLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        errorImage.setVisibility(View.GONE);
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_FAIL);
                        break;
                    case 1:
                        noDataLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        errorImage.setVisibility(View.GONE);
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        break;
                    case -1:
                        listView.setVisibility(View.GONE);
                        errorImage.setVisibility(View.VISIBLE);
                        noDataLayout.setVisibility(View.GONE);
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_FAIL);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    //上拉加载
    private class LoadMoreTask extends AsyncTask{


        @Override
        protected Object doInBackground(Object[] params) {
            return fetchMoreRounds((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            parseMoreRounds((String) o);

        }
        protected String fetchMoreRounds(Integer... params){
            Map<String, String> paramsTest = new HashMap<String, String>();
            paramsTest.put("userId", "" + userId);
            paramsTest.put("token", token);
            paramsTest.put("pageSize", 6 + "");
            paramsTest.put("classId",classId+"");
            // Sends the current pageNumber, which advances only in parseMoreRounds after rows
            // arrive. For example, with 6 rows on page 2 the next pull-up asks for page 3.
            paramsTest.put("pageNumber", pageNumber + "");
            String json = HttpUtils.request("/getClassRingInfoForTeacher.html", paramsTest);
            Log.d("jsonloadmore", json+ userId );
            return json;
        }
        protected void parseMoreRounds(String json){
            try {
                JSONObject jsonObj = new JSONObject(json);
                Log.d("jsonhome", jsonObj.toString() + "作业");
                String status = jsonObj.getString("status");
                if (status.equals("0")) {
                    Toast.makeText(TeacherClassRoundActivity.this, (String) jsonObj.get("info"), Toast.LENGTH_SHORT).show();
                    refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_FAIL);
                }
                else if (status.equals("200")) {
                    JSONArray alljson = jsonObj.getJSONArray("info");
                    // An empty page keeps pageNumber unchanged, so the next pull-up asks for the
                    // same page again; it is still reported as a success.
                    if(alljson.length()>0) {

                        for (int i = 0; i < alljson.length(); i++) {
                            Moment roundMoment = Moment.fromJson(alljson.getJSONObject(i));
                            roundList.add(roundMoment);
                        }
                        // Taking the example above, the list grows from 6 to 12 items here, and
                        // pageNumber goes from 2 to 3.
                        pageNumber++;
                        adapter.notifyDataSetChanged();
                    }
                    // Sent for every status-200 reply, whether the page was empty or not, and ends
                    // the load-more indicator as a success.
                    loadMoreHandler.sendEmptyMessage(1);

                }
            }catch (Exception exception){
                // Any parse failure hides the whole list, including rows already loaded, and shows
                // the error image.
                loadMoreHandler.sendEmptyMessage(-1);
            }
            super.onPostExecute(json);
        }
        /**
         * Switches the views the same way uiHandler does, except there is no no-data case: 1 ends
         * loading as a success and -1 as a failure.
         */
        Handler loadMoreHandler= new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                //数据获取失败时显示错误图片
                switch (msg.what){
                    case 1:
                        noDataLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        errorImage.setVisibility(View.GONE);
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_SUCCEED);
                        break;
                    case -1:
                        listView.setVisibility(View.GONE);
                        errorImage.setVisibility(View.VISIBLE);
                        noDataLayout.setVisibility(View.GONE);
                        refreshLayout.refreshFinished(PullToRefreshLayout.RESULT_FAIL);
                        break;
                    default:
                        break;
                }
            }
        };
    }
}
