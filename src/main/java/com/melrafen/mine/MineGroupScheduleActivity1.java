/*
 * Shows a trainer's month calendar and highlights the days that have group classes. onCreate loads
 * the server settings, the GUID and the token, attaches the calendar listener, and starts
 * GetAllTrainerGroupClassDateAsyncTask for today's date. When that task finishes, the calendar
 * fragment is added and the returned dates are painted; later month changes fetch and repaint
 * again. mIsFirstIn separates the first load from month changes. Tapping a date opens
 * MineGroupScheduleLookActivity for that date.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * 我的>教练：课表
 * 
 * 教练用的课表
 * 
 */
public class MineGroupScheduleActivity1 extends BaseActivity {

	/**
	 * Static, so shared across instances; rebuilt from mDataList on each repaint.
	 */
	public static ArrayList<Date> mMarkDates = new ArrayList<Date>();

	private CaldroidFragment mCaldroidFragment;
	private ArrayList<HashMap<String, String>> mDataList;

	private DateFormat mDateForm = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Set by the background task when a fetch returns no dates, and read in onPostExecute.
	 */
	private boolean mIsTokenInvalid = false;

	/**
	 * Stays true until the first onChangeMonth callback. It decides whether the progress dialog is
	 * shown and whether the fragment is added or only repainted.
	 */
	private boolean mIsFirstIn = true;

	/**
	 * Set before super.onDestroy, so a task that finishes afterwards returns without touching the
	 * views.
	 */
	private boolean mIsDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_coach_schedule);
		changeSkin(findViewById(R.id.title));
		findViews();
		Constant.initServerData(getApplicationContext());

		// Falls back to the stored values when the in-memory GUID or token is empty.
		if (AndroidTools.checkIfNULL(Constant.GUID)
				|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(), Constant.GUID_SP,
					"");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}

		setListener();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// The arguments follow the task's key order: date, club GUID (empty here), member GUID and
		// token.
		new GetAllTrainerGroupClassDateAsyncTask().execute(
				dateFormat.format(System.currentTimeMillis()), "",
				Constant.GUID, Constant.UTOKEN);

	}

	private void showClassDetails() {
		Bundle args = new Bundle();
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, so one is added to give the fragment a month from 1 to
		// 12.
		args.putInt("month", cal.get(Calendar.MONTH) + 1);
		args.putInt("year", cal.get(Calendar.YEAR));
		args.putBoolean("enableSwipe", true);
		args.putBoolean("sixWeeksInCalendar", true);
		mCaldroidFragment.setArguments(args);

		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.calendar1, mCaldroidFragment);
		// Allowing state loss lets the fragment be added even if the result arrives after the
		// activity's state was saved.
		t.commitAllowingStateLoss();
		
		setCustomResourceForDates();
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 绑定控件
	 */
	private void findViews() {
		mCaldroidFragment = new CaldroidFragment();
		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MineGroupScheduleActivity1.this.finish();
					}
				});

	}

	/**
	 * 解析日期，获取后设置课程已安排的日期的样式
	 */
	private void setCustomResourceForDates() {
		mMarkDates.clear();
		// mDataList is not null here, because getSoapResultLists returns an empty list on failure.
		if (mDataList.size() != 0) {
			for (int i = 0; i < mDataList.size(); i++) {
				try {
					// A date that fails to parse is skipped; the rest are still marked.
					mMarkDates.add(mDateForm.parse(mDataList.get(i).get("DATE")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (mCaldroidFragment != null) {
				// 实现指定日期的背景样式
				if (!mMarkDates.isEmpty()) {
					for (int i = 0; i < mMarkDates.size(); i++) {
						mCaldroidFragment.setBackgroundDrawableForDate(
								getResources().getDrawable(R.color.blue), mMarkDates.get(i));
						mCaldroidFragment.setTextColorForDate(R.color.white,
								mMarkDates.get(i));
					}
					mCaldroidFragment.refreshView();
				}
			}
		}
	}

	private void setListener() {
		// Setup listener
		final CaldroidListener listener = new CaldroidListener() {

			@Override
			public void onSelectDate(Date date, View view) {
				String day = mDateForm.format(date);

				Intent intent = new Intent(MineGroupScheduleActivity1.this,
						MineGroupScheduleLookActivity.class);
				intent.putExtra("date", day);
				intent.putExtra(Constant.ACTIVITY_FROM,
						"MineGroupScheduleActivity1");
				startActivity(intent);

			}

			@Override
			public void onChangeMonth(int month, int year) {
				
				// The first month callback only clears mIsFirstIn, because the current month was
				// already fetched in onCreate. Later callbacks fetch by "year-month", e.g.
				// "2015-5".
				if (!mIsFirstIn) {
					new GetAllTrainerGroupClassDateAsyncTask().execute(year
							+ "-" + month, "", Constant.GUID, Constant.UTOKEN);
				}else{
					mIsFirstIn = false;
				}
			}

			@Override
			public void onLongClickDate(Date date, View view) {

			}

			@Override
			public void onCaldroidViewCreated() {
				if (mCaldroidFragment.getLeftArrowButton() != null) {

				}
			}

		};
		// Setup Caldroid
		mCaldroidFragment.setCaldroidListener(listener);
	}

	class GetAllTrainerGroupClassDateAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mIsDestroyed) {
				return;
			}
			if (result) {
				// After the first load only the marks are repainted. On the first load the
				// fragment is added and the dialog opened in onPreExecute is closed.
				if (!mIsFirstIn) {
					setCustomResourceForDates();
				} else {
					showClassDetails();
					AndroidTools.cancleProgressDialog(MineGroupScheduleActivity1.this);
				}
			} else {
				if (Constant.isDebug) {
					CroutonUtil
							.showCrouton(
									MineGroupScheduleActivity1.this,
									"未获取到最近的课程数据，可能是没有最近课程或连接出现错误，请重试!",
									2);
				}
				// An empty or failed fetch still shows or repaints the calendar, so it appears
				// even with no marked dates.
				if (!mIsFirstIn) {
					setCustomResourceForDates();
				} else {
					showClassDetails();
					AndroidTools.cancleProgressDialog(MineGroupScheduleActivity1.this);
				}

				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid,
						MineGroupScheduleActivity1.this);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mIsFirstIn) {
				AndroidTools.showProgressDialog(MineGroupScheduleActivity1.this);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "date", "clubGuid", "memberGuid", "token" };
			String[] values = { params[0], params[1], params[2], params[3] };
			String properties = "DATE";

			mDataList = getSoapResultLists("GetDateOfGroupClass", keys, values,
					properties);

			// An empty list is treated like a failure, and the same request is then checked for an
			// invalid token.
			if (mDataList != null && mDataList.size() > 0) {
				return true;
			} else {
				mIsTokenInvalid = AndroidTools.checkIsTokenValid(
						"GetDateOfGroupClass", keys, values, 0);
				return false;
			}
		}

	}

	public static ArrayList<HashMap<String, String>> getSoapResultLists(
			String method, String[] keys, String[] values, String properties) {
		ArrayList<HashMap<String, String>> lists = new ArrayList<>();
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys,
				values);
		if (detail != null) {
			try {
				// Reads RETURN, then its DATELIST, and stores each child's text under the given
				// key, one map per date. A missing level or a failed cast is printed, and the
				// dates read so far are returned.
				SoapObject soapChile = (SoapObject) detail.getProperty("RETURN");
				SoapObject soapChilds1 = (SoapObject) soapChile.getProperty("DATELIST");

				for (int k = 0; k < soapChilds1.getPropertyCount(); k++) {

					HashMap<String, String> map = new HashMap<>();
					map.put(properties, soapChilds1.getProperty(k).toString());
					lists.add(map);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return lists;
	}

	@Override
	protected void onDestroy() {
		mIsDestroyed = true;
		super.onDestroy();
	}
}
