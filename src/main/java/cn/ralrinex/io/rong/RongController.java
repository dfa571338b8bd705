/*
 * Wraps the RongIM chat client in static calls for connecting with a token, opening a private
 * chat, sending a private message and reading the unread count. init must run first: it stores the
 * context used for error toasts and creates the Handler that callPrivateChat posts to.
 */
package cn.ralrinex.io.rong;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import cn.ralrinex.MainActivity;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.ToastHandler;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

public class RongController {
	/**
	 * Used only by showToast; it stays null until init has run.
	 */
	private static Context mContext;
	private static Handler mHandler;

	public static void init(Context context) {
		RongController.mContext = context;
		// new Handler() binds to the looper of the calling thread, so init must be called from a
		// thread that has one, such as the main thread.
		RongController.mHandler = new Handler();
	}

	public static void connectRongServer(final Activity activity, String token) {
		try {
			// 连接融云服务器.
			RongIM.connect(token, new RongIMClient.ConnectCallback() {

				@Override
				public void onSuccess(String userId) {
					// Only a successful connection leaves the calling activity: MainActivity is
					// started and the caller is finished, so it is not left on the back stack.
					CallBackAction.callActivity(activity, MainActivity.class);
					activity.finish();
				}

				@Override
				public void onError(ErrorCode errorCode) {
					// On failure the system message service is stopped, so it stops polling while
					// the user is not connected.
					CallBackAction.stopService(activity,
							MainActivity.ACTION_SYSTEM_MESSAGE_SERVICE);
					showToast("网络繁忙！连接失败");
					LogHelper.e("Connect:",
							"Login failed." + errorCode.getMessage());
				}
			});
		} catch (Exception e) {
			LogHelper.e("---------RongController", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 启动单聊.
	 */
	public static void callPrivateChat(final Activity activity,
			final String userId, final String title) {
		if (RongIM.getInstance() != null) {
			// The chat is opened from a task posted to mHandler, so it runs on the thread that
			// called init.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					RongIM.getInstance().startPrivateChat(activity, userId,
							title);
				}
			});
		}
	}

	/** 发送消息 **/
	public static void sendMessage(RongIMClient.MessageContent messageContent,
			String targetUserId) {
		// Sends as a private conversation; the callback only logs, and nothing is reported back to
		// the caller.
		RongIM.getInstance().sendMessage(RongIMClient.ConversationType.PRIVATE,
				targetUserId, messageContent, new RongIMClient.SendMessageCallback() {

					@Override
					public void onSuccess(int message_id) {
						LogHelper.e("Send:", "success: " + message_id);
					}

					@Override
					public void onError(int message_id, ErrorCode errorCode) {
						LogHelper.e("Send:", "error: " + message_id
								+ errorCode.getMessage());
					}

					@Override
					public void onProgress(int messageId, int percent) {
						LogHelper.e("Send:",
								"on progress: " + messageId + ", " + percent + "%");
					}
				});
	}
	
	/** 获取未读的消息条数 **/
	public static int getTotalUnReadMessage() {
		return RongIM.getInstance().getTotalUnreadCount();
	}

	private static void showToast(String msg) {
		ToastHandler.showViewToastText(mContext, msg);
	}
}
