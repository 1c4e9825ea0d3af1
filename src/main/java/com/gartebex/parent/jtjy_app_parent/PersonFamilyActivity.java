/*
 * Shows the parent's name and avatar from stored preferences, a list of family members fetched
 * from the server, and a link to InviteParentActivity. loadFamilyMembers creates a main-thread
 * Handler and then runs the request on a plain Thread. That thread posts either the info array
 * under AppConstants.activeFlag or the server's message under AppConstants.inactiveFlag, and the
 * Handler either rebuilds members or shows the no-data layout. members is the instance given to
 * FamilyAdapter and is only cleared and refilled. The load runs from onCreate and again from every
 * onResume.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.adapter.FamilyAdapter;
import com.gartebex.parent.jtjy_app_parent.model.Relative;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonFamilyActivity extends Activity implements View.OnClickListener{

    private ListView listView;
    private FamilyAdapter adapter;
    private TextView backView;
    private ImageView avatarView;
    private TextView personNameView;
    private LinearLayout inviteParentLayout;
    private List<Relative> members = new ArrayList<>();
    private String headImage;
    private String token;
    private int userId;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_family);
        //获取家长数据
        SharedPreferences sharedPreferences = getSharedPreferences("news", MODE_PRIVATE);
        // Missing preference values fall back to empty text and user id 0.
        token = sharedPreferences.getString("token", "");
        userId = sharedPreferences.getInt("userId", 0);
        name=sharedPreferences.getString("name","");
        headImage=sharedPreferences.getString("headimage","");
        // Created before initViews, which sets it on the list view.
        adapter = new FamilyAdapter(members, this);
        initViews();
        //加载家庭数据
        loadFamilyMembers();
    }

    private void initViews() {
        backView=(TextView)findViewById(R.id.go_back);
        backView.setOnClickListener(this);
        inviteParentLayout=(LinearLayout)findViewById(R.id.invite_parent);
        inviteParentLayout.setOnClickListener(this);
        listView=(ListView)findViewById(R.id.listview);
        listView.setAdapter(adapter);
        //显示家长信息
        personNameView=(TextView)findViewById(R.id.person_name);
        personNameView.setText(name);
       avatarView=(ImageView)findViewById(R.id.person_image);
        //加载头像
        ExampleApplication.getImageLoader().display(headImage,avatarView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.go_back:
                finish();
                break;
            case R.id.invite_parent:
                Intent intent=new Intent(PersonFamilyActivity.this, InviteParentActivity.class);
                startActivity(intent);
                break;
        }
        return;
    }

    public void loadFamilyMembers() {
        // Created inside this method, which runs on the main thread from onCreate or onResume, so
        // handleMessage runs there too and may touch views; the worker thread below only sends it
        // messages.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // inactiveFlag carries the server's info text as msg.obj, and activeFlag carries
                // the info JSONArray.
                if (msg.what == AppConstants.inactiveFlag) {
                    findViewById(R.id.nodata).setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(PersonFamilyActivity.this,(String)msg.obj,Toast.LENGTH_SHORT).show();
                } else if (msg.what ==AppConstants.activeFlag) {
                    listView.setVisibility(View.VISIBLE);
                    findViewById(R.id.nodata).setVisibility(View.GONE);
                    JSONArray ja=(JSONArray)msg.obj;
                    // Cleared before the loop so each load replaces the list. Entries whose
                    // isDefault is 1 are skipped, so an array made only of such entries leaves the
                    // list empty while the list view stays visible.
                    members.clear();
                    for(int i=0;i<ja.length();i++){
                        JSONObject jo = null;
                        try {
                            jo = (JSONObject) ja.get(i);
                            Relative member = new Relative();
                            // The server's "name" field goes to studentName and its "studentName"
                            // field to alias; an entry missing any of these keys throws, is
                            // skipped by the catch below, and the rest still load.
                            member.setId(jo.getInt("id"));
                            member.setRelation(jo.getString("relation"));
                            member.setStatus(jo.getInt("isDefault"));
                            member.setStudentName(jo.getString("name"));
                            member.setAlias(jo.getString("studentName"));
                            if (member.getStatus() != 1) {
                                members.add(member);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Called after every element; the check below covers an empty array, where
                        // the loop body never runs.
                        adapter.notifyDataSetChanged();
                    }
                    if (ja.length() == 0) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                super.run();
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId + "");
                map.put("token", token);
                //把网络访问的代码放在这里
                String json = HttpUtils.request("/user/getUserParent.html", map);
                Log.d("jsonfamily",json+"--"+userId);
                // An empty reply skips parsing and shows a failure Toast through runOnUiThread.
                if(!json.equals("")){
                    JSONObject json1;
                    try {
                        json1 = new JSONObject(json);
                        Log.d("jsonfamily",json1.toString()+"--"+userId);
                        // Any status other than AppConstants.successCode is treated as no data,
                        // and info becomes the Toast text.
                        if (((String) json1.get("status")).equals(AppConstants.successCode)) {
                            JSONArray ja;
                            try {
                                // If info is not an array, the cast throws, the empty catch drops
                                // it and no message is sent, so the screen keeps its previous
                                // state.
                                ja = (JSONArray) json1.get("info");
                                Message message = new Message();
                                message.what = AppConstants.activeFlag;
                                message.obj = ja;
                                handler.sendMessage(message);
                            }catch (Exception e){
                            }
                        } else {
                            Message message=new Message();
                            message.what=AppConstants.inactiveFlag;
                            message.obj=(String) json1.get("info");
                            handler.sendMessage(message);
                        }

                    } catch (JSONException e) {
                        // A reply that is not valid JSON, or that lacks status or info, is only
                        // logged and changes nothing on screen.
                        e.printStackTrace();
                    }
                }else{
                    // Toast 必须在主线程显示
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PersonFamilyActivity.this,"网络请求失败",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads whenever the screen comes back, for example after InviteParentActivity closes,
        // so the list reflects the server's current data.
        loadFamilyMembers();
    }
}
