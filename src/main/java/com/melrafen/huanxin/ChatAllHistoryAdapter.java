/*
 * Lists chat conversations with a display name, avatar, unread badge, last-message digest and
 * time. Names and avatars come from the server rows in ResultInstance.arrayLists, matched by
 * hashing each row's GUID and comparing the hash with the conversation's user name. A filter
 * narrows the shown list by display name. It searches a copy of the full list taken at
 * construction, so clearing the query brings every conversation back.
 */
package com.melrafen.huanxin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.ResultInstance;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 会话列表适配器：名字和头像取自服务器返回的用户信息（GetEaseMobUserInfo）
 */
public class ChatAllHistoryAdapter extends ArrayAdapter<EMConversation> {

	private LayoutInflater mInflater;
	/**
	 * The same list given to ArrayAdapter, so clearing and refilling it in the filter changes what
	 * the adapter shows.
	 */
	private List<EMConversation> mConversationList;
	/**
	 * Full snapshot that the filter searches; remove keeps it in step with the shown list.
	 */
	private List<EMConversation> mCopyConversationList;
	private ResultInstance mResultInstance;
	private ConversationFilter mFilter;
	private SimpleDateFormat mFormatter = new SimpleDateFormat("MM-dd HH:mm");

	public ChatAllHistoryAdapter(Context context, int textViewResourceId, List<EMConversation> objects, ResultInstance resultInstance) {
		super(context, textViewResourceId, objects);
		mInflater = LayoutInflater.from(context);
		mConversationList = objects;
		mCopyConversationList = new ArrayList<EMConversation>(objects);
		mResultInstance = resultInstance;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_chat_history, parent, false);
		}
		EMConversation conversation = getItem(position);
		// Each lookup scans every server row and hashes its GUID, and getDisplayName repeats the
		// scan, so each row costs two scans.
		HashMap<String, String> user = getUserData(conversation.getUserName());

		TextView tvName = (TextView) convertView.findViewById(R.id.tv_history_name);
		ImageView imgAvatar = (ImageView) convertView.findViewById(R.id.img_history_avatar);
		tvName.setText(getDisplayName(conversation));
		// Stays empty when no row or no avatar is found, so ImageLoader shows the placeholder on
		// this row, even if it is reused.
		String avatarUrl = "";
		if (user != null && !AndroidTools.checkIfNULL(user.get("AVATAR"))) {
			// TYPE "0" is a club, whose pictures live under the club image path.
			avatarUrl = ("0".equals(user.get("TYPE")) ? Constant.CLUB_IMAGEURL : Constant.IMAGEURL) + user.get("AVATAR");
		}
		ImageLoader.getInstance().displayImage(avatarUrl, imgAvatar, MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());

		TextView tvUnread = (TextView) convertView.findViewById(R.id.tv_history_unread);
		int unread = conversation.getUnreadMsgCount();
		if (unread > 0) {
			tvUnread.setText(String.valueOf(unread));
			tvUnread.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the badge's space, so the row layout does not shift.
			tvUnread.setVisibility(View.INVISIBLE);
		}

		TextView tvMessage = (TextView) convertView.findViewById(R.id.tv_history_message);
		TextView tvTime = (TextView) convertView.findViewById(R.id.tv_history_time);
		// An empty conversation gets blank texts, which also clears leftovers on a reused row.
		if (conversation.getAllMessages().size() != 0) {
			tvMessage.setText(CommonUtils.getMessageDigest(conversation.getLastMessage(), getContext()));
			tvTime.setText(mFormatter.format(new Date(conversation.getLastMessage().getMsgTime())));
		} else {
			tvMessage.setText("");
			tvTime.setText("");
		}
		return convertView;
	}

	/**
	 * The server row of a chat account; chat accounts are named by the MD5 of the member GUID.
	 */
	private HashMap<String, String> getUserData(String username) {
		// Returns the first row whose GUID hash equals the name, or null when there is no result
		// or no match.
		if (mResultInstance != null && mResultInstance.arrayLists != null) {
			for (HashMap<String, String> data : mResultInstance.arrayLists) {
				String guid = data.get("GUID");
				if (guid != null && username.equals(AndroidTools.getMD5(guid.getBytes()))) {
					return data;
				}
			}
		}
		return null;
	}

	private String getDisplayName(EMConversation conversation) {
		HashMap<String, String> user = getUserData(conversation.getUserName());
		// Falls back to the raw chat user name when no row or no nickname is found.
		if (user != null && !AndroidTools.checkIfNULL(user.get("NICKNAME"))) {
			return user.get("NICKNAME");
		}
		return conversation.getUserName();
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ConversationFilter();
		}
		return mFilter;
	}

	@Override
	public void remove(EMConversation object) {
		// Removes the item from both the shown list and the snapshot, so it does not come back on
		// the next filter.
		super.remove(object);
		mCopyConversationList.remove(object);
	}

	/**
	 * Keeps the conversations whose shown name contains the query; an empty query shows all.
	 */
	private class ConversationFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			List<EMConversation> newValues = new ArrayList<EMConversation>();
			// A null query becomes empty, which keeps every conversation.
			String query = prefix == null ? "" : prefix.toString();
			for (EMConversation conversation : mCopyConversationList) {
				// Case-sensitive substring match on the name shown in the row; for example, the
				// query "an" keeps "Jane" but not "ANNA".
				if (query.length() == 0 || getDisplayName(conversation).contains(query)) {
					newValues.add(conversation);
				}
			}
			results.values = newValues;
			results.count = newValues.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Filter runs this on the UI thread, and refilling the backing list in place keeps
			// ArrayAdapter pointed at it.
			mConversationList.clear();
			mConversationList.addAll((List<EMConversation>) results.values);
			notifyDataSetChanged();
		}
	}
}
