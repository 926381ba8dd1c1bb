/*
 * Turns a list of string maps into chat rows, choosing one of two layouts by whether
 * IS_SENDER_SELF is "0". getView loads the sender's avatar with ImageLoader, choosing the base URL
 * from mType and the sender flag, and rewrites a few HTML fragments in CONTENT. When the text
 * holds an anchor tag, handleString replaces the tag with its display text and setHyperlinks makes
 * the bracketed part tappable, opening a member detail screen with the link's GUID.
 */
package com.melrafen.message;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.mine.activity.MemberDetailTitleActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.HtmlParser;

import java.util.ArrayList;
import java.util.HashMap;

/**聊天消息适配器
 */
public class ChatAdapter extends BaseAdapter {
	private ArrayList<HashMap <String, String>> mDatas;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Together with IS_SENDER_SELF, "0" here selects the club image base URL for incoming
	 * messages.
	 */
	private String mType;

	public ChatAdapter(Context context, ArrayList<HashMap <String, String>> mDatas, String type) {
		this.mContext = context;
		this.mDatas = mDatas;
		this.mType = type;
		mInflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		// The list is held by reference, so the caller's additions appear after
		// notifyDataSetChanged.
		return mDatas.size();
	}
	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		HashMap <String, String> mData = mDatas.get(position);
		if(mData != null){
			// A fresh row is inflated on every call, so the layout always matches the sender side
			// whatever convertView held.
			if("0".equals(mData.get("IS_SENDER_SELF"))){ //别人发给我的消息
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.chat_message_others_template, null);
					holder.img_header = (ImageView) convertView.findViewById(R.id.img_header);
					holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
					holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
					convertView.setTag(holder);
			}else{//我给别人发的消息
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.chat_message_me_template, null);
					holder.img_header = (ImageView) convertView.findViewById(R.id.img_header);
					holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
					holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
					convertView.setTag(holder);
			}
		}
		//显示发件人头像
		String imageurl = null;
		String avatar = mData.get("AVATAR");
		if(!AndroidTools.checkIfNULL(avatar)){
			if("0".equals(mType) && "0".equals(mData.get("IS_SENDER_SELF"))){
				// Example: mType "0" and an incoming message give CLUB_IMAGEURL plus the avatar
				// path; any other combination uses IMAGEURL.
				imageurl = Constant.CLUB_IMAGEURL + avatar;
			}else{
				imageurl = Constant.IMAGEURL + avatar;
			}
			ImageLoader.getInstance().displayImage(imageurl, holder.img_header, MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());
		}else{
			// Without an avatar an empty URI is passed, leaving the result to the default display
			// options.
			ImageLoader.getInstance().displayImage("", holder.img_header, MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());
		}
		//显示消息内容
		String content = mData.get("CONTENT");
		String onlyContent = null;
		if(AndroidTools.checkIfNULL(content)){
			onlyContent = "";
		}else{
			// These rewrites happen before handleString, so single quotes in an anchor reach the
			// parser as double quotes.
			if(content.contains("<br/>")){
				content = content.replaceAll("<br/>","\n");
			}
			if(content.contains("&nbsp;")){
				content = content.replaceAll("&nbsp;","");
			}
			if(content.contains("'")){
				content = content.replaceAll("'","\"");
			}
			onlyContent = content;
		}
		// A null map means there is no anchor and the text is shown as is.
		HashMap<String,String> strMap = handleString(onlyContent);
		if(strMap != null){
			setHyperlinks(mContext, holder.tv_content, strMap.get("SPECIAL_STR"), strMap.get("GUID"));
		}else{
			holder.tv_content.setText(onlyContent);
		}
		//显示发送时间
		holder.tv_date.setText(mData.get("SNED_TIME"));
		return convertView;
	}
	
	/**
	 * Everything from the first '<' to the last '>' is treated as one HTML block, and the parser
	 * returns scheme, GUID and display text at indexes 0 to 2. For "Hi <a ...>...</a>!" with
	 * display text X, SPECIAL_STR becomes "Hi " + X + "!".
	 */
	private HashMap<String,String> handleString(String text){
		HashMap<String,String> mMap = null;
		if(!TextUtils.isEmpty(text)){
			if(text.contains("<a")){
				mMap = new HashMap<String,String>();
				int firstIndex = text.indexOf("<");
				int lastIndex = text.lastIndexOf(">");
				String htmlStr = text.substring(firstIndex, lastIndex+1);
				if(TextUtils.isEmpty(htmlStr)){
					mMap = null;
				}else{
					String[] arrayStr = HtmlParser.getInfoFromHtml(htmlStr);
					mMap.put("SCHEME", arrayStr[0]);
					mMap.put("GUID", arrayStr[1]);
					mMap.put("VALUE", arrayStr[2]);
					String startStr = text.substring(0, firstIndex);
					String endStr = text.substring(lastIndex+1);
					String newString = startStr + arrayStr[2] + endStr;
					mMap.put("SPECIAL_STR", newString);
				}
			}
		}
		return mMap;
	}
	
	/**用继承ClickableSpan的方式设置超链接
	 * @param tv
	 */
	private void setHyperlinks(final Context conext, TextView tv, final String specialStr, final String guid){
		// With empty text nothing is set, so the TextView keeps whatever it held before.
		if(tv != null &&  !TextUtils.isEmpty(specialStr)){
			tv.setText(specialStr);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			// Setting LinkMovementMethod makes the TextView hold its text as a Spannable, which
			// lets this cast succeed and routes taps to the span.
			Spannable spans = (Spannable) tv.getText();
		    ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {//点击链接的处理程序
					Intent intent = new Intent(conext, MemberDetailTitleActivity.class);
				    // The club GUID is always the int 0; only SUB_GUID comes from the link.
				    intent.putExtra("CLUB_GUID", 0);
				    intent.putExtra("SUB_GUID", guid);
				    conext.startActivity(intent);
				}
		    };
		    // The span covers both brackets: in "Hi 【Yoga】!" start is 3 and end is 8 + 1 = 9. With
		    // no brackets, or 】 before 【, no span is set.
		    int start = specialStr.indexOf("【");
	    	int end = specialStr.indexOf("】") + 1;
			if(start >= 0 && end > start){
				spans.setSpan(clickableSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Caches a row's three views; each row stores its holder as the tag of its root view.
	 */
	class ViewHolder{
		ImageView img_header;
		TextView tv_content;
		TextView tv_date;
	}
}
