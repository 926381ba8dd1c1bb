/*
 * Shows a list of classes for one date, loaded in onResume by one of two SOAP calls chosen by the
 * Constant.ACTIVITY_FROM extra: a group-class query using place GUID and date, or a trainer
 * private-class query using the date alone. Each async task keeps its rows in its own field. On
 * success, onPostExecute copies them into mDatas and calls showClassDetails, which binds an
 * adapter that reads mDatas directly. Tapping a row opens a detail screen for that row's GUID, and
 * the same extra decides which screen. The session GUID and token are reloaded from shared
 * preferences when either static value is empty, and tasks are cancelled in onDestroy.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MainActivity;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * mDatas is the one list shared by the adapter and onItemClick; it is assigned only in a task's
 * onPostExecute, before showClassDetails binds the list.
 */
public class MineCoachScheduleLookActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView mCourseListView;
	private MineCoachScheduleLookAdapter mScheduleAdapter;
	private String mActivityFrom;
	private Intent mIntent;
	private String mSelectDate;
	private String mPlaceGuid;
	private TextView mTvTitle;
	private ImageButton mBtnSign, mBtnAdd;
	private RelativeLayout mNoScheduleLayout;
	private ArrayList<HashMap<String, String>> mDatas;
	/**
	 * Written by a task's doInBackground on a worker thread and read in that task's onPostExecute
	 * on the main thread.
	 */
	private boolean isTokenInvalid = false;
	 // Async Task to access the web
    private GetTrainerPrivateClassAsyncTask mPrivateClassTask;
    private GetGroupClassAsyncTask mGroupClassTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_student_book_course);
		changeSkin(findViewById(R.id.title));

		// The date is sent as a query parameter, shown as the title in schedule mode and passed on
		// to the add screen; placeGuid is used only by the group-class query.
		mSelectDate = getIntent().getStringExtra("date");
		mPlaceGuid = getIntent().getStringExtra("placeGuid");

		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mBtnSign = (ImageButton) findViewById(R.id.btn_sign);
		mBtnAdd=(ImageButton)findViewById(R.id.btn_add);
		mNoScheduleLayout = (RelativeLayout) findViewById(R.id.no_schedule_layout);

		findViewById(R.id.btn_back).setOnClickListener(this);
		mBtnSign.setOnClickListener(this);
		mBtnAdd.setOnClickListener(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// If either GUID or UTOKEN is empty, both are reloaded from shared preferences, with an
		// empty string as the fallback.
		Constant.initServerData(getApplicationContext());
		if (AndroidTools.checkIfNULL(Constant.GUID)
				|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(), Constant.GUID_SP,
					"");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP,
					"");
		}
		// Read again on every resume. If the extra matches neither value, no task runs and the
		// list is never bound.
		mActivityFrom = getIntent().getStringExtra(Constant.ACTIVITY_FROM);
		if ("BookCoachCalendarActivity".equals(mActivityFrom)) {
			//抢团课；获取信息接口不同
			mGroupClassTask = new GetGroupClassAsyncTask();
			// The argument order must match the index order in
			// GetGroupClassAsyncTask.doInBackground: place GUID, date, member GUID, token.
			mGroupClassTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,mPlaceGuid, mSelectDate, Constant.GUID,Constant.UTOKEN);
			mBtnSign.setVisibility(View.VISIBLE);
		} else if ("MineCoachScheduleActivity".equals(mActivityFrom)) {
			mTvTitle.setText(mSelectDate);
			mBtnAdd.setVisibility(View.VISIBLE);
			mBtnSign.setVisibility(View.GONE);
			mBtnAdd.setOnClickListener(this);
			// Each resume creates a new task, and the field keeps only the newest one for
			// onDestroy to cancel.
			mPrivateClassTask = new GetTrainerPrivateClassAsyncTask();
			mPrivateClassTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, mSelectDate, Constant.GUID,
					Constant.UTOKEN);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The adapter takes no data of its own and reads mDatas on every call, so mDatas must be
	 * assigned before this runs. A fresh adapter is set each time a task succeeds.
	 */
	private void showClassDetails() {
		mCourseListView = (ListView) findViewById(R.id.courseList);
		mCourseListView.setDividerHeight(15);
		mScheduleAdapter = new MineCoachScheduleLookAdapter();
		mCourseListView.setAdapter(mScheduleAdapter);
		mCourseListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position indexes mDatas exactly as the adapter does. Schedule mode opens the coach
		// detail with GUID and RECYCLE_STATE and closes this screen; every other mode opens the
		// member course detail with GUID only and stays open.
		if ("MineCoachScheduleActivity".equals(mActivityFrom)) {
			mIntent = new Intent(this, MineCoachCourseDetailActivity.class);
			mIntent.putExtra("classGuid", mDatas.get(position).get("GUID"));
			mIntent.putExtra("RECYCLE_STATE",
					mDatas.get(position).get("RECYCLE_STATE"));
			startActivity(mIntent);
			if (Constant.isDebug) {
				CroutonUtil.showCrouton(this, "跳转到教练的档期详情界面!", 1);
			}
			finish();
		} else  {
			mIntent = new Intent(this, MineCourseDetailActivity.class);
			mIntent.putExtra("classGuid", mDatas.get(position).get("GUID"));
			startActivity(mIntent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_add:
			//跳转到添加课程界面
			mIntent=new Intent(this, MineCoachAddSchuleActivity.class);
			mIntent.putExtra("date", mSelectDate);
			startActivity(mIntent);
			finish();
			break;
		case R.id.btn_sign:
			// This button is made visible only in group-class mode and opens MainActivity without
			// closing this screen.
			mIntent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Either field may still be null, depending on which mode ran during onResume.
	 */
	private void cancelTask() {
        @SuppressWarnings("unchecked") // Varargs warning excluded.
        AsyncTask<String, Void, Boolean>[] tasks = new AsyncTask[]{mGroupClassTask, mPrivateClassTask};
        CommonUtil.cancelTask(tasks);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelTask();
	}

	/**
	 * Loads the coach's private classes for the chosen date. On success the empty-schedule layout
	 * is hidden; on failure it is shown, and the token check result is handed on. The progress
	 * dialog opened in onPreExecute is closed at the end of onPostExecute in both branches.
	 */
	class GetTrainerPrivateClassAsyncTask extends
			AsyncTask<String, Void, Boolean> {
		private ArrayList<HashMap<String, String>> mResultDatas;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				mDatas = mResultDatas;
				showClassDetails();
				mNoScheduleLayout.setVisibility(View.GONE);
			} else {
				if (Constant.isDebug) {
					CroutonUtil
							.showCrouton(
									MineCoachScheduleLookActivity.this,
									"未获取到最近的教练的课程数据，可能是没有最近课程或连接出现错误，请重试!",
									2);
				}
				mNoScheduleLayout.setVisibility(View.VISIBLE);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,
						MineCoachScheduleLookActivity.this);
			}
			AndroidTools
					.cancleProgressDialog(MineCoachScheduleLookActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCoachScheduleLookActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// keys and values are paired by index, and params arrive as date, trainer GUID, token
			// in the order onResume passes them.
			String[] keys = { "date", "trainerGuid", "token" };
			String[] values = { params[0], params[1], params[2] };
			// CLUB and LOCKED_NUM are requested here; the adapter reads both.
			String[] properties = { "GUID", "NAME",
					"START_TIME", "END_TIME", "CLUB",
					"CLUB_LOGO", "LIMIT_NUM",
					"ORDERED_NUM", "LOCKED_NUM",
					"RECYCLE_STATE" };

			// The result is kept in the task and copied to mDatas in onPostExecute on the main
			// thread. A null or empty result triggers a second call to test the
			// token, and onPostExecute hands that result to tokenInvaidToOtherAct.
			mResultDatas = AndroidTools.getSoapResultLists("GetTrainerPrivateClass",
					keys, values, properties, 2);
			Boolean hasData = false;
			if (mResultDatas != null && mResultDatas.size() > 0) {
				hasData = true;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid(
						"GetTrainerPrivateClass", keys, values, 2);
				hasData = false;
			}
			return hasData;
		}
	}

	/**
	 * Works like the private-class task but never touches mNoScheduleLayout, so on failure the
	 * screen shows no empty-state view.
	 */
	class GetGroupClassAsyncTask extends AsyncTask<String, Void, Boolean> {
		private ArrayList<HashMap<String, String>> mResultDatas;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				mDatas = mResultDatas;
				showClassDetails();
			} else {
				if (Constant.isDebug) {
					CroutonUtil
							.showCrouton(
									MineCoachScheduleLookActivity.this,
									"未获取到最近的教练的课程数据，可能是没有最近课程或连接出现错误，请重试!",
									2);
				}
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,MineCoachScheduleLookActivity.this);
			}
			 AndroidTools.cancleProgressDialog(MineCoachScheduleLookActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCoachScheduleLookActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Four parameters, in the order onResume passes them: place GUID, date, member GUID,
			// token.
			String[] keys = new String[] { "placeGuid", "date", "memberGuid", "token" };
			String[] values = new String[] { params[0], params[1],params[2],params[3] };
			// This list asks for CLUB_NAME and HASVIDEO rather than CLUB and LOCKED_NUM, which
			// changes what the adapter shows for group rows.
			String[] properties = new String[] { "GUID", "NAME", "START_TIME", "END_TIME",
					"CLUB_NAME","LIMIT_NUM", "ORDERED_NUM", "RECYCLE_STATE", "HASVIDEO"};
			mResultDatas = AndroidTools.getSoapResultLists("GetGroupClassNew", keys,values, properties, 2);
			Boolean hasData = false;
			if (mResultDatas != null && mResultDatas.size() > 0) {
				hasData = true;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid("GetGroupClassNew", keys, values, 2);
				hasData = false;
			}
			return hasData;
		}
	}

	/**
	 * Count and items come straight from mDatas. The fields below are set once when the adapter is
	 * built, so "today" for the relative-day label is fixed at that moment; courseType, startTime
	 * and endTime are reused across getView calls.
	 */
	public class MineCoachScheduleLookAdapter extends BaseAdapter {
		int courseType = 0;
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		/**
		 * Calendar.MONTH is zero-based, so one is added when the date string is built for
		 * comparison.
		 */
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DATE);
		long time, dateTmp;
		int type, interVal = 0;
		String[] startTime, endTime;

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
			CourseViewHolder holder;
			// Views are recycled: a new row is inflated and its child views are cached in a
			// CourseViewHolder tag only when no view is passed in. Every field below is therefore
			// set on each call, so values from a reused row do not carry over.
			if (convertView == null) {
				holder = new CourseViewHolder();
				convertView = LayoutInflater.from(
						MineCoachScheduleLookActivity.this).inflate(
						R.layout.mine_coach_workflow_template, null);
				holder.tv_course_date = (TextView) convertView
						.findViewById(R.id.tv_course_date);
				holder.tv_course_day = (TextView) convertView
						.findViewById(R.id.tv_course_day);
				holder.tv_course_month = (TextView) convertView
						.findViewById(R.id.tv_course_month);
				holder.tv_detailtime = (TextView) convertView
						.findViewById(R.id.tv_detailtime);
				holder.img_course_type = (ImageView) convertView
						.findViewById(R.id.img_course_type);
				holder.tv_detailclass = (TextView) convertView
						.findViewById(R.id.tv_detailclass);
				holder.tv_detailaddr = (TextView) convertView
						.findViewById(R.id.tv_detailaddr);
				holder.img_course_others = (ImageView) convertView
						.findViewById(R.id.img_course_others);
				holder.tv_course_others = (TextView) convertView
						.findViewById(R.id.tv_course_others);
				holder.tv_lock_number = (TextView) convertView.findViewById(R.id.tv_lock_number);
				holder.img_lock = (ImageView) convertView.findViewById(R.id.img_lock);
				holder.img_course_video = (ImageView) convertView.findViewById(R.id.img_course_video);
				holder.layout_main = (RelativeLayout) convertView.findViewById(R.id.layout_main);

				convertView.setTag(holder);
			} else {
				holder = (CourseViewHolder) convertView.getTag();
			}
			HashMap<String, String> data = mDatas
					.get(position);
			// START_TIME and END_TIME are split on whitespace into a "yyyy-MM-dd" date part and a
			// time part. The date part is split on "-" to get month (index 1) and day (index 2).
			startTime = data.get("START_TIME").split("\\s+");
			endTime = data.get("END_TIME").split("\\s+");
			holder.tv_course_day.setText(startTime[0].split("-")[2]);
			holder.tv_course_month.setText(startTime[0].split("-")[1] + "月");
			// An eight-character time is HH:mm:ss, so the trailing seconds are stripped:
			// "09:30:00" becomes "09:30". Other lengths are shown unchanged.
			if (startTime[1].length() == 8) {
				holder.tv_detailtime.setText(startTime[1].replaceFirst(
						":\\d{2}$", "")
						+ " - "
						+ endTime[1].replaceFirst(":\\d{2}$", ""));
			} else {
				holder.tv_detailtime.setText(startTime[1] + " - " + endTime[1]);
			}
			holder.tv_detailclass.setText(data.get("NAME"));
			// Both counts must be numeric strings; Integer.valueOf throws on null or non-numeric
			// text.
			int ORDERED_NUM=Integer.valueOf(data.get("ORDERED_NUM"));
			int LIMIT_NUM=Integer.valueOf(data.get("LIMIT_NUM"));
			// Private-class rows carry CLUB and group-class rows carry CLUB_NAME, so whichever is
			// present is shown.
			holder.tv_detailaddr
					.setText(data.get("CLUB") != null ? data.get("CLUB") : data.get("CLUB_NAME"));
			
			// Only the group query requests HASVIDEO. When the key is missing, the comparison
			// fails and the icon is hidden.
			if ("1".equals(data.get("HASVIDEO"))) {
				holder.img_course_video.setVisibility(View.VISIBLE);
			}else {
				holder.img_course_video.setVisibility(View.GONE);
			}
			holder.tv_course_others.setText("已预约 " + ORDERED_NUM + "/额定 "
					+ LIMIT_NUM);
			
			//教练检视班状态
			if ("1".equals(data.get("RECYCLE_STATE"))) {
				// A cancelled class overrides the booked/limit text set just above and uses the
				// cancel colour and flag.
				holder.tv_course_others.setText("已取消");
				holder.tv_course_others
						.setBackgroundResource(R.color.course_type_cancel);
				holder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_3);
				holder.layout_main.setClickable(false);
			} else {
				//课程满了
				if (ORDERED_NUM>= LIMIT_NUM) {
					holder.tv_course_others
							.setBackgroundResource(R.color.course_type_notify);
					holder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_2);
				}else if(ORDERED_NUM< LIMIT_NUM){//预约人数小于额定
					holder.tv_course_others
					        .setBackgroundResource(R.color.course_type_ok);
			        holder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_1);
				}
			}
			
			// 添加显示锁定的人数
			String LOCKED_NUM_S = data.get("LOCKED_NUM");
			// LOCKED_NUM is requested only by the private query. When it is absent or zero, the
			// label is cleared and the lock icon hidden, so a recycled row does not keep an old
			// count.
			if (LOCKED_NUM_S != null
					&& Integer.valueOf(LOCKED_NUM_S) > 0) {
				int LOCKED_NUM = Integer
						.valueOf(LOCKED_NUM_S);
				holder.tv_lock_number.setText(LOCKED_NUM
						+ "人");
				holder.img_lock.setVisibility(View.VISIBLE);
			} else {
				holder.tv_lock_number.setText("");
				holder.img_lock.setVisibility(View.GONE);
			}

			//进行课程的类型的判断
			if (!"".equals(data.get("CLASS_TYPE"))
					&& data.get("CLASS_TYPE") != null ) {
				courseType = Integer.valueOf(data.get("CLASS_TYPE"));
				if (courseType == 1) {
					holder.img_course_type
							.setBackgroundResource(R.drawable.icon_lessons_group_s);
				} else {
					holder.img_course_type
							.setBackgroundResource(R.drawable.icon_lessons_pt_s);
				}
			} else {
				holder.img_course_type
						.setBackgroundResource(R.drawable.icon_lessons_pt_s);
			}

			try {
				dateTmp = df.parse(startTime[0]).getTime();
				// Today's date is rebuilt from the fields captured when the adapter was created,
				// with the zero-based month shifted by one.
				Date date1 = df.parse(year + "-" + (month + 1) + "-" + day);
				// Whole-day difference, rounded to the nearest day. A course two days
				// ahead gives 172,800,000 / 86,400,000 = 2, shown as "后天". Any negative result
				// shows "之前".
				int inteval = (int) Math.round((dateTmp - date1.getTime()) / (3600 * 24 * 1000.0));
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
						holder.tv_course_date.setText(inteval + "天后");
						break;
					}
				} else {
					holder.tv_course_date.setText("之前");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		/**
		 * Caches a row's child views so findViewById runs only once per inflated row.
		 */
		class CourseViewHolder {
			TextView tv_course_date, tv_course_day, tv_course_month,
					tv_detailtime, tv_course_others, tv_detailclass,
					tv_detailaddr;
			
			TextView tv_lock_number;
			ImageView img_lock, img_course_type, img_course_others,
			      img_course_video;
			RelativeLayout layout_main;
		}
	}

}
