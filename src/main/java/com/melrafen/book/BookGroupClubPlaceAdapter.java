/*
 * Shows club places as list rows. Each row is a string map, getView reuses inflated rows through a
 * ViewHolder kept in the view tag, and it writes the NAME value and a recent-class line.
 */
package com.melrafen.book;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melrafen.R;
import com.melrafen.utils.AndroidTools;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 会所场地列表（GetClubPlaces 的行）
 */
public class BookGroupClubPlaceAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<HashMap<String, String>> datas;

	public BookGroupClubPlaceAdapter(Context context, ArrayList<HashMap<String, String>> datas) {
		this.mContext = context;
		this.datas = datas;
	}

	@Override
	public int getCount() {
		// The list is the caller's own, not a copy, so it must be non-null and the caller's
		// changes appear on the next redraw.
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its two TextViews are cached in the tag, so reused rows skip
		// findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.book_group_place_item, parent, false);
			holder.placeName = (TextView) convertView.findViewById(R.id.tv_place_name);
			holder.recentTime = (TextView) convertView.findViewById(R.id.tv_place_recent_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> data = datas.get(position);
		holder.placeName.setText(data.get("NAME"));
		String recent = data.get("RECENT_CLASS_TIME");
		// When checkIfNULL reports the time as missing, the label reads 暂无 after the prefix
		// instead of the time.
		holder.recentTime.setText("最近课程：" + (AndroidTools.checkIfNULL(recent) ? "暂无" : recent));
		return convertView;
	}

	static class ViewHolder {
		TextView placeName;
		TextView recentTime;
	}
}
