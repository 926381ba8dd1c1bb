/*
 * Binds chat-list rows: each position takes sender fields from the first list and, when the second
 * list is present, content and send time from the same index in it. Both lists must therefore keep
 * the same order, and the second must be at least as long as the first. Each recycled row caches
 * its views in a ViewHolder tag.
 */
package com.melrafen.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageAdapter extends BaseAdapter {

	private Context mContext = null;
	private ArrayList<HashMap<String, String>> mMsgDatas,mContentLists;

	public MessageAdapter(Context pContext, ArrayList<HashMap<String, String>> pDatas, ArrayList<HashMap<String, String>> pDataLists) {
		mContext = pContext;
		mMsgDatas = pDatas;
		mContentLists = pDataLists;
	}

	@Override
	public int getCount() {
		return mMsgDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mMsgDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.message_template, null);
			viewHolder = new ViewHolder();
			viewHolder.msgItemPortrait = (ImageView) convertView.findViewById(R.id.msgItemPortrait);
			viewHolder.msgItemIsRead = (ImageView) convertView.findViewById(R.id.msgItemIsRead);
			viewHolder.message_sender = (TextView) convertView.findViewById(R.id.message_sender);
			viewHolder.message_info = (TextView) convertView.findViewById(R.id.message_info);
			viewHolder.message_time = (TextView) convertView.findViewById(R.id.message_time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if(mMsgDatas != null && mMsgDatas.size() > 0) {
			
			HashMap<String, String> mData = mMsgDatas.get(position);
			// A missing name or real name falls back to a fixed placeholder label.
			String msgSender = AndroidTools.checkIfNULL(mData.get("NAME")) ? "佚名" : mData.get("NAME");
			String msgRealdSender = AndroidTools.checkIfNULL(mData.get("REAL_NAME")) ? "佚名" : mData.get("REAL_NAME");
			
			// For a trainer the label becomes the real name followed by the name in brackets; for
			// example, REAL_NAME "A" and NAME "b" give "A(b)".
			if(Constant.IsTrainer == 1){
				msgSender = msgRealdSender + "(" + msgSender + ")";
			}
			
			viewHolder.message_sender.setText(msgSender);
			// Rows of TYPE "0" show the plain name, which overrides the trainer label.
			if("0".equals(mData.get("TYPE"))) {
				viewHolder.message_sender.setText(AndroidTools.checkIfNULL(mData.get("NAME")) ? "佚名" : mData.get("NAME"));
			}
			ImageLoader.getInstance().displayImage(AndroidTools.checkIfNULL(mData.get("AVATAR")) ? "" : mData.get("AVATAR"), viewHolder.msgItemPortrait, MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());
			// The unread marker shows for any value other than the string "0", including a missing
			// value.
			viewHolder.msgItemIsRead.setVisibility("0".equals(mData.get("UNREAD_MESSAGE_NUM")) ? View.GONE : View.VISIBLE);
		}
		
		if(mContentLists != null && mContentLists.size() > 0) {
			HashMap<String, String> mDataContent =  mContentLists.get(position);
			String content = mDataContent.get("CONTENT");
			// Content longer than 10 characters is cut to its first 10; shorter content is kept,
			// and empty content shows as blank.
			content = AndroidTools.checkIfNULL(content) || content.length() < 10 ? content : content.substring(0, 10);
			viewHolder.message_info.setText(AndroidTools.checkIfNULL(content) ? "" : content);
			viewHolder.message_time.setText(mDataContent.get("SEND_TIME"));
		}
		
		return convertView;
	}
	
	class ViewHolder{
		ImageView msgItemPortrait, msgItemIsRead;
		TextView message_sender, message_info, message_time;
	}
}
