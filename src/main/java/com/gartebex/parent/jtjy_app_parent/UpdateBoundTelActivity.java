/*
 * Lets the user replace the bound mobile number: a number is entered, a verification code is
 * requested from the server, and then the code is submitted together with the number.
 * requestSmsCode checks the number format and starts a 60-second countdown that locks the phone
 * field. It also registers an SMS listener that can fill the code field, and asks the server on a
 * worker thread to send the code, keeping the returned info in smsCode. bindPhone refuses to
 * submit until smsCode is non-empty, then posts the number, code, saved token and user id on a
 * worker thread. On success it stores the number under "mobile" in the "news" preferences and
 * closes; worker threads report back through Handlers created on the UI thread, so every view
 * change happens there.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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
 * The activity is its own click listener for the get-code, bind and back buttons, and onClick
 * dispatches by view id.
 */
public class UpdateBoundTelActivity extends Activity implements View.OnClickListener{

    private TextView goBackButton; //返回按钮
    private EditText phoneEdit;   //手机号输入框
    private EditText codeEdit;   //验证码输入框
    private TextView bindButton;    //绑定按钮
    private ProgressDialog progressDialog;
    private TextView smsCodeButton;  //验证码获取按钮
    private TextView smsTimeText;    //短信验证时间
    private SMSBroadcastReceiver smsReceiver;
    /**
     * Seconds left in the countdown; startCountdown resets it to 60 and each timer tick decrements
     * it, with 0 meaning the countdown has ended.
     */
    private int countdownSeconds = 60;
    private String savedPhone;
    private String savedCode;
    /**
     * Holds the info value the server returned for a successful code request. Empty means no code
     * request is active, which bindPhone treats as not yet verified. It is written from worker
     * threads and cleared on the UI thread when the countdown ends.
     */
    private String smsCode = "";
    private String savedToken;
    private Timer countdownTimer; //短信验证码倒计时定时器
    private TimerTask countdownTask; //短信验证码任务
    /**
     * Intent action that registerSmsReceiver builds its filter from.
     */
    private static final String smsReceivedAction = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_boundtel);
        // One dialog is built and reused for every bind request; touches outside do not cancel it,
        // so it stays up until the response handler dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        // Views must be looked up before listeners are attached, since setListeners dereferences
        // the fields that findViews fills.
        findViews();
        setListeners();
    }
    /**
    * 注册点击事件
    */
    private void setListeners() {
        smsCodeButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        goBackButton.setOnClickListener(this);
    }

    /**
    * 控件赋值
     */
    private void findViews() {
        smsCodeButton = (TextView) findViewById(R.id.get_smscode);
        goBackButton = (TextView) findViewById(R.id.person_bound_goback);
        phoneEdit = (EditText) findViewById(R.id.person_bound_phone);
        codeEdit = (EditText) findViewById(R.id.person_bound_code);
        bindButton = (TextView) findViewById(R.id.person_boundtel);
        smsTimeText = (TextView) findViewById(R.id.sms_time);
    }

    /**
     * 验证码倒计时
     */
    public void startCountdown(){
        // Created on the UI thread, so messages sent from the Timer's background thread are
        // handled here, where views may be changed.
        final Handler countdownHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // At 0 the countdown is over: the phone field becomes editable again, the get-code
                // button returns, the pending code and its input are cleared so a new request is
                // needed, and the timer stops.
                if(countdownSeconds == 0){
                    phoneEdit.setFocusable(true); //手机号输入框可编辑
                    phoneEdit.setFocusableInTouchMode(true);
                    smsCodeButton.setVisibility(View.VISIBLE);
                    smsTimeText.setVisibility(View.GONE);
                    smsCode = "";
                    codeEdit.setText("");
                    countdownTimer.cancel();
                }else{
                    // While counting, the phone field is locked so the number cannot change after
                    // a code was requested for it.
                    phoneEdit.setFocusable(false); //手机号输入框设置为不可编辑
                    // The value is shown before it is decremented. Starting from 60, the label
                    // reads 60 down to 1 over 60 ticks, and the 61st tick, about a minute in,
                    // finds 0 and ends the countdown.
                    smsTimeText.setText("("+ countdownSeconds +"秒)重发");  //验证码倒计时显示
                    countdownSeconds--;
                }
            }
        };
        // Resetting here lets a new countdown start from the full minute after an earlier one has
        // ended.
        countdownSeconds = 60; //默认设置为 60 秒
        smsCodeButton.setVisibility(View.GONE);
        smsTimeText.setVisibility(View.VISIBLE);
        // A new Timer is made for each countdown and replaces the field; only the timer in the
        // field is cancelled when the count reaches 0.
        countdownTimer = new Timer();
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                countdownHandler.sendEmptyMessage(0);
            }
        };

        // First tick after 1 ms, then one every 1000 ms; each tick only posts an empty message,
        // leaving all UI work to the handler.
        countdownTimer.schedule(countdownTask, 1, 1000);

    }

    /**
     * Checks the inputs in order (number present, number format, code present, code requested) and
     * toasts the first rule that fails; the binding is submitted only when all of them pass.
     */
    public void bindPhone(){
        final String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        if(phone.equals("")){
            Toast.makeText(this, "手机号不能为空！", Toast.LENGTH_SHORT).show();
        }else if(!EmojiFilter.isMobileNumber(phone)){
            Toast.makeText(this, "手机号码格式错误！", Toast.LENGTH_SHORT).show();
        }else if (code.equals("")) {
            Toast.makeText(this, "验证码不能为空！", Toast.LENGTH_SHORT).show();
        }else if(smsCode.equals("")){
            Toast.makeText(this, "您还没有进行短信验证！", Toast.LENGTH_SHORT).show();
        }else{
                // Runs on the UI thread and closes the progress dialog before anything else. It
                // then toasts failure, or on success saves the number locally and closes the
                // screen.
                final Handler updateBoundTelHandler = new Handler() {  //控制显示的部分
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        progressDialog.dismiss();
                        if (msg.what == AppConstants.inactiveFlag) {
                            Toast.makeText(UpdateBoundTelActivity.this, "号码绑定失败！", Toast.LENGTH_SHORT)
                                    .show();
                        } else if (msg.what == AppConstants.activeFlag) {
                            Toast.makeText(UpdateBoundTelActivity.this, "号码绑定成功！", Toast.LENGTH_SHORT).show();
                            // Stores the new number under "mobile" in the "news" preferences, so
                            // later reads of that key see the updated binding.
                            saveSetting("mobile", phone);
                            finish();
                        }
                    }
                };
                new Thread() { //调用接口
                    @Override
                    public void run() {
                        super.run();
                        // Session values come from the "news" preferences; a missing userId
                        // becomes 0 and a missing token becomes an empty string, and both are sent
                        // as they are.
                        SharedPreferences preferences = getSharedPreferences("news", Context.MODE_PRIVATE);
                        int userId = preferences.getInt("userId", 0);
                        String savedToken = preferences.getString("token", "");
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("phoneNum", phone);
                        params.put("sms", code);
                        params.put("token", savedToken);
                        params.put("userId", userId + "");
                        // Blocking network call, hence the worker thread; an empty result is
                        // handled below as a failure.
                        String json = HttpUtils.request("/user/updateUserMobile.html", params);
                        Log.d("json,login", json + "--" + userId + "-" + phone);
                        if (!json.equals("")) {
                            try {
                                JSONObject jsonObj = new JSONObject(json);
                                String status = (String) jsonObj.get("status");
                                // Only a status equal to AppConstants.successCode counts as
                                // success; any other status is reported as a failure with the info
                                // text attached to the message.
                                if (status.equals(AppConstants.successCode)) {
                                    JSONObject retData = jsonObj;
                                    // On success the info field replaces smsCode before the
                                    // success message is sent.
                                    smsCode = (String) retData.get("info");
                                    Message msg = new Message();
                                    msg.what = AppConstants.activeFlag;
                                    updateBoundTelHandler.sendMessage(msg);
                                } else {
                                    Message msg = new Message();
                                    msg.what = AppConstants.inactiveFlag;
                                    msg.obj = jsonObj.getString("info");
                                    updateBoundTelHandler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                updateBoundTelHandler.sendEmptyMessage(AppConstants.inactiveFlag);
                            }
                        } else {
                            // An empty response is reported as a failure in the same way.
                            updateBoundTelHandler.sendEmptyMessage(AppConstants.inactiveFlag);
                        }
                    }

                }.start();
                // The dialog is shown after the thread starts; the handler dismisses it whether
                // the request succeeds or fails.
                progressDialog.show();
          }
    }
    /**
     * 保存数据至SharePreferences文件
     *
     */
    public void saveSetting(String key, String value) {
        // commit writes synchronously and returns only after the value is stored.
        SharedPreferences.Editor preferences = getSharedPreferences("news",
                Context.MODE_PRIVATE)
                .edit();
        preferences.putString(key, value);
        preferences.commit();
    }

    /**
     * 注册短信监听
     */
    public void registerSmsReceiver() {
        // Each call creates and registers a new receiver for incoming SMS broadcasts, with its
        // filter priority set to Integer.MAX_VALUE.
        smsReceiver = new SMSBroadcastReceiver();
        IntentFilter filter = new IntentFilter(smsReceivedAction);
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(smsReceiver, filter);
        smsReceiver.setCallback(new SMSBroadcastReceiver.SmsCallback() {
            @Override
            public void onMessage(String str) {
                try {
                    // The code is taken as the text after the first full-width colon, up to the
                    // next one if there is one; for "code：1234" the field gets "1234". If the
                    // message has no such colon, s[1] throws, the exception is swallowed and the
                    // field is left as it was.
                    String[] s = str.split("：");
                    codeEdit.setText(s[1]);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 获取短信验证码
     */
    public void requestSmsCode(){
        // The number is checked first; an invalid number only shows a toast and starts neither the
        // countdown nor the listener.
        final String phone = phoneEdit.getText().toString().trim();
        if(!EmojiFilter.isMobileNumber(phone)){
            Toast.makeText(this, "号码格式输入错误！", Toast.LENGTH_SHORT).show();
        }else{
            // The countdown and SMS listener start before the server is asked, so the phone field
            // is locked even if sending fails later.
            startCountdown(); //开启定时器
            registerSmsReceiver(); //短信监听
            if(EmojiFilter.isMobileNumber(phone)){
                // Only what == 0 has a visible effect, a failure toast; the success message (what
                // == 1) is received but changes nothing on screen.
                final Handler updateSmsCodeHandler = new Handler() {  //控制显示的部分
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if (msg.what == 0) {
                            Toast.makeText(UpdateBoundTelActivity.this, "验证码发送失败！", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                new Thread() { //调用接口
                    @Override
                    public void run() {
                        super.run();
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("phoneNum", phone);
                        String json = HttpUtils.request("/userSendSms.html", params);
                        Log.d("json,login", json);
                        if (!json.equals("")) {
                            try {
                                JSONObject jsonObj = new JSONObject(json);
                                Log.d("json,login", jsonObj.toString());
                                String status = (String) jsonObj.get("status");
                                // A status equal to successCode stores the returned info in
                                // smsCode, and defaultCode reports failure. Any other status, an
                                // empty response or a JSON error sends no message, and the
                                // countdown keeps running with no feedback.
                                if (status.equals(AppConstants.successCode)) {
                                    JSONObject retData = jsonObj;
                                    smsCode = (String) retData.get("info");
                                    Message msg = new Message();
                                    msg.what = 1;
                                    updateSmsCodeHandler.sendMessage(msg);
                                } else if (status.equals(AppConstants.defaultCode)) {
                                    Message msg = new Message();
                                    msg.what = 0;
                                    updateSmsCodeHandler.sendMessage(msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }.start();

            }
        }
    }
    @Override
    public void onClick(View v) {
        // Routes clicks by view id; any other id falls through to default and does nothing.
        switch (v.getId()){
            case R.id.get_smscode:
                requestSmsCode();
                break;
            case R.id.person_boundtel:
                bindPhone();
                break;
            case R.id.person_bound_goback:
                finish();
                break;
            default:
        }
    }
    /**
     * 获取SharePreferences文件存放的数据
     *
     */
    public String getSetting(String key) {
        // When the key is absent this returns the text "null", not a null reference, so callers
        // must compare against that string.
        SharedPreferences preferences = getSharedPreferences("news",
                Context.MODE_PRIVATE);
        String value = preferences.getString(key, "null");
        return value;
    }
    /**
     * Both lifecycle overrides only call the superclass implementation.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
