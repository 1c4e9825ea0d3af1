/*
 * Signs a user in with a name and password, stores the returned profile in the "news" preferences
 * and routes the user to the next screen. The login button validates the inputs, then a background
 * thread posts to /userLogin.html and hands the outcome to loginHandler, where a what of 1 carries
 * the info array and 0 carries a message to toast. First-time accounts go to an identity or
 * password screen; otherwise fetchIdentities queries /getUsers.html the same way and either
 * completes login for a single identity or opens identity selection. Each value is written through
 * the saveString, saveInt and saveBoolean helpers, which target the same preferences file that
 * onCreate reads from.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.MyView.MyRoundImageView;
import com.gartebex.parent.jtjy_app_parent.common.LoginState;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.JudgeIdentity_TeacherActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.LoginByTeacherActivity;
import com.gartebex.parent.jtjy_app_parent.ui_teacher.TeacherMainActivity;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private TextView  goBackText,//返回
					  finishText,//完成
					  teacherLoginView,//老师登录
					  forgetPasswordView;//忘记的密码
	private EditText  nameInput,//用户名
					  passwordInput;//密码
	private Button    loginButton;//登陆
	private MyRoundImageView avatarImage;//图片
	private LinearLayout hideKeyboardLayout;//点击隐藏软键盘

	private ProgressDialog progressDialog;//显示正在加载
	
	/**
	 * userName starts as the name saved in preferences so initViews can prefill it, and is
	 * overwritten with the typed value on each login tap; password is kept so it can be forwarded
	 * to the first-login screens.
	 */
	private String userName, //用户名
				   password, //密码
				   headImage;//用户头像Url
	private int    userId;//用户id
	private String token;
	/**
	 * Created anew on each login tap from the button listener, so the worker thread's messages are
	 * handled on the UI thread where toasts and activity starts are allowed.
	 */
	private Handler loginHandler;//登陆请求
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Must run before initViews, which prefills the name box and loads the avatar from these
		// two values; both default to the empty string when nothing is stored yet.
		SharedPreferences preference = this.getSharedPreferences("news",
				Context.MODE_PRIVATE);// 获取数据SharedPreferences
		userName = preference.getString("userName", "");
		headImage = preference.getString("headimage", "");
		initViews();
		setListeners();
	}

	private void setListeners() {
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//获取输入的用户名和密码，并去掉前后的空格
				userName = nameInput.getText().toString().trim();
				password = passwordInput.getText().toString().trim();

				//验证用户名
				if (userName.equals("") || userName == null){
					Toast.makeText(LoginActivity.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
					return;
				}

				//验证密码
				if (password.equals("") || password == null){
					Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				// The flag is raised only once both fields pass validation, before any request is
				// sent.
				LoginState.loginStarted = true;

					loginHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							// The dialog is dismissed before either outcome is handled, so a
							// failure toast or a navigation leaves no spinner behind.
							progressDialog.dismiss();
							if (msg.what == 0) {
								Toast.makeText(LoginActivity.this, (String) msg.obj, Toast.LENGTH_SHORT)
										.show();
							} else if (msg.what == 1) {
								try {
									// Only the first element of the info array is read; keys such
									// as mobile, token, id and userType are required, and a
									// missing one throws JSONException, which is only printed, so
									// no screen opens.
									JSONObject obj = ((JSONArray) msg.obj).getJSONObject(0);
									String mobile = (String) obj.get("mobile");
									token = (String) obj.get("token");
									userId = obj.getInt("id");
									int isFirstLogin = obj.getInt("isFirstLogin");
									int userType = (int) obj.get("userType");
									String className = obj.getString("className");
									// This local name shadows the userName field, so the value
									// saved as "name" is the server's display name, not what was
									// typed.
									String userName = obj.getString("name");

									saveString("token", token);
									saveString("name", userName);
									saveString("className", className);
									saveInt("userId", userId);
									saveInt("userType", userType);
									saveString("classId",obj.getString("classId"));
									saveString("mobile", mobile);
									saveInt("isFirstLogin", isFirstLogin);
									// isCustomered is optional: when absent the exception is
									// swallowed and any earlier stored value stays.
									try {
										int isCustomered = obj.getInt("isCustomered");
										saveInt("isCustomered",isCustomered);
									}catch(Exception e){

									};

									//为方便将多个角色名存储为一个字符串
									 JSONArray roleNameArray=obj.getJSONArray("roleName");
									 // Role names are joined with no separator, so ["A","B"] is
									 // stored as "AB".
									 String roleName="";
									for (int i = 0; i < roleNameArray.length(); i++) {
										roleName+=roleNameArray.getString(i);
									}
									saveString("roleName",roleName);

									// A first-time account goes to the identity screen matching
									// its userType, or to the password-change screen for any other
									// type, each receiving the typed password; the identity lookup
									// is skipped.
									if(isFirstLogin==AppConstants.flagOff) {
										if (userType == AppConstants.enumZeroBis) {
											//家长
											Intent intent = new Intent(LoginActivity.this, JudgeIdentity_ParentActivity.class);
											intent.putExtra("passwd", password);
											startActivity(intent);
										}
										else if (userType == AppConstants.enumOneBis) {
											//老师
											Intent intent = new Intent(LoginActivity.this, JudgeIdentity_TeacherActivity.class);
											intent.putExtra("passwd", password);
											startActivity(intent);
										} else {
											Intent casintent = new Intent(LoginActivity.this, FristUpdatePwdActivity.class);
											casintent.putExtra("passwd", password);
											startActivity(casintent);
										}


									}
									else{
										// Accounts past their first login continue with the
										// identity lookup using the token, mobile and id just
										// saved.
										fetchIdentities(token, mobile, userId);
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					};
				new Thread(){
					@Override
					public void run() {
						super.run();
						// 调用接口  加载网络数据
						Map<String, String> params = new HashMap<>();
						params.put("userName", userName);
						params.put("password", password);

						// Runs on the worker thread; an empty string is treated as no response and
						// reported as a failed login.
						String data = HttpUtils.request("/userLogin.html", params);

						if (!data.equals("")) {
							try {
								JSONObject obj = new JSONObject(data);
								Log.d("json", obj.opt("status") + "user" + userName);
								// Only the status string "200" counts as success; any other status
								// sends its info text as the toast message.
								if (((String) obj.get("status")).equals("200")) {
 									JSONArray array = (JSONArray) obj.get("info");
									Message msg = new Message();
									msg.what = 1;
									msg.obj = array;
									loginHandler.sendMessage(msg);
								} else {
									Message msg = new Message();
									msg.what = 0;
									msg.obj = (String) obj.get("info");
									loginHandler.sendMessage(msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Message msg = new Message();
								msg.what = 0;
								msg.obj = "登录失败";
								loginHandler.sendMessage(msg);
							}
						} else {
							Message msg = new Message();
							msg.what = 0;
							msg.obj = "登录失败";
							loginHandler.sendMessage(msg);
						}
					}
				}.start();
					// Shown after the thread starts and not closable by touching outside, so it
					// stays until loginHandler dismisses it.
					progressDialog = new ProgressDialog(LoginActivity.this);
					progressDialog.setMessage("正在登录...");
					progressDialog.setCanceledOnTouchOutside(false);//点击外面无效
					progressDialog.show();
			}
		});

		forgetPasswordView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 忘记密码
				Intent intent=new Intent(LoginActivity.this,ForgetPasswdActivity.class);
				startActivity(intent);
			}
		});
		teacherLoginView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 老师登录
				Intent intent=new Intent(LoginActivity.this,LoginByTeacherActivity.class);
				startActivity(intent);
			}
		});

		hideKeyboardLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * 保存字符串类型的数据
	 */
	public void saveString(String key, String value) {
		// Each call opens a fresh editor and commits synchronously, so a login that saves many
		// keys writes the preferences file once per key.
		SharedPreferences.Editor sharedata = getSharedPreferences("news",
				Context.MODE_PRIVATE).edit();
		sharedata.putString(key, value);
		sharedata.commit();
	}

	/*
	 * 保存int类型的数据
	 */
	public void saveInt(String key, int value) {
		SharedPreferences.Editor sharedata = getSharedPreferences("news",
				Context.MODE_PRIVATE).edit();
		sharedata.putInt(key, value);
		sharedata.commit();
	}

	/*
	 * 保存boolean类型的数据
	 */
	public void saveBoolean(String key, boolean value) {
		SharedPreferences.Editor sharedata = getSharedPreferences("news",
				Context.MODE_PRIVATE).edit();
		sharedata.putBoolean(key, value);
		sharedata.commit();
	}

	/**
	 * 收起键盘
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding needs a focused view with a window token; without one the call is skipped.
		if (imm.isActive() && getCurrentFocus() != null) {
			if (getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	private void initViews() {
		goBackText = (TextView) findViewById(R.id.login_go_back);
		finishText = (TextView) findViewById(R.id.login_finish);
		nameInput = (EditText) findViewById(R.id.login_name_et);
		passwordInput = (EditText) findViewById(R.id.login_passwd_et);
		loginButton = (Button) findViewById(R.id.login_login);
		teacherLoginView = (TextView) findViewById(R.id.login_byteacher);
		avatarImage = (MyRoundImageView) findViewById(R.id.login_image);
		hideKeyboardLayout = (LinearLayout) findViewById(R.id.ll);
		forgetPasswordView = (TextView) findViewById(R.id.forget_pass);

		nameInput.setText(userName);
		// 加载头像图片
		ExampleApplication.getImageLoader().display(headImage,avatarImage);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the user to the home screen instead of finishing this activity, so the login
		// screen stays in its task.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 按下返回键时回到桌面
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(homeIntent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}



	/**
	 * Loads the identities linked to the account from /getUsers.html on a worker thread; the
	 * handler reacts to what 1 (info array), 0 (non-200 status, shown as a fixed notice that no
	 * other account is linked, ignoring the server text) or 2 (empty response or bad JSON).
	 */
	public void fetchIdentities(final String token, final String mobile, final int userId) {

		final Handler identityHandler= new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what==0){
					Toast.makeText(LoginActivity.this,"您还没有关联其他账号", Toast.LENGTH_SHORT).show();
				}else if (msg.what==2){
					Toast.makeText(LoginActivity.this,(String) msg.obj, Toast.LENGTH_SHORT).show();
				}else if (msg.what==1){
					try {
						JSONArray array = (JSONArray) msg.obj;
						// With exactly one identity the login completes here; an empty array or
						// several identities fall to the selection branch below.
						if(array.length()==1){

							JSONObject object=(JSONObject)array.get(0);
							String headImg=(String) object.get("headImg");

								int isEditUser=(int) object.get("isEditUser");
							int isFirstLogin=(int) object.get("isFirstLogin");
							int isHouse=(int) object.get("isHouse");
							String userMobile=(String) object.get("mobile");
							String classId=object.getString("classId");
							// These locals shadow the method parameters, so the token and id saved
							// below come from the identity entry.
							String token=(String) object.get("token");
							String passwords=object.getString("password");
							int userId=(int) object.get("id");
							int sex=(int) object.get("sex");
							String userName=(String) object.get("userName");
								int userType=(int) object.get("userType");
							// An empty headImg leaves the previously stored avatar in place for
							// the next launch.
							if(!headImg.equals("")){
								saveString("headimage", headImg);
							}
							try{
								int isEvaluation = object.getInt("isEvaluation");
								saveInt("isEvaluation", isEvaluation);
							}catch (Exception e){

							}

								saveInt("isEditUser", isEditUser);
							saveInt("isFirstLogin", isFirstLogin);
							saveInt("isHouse", isHouse);
							saveString("mobile", userMobile);
							saveString("token", token);
							saveInt("sex",sex);
							saveString("userName", userName);
							saveInt("userType", userType);
							saveInt("userId", userId);
							saveString("password",passwords);
							// isLogin marks the session as complete; isAdministrator and relation
							// are required keys, so a missing one throws before navigation.
							saveBoolean("isLogin", true);
							saveInt("isAdministrator",object.getInt("isAdministrator"));
							saveString("classId",classId);
							saveString("relation",object.getString("relation"));
							// Profile details are fetched with this identity's id and token; the
							// typed credentials are then saved as loginname and loginpasswd.
							ChoseIdentityActivity.fetchUserInfo(LoginActivity.this, userId, token);
							saveString("loginname",nameInput.getText().toString().trim());
							saveString("loginpasswd",passwordInput.getText().toString().trim());
							// Only userType values equal to enumZeroBis or enumOneBis open a main
							// screen; any other type stays on this screen.
							if(userType==AppConstants.enumZeroBis) {
								Intent intent=new Intent(LoginActivity.this,MainActivity.class);
								startActivity(intent);
							}
							else if(userType==AppConstants.enumOneBis) {
								Intent intent=new Intent(LoginActivity.this,TeacherMainActivity.class);
								startActivity(intent);
							}

						}else{
							List<String> identities = new ArrayList<String>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj=(JSONObject) array.get(i);
								identities.add(obj.toString());
							}
								// The selection screen receives the account mobile and the userId
								// parameter, not the identity entries.
								Intent intent=new Intent(LoginActivity.this,ChoseIdentityActivity.class);
								intent.putExtra("mobile", mobile);
								intent.putExtra("userId", userId);
								startActivity(intent);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		new Thread(){
			@Override
			public void run() {
				super.run();
				// 调用接口  加载网络数据
				Map<String, String> params = new HashMap<>();
				params.put("mobile", mobile);
				params.put("token", token);
				params.put("userId",userId+"");
				String data = HttpUtils.request("/getUsers.html", params);
				if (!data.equals("")){
					try {
						JSONObject obj = new JSONObject(data);
						Log.d("json,getidentity", String.valueOf(obj.opt("status")));

						if (((String) obj.get("status")).equals("200")) {
							JSONArray array = (JSONArray) obj.get("info");
							Message msg = new Message();
							msg.what = 1;
							msg.obj = array;
							identityHandler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = 0;
							msg.obj = obj.get("info");
							identityHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						identityHandler.sendMessage(identityHandler.obtainMessage(2, "登录失败"));
					}
				} else {
					identityHandler.sendMessage(identityHandler.obtainMessage(2, "登录失败"));
				}

			}
		}.start();
	}

}
