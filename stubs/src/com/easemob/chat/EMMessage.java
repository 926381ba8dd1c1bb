// Stand-in for the EaseMob chat SDK's com.easemob.chat.EMMessage: one chat message held in memory.
package com.easemob.chat;

import java.util.UUID;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one message in memory under a random UUID id and its creation time; a Parcel carries its
 * fields and only a text or command body.
 */
public class EMMessage implements Parcelable {
	public enum Type {
		/**
		 * This stub has only text and command messages; the EaseMob SDK also has image, voice,
		 * video, location and file types.
		 */
		TXT, CMD
	}

	public enum ChatType {
		Chat, GroupChat
	}

	public boolean isAcked;

	private Type type;
	private ChatType chatType = ChatType.Chat;
	private String from;
	private String to;
	private String msgId;
	private long msgTime;
	private MessageBody body;

	EMMessage(Type type) {
		this.type = type;
		this.msgId = UUID.randomUUID().toString();
		this.msgTime = System.currentTimeMillis();
	}

	/** A message from the logged-in user; setReceipt names the peer. */
	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.from = EMChatManager.getInstance().getCurrentUser();
		return message;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public Type getType() {
		return type;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public String getFrom() {
		return from;
	}

	void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public String getMsgId() {
		return msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	@Override
	public String toString() {
		String text = body instanceof TextMessageBody ? ((TextMessageBody) body).getMessage()
				: body instanceof CmdMessageBody ? ((CmdMessageBody) body).action : "";
		return "msg{from:" + from + ", to:" + to + ", type:" + type + ", body:" + text + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type.name());
		dest.writeString(chatType.name());
		dest.writeString(from);
		dest.writeString(to);
		dest.writeString(msgId);
		dest.writeLong(msgTime);
		dest.writeInt(isAcked ? 1 : 0);
		if (body instanceof TextMessageBody) {
			dest.writeString(((TextMessageBody) body).getMessage());
		} else if (body instanceof CmdMessageBody) {
			dest.writeString(((CmdMessageBody) body).action);
		} else {
			dest.writeString(null);
		}
	}

	public static final Parcelable.Creator<EMMessage> CREATOR = new Parcelable.Creator<EMMessage>() {
		@Override
		public EMMessage createFromParcel(Parcel in) {
			EMMessage message = new EMMessage(Type.valueOf(in.readString()));
			message.chatType = ChatType.valueOf(in.readString());
			message.from = in.readString();
			message.to = in.readString();
			message.msgId = in.readString();
			message.msgTime = in.readLong();
			message.isAcked = in.readInt() == 1;
			String content = in.readString();
			if (content != null) {
				message.body = message.type == Type.CMD ? new CmdMessageBody(content) : new TextMessageBody(content);
			}
			return message;
		}

		@Override
		public EMMessage[] newArray(int size) {
			return new EMMessage[size];
		}
	};
}
