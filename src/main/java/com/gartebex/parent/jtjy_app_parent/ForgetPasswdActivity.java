/*
 * Lets a user reset a forgotten password by phone. Requesting a code sends the phone number to the
 * server, starts a 60-second resend countdown, and registers an SMS receiver that fills the code
 * field from an incoming message. A successful code request stores the server's reply in getCode
 * and reveals the new-password fields; when the countdown runs out it clears getCode. Submitting
 * checks getCode and the two password entries, then posts phone, code, passwords and the saved
 * userId and token to the server on a background thread. Each network thread hands its outcome to
 * a Handler created on the UI thread, so view updates and toasts happen there.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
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

/**
 * 找回密码的类
 */

public class ForgetPasswdActivity extends Activity implements View.OnClickListener {
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView submitButton;
    private TextView smsCodeButton;//发送验证码显示控件
    private EditText newPwdEdit;
    private EditText rePwdEdit;

    private TextView backButton;

    private ProgressDialog progressDialog;

    private LinearLayout passwordLayout;

    private String confirmPassword;
    private String savedText;
    private TextView smsTimeText;
    private Timer timer;
    private TimerTask task;
    /**
     * Seconds left in the resend countdown; startCountdown resets it to 60 and each timer tick
     * lowers it by one.
     */
    private int time = 60;

    private String getCode = "";//验证码发送成功时服务器的回复，不为空表示已发送
    //验证码获取
    private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * A new receiver is created by registerSmsReceiver on each code request.
     */
    private SMSBroadcastReceiver smsBroadcastReceiver;
    /**
     * phoneNum and newPassword are copied from the inputs in submitReset and read by its worker
     * thread.
     */
    private String phoneNum;
    private String newPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_forgetpasswd);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        findViews();
        bindClickListeners();
    }

    /**
     * 设置监听
     */
    private void bindClickListeners() {
        smsCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * Must run before bindClickListeners, which dereferences these views.
     */
    private void findViews() {
        smsCodeButton = (TextView) findViewById(R.id.get_smscode);
        backButton = (TextView) findViewById(R.id.person_bound_goback);
        phoneEdit = (EditText) findViewById(R.id.person_bound_phone);
        codeEdit = (EditText) findViewById(R.id.person_bound_code);
        submitButton = (TextView) findViewById(R.id.person_boundtel);
        //短信服务显示剩余时间
        smsTimeText = (TextView) findViewById(R.id.sms_time);

        //设置密码
        passwordLayout = (LinearLayout) findViewById(R.id.passwd_ll);
        newPwdEdit = (EditText) findViewById(R.id.new_pwd);
        rePwdEdit = (EditText) findViewById(R.id.re_pwd);
    }

    //定时器开始
    public void startCountdown() {
        // The no-argument Handler binds to the calling thread, here the UI thread via onClick, so
        // the timer thread's messages run these view changes on the UI thread.
        final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                super.handleMessage(message);
                // At zero the form returns to its pre-request state; since getCode is emptied, a
                // later submit is refused until a new code is requested.
                if (time == 0) {
                    phoneEdit.setFocusable(true);
                    phoneEdit.setFocusableInTouchMode(true);
                    smsCodeButton.setVisibility(View.VISIBLE);
                    smsTimeText.setVisibility(View.GONE);
                    getCode = "";//清空放在内存的验证码
                    codeEdit.setText("");
                    timer.cancel();
                } else {
                    // While counting, the phone field is kept unfocusable so the number can't be
                    // edited.
                    phoneEdit.setFocusable(false);
                    // Label first, then decrement: the first tick shows 60, and the tick about 60
                    // seconds later finds time at 0 and ends the countdown.
                    smsTimeText.setText("(" + time + "秒)重发");
                    time--;
                }
            }
        };
        time = 60;
        smsCodeButton.setVisibility(View.GONE);
        smsTimeText.setVisibility(View.VISIBLE);
        timer = new Timer();
        task = new TimerTask() {
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        // The first tick fires after 1 ms, then one every 1000 ms on the timer's own thread.
        timer.schedule(task, 1, 1000);
    }

    /**
     * 提交数据完成密码修改
     */
    public void submitReset() {
        phoneNum = phoneEdit.getText().toString().trim();
        newPassword = newPwdEdit.getText().toString().trim();
        confirmPassword = rePwdEdit.getText().toString().trim();
        String smsCode = codeEdit.getText().toString().trim();
        // This checks that a code request succeeded, not what was typed; the typed code is only
        // sent to the server.
        if (getCode.equals("") || getCode == null) {
            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
        } else {
            if (newPassword.equals("") || newPassword == null) {
                Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
            } else if (!confirmPassword.equals(newPassword)) {
                Toast.makeText(this, "两次输入不一致", Toast.LENGTH_SHORT).show();
            } else {
                // Every reply dismisses the progress dialog; a failure shows the text carried in
                // obj, and success closes the activity.
                final Handler handler = new Handler() {
                    public void handleMessage(Message message) {
                        super.handleMessage(message);
                        progressDialog.dismiss();
                        if (message.what == AppConstants.inactiveFlag) {
                            Toast.makeText(ForgetPasswdActivity.this, message.obj.toString(), Toast.LENGTH_SHORT).show();
                        } else if (message.what == AppConstants.activeFlag) {
                            Toast.makeText(ForgetPasswdActivity.this, "密码修改成功！", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                };

                Thread thread = new Thread() {
                    public void run() {
                        super.run();
                        //调用网络请求处理类
                        SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
                        int userId = sp.getInt("userId", 0);
                        String token = sp.getString("token", "");
                        Map<String, String> mapParams = new HashMap<String, String>();
                        mapParams.put("phoneNum", phoneNum);
                        mapParams.put("sms", smsCode);
                        mapParams.put("password", newPassword);
                        // The confirmation entry, already equal to newPassword at this point, is
                        // sent under the key oldPassword.
                        mapParams.put("oldPassword", confirmPassword);
                        mapParams.put("token", token);
                        mapParams.put("userId", userId + "");
                        String result = HttpUtils.request("/findPwd.html", mapParams);
                        Log.d("json,login", result + "--" + phoneNum);
                        // An empty response and an unparsable one both end as a failure carrying a
                        // fixed message.
                        if (!result.equals("")) {
                            try {
                                JSONObject jb = new JSONObject(result);
                                String status = (String) jb.get("status");
                                if (status.equals(AppConstants.successCode)) {
                                    Message msg = new Message();
                                    msg.what = AppConstants.activeFlag;
                                    handler.sendMessage(msg);
                                } else {
                                    Message msg = new Message();
                                    msg.what = AppConstants.inactiveFlag; //执行失败
                                    msg.obj = jb.getString("info");  //错误信息
                                    handler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                handler.obtainMessage(AppConstants.inactiveFlag, "密码修改失败！").sendToTarget();
                            }
                        } else {
                            handler.obtainMessage(AppConstants.inactiveFlag, "密码修改失败！").sendToTarget();
                        }
                    }
                };
                thread.start();
                // Shown after the thread starts; the handler dismisses it when the reply message
                // arrives.
                progressDialog.show();
            }
        }
    }

    /**
     * 注册短信广播
     */
    public void registerSmsReceiver() {
        smsBroadcastReceiver = new SMSBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(ACTION_SMS_RECEIVED);
        // The highest priority offers the SMS broadcast to this receiver ahead of lower-priority
        // ones.
        intentFilter.setPriority(Integer.MAX_VALUE);
        //注册短信广播
        this.registerReceiver(smsBroadcastReceiver, intentFilter);

        //接口回调传入验证码
        smsBroadcastReceiver.setCallback(new SMSBroadcastReceiver.SmsCallback() {
            @Override
            public void onMessage(String message) {
                try {
                    // Takes the text after the first full-width colon as the code, e.g.
                    // "验证码：123456" yields "123456"; a message without that colon throws, and the
                    // exception is swallowed.
                    String[] result = message.split("：");
                    codeEdit.setText(result[1]);

                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 发送验证码的网络请求
     */
    public void requestSmsCode() {
        final String phone = phoneEdit.getText().toString().trim();
        if (!EmojiFilter.isMobileNumber(phone)) {
            Toast.makeText(ForgetPasswdActivity.this, "号码格式输入错误！", Toast.LENGTH_SHORT).show();
        } else {
            // The countdown and SMS receiver start before the server answers, so they run even if
            // sending fails.
            startCountdown();
            registerSmsReceiver();//给短信广播　注册回调接口
            if (EmojiFilter.isMobileNumber(phone)) {
                final Handler handler = new Handler() {
                    public void handleMessage(Message message) {
                        super.handleMessage(message);
                        // 0 means the server returned defaultCode; 1 means the code was sent, so
                        // the password fields are shown.
                        if (message.what == 0) {
                            Toast.makeText(ForgetPasswdActivity.this, "验证码发送失败！", Toast.LENGTH_SHORT).show();
                        } else if (message.what == 1) {
                            passwordLayout.setVisibility(View.VISIBLE);//验证码发送成功后显示新密码输入框
                        }
                    }
                };

                Thread thread = new Thread() {
                    public void run() {
                        super.run();
                        //调用网络请求处理类
                        Map<String, String> mapParams = new HashMap<String, String>();
                        mapParams.put("phoneNum", phone);
                        String result = HttpUtils.request("/userSendSms.html", mapParams);
                        // Only successCode and defaultCode reach the handler; an empty reply, any
                        // other status or a JSON error posts nothing, so no feedback appears.
                        if (!result.equals("")) {
                            try {
                                JSONObject jb = new JSONObject(result);
                                String status = (String) jb.get("status");
                                if (status.equals(AppConstants.successCode)) {
                                    // The server's info text becomes the non-empty marker that
                                    // submitReset checks.
                                    getCode = (String) jb.get("info");
                                    Message msg = new Message();
                                    msg.what = 1; //执行成功
                                    handler.sendMessage(msg);
                                } else if (status.equals(AppConstants.defaultCode)) {
                                    Message msg = new Message();
                                    msg.what = 0; //执行失败
                                    handler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                thread.start();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Routes clicks from the three views bound in bindClickListeners; any other id is ignored.
        switch (v.getId()) {
            case R.id.get_smscode:
                //发送验证码
                requestSmsCode();
                break;
            case R.id.person_boundtel:
                //提交数据
                submitReset();
                break;
            case R.id.person_bound_goback:
                finish();
                break;
            default:
                break;
        }
    }

    public String getPreference(String param) {
        SharedPreferences preferences = getSharedPreferences("news", MODE_PRIVATE);
        // Returns the string "null", not a null reference, when the key is absent.
        return preferences.getString(param, "null");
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
