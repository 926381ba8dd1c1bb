/*
 * Binds a list of course records, each a map of string fields, to rows of the coach course list.
 * getView reuses each row's views through a CourseViewHolder kept as the row tag. It then fills
 * the day, month, time range, name, club and booking counts, colours the status flag, and shows
 * the lock count and the class-type icon. Finally it labels the date relative to today, using
 * mDateFormat and mCal, which are both created once in the constructor.
 */
package com.melrafen.mine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrafen.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * @function 私教上课的课程列表
 */
public class MineCoachWorkFlowAdapter extends BaseAdapter{
	/**
	 * Each map needs START_TIME and END_TIME as "yyyy-MM-dd HH:mm[:ss]" strings, plus numeric
	 * ORDERED_NUM and LIMIT_NUM, NAME and CLUB.
	 */
	private ArrayList<HashMap<String, String>> mDataList;
	private Context mContext;
	/**
	 * Only read in getView, so "today" is the day the adapter was constructed.
	 */
	private Calendar mCal;
	private DateFormat mDateFormat;
	
	public MineCoachWorkFlowAdapter(ArrayList<HashMap<String, String>> details, Context context){
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		mDataList = details;
		mContext = context;
		mCal = Calendar.getInstance();
	}
	
	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CourseViewHolder holder;
		if(null == convertView){
			holder = new CourseViewHolder();
			// Inflated only when the list has no recycled row; later calls get the same views back
			// from the tag.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mine_coach_workflow_template, null);
			holder.tv_course_date = (TextView) convertView.findViewById(R.id.tv_course_date);
			holder.tv_course_day = (TextView) convertView.findViewById(R.id.tv_course_day);
			holder.tv_course_month = (TextView) convertView.findViewById(R.id.tv_course_month);
			holder.tv_detailtime = (TextView) convertView.findViewById(R.id.tv_detailtime);
			holder.img_course_type = (ImageView) convertView.findViewById(R.id.img_course_type);
			holder.tv_detailclass = (TextView) convertView.findViewById(R.id.tv_detailclass);
			holder.tv_detailaddr = (TextView) convertView.findViewById(R.id.tv_detailaddr);
			holder.img_course_others = (ImageView) convertView.findViewById(R.id.img_course_others);
			holder.tv_course_others = (TextView) convertView.findViewById(R.id.tv_course_others);
			holder.tv_lock_number = (TextView) convertView.findViewById(R.id.tv_lock_number);
			holder.img_lock = (ImageView) convertView.findViewById(R.id.img_lock);
			holder.layout_main = (RelativeLayout) convertView.findViewById(R.id.layout_main);
			convertView.setTag(holder);
		}else{
			holder = (CourseViewHolder)convertView.getTag();
		}
		
		HashMap<String, String> data = mDataList.get(position);
		String[] arrs_start = data.get("START_TIME").split("\\s+");//截取时间和日期,空格可为多个
		String[] arrs_end = data.get("END_TIME").split("\\s+");
		// The date part splits on "-", so index 2 is the day and index 1 the month.
		holder.tv_course_day.setText(arrs_start[0].split("-")[2]);//截取日期，显示“日”
		holder.tv_course_month.setText(arrs_start[0].split("-")[1] + "月");//截取日期，显示“月”
		// A time with seconds such as 10:30:00 has eight characters; the regex drops the trailing
		// ":00" from both ends, giving "10:30 - 11:30". The end time is trimmed under the same
		// test, by the start time's length.
		if(arrs_start[1].length() == 8){//10:30:00==arrs_start[1]
			holder.tv_detailtime.setText(arrs_start[1].replaceFirst(":\\d{2}$", "") + " - " + arrs_end[1].replaceFirst(":\\d{2}$", ""));
		}else{
			holder.tv_detailtime.setText(arrs_start[1] + " - " + arrs_end[1]);
		}
		holder.tv_detailclass.setText(data.get("NAME"));
		int orderedNum = Integer.valueOf(data.get("ORDERED_NUM"));
		int limitNum = Integer.valueOf(data.get("LIMIT_NUM"));
		holder.tv_detailaddr.setText(data.get("CLUB"));
		// Set on every call, so a recycled row that showed "已取消" gets the counts back unless this
		// record is also cancelled.
		holder.tv_course_others.setText("已预约 "+ orderedNum + "/额定 " + limitNum);

		
		//判断课程状态：已取消>已预约满>未满，颜色标志差异
		if("1".equals(data.get("RECYCLE_STATE"))){//1:回收站的
			// A recycled record overrides the counts: the text becomes "已取消" and the main layout
			// is made non-clickable.
			holder.tv_course_others.setText("已取消");
			holder.tv_course_others.setBackgroundResource(R.color.course_type_cancel);
			holder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_3);
			holder.layout_main.setClickable(false);
		}else if(orderedNum >= limitNum){
			holder.tv_course_others.setBackgroundResource(R.color.course_type_notify);
			holder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_2);
		}else if(orderedNum < limitNum){
			holder.tv_course_others.setBackgroundResource(R.color.course_type_ok);
			holder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_1);
		}
		
		//显示锁团数目
		String lock_num = data.get("LOCKED_NUM");
		// A missing or non-positive LOCKED_NUM clears the text and hides the lock icon, so a
		// recycled row does not keep another record's lock.
		if(null == lock_num || Integer.valueOf(lock_num) <= 0){
			holder.tv_lock_number.setText("");
			holder.img_lock.setVisibility(View.GONE);
		}else{
			holder.tv_lock_number.setText(lock_num + "人");
			holder.img_lock.setVisibility(View.VISIBLE);
		}
		
		//显示团课、私教图标
		if(!"".equals(data.get("CLASS_TYPE")) && null != data.get("CLASS_TYPE")){
			// A CLASS_TYPE of 1 picks the group icon and any other number the personal-training
			// icon; a missing or empty value leaves the icon untouched.
			if(Integer.valueOf(data.get("CLASS_TYPE")) == 1){//团课\私教
				holder.img_course_type.setBackgroundResource(R.drawable.icon_lessons_group_s );
			}else{
				holder.img_course_type.setBackgroundResource(R.drawable.icon_lessons_pt_s);
			}
		}
		
		try {
			long dateTmp = mDateFormat.parse(arrs_start[0]).getTime();
			// Today is rebuilt as a yyyy-MM-dd string and parsed with the same format, so both
			// values fall on local midnight; Calendar months are zero-based, hence the +1.
			long today = mDateFormat.parse(mCal.get(Calendar.YEAR) + "-"+ (mCal.get(Calendar.MONTH)+1) + "-" + mCal.get(Calendar.DAY_OF_MONTH)).getTime();
			// Whole days between the two midnights, rounded, e.g. 172800000 ms / 86400000 = 2 shows
			// "后天"; a past date gives a negative count and shows "之前".
			int inteval = (int)Math.round((dateTmp - today)/(1000*60*60*24.0));
			if(inteval >=0 ){
				switch(inteval){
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
					holder.tv_course_date.setText(inteval + "天后");
					break;
				}
			}else{
				holder.tv_course_date.setText("之前");
			}
		} catch (Exception e) {
			// A date that fails to parse is only printed, and the date label keeps its previous
			// text.
			e.printStackTrace();
		}
		return convertView;
	}
	class CourseViewHolder{
		TextView tv_course_date, tv_course_day, tv_course_month, tv_detailtime, tv_detailclass, tv_detailaddr;
		ImageView img_course_type, img_course_others, img_lock;
		TextView tv_course_others, tv_lock_number;
		RelativeLayout layout_main;
	}
}
