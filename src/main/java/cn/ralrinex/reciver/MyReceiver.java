/*
 * Handles JPush broadcasts. A custom message carries a JSON payload, and notifyCustomMessage turns
 * it into a system notification whose sound and vibration follow the user's preferences. Tapping
 * that notification, or opening a JPush notification, leads to ShowNotifyMessageActivity with the
 * message data as extras.
 */
package cn.ralrinex.reciver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.ralrinex.R;
import cn.ralrinex.ShowNotifyMessageActivity;
import cn.ralrinex.app.AppApplication;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.SharedPreferencesHelper;
import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Any other JPush action is ignored.
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			LogHelper
					.e(TAG,
							"[MyReceiver] 接收到推送下来的自定义消息: "
									+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
			notifyCustomMessage(context, bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			LogHelper.e(TAG, "--------进来了: "
					+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
			Intent it = new Intent(context, ShowNotifyMessageActivity.class);
			it.putExtras(bundle);
			// 必须，要不闪退
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			// A receiver's context is not an activity, so the activity can only be started with
			// FLAG_ACTIVITY_NEW_TASK, which is why the flags above are set.
			context.startActivity(it);
		}
	}

	@SuppressWarnings("deprecation")
	private void notifyCustomMessage(Context context, Bundle bundle) {
		try {
			// EXTRA_MESSAGE must be a JSON object with title, notifyContent, url, needUserId and
			// Num. Malformed text or a missing key throws and is caught below, so no notification
			// is shown.
			JSONObject info = new JSONObject(bundle
					.getString(JPushInterface.EXTRA_MESSAGE));
			LogHelper.e(TAG, "2------[MyReceiver] 接收到推送下来的自定义消息: "
							+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
			// 系统通知
			NotificationManager nm;
			nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification.Builder(context)
					.setSmallIcon(R.drawable.app)
					.setContentTitle(info.getString("title"))
					.setContentText(info.getString("notifyContent"))
					.setWhen(System.currentTimeMillis()).build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// 设置default是要震动和有声音
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			// When a preference is off, sound or vibrate is cleared so nothing is played or felt
			// for it.
			if (getSharedPerefrenceBoolean("sound")) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = null;
			}
			if (getSharedPerefrenceBoolean("shock")) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			} else {
				notification.vibrate = null;
			}
			// 启动另一个新的Activity
			Intent intents = new Intent(context,
					ShowNotifyMessageActivity.class);

			// 设置参数
			Bundle data = new Bundle();
			data.putString("title", info.getString("title"));
			data.putString("url", info.getString("url"));
			data.putBoolean("needUserId", info.getBoolean("needUserId"));
			intents.putExtras(data);

			// 必须，要不闪退
			intents.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);

			// Num serves as both the request code and the notification id. Messages with Num 1 and
			// 2 show as two entries, while a second message with Num 1 replaces the first, and
			// FLAG_UPDATE_CURRENT puts the new title and url into the existing PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, info.getInt("Num"),
					intents, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = pendingIntent;

			// 显示，id是你取得标示码
			nm.notify(info.getInt("Num"), notification);

		} catch (Exception e) {
			LogHelper.e("JPush", "jpush----" + e.getMessage());
		}
	}

	/**
	 * Reads a boolean setting by key through SharedPreferencesHelper; it is shared by the sound
	 * and shock checks.
	 */
	public boolean getSharedPerefrenceBoolean(final String keyType) {
		return SharedPreferencesHelper.getBoolean(AppApplication.getInstance(),
				0, keyType);
	}
}
