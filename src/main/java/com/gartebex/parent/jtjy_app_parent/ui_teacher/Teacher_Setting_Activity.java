/*
 * Runs the teacher's settings screen. It reads two notification switches from the private "news"
 * preferences and writes one back whenever the upload or download box changes. It shows the cache
 * size from CacheHelper and refreshes it after clearing, opens the about screen, and starts a
 * logout. Logout sends the request on a background thread and passes the parsed reply to a Handler
 * made on the calling thread. That Handler closes the progress dialog and, on success, clears
 * isLogin and opens the login screen. onDestroy sets destroyed and drops queued messages, so a
 * late reply does not touch the finished screen.
 */
package com.gartebex.parent.jtjy_app_parent.ui_teacher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartebex.parent.jtjy_app_parent.AboutUsActivity;
import com.gartebex.parent.jtjy_app_parent.LoginActivity;
import com.gartebex.parent.jtjy_app_parent.MyTool.CacheHelper;
import com.gartebex.parent.jtjy_app_parent.MyTool.AppConstants;
import com.gartebex.parent.jtjy_app_parent.R;
import com.gartebex.parent.jtjy_app_parent.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Teacher_Setting_Activity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{

	// 是否提醒下载
	private boolean downloadEnabled;
	/**
	 * These two are never read from preferences, so they keep the default false and their boxes
	 * always start unchecked; onCheckedChanged has no case for them, so toggling them is not
	 * stored.
	 */
	private boolean remindVel;
	private boolean remindMove;
	// 是否提醒上传
	private boolean uploadEnabled;

	private CheckBox remindDownloadCheck;
	private CheckBox remindUploadCheck;
	private CheckBox remindMoveCheck;
	private CheckBox remindVelCheck;

	// 清理缓存部分
	private LinearLayout cleanLayout;
	private TextView cacheSizeText;
	private LinearLayout aboutUsLayout;
	private ProgressDialog progressDialog;
	private Handler handler;
	/**
	 * Set in onDestroy and read in handleMessage, both on the main thread.
	 */
	private boolean destroyed;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		destroyed = true;
		if (handler != null)
		{
			// Drops only messages already queued; a reply the worker sends after this still
			// arrives, which is why handleMessage also checks destroyed.
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_setting);
		// One dialog is made here and reused by every logout; blocking outside taps keeps it up
		// while the request runs.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("正在加载,请稍后...");
		// Must run before initViews, which copies the loaded values into the boxes.
		loadSettings();
		initViews();

	}

	private void loadSettings()
	{
		SharedPreferences preferences = getSharedPreferences("news", Context.MODE_PRIVATE);
		// Missing keys default to true, so on first launch both switches show as on.
		uploadEnabled = preferences.getBoolean("upload", true);
		downloadEnabled = preferences.getBoolean("download", true);
	}

	private void initViews()
	{
		findViewById(R.id.go_back).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		// 下载设置
		remindDownloadCheck = (CheckBox) findViewById(R.id.remind_download);
		remindMoveCheck = (CheckBox) findViewById(R.id.remind_move);
		// 上传设置
		remindUploadCheck = (CheckBox) findViewById(R.id.remind_upload);
		remindVelCheck = (CheckBox) findViewById(R.id.remind_vel);

		cleanLayout = (LinearLayout) findViewById(R.id.clean_ll);
		cleanLayout.setOnClickListener(this);
		cacheSizeText = (TextView) findViewById(R.id.clean_text);

		aboutUsLayout = (LinearLayout) findViewById(R.id.about_us);// 关于我们
		aboutUsLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				Intent intent = new Intent(Teacher_Setting_Activity.this, AboutUsActivity.class);
				startActivity(intent);
			}
		});

		updateCacheSize();

		// Listeners are attached before setChecked, so each setChecked that changes a box fires
		// onCheckedChanged; for upload and download this writes the just-loaded value back
		// unchanged.
		remindVelCheck.setOnCheckedChangeListener(this);
		remindUploadCheck.setOnCheckedChangeListener(this);
		remindDownloadCheck.setOnCheckedChangeListener(this);
		remindMoveCheck.setOnCheckedChangeListener(this);
		remindMoveCheck.setChecked(remindMove);
		remindVelCheck.setChecked(remindVel);
		remindUploadCheck.setChecked(uploadEnabled);
		remindDownloadCheck.setChecked(downloadEnabled);
	}

	/**
	 * 更新缓存大小
	 */
	public void updateCacheSize()
	{

		try
		{
			// Any exception from reading the size shows a toast and leaves the previous label text
			// in place.
			cacheSizeText.setText(CacheHelper.getCacheSize(this));
		}
		catch (Exception e)
		{
			Toast.makeText(this, "获取缓存大小异常", Toast.LENGTH_SHORT).show();
		}

	}

	@Override public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.go_back:
				finish();
				break;
			case R.id.cancel:
				logout();
				break;
			case R.id.clean_ll:
				CacheHelper.clearCache(this);
				// Re-reading after the clear makes the label show what remains.
				updateCacheSize();
				break;
		}
	}

	public void saveSetting(String key, Boolean falge)
	{
		SharedPreferences preferences = getSharedPreferences("news", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(key, falge);
		// commit writes synchronously before returning, so the value is stored once this method
		// ends.
		editor.commit();
	}

	@Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
	{
		// Only the upload and download boxes are stored, under the same keys that loadSettings
		// reads.
		switch (compoundButton.getId())
		{
			case R.id.remind_upload:
				if (isChecked)
				{
					saveSetting("upload", Boolean.valueOf(true));
				}
				else
				{
					saveSetting("upload", Boolean.valueOf(false));
				}
				break;
			case R.id.remind_download:
				if (isChecked)
				{
					saveSetting("download", Boolean.valueOf(true));
				}
				else
				{
					saveSetting("download", Boolean.valueOf(false));
				}
				break;
		}
	}

	public void saveSetting(String key, boolean falge)
	{
		SharedPreferences preferences = getSharedPreferences("news", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(key, falge);
		editor.commit();
	}

	public void logout()
	{
		progressDialog.show();

		// The no-argument Handler binds to the looper of the thread calling logout, which is the
		// main thread when reached from onClick, so handleMessage may touch views. Each call
		// replaces this field, and the worker reads the field at the moment it sends.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				if (destroyed)
				{
					// The screen is gone, so neither the dialog nor the login screen is touched, but
					// a logout the server accepted still ends the stored session.
					if (msg.what == AppConstants.activeFlag)
					{
						saveSetting("isLogin", false);
					}
					return;
				}
				// Dismissed before the flag checks, so the dialog closes for every message that
				// reaches here.
				progressDialog.dismiss();
				if (msg.what == AppConstants.inactiveFlag)
				{
					// obj is either the server's info text or the fixed network-error text from
					// the catch below.
					Toast.makeText(Teacher_Setting_Activity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				}
				else if (msg.what == AppConstants.activeFlag)
				{
					Intent intent = new Intent(Teacher_Setting_Activity.this, LoginActivity.class);
					// isLogin is cleared before the login screen starts; this activity is not
					// finished here.
					saveSetting("isLogin", false);
					startActivity(intent);
				}
			}
		};
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				super.run();
				SharedPreferences preferences = getSharedPreferences("news", Context.MODE_PRIVATE);
				// When nothing is stored, the request is sent with userId 0 and an empty token.
				int userId = preferences.getInt("userId", 0);
				String token = preferences.getString("token", "");
				Map<String, String> params = new HashMap<>();
				params.put("token", token);
				params.put("userId", userId + "");
				String jsonStr = HttpUtils.request("/userOutLogin.html", params);
				Log.d("json,login", jsonStr + "--" + userId);
				// An empty reply skips JSON parsing entirely.
				if (!jsonStr.equals(""))
				{
					try
					{
						JSONObject jsonObject = new JSONObject(jsonStr);
						// A non-string status throws here; the catch below reports the failure
						// to the handler.
						String status = (String) jsonObject.get("status");
						Message message = new Message();
						// Both branches forward the server's info text; only the flag differs, and
						// it decides whether handleMessage shows a toast or logs out.
						if (status.equals(AppConstants.successCode))
						{// success
							message.what = AppConstants.activeFlag;
							message.obj = jsonObject.getString("info");
							handler.sendMessage(message);
						}
						else
						{
							message.what = AppConstants.inactiveFlag;
							message.obj = jsonObject.getString("info");
							handler.sendMessage(message);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Message message = new Message();
						message.what = AppConstants.inactiveFlag;
						message.obj = "网络异常！";
						handler.sendMessage(message);
					}
				}
				else
				{
					// Sends what 1 with no obj; handleMessage still dismisses the dialog and then
					// acts only if 1 equals one of the two flags.
					handler.sendEmptyMessage(1);
				}
			}
		};
		thread.start();
	}
}
