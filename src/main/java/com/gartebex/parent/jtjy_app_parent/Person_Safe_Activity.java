/*
 * Shows the account's name and masked phone number and offers three actions: change the password,
 * change the bound phone, and unbind the account. The user id and token are read once in onCreate.
 * Name and phone are reread from the "news" preferences on every resume, so values changed there
 * while this screen was hidden appear when it returns. Unbinding goes through a confirmation
 * dialog. A background thread then posts to "/cannelAccount.html", and a Handler created on the
 * main thread turns the result into either a session reset with a restart at LoginActivity or a
 * failure toast.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Person_Safe_Activity extends Activity {
    //返回按钮
    private TextView goBackView;

    private TextView usernameView;
    private TextView telView;
    private LinearLayout removeBoundLayout;
    private LinearLayout updatePasswordLayout;
    private LinearLayout phoneLayout;

    private Dialog removeDialog;
    private String maskedPhone;
    //登录账户信息
    private String token ;
    private int userId ;

    //保存用户名手机号
    private String userName ;
    private String mobile ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_safe);
        //登录账户信息
        SharedPreferences ss=getSharedPreferences("news",MODE_PRIVATE);
        userId=ss.getInt("userId",0);
        // A missing token defaults to an empty string and a missing id to 0, and both are sent
        // unchanged in the unbind request.
        token=ss.getString("token","");
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //获取 用户名 ，手机号
        SharedPreferences ss=getSharedPreferences("news",MODE_PRIVATE);
        userName=ss.getString("userName","");
        mobile=ss.getString("mobile","");
        usernameView.setText(userName);
        try{
            // Keeps the first three and the last four of eleven characters, so "12345678901"
            // becomes "123****8901". Anything past the eleventh character is dropped. A shorter
            // number throws, which leaves telView and maskedPhone at their previous values.
            maskedPhone=mobile.substring(0, 3)+"****"+mobile.substring(7,11);
            telView.setText(maskedPhone);
        }catch(Exception e){
            //号码不足11位时不显示
        }
    }

    //初始化
    private void initViews() {
        goBackView = (TextView) findViewById(R.id.go_back);
        usernameView=(TextView) findViewById(R.id.username);
        telView=(TextView) findViewById(R.id.tel1);
        removeBoundLayout = (LinearLayout)findViewById(R.id.remove_bound);
        updatePasswordLayout = (LinearLayout)findViewById(R.id.updata_password);
        phoneLayout=(LinearLayout) findViewById(R.id.phone_ll);
        goBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //回退
                finish();
            }
        });
        updatePasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Person_Safe_Activity.this , UpdatePwdActivity.class);
                intent.putExtra("come" , 2);
                startActivity(intent);
            }
        });
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Person_Safe_Activity.this , UpdateBoundTelActivity.class);
                startActivity(intent);

            }
        });
        removeBoundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRemoveBoundDialog();
            }
        });
    }

    public void showRemoveBoundDialog(){
        // The dialog is rebuilt on every tap, and the new one replaces the earlier removeDialog
        // reference.
        View parent = getLayoutInflater().inflate(R.layout.person_remove_bound , null);
        removeDialog = new Dialog(this , R.style.MyDialogStyle);
        removeDialog.setContentView(parent , new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.WRAP_CONTENT));
        // Touching outside the dialog does not close it, so the user has to choose remove or
        // cancel, or press back.
        removeDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = removeDialog.getWindow().getAttributes();
        removeDialog.getWindow().setGravity(Gravity.CENTER);
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Applying the edited attributes stretches the dialog to the full window width, with a
        // height that fits its content.
        removeDialog.onWindowAttributesChanged(params);

        removeDialog.show();
        TextView phone = (TextView) parent.findViewById(R.id.phone);
        // Shows the masked number computed in onResume. If masking failed there, this is whatever
        // maskedPhone last held, which is null before any success.
        phone.setText( maskedPhone);
        TextView remove = (TextView)parent.findViewById(R.id.remove);
        TextView cancel = (TextView)parent.findViewById(R.id.cancel);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //解除绑定
                cancelAccount();
                // The dialog closes right away while the request keeps running, and its result
                // arrives later through the Handler.
                removeDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeDialog.dismiss();
            }
        });
    }

    public void cancelAccount(){
        // This method runs from a click listener, so the Handler is created on the main thread,
        // and handleMessage with its UI calls runs there too.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    // On success the saved session is cleared and LoginActivity is started in a
                    // new, cleared task. This activity is finished.
                    case 1 :
                        getSharedPreferences("news", MODE_PRIVATE).edit().clear().commit();
                        Intent intent=new Intent(Person_Safe_Activity.this,LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                        finish();
                        break;
                    case 0 :
                        Toast.makeText(Person_Safe_Activity.this , "解绑失败，请重新尝试" , Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        new Thread(){
            @Override
            public void run() {
                super.run();
                Map<String,String> map=new HashMap<>();
                map.put("userId",userId+"");
                map.put("token",token);



                String p_url="/cannelAccount.html";
                // Sends the user id and token read in onCreate; the call blocks, which is why it
                // runs on this worker thread.
                final String p_response = HttpUtils.request(p_url , map);
                try{
                    JSONObject json = new JSONObject(p_response);
                    Log.d("jsoncancel",json.toString());
                    String code = (String) json.get("status");
                    // Only the exact string "200" counts as success; any other status value leads
                    // to the failure toast.
                    if(code.equals("200")){
                        handler.sendEmptyMessage(1);
                    }else{
                        handler.sendEmptyMessage(0);
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                    // An unparseable response is reported to the user as a failed unbind.
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }
}
