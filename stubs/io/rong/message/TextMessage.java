package io.rong.message;

import io.rong.imlib.RongIMClient;

/** Stand-in for the Rong IM text message (IM service, a plain stand-in). */
public class TextMessage extends RongIMClient.MessageContent {
	private final String content;

	private TextMessage(String content) {
		this.content = content;
	}

	public static TextMessage obtain(String text) {
		return new TextMessage(text);
	}

	public String getContent() {
		return content;
	}
}
