/*
 * Changes the user's password, taking the old one from the intent extra "passwd" and the new one
 * from two input fields. The update button first checks that the confirmation is non-empty and
 * matches. A background thread then posts the token, user id and the three passwords to
 * "/user/updateUserPwd.html" and reports back through a Handler: 1 for status 200, 0 with the
 * server text for any other status, and -1 for an empty or unparsable response. On success the
 * "news" preferences "isFirstLogin" and "userType" choose the next screen.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherMainActivity;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FristUpdatePwdActivity extends Activity {
	private String newPassword;
	private String rePassword;
	private String oldPassword;
	private EditText newPwdEdit,rePwdEdit;
	private  TextView updateButton,goBackButton;
	private ProgressDialog progressDialog;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updatepwd);
		// Sent to the server as "password"; it is null when the extra is missing.
		oldPassword = getIntent().getStringExtra("passwd");

		initViews();
		bindListeners();
	}


	/**
	 * 绑定监听事件
	 */
	private void bindListeners() {
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rePassword = rePwdEdit.getText().toString().trim();
				newPassword = newPwdEdit.getText().toString().trim();
				// Only the confirmation is checked for emptiness. An empty new password with a
				// non-empty confirmation fails the equality check below instead.
				if(rePassword.equals("")|| rePassword==null){
					Toast.makeText(FristUpdatePwdActivity.this,"新密码不能为空",Toast.LENGTH_SHORT).show();
					return;
				}else{
					if(newPassword.equals(rePassword)){
						//网络请求修改密码
						final Handler handler=new Handler(){
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								// progressDialog is assigned below, after the thread starts. It is
								// still set by the time this runs, because this handler's messages
								// are processed only after onClick returns.
								progressDialog.dismiss();
								if(msg.what==1) {
									//修改成功后,判断跳转到具体页面
									SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
									// Both values default to 3 when missing; a userType matching
									// neither constant starts no activity.
									int userType = sp.getInt("userType", 3);
									int isFirstLogin = sp.getInt("isFirstLogin", 3);
									// When isFirstLogin equals flagOff, the next screen is
									// UpdateBoundTelActivity regardless of userType.
									if (isFirstLogin == AppConstants.flagOff) {
										Intent intent = new Intent(FristUpdatePwdActivity.this, UpdateBoundTelActivity.class);
										startActivity(intent);

									} else {
										if (userType == AppConstants.enumZeroBis) {
											Intent intent = new Intent(FristUpdatePwdActivity.this, MainActivity.class);
											startActivity(intent);
										} else if (userType == AppConstants.enumOneBis) {
											Intent intent = new Intent(FristUpdatePwdActivity.this, TeacherMainActivity.class);
											startActivity(intent);
										}
									}

								}
								else if(msg.what==0){
									// Shows the server's "info" text for any non-200 status.
									Toast.makeText(FristUpdatePwdActivity.this,(String)msg.obj,Toast.LENGTH_SHORT).show();
								}else if (msg.what==-1){
									Toast.makeText(FristUpdatePwdActivity.this,"网络异常！",Toast.LENGTH_SHORT).show();
								}
								}
						};

								new Thread(){
									@Override
									public void run() {
										super.run();
										SharedPreferences sp = getSharedPreferences("news",MODE_PRIVATE);
										String  token=sp.getString("token","");
										int  userId=sp.getInt("userId",0);
										Map<String,String> map=new HashMap<String,String>();
										map.put("token",token);
										map.put("password",oldPassword);
										map.put("newpassword",newPassword);
										map.put("repassword",rePassword);
										map.put("userId",""+userId);
										String json=HttpUtils.request("/user/updateUserPwd.html", map);
										// Both an empty response and one that fails JSON parsing
										// are reported as -1.
										if (!json.equals("")) {
											try {
												JSONObject jo = new JSONObject(json);
												// Only status "200" counts as success; every other
												// status is sent as 0 together with the info text.
												if(((String)jo.get("status")).equals("200")){
													Message msg=new Message();
													msg.what=1;
													msg.obj=((String)jo.get("info"));
													handler.sendMessage(msg);

												}else{
													Message msg=new Message();
													msg.what=0;
													msg.obj=((String)jo.get("info"));
													handler.sendMessage(msg);
												}

											} catch (JSONException e) {
												e.printStackTrace();
												handler.sendEmptyMessage(-1);
											}
										}else{
											handler.sendEmptyMessage(-1);
										}
									}
								}.start();

						// Cannot be dismissed by touching outside; handleMessage dismisses it for
						// each of the codes 1, 0 and -1.
						progressDialog=new ProgressDialog(FristUpdatePwdActivity.this);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();

						}else{
						Toast.makeText(FristUpdatePwdActivity.this,"两次输入不一致",Toast.LENGTH_SHORT).show();
					}
				}

				}		
		});
		goBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the screen without sending any request.
				FristUpdatePwdActivity.this.finish();
			}
		});

	}

	private void initViews() {
		rePwdEdit=(EditText) findViewById(R.id.update_re_pwd);
		newPwdEdit=(EditText) findViewById(R.id.update_new_pwd);
		updateButton=(TextView) findViewById(R.id.update_button);
		goBackButton=(TextView) findViewById(R.id.update_go_back);

	}


}
