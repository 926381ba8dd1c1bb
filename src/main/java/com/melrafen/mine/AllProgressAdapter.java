/*
 * Grid adapter that shows each photo URL as a square, center-cropped image through the shared
 * ImageLoader options. A tap opens PhotoAlbumActivity with the whole list and the tapped index.
 */
package com.melrafen.mine;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melrafen.MyApplication;
import com.melrafen.bean.RecommendPhoto.ResultEntity.PhotolistEntity;
import com.melrafen.mine.friends.PhotoAlbumActivity;
import com.melrafen.view.SquareImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页推荐进步照网格；点击一张照片打开相册浏览。
 */
public class AllProgressAdapter extends BaseAdapter {

	private Context mContext;
	private List<PhotolistEntity> mDatas = new ArrayList<PhotolistEntity>();

	public AllProgressAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * The given list is kept itself rather than copied, so the grid shows whatever it holds after
	 * the redraw.
	 */
	public void setData(List<PhotolistEntity> datas) {
		this.mDatas = datas;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are plain image views, so a recycled view is cast directly and only new ones need
		// the scale type set.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new SquareImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		ImageLoader.getInstance().displayImage(mDatas.get(position).getUrl(), imageView,
				MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());
		// Set again on every bind so a recycled view opens the position it now shows, not the one
		// it was created for.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PhotoAlbumActivity.class);
				// Copied into an ArrayList so the extra is Serializable whatever List type setData
				// was given.
				intent.putExtra("photo_list", (Serializable) new ArrayList<PhotolistEntity>(mDatas));
				intent.putExtra("photo_position", position);
				mContext.startActivity(intent);
			}
		});
		return imageView;
	}
}
