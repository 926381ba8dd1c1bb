/*
 * Fills member rows for a coach with an avatar, a name, and how many days ago the member's last
 * class, last care and last class invitation happened. Two lists are read at the same position:
 * datas holds member details and datasList holds invitation state, so datasList must be at least
 * as long as datas when it is non-empty. Day counts compare each stored date with today, both
 * parsed as yyyy-MM-dd midnights. Any parse or lookup failure is caught, leaving the rest of that
 * row as it was.
 */
package com.melrafen.mine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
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

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@SuppressLint("SimpleDateFormat")
public class MineCoachMemberAdapter extends BaseAdapter {
	
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Captured once when the adapter is built, so "today" does not advance while the adapter
	 * lives.
	 */
	private Calendar c = Calendar.getInstance();
	/**
	 * Scratch fields reused across getView calls instead of locals.
	 */
	private String date,date1;
	private long courseTime, nowTime;
	private int day;
	private Context mContext;
	private Drawable img;
	private ArrayList<HashMap<String, String>> datas;
	private ArrayList<HashMap<String, String>> datasList;
	
	public MineCoachMemberAdapter(Context context, ArrayList<HashMap<String, String>> datas, ArrayList<HashMap<String, String>> datasList) {
		mContext = context;
		this.datas = datas;
		this.datasList = datasList;
	}
	@Override
	public int getCount() {
		int count = 0;
		if (datas != null) {
			count = datas.size();
		}
		return count;
	}
	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.mine_coach_member_template, null);
			holder.img_header = (ImageView) convertView.findViewById(R.id.img_header);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_detail = (TextView) convertView.findViewById(R.id.tv_detail);
			holder.tv_care = (TextView) convertView.findViewById(R.id.tv_care);
			holder.tv_invate = (TextView) convertView.findViewById(R.id.tv_invate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			// Rebuilding today's date through df drops the time of day, so the gaps between dates
			// are whole days apart from clock changes.
			nowTime = df.parse(c.get(Calendar.YEAR)+"-"
							+(c.get(Calendar.MONTH)+1)+"-"
							+c.get(Calendar.DAY_OF_MONTH)).getTime();
			if(datas != null && datas.size() > 0){
				HashMap<String, String> data = datas.get(position);
				// 头像
				if ("1".equals(data.get("AVATAR_SHOW_STATE"))) {
					// Only the literal string "NULL" counts as no avatar here; the other branches
					// still pass an empty image URI, so every row's ImageView goes through the
					// loader.
					if (!"NULL".equals(data.get("AVATAR"))) {
						String imageUrl = Constant.IMAGEURL+data.get("AVATAR");
						ImageLoader.getInstance().displayImage(imageUrl,
								holder.img_header, MyApplication.getDefImageOptions(),
								MyApplication.getLoadingListener());
					}else{
						ImageLoader.getInstance().displayImage("", holder.img_header,
								MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());
					}
				}else{
					ImageLoader.getInstance().displayImage("",holder.img_header, 
							MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());
				}
				holder.tv_name.setText(data.get("NAME"));
				date = data.get("LAST_CLASS_TIME");
				if(!AndroidTools.checkIfNULL(date)){
					courseTime = df.parse(date).getTime();
					// The float division keeps the fraction, so a gap an hour short of whole days
					// across a clock change still rounds to them. Example: 2 days 23 hours gives 3.
					float inteval = (nowTime - courseTime)/ 86400000f;
					day = new BigDecimal(inteval).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
					// Unlike the care and invitation dates below, a one-day gap here shows as a
					// count rather than as yesterday.
					if (day == 0) {
						holder.tv_detail.setText("最近上课：今天");
					} else {
						holder.tv_detail.setText("最近上课："+day+"天前");
					}
				}else{
					holder.tv_detail.setText("最近上课：暂无");
				}
				// 最近关怀时间
				String LAST_CARE_TIME = data.get("LAST_CARE_TIME");
				if(!AndroidTools.checkIfNULL(LAST_CARE_TIME)){
					// Slashes become dashes so the value matches df's yyyy-MM-dd pattern.
					date1 = LAST_CARE_TIME.replace("/", "-");
					if(date1 != null && !"NULL".equals(date1) && !"N/A".equals(date1) && !AndroidTools.checkIfNULL(date1)){
						courseTime = df.parse(date1).getTime();
						float inteval1 = (nowTime - courseTime)/ 86400000f;
						day = new BigDecimal(inteval1).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
						if (day == 0) {
							holder.tv_care.setText("最近关怀：今天");
						} else if (day == 1) {
							holder.tv_care.setText("最近关怀：昨天");
						} else {
							holder.tv_care.setText("最近关怀："+day+"天前");
						}
					}else{
						holder.tv_care.setText("最近关怀：暂无");
					}
				}else{
					holder.tv_care.setText("最近关怀：暂无");
				}
			}
			if(datasList != null && datasList.size() > 0){
				HashMap<String, String> data2 = datasList.get(position);
				// Reset for each row, so a row without invitation data clears the right-hand icon
				// below.
				img = null;
				if(data2 != null && data2.size() > 0){
					date = data2.get("TIME");
					if(!AndroidTools.checkIfNULL(date)){
						String READ_STATE = data2.get("READ_STATE");
						// READ_STATE "1" picks the read icon; any other value, including a missing
						// one, picks the unread one.
						if("1".equals(READ_STATE)){
							img = mContext.getResources().getDrawable(R.drawable.member_icon_read);
						}else{
							img = mContext.getResources().getDrawable(R.drawable.member_icon_unread);
						}
						// setCompoundDrawables draws with the drawable's own bounds, so they are
						// first set to its minimum size.
						img.setBounds(0, 0, img.getMinimumWidth() , img.getMinimumHeight());
						// After the checkIfNULL test, only the placeholder strings "暂无" and "N/A"
						// still lead to no invitation.
						if(date == null || "暂无".equals(date) || "N/A".equals(date)){
							holder.tv_invate.setText("邀请约课：暂无");
						}else{
							courseTime = df.parse(date).getTime();
							float inteval1 = (nowTime - courseTime)/ 86400000f;
							day = new BigDecimal(inteval1).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
							if (day == 0) {
								holder.tv_invate.setText("邀请约课：今天");
							} else if (day == 1) {
								holder.tv_invate.setText("邀请约课：昨天");
							} else {
								holder.tv_invate.setText("邀请约课："+day+"天前");
							}
						}
					}else{
						holder.tv_invate.setText("邀请约课：暂无");
					}
				}else{
					holder.tv_invate.setText("邀请约课：暂无");
				}
				holder.tv_invate.setCompoundDrawables(null, null, img, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	class ViewHolder {
		ImageView img_header;
		TextView tv_name,tv_detail,tv_care,tv_invate;
	}

}
