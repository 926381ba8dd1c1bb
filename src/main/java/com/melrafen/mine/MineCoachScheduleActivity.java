/*
 * Shows a trainer's private-class dates on a swipeable pager of month calendars and opens a day's
 * details when one is tapped. On each resume it reads the GUID and token, falling back to shared
 * preferences, and fetches class dates over SOAP in a background task. When the task finishes, it
 * rebuilds the calendar pages from the result and marks each parsed date. Pages are made three at
 * a time, and selecting the last page adds three more. The date lists are static, so they are
 * shared by every instance of the activity.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.base.EggCalendar;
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
 * 教练的私教课程安排
 */
public class MineCoachScheduleActivity extends BaseActivity implements
		EggCalendar.EggCalendarClickedListener {

	/**
	 * Rows from the server, each holding only the "CLASS_DATE" key; after the task runs this is a
	 * list, possibly empty, because getSoapResultLists returns a list even when the request fails.
	 */
	private ArrayList<HashMap<String, String>> mDatas;
	private ViewPager mViewPager;
	private com.melrafen.base.ViewPagerAdapter mAdapter;
	private DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Each new calendar page is handed this same list as its marked dates.
	 */
	public static ArrayList<Date> mMarkDates = new ArrayList<Date>();
	public static ArrayList<String> mMarkDays = new ArrayList<String>();
	private TextView mTvDate;
	private ArrayList<EggCalendar> mEggCalendars = new ArrayList<EggCalendar>();
	private EggCalendar mCurrentCalendar;
	/**
	 * Month offset from the current month at which the next batch of three pages starts.
	 */
	private int mCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_coach_schedule);
		this.changeSkin(findViewById(R.id.title));
		findViews();
	}

	/**
	 * Rebuilds all state from mDatas, restarting at offset 0 with a new adapter, so each finished
	 * fetch returns the pager to the current month.
	 */
	private void showClassDetails() {
		if (mMarkDates != null)
			mMarkDates.clear();
		mMarkDays.clear();
		// A date that fails to parse is left out of mMarkDates but still added to mMarkDays as a
		// raw string, so the two lists can differ in length.
		for (int i = 0; i < mDatas.size(); i++) {
			try {
				mMarkDates.add(mDateFormat.parse(mDatas.get(i).get("CLASS_DATE")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			mMarkDays.add(mDatas.get(i).get("CLASS_DATE"));
		}
		mEggCalendars.clear();
		mCount = 0;
		initViews();
		// Only the first page gets the listener here; onPageSelected then passes it to whichever
		// page is selected.
		mCurrentCalendar = mEggCalendars.get(0);
		mCurrentCalendar.setmEggCalendarClickedListener(this);
		mViewPager.setOnPageChangeListener(pageChangeListener);
		mAdapter = new com.melrafen.base.ViewPagerAdapter(mEggCalendars);
		mViewPager.setAdapter(mAdapter);
		updateTitle(0);
	}

	private void initViews() {
		// Example: with mCount 0, pages get setMonth(0), (1) and (2) and mCount becomes 3; the
		// next call adds 3, 4 and 5.
		for (int i = mCount; i < mCount + 3; i++) {
			EggCalendar calendar = new EggCalendar(this);
			calendar.setMark_dates(mMarkDates);
			calendar.setMonth(i);
			mEggCalendars.add(calendar);
		}
		mCount += 3;
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int arg0) {
			updateTitle(arg0);
			// Reaching the last page appends three more months, so the user can keep swiping
			// forward; the adapter is given the grown list and notified.
			if (arg0 == mViewPager.getAdapter().getCount() - 1) {
				initViews();
				mAdapter.setViews(mEggCalendars);
				mAdapter.notifyDataSetChanged();
			}
			// Takes the listener from the previously current page and sets it on the newly
			// selected one, so taps on the visible page reach onclick.
			EggCalendar.EggCalendarClickedListener clickedListener = mCurrentCalendar
					.getmEggCalendarClickedListener();
			mCurrentCalendar = mEggCalendars.get(arg0);
			mCurrentCalendar.setmEggCalendarClickedListener(clickedListener);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		// Credentials are reloaded from preferences only when either static value is empty
		// according to checkIfNULL.
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),Constant.UTOKEN_SP, "");
		}
		// Runs on every resume, so coming back from the day screen fetches the dates again.
		new GetAllTrainerPrivateClassDateAsyncTask().execute(Constant.GUID,Constant.UTOKEN);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Written in doInBackground on the worker thread and read in onPostExecute on the UI thread.
	 */
	boolean isTokenInvalid = false;

	class GetAllTrainerPrivateClassDateAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Both branches rebuild the calendars; on failure mDatas is empty, so the pages show
			// no marks.
			if (result) {
				showClassDetails();
			} else {
				if (Constant.isDebug)
					CroutonUtil.showCrouton(MineCoachScheduleActivity.this,"未获取到最近的课程数据，可能是没有最近课程或连接出现错误，请重试!",2);
				showClassDetails();
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,MineCoachScheduleActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineCoachScheduleActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCoachScheduleActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "trainerGuid", "token" };
			String[] values = { params[0], params[1] };
			String properties = "CLASS_DATE";
			mDatas = getSoapResultLists("GetAllTrainerPrivateClassDate", keys, values,properties);
			// An empty result counts as failure, and a second request then checks the token.
			if (mDatas != null && mDatas.size() > 0){
				return true;
			}
			isTokenInvalid = AndroidTools.checkIsTokenValid("GetAllTrainerPrivateClassDate", keys, values, 0);
			return false;
		}
	}

	private void findViews() {
		mTvDate = (TextView) findViewById(R.id.tv_date);
		mTvDate = (TextView) findViewById(R.id.tv_date);
		updateTitle(0);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Sets the title for page i, which is the current month plus i months. Example: from month 11,
	 * i = 2 gives "yyyy年01月" of the next year, with year and month cut from the "yyyy-MM-dd" text.
	 */
	private void updateTitle(int i) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, i);
		Date date = cal.getTime();
		String formatDate = mDateFormat.format(date);
		String year = formatDate.substring(0, 4);
		String month = formatDate.substring(5, 7);
		setTitle(year + "年" + month + "月");
		mTvDate.setText(year + "年" + month + "月");
	}

	@Override
	public void onclick() {
		// downDate is read from the page that currently holds the listener.
		Date date = mCurrentCalendar.downDate;
		String day = mDateFormat.format(date);
		Intent intent = new Intent(this, MineCoachScheduleLookActivity.class);
		intent.putExtra("date", day);
		intent.putExtra(Constant.ACTIVITY_FROM,"MineCoachScheduleActivity");
		startActivity(intent);
	}

	/**
	 * Expects the response's first property to be a SoapObject whose children are single dates,
	 * and wraps each child's toString under the key properties. A null response gives an empty
	 * list, and an exception keeps the rows collected before it.
	 */
	public static ArrayList<HashMap<String, String>> getSoapResultLists(String method, String[] keys,String[] values, String properties) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		if (detail != null){
			try{
				SoapObject soapChilds1 = (SoapObject) detail.getProperty(0);	
				for (int k = 0; k < soapChilds1.getPropertyCount(); k++){
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(properties, soapChilds1.getProperty(k).toString());
					list.add(map);
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return list;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
