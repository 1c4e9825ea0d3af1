/*
 * Sets a new password for the account identified by the userId and token saved in the "news"
 * preferences, with no phone number or SMS code. The submit click checks that the new password is
 * non-empty and matches the confirmation. It then posts the password to the findPwd endpoint on a
 * background thread while a progress dialog is shown. The thread reports the result to a Handler
 * on the UI thread, which dismisses the dialog, toasts the outcome and closes the screen on
 * success.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码界面
 */

public class ForgetPwdActivity extends Activity {
    private EditText newPwdEdit;
    private EditText rePwdEdit;
    private TextView submitButton;
    private TextView goBackButton;

    /**
     * Set on each submit click and read by the worker thread.
     */
    private String confirmPassword;
    private String newPassword;

    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settpasswd);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        findViews();
        bindClickListeners();
    }

    /**
     * 设置监听
     */
    private void bindClickListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPassword = newPwdEdit.getText().toString().trim();
                confirmPassword = rePwdEdit.getText().toString().trim();
                // The check runs after trimming, so a password of only spaces counts as empty.
                if (newPassword.equals("") || newPassword == null) {
                    Toast.makeText(ForgetPwdActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
                } else if (!confirmPassword.equals(newPassword)) {
                    Toast.makeText(ForgetPwdActivity.this, "两次输入不一致", Toast.LENGTH_SHORT).show();
                } else {
                    // Every failure shows the same fixed toast; the server's info text placed in
                    // obj is not displayed.
                    final Handler handler = new Handler() {
                        public void handleMessage(Message message) {
                            super.handleMessage(message);
                            progressDialog.dismiss();
                            if (message.what == AppConstants.inactiveFlag) {
                                Toast.makeText(ForgetPwdActivity.this, "密码修改失败！", Toast.LENGTH_SHORT).show();
                            } else if (message.what == AppConstants.activeFlag) {
                                Toast.makeText(ForgetPwdActivity.this, "密码修改成功！", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    };

                    Thread thread = new Thread() {
                        public void run() {
                            super.run();
                            //调用网络请求处理类
                            SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
                            // Defaults to 0 for userId and "" for token when these were never
                            // saved.
                            int userId = sp.getInt("userId", 0);
                            String token = sp.getString("token", "");
                            Map<String, String> mapParams = new HashMap<String, String>();
                            // The phone number is sent empty; the account is identified only by
                            // userId and token.
                            mapParams.put("phoneNum", "");
                            mapParams.put("password", newPassword);
                            // The confirmation, equal to newPassword by this point, is sent under
                            // oldPassword.
                            mapParams.put("oldPassword", confirmPassword);
                            mapParams.put("token", token);
                            mapParams.put("userId", userId + "");
                            String result = HttpUtils.request("/findPwd.html", mapParams);
                            Log.d("json,login", result + "--" + userId);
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
                                    // A parse error and an empty response both lead to the failure
                                    // toast.
                                    handler.sendEmptyMessage(AppConstants.inactiveFlag);
                                }
                            } else {
                                handler.sendEmptyMessage(AppConstants.inactiveFlag);
                            }
                        }
                    };
                    thread.start();
                    // The dialog appears after the thread starts and is dismissed by the handler
                    // when the reply arrives.
                    progressDialog.show();
                }
            }
        });

        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Must run before bindClickListeners, which dereferences these views.
     */
    private void findViews() {
        newPwdEdit = (EditText) findViewById(R.id.update_new_pwd);
        rePwdEdit = (EditText) findViewById(R.id.update_re_pwd);

        submitButton = (TextView) findViewById(R.id.update_button);
        goBackButton = (TextView) findViewById(R.id.update_go_back);
    }
}
