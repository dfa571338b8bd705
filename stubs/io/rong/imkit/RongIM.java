package io.rong.imkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Rong IM kit (IM service, a plain stand-in: no IM server exists here). connect
 * accepts any non-empty token; sent messages are kept in the outbox; messages that reach the device
 * (receive, called by whoever plays the IM server) are kept unread until their chat is opened.
 */
public class RongIM {
	private static final String TAG = "RongIM";
	private static RongIM instance;

	/** What sendMessage was given, in order. */
	public final List<Sent> outbox = new ArrayList<Sent>();
	private final List<RongIMClient.Message> unread = new ArrayList<RongIMClient.Message>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private RongIMClient.OnReceiveMessageListener receiveListener;
	private String connectedUser;

	public static class Sent {
		public final int id;
		public final String targetId;
		public final RongIMClient.MessageContent content;

		Sent(int id, String targetId, RongIMClient.MessageContent content) {
			this.id = id;
			this.targetId = targetId;
			this.content = content;
		}
	}

	public static void init(Context context) {
		instance = new RongIM();
	}

	public static RongIM getInstance() {
		return instance;
	}

	/** The token stands for the user here: a non-empty one connects. */
	public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
		instance.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (token == null || token.length() == 0) {
					callback.onError(RongIMClient.Callback.ErrorCode.TOKEN_INCORRECT);
				} else {
					instance.connectedUser = token;
					callback.onSuccess(token);
				}
			}
		});
	}

	public void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
		receiveListener = listener;
	}

	/**
	 * No chat screen opens here, whereas the real kit starts its conversation activity; this only
	 * logs and drops the target's unread messages.
	 */
	public void startPrivateChat(Context context, String targetUserId, String title) {
		Log.i(TAG, "startPrivateChat " + targetUserId + " " + title);
		for (int i = unread.size() - 1; i >= 0; i--) {
			if (unread.get(i).getSenderUserId().equals(targetUserId)) {
				unread.remove(i);
			}
		}
	}

	public void sendMessage(RongIMClient.ConversationType type, final String targetId,
			RongIMClient.MessageContent content, final RongIMClient.SendMessageCallback callback) {
		final int id = outbox.size() + 1;
		final boolean connected = connectedUser != null;
		if (connected) {
			outbox.add(new Sent(id, targetId, content));
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					callback.onSuccess(id);
				} else {
					callback.onError(id, RongIMClient.Callback.ErrorCode.NOT_CONNECTED);
				}
			}
		});
	}

	/** A message from another user reaches this device. */
	public void receive(String senderUserId, RongIMClient.MessageContent content) {
		RongIMClient.Message message = new RongIMClient.Message(senderUserId, content);
		unread.add(message);
		if (receiveListener != null) {
			receiveListener.onReceived(message);
		}
	}

	public int getTotalUnreadCount() {
		return unread.size();
	}
}
