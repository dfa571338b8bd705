package io.rong.imlib;

/**
 * Stand-in for the Rong IM client's types (IM service, a plain stand-in; see io.rong.imkit.RongIM).
 */
public class RongIMClient {

	public enum ConversationType {
		PRIVATE
	}

	/** The body of a message. */
	public static abstract class MessageContent {
	}

	/** A message that reached this device. */
	public static class Message {
		private final String senderUserId;
		private final MessageContent content;

		public Message(String senderUserId, MessageContent content) {
			this.senderUserId = senderUserId;
			this.content = content;
		}

		public String getSenderUserId() {
			return senderUserId;
		}

		public MessageContent getContent() {
			return content;
		}
	}

	/** Base of the callbacks; its ErrorCode is what they report. */
	public static abstract class Callback {
		/**
		 * Only two codes exist here, each with text of this stub's own, whereas the real ErrorCode
		 * has many more, each carrying a numeric value.
		 */
		public enum ErrorCode {
			TOKEN_INCORRECT("the token is empty"),
			NOT_CONNECTED("not connected");

			private final String message;

			ErrorCode(String message) {
				this.message = message;
			}

			public String getMessage() {
				return message;
			}
		}
	}

	public static abstract class ConnectCallback extends Callback {
		public abstract void onSuccess(String userId);

		public abstract void onError(ErrorCode errorCode);
	}

	public static abstract class SendMessageCallback extends Callback {
		public abstract void onSuccess(int messageId);

		public abstract void onError(int messageId, ErrorCode errorCode);

		public abstract void onProgress(int messageId, int percent);
	}

	/** Told of every message that reaches this device. */
	public interface OnReceiveMessageListener {
		void onReceived(Message message);
	}
}
