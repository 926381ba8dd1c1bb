/*
 * Feeds HorizontalListView one date cell per string map, filling in the weekday, day and
 * year-month texts. The cell at the selected index is painted green and every other cell white.
 */
package com.melrafen.horizontallistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melrafen.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 日期横向列表适配器：每项显示星期、日、年月，选中项高亮
 */
public class HorizontalListViewAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, String>> mDatas;
	private LayoutInflater mInflater;
	/**
	 * -1 matches no position, so nothing is highlighted until setSelectIndex is called.
	 */
	private int mSelectIndex = -1;

	public HorizontalListViewAdapter(ArrayList<HashMap<String, String>> datas, Context context) {
		this.mDatas = datas;
		this.mInflater = LayoutInflater.from(context);
	}

	/**
	 * Does not notify observers; HorizontalListView redraws the highlight only after the caller
	 * calls notifyDataSetChanged.
	 */
	public void setSelectIndex(int index) {
		mSelectIndex = index;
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
			// Reuses convertView when one is given, but HorizontalListView always passes null, so
			// each call inflates.
			convertView = mInflater.inflate(R.layout.horizontal_date_item, parent, false);
		}
		HashMap<String, String> data = mDatas.get(position);
		((TextView) convertView.findViewById(R.id.tv_date_xingqi)).setText(data.get("date_xingqi"));
		((TextView) convertView.findViewById(R.id.tv_date_day)).setText(data.get("date_day"));
		((TextView) convertView.findViewById(R.id.tv_date_detail)).setText(data.get("date_detail"));
		// The background is set in both cases, so a reused cell drops an old highlight.
		convertView.setBackgroundColor(position == mSelectIndex ? 0xff4caf50 : 0xffffffff);
		return convertView;
	}
}
