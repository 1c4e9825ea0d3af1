package com.gartebex.parent.jtjy_app_parent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Passes the body of messages from one fixed sender to the static callback, then aborts the
 * broadcast. Aborting only takes effect for ordered broadcasts.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {
	public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	public interface SmsCallback{
		void onMessage(String data);
	}

	/**
	 * Static, so a callback set through any instance applies to every instance of the receiver.
	 */
	private static SmsCallback callback;
	@Override
	public void onReceive(Context context, Intent intent) {
		Object[] pdus;
		String sender;
		String content;
		long timestamp;
		Date date;
		if(intent.getAction().equals(ACTION_SMS_RECEIVED)){
			Bundle bundle = intent.getExtras();
			pdus = (Object[]) bundle.get("pdus");
			// Each PDU is handled separately, so a multipart message calls the callback once per
			// part.
			for (Object p : pdus) {
				SmsMessage mess = SmsMessage.createFromPdu((byte[]) p);// 拿到短信内容
				sender = mess.getDisplayOriginatingAddress();
				content = mess.getDisplayMessageBody();
				timestamp = mess.getTimestampMillis();
				date = new Date(timestamp);
				SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				dateFormater.format(date);
				if ("10690000000000".equals(sender)) {// 来自指定电话号码的短信
											// 会被阻截

					callback.onMessage(content);
					abortBroadcast();

				}

			}
		}
	}

	public void setCallback(SmsCallback callback) {
		SMSBroadcastReceiver.callback = callback;
	}
}
