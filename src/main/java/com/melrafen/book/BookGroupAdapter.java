/*
 * Turns a list of string maps, one per club, into list rows that show the club name, a "province |
 * city" line and a logo. Row views are inflated once and then reused through a ViewHolder kept in
 * each row's tag. Logos are loaded by the Universal Image Loader singleton using the application's
 * shared display options and loading listener. The nested listener fades an image in the first
 * time its URI finishes loading, and the nested callback sets a bitmap on whichever view inside a
 * row still carries a given tag.
 */
package com.melrafen.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.utils.Constant;
import com.melrafen.utils.ImageThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 在这个类中根据从服务器获取的信息，生成预订团课列表
 * 
 */
public class BookGroupAdapter extends BaseAdapter {


	private Context mContext;
	/**
	 * Each map is one row, read by the keys NAME, PROVINCE, CITY and LOGO; the adapter keeps the
	 * caller's list, so getCount follows that list's current size.
	 */
	private ArrayList<HashMap<String, String>> datas;

	public BookGroupAdapter(Context context,
			ArrayList<HashMap<String,String>> datas) {

		this.mContext = context;
		this.datas = datas;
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
		// The row id is simply the position, so ids change if the list is reordered.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no recycled row, so the layout is inflated and its
		// child views are cached in a new holder; recycled rows reuse the holder from their tag
		// and skip findViewById.
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.book_group_template, null);
			holder.clubPortrait = (ImageView) convertView.findViewById(R.id.ivItemPortrait);
			holder.clubName = (TextView) convertView.findViewById(R.id.clubName);
			holder.clubAddr = (TextView) convertView.findViewById(R.id.clubAddr);			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> data = datas.get(position);
		holder.clubName.setText(data.get("NAME"));
		String provice = data.get("PROVINCE");
		String city = data.get("CITY");
		// A missing, empty or literal "NULL" value becomes "--"; for example PROVINCE "NULL" and
		// CITY "Hangzhou" display as "-- | Hangzhou".
		if(provice == null || "".equals(provice) || "NULL".equals(provice))
		{
			provice = "--";
		}
		if(city == null || "".equals(city) || "NULL".equals(city))
		{
			city = "--";
		}
		holder.clubAddr.setText(provice+" | "+city);
		
		String avatar = data.get("LOGO");
		if(avatar != null && !avatar.equals("")) {
			// LOGO holds a relative path that is appended to the club image base URL before
			// loading.
			avatar = Constant.CLUB_IMAGEURL+avatar;
			ImageLoader.getInstance().displayImage(avatar, holder.clubPortrait , MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());
		}else
			// 没有头像时不进行网络连接，加载默认图片
			ImageLoader.getInstance().displayImage("", holder.clubPortrait, MyApplication.getDefImageOptions(),MyApplication.getLoadingListener());
		
		return convertView;
	}
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so every listener instance shares one record of URIs that have
		 * already faded in, and each URI fades in at most once for the life of the process.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// Fades the image in over 500 ms, and only when a non-null bitmap arrived.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	 /**
	  * One holder exists per inflated row and stays attached to that row view through its tag.
	  */
	 class ViewHolder {
		// 场馆的头像
		ImageView clubPortrait;
		// 场馆的名称
		TextView clubName;
		// 场馆位置
		TextView clubAddr;
	}	
	/**
	 * Looks the ImageView up by tag inside the row when loading ends; if the row's image view no
	 * longer carries that tag, findViewWithTag returns null and the bitmap is dropped.
	 */
	private class ImageCallBack implements ImageThreadPool.DoneLoadingCallback {
		String tag;
		View converView;

		public ImageCallBack(String tag, View convertView) {
			this.tag = tag;
			converView = convertView;
		}

		@Override
		public void doneLoading(Bitmap bitmap) {
			ImageView imageView = (ImageView) converView.findViewWithTag(tag);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
