/*
 * Lets the user change a birthday with year, month and day wheels, starting from the "birth"
 * extra, and shows a star-sign label whenever the month or day wheel stops scrolling. On OK the
 * chosen day is checked against the real length of that month before an AsyncTask sends the date,
 * the member GUID and the token to a SOAP service. onResume refills the GUID and token from shared
 * preferences when the server setup leaves them empty. The wheels are static fields, so onDestroy
 * clears them only when they still belong to this instance.
 */
package com.melrafen.more;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melrafen.R;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.wheelview.NumericWheelAdapter;
import com.melrafen.wheelview.OnWheelScrollListener;
import com.melrafen.wheelview.WheelView;

import java.util.Calendar;

public class MyAccount_ModifyBirthActivity extends Activity implements
		android.view.View.OnClickListener {
	public static WheelView month;
	public static WheelView day;
	public static WheelView year;
	private TextView tv_xingzuo;
	private Button btn_ok;
	ImageButton btn_back;
	private Calendar c;
	private Intent intent;
	private String strXingzuo;
	String strReturn;
	boolean isTokenInvalid = false;
	private String birthday;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取消标题栏
		AndroidTools.setNoTitle(this);
		setContentView(R.layout.activity_account_modifybirth);
		birthday=getIntent().getStringExtra("birth");
		findId();
		setOnClickListen();
	}

	private void setOnClickListen() {
		btn_ok.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}

	/*
	 * 查找控件ID
	 */
	private void findId() {
		month = (WheelView) findViewById(R.id.month);
		day = (WheelView) findViewById(R.id.day);
		year = (WheelView) findViewById(R.id.year);
		tv_xingzuo = (TextView) findViewById(R.id.tv_xingzuo);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_back=(ImageButton) findViewById(R.id.btn_back);
		c = Calendar.getInstance();
		// month
		month.setAdapter(new NumericWheelAdapter(1, 12));
		month.setLabel("月");
		month.TEXT_SIZE = AndroidTools.dip2px(this.getApplicationContext(), 20);
		// The "birth" extra must hold at least three dash-separated integers in year-month-day
		// order; for "1990-7-15" the month wheel gets index 6, the day wheel 14 and the year wheel
		// 90.
		month.setCurrentItem(Integer.valueOf(birthday.split("-")[1]) - 1);

		// day
		day.setAdapter(new NumericWheelAdapter(1, 31));
		day.TEXT_SIZE = AndroidTools.dip2px(this.getApplicationContext(), 20);
		day.setCurrentItem(Integer.valueOf(birthday.split("-")[2]) - 1);

		// year
		year.setAdapter(new NumericWheelAdapter(1900, 2050));
		year.TEXT_SIZE = AndroidTools.dip2px(this.getApplicationContext(), 20);
		year.setCurrentItem(Integer.valueOf(birthday.split("-")[0]) - 1900);

		month.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// 更新星座
				tv_xingzuo.setText(Constant.getXingzuoByDate(
						month.getCurrentItem() + 1, day.getCurrentItem() + 1));
			}
		});
		day.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// 更新星座
				tv_xingzuo.setText(Constant.getXingzuoByDate(
						month.getCurrentItem() + 1, day.getCurrentItem() + 1));
			}
		});
	}

	/*
	 * 监听事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			Calendar cal = Calendar.getInstance();
			// Clearing drops the current time fields so the calendar reflects only the chosen year
			// and month, with day 1 to avoid rollover.
			cal.clear();
			cal.set(year.getCurrentItem() + 1900, month.getCurrentItem(), 1);
			// Calendar months are zero-based like the wheel index, so it is used directly; for
			// example February 2001 has 28 days, so day index 28 gives 29 and the user is asked to
			// choose again.
			if (day.getCurrentItem() + 1 > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				Toast.makeText(getApplicationContext(), "日期无效，请重新选择!", Toast.LENGTH_SHORT).show();
				break;
			}
			showDialog(1);
			int monthNum = 0;
			String monthNumString = (String) month.getAdapter().getItem(month.getCurrentItem());
			String[] numbers = { "一", "二", "三", "四", "五", "六", "七", "八", "九",
					"十", "十一", "十二" };
			for (int i = 0; i < numbers.length; i++) {
				if (monthNumString.equals(numbers[i])) {
					monthNum = i + 1;
					break;
				}
			}
			// The date is rebuilt by joining the three wheels' displayed items with dashes, and
			// the task arguments follow the birthday, GUID, token order that doInBackground maps
			// to its keys.
			birthday=((String) year.getAdapter().getItem(year.getCurrentItem()))+"-"+
					monthNumString+"-"+((String) day.getAdapter().getItem(day.getCurrentItem()));
			new UpdateMemberBirthAysnTask().execute(birthday,Constant.GUID,Constant.UTOKEN);
			break;
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}

	}
	@Override
	protected void onDestroy() {
		// Because the wheels are static, a newer instance may already have replaced them; checking
		// the context keeps that instance's views from being cleared.
		if (month != null && month.getContext() == this) {
			month = null;
			day = null;
			year = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Constant.initServerData(getApplicationContext());
		// Empty strings are the stored defaults, so a missing preference leaves the GUID or token
		// empty rather than null.
		if (Constant.GUID == null || "".equals(Constant.GUID) || Constant.UTOKEN == null || "".equals(Constant.UTOKEN)) {
			SharedPreferences sp = this.getSharedPreferences(
					Constant.SHAREDPREFERENCE, MODE_PRIVATE);
			Constant.GUID = sp.getString(Constant.GUID_SP, "");
			Constant.UTOKEN = sp.getString(Constant.UTOKEN_SP, "");
		}
	}
	
	class UpdateMemberBirthAysnTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MyAccount_ModifyBirthActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean isSuccess = false;
			String[] keys = { "birthday", "memberGuid","token" };
			String[] values = { params[0], params[1],params[2] };
			String[] properties = { "VALUE" };
			// The call succeeds only when the VALUE property is exactly "0"; otherwise the token
			// check runs and stores its result in a field that onPostExecute reads.
			if ("0".equals(AndroidTools.getSoapResult(
					"UpdateMemberBirthday", keys, values, properties, 1).get("VALUE"))) {
				isSuccess = true;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid("UpdateMemberBirthday", keys, values, 1);	
			}
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				Toast.makeText(MyAccount_ModifyBirthActivity.this.getApplicationContext(),
						"生日更新成功!", Toast.LENGTH_SHORT).show();
				MyAccount_ModifyBirthActivity.this.finish();
			} else {
				Toast.makeText(MyAccount_ModifyBirthActivity.this.getApplicationContext(),
						"生日更新失败，请重试!", Toast.LENGTH_SHORT).show();
				// On failure the activity stays open and the token flag set in doInBackground
				// decides what the helper does next.
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MyAccount_ModifyBirthActivity.this);
			}
			// The progress dialog is dismissed on both paths, after the toast and any finish call.
			AndroidTools.cancleProgressDialog(MyAccount_ModifyBirthActivity.this
					.getApplicationContext());
		}

	}
	
}
