// Stand-in for the EaseMob chat SDK's com.easemob.chat.EMChatManager: a small in-memory chat. It
// logs in, keeps conversations and their messages in memory, counts unread messages and
// sends the new-message broadcast for messages that arrive (receiveTextMessage).
package com.easemob.chat;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import android.content.Context;
import android.content.Intent;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;

public class EMChatManager {
	private static final EMChatManager INSTANCE = new EMChatManager();

	private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
	private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
	private String currentUser;
	private boolean connected;

	public static EMChatManager getInstance() {
		return INSTANCE;
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg";
	}

	public String getAckMessageBroadcastAction() {
		return "easemob.ackmsg";
	}

	public String getCmdMessageBroadcastAction() {
		return "easemob.cmdmsg";
	}

	public void addConnectionListener(EMConnectionListener listener) {
		connectionListeners.add(listener);
	}

	/**
	 * Logs in on a thread of its own, as the callers expect (their onSuccess prepares a Looper).
	 * A user name and a password are needed.
	 */
	public void login(final String userName, final String password, final EMCallBack callback) {
		new Thread() {
			@Override
			public void run() {
				if (userName == null || userName.length() == 0 || password == null || password.length() == 0) {
					callback.onError(-1, "用户名或密码为空");
					return;
				}
				currentUser = userName;
				connected = true;
				for (EMConnectionListener listener : new ArrayList<EMConnectionListener>(connectionListeners)) {
					listener.onConnected();
				}
				callback.onSuccess();
			}
		}.start();
	}

	public boolean isConnected() {
		return connected;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	/** Conversations live only in memory here, so there is nothing to load. */
	public void loadAllConversations() {
	}

	public Hashtable<String, EMConversation> getAllConversations() {
		return conversations;
	}

	/** The conversation with this peer, created empty when there is none yet. */
	public EMConversation getConversation(String userName) {
		EMConversation conversation = conversations.get(userName);
		if (conversation == null) {
			conversation = new EMConversation(userName);
			conversations.put(userName, conversation);
		}
		return conversation;
	}

	public boolean deleteConversation(String userName, boolean isGroup) {
		return conversations.remove(userName) != null;
	}

	public EMMessage getMessage(String msgId) {
		for (EMConversation conversation : conversations.values()) {
			EMMessage message = conversation.getMessage(msgId);
			if (message != null) {
				return message;
			}
		}
		return null;
	}

	public int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : conversations.values()) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	/**
	 * Appends the message to the conversation with its receiver (once, if the caller already
	 * added it); there is no server to pass it on to.
	 */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		if (!connected) {
			callback.onError(-1, "未登录聊天服务器");
			return;
		}
		getConversation(message.getTo()).addMessage(message);
		callback.onSuccess();
	}

	/**
	 * A text message arriving from a peer: it is added to the conversation with that peer as
	 * unread, and the new-message broadcast goes out as an ordered broadcast (receivers abort it)
	 * with the extras "msgid" and "from".
	 */
	public EMMessage receiveTextMessage(Context context, String from, String text) {
		EMMessage message = new EMMessage(EMMessage.Type.TXT);
		message.setFrom(from);
		message.setReceipt(currentUser);
		message.addBody(new TextMessageBody(text));
		getConversation(from).addUnreadMessage(message);
		Intent intent = new Intent(getNewMessageBroadcastAction());
		intent.putExtra("msgid", message.getMsgId());
		intent.putExtra("from", from);
		context.sendOrderedBroadcast(intent, null);
		return message;
	}
}
