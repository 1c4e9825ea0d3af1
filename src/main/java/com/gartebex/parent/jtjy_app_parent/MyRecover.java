/*
 * Receives JPush broadcasts and acts on each by its action. Registration and custom-message
 * broadcasts are only logged. A received notification has its title, alert text and extras logged.
 * For an opened notification, the extras are read as JSON and their messageType opens one of five
 * screens; any other type opens nothing.
 */
package com.gartebex.parent.jtjy_app_parent;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

/**
 * 自定义接收器，处理极光推送的广播
 */
public class MyRecover extends BroadcastReceiver {
	private static final String logTag = "Myrecover";
	private NotificationManager notificationManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Fetched on the first broadcast this instance handles, then kept in the field for later
		// calls on the same instance.
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		Bundle bundle = intent.getExtras();
		Log.d(logTag, "onReceive - " + intent.getAction() + ", extras: ");

		// Each action is compared with the constant first, so a broadcast with a null action
		// reaches the final log branch instead of throwing.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			Log.d(logTag, "JPush用户注册成功");
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			Log.d(logTag, "接受到推送下来的自定义消息");
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			Log.d(logTag, "接受到推送下来的通知");
			logNotificationDetails(context, bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			Log.d(logTag, "用户点击打开了通知");
			handleNotificationOpened(context, bundle);
		} else {
			Log.d(logTag, "Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * Any value missing from the bundle is logged as null.
	 */
	private void logNotificationDetails(Context context, Bundle bundle) {
		String notificationTitle = bundle
				.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
		String content = bundle.getString(JPushInterface.EXTRA_ALERT);
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		Log.d(logTag, " title : " + notificationTitle);
		Log.d(logTag, "message : " + content);
		Log.d(logTag, "extras : " + extras);

	}

	/**
	 * 解析推送过来通知打开后所携带的附加字段extras
	 */
	private void handleNotificationOpened(Context context, Bundle bundle) {
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		//解析JSon数据中的消息类型
		String jsonType;
		JSONObject jsonObject;
		// If the extras are not JSON, or have no messageType string, a warning is logged and
		// handling ends without opening a screen.
		try {
			jsonObject = new JSONObject(extras);
			jsonType = jsonObject.getString("messageType");
		} catch (Exception e) {
			Log.w(logTag, "Unexpected: extras is not a valid json", e);
			return;
		}
		if ("班级通知".equals(jsonType)){
			Intent main = new Intent(context, New_class_reportActivity.class);
			// The receiver's context is not an Activity, and Android rejects starting an activity
			// from such a context unless this new-task flag is set.
			main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(main);
			Log.d(logTag, "班级通知");
		}
		else if ("学校公告".equals(jsonType)){
			Intent main = new Intent(context, New_school_announceActivity.class);
			main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(main);
			Log.d(logTag, "学校公告");
		}
		else if ("作业通知".equals(jsonType)){
			Intent main = new Intent(context, New_home_reportActivity.class);
			main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(main);
			Log.d(logTag, "作业通知");
		}
		else if ("成绩报告".equals(jsonType)){
			Intent main = new Intent(context, PersonScoreReportActivity.class);
			main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(main);
			Log.d(logTag, "成绩报告");
		}
		else if ("在校评价".equals(jsonType)){
			Log.d(logTag, "在校评价");
			Intent main = new Intent(context, New_school_evaluateActivity.class);
			main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(main);
		}
	}
}
