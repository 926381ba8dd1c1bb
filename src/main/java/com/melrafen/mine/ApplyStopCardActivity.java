/*
 * Collects a stop-card request for one club card. The card id and the remaining stop count and
 * days arrive as intent extras and are shown as a hint. Start and end dates default to today and
 * can be changed through date pickers, which recompute the shown day gap; each date is kept both
 * in its text field and in mBeginTime or mEndTime. The upload button sends those two fields, the
 * trimmed remark and the member credentials through a background SOAP call. Success closes the
 * screen, and failure shows an error message.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.qqtheme.framework.picker.DatePicker;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.huanxin.ToastUtils;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DateUtil;
import com.melrafen.utils.ResultInstance;

import java.util.Calendar;

public class ApplyStopCardActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText mEtStopCardStartDate, mEtStopCardEndDate,mEtRemark;
	/**
	 * mBeginTime and mEndTime are what gets uploaded, so each picker updates the field and its
	 * text box together.
	 */
	private String mClubCardGuid, mClubCardStopDays, mClubCardStopTimes,mBeginTime,mEndTime;
	private TextView mTvOption, mTvStopDay;
	/**
	 * Written by doInBackground and read by onPostExecute to choose the error message.
	 */
	private ResultInstance mInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_stop_apply);
		changeSkin(findViewById(R.id.title));
		mClubCardGuid = getIntent().getStringExtra("CLUBCARD_GUID");
		mClubCardStopDays = getIntent().getStringExtra("CLUBCARD_STOPDAYS");
		mClubCardStopTimes = getIntent().getStringExtra("CLUBCARD_STOPTIMES");
		findViews();
		initData();
	}

	@Override	
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		changeSkin(findViewById(R.id.title));
	}

	private void initData() {
		
		// The stop days and stop times extras are shown as given, without parsing.
		mTvOption.setText("该卡片剩余"+mClubCardStopTimes+"次停卡机会，还可停卡"+mClubCardStopDays+"天");
		/**
		 * 需转换成当前时间
		 */
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar months are zero-based, so one is added to get a month from 1 to 12.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		mBeginTime = formatDate(year, month, day);
		mEndTime = formatDate(year, month, day);
		
		mEtStopCardEndDate.setText(mBeginTime);
		mEtStopCardStartDate.setText(mEndTime);
	}
	
     /**
      * Builds year-month-day with month and day padded to two digits: month 3 and day 7 become
      * "03" and "07", while month 11 and day 25 stay as they are. The year is appended unpadded.
      */
     private  String formatDate(int year,int month,int day){
        StringBuilder sb = new StringBuilder();
        if(month <10){
           if(day < 10){
               sb.append(year).append("-").append("0").append(month).append("-").append("0").append(day);
           }else{
               sb.append(year).append("-").append("0").append(month).append("-").append(day);
           }
        }else{
           if(day <10){
               sb.append(year).append("-").append(month).append("-").append("0").append(day);
           }else{
               sb.append(year).append("-").append(month).append("-").append(day);
           }
        }
        return sb.toString();
     }

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	void findViews() {
		mTvOption = (TextView) findViewById(R.id.tv_option_text);
		mEtStopCardStartDate = (EditText) findViewById(R.id.stop_card_start_date);
		mEtStopCardEndDate = (EditText) findViewById(R.id.stop_card_end_date);
		mTvStopDay = (TextView) findViewById(R.id.stop_card_stop_day);
		mEtRemark = (EditText) findViewById(R.id.et_remarks);
		findViewById(R.id.btnUpload).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		findViewById(R.id.layout_start_time).setOnClickListener(this);
		findViewById(R.id.layout_type).setOnClickListener(this);
		mEtStopCardStartDate.setOnClickListener(this);
		mEtStopCardEndDate.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
			
		case R.id.layout_start_time:
			/** 日期选择器 */
			Calendar calendar = Calendar.getInstance();
			int year, month, day;
			String str_date_begin = mEtStopCardStartDate.getText().toString();
			// An empty field falls back to today. Otherwise the text is split on "-" and parsed,
			// so "07" parses to 7; the text must hold three dash-separated numbers or
			// Integer.valueOf throws.
			if (AndroidTools.checkIfNULL(str_date_begin)) {
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH) + 1;
				day = calendar.get(Calendar.DAY_OF_MONTH);
			} else {
				String[] splitStrings = str_date_begin.split("-");
				year = Integer.valueOf(splitStrings[0]);
				month = Integer.valueOf(splitStrings[1]);
				day = Integer.valueOf(splitStrings[2]);
			}
			DatePicker picker_begin = new DatePicker(this);
			// The picker offers years from 2005 to next year.
			picker_begin.setRange(2005, Calendar.getInstance().get(Calendar.YEAR) + 1);
			picker_begin.setSelectedItem(year, month, day);
			DatePicker.OnYearMonthDayPickListener listener = new DatePicker.OnYearMonthDayPickListener() {
				@Override
				public void onDatePicked(String Y, String M, String D) {
					// The picker's strings are joined as given, then the gap between the stored
					// begin and end is recomputed for the day label.
					mBeginTime = Y + "-" + M + "-" + D;
					mEtStopCardStartDate.setText(mBeginTime);
					
					mTvStopDay.setText(DateUtil.getGapCount(mBeginTime, mEndTime) + "天");
				}
			};
			picker_begin.setOnDatePickListener(listener);
			picker_begin.show();
			break;
			
		case R.id.layout_type:
			/** 日期选择器 */
			Calendar calendar1 = Calendar.getInstance();
			int year_end, month_end, day_end;
			String str_date_end = mEtStopCardEndDate.getText().toString();
			// Mirrors the start-date case, but reads and writes the end date and mEndTime.
			if (AndroidTools.checkIfNULL(str_date_end)) {
				year_end = calendar1.get(Calendar.YEAR);
				month_end = calendar1.get(Calendar.MONTH) + 1;
				day_end = calendar1.get(Calendar.DAY_OF_MONTH);
			} else {
				String[] splitStrings = str_date_end.split("-");
				year_end = Integer.valueOf(splitStrings[0]);
				month_end = Integer.valueOf(splitStrings[1]);
				day_end = Integer.valueOf(splitStrings[2]);
			}
			DatePicker picker_end = new DatePicker(this);
			picker_end.setRange(2005, Calendar.getInstance().get(Calendar.YEAR) + 1);
			picker_end.setSelectedItem(year_end, month_end, day_end);
			DatePicker.OnYearMonthDayPickListener listener_end = new DatePicker.OnYearMonthDayPickListener() {
				@Override
				public void onDatePicked(String Y, String M, String D) {
					mEndTime = Y + "-" + M + "-" + D;
					mEtStopCardEndDate.setText(mEndTime);
					
					mTvStopDay.setText(DateUtil.getGapCount(mBeginTime, mEndTime) + "天");
				}
			};
			picker_end.setOnDatePickListener(listener_end);
			picker_end.show();
			break;

		case R.id.btnUpload:
			String remarks = mEtRemark.getText().toString().trim();
			// Argument order matches the keys in doInBackground: card id, begin, end, remark as
			// reason, member GUID and token. The stored strings are sent, not the text in the
			// fields.
			new StopClubCardForMemberAsyncTask().execute(mClubCardGuid,mBeginTime,mEndTime,remarks,Constant.GUID,Constant.UTOKEN);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	class StopClubCardForMemberAsyncTask extends AsyncTask<String ,Void,Boolean>{

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(ApplyStopCardActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				// Closes the screen after a successful request; the progress dialog is still
				// cancelled below, because finish does not end this method.
				ToastUtils.show(ApplyStopCardActivity.this,"申请成功！");
				finish();
			}else{
				// A null result shows a generic message; otherwise the server's ERRORMESSAGE is
				// shown.
				if(mInstance == null){
					CroutonUtil.showCrouton(ApplyStopCardActivity.this,"数据获取错误！",1);
				}else{
					CroutonUtil.showCrouton(ApplyStopCardActivity.this, mInstance.ERRORMESSAGE,2);
				}
			}
			AndroidTools.cancleProgressDialog(ApplyStopCardActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {"clubcardGuid","beginTime","endTime","reason","memberGuid","token"};
			String[] values = {params[0],params[1],params[2],params[3],params[4],params[5]};
			// No row properties are requested; only the status code and error message are used.
			mInstance = AndroidTools.getSoapResultHashMap("StopClubCardForMember", keys, values, null, null);
			if(mInstance == null){
				return false;
			}else{
				String retCode = mInstance.VALUE;
				// Only the code "0" is treated as success.
				if("0".equals(retCode)){
					return true;
				}else{
					return false;
				}
			}
		}
		
	}
}
