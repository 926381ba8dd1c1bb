/*
 * Lets the user choose a body-measurement type and a date range, fetches the matching records on a
 * background thread and plots them as a line chart. onCreate wires the views, then sets the
 * default range to the current month. The date buttons and the spinner update mStartTime, mEndTime
 * and mSlection. The query button passes those values to GetBodyRecordForAnalysisAsyncTask, which
 * fills mClassData. On success setChartData rebuilds the chart from that list. onResume reloads
 * Constant.GUID and Constant.UTOKEN from shared preferences before any query reads them.
 */
package com.melrafen.mine;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import cn.qqtheme.framework.picker.DatePicker;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class MineMeasureAnalysisActivity extends BaseActivity implements
		View.OnClickListener {
	private Button mBtnStart, mBtnEnd, mBtnQueryData;
	private ImageButton mBtnBack;
	private Spinner mSpinnerContent;
	private LineChart mChart;

	/**
	 * Display labels for the spinner. Position i pairs with mSpinnerObsDataEnglish[i], so both
	 * arrays must keep the same length and order.
	 */
	private String[] mSpinnerObsData = new String[] { "体重", "脂肪", "骨骼", "肌肉",
			"水分", "胸围", "上臂围（左）", "上臂围（右）", "大腿围", "小腿围", "臀围", "腰围",
			"手腕围", "肩围", "肺活量", "静态心率", "血压收缩压", "血压舒张压", "基础代谢率（BMR）",
			"身高" };
	/**
	 * Keyword sent as "keyWord" to the service, picked by the spinner position stored in
	 * mSlection.
	 */
	private String[] mSpinnerObsDataEnglish = new String[] { "A1", "A2", "A4",
			"A3", "A5", "B3", "B7", "B8", "B9", "B10", "B5", "B4", "B6", "B2",
			"B11", "B12", "B13", "B14", "B1", "B15" };

	private ArrayAdapter<String> mAdapter;

	private String mStartTime, mEndTime;
	private String mMeasureType;
	private Calendar mCal;

	/**
	 * Rows returned by the last query, each mapping RECORD_DATE, ADD_TIME and DATA to strings. The
	 * background task writes this list and setChartData reads it.
	 */
	private ArrayList<HashMap<String, String>> mClassData;

	/**
	 * Set by the background task only when a query returns no rows, then passed to
	 * tokenInvaidToOtherAct in onPostExecute.
	 */
	private boolean mIsTokenInvalid = false;
	/**
	 * Spinner position, 0 until the user picks an item, so a query before any pick uses the first
	 * keyword.
	 */
	private int mSlection = 0;
	/**
	 * Optional member id from the launching intent. When it is null or empty, the query falls back
	 * to Constant.GUID.
	 */
	private String memberGuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_measure_analysis);
		changeSkin(findViewById(R.id.title));
		memberGuid = getIntent().getStringExtra("memberGuid");
		// findViews must come before initDatas, because initDatas sets text on mBtnStart and
		// mBtnEnd and attaches the spinner adapter.
		findViews();
		initDatas();
	}

	private void findViews() {
		mBtnStart = (Button) findViewById(R.id.btn_start);
		mBtnEnd = (Button) findViewById(R.id.btn_end);
		mBtnQueryData = (Button) findViewById(R.id.btn_query_data);
		mBtnBack = (ImageButton) findViewById(R.id.btn_back);
		mSpinnerContent = (Spinner) findViewById(R.id.spinner_content);
		mChart = (LineChart) findViewById(R.id.measure_chart);

		mChart.setDrawGridBackground(false);
		mChart.setDescription("数据曲线图");
		mChart.setTouchEnabled(true);
		mChart.setDragEnabled(true);
		mChart.setScaleEnabled(true);
		mChart.setPinchZoom(true);
		mChart.setNoDataText("还没有数据哦");

		mBtnStart.setOnClickListener(this);
		mBtnEnd.setOnClickListener(this);
		mBtnQueryData.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
	}

	/**
	 * Rebuilds the data set, styles the legend as a line, then calls invalidate so the chart
	 * redraws with the new data.
	 */
	private void invalidateChart() {
		setChartData();
		Legend legend = mChart.getLegend();
		legend.setForm(Legend.LegendForm.LINE);
		mChart.invalidate();
	}

	private void setChartData() {
		// With no rows the chart keeps whatever data it already had; onPostExecute clears it on
		// failure.
		if (mClassData == null || mClassData.isEmpty()) {
			return;
		}
		final int len = mClassData.size();

		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<Entry> yVals = new ArrayList<Entry>();
		// Each x label is the record's month/day, so the labels line up by index with the y
		// entries below.
		for (int i = 0; i < len; i++) {
			// month/day
			xVals.add(formatDate(mClassData.get(i).get("RECORD_DATE")));
		}

		for (int i = 0; i < len; i++) {
			// Entry(value, i) places row i at x index i. For example, rows with DATA "60.5" and
			// "61" plot as (0, 60.5) and (1, 61).
			float val = Float.parseFloat(mClassData.get(i).get("DATA"));
			yVals.add(new Entry(val, i));
		}

		// 在y轴添加数据点
		LineDataSet set = new LineDataSet(yVals, mMeasureType);
		set.setLineWidth(2f);
		set.setCircleSize(4f);
		set.setValueTextSize(10f);
		set.disableDashedLine();
		// The legend label comes from mMeasureType, the spinner text chosen last.
		LineData data = new LineData(xVals, set);
		mChart.setData(data);
	}

	/**
	 * Turns "year-month-day" into "month/day", for example "2020-3-7" into "3/7". An empty string,
	 * or one that does not split into exactly three parts, gives "A/N".
	 */
	public static String formatDate(String date) {
		String dateFormated = "A/N";
		if (TextUtils.isEmpty(date)) {
			return dateFormated;
		}
		String[] dates = date.split("-");
		if (dates == null || dates.length != 3) {
			return dateFormated;
		}
		dateFormated = dates[1] + "/" + dates[2];
		return dateFormated;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_start:
			DatePicker picker_start = new DatePicker(this);
			// Years run from 2005 to the current year. The picker opens on the first day of the
			// current month, with the month converted from Calendar's zero-based value.
			picker_start.setRange(2005, mCal.get(Calendar.YEAR));
			picker_start.setSelectedItem(mCal.get(Calendar.YEAR),
					mCal.get(Calendar.MONTH) + 1, 1);
			picker_start
					.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
						@Override
						public void onDatePicked(String year, String month,
								String day) {
							// Parts are joined without padding, in the same form initDatas uses
							// for the default range.
							mStartTime = year + "-" + month + "-" + day;
							mBtnStart.setText(mStartTime);
						}
					});
			picker_start.show();
			break;
		case R.id.btn_end:
			DatePicker picker_end = new DatePicker(this);
			picker_end.setRange(2005, mCal.get(Calendar.YEAR));
			picker_end.setSelectedItem(mCal.get(Calendar.YEAR),
					mCal.get(Calendar.MONTH) + 1, 1);
			picker_end
					.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
						@Override
						public void onDatePicked(String year, String month,
								String day) {
							mEndTime = year + "-" + month + "-" + day;
							mBtnEnd.setText(mEndTime);
						}
					});
			picker_end.show();
			break;
		case R.id.btn_query_data:
			String qureyData;
			// Targets the member passed in the intent if there is one, otherwise the signed-in
			// user's own GUID.
			if (memberGuid != null && !"".equals(memberGuid)) {
				qureyData = memberGuid;
			} else {
				qureyData = Constant.GUID;
			}
			// The argument order must match the keys array in doInBackground: start, end, member,
			// keyword, user, token.
			new GetBodyRecordForAnalysisAsyncTask()
					.execute(mStartTime, mEndTime, qureyData, mSpinnerObsDataEnglish[mSlection], Constant.GUID, Constant.UTOKEN);
			break;
		}
	}

	private int getMaxDayOfMonth(int month) {
		final int dayNum[] = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30,
				31, 30, 31 };
		// Expects a zero-based Calendar month, 0..11; February gives 29 in a leap year of mCal.
		if (month == Calendar.FEBRUARY
				&& new GregorianCalendar().isLeapYear(mCal.get(Calendar.YEAR))) {
			return 29;
		}
		// dayNum is indexed by the zero-based month, so month 3 (April) returns 31 at index 2? No:
		// index 3 gives 30, and month 1 (February) in a non-leap year returns 28.
		return dayNum[month];
	}

	private void initDatas() {
		// mCal is captured once here, and the date pickers in onClick reuse it for the current
		// year and month.
		mCal = Calendar.getInstance();
		mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mSpinnerObsData);
		// 设置样式
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 加载适配器
		mSpinnerContent.setAdapter(mAdapter);
		mSpinnerContent
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Keeps the legend label and the keyword index in step with each other.
						mMeasureType = mSpinnerObsData[position];
						mSlection = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						mMeasureType = mSpinnerObsData[0];
						mSlection = 0;
					}
				});

		// Default range is the whole current month. In March this gives "year-3-1" to "year-3-31",
		// with the end day taken from getMaxDayOfMonth.
		mStartTime = mCal.get(Calendar.YEAR) + "-"
				+ (mCal.get(Calendar.MONTH) + 1) + "-1";
		mBtnStart.setText(mStartTime);

		mEndTime = mCal.get(Calendar.YEAR) + "-"
				+ (mCal.get(Calendar.MONTH) + 1) + "-"
				+ getMaxDayOfMonth(mCal.get(Calendar.MONTH));
		mBtnEnd.setText(mEndTime);
	}

	/**
	 * Inner class, so it reads and writes the activity's fields directly. It shows a progress
	 * dialog before the query and always cancels it after.
	 */
	class GetBodyRecordForAnalysisAsyncTask extends
			AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				invalidateChart();
			} else {
				if (Constant.isDebug) {
					CroutonUtil
							.showCrouton(
									MineMeasureAnalysisActivity.this,
									"未获取到对应的体测数据，可能是没有最近数据或连接出现错误，请重试!",
									2);
				}
				// On failure the old plot is removed, a notice is shown, and the token-check
				// result decides whether tokenInvaidToOtherAct acts.
				mChart.clear();
				CroutonUtil
						.showCrouton(MineMeasureAnalysisActivity.this,
								"暂无体测数据记录，请添加!",
								1);
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid,
						MineMeasureAnalysisActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineMeasureAnalysisActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineMeasureAnalysisActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// keys and values are paired by index, six each, in the order the execute call
			// supplies them.
			final String[] keys = new String[] { "startTime", "endTime",
					"memberGuid", "keyWord", "userGuid", "token" };
			final String[] values = new String[] { params[0], params[1],
					params[2], params[3], params[4], params[5] };
			final String[] properties = new String[] { "RECORD_DATE",
					"ADD_TIME", "DATA" };

			// The previous list is emptied before being replaced by the new query result.
			if (mClassData != null) {
				mClassData.clear();
			}
			// Requests only the three listed properties per row, the same keys setChartData reads.
			mClassData = AndroidTools.getSoapResultLists(
					"GetBodyRecordForAnalysis", keys, values,
					properties, 2);
			if (mClassData != null && mClassData.size() > 0) {
				return true;
			} else {
				// Only an empty or null result triggers the separate token check. Its answer is
				// kept for onPostExecute.
				mIsTokenInvalid = AndroidTools.checkIsTokenValid(
						"GetBodyRecordForAnalysis", keys, values,
						2);
				return false;
			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		Constant.initServerData(getApplicationContext());
		// Restores the user id and token from shared preferences when checkIfNULL flags either
		// one, with "" as the stored default.
		if (AndroidTools.checkIfNULL(Constant.GUID)
				|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
