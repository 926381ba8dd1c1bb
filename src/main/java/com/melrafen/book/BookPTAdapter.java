/*
 * Turns a list of trainer maps into rows of book_pt_template, reusing inflated rows through a
 * ViewHolder kept in the view tag. Each row shows the name, a second line picked by type, a star
 * rating derived from the score, and a portrait loaded through the shared ImageLoader.
 */
package com.melrafen.book;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.utils.Constant;

import java.util.ArrayList;
import java.util.HashMap;

public class BookPTAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<HashMap<String, String>> datas;
	/**
	 * Chooses the second text line in getView: 1 reads VIP_ID and any other value reads
	 * RECENT_CLASS_TIME.
	 */
	int type;//如果为二级联动馆请求传递过来的时候为1，课程卡那里为0

	public BookPTAdapter(Context context,ArrayList<HashMap<String, String>> datas, int type) {
		mContext = context;
		this.datas = datas;
		this.type=type;
	}

	@Override
	public int getCount() {
		return datas.size();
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
		ViewHolder holder;
		// A new row is inflated and its views are looked up once; recycled rows reuse the holder
		// from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.book_pt_template, null);
			holder.coachPortrait = (ImageView) convertView.findViewById(R.id.ivItemPortrait);
			holder.coachName = (TextView) convertView.findViewById(R.id.coachName);
			holder.coachTime = (TextView) convertView.findViewById(R.id.coachTime);
			holder.likeImage = (ImageView) convertView.findViewById(R.id.coachsex);
			holder.coachRating = (RatingBar) convertView.findViewById(R.id.coachRating);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> data = datas.get(position);
		holder.coachName.setText(data.get("NAME"));
		// 如果是1表示为二级联动馆请求的私教，如果是0表示为课程卡那里来的，1时间显示员工编号，0显示档期
		if (type==1) {
			holder.coachTime.setText("员工编号："+data.get("VIP_ID"));
		}else {
			holder.coachTime.setText("档期排至："+data.get("RECENT_CLASS_TIME"));  //私教档期
		}		
		String SCORE = data.get("SERVICE_AVERAGE_SCORE");
		 // The literal string "NULL" is treated as missing, the same as a null value.
		 if( SCORE!=null && !"NULL".equals(SCORE)){
			 // A value that isn't a plain integer makes Integer.valueOf throw here.
			 int ratingStart = Integer.valueOf(SCORE);
			 // Integer division maps a 0–100 score to steps, for example 87 / 20 = 4 and 99 / 20 =
			 // 4.
			 ratingStart=ratingStart/20;
			 holder. coachRating . setProgress(ratingStart);
		 } else {
			 // Resetting to 0 keeps a recycled row from showing an earlier trainer's rating.
			 holder. coachRating . setProgress(0);
		 }
		//教练图标
		String avatar = data.get("AVATAR");
		if (avatar != null && !avatar.equals("")&&!"NULL".equals(avatar)) {
			// AVATAR is a path relative to Constant.IMAGEURL.
			String imageUrl = Constant.IMAGEURL + avatar;
			ImageLoader.getInstance().displayImage(imageUrl, holder.coachPortrait,
					MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());
		} else {
			// Passing an empty URI still routes the recycled view through the loader, so the
			// default options decide what is shown instead of a leftover portrait.
			ImageLoader.getInstance().displayImage("", holder.coachPortrait,
					MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());
		}
		return convertView;
	}

	class ViewHolder {
		ImageView coachPortrait;
		TextView coachName, coachTime;
		ImageView likeImage;
		RatingBar coachRating;
	}
}
