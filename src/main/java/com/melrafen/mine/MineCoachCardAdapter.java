/*
 * Builds list rows for coach cards from string maps. Each row gets a rounded background chosen by
 * its place in the list, and its detail line is filled according to the type given at
 * construction.
 */
package com.melrafen.mine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrafen.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MineCoachCardAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<HashMap<String, String>> mDatas;
	/**
	 * 0 shows remaining classes and bookings; 1 shows only the name, hiding the detail line; other
	 * values set no text.
	 */
	private int mType;
	
	public MineCoachCardAdapter(Context context, ArrayList<HashMap<String, String>> datas,int type) {
		this.mContext = context;
		this.mDatas = datas;
		this.mType = type;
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
		ViewHolder holder = null;
		// Inflates and caches the child views once per recycled row, so later calls read them back
		// from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.mine_coach_card_template, null);
			holder.tv_card_name = (TextView) convertView.findViewById(R.id.tv_card_name);
			holder.tv_card_detail = (TextView) convertView.findViewById(R.id.tv_card_detail);
			holder.layout_bg = (RelativeLayout)convertView.findViewById(R.id.layout_bg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> data = mDatas.get(position);
		// 设置布局背景
		if (mDatas.size() == 1) {
			holder.layout_bg.setBackgroundResource(R.drawable.all_sudoku_only_bg_selector);
		}else{
			if (position == 0) {
				holder.layout_bg.setBackgroundResource(R.drawable.all_sudoku_top_bg_selector);
			} else if (position == (mDatas.size()- 1)) {
				holder.layout_bg.setBackgroundResource(R.drawable.all_sudoku_down_bg_selector);
			} else {
				holder.layout_bg.setBackgroundResource(R.drawable.all_sudoku_center_bg_selector);
			}
		}
		// 根据类型设置卡片信息
		if(mType == 0){
			holder.tv_card_name.setText(data.get("NAME"));
			holder.tv_card_detail.setText("剩余课时："+data.get("CLASS_REMAIN_NUM")+"节 | 剩余预约："+data.get("ORDER_REMAIN_NUM")+"次");
		}else if(mType == 1){
			holder.tv_card_name.setText(data.get("NAME"));
			holder.tv_card_detail.setText("学员："+data.get("MEMBER_NUM")+"人 | 累计授课："+data.get("ALL_CLASS_NUM")+"节");
			// The detail text is still built, but the line is hidden for this type.
			holder.tv_card_detail.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	class ViewHolder {
		TextView tv_card_name,tv_card_detail;
		RelativeLayout layout_bg;
	}

}
