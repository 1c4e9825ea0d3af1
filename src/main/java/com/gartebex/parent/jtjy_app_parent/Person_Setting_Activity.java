/*
 * Settings screen with four reminder checkboxes, a cache size display with a clear action, an
 * about link and a logout action. Checkbox states come from the "news" preferences, and changes to
 * the upload and download boxes are written back there. The move and vel boxes are neither loaded
 * nor saved, so they start unchecked. Clearing calls CacheHelper, shows the size again, and
 * deletes a cache folder on external storage. Logout posts the stored token and user id to
 * "/userOutLogin.html" on a worker thread, and a main-thread Handler then marks the user logged
 * out and returns to LoginActivity.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.CacheHelper;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Person_Setting_Activity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private LinearLayout cleanLayout;
    private TextView cacheSizeText;
    //切换视图
    private TextView backView;
    private TextView titleView;

    private LinearLayout aboutLayout;
    //检查框
    private CheckBox moveCheckBox, velCheckBox, uploadCheckBox, downloadCheckBox;

    /*开关状态
    **/
    private boolean moveEnabled;    //移动提醒
    private boolean velEnabled;     //流量
    private boolean uploadEnabled;  //上传
    private boolean downloadEnabled; //下载
    //缓冲

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_setting);
        // Created once and reused; the logout Handler dismisses it once the server reply has been
        // handled.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("正在加载,请稍后...");
        loadPreferences();
        initViews();
    }

    //加载开关信息
    private void loadPreferences(){
        SharedPreferences sp1 = getSharedPreferences("news", MODE_PRIVATE);
        // Upload and download default to true when they have never been saved.
        uploadEnabled = sp1.getBoolean("upload", true);
        downloadEnabled = sp1.getBoolean("download", true);
    }

    //加载视图控件
    private void initViews() {
        //返回按钮
        backView = (TextView) findViewById(R.id.go_back);
        backView.setOnClickListener(this);
        //退出登录
        findViewById(R.id.cancel).setOnClickListener(this);

        //复选框
        downloadCheckBox = (CheckBox) findViewById(R.id.remind_download);
        moveCheckBox = (CheckBox) findViewById(R.id.remind_move);
        uploadCheckBox = (CheckBox) findViewById(R.id.remind_upload);
        velCheckBox = (CheckBox) findViewById(R.id.remind_vel);

        //清理视图
        cleanLayout = (LinearLayout) findViewById(R.id.clean_ll);
        cleanLayout.setOnClickListener(this);
        //缓存大小
        cacheSizeText = (TextView) findViewById(R.id.clean_text);
        //关于我们
        aboutLayout = (LinearLayout) findViewById(R.id.about_us);
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Person_Setting_Activity.this , AboutUsActivity.class);
                startActivity(intent);
            }
        });
        refreshCacheSize();
        //checkBox
        velCheckBox.setOnCheckedChangeListener(this);
        uploadCheckBox.setOnCheckedChangeListener(this);
        downloadCheckBox.setOnCheckedChangeListener(this);
        moveCheckBox.setOnCheckedChangeListener(this);

        moveCheckBox.setChecked(moveEnabled);
        velCheckBox.setChecked(velEnabled);
        uploadCheckBox.setChecked(uploadEnabled);
        downloadCheckBox.setChecked(downloadEnabled);

    }

    //刷新缓存大小
    public void refreshCacheSize(){
        try{
            // CacheHelper builds the displayed string; on any exception the old text stays and a
            // toast is shown instead.
            String size = CacheHelper.getCacheSize(Person_Setting_Activity.this);
            cacheSizeText.setText(size);
        }catch(Exception e){
            Toast.makeText(this , "获取缓存大小异常" , Toast.LENGTH_SHORT).show();
        }
    }

    public void clearCacheAndRefresh(){
        try{
            String size = CacheHelper.getCacheSize(this);
            size.substring(size.length()-2,size.length()-1);
            cacheSizeText.setText(size);
            deleteCacheDirectory();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    //删除缓存文件夹
    public void deleteCacheDirectory(){
        // The folder lies under the external storage root; if it does not exist, nothing is
        // deleted.
        String path = Environment.getExternalStorageDirectory()+ "/yjxy/cache/";
        if(new File(path).exists()) {
            // The contents are removed first, since File.delete removes only an empty directory.
            deleteRecursively(new File(path));
        }

    }

    /**
     * Works depth-first, removing children before their parent. listFiles returns null for a plain
     * file or a failed listing, so the recursion stops there and only delete is tried. Delete
     * results are ignored, so a child that cannot be removed keeps its parent directory in place.
     */
    private void deleteRecursively(File file){
        File[] children = file.listFiles();
        if(children != null){
            for(File child : children){
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.cancel:
                this.logout();
                break;
            case R.id.clean_ll:
                // CacheHelper clears first, so clearCacheAndRefresh reads and shows the size after
                // that clearing, but before the external folder is deleted.
                CacheHelper.clearCache(this);
                clearCacheAndRefresh();
                break;
        }
    }

    /**
     * Takes a boxed Boolean that putBoolean unboxes, so callers must not pass null; commit writes
     * synchronously.
     */
    public void saveBooleanPref(String key,Boolean value){
        SharedPreferences sp=getSharedPreferences("news",MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean(key,value);
        editor.commit();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only the upload and download boxes are handled; toggling the move or vel box writes
        // nothing to preferences.
        switch ((compoundButton.getId())) {

            case R.id.remind_upload:
                if(b){
                    saveBooleanPref("upload",true);
                }else{
                    saveBooleanPref("upload",false);
                }
                break;
            case R.id.remind_download:
                if(b){
                    saveBooleanPref("download",true);
                }else{
                    saveBooleanPref("download",false);
                }
                break;
        }
    }

    //存储布尔值
    public void saveBooleanPrimitive(String key,boolean value){
        // Does the same write as saveBooleanPref but takes a primitive, so null cannot reach it.
        SharedPreferences sp=getSharedPreferences("news",MODE_PRIVATE);
        SharedPreferences.Editor editor=sp.edit();
        editor.putBoolean(key,value);
        editor.commit();
    }


    //注销
    public void logout(){

        // logout runs from a click, so this Handler is created on the main thread and its
        // handleMessage may dismiss the dialog and start activities.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                progressDialog.dismiss();
                // Both flag branches do the same thing: they clear isLogin, finish this screen and
                // open LoginActivity with FLAG_ACTIVITY_CLEAR_TOP, so the local logout happens
                // whatever the server answered. A msg.what equal to neither flag only dismisses
                // the progress dialog.
                if(msg.what == AppConstants.inactiveFlag) {

                    Intent intent =new Intent(Person_Setting_Activity.this,LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    //设置false
                    saveBooleanPrimitive("isLogin",false);

                    // finish only schedules this screen's removal, so startActivity on the next
                    // line still runs.
                    finish();
                    startActivity(intent);

                }else if(msg.what == AppConstants.activeFlag) {
                    Intent intent =new Intent(Person_Setting_Activity.this,LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    //设置false
                    saveBooleanPrimitive("isLogin",false);

                    finish();
                    startActivity(intent);
                }

            }
        };
        new Thread(){
            @Override
            public void run() {
                super.run();
                SharedPreferences ss=getSharedPreferences("news",MODE_PRIVATE);
                // The credentials are reread from preferences on the worker thread; missing values
                // become 0 and an empty token.
                int id=ss.getInt("userId",0);
                String token = ss.getString("token","");
                Map<String,String> params=new HashMap<>();
                params.put("token",token);
                params.put("userId",""+id);

                String url="/userOutLogin.html";
                final String json= HttpUtils.request(url, params);
                Log.d("json,login",json+"--"+id);
                if(!json.equals("")){
                    try {
                        JSONObject jo = new JSONObject(json);
                        String code=(String)jo.get("status");
                        Message msg=new Message();
                        // Success is decided by comparing status with AppConstants.successCode;
                        // the info string goes into msg.obj, but the Handler never reads it.
                        if(code.equals(AppConstants.successCode)){
                            msg.what=AppConstants.activeFlag;
                            msg.obj=jo.getString("info");
                            handler.sendMessage(msg);
                        }else{
                            msg.what=AppConstants.inactiveFlag;
                            msg.obj=jo.getString("info");
                            handler.sendMessage(msg);
                        }

                    } catch (Exception e) {
                        // A parse failure is handled as a refusal, so the local session ends too.
                        e.printStackTrace();
                        handler.sendEmptyMessage(AppConstants.inactiveFlag);
                    }
                }else{
                    // An empty reply sends what value 1, which triggers a logout only if 1 equals
                    // one of the two AppConstants flags.
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

}
