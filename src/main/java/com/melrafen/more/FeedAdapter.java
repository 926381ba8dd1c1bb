/*
 * Binds a list of string maps to chat-message rows, choosing an "others" or a "me" row layout from
 * each map's IS_SENDER_SELF flag. getView fills the row's holder views with the avatar, the
 * content and the send time, and picks the avatar base URL from the adapter's type string together
 * with that flag. Avatars load through the shared Universal Image Loader instance with placeholder
 * options built once in the constructor. A listener with a static record of URIs fades an image in
 * only the first time that URI finishes loading in the process.
 */
package com.melrafen.more;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melrafen.R;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.ImageThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FeedAdapter extends BaseAdapter {
	String messsageTime;
	private Context mContext;
	private ArrayList<HashMap<String, String>> datas;
	/**
	 * Each adapter has its own listener instance, but the record of displayed URIs it checks is
	 * static and so shared by all adapters.
	 */
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	ImageLoader imageLoader = ImageLoader.getInstance();
	String type;
	DisplayImageOptions options;

	public FeedAdapter(Context context,
			ArrayList<HashMap<String, String>> datas, String type) {
		this.mContext = context;
		this.datas = datas;
		this.type = type;

		// The same placeholder is shown while loading, for an empty URI and on failure; bitmaps
		// are cached in memory and on disk, and EXIF orientation is applied.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_class_no_photo)
				.showImageForEmptyUri(R.drawable.avatar_class_no_photo)
				.showImageOnFail(R.drawable.avatar_class_no_photo)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();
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
		// The row position doubles as the item id, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		HashMap<String, String> data = datas.get(position);
		if (data != null) {
			// A new row is inflated on every call, so the passed convertView is replaced rather
			// than reused; only a flag of exactly "0" selects the others layout, and any other
			// value, including a missing one, selects the me layout.
			if ("0".equals(data.get("IS_SENDER_SELF"))) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.chat_message_others_template, null);
				holder = new ViewHolder();
				holder.img_header = (ImageView) convertView
						.findViewById(R.id.img_header);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.tv_date);
				convertView.setTag(holder);
				if (Constant.isDebug) {
					Log.w(Constant.DEBUG, "not same");
				}
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.chat_message_me_template, null);
				holder = new ViewHolder();
				holder.img_header = (ImageView) convertView
						.findViewById(R.id.img_header);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.tv_date);
				convertView.setTag(holder);
				if (Constant.isDebug) {
					Log.w(Constant.DEBUG, "same");
				}
			}
		}
		String avatar = data.get("AVATAR");
		// An empty or null avatar is still sent to the loader as an empty URI, so the view is
		// reset to the empty-URI placeholder instead of keeping a previous image.
		if (!AndroidTools.checkIfNULL(avatar)) {
			String imageUrl = null;
			// Example: type "0" with flag "0" gives CLUB_IMAGEURL plus the avatar path; type "0"
			// with flag "1", or any other type, uses IMAGEURL.
			if ("0".equals(type) && "0".equals(data.get("IS_SENDER_SELF"))) {
				imageUrl = Constant.CLUB_IMAGEURL + avatar;
			} else {
				imageUrl = Constant.IMAGEURL + avatar;
			}
			imageLoader.displayImage(imageUrl, holder.img_header, options,
					animateFirstListener);
		} else {
			imageLoader.displayImage("", holder.img_header, options,
					animateFirstListener);
		}
		String content = data.get("CONTENT");
		if (AndroidTools.checkIfNULL(content)) {
			content = "";
		} else {
			// Server text carries HTML line breaks and spaces, so "a<br/>b&nbsp;c" is shown as "a"
			// and "bc" on two lines.
			if (content.contains("<br/>")) {

				content = content.replaceAll("<br/>", "\n");
			}
			if (content.contains("&nbsp;")) {

				content = content.replaceAll("&nbsp;", "");
			}
		}
		holder.tv_content.setText(content);
		// The time is kept in a field that each getView call overwrites, and dashes become
		// slashes, so "x-y" is shown as "x/y".
		messsageTime = data.get("SNED_TIME");
		if (messsageTime != null && messsageTime.contains("-")) {
			messsageTime = messsageTime.replace("-", "/");
		}
		holder.tv_date.setText(messsageTime);

		return convertView;
	}

	private class ImageCallBack implements
			ImageThreadPool.DoneLoadingCallback {
		String tag;
		View converView;

		public ImageCallBack(String tag, View convertView) {
			this.tag = tag;
			this.converView = convertView;
		}

		@Override
		public void doneLoading(Bitmap bitmap) {
			// The target is found by tag under the stored view, and the bitmap is set only when
			// both the view and the bitmap are non-null.
			ImageView imageView = (ImageView) this.converView
					.findViewWithTag(tag);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Synchronized because the loader may call back from different threads; entries are added
		 * for each new URI and never removed here.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// A 500 ms fade runs once per URI; later loads of the same URI, from cache or
					// in another row, appear without animation.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	class ViewHolder {
		android.widget.ImageView img_header;
		android.widget.TextView tv_content;
		android.widget.TextView tv_date;
	}
}
