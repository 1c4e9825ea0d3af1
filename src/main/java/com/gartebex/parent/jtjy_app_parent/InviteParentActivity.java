/*
 * Invites another parent by phone number after an SMS check. Requesting a code checks the number,
 * asks the server on a worker thread to send it and, on success, starts a 60-second resend
 * countdown and listens for incoming SMS to fill in the code. Picking a relation opens a bottom
 * dialog that writes the chosen name into a label. Submitting checks the phone, the code and that
 * a code request has succeeded, then posts the invite with the stored user id and token. Handlers
 * on the UI thread turn replies into toasts, and success closes the screen.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyTool.EmojiFilter;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteParentActivity extends Activity implements View.OnClickListener{
    private EditText phoneInput,codeInput;
    private TextView sendCodeButton,relationView,countdownView;
    private LinearLayout relationLayout;
    /**
     * countdownSeconds is the remaining resend wait; startCountdown resets it to 60 on each call.
     */
    private int countdownSeconds=60;
    private ProgressDialog progressDialog;
    private SMSBroadcastReceiver smsReceiver;
    private static final String SMS_RECEIVED_ACTION="android.provider.Telephony.SMS_RECEIVED";
    /**
     * smsCode holds the info from the last successful code request. Empty means no usable request,
     * and the countdown clears it when it runs out.
     */
    private String smsCode="";
    private TextView inviteButton,unusedLabel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_parent);
        progressDialog=new ProgressDialog(this);
        initViews();
    }

    private void initViews() {
        View backButton=findViewById(R.id.go_back);
        backButton.setOnClickListener(this);

        inviteButton= (TextView) findViewById(R.id.invite);
        inviteButton.setOnClickListener(this);

        phoneInput= (EditText) findViewById(R.id.parent_tel);
        sendCodeButton= (TextView) findViewById(R.id.get_smscode);
        sendCodeButton.setOnClickListener(this);
        relationView= (TextView) findViewById(R.id.parent);
        codeInput= (EditText) findViewById(R.id.code);
        countdownView= (TextView) findViewById(R.id.sms_time);

        relationLayout= (LinearLayout) findViewById(R.id.parent_ll);
        relationLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.go_back:
                finish();
                break;

            case R.id.invite:
                submitInvite();
                break;
            case R.id.parent_ll:
                showRelationDialog();
                break;
            case R.id.get_smscode:
                requestSmsCode();
                break;

        }
    }


    public void showRelationDialog(){
        View layout= getLayoutInflater().inflate(R.layout.dialog_chose_duty,null);
        final Dialog relationDialog=new Dialog(this,R.style.MyDialogStyle);
        relationDialog.setContentView(layout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        // Touching outside does not close the dialog, so only its four buttons dismiss it.
        relationDialog.setCanceledOnTouchOutside(false);
        //获取Dialog宽高
        WindowManager.LayoutParams layoutParams=relationDialog.getWindow().getAttributes();
        //设置弹跳居底部
        relationDialog.getWindow().setGravity(Gravity.BOTTOM);
        // Full width and content height; onWindowAttributesChanged applies the edited attributes
        // to the shown dialog.
        layoutParams.width= ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        relationDialog.onWindowAttributesChanged(layoutParams);
        relationDialog.show();

        TextView fatherButton= (TextView) layout.findViewById(R.id.father);
        fatherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The father, mother and another buttons write entries 0, 1 and 2 of
                // AppConstants.relationNames into the label that submitInvite sends as "relation".
                relationView.setText(AppConstants.relationNames[0]);
                relationDialog.dismiss();
            }
        });

        TextView motherButton= (TextView) layout.findViewById(R.id.mother);
        motherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relationView.setText(AppConstants.relationNames[1]);
                relationDialog.dismiss();
            }
        });

        TextView anotherButton= (TextView) layout.findViewById(R.id.another);
        anotherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relationView.setText(AppConstants.relationNames[2]);
                relationDialog.dismiss();
            }
        });

        TextView cancelButton= (TextView) layout.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relationDialog.dismiss();
            }
        });
    }


    public void startCountdown(){
        // Each call makes its own Timer, and the handler does all view work on the UI thread.
        final Timer timer=new Timer();
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Ticks show 60 down to 1, counting down after each display; the 61st tick finds
                // 0, so the resend button returns after about 61 seconds.
                if (countdownSeconds==0){
                    // 倒计时结束后停止计时
                    timer.cancel();
                    // When the wait ends, the phone field is editable again and smsCode and the
                    // code field are cleared, so submitInvite refuses until a new code is
                    // requested.
                    phoneInput.setFocusable(true);
                    phoneInput.setFocusableInTouchMode(true);
                    sendCodeButton.setVisibility(View.VISIBLE);
                    countdownView.setVisibility(View.GONE);
                    smsCode="";
                    codeInput.setText("");
                }else {
                    // While counting, the phone field cannot take focus, so the number cannot
                    // change after a code has been sent to it.
                    phoneInput.setFocusable(false);
                    countdownView.setText("("+countdownSeconds+"秒)重发");
                    countdownSeconds--;

                }
            }
        };
        // Reset before scheduling, so a repeat call restarts from 60.
        countdownSeconds=60;
        sendCodeButton.setVisibility(View.GONE);
        countdownView.setVisibility(View.VISIBLE);


        TimerTask timerTask=new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        // The first tick comes after 1 ms, then one every second.
        timer.schedule(timerTask,1,1000);
    }


    public void submitInvite(){
        final String phone=phoneInput.getText().toString().trim();
        final String code=codeInput.getText().toString().trim();
        // Checks run in order and stop at the first failure: empty phone, bad format, empty code,
        // then no successful code request.
        if (phone.equals("")){
            Toast.makeText(InviteParentActivity.this,"手机号不能为空！",Toast.LENGTH_SHORT).show();
        }else if (!EmojiFilter.isMobileNumber(phone)){
            Toast.makeText(InviteParentActivity.this,"手机号码格式错误！",Toast.LENGTH_SHORT).show();
        }else if (code.equals("")){
            Toast.makeText(InviteParentActivity.this,"验证码不能为空！",Toast.LENGTH_SHORT).show();
        }else if (smsCode.equals("")){
            Toast.makeText(InviteParentActivity.this,"您还没有进行短信验证！",Toast.LENGTH_SHORT).show();
        }else {
            // The worker posts activeFlag on success and inactiveFlag otherwise; the handler
            // dismisses the progress dialog and shows a fixed success or failure text.
            final Handler handler=new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    progressDialog.dismiss();
                    if (msg.what==AppConstants.inactiveFlag){
                        Toast.makeText(InviteParentActivity.this,"家长邀请失败！",Toast.LENGTH_SHORT).show();
                    }else if (msg.what==AppConstants.activeFlag){
                        Toast.makeText(InviteParentActivity.this,"家长邀请成功！",Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            };
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    SharedPreferences sp=getSharedPreferences("news",MODE_PRIVATE);
                    int userId=sp.getInt("userId",0);
                    String token=sp.getString("token","");
                    Map<String,String> nameValuePair=new HashMap<String, String>();
                    nameValuePair.put("token",token);
                    nameValuePair.put("userId",userId+"");
                    nameValuePair.put("mobile",phone);
                    nameValuePair.put("code",code);
                    nameValuePair.put("relation",relationView.getText().toString().trim());
                    // "name" is always sent as "0".
                    nameValuePair.put("name","0");
                    String json= HttpUtils.request("/user/inviteParent.html",nameValuePair);
                    Log.d("json,login",json+"--"+userId+"-"+phone);
                    // An empty reply or bad JSON posts no message, so no toast appears and the
                    // screen stays open.
                    if (!json.equals("")){
                        try {
                            JSONObject jb=new JSONObject(json);
                            String status= (String) jb.get("status");
                            // Only a status equal to AppConstants.successCode counts as success;
                            // any other status fails, with the server's info attached as obj but
                            // not shown.
                            if (status.equals(AppConstants.successCode)){
                                Message message=new Message();
                                message.what=AppConstants.activeFlag;
                                handler.sendMessage(message);
                            }else {
                                Message message=new Message();
                                message.what=AppConstants.inactiveFlag;
                                message.obj=jb.getString("info");
                                handler.sendMessage(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }

    }

    public void registerSmsReceiver(){
        smsReceiver=new SMSBroadcastReceiver();
        IntentFilter intentFilter=new IntentFilter(SMS_RECEIVED_ACTION);
        // Maximum priority puts this receiver first in line for the ordered SMS broadcast.
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(smsReceiver,intentFilter);

        smsReceiver.setCallback(new SMSBroadcastReceiver.SmsCallback() {
            @Override
            public void onMessage(String message) {
                try {
                    // Splits the text on the full-width colon "：" and takes the part after the
                    // first colon, up to the next one if any; text without that colon throws on
                    // info[1], which is ignored, leaving the field unchanged.
                    String[] info=message.split("：");
                    codeInput.setText(info[1]);
                }catch (Exception E){

                }

            }
        });
    }

    public void requestSmsCode(){
        final String phone=phoneInput.getText().toString().trim();
        if (!EmojiFilter.isMobileNumber(phone)){
            Toast.makeText(InviteParentActivity.this,"号码格式输入错误！",Toast.LENGTH_SHORT).show();
        }else if (EmojiFilter.isMobileNumber(phone)){
            // Message 1 starts the countdown and the SMS listener; message 0 shows that sending
            // the code failed.
            final Handler handler=new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what==0){
                        Toast.makeText(InviteParentActivity.this,"验证码发送失败！",Toast.LENGTH_SHORT).show();
                    }else if (msg.what==1){
                        startCountdown();
                        registerSmsReceiver();
                    }
                }
            };
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    Map<String,String> nameValuePair=new HashMap<String, String>();
                    nameValuePair.put("phoneNum",phone);

                    String json= HttpUtils.request("/userSendSms.html",nameValuePair);
                    Log.d("json,login",json);
                    if (!json.equals("")){
                        try {
                            JSONObject jb=new JSONObject(json);
                            Log.d("json,login",jb.toString());
                            String status= (String) jb.get("status");
                            if (status.equals(AppConstants.successCode)){
                                // The reply's info is stored as smsCode before the message is
                                // posted, so submitInvite accepts from then on.
                                smsCode= (String) jb.get("info");
                                Message message=new Message();
                                message.what=1;
                                handler.sendMessage(message);
                            }else if (status.equals(AppConstants.defaultCode)){
                                Message message=new Message();
                                message.what=0;
                                handler.sendMessage(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }

    }


    /**
     * Returns the text "null" when the key is missing from the "news" preferences.
     */
    public String getSharedString(String key){
        SharedPreferences sp=getSharedPreferences("news",MODE_PRIVATE);
        String string=sp.getString(key,"null");
        return string;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
