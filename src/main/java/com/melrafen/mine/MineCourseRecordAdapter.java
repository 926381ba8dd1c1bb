/*
 * Turns a list of booked course records into list rows. setData copies the records into the
 * adapter's own list and refreshes, and getView fills a reused ViewHolder from each record. Each
 * record's start and end strings are split into date and time to give the day, the month, the time
 * span and a relative-day label. Further colours and icons come from booked versus limit counts,
 * the sign-in flag and the course type.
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
import com.melrafen.bean.OrderedRecordBean;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MineCourseRecordAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Owned by the adapter. setData clears it and copies into it, so later changes to the caller's
     * list do not reach the rows.
     */
    private ArrayList<OrderedRecordBean.ResultEntity.OrdrerecordsEntity> mRecordList;
    private String mStartTime[];
    private String mEndTime[];
    /**
     * Used both to parse the record's date part and to rebuild today's date, so both sides of the
     * day difference are midnight in the default time zone.
     */
    private DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    private long mDateTemp;
    /**
     * Taken again on each bind, so "today" is the day the row is bound.
     */
    private Calendar mCalendar = Calendar.getInstance();

    public MineCourseRecordAdapter(Context mContext) {
        mInflater = LayoutInflater.from(mContext);
        mRecordList = new ArrayList<OrderedRecordBean.ResultEntity.OrdrerecordsEntity>();
    }

    public void setData(ArrayList<OrderedRecordBean.ResultEntity.OrdrerecordsEntity> recordList) {
        // A null argument just empties the list, and notifyDataSetChanged still runs so the view
        // shows no rows.
        mRecordList.clear();
        if (recordList != null) {
            mRecordList.addAll(recordList);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mRecordList.size();
    }

    @Override
    public Object getItem(int position) {
        return mRecordList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when setData changes the order.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        // Views are inflated once and then recycled with their holder. Every field therefore has
        // to be set on each bind, or the row keeps the previous record's value.
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.mine_course_template, parent, false);

            holder.tvCourseDate = (TextView) view.findViewById(R.id.tv_course_date);
            holder.tvCourseDay = (TextView) view.findViewById(R.id.tv_course_day);
            holder.tvCourseMonth = (TextView) view.findViewById(R.id.tv_course_month);
            holder.tvDetailTime = (TextView) view.findViewById(R.id.tv_detailtime);
            holder.imgCourseType = (ImageView) view.findViewById(R.id.img_course_type);
            holder.tvDetailClass = (TextView) view.findViewById(R.id.tv_detailclass);
            holder.tvDetailAddr = (TextView) view.findViewById(R.id.tv_detailaddr);
            holder.imgCourseOthers = (ImageView) view.findViewById(R.id.img_course_others);
            holder.tvCourseOthers = (TextView) view.findViewById(R.id.tv_course_others);
            holder.tvCourseStatus = (TextView) view.findViewById(R.id.tv_course_status);
            holder.tvCourseOrder = (TextView) view.findViewById(R.id.tv_course_order);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        OrderedRecordBean.ResultEntity.OrdrerecordsEntity singleRecord = mRecordList.get(position);
        // Each time string is expected as a date and a time separated by whitespace. Index 0 holds
        // yyyy-MM-dd and index 1 holds the time.
        mStartTime = singleRecord.getStarttime().split("\\s+");
        mEndTime = singleRecord.getEndtime().split("\\s+");

        // The third and second dash-separated pieces of the date give the day and the month. A
        // month piece "03" is shown as 03月.
        holder.tvCourseDay.setText(mStartTime[0].split("-")[2]);
        holder.tvCourseMonth.setText(mStartTime[0].split("-")[1] + "月");
        // An 8-character time means HH:mm:ss, and the seconds are stripped, so "09:30:00" and
        // "10:30:00" show as 09:30 - 10:30. Other lengths are shown as they come.
        if (mStartTime[1].length() == 8) {
            holder.tvDetailTime.setText(mStartTime[1].replaceFirst(":\\d{2}$", "") + " - " + mEndTime[1].replaceFirst(":\\d{2}$", ""));
        } else {
            holder.tvDetailTime.setText(mStartTime[1] + " - " + mEndTime[1]);
        }

        holder.tvDetailClass.setText(singleRecord.getClassname());
        String club = singleRecord.getClubname();
        holder.tvDetailAddr.setText(club);
        holder.tvCourseOthers.setText("已预约 " + singleRecord.getIsconfirm() + "/额定 " + singleRecord.getLimitnum());
        // The two branches cover every pair of counts. For example, 8 booked with a limit of 8
        // gets the notify colour, and 5 of 8 gets the ok colour.
        if (singleRecord.getIsconfirm() >= singleRecord.getLimitnum()) {// 已满
            holder.tvCourseOthers.setBackgroundResource(R.color.course_type_notify);
            holder.imgCourseOthers.setBackgroundResource(R.drawable.bg_flag_triangle_2);
        } else if (singleRecord.getIsconfirm() < singleRecord.getLimitnum()) {// 未满
            holder.tvCourseOthers.setBackgroundResource(R.color.course_type_ok);
            holder.imgCourseOthers.setBackgroundResource(R.drawable.bg_flag_triangle_1);
        }
        if (singleRecord.getIssign() == 1) {// 已签到
            holder.tvCourseStatus.setText("已签到");
            holder.tvCourseStatus.setBackgroundResource(R.drawable.bg_icon_notify_already);
        } else {// 未签到
            holder.tvCourseStatus.setText("未签到");
            holder.tvCourseStatus.setBackgroundResource(R.drawable.bg_icon_notify_waiting);
        }
        // The icon is set only when a class type is present. Any value other than GROUP gets the
        // private-course icon.
        if (!TextUtils.isEmpty(singleRecord.getClasstype())) {
            String courseType = singleRecord.getClasstype();
            if ("GROUP".equals(courseType)) {// 团课
                holder.imgCourseType.setBackgroundResource(R.drawable.icon_lessons_group_s);
            } else {// 私课
                holder.imgCourseType.setBackgroundResource(R.drawable.icon_lessons_pt_s);
            }
        }
        try {// 第一列显示课程时间描述
            // Refreshed on each bind, so rows bound after midnight measure from the new day.
            mCalendar = Calendar.getInstance();
            mDateTemp = df.parse(mStartTime[0]).getTime();
            // Whole days from today's midnight to the course date, rounded to the nearest day.
            // A course two days ahead gives 2, shown as 后天, and negative means past. Today's text
            // may lack leading zeros; the parser still reads it.
            int inteval = (int) Math.round((mDateTemp - df.parse(mCalendar.get(Calendar.YEAR) + "-" + (mCalendar.get(Calendar.MONTH) + 1) + "-" + mCalendar.get(Calendar.DAY_OF_MONTH)).getTime()) / (1000.0 * 60 * 60 * 24));
            // Labels run 今天, 明天, 后天 for 0 to 2 and then N天后, so 5 shows 5天后. Any negative
            // difference shows 之前.
            if (inteval >= 0) {
                switch (inteval) {
                    case 0:
                        holder.tvCourseDate.setText("今天");
                        break;
                    case 1:
                        holder.tvCourseDate.setText("明天");
                        break;
                    case 2:
                        holder.tvCourseDate.setText("后天");
                        break;
                    default:
                        holder.tvCourseDate.setText(inteval + "天后");
                        break;
                }
            } else {
                holder.tvCourseDate.setText("之前");
            }
        } catch (Exception e) {
            // If a date fails to parse, the stack trace is printed and tvCourseDate keeps whatever
            // text the recycled row already had.
            e.printStackTrace();
        }
        return view;
    }

    class ViewHolder {
        TextView tvCourseDate;// 课程时间（几天后）
        TextView tvCourseDay;// 课程日期中的日
        TextView tvCourseMonth;// 课程日期中的月
        TextView tvDetailTime;// 课程时间段
        ImageView imgCourseType;// 课程类型
        TextView tvDetailClass;// 课程名称
        TextView tvDetailAddr;// 俱乐部名称
        ImageView imgCourseOthers;// 预约人数标签左侧的三角形
        TextView tvCourseOthers;// 预约人数
        TextView tvCourseStatus;// 签到状态
        TextView tvCourseOrder;// 课程预约状态
    }
}
