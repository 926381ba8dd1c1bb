// Stand-in for the EaseMob chat SDK's com.easemob.chat.TextMessageBody: the text of a text message.
package com.easemob.chat;

public class TextMessageBody extends MessageBody {
	private String message;

	public TextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
