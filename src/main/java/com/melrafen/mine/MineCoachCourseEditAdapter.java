/*
 * Binds a list of member rows, each a map of string fields, to reused row views for one course:
 * avatar, name, last workout, card name, age, and the booking, sign-in and scoring states. getView
 * fills a ViewHolder for each row and sets tap handlers that open member or card screens or start
 * one of two background service calls. Those calls run in AsyncTask subclasses that copy the
 * shared holder2 field when they are constructed, so a handler must set holder2 before creating
 * the task. onPreExecute shows a progress dialog, and onPostExecute updates the row it copied and
 * closes the dialog.
 */
package com.melrafen.mine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrafen.R;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.ImageThreadPool;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MineCoachCourseEditAdapter extends BaseAdapter {

	String classGuid;
	private Context mContext;
	private ArrayList<HashMap<String, String>> datas;
	/**
	 * df parses to day precision, so nowTime and courseTime are both midnight values. df2 parses
	 * date-time text to the minute for the sign-in window check.
	 */
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Replaced at the start of each getView call, so age and the time window always use the clock
	 * at binding time.
	 */
	Calendar c = Calendar.getInstance();

	int day;// 与今天的时间差
	long courseTime;// 上次健身日期
	String date;// 上次健身日期
	String birthday;// 生日
	long nowTime;
	/**
	 * startTime and endTime must match df2's pattern; if either fails to parse, the exception
	 * skips the rest of that row's binding, including the score state.
	 */
	String startTime;// 当前课程开始时间
	String endTime;// 当前课程结束时间

	int leftCourses;
	int fullCourses;

	ViewHolder holder2;

	public MineCoachCourseEditAdapter(Context mContext, ArrayList<HashMap<String, String>> datas,
			String startTime, String endTime, String classGuid) {
		this.mContext = mContext;
		this.datas = datas;
		this.startTime = startTime;
		this.endTime = endTime;
		this.classGuid = classGuid;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		int count = 0;
		if (datas != null)
			count = datas.size();
		return count;
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// With no recycled view, a row is inflated and its views are looked up once; later reuse
		// reads them back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.mine_coach_course_edit_member_template, null);
			holder.img_header = (ImageView) convertView
					.findViewById(R.id.img_header);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_detail = (TextView) convertView
					.findViewById(R.id.tv_detail);

			holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);

			holder.tv_card_name = (TextView) convertView
					.findViewById(R.id.tv_card_name);

			holder.tv_status_yuyue = (TextView) convertView
					.findViewById(R.id.tv_status_yuyue);
			holder.tv_status_qiandao = (TextView) convertView
					.findViewById(R.id.tv_status_qiandao);
			holder.tv_status_pingjia = (TextView) convertView
					.findViewById(R.id.tv_status_pingjia);
			holder.tv_status_wancheng = (TextView) convertView
					.findViewById(R.id.tv_status_wancheng);

			holder.tv_status_yuyue_time = (TextView) convertView
					.findViewById(R.id.tv_status_yuyue_time);
			holder.tv_status_qiandao_time = (TextView) convertView
					.findViewById(R.id.tv_status_qiandao_time);
			holder.tv_status_pingjia_time = (TextView) convertView
					.findViewById(R.id.tv_status_pingjia_time);
			holder.tv_status_wancheng_time = (TextView) convertView
					.findViewById(R.id.tv_status_wancheng_time);

			holder.layout_info = (RelativeLayout) convertView
					.findViewById(R.id.layout_info);
			holder.layout_card = (RelativeLayout) convertView
					.findViewById(R.id.layout_card);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// nowTime is today's midnight, built from year, month and day and parsed back with df.
			// Calendar months start at 0, so month field 2 becomes "3" in the string.
			c = Calendar.getInstance();
			nowTime = df.parse(
					c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1)
							+ "-" + c.get(Calendar.DAY_OF_MONTH)).getTime();

			if (datas != null && datas.size() > 0) {

				final HashMap<String, String> data = datas.get(position);

				// The avatar is loaded only when AVATAR_SHOW_STATE is "1" and AVATAR is not the
				// text "NULL". The view's tag is set to the URL so that ImageCallBack can find
				// this view once the download finishes. The placeholder shows until then.
				if ("1".equals(data.get("AVATAR_SHOW_STATE"))
						&& !"NULL".equals(data.get("AVATAR"))) {
					String imageUrl = Constant.IMAGEURL + data.get("AVATAR");
					String filename = Constant.PICTURE_STORE + "avatar/"
							+ data.get("AVATAR");

					holder.img_header.setTag(imageUrl);
					holder.img_header.setImageResource(R.drawable.avatar_over);
					ImageThreadPool.loadDrawable(imageUrl, filename,
							new ImageCallBack(imageUrl, convertView));
				} else {
					// Clearing the tag on a recycled view means a late download for its earlier
					// URL no longer finds it.
					holder.img_header.setTag(null);
					holder.img_header.setImageResource(R.drawable.avatar_over);
				}

				// 数据映射
				holder.tv_name.setText(data.get("NAME"));

				date = data.get("LAST_CLASS_TIME");
				// An empty string and the text "NULL" both mean there is no last class.
				if ("".equals(date) || "NULL".equals(date)) {
					holder.tv_detail.setText("上次健身：暂无");
				} else {
					courseTime = df.parse(date).getTime();
					// Both values are midnight values; the float division keeps the fraction that a
					// clock change leaves, and the rounding below gives whole days. For example, a
					// class three days ago gives 3 and shows "3天前".
					float inteval1 = (nowTime - courseTime) / (1000 * 60 * 60 * 24f);

					day = new BigDecimal(inteval1)
							.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
					
					// Days 3 to 5 show "N days ago", 0 shows today and 1 shows yesterday. Day 2,
					// negative days and days over 5 fall through to the raw date text.
					if (day <= 5 && day > 2) {
						holder.tv_detail.setText("上次健身：" + day + "天前");
					} else if (day == 0) {
						holder.tv_detail.setText("上次健身：今天");
					} else if (day == 1) {
						holder.tv_detail.setText("上次健身：昨天");
					} else {
						holder.tv_detail.setText("上次健身：" + date);
					}
				}

				holder.tv_card_name.setText(data.get("CARD_NAME"));

				birthday = data.get("BIRTHDAY");

				// Age counts years only, from the text before the first "-". Birth year 1990 with
				// current year 2020 shows 30. A missing or non-numeric BIRTHDAY shows no age.
				try {
					holder.tv_info.setText("男 | "
							+ (c.get(Calendar.YEAR) - Integer.valueOf(birthday
									.split("-")[0])));
				} catch (Exception e) {
					holder.tv_info.setText("男");
				}

				// A null ORDER_TIME passes the checks and splitTime turns it into an empty text.
				String ORDER_TIME = data.get("ORDER_TIME");
				if ("".equals(ORDER_TIME) || "NULL".equals(ORDER_TIME))
					holder.tv_status_yuyue_time.setText("");
				else {
					// Expects "date time" separated by whitespace. A single part is shown as is.
					holder.tv_status_yuyue_time.setText(splitTime(ORDER_TIME));
				}

				// A recycled view may still carry a listener from another row, so it is cleared
				// before the sign-in state decides whether to add a new one.
				holder.tv_status_qiandao.setOnClickListener(null);
				if ("1".equals(data.get("SIGN_STATE"))) {// 已签到
					holder.tv_status_qiandao.setText("已签到");
					// When SIGN_STATE is "1", SIGN_TIME should hold a date and a time.
					holder.tv_status_qiandao_time.setText(splitTime(data
							.get("SIGN_TIME")));
				} else {// 未签到
					holder.tv_status_qiandao.setText("未签到");
					holder.tv_status_qiandao
							.setBackgroundResource(R.drawable.bg_icon_notify_todo);
					holder.tv_status_qiandao_time.setText("");

					// 时间限制，开始时间与结束时间正负一个小时范围内可以代签到
					String timeNow = c.get(Calendar.YEAR) + "-"
							+ (c.get(Calendar.MONTH) + 1) + "-"
							+ c.get(Calendar.DAY_OF_MONTH) + " "
							+ c.get(Calendar.HOUR_OF_DAY) + ":"
							+ c.get(Calendar.MINUTE);

					// holder2 is shared by the whole adapter. A tap points it at the tapped row's
					// holder, and each task keeps the holder2 it was created with.
					holder2 = holder;
					// The window is strictly under one hour either side of the start or the end.
					// With a start at 10:00, 9:30 is 30 minutes away and qualifies, while 8:59 is
					// 61 minutes away and does not.
					if (Math.abs((df2.parse(timeNow)).getTime()
							- (df2.parse(startTime)).getTime()) < 60 * 60 * 1000
							|| Math.abs((df2.parse(timeNow)).getTime()
									- (df2.parse(endTime)).getTime()) < 60 * 60 * 1000) {

						holder2.tv_status_qiandao.setText("代签到");
						// Sign-in on a member's behalf takes two taps. The first tap clears the
						// time and replaces this listener, and the second sends the request.
						holder.tv_status_qiandao
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										holder.tv_status_qiandao_time
												.setText("");// 签到时间
										holder.tv_status_qiandao
												.setBackgroundResource(R.drawable.bg_icon_notify_todo);
										holder.tv_status_qiandao
												.setOnClickListener(new OnClickListener() {
													@Override
													public void onClick(View v) {
														holder2 = holder;
														// Sends ORDER_GUID with the coach's GUID and token,
														// in the order doInBackground reads them.
														new TrainerSignAsyncTask()
																.execute(data
																		.get("ORDER_GUID"),
																		Constant.GUID,
																		Constant.UTOKEN);
													}
												});
									}
								});

					}
				}

				if ("1".equals(data.get("SCORE_STATE"))) {// 已评分
					holder.tv_status_pingjia.setText("已评分");
					holder.tv_status_pingjia_time.setText(splitTime(data
							.get("SCORE_TIME")));
					holder.tv_status_wancheng
							.setBackgroundResource(R.drawable.icon_notify_ok);
				} else {// 未评分
					holder.tv_status_pingjia.setText("未评分");
					holder.tv_status_pingjia
							.setBackgroundResource(R.drawable.bg_icon_notify_todo);
					holder.tv_status_pingjia_time.setText("");
				}

				holder.tv_status_wancheng_time.setText("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 跳转到详细资料界面
		holder.layout_info.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext,
						MineMemberAccountActivity.class);
				intent.putExtra("memberGuid",
						datas.get(position).get("GUID"));
				mContext.startActivity(intent);
			}
		});

		// 跳转到课程卡详情界面
		holder.layout_card.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						CourseCardDetailActivity.class);
				intent.putExtra("cardGuid",
						datas.get(position).get("CARD_GUID"));
				mContext.startActivity(intent);
			}
		});

		// 代取消预约
		holder.tv_status_yuyue.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				holder2 = holder;
				// The parameter order classGuid, member GUID, coach GUID, token matches the keys
				// in doInBackground.
				new TrainerCancelPrivateClassOrderAsyncTask().execute(classGuid,
						datas.get(position).get("GUID"),
						Constant.GUID, Constant.UTOKEN);
			}
		});

		return convertView;
	}

	/**
	 * Splits on runs of whitespace. Two or more parts show the first two on separate lines and
	 * drop the rest, one part is returned as is, and null or an empty string gives an empty text.
	 */
	private String splitTime(String value) {
		if (value == null)
			return "";
		String[] time = value.split("\\s+");
		return time.length > 1 ? time[0] + "\n" + time[1] : time[0];
	}

	/**
	 * Holds the URL tag and the row view that were current when the load started.
	 */
	private class ImageCallBack implements ImageThreadPool.DoneLoadingCallback {

		String tag;
		View converView;

		public ImageCallBack(String tag, View convertView) {
			this.tag = tag;
			this.converView = convertView;
		}

		@Override
		public void doneLoading(Bitmap bitmap) {
			// If the row was rebound to another URL or to no avatar, no view carries this tag and
			// the bitmap is dropped.
			ImageView imageView = (ImageView) converView.findViewWithTag(tag);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	class ViewHolder {

		ImageView img_header;
		TextView tv_name;
		TextView tv_detail;

		TextView tv_info;

		TextView tv_card_name;

		TextView tv_status_yuyue;
		TextView tv_status_qiandao;
		TextView tv_status_pingjia;
		TextView tv_status_wancheng;

		TextView tv_status_yuyue_time;
		TextView tv_status_qiandao_time;
		TextView tv_status_pingjia_time;
		TextView tv_status_wancheng_time;

		RelativeLayout layout_info;
		RelativeLayout layout_card;

	}

	/**
	 * Copies holder2 when the task is created, so a later tap on another row cannot redirect this
	 * task's result.
	 */
	class TrainerCancelPrivateClassOrderAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		ViewHolder target = holder2;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				// Duration 0 is Toast.LENGTH_SHORT. On success only the booking cell changes. On
				// failure the row is left as it was.
				Toast.makeText(mContext, "教练代取消预约成功!", 0).show();
				target.tv_status_yuyue
						.setBackgroundResource(R.drawable.bg_icon_notify_already);
				target.tv_status_yuyue.setText("未预约");
			} else {
				Toast.makeText(mContext, "教练代取消预约失败，请重试!", 0).show();
			}
			AndroidTools.cancleProgressDialog(mContext);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(mContext);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "classGuid", "memberGuid", "trainerGuid", "token" };
			String[] values = { params[0], params[1], params[2], params[3] };
			String[] properties = { "VALUE" };
			HashMap<String, String> data_result = AndroidTools.getSoapResult(
					"TrainerCancelPrivateClassOrder", keys, values, properties,
					1);
			// Success needs a non-empty result whose VALUE is "0"; a null result, an empty result
			// or any other VALUE counts as failure.
			return (data_result != null && data_result.size() > 0) ? ("0"
					.equals(data_result.get("VALUE")) ? true : false) : false;
		}

	}

	/* 教练代签到 */
	class TrainerSignAsyncTask extends AsyncTask<String, Void, Boolean> {

		ViewHolder target = holder2;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (result) {
				Toast.makeText(mContext, "教练代签到成功!", 0).show();
				// Only the background changes on success; the cell's text stays as the tap left
				// it.
				target.tv_status_qiandao
						.setBackgroundResource(R.drawable.bg_icon_notify_already);
			} else {
				Toast.makeText(mContext, "教练代签到失败，请重试!", 0).show();
			}
			AndroidTools.cancleProgressDialog(mContext);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(mContext);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The key order matches the execute arguments: order GUID, coach GUID, token.
			String[] keys = { "orderGuid", "trainerGuid", "token", };
			String[] values = { params[0], params[1], params[2] };
			String[] properties = { "VALUE" };
			HashMap<String, String> data_result = AndroidTools.getSoapResult(
					"TrainerSign", keys, values, properties, 1);
			return (data_result != null && data_result.size() > 0) ? ("0"
					.equals(data_result.get("VALUE")) ? true : false) : false;
		}

	}
}
