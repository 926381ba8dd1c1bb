// Stand-in for the EaseMob chat SDK's com.easemob.chat.EMChatManager: a small in-memory chat. It
// logs in and out, keeps each chat user's conversations and their messages in memory, hands a
// sent message on to its receiver's conversations, counts unread messages and sends the
// new-message broadcast for messages that arrive for the user logged in.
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

	/** Each chat user's conversations, by peer; "" holds those of no user (logged out). */
	private final Hashtable<String, Hashtable<String, EMConversation>> userConversations = new Hashtable<String, Hashtable<String, EMConversation>>();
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

	public void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	/**
	 * Logs in on a thread of its own, as the callers expect (their onSuccess runs its screen work
	 * through runOnUiThread).
	 * A user name and a password are needed. The user is taken at once, so that what is counted
	 * before the thread is done is this user's.
	 */
	public void login(final String userName, final String password, final EMCallBack callback) {
		final boolean given = userName != null && userName.length() > 0 && password != null && password.length() > 0;
		if (given) {
			currentUser = userName;
		}
		new Thread() {
			@Override
			public void run() {
				if (!given) {
					callback.onError(-1, "用户名或密码为空");
					return;
				}
				connected = true;
				for (EMConnectionListener listener : new ArrayList<EMConnectionListener>(connectionListeners)) {
					listener.onConnected();
				}
				callback.onSuccess();
			}
		}.start();
	}

	/** Ends the session: not connected, no current user. Each user's conversations stay. */
	public void logout() {
		connected = false;
		currentUser = null;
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

	/** The current user's conversations. */
	public Hashtable<String, EMConversation> getAllConversations() {
		return conversationsOf(currentUser);
	}

	private Hashtable<String, EMConversation> conversationsOf(String user) {
		String key = user == null ? "" : user;
		Hashtable<String, EMConversation> conversations = userConversations.get(key);
		if (conversations == null) {
			conversations = new Hashtable<String, EMConversation>();
			userConversations.put(key, conversations);
		}
		return conversations;
	}

	/** The current user's conversation with this peer, created empty when there is none yet. */
	public EMConversation getConversation(String userName) {
		return conversationOf(currentUser, userName);
	}

	private EMConversation conversationOf(String user, String peer) {
		Hashtable<String, EMConversation> conversations = conversationsOf(user);
		EMConversation conversation = conversations.get(peer);
		if (conversation == null) {
			conversation = new EMConversation(peer);
			conversations.put(peer, conversation);
		}
		return conversation;
	}

	public boolean deleteConversation(String userName, boolean isGroup) {
		return getAllConversations().remove(userName) != null;
	}

	public EMMessage getMessage(String msgId) {
		for (EMConversation conversation : getAllConversations().values()) {
			EMMessage message = conversation.getMessage(msgId);
			if (message != null) {
				return message;
			}
		}
		return null;
	}

	public int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : getAllConversations().values()) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	/**
	 * Appends the message to the conversation with its receiver (once, if the caller already
	 * added it), and a one-to-one message, unread, to the receiver's conversation with the
	 * sender, with the new-message broadcast when the receiver is the user logged in.
	 */
	public void sendMessage(EMMessage message, EMCallBack callback) {
		if (!connected) {
			callback.onError(-1, "未登录聊天服务器");
			return;
		}
		getConversation(message.getTo()).addMessage(message);
		if (message.getChatType() == EMMessage.ChatType.Chat) {
			conversationOf(message.getTo(), message.getFrom()).addUnreadMessage(message);
			if (message.getTo().equals(currentUser)) {
				try {
					broadcastNewMessage((Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null), message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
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
		broadcastNewMessage(context, message);
		return message;
	}

	private void broadcastNewMessage(Context context, EMMessage message) {
		Intent intent = new Intent(getNewMessageBroadcastAction());
		intent.putExtra("msgid", message.getMsgId());
		intent.putExtra("from", message.getFrom());
		context.sendOrderedBroadcast(intent, null);
	}
}
