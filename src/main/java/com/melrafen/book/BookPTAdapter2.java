/*
 * Binds trainer maps to rows of book_pt_template, the same way as BookPTAdapter for name, second
 * line and rating. For the portrait it only toggles a placeholder background and does not load the
 * avatar image. The constructor builds DisplayImageOptions that use the launcher icon for loading,
 * empty and failed images, with memory and disk caching.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melrafen.R;
import com.melrafen.utils.Constant;

import java.util.ArrayList;
import java.util.HashMap;

public class BookPTAdapter2 extends BaseAdapter {

	private Context mContext;
	private ArrayList<HashMap<String, String>> datas;
	private String fileFloder = Constant.PICTURE_STORE + "coach/";
	/**
	 * Chooses the second text line in getView: 1 reads VIP_ID and any other value reads
	 * RECENT_CLASS_TIME.
	 */
	int type;//如果为二级联动馆请求传递过来的时候为1，课程卡那里为0
	private DisplayImageOptions mDisplayImageOptions;
	private ImageLoader mImageLoader;

	public BookPTAdapter2(Context context,ArrayList<HashMap<String, String>> datas, int type, ImageLoader imageLoader) {
		mContext = context;
		this.datas = datas;
		this.type=type;
		
		// The activity passes in the ImageLoader singleton, so it can clear the caches in
		// onDestroy.
		this.mImageLoader = imageLoader;
		int loadingID = R.drawable.ic_launcher;
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(loadingID) // 默认背景图片
				.showImageForEmptyUri(loadingID) // Empty URI时显示的图片
				.showImageOnFail(loadingID) // 加载图片出现问题时显示的图片
				.resetViewBeforeLoading(true) // 设置图片在下载前是否重置，复位
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
				.build(); // 创建配置过的DisplayImageOption对象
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
			// Only the club query supplies VIP_ID; with other data this line would show "null".
			holder.coachTime.setText("员工编号："+data.get("VIP_ID"));
		}else {
			holder.coachTime.setText("档期排至："+data.get("RECENT_CLASS_TIME"));  //私教档期
		}		
		String SCORE = data.get("SERVICE_AVERAGE_SCORE");
		 // The literal string "NULL" is treated as missing, the same as a null value; the
		 // course-card query has no score, so it lands here with progress 0.
		 if( SCORE!=null && !"NULL".equals(SCORE)){
			 // A value that isn't a plain integer makes Integer.valueOf throw here.
			 int ratingStart = Integer.valueOf(SCORE);
			 // Integer division maps a 0–100 score to steps, for example 87 / 20 = 4 and 99 / 20 =
			 // 4.
			 ratingStart=ratingStart/20;
			 holder. coachRating . setProgress(ratingStart);
		 } else {
			 holder. coachRating . setProgress(0);
		 }
		//教练图标
		String avatar = data.get("AVATAR");
		// Null, empty and "NULL" all count as having no avatar and get the no-photo background.
		if (avatar == null || avatar.equals("")||"NULL".equals(avatar)) {
			holder. coachPortrait.setBackgroundResource(R.drawable.avatar_class_no_photo);
		} else {
			// Resource 0 removes the background, so a recycled row that earlier showed the
			// no-photo placeholder does not keep it.
			holder. coachPortrait.setBackgroundResource(0);
		}
		return convertView;
	}

	/**
	 * Holds the row's views, found once at inflation and stored as the row's tag; likeImage is
	 * bound to R.id.coachsex but not set in getView.
	 */
	class ViewHolder {
		ImageView coachPortrait;
		TextView coachName, coachTime;
		ImageView likeImage;
		RatingBar coachRating;
	}
}
