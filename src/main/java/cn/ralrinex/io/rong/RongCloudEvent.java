/*
 * Turns incoming private messages from the RongIM client into system notifications. init registers
 * one listener that holds the given context. Each received message is checked against the
 * havePrivateChat preference and reduced to its text, or to a placeholder for non-text content. It
 * is then posted with sound and vibration chosen from the sound and shock preferences.
 */
package cn.ralrinex.io.rong;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.ralrinex.tool.SharedPreferencesHelper;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.message.TextMessage;

/**
 * 融云事件：收到私信时按设置（havePrivateChat、sound、shock）发出通知
 */
public class RongCloudEvent implements RongIMClient.OnReceiveMessageListener {

	private Context mContext;

	private RongCloudEvent(Context context) {
		this.mContext = context;
	}

	/**
	 * RongIM.getInstance() must return an instance at this point, since the listener is set on it
	 * directly.
	 */
	public static void init(Context context) {
		RongIM.getInstance().setOnReceiveMessageListener(new RongCloudEvent(context));
	}

	@Override
	public void onReceived(RongIMClient.Message message) {
		if (!getSharedPerefrenceBoolean("havePrivateChat")) {
			return;
		}
		String content = "[消息]";
		if (message.getContent() instanceof TextMessage) {
			content = ((TextMessage) message.getContent()).getContent();
		}
		// The sender id's hash serves as the notification id. A new message from the same sender
		// therefore replaces that sender's earlier notification, while different senders get
		// separate ones.
		showNotification("私信", content, message.getSenderUserId().hashCode());
	}

	@SuppressWarnings("deprecation")
	private void showNotification(String title, String content, int id) {
		NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification.Builder(mContext)
				.setSmallIcon(mContext.getApplicationInfo().icon)
				.setContentTitle(title).setContentText(content)
				.setWhen(System.currentTimeMillis()).build();
		// Auto-cancel removes the notification when it is tapped; lights are always added to the
		// defaults.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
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
		// 打开应用
		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(
				mContext.getPackageName());
		// Tapping opens the app's launch activity; all these notifications share request code 0.
		notification.contentIntent = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_IMMUTABLE);
		nm.notify(id, notification);
	}

	private boolean getSharedPerefrenceBoolean(String key) {
		return SharedPreferencesHelper.getBoolean(mContext, 0, key);
	}
}
