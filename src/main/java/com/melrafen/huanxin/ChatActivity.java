/*
 * Shows one Easemob chat conversation and sends text messages into it. onCreate reads the target
 * from the intent (a group id, or the MD5 of a user id), builds the avatar URL, opens the
 * conversation and registers a high-priority receiver for new-message broadcasts. refresh clears
 * the unread count, reloads all messages and scrolls to the end. It runs on resume, after a local
 * send, on send success, and when a matching message arrives while the screen is in front. The
 * static activityInstance and isInFront let other screens see which chat is open and visible.
 */
package com.melrafen.huanxin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 单聊 / 群聊界面：显示会话消息并发送文字消息
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The chatType value for a group; any other value is treated as a single chat.
	 */
	private static final int CHATTYPE_GROUP = 2;
	/**
	 * The open chat screen, read by MainActivity to decide whether a new message needs a
	 * notification. Null while no chat screen exists.
	 */
	public static ChatActivity activityInstance;

	/**
	 * Easemob conversation name: the group id, or the hashed user id for a single chat. It is also
	 * the receipt of every sent message.
	 */
	private String mToChatUsername;
	private int mChatType;
	private String mMyUsername;
	/**
	 * Null when the intent carries no avatar, which hides the avatar in every row.
	 */
	private String mAvatarUrl;
	private EMConversation mConversation;
	private ListView mListView;
	private EditText mEtContent;
	private MessageAdapter mAdapter;
	private NewMessageReceiver mReceiver;
	/**
	 * True between onResume and onPause; the receiver only takes messages while it is set.
	 */
	private boolean mInFront;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		changeSkin(findViewById(R.id.title));
		activityInstance = this;

		Intent intent = getIntent();
		// Defaults to 1 when the extra is absent, which takes the single-chat branch.
		mChatType = intent.getIntExtra("chatType", 1);
		if (mChatType == CHATTYPE_GROUP) {
			mToChatUsername = intent.getStringExtra("groupId");
		} else {
			// Chat accounts are named by the MD5 of the member GUID, as at chat login.
			mToChatUsername = AndroidTools.getMD5(intent.getStringExtra("userId").getBytes());
		}
		// Compared with each message's sender to tell the user's own messages from others'.
		mMyUsername = EMChatManager.getInstance().getCurrentUser();
		String avatar = intent.getStringExtra("AVATAR");
		if (!AndroidTools.checkIfNULL(avatar)) {
			// TYPE "0" is a club, whose pictures live under the club image path.
			mAvatarUrl = ("0".equals(intent.getStringExtra("TYPE")) ? Constant.CLUB_IMAGEURL : Constant.IMAGEURL) + avatar;
		}
		String userName = intent.getStringExtra("userName");
		((TextView) findViewById(R.id.tv_chat_title)).setText(AndroidTools.checkIfNULL(userName) ? "聊天" : userName);

		mListView = (ListView) findViewById(R.id.chat_list);
		mEtContent = (EditText) findViewById(R.id.et_chat_content);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_chat_send).setOnClickListener(this);

		// Keyed by the same name that sendText uses as the receipt, so sent messages land in this
		// conversation.
		mConversation = EMChatManager.getInstance().getConversation(mToChatUsername);
		mAdapter = new MessageAdapter();
		mListView.setAdapter(mAdapter);

		mReceiver = new NewMessageReceiver();
		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		// Above MainActivity's receiver (3), so a message of this chat is shown here and not
		// notified there.
		filter.setPriority(5);
		// Registered here and unregistered in onDestroy, so it stays registered while paused but
		// does nothing then, because mInFront is false.
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mInFront = true;
		// Reloads on every return to the front, which picks up messages that arrived while paused.
		refresh();
	}

	@Override
	protected void onPause() {
		mInFront = false;
		super.onPause();
	}

	public String getToChatUsername() {
		return mToChatUsername;
	}

	public boolean isInFront() {
		return mInFront;
	}

	private void refresh() {
		// Opening or refreshing the list marks the whole conversation as read.
		mConversation.resetUnreadMsgCount();
		mAdapter.setMessages(mConversation.getAllMessages());
		// Selects the last row so the newest message is visible.
		mListView.setSelection(mAdapter.getCount() - 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_chat_send:
			String content = mEtContent.getText().toString();
			// Whitespace-only input counts as empty and is not sent; otherwise the raw text,
			// spaces included, is sent.
			if (content.trim().length() == 0) {
				CroutonUtil.showCrouton(this, "输入不要为空!", 2);
			} else {
				sendText(content);
			}
			break;
		default:
			break;
		}
	}

	private void sendText(String content) {
		// Messages default to single chat; only the group type switches them to group chat.
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		if (mChatType == CHATTYPE_GROUP) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		message.addBody(new TextMessageBody(content));
		message.setReceipt(mToChatUsername);
		// The message is added locally and shown before the send, so it appears at once, and the
		// input is cleared at the same time.
		mConversation.addMessage(message);
		mEtContent.setText("");
		refresh();
		// Both callbacks hand their UI work to runOnUiThread, so views are touched only on the
		// main thread.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					public void run() {
						refresh();
					}
				});
			}

			@Override
			public void onError(int code, String error) {
				runOnUiThread(new Runnable() {
					public void run() {
						// On failure the message stays in the list; only a notice is shown.
						CroutonUtil.showCrouton(ChatActivity.this, "发送失败!", 3);
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		// Cleared only if it still points here, so a newer chat screen created before this one is
		// destroyed keeps its entry.
		if (activityInstance == this) {
			activityInstance = null;
		}
	}

	/**
	 * While the screen is in front, a new message of this chat is shown at once and goes no further.
	 */
	private class NewMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String from = intent.getStringExtra("from");
			// The full message is looked up by the msgid extra to learn its chat type.
			EMMessage message = EMChatManager.getInstance().getMessage(intent.getStringExtra("msgid"));
			// For a group message the chat is the recipient group; for a single chat it is the
			// sender.
			String chatName = message.getChatType() == EMMessage.ChatType.GroupChat ? message.getTo() : from;
			// Only a match while in front aborts the ordered broadcast, so lower-priority
			// receivers never see the message.
			if (mInFront && mToChatUsername.equals(chatName)) {
				abortBroadcast();
				refresh();
			}
		}
	}

	private class MessageAdapter extends BaseAdapter {
		private List<EMMessage> mMessages;
		/**
		 * Formats times as month-day and 24-hour clock; used only from getView on the UI thread.
		 */
		private SimpleDateFormat mFormatter = new SimpleDateFormat("MM-dd HH:mm");

		void setMessages(List<EMMessage> messages) {
			mMessages = messages;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mMessages == null ? 0 : mMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return mMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.row_chat_message, parent, false);
			}
			EMMessage message = mMessages.get(position);
			// The user's own messages sit on the right without an avatar; others sit on the left.
			boolean isMine = mMyUsername != null && mMyUsername.equals(message.getFrom());
			((TextView) convertView.findViewById(R.id.tv_chat_time)).setText(mFormatter.format(new Date(message.getMsgTime())));
			((TextView) convertView.findViewById(R.id.tv_chat_text)).setText(CommonUtils.getMessageDigest(message, ChatActivity.this));
			((LinearLayout) convertView.findViewById(R.id.layout_chat_bubble)).setGravity(isMine ? Gravity.RIGHT : Gravity.LEFT);
			ImageView imgAvatar = (ImageView) convertView.findViewById(R.id.img_chat_avatar);
			// mAvatarUrl comes from the intent, so in a group every other sender shows the same
			// avatar.
			if (isMine || mAvatarUrl == null) {
				imgAvatar.setVisibility(View.GONE);
			} else {
				imgAvatar.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(mAvatarUrl, imgAvatar, MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());
			}
			return convertView;
		}
	}
}
