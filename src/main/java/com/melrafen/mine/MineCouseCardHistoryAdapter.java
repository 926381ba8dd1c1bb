/*
 * Binds class history entries to rows that show the class name, the start date and time with the
 * trainer, and a state badge. The adapter keeps the list it is given. getView reuses rows through
 * ViewHolder, so the badge text and background are cleared before each bind.
 */
package com.melrafen.mine;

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

public class MineCouseCardHistoryAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<HashMap<String, String>> mDatas;

	public MineCouseCardHistoryAdapter(Context context,
			ArrayList<HashMap<String, String>> datas) {
		mContext = context;
		// Holds the caller's list itself, so that list must not be null, and edits to it show
		// after notifyDataSetChanged.
		mDatas = datas;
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.mine_course_card_history_template, null);
			holder.tv_card_title = (TextView) convertView
					.findViewById(R.id.tv_card_title);
			holder.tv_detail = (TextView) convertView
					.findViewById(R.id.tv_detail);
			holder.tv_state = (TextView) convertView
					.findViewById(R.id.tv_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both text and background are reset because state 3 sets only a background and other
		// states set nothing, which would otherwise leave a recycled row's badge in place.
		holder.tv_state.setText("");
		holder.tv_state.setBackgroundDrawable(null);// 解决错乱问题
		/**
		 * [CLASS_NAME] 课程名称(String) [CLASS_START_TIME] 课程开始时间(String)
		 * [TRAINER_NAME] 教练姓名(String) [CLASS_STATE] 课程状态(int)
		 * (1:待签到，2：待评价，3：已完成，4:无效，5：其他)
		 **/
		HashMap<String, String> data = mDatas.get(position);
		holder.tv_card_title.setText(data.get("CLASS_NAME"));
		String CLASS_START_TIME = data.get("CLASS_START_TIME");
		// CLASS_START_TIME needs a date and a time separated by whitespace, e.g. "2015-04-15
		// 06:45:00" gives "2015-04-15 06:45:00 | TRAINER_NAME 教练".
		holder.tv_detail.setText(CLASS_START_TIME.split("\\s+")[0] + " "
				+ CLASS_START_TIME.split("\\s+")[1]
				+ " | " + data.get("TRAINER_NAME") + " 教练");
		String classSate = data.get("CLASS_STATE");
		// No badge is set when AndroidTools.checkIfNULL reports the state as empty; values other
		// than 1 to 4 leave the cleared badge.
		if (!AndroidTools.checkIfNULL(classSate)) {
			int state = Integer.valueOf(classSate);
			switch (state) {
			case 1:
				holder.tv_state.setText("待签到");
				holder.tv_state
						.setBackgroundResource(R.drawable.bg_icon_notify_todo);
				break;
			case 2:
				holder.tv_state.setText("待评分");
				holder.tv_state
						.setBackgroundResource(R.drawable.bg_icon_notify_todo);
				break;
			case 3:
				// 已完成
				holder.tv_state
						.setBackgroundResource(R.drawable.icon_notify_ok);
				break;
			case 4:
				holder.tv_state.setText("已无效");
				holder.tv_state
						.setBackgroundResource(R.drawable.icon_notify_wrong_red);
				break;

			default:
				break;
			}
		}
		return convertView;
	}

	class ViewHolder {
		TextView tv_card_title;// 小标题(标题)
		TextView tv_detail;// 课程时间与教练
		TextView tv_state;// 状态
	}
}
