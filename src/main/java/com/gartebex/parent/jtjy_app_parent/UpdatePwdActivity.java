/*
 * Changes the user's password. When submit is pressed, the old password, the new one and its
 * repeat are read and checked locally: old and new must not be empty, and new and repeat must
 * match. If they pass, a worker thread posts all three with the saved token and user id. A Handler
 * on the UI thread then dismisses the progress dialog, toasts the outcome, and closes the screen
 * on success. The entered values are kept in fields, so the worker thread sends exactly what was
 * validated.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

public class UpdatePwdActivity extends Activity {
    private EditText newPwdEdit; //新密码输入框
    private EditText rePwdEdit; //再次输入的新密码输入框
    private EditText oldPwdEdit; //旧密码输入框
    private TextView submitButton; //提交按钮
    private TextView goBackButton;  //返回按钮
    /**
     * Copied from the inputs on each submit and read later by the worker thread; the next click
     * overwrites them.
     */
    private String newPassword;
    private String rePassword;
    private String oldPassword;
    private int retryCount;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personupdatepwd);
        // Touching outside does not cancel the dialog; it stays up until the handler dismisses it
        // when the request finishes.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        findViews();
        setListeners();
    }

    private void setListeners() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are trimmed, so input made only of spaces counts as empty and surrounding
                // spaces are never sent.
                newPassword = newPwdEdit.getText().toString().trim();
                rePassword = rePwdEdit.getText().toString().trim();
                oldPassword = oldPwdEdit.getText().toString().trim();
                if(oldPassword.equals("") || oldPassword == null){
                    Toast.makeText(UpdatePwdActivity.this, "旧密码不能为空", Toast.LENGTH_SHORT).show();
                }else if(newPassword.equals("") || newPassword == null){
                    Toast.makeText(UpdatePwdActivity.this, "新密码不能为空", Toast.LENGTH_SHORT).show();
                }else if (!rePassword.equals(newPassword)){
                    Toast.makeText(UpdatePwdActivity.this, "两次输入不一致", Toast.LENGTH_SHORT).show();
                }else{
                    // Created on the UI thread inside the click handler, so each submission gets
                    // its own handler, which dismisses the dialog before showing the result.
                    final Handler updatePwdHandler = new Handler() {//控制显示的部分
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            progressDialog.dismiss();
                            if (msg.what == AppConstants.inactiveFlag) {
                                Toast.makeText(UpdatePwdActivity.this, "密码修改失败！", Toast.LENGTH_SHORT)
                                        .show();
                            } else if (msg.what == AppConstants.activeFlag) {
                                Toast.makeText(UpdatePwdActivity.this, "密码修改成功！", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    };
                    new Thread() { //调用接口
                        @Override
                        public void run() {
                            super.run();
                            // A missing userId is sent as 0 and a missing token as an empty
                            // string.
                            SharedPreferences preferences = getSharedPreferences("news", Context.MODE_PRIVATE);
                            int userId = preferences.getInt("userId", 0);
                            String savedToken = preferences.getString("token", "");
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("newpassword", newPassword);
                            params.put("repassword", rePassword);
                            params.put("password", oldPassword);
                            params.put("token", savedToken);
                            params.put("userId", userId + "");
                            // Blocking call on this worker thread; an empty result is reported
                            // below as a failure.
                            String json = HttpUtils.request("/user/updateUserPwd.html", params);
                            Log.d("json,login", json + "--" + userId);
                            if (!json.equals("")) {
                                try {
                                    JSONObject jsonObj = new JSONObject(json);
                                    String status = (String) jsonObj.get("status");
                                    // Only successCode means success; any other status becomes a
                                    // failure message carrying the info text.
                                    if (status.equals(AppConstants.successCode)) {
                                        Message msg = new Message();
                                        msg.what = AppConstants.activeFlag;
                                        updatePwdHandler.sendMessage(msg);
                                    } else {
                                        Message msg = new Message();
                                        msg.what = AppConstants.inactiveFlag;
                                        msg.obj = jsonObj.getString("info");
                                        updatePwdHandler.sendMessage(msg);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    updatePwdHandler.sendEmptyMessage(AppConstants.inactiveFlag);
                                }
                            } else {
                                updatePwdHandler.sendEmptyMessage(AppConstants.inactiveFlag);
                            }
                        }

                    }.start();
                    // The dialog is shown after the thread starts and closed by the handler
                    // whatever the outcome.
                    progressDialog.show();
                }
            }
        });
        // Back closes the screen without sending anything.
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void findViews() {
        newPwdEdit = (EditText) findViewById(R.id.update_new_pwd);
        rePwdEdit = (EditText) findViewById(R.id.update_re_pwd);
        oldPwdEdit = (EditText) findViewById(R.id.update_old_pwd);
        submitButton = (TextView) findViewById(R.id.update_button);
        goBackButton = (TextView) findViewById(R.id.update_go_back);
    }


}
