/*
 * Shows a trainer's performance counts per card type for a chosen club and date range, and opens a
 * detail screen for any count. Each resume loads the trainer's clubs in a background SOAP task; on
 * success it fills the club spinner and sets the default range to the current month. The query
 * button resets the four totals and runs a second task with the range, club GUID, trainer GUID and
 * token. On the UI thread that result becomes mClassData, which drives both the list rows and the
 * summed header totals.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.qqtheme.framework.picker.DatePicker;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 *@Description  教练个人业绩统计
 */
public class MinePerformaceActivity extends BaseActivity implements
		View.OnClickListener {

	private Button mBtnStart;
	private Button mBtnEnd;
	private ListView mDataPerformanceList;
	private List<HashMap<String, String>> mData;
	private Spinner mContentSpinner;
	private ArrayAdapter<String> mAdapter;
	/**
	 * Holds "GUID:NAME" strings in the same order as the names in mSpinnerObsData2, so a spinner
	 * position indexes both arrays.
	 */
	private String[] mSpinnerObsData;
	private String[] mSpinnerObsData2;
	/**
	 * Set only by the spinner listener, so it stays null until the spinner reports a selection.
	 */
	private String mClubGuid;
	/**
	 * Captured once when the activity is created, and used for every default date and picker
	 * preselection.
	 */
	private Calendar mCal = Calendar.getInstance();
	private Intent mIntent;

	private ArrayList<HashMap<String, String>> mClassData;
	private TextView mTvNumber1;
	private TextView mTvNumber2;
	private TextView mTvNumber3;
	private TextView mTvNumber4;
	private LinearLayout mLayoutTitle;
	/**
	 * Header totals for the four count columns; the query button zeroes them before each request
	 * and showClassDetails sums them.
	 */
	private int mNumber1;
	private int mNumber2;
	private int mNumber3;
	private int mNumber4;
	private String mStartTime;
	private String mEndTime;
	/**
	 * Written on a background thread by whichever task fails, then read in that task's
	 * onPostExecute to decide whether to leave for re-login.
	 */
	private boolean isTokenInvalid = false;
	private GetAllTrainerClubAsyncTask mTrainerAllClubTask;
	private GetTrainerPerformanceAsyncTask mTrainerPerformanceTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_coach_performance);
		changeSkin(findViewById(R.id.title));
		findViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		// If the credentials are still empty after server init, they are reloaded from shared
		// preferences, defaulting to an empty string.
		if (AndroidTools.checkIfNULL(Constant.GUID) ||  AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
		// Runs on every resume, so initDatas rebuilds the spinner and resets both dates to the
		// current month whenever the screen returns.
		mTrainerAllClubTask = new GetAllTrainerClubAsyncTask();
		mTrainerAllClubTask.execute(new String[] { Constant.GUID, Constant.UTOKEN });// 获取教练所属的所有俱乐部
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void findViews() {
		mBtnStart = (Button) findViewById(R.id.btn_start);
		mBtnEnd = (Button) findViewById(R.id.btn_end);
		mDataPerformanceList = (ListView) findViewById(R.id.dataPerformanceList);
		mTvNumber1 = (TextView) findViewById(R.id.tv_number1);
		mTvNumber2 = (TextView) findViewById(R.id.tv_number2);
		mTvNumber3 = (TextView) findViewById(R.id.tv_number3);
		mTvNumber4 = (TextView) findViewById(R.id.tv_number4);
		mLayoutTitle = (LinearLayout) findViewById(R.id.layout_title2);
		mContentSpinner = (Spinner) findViewById(R.id.spinner_content);
		mBtnStart.setOnClickListener(this);
		mBtnEnd.setOnClickListener(this);
		findViewById(R.id.btn_query_data).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	/**
	 * 展示课程统计结果
	 */
	private void showClassDetails() {
		MineCoachPerformanceAdapter adapter = new MineCoachPerformanceAdapter();
		mDataPerformanceList.setAdapter(adapter);
		// A null or empty result hides the totals header instead of showing zeros.
		if (mClassData == null || mClassData.size() == 0) {
			mLayoutTitle.setVisibility(View.GONE);
		} else {
			mLayoutTitle.setVisibility(View.VISIBLE);
			// 统计
			for (int i = 0; i < mClassData.size(); i++) {
				// Each field is parsed with Integer.valueOf, so a missing or non-numeric value
				// throws NumberFormatException here.
				mNumber1 += Integer.valueOf(mClassData.get(i).get("ORDERED_NUM"));
				mNumber2 += Integer.valueOf(mClassData.get(i).get("NO_CONFIRM_NUM"));
				mNumber3 += Integer.valueOf(mClassData.get(i).get("INVALID_NUM"));
				mNumber4 += Integer.valueOf(mClassData.get(i).get("VALID_NUM"));
			}
			mTvNumber1.setText("" + mNumber1);
			mTvNumber2.setText("" + mNumber2);
			mTvNumber3.setText("" + mNumber3);
			mTvNumber4.setText("" + mNumber4);

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_start:
				DatePicker picker = new DatePicker(this);
				// Allows years from 2005 up to the later of the current year and 2025.
				picker.setRange(2005, Math.max(mCal.get(Calendar.YEAR), 2025));
				// Calendar.MONTH is zero-based, so +1 gives the picker's month; the day preselects
				// the 1st.
				picker.setSelectedItem(mCal.get(Calendar.YEAR),
						mCal.get(Calendar.MONTH) + 1, 1);
				picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
					@Override
					public void onDatePicked(String year, String month, String day) {
						// The picker's year, month and day strings are joined with hyphens, and
						// the same text becomes the request's startTime.
						mStartTime = year + "-" + month + "-" + day;
						mBtnStart.setText(mStartTime);
					}
				});
				picker.show();
				break;
			case R.id.btn_end:
				DatePicker picker_end = new DatePicker(this);
				picker_end.setRange(2005, Math.max(mCal.get(Calendar.YEAR), 2025));
				// Preselects the last day of the current month, taken from getMaxDayOfMonth with
				// the zero-based month.
				picker_end.setSelectedItem(mCal.get(Calendar.YEAR), mCal.get(Calendar.MONTH)+1,
						getMaxDayOfMonth(mCal.get(Calendar.MONTH)));
				picker_end.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
					@Override
					public void onDatePicked(String year, String month, String day) {
						mEndTime = year + "-" + month + "-" + day;
						mBtnEnd.setText(mEndTime);
					}
				});
				picker_end.show();
				break;
			case R.id.btn_query_data:
				// Without this reset, totals from the previous query would be added to the new
				// result.
				mNumber1 = 0;
				mNumber2 = 0;
				mNumber3 = 0;
				mNumber4 = 0;
				mTrainerPerformanceTask = new GetTrainerPerformanceAsyncTask();
				// The order must match the keys array in
				// GetTrainerPerformanceAsyncTask.doInBackground: start, end, club, trainer, token.
				mTrainerPerformanceTask.execute(new String[] { mStartTime,
						mEndTime, mClubGuid, Constant.GUID, Constant.UTOKEN });
				break;
			default:
				break;
		}
	}

	/**
	 * 判断每个月有多少天
	 */
	private int getMaxDayOfMonth(int month) {
		// Takes a zero-based month: index 3 (April) returns 30, and index 1 returns 28, or 29 when
		// mCal's year is a leap year by Gregorian rules.
		int[] array = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		if (month == 1 && new GregorianCalendar().isLeapYear(mCal.get(Calendar.YEAR))) {
			return 29;
		}
		return array[month];
	}

	/**
	 * 初始化数据
	 */
	private void initDatas() {
		// Both arrays are sized to the club count and filled in one loop, which keeps their
		// indexes aligned with spinner positions.
		mSpinnerObsData = new String[mData.size()];
		mSpinnerObsData2 = new String[mData.size()];
		for (int i = 0; i < mData.size(); i++) {
			mSpinnerObsData[i] = mData.get(i).get("GUID") + ":" + mData.get(i).get("NAME");
			mSpinnerObsData2[i] = mData.get(i).get("NAME");
		}
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mSpinnerObsData2);
		// 绑定 Adapter到控件
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mContentSpinner.setAdapter(mAdapter);
		mContentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Splitting on ":" and taking element 0 yields the club GUID that precedes the
				// first colon.
				mClubGuid = mSpinnerObsData[position].split(":")[0];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing selected, the first club's GUID is used.
				mClubGuid = mSpinnerObsData[0].split(":")[0];
			}
		});
		// The default range runs from the 1st to the last day of mCal's month, so a 30-day month
		// yields an end day of 30.
		mStartTime = mCal.get(Calendar.YEAR) + "-" + (mCal.get(Calendar.MONTH) + 1) + "-" + "1";
		mBtnStart.setText(mStartTime);
		mEndTime = mCal.get(Calendar.YEAR) + "-" + (mCal.get(Calendar.MONTH) + 1) + "-"
				+ getMaxDayOfMonth(mCal.get(Calendar.MONTH));
		mBtnEnd.setText(mEndTime);
	}

	/**
	 * Reads mClassData directly, so it reflects whatever the latest query assigned.
	 */
	private class MineCoachPerformanceAdapter extends BaseAdapter {

		private class ViewHolder {
			TextView tv_name;
			TextView tv_seg1;
			TextView tv_seg2;
			TextView tv_seg3;
			TextView tv_seg4;
		}

		@Override
		public int getCount() {
			return mClassData.size();
		}

		@Override
		public Object getItem(int position) {
			return mClassData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Standard ViewHolder recycling: view lookups happen only when a row is inflated, and
			// reused rows take their holder from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(
						MinePerformaceActivity.this).inflate(
						R.layout.mine_coach_performance_template, null);

				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_seg1 = (TextView) convertView.findViewById(R.id.tv_seg1);
				holder.tv_seg2 = (TextView) convertView.findViewById(R.id.tv_seg2);
				holder.tv_seg3 = (TextView) convertView.findViewById(R.id.tv_seg3);
				holder.tv_seg4 = (TextView) convertView.findViewById(R.id.tv_seg4);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final HashMap<String, String> data = mClassData.get(position);
			holder.tv_name.setText(data.get("CARD_TYPE_NAME"));

			int tmp1 = Integer.valueOf(data.get("ORDERED_NUM"));
			mNumber1 += tmp1;
			int tmp2 = Integer.valueOf(data.get("NO_CONFIRM_NUM"));
			mNumber2 += tmp2;
			int tmp3 = Integer.valueOf(data.get("INVALID_NUM"));
			mNumber3 += tmp3;
			int tmp4 = Integer.valueOf(data.get("VALID_NUM"));
			mNumber4 += tmp4;
			holder.tv_seg1.setText("" + tmp1);
			holder.tv_seg2.setText("" + tmp2);
			holder.tv_seg3.setText("" + tmp3);
			holder.tv_seg4.setText("" + tmp4);

			// Rebuilt on each getView call with the current range and club, and the row's click
			// listeners fill in the rest before starting it.
			mIntent = new Intent(MinePerformaceActivity.this, MinePerformaceDetailActivity.class);
			mIntent.putExtra("startTime", mStartTime);
			mIntent.putExtra("endTime", mEndTime);
			mIntent.putExtra("clubGuid", mClubGuid);

			holder.tv_seg1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each of the four cells sends the row's card type GUID plus a performType
					// matching its column: 0 ordered, 1 not confirmed, 2 invalid, 3 valid.
					mIntent.putExtra("cardTypeId", data.get("CARD_TYPE_GUID"));
					mIntent.putExtra("performType", "0");
					startActivity(mIntent);
				}
			});

			holder.tv_seg2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIntent.putExtra("cardTypeId", data.get("CARD_TYPE_GUID"));
					mIntent.putExtra("performType", "1");
					startActivity(mIntent);
				}
			});

			holder.tv_seg3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIntent.putExtra("cardTypeId", data.get("CARD_TYPE_GUID"));
					mIntent.putExtra("performType", "2");
					startActivity(mIntent);
				}
			});

			holder.tv_seg4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIntent.putExtra("cardTypeId", data.get("CARD_TYPE_GUID"));
					mIntent.putExtra("performType", "3");
					startActivity(mIntent);
				}
			});
			return convertView;
		}

	}

	/**
	 * Loads the trainer's clubs on a background thread, storing them in mData, and returns true
	 * only for a non-empty list.
	 */
	private class GetAllTrainerClubAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = new String[] { "trainerGuid", "token" };
			String[] values = new String[2];
			values[0] = params[0];
			values[1] = params[1];
			String[] properties = new String[] { "GUID",
					"NAME", "LOGO", "LOGO_VERSION", "TRAINER_VIP_ID" };
			mData = AndroidTools.getSoapResultLists("GetAllTrainerClub", keys,
					values, properties, 2);
			if (mData != null && mData.size() > 0) {
				return true;
			}
			// On an empty or null result, a second call records whether the token was the cause,
			// for onPostExecute.
			isTokenInvalid = AndroidTools.checkIsTokenValid("GetAllTrainerClub", keys,
					values, 2);
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Success builds the spinner and default dates; failure shows a notice and may
			// redirect on an invalid token. In both cases the progress dialog opened in
			// onPreExecute is dismissed.
			if (result) {
				initDatas();
				CroutonUtil.showCrouton(MinePerformaceActivity.this, "可以更改课程所属的俱乐部", 1);
			} else {
				CroutonUtil.showCrouton(
						MinePerformaceActivity.this,
						"没有获取到俱乐部的列表!", 1);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MinePerformaceActivity.this);
			}
			AndroidTools.cancleProgressDialog(MinePerformaceActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MinePerformaceActivity.this);
		}
	}

	private class GetTrainerPerformanceAsyncTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Kept inside the task and published to mClassData only in onPostExecute, so the activity
		 * field changes on the UI thread.
		 */
		private ArrayList<HashMap<String, String>> mResult;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Assigned even on failure, so a null or empty result clears the previous list and
			// hides the header.
			mClassData = mResult;
			showClassDetails();
			if(!result){
				CroutonUtil.showCrouton(MinePerformaceActivity.this, "未获取到教练绩效的数据!", 1);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MinePerformaceActivity.this);
			}
			AndroidTools.cancleProgressDialog(MinePerformaceActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MinePerformaceActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = new String[] { "startTime", "endTime", "clubGuid",
					"trainerGuid", "token" };
			String[] values = new String[5];
			values[0] = params[0];
			values[1] = params[1];
			values[2] = params[2];
			values[3] = params[3];
			values[4] = params[4];
			String[] properties = new String[] { "CARD_TYPE_GUID",
					"CARD_TYPE_NAME", "ORDERED_NUM", "NO_CONFIRM_NUM",
					"INVALID_NUM", "VALID_NUM" };
			mResult = AndroidTools.getSoapResultLists("GetTrainerPerformance", keys,
					values, properties, 2);
			// Returns true only for a non-empty list; otherwise the token check sets
			// isTokenInvalid before returning false.
			if (mResult != null && mResult.size() > 0) {
				return true;
			}
			isTokenInvalid = AndroidTools.checkIsTokenValid("GetTrainerPerformance", keys,
					values, 2);
			return false;
		}
	}

	/**
	 * Gathers both task references so they can be cancelled together when the activity is
	 * destroyed.
	 */
	private void cancelTask() {
		AsyncTask[] tasks = {mTrainerAllClubTask, mTrainerPerformanceTask};
		CommonUtil.cancelTask(tasks);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelTask();
	}
}
