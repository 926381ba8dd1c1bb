/*
 * List adapter over server rows held as string maps. Each row shows the subject avatar loaded from
 * Constant.SUB_IMG_URL plus SUB_AVATARURL, the subject name and the club name, with fallbacks for
 * empty values.
 */
package com.melrafen.mine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.melrafen.R;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 绑定科目结果列表：科目头像、科目名与会所名，行点击由页面处理。
 */
public class BindSubjectResultAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Held as given, not copied, so the page and the adapter share the same rows.
	 */
	private ArrayList<HashMap<String, String>> mDatas;

	public BindSubjectResultAdapter(Context context, ArrayList<HashMap<String, String>> datas) {
		this.mContext = context;
		this.mDatas = datas;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so the template root's layout params are not applied
			// against the list.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.bind_code_template, null);
		}
		ImageView ivItemPortrait = (ImageView) convertView.findViewById(R.id.ivItemPortrait);
		TextView clubName = (TextView) convertView.findViewById(R.id.clubName);
		TextView clubAddr = (TextView) convertView.findViewById(R.id.clubAddr);
		HashMap<String, String> data = mDatas.get(position);
		// checkIfNULL also treats NULL and anyType{} as missing, so those rows get the placeholder
		// drawable instead of a broken URL.
		if (AndroidTools.checkIfNULL(data.get("SUB_AVATARURL"))) {
			ivItemPortrait.setImageResource(R.drawable.avatar_class_no_photo);
		} else {
			new BitmapUtils(mContext).display(ivItemPortrait, Constant.SUB_IMG_URL + data.get("SUB_AVATARURL"));
		}
		// An empty name is replaced by 暂无 rather than skipped, so a recycled row never keeps an
		// old row's text.
		clubName.setText(AndroidTools.checkIfNULL(data.get("SUB_NAME")) ? "暂无" : data.get("SUB_NAME"));
		clubAddr.setText(AndroidTools.checkIfNULL(data.get("CLUB_NAME")) ? "暂无" : data.get("CLUB_NAME"));
		return convertView;
	}
}
