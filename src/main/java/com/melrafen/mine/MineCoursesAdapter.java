/*
 * Fills course list rows from string maps. Each row shows the day and month, a trimmed start–end
 * time, the course name and gym, a booked/limit badge, an optional class state, a group or
 * personal-training icon, and a relative day label such as today or N days later. setDetails
 * copies the caller's list into its own and refreshes the list. getView reuses rows through
 * CourseViewHolder, so each view that one row may change is reset or set again for the next row.
 * The mType passed with the data decides whether the booking label replaces the status label.
 */
package com.melrafen.mine;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrafen.R;
import com.melrafen.utils.Constant;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class MineCoursesAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, String>> mDetails;
	private LayoutInflater mInflater;
	private int mType;// 具体是哪个页面调用

	/**
	 * Parses only the date part of START_TIME, and also accepts an unpadded month and day.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	private Calendar mCalendar = Calendar.getInstance();
	private long mDateTemp;// 课程开始日期的时间戳
	private String[] mStartTime;// 课程开始的时间
	private String[] mEndTime;// 课程结束的时间
	private int mCourseType = 0;// 课程类型 0：PT（私教）1：团课

	public MineCoursesAdapter(Context mContext) {
		mInflater = LayoutInflater.from(mContext);
		mDetails = new ArrayList<HashMap<String, String>>();
	}

	/**
	 * 设置数据源
	 * 
	 * @param details
	 * @param type
	 */
	public void setDetails(ArrayList<HashMap<String, String>> details, int type) {
		// The adapter clears and copies rather than keeping the caller's list, so later changes to
		// that list are not seen until setDetails is called again; null leaves the adapter empty.
		mDetails.clear();
		this.mType = type;
		if (details != null) {
			mDetails.addAll(details);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDetails.size();
	}

	@Override
	public Object getItem(int position) {
		return mDetails.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CourseViewHolder resultHolder;
		if (convertView == null) {
			resultHolder = new CourseViewHolder();
			convertView = mInflater.inflate(R.layout.mine_course_template,
					parent, false);
			resultHolder.tv_course_date = (TextView) convertView
					.findViewById(R.id.tv_course_date);
			resultHolder.tv_course_day = (TextView) convertView
					.findViewById(R.id.tv_course_day);
			resultHolder.tv_course_month = (TextView) convertView
					.findViewById(R.id.tv_course_month);
			resultHolder.tv_detailtime = (TextView) convertView
					.findViewById(R.id.tv_detailtime);
			resultHolder.img_course_type = (ImageView) convertView
					.findViewById(R.id.img_course_type);
			resultHolder.tv_detailclass = (TextView) convertView
					.findViewById(R.id.tv_detailclass);
			resultHolder.tv_detailaddr = (TextView) convertView
					.findViewById(R.id.tv_detailaddr);
			resultHolder.img_course_others = (ImageView) convertView
					.findViewById(R.id.img_course_others);
			resultHolder.tv_course_others = (TextView) convertView
					.findViewById(R.id.tv_course_others);
			resultHolder.tv_course_status = (TextView) convertView
					.findViewById(R.id.tv_course_status);
			resultHolder.tv_course_order = (TextView) convertView
					.findViewById(R.id.tv_course_order);
			convertView.setTag(resultHolder);
		} else {
			resultHolder = (CourseViewHolder) convertView.getTag();
		}

		HashMap<String, String> data = mDetails.get(position);
		// Only the booking page swaps the status label for the order label; the sign-in branch
		// changes nothing.
		if (mType != Constant.COURSES_MINE) {
			if (mType == Constant.COURSES_MINE_BOOK) {// "预定"模块下才显示(即满员、接受预定、已取消)
				resultHolder.tv_course_status.setVisibility(View.GONE);
				resultHolder.tv_course_order.setVisibility(View.VISIBLE);
			} else if (mType == Constant.COURSES_MINE_SIGN) {
			}
		}
		// START_TIME and END_TIME must hold a date and a time separated by whitespace, because
		// index 1 of each split is read below.
		mStartTime = data.get("START_TIME").split("\\s+");// 课程开始的时间(eg.
															// "2015-04-15
															// 06:45:00")
		mEndTime = data.get("END_TIME").split("\\s+");// 课程结束的时间
		// From "2015-04-15" this shows day "15" and month "04月".
		resultHolder.tv_course_day.setText(mStartTime[0].split("-")[2]);// 设置日
		resultHolder.tv_course_month.setText(mStartTime[0].split("-")[1] + "月");// 设置月
		// A time of length 8 has seconds: "06:45:00" and "08:00:00" become "06:45 - 08:00". The
		// end time is trimmed only when the start time is.
		if (mStartTime[1].length() == 8) {// 带秒的时间--去掉秒
			resultHolder.tv_detailtime.setText(mStartTime[1].replaceFirst(
					":\\d{2}$", "")
					+ " - " + mEndTime[1].replaceFirst(":\\d{2}$", ""));
		} else {
			resultHolder.tv_detailtime.setText(mStartTime[1] + " - "
					+ mEndTime[1]);
		}
		resultHolder.tv_detailclass.setText(data.get("NAME"));// 设置课程的具体名称
		// 首先获取健身馆，若没有则获取课程所属的健身馆
		String club = data.get("CLUB");
		if (TextUtils.isEmpty(club)) {
			resultHolder.tv_detailaddr.setText(data.get("CLUB_NAME"));
		} else {
			resultHolder.tv_detailaddr.setText(club);
		}

		// Both counts must be integer strings; a missing or non-numeric value makes
		// Integer.valueOf throw.
		int ORDERED_NUM = Integer.valueOf(data.get("ORDERED_NUM"));
		int LIMIT_NUM = Integer.valueOf(data.get("LIMIT_NUM"));
		resultHolder.tv_course_others.setText("已预约 " + ORDERED_NUM + "/额定 "
				+ LIMIT_NUM);
		// The cancelled check comes first, so it wins over the capacity colours. With 20 booked of
		// 20 the badge shows full; with 12 of 20 it shows that bookings are accepted.
		if ("1".equals(data.get("RECYCLE_STATE"))) {// 当课程状态==取消的时候，不区分类别
			resultHolder.tv_course_others.setText("已取消");
			resultHolder.tv_course_others
					.setBackgroundResource(R.color.course_type_cancel);
			resultHolder.img_course_others
					.setBackgroundResource(R.drawable.bg_flag_triangle_3);
		} else if (ORDERED_NUM >= LIMIT_NUM) { // 额定满员
			resultHolder.tv_course_others
					.setBackgroundResource(R.color.course_type_notify);
			resultHolder.img_course_others
					.setBackgroundResource(R.drawable.bg_flag_triangle_2);
		} else if (ORDERED_NUM < LIMIT_NUM) { // 接受预定
			resultHolder.tv_course_others
					.setBackgroundResource(R.color.course_type_ok);
			resultHolder.img_course_others
					.setBackgroundResource(R.drawable.bg_flag_triangle_1);
		}

		// 有课程状态时，显示右下角状态
		// -- 【CLASS_STATE】课程状态（1：待签到，2：待评价，3：已完成，4：无效，5：其他）
		String CLASS_STATE_S = data.get("CLASS_STATE");// 课程状态-伴随时间
		if (CLASS_STATE_S != null) {
			resultHolder.tv_course_status.setVisibility(View.VISIBLE);
			int CLASS_STATE = Integer.valueOf(CLASS_STATE_S);
			// Clears any background left by a recycled row, since only states 3 and 4 set one.
			resultHolder.tv_course_status.setBackgroundResource(0);
			switch (CLASS_STATE) {
			case 1:
				resultHolder.tv_course_status.setText("待签到");
				break;
			case 2:
				resultHolder.tv_course_status.setText("待评价");
				break;
			case 3:
				resultHolder.tv_course_status.setText("已完成");
				resultHolder.tv_course_status
						.setBackgroundResource(R.drawable.bg_icon_notify_already);
				break;
			case 4:
				resultHolder.tv_course_status.setText("无效");
				resultHolder.tv_course_status
						.setBackgroundResource(R.drawable.bg_icon_notify_waiting);
				break;
			case 5:
				resultHolder.tv_course_status.setText("其他");
				break;

			default:
				break;
			}

		} else {
			resultHolder.tv_course_status.setVisibility(View.GONE);
		}

		// 课程类型-团课/PT
		if (!TextUtils.isEmpty(data.get("CLASS_TYPE"))) {
			mCourseType = Integer.valueOf(data.get("CLASS_TYPE"));

			if (mCourseType == 1) {// 团课-显示团课的UI界面
				resultHolder.img_course_type
						.setBackgroundResource(R.drawable.icon_lessons_group_s);
			} else {
				resultHolder.img_course_type
						.setBackgroundResource(R.drawable.icon_lessons_pt_s);
			}
		} else {
			// Resource 0 removes the icon, so a recycled row does not keep the previous course's
			// type.
			resultHolder.img_course_type.setBackgroundResource(0);
		}

		// 今天、明天、后天、几天后
		try {
			// 获取系统的日期
			mCalendar = Calendar.getInstance();
			// 年
			int year = mCalendar.get(Calendar.YEAR);
			// 月
			int month = mCalendar.get(Calendar.MONTH) + 1;
			// 日
			int day = mCalendar.get(Calendar.DAY_OF_MONTH);

			// Both dates are parsed at midnight, so the difference rounds to whole days. For example,
			// a course on 2015-04-17 seen on 2015-04-15 gives 2, which shows "后天". mCalendar is
			// refreshed on each bind, so "today" is the day the row is bound.
			mDateTemp = df.parse(mStartTime[0]).getTime();
			// Today is rebuilt from calendar fields without zero padding, e.g. "2015-4-5", which
			// df still parses to midnight.
			Date static_date = df.parse(year + "-" + month + "-" + day);
			// Rounding rather than truncating stops a 23- or 25-hour day around a clock change
			// from shifting the count by one.
			int inteval = (int) Math.round((mDateTemp - static_date.getTime()) / (24 * 60 * 60 * 1000.0));

			if (inteval >= 0) {
				switch (inteval) {
				case 0:
					resultHolder.tv_course_date.setText("今天");
					break;
				case 1:
					resultHolder.tv_course_date.setText("明天");
					break;
				case 2:
					resultHolder.tv_course_date.setText("后天");
					break;

				default:
					resultHolder.tv_course_date.setText(inteval + "天后");
					break;
				}

			} else {
				// Any negative difference, one day or many, shows the same past label.
				resultHolder.tv_course_date.setText("之前");
			}
		} catch (Exception e) {
			// A parse failure is only printed; the row is still returned with its other fields
			// bound.
			e.printStackTrace();
		}
		return convertView;
	}
}
