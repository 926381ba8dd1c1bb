/*
 * Binds a course card to the logged-in member. After a network check and a non-empty check, the
 * bind button starts MyAsyncTask with the card number, password, Constant.GUID and
 * Constant.UTOKEN. The task calls BindCard, treats VALUE "0" as success and keeps the code in
 * mResult, so onPostExecute can show messages for codes 2, 3 and 4. onResume refreshes the
 * credentials before any click reads them. The ACTIVITY_FROM extra decides whether a successful
 * bind opens the course-card list.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.HashMap;

/**
 * @function 绑定课程卡
 */
public class MineCourseCardBindActivity extends BaseActivity implements View.OnClickListener {
	private EditText etUserName, etPassword;
	private Button btnLogin, btnShowPwd;
	private TextView tvForget;
	/**
	 * Tracks whether the password shows as plain text; it flips on each tap of the show button.
	 */
	private boolean isPwdShow = false;
	private ImageButton btn_about, btn_back;
	/**
	 * Written on the background thread by MyAsyncTask.
	 */
	private HashMap<String, String> data;

	private Intent intent;

	/**
	 * Compared with "MineActivity" after a successful bind to decide whether to open
	 * MineStudentCouseCardActivity.
	 */
	public String activityFrom;
	boolean isTokenInvalid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_bind_course_card);
		changeSkin(findViewById(R.id.title));

		activityFrom = getIntent().getStringExtra(Constant.ACTIVITY_FROM);

		findId();
		setOnClickListen();
	}

	private void setOnClickListen() {
		btnLogin.setOnClickListener(this);
		btnShowPwd.setOnClickListener(this);
		tvForget.setOnClickListener(this);
		btn_about.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}

	private void findId() {
		etUserName = (EditText) findViewById(R.id.etLoginUsername);
		etPassword = (EditText) findViewById(R.id.etPwd);
		btnLogin = (Button) findViewById(R.id.bnLogin);
		btnShowPwd = (Button) findViewById(R.id.login_showpass);
		tvForget = (TextView) findViewById(R.id.bnForget);
		btn_about = (ImageButton) findViewById(R.id.btn_about);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
	}

	@Override
	public void onClick(View v) {
		// Read on every click, before the switch, though only the bind case uses them.
		String name = etUserName.getText().toString();
		String pwd = etPassword.getText().toString();
		String guid = Constant.GUID;
		String token = Constant.UTOKEN;
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_about:
			intent = new Intent(MineCourseCardBindActivity.this, CourseCardBindAboutActivity.class);
			startActivity(intent);
			break;
		case R.id.login_showpass:
			if (!isPwdShow) {
				// Plain text is shown by swapping the transformation, and the button label then
				// offers the opposite action.
				etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				btnShowPwd.setText("隐藏");
			} else {
				etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				btnShowPwd.setText("显示");
			}
			isPwdShow = !isPwdShow;
			etPassword.postInvalidate();
			break;

		case R.id.bnLogin:
			if (AndroidTools.chenckNetworkState(MineCourseCardBindActivity.this)) {
				if (AndroidTools.checkIfNULL(name) || AndroidTools.checkIfNULL(pwd)) {
					CroutonUtil.showCrouton(MineCourseCardBindActivity.this, "请将资料填写完整!", 2);
					// Leaves the switch without starting the task when either field is empty.
					break;
				}
				// Argument order must match doInBackground: card number, password, member GUID,
				// token.
				new MyAsyncTask().execute(name, pwd, guid, token);
			} else {
				CroutonUtil.showCrouton(MineCourseCardBindActivity.this, "网络连接错误,请检查网络连接状态", 2);
			}
			break;
		case R.id.bnForget:
			// Opens the same screen as btn_about.
			intent = new Intent(MineCourseCardBindActivity.this, CourseCardBindAboutActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private class MyAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(MineCourseCardBindActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] names = { "cardNum", "cardPwd", "memberGuid", "token" };
			String[] values = { params[0], params[1], params[2], params[3] };
			String[] properties = { "VALUE" };
			data = AndroidTools.getSoapResult("BindCard", names, values, properties, 1);
			if (data != null && data.size() != 0) {
				mResult = data.get("VALUE");
				// Any code other than "0" is a failure; mResult keeps the code for onPostExecute.
				return "0".equals(mResult) ? true : false;
			} else {
				// With no data, mResult stays null, so no code message is shown and only the token
				// check runs.
				isTokenInvalid = AndroidTools.checkIsTokenValid("BindCard", names, values, 1);
			}
			return false;
		}

		String mResult;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			AndroidTools.cancleProgressDialog(MineCourseCardBindActivity.this);
			if (result) {
				CroutonUtil.showCrouton(MineCourseCardBindActivity.this, "绑定成功!", 1);
				if ("MineActivity".equals(activityFrom)) {
					intent = new Intent(MineCourseCardBindActivity.this, MineStudentCouseCardActivity.class);
					startActivity(intent);
				}
				// Closes this screen on success, whether or not the card list was opened.
				finish();
			} else {
				if ("2".equals(mResult)) {
					CroutonUtil.showCrouton(MineCourseCardBindActivity.this, "超过绑定上限!", 2);
				} else if ("3".equals(mResult)) {
					CroutonUtil.showCrouton(MineCourseCardBindActivity.this, "已绑定过该课程卡!", 2);
				} else if ("4".equals(mResult)) {
					CroutonUtil.showCrouton(MineCourseCardBindActivity.this, "该课程卡不存在!", 2);
				}
				// A failed attempt clears only the password, keeping the card number for a retry.
				etPassword.setText("");
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCourseCardBindActivity.this);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟数据的声明周期
		MobclickAgent.onResume(this);
		
		// Refreshes GUID and token on each resume, falling back to shared preferences when
		// Constant holds empty values.
		Constant.initServerData(getApplicationContext());
		if(AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)){
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume to end the analytics session for this screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
