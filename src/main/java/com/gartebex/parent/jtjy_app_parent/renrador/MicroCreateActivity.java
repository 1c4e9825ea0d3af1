/*
 * Starts a new recording. The user types a name and an optional description, then picks a page
 * format and a subject in two child screens, and RecordBoardActivity is opened with all of these
 * as extras. The stored user id and token are read from the "news" preferences and sent with a
 * background request, which fills in the first returned subject as a default. The create click
 * checks the name and subject, then walks a chain of runtime permission checks, storage first and
 * microphone second. Each missing permission pauses the flow, which resumes in
 * onRequestPermissionsResult, while page and subject choices come back through onActivityResult.
 */
package com.gartebex.parent.jtjy_app_parent.renrador;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.model.Category;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MicroCreateActivity extends Activity {
	private EditText nameEditText;
	private EditText infoEditText;
	private LinearLayout typeLayout;
	private LinearLayout pageLayout;
	private TextView typeText;
	private TextView pageText;
	private TextView createButton;
	private TextView titleText;
	private int userType;
	private int userId;
	private String token;
	private int typeRequestCode = 1;
	private int pageRequestCode = 2;
	/**
	 * Page codes shared with the page chooser: 50 is A5 portrait, 51 A5 landscape, 60 16:9
	 * portrait and 61 16:9 landscape, as mapped to labels in onActivityResult.
	 */
	private int pageType = 50; // 默认A5(竖)
	private String recordName;
	private String recordInfo;
	/**
	 * Starts empty, so the create check refuses until a subject arrives from the load task or the
	 * chooser. It becomes null if the chooser returns without a course.
	 */
	private String courseName = "";
	private boolean isNote;
	/**
	 * Same value as typeRequestCode, but the two are matched in different callbacks
	 * (onRequestPermissionsResult and onActivityResult), so they do not clash.
	 */
	private int permissionRequestCode = 1;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_microcreate);

		// Missing values fall back to user id 0 and an empty token, and these are still sent with
		// the course request.
		SharedPreferences sp = getSharedPreferences("news", MODE_PRIVATE);
		userId = sp.getInt("userId", 0);
		token = sp.getString("token", "");
		userType = sp.getInt("userType", 0);
		Intent intent = getIntent();
		// isNote only changes the title here and is passed on unchanged to RecordBoardActivity.
		isNote = intent.getBooleanExtra("isNote", false);
		initViews();
		// Started after initViews because the response handler writes into typeText.
		new CourseLoadTask().execute(new Integer[0]);
	}

	private void initViews() {
		nameEditText = (EditText) findViewById(R.id.micro_create_name_et);
		infoEditText = (EditText) findViewById(R.id.micro_create_info_et);
		typeLayout = (LinearLayout) findViewById(R.id.micro_create_type_ll);
		pageLayout = (LinearLayout) findViewById(R.id.micro_create_page_ll);
		titleText = (TextView) findViewById(R.id.register_total);
		// For a note the title depends on userType. A userType matching neither constant leaves
		// the title from the layout.
		if (isNote) {// true表示新建笔记
			if (userType == AppConstants.enumZeroBis) {
				titleText.setText("新建笔记");
			}
			if (userType == AppConstants.enumOneBis) {
				titleText.setText("新建教案");
			}
		} else {// false表示新建微课
			titleText.setText("新建微课");
		}
		pageText = (TextView) findViewById(R.id.micro_create_page_tv);
		typeText = (TextView) findViewById(R.id.micro_create_type_tv);
		createButton = (TextView) findViewById(R.id.create);

		createButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { // 点击创建

				recordName = nameEditText.getText().toString().trim();// 获取名称
				// The name is trimmed, so input made only of spaces counts as empty. The
				// description is kept untrimmed.
				if (recordName.equals("")) {
					Toast.makeText(MicroCreateActivity.this, "请先输入课程名", Toast.LENGTH_SHORT).show();
				} else {
					recordInfo = infoEditText.getText().toString();// 获取描述
					// courseName is null when the subject chooser returned no course, so both null
					// and empty block creation.
					if (courseName == null || courseName.equals("")) {
						Toast.makeText(MicroCreateActivity.this, "请选择科目", Toast.LENGTH_SHORT).show();
					} else {
						// Runtime permissions apply only from API 23. Below that, the last branch
						// launches straight away.
						if (Build.VERSION.SDK_INT >= 23) {
							String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
							// Each storage permission is checked in turn: a missing one requests
							// both, and once the last is held the launch goes on.
							for (String str : permissions) {
								if (ContextCompat.checkSelfPermission(MicroCreateActivity.this, str) != PackageManager.PERMISSION_GRANTED) {
									ActivityCompat.requestPermissions(MicroCreateActivity.this, permissions,
											permissionRequestCode);
									return;
								} else if (!str.equals(permissions[permissions.length - 1])) {
									continue;
								} else if (Build.VERSION.SDK_INT >= 23) {
									int REQUEST_CODE_CAMMER = 2;
									String[] Permission_Group_Cammer = { Manifest.permission.RECORD_AUDIO, // 麦克风
									};
									// With a single microphone permission this loop runs once. It
									// either requests RECORD_AUDIO under code 2 and waits for the
									// callback, or opens RecordBoardActivity with type, name,
									// info, isNote, course and an empty path. In the second case
									// it then closes this screen, so going back does not return
									// here.
									for (String str1 : Permission_Group_Cammer) {
										if (ContextCompat.checkSelfPermission(MicroCreateActivity.this, str1) != PackageManager.PERMISSION_GRANTED) {
											ActivityCompat.requestPermissions(MicroCreateActivity.this, Permission_Group_Cammer,
													REQUEST_CODE_CAMMER);
											return;
										} else {
											Intent newIntent = new Intent(MicroCreateActivity.this,
													RecordBoardActivity.class);
											newIntent.putExtra("type", pageType);
											newIntent.putExtra("name", recordName);
											newIntent.putExtra("info", recordInfo);
											newIntent.putExtra("isNote", isNote);
											newIntent.putExtra("course", courseName);
											newIntent.putExtra("path", "");
											startActivity(newIntent);
											finish();
										}
									}
								} else {
									Intent newIntent = new Intent(MicroCreateActivity.this, RecordBoardActivity.class);
									newIntent.putExtra("type", pageType);
									newIntent.putExtra("isNote", isNote);
									newIntent.putExtra("course", courseName);
									newIntent.putExtra("path", "");
									newIntent.putExtra("info", recordInfo);
									newIntent.putExtra("name", recordName);
									startActivity(newIntent);
									finish();
								}
							}
						} else if (Build.VERSION.SDK_INT >= 23) {
							int REQUEST_CODE_CAMMER = 2;
							String[] Permission_Group_Cammer = { Manifest.permission.RECORD_AUDIO, // 麦克风
							};
							for (String str : Permission_Group_Cammer) {
								if (ContextCompat.checkSelfPermission(MicroCreateActivity.this, str) != PackageManager.PERMISSION_GRANTED) {
									ActivityCompat.requestPermissions(MicroCreateActivity.this, Permission_Group_Cammer,
											REQUEST_CODE_CAMMER);
									return;
								} else {
									Intent newIntent = new Intent(MicroCreateActivity.this, RecordBoardActivity.class);
									newIntent.putExtra("type", pageType);
									newIntent.putExtra("name", recordName);
									newIntent.putExtra("info", recordInfo);
									newIntent.putExtra("isNote", isNote);
									newIntent.putExtra("course", courseName);
									newIntent.putExtra("path", "");
									startActivity(newIntent);
									finish();
								}
							}
						} else {
							Intent newIntent = new Intent(MicroCreateActivity.this, RecordBoardActivity.class);
							newIntent.putExtra("type", pageType);
							newIntent.putExtra("isNote", isNote);
							newIntent.putExtra("course", courseName);
							newIntent.putExtra("path", "");
							newIntent.putExtra("info", recordInfo);
							newIntent.putExtra("name", recordName);
							startActivity(newIntent);
							finish();
						}
					}
				}
			}
		});

		pageLayout.setOnClickListener(new View.OnClickListener() {// 设置页面的点击事件

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MicroCreateActivity.this, MicroCreateChosePageActivity.class);
						startActivityForResult(intent, pageRequestCode);
					}
				});

		typeLayout.setOnClickListener(new View.OnClickListener() {// 设置科目的点击事件

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MicroCreateActivity.this, MicroCreateChoseTypeActivity.class);// 选择科目
						startActivityForResult(intent, typeRequestCode);// 启动类
					}
				});
	}

	/**
	 * 申请动态运行时权限结果
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 如果requestCode存在的话，就会执行相应的操作
		switch (requestCode) {
		// Code 1 is the two-permission storage request. Both results must be granted before the
		// microphone is checked, following the same path as the create click. For example,
		// grantResults [granted, denied] shows the toast and stops.
		case 1:
			if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				if (Build.VERSION.SDK_INT >= 23) {
					int REQUEST_CODE_CAMMER = 2;
					String[] Permission_Group_Cammer = { Manifest.permission.RECORD_AUDIO, // 麦克风
					};
					for (String str : Permission_Group_Cammer) {
						if (ContextCompat.checkSelfPermission(MicroCreateActivity.this, str) != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(MicroCreateActivity.this, Permission_Group_Cammer,
									REQUEST_CODE_CAMMER);
							return;
						} else {
							Intent newIntent = new Intent(MicroCreateActivity.this, RecordBoardActivity.class);
							newIntent.putExtra("type", pageType);
							newIntent.putExtra("name", recordName);
							newIntent.putExtra("info", recordInfo);
							newIntent.putExtra("isNote", isNote);
							newIntent.putExtra("course", courseName);
							newIntent.putExtra("path", "");
							startActivity(newIntent);
							finish();
						}
					}

				} else {
					Intent newIntent = new Intent(MicroCreateActivity.this, RecordBoardActivity.class);
					newIntent.putExtra("type", pageType);
					newIntent.putExtra("isNote", isNote);
					newIntent.putExtra("course", courseName);
					newIntent.putExtra("path", "");
					newIntent.putExtra("info", recordInfo);
					newIntent.putExtra("name", recordName);
					startActivity(newIntent);
					finish();
				}
			} else {
				// 取消授权
				Toast.makeText(this, "拒绝该权限将无法使用该功能", Toast.LENGTH_SHORT).show();
			}
			break;
		// Code 2 is the single RECORD_AUDIO request. Granting it launches the board with the name,
		// description and subject held in fields since create was pressed.
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent newIntent = new Intent(MicroCreateActivity.this, RecordBoardActivity.class);
				newIntent.putExtra("type", pageType);
				newIntent.putExtra("isNote", isNote);
				newIntent.putExtra("info", recordInfo);
				newIntent.putExtra("path", "");
				newIntent.putExtra("course", courseName);
				newIntent.putExtra("name", recordName);
				startActivity(newIntent);
				finish();
			} else {
				// 取消授权
				Toast.makeText(this, "拒绝该权限将无法使用该功能", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	// 接收页面规格和科目选择的返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {//收到返回值之后会调用onActivityResult（）
		super.onActivityResult(requestCode, resultCode, data);

		// 处理
		if (resultCode == RESULT_OK && requestCode == pageRequestCode) {//resultcode是接收的返回值
			// Only RESULT_OK replies reach here, so a cancelled chooser leaves pageType unchanged.
			// A reply without "type" falls back to 50. A code outside the four cases is still
			// stored but leaves the label as it was.
			pageType = data.getIntExtra("type", 50);
			switch (pageType) {
			case 50:
				pageText.setText("A5(竖)");
				break;
			case 51:
				pageText.setText("A5(横)");
				break;
			case 60:
				pageText.setText("16:9(竖)");
				break;
			case 61:
				pageText.setText("16:9(横)");
				break;
			}
		}
		if (resultCode == RESULT_OK && requestCode == typeRequestCode) { //resultcode是接收的返回值
			// getStringExtra yields null when the chooser had no selection, and the create click
			// treats that as no subject.
			courseName = data.getStringExtra("course");
			typeText.setText(courseName);
		}
	}

	/**
	 * Fetches the subject list off the UI thread, then applies the first entry as the default
	 * subject on the UI thread. It runs once from onCreate, and its response replaces whatever
	 * courseName holds when it arrives.
	 */
	private class CourseLoadTask extends AsyncTask<Integer, Void, String> {
		@Override
		protected String doInBackground(Integer... params) {
			return requestCourses(params);
		}

		@Override
		protected void onPostExecute(String s) {
			handleResponse(s);
		}

		protected String requestCourses(Integer... params) {

			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("userId", userId + "");
			paramMap.put("token", token);

			// Sends the user id as a decimal string plus the stored token, and hands the raw
			// result to onPostExecute.
			String result = HttpUtils.request("/getCourseForMyMicroClass.html", paramMap);
			return result;
		}

		protected void handleResponse(String json) {
			try {
				// A result that is not JSON, or one lacking "status" or "info", lands in the catch
				// and is only logged, so the current subject stays.
				JSONObject jsonObject = new JSONObject(json);
				String total = jsonObject.getString("status");
				Log.d("jsonprojectparent", jsonObject.toString());
				// Status "0" is accepted and ignored. Only "200" with a non-empty "info" array
				// changes the subject, taking entry 0.
				if (total.equals("0")) {
				} else if (total.equals("200")) {
					JSONArray jsonArray = jsonObject.getJSONArray("info");
					if (jsonArray.length() > 0) {
						Category course = Category.fromJson(jsonArray.getJSONObject(0));
						courseName = course.getName();
						typeText.setText(courseName);
					}
				}
			} catch (Exception e) {
				Log.d("eeeeee", e.toString());
			}
			super.onPostExecute(json);
		}
	}
}
