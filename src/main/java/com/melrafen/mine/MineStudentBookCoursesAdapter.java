/*
 * Binds each course row map to a recycled list item, turning START_TIME and END_TIME into day,
 * month, a relative-day label and a time range, and showing booking counts, club, a video icon, a
 * cancelled state and a private-class icon. ViewHolder caches the item's views plus the text
 * colours and backgrounds the layout had when first inflated. Because a recycled view may still
 * carry a cancelled row's grey styling, each bind restores those saved styles whenever a state
 * does not apply. copyOf gives each view its own drawable instance from those saved originals.
 */
package com.melrafen.mine;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrafen.R;
import com.melrafen.utils.TimeUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MineStudentBookCoursesAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, String>> mDatas;

	private Context mContext;
	/**
	 * 日期格式化对象
	 */
	private DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private float dateTmp;

	/**
	 * Stores the caller's list reference, so getCount and getView read whatever that list holds at
	 * the time.
	 */
	public MineStudentBookCoursesAdapter(Context context,
			ArrayList<HashMap<String, String>> datas) {
		mContext = context;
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
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.mine_ordered_course_template, null);
			holder = new ViewHolder();
			/* 显示时间日期信息 */
			holder.tv_course_date = (TextView) convertView
					.findViewById(R.id.tv_course_date);
			holder.tv_course_day = (TextView) convertView
					.findViewById(R.id.tv_course_day);
			holder.tv_course_month = (TextView) convertView
					.findViewById(R.id.tv_course_month);
			holder.tv_detailtime = (TextView) convertView
					.findViewById(R.id.tv_detailtime);
			/* 显示课程其它信息 */
			holder.tv_detailclass = (TextView) convertView
					.findViewById(R.id.tv_detailclass);
			holder.tv_detailaddr = (TextView) convertView
					.findViewById(R.id.tv_detailaddr);
			holder.tv_course_others = (TextView) convertView
					.findViewById(R.id.tv_course_others);
			holder.tv_course_status = (TextView) convertView
					.findViewById(R.id.tv_course_status);
			holder.img_course_others = (ImageView) convertView
					.findViewById(R.id.img_course_others);
			holder.img_course_type = (ImageView) convertView
					.findViewById(R.id.img_course_type);
			holder.tv_course_order = (ImageView) convertView
					.findViewById(R.id.tv_course_order);
			// 是否有课程回顾视频
			holder.img_course_video = (ImageView) convertView
					.findViewById(R.id.img_course_video);
			convertView.setTag(holder);
			// Captured once per inflated view, before any row has restyled it, so these are the
			// layout defaults that later binds restore.
			holder.othersTextColors = holder.tv_course_others.getTextColors();
			holder.othersBackground = copyOf(holder.tv_course_others.getBackground());
			holder.imgOthersBackground = copyOf(holder.img_course_others.getBackground());
			holder.typeBackground = copyOf(holder.img_course_type.getBackground());

		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		HashMap<String, String> data = mDatas.get(position);
		// START_TIME must have a date part before the first whitespace made of three
		// hyphen-separated fields (index 1 is the month, index 2 the day) and a time part after
		// it; otherwise getView throws outside the try.
		String startTime = data.get("START_TIME");
		// END_TIME is used only for the part after its first whitespace, which ends the displayed
		// time range.
		String endTime = data.get("END_TIME");
		// 日期，如 01
		holder.tv_course_day.setText(startTime.split("\\s+")[0].split("-")[2]);
		// 月份，如 05月
		holder.tv_course_month.setText(startTime.split("\\s+")[0].split("-")[1]
				+ "月");
		// 是否有教练视频
		if ("1".equals(data.get("HASVIDEO"))) {
			holder.img_course_video.setVisibility(View.VISIBLE);
		} else {
			holder.img_course_video.setVisibility(View.GONE);
		}
		try {
			// Days until start = calendar days between today and the start date, rounded half up.
			// A course later today gives 0 ("今天"), tomorrow gives 1 ("明天"), the day after gives 2
			// ("后天"), and an earlier date gives a negative value ("之前").
			Date startDate = mDateFormat.parse(startTime);
			dateTmp = startDate.getTime();
			int inteval = TimeUtils.getGapCount(new Date(), startDate);
			if (inteval >= 0) {
				switch (inteval) {
				case 0:
					holder.tv_course_date.setText("今天");
					break;
				case 1:
					holder.tv_course_date.setText("明天");
					break;
				case 2:
					holder.tv_course_date.setText("后天");
					break;
				default:
					// Gaps of three or more show the count, so a gap of 5 becomes 5天后.
					holder.tv_course_date.setText(inteval + "天后");
					break;
				}
			} else {
				holder.tv_course_date.setText("之前");
			}
		} catch (Exception e) {
			// When START_TIME does not parse with the minute pattern, the label keeps whatever the
			// recycled view last showed.
			e.printStackTrace();
		}
		// 上课时间，如 09:30 - 10:20
		holder.tv_detailtime.setText(startTime.split("\\s+")[1] + "-"
				+ endTime.split("\\s+")[1]);
		// 课程名，如 REBODY
		holder.tv_detailclass.setText(data.get("NAME"));
		// 地点
		holder.tv_detailaddr.setText(data.get("CLUB_NAME"));
		// 已预约几人，如 已预约12人
		holder.tv_course_others.setText("已预约" + data.get("ORDERED_NUM") + "人"
				+ " / 额定" + data.get("LIMIT_NUM") + "人");
		// 控制课程状态显示
		String RECYCLE_STATE = data.get("RECYCLE_STATE");
		String CLASS_TYPE = data.get("CLASS_TYPE");
		// A cancelled row replaces the booking text and turns grey; the else branch restores fresh
		// copies of the saved defaults, since a recycled view may still be grey.
		if ("1".equals(RECYCLE_STATE)) {
			holder.tv_course_others.setText("该课程已被取消");
			holder.tv_course_others.setTextColor(Color.WHITE);
			holder.tv_course_others.setBackgroundColor(Color.DKGRAY);
			holder.img_course_others.setBackgroundColor(Color.DKGRAY);
		} else {
			holder.tv_course_others.setTextColor(holder.othersTextColors);
			holder.tv_course_others.setBackgroundDrawable(copyOf(holder.othersBackground));
			holder.img_course_others.setBackgroundDrawable(copyOf(holder.imgOthersBackground));
		}
		// 是否为私教课程
		if ("0".equals(CLASS_TYPE)) {
			// CLASS_TYPE 0 shows the private-class icon; any other value, including a missing one,
			// restores the saved background.
			holder.img_course_type
					.setBackgroundResource(R.drawable.icon_lessons_pt_s);
		} else {
			holder.img_course_type.setBackgroundDrawable(copyOf(holder.typeBackground));
		}
		return convertView;
	}

	/**
	 * Returns a new drawable built from the constant state so views do not share one instance; a
	 * null drawable, or one without a constant state, is returned unchanged.
	 */
	private static Drawable copyOf(Drawable d) {
		if (d == null || d.getConstantState() == null) {
			return d;
		}
		return d.getConstantState().newDrawable();
	}

	/**
	 * 视图持有类
	 * 
	 */
	class ViewHolder {
		TextView tv_course_date;
		TextView tv_course_day;
		TextView tv_course_month;
		TextView tv_detailtime;
		TextView tv_detailclass;
		TextView tv_detailaddr;
		TextView tv_course_others;

		ImageView img_course_video;
		ImageView img_course_others;
		ImageView img_course_type;
		ImageView tv_course_order;
		TextView tv_course_status;
		/**
		 * Layout defaults saved at inflation and restored on each bind.
		 */
		ColorStateList othersTextColors;
		Drawable othersBackground;
		Drawable imgOthersBackground;
		Drawable typeBackground;
	}

}
