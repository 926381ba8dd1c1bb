/*
 * Collects a member ID and a mobile number, typed into fields labelled user name and password, and
 * asks the GetBindClubs SOAP service for the clubs bound to them. Views are bound in onCreate, and
 * every click goes to onClick. onResume fills the global GUID and UTOKEN from shared preferences
 * when either is empty, and the login click sends both with the typed values. The background task
 * keeps the rows in datas. On a non-empty list it opens MineClubBindSearchActivity with the typed
 * values and finishes; on failure it shows a notice and passes the token check result to
 * AndroidTools.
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
import com.melrafen.login.LoginAboutActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MineClubBindActivity extends BaseActivity implements View.OnClickListener {
	private EditText etUserName;// 登录用户名、邮箱
	private EditText etPassword;// 密码
	private Button btnLogin;// 登录
	private ImageButton btn_back;// 回退
	private boolean isPwdShow = false;
	private Button btnShowPwd;// 显示密码
	private TextView tvForget;// 忘记密码

	private Intent intent;

	ImageButton btn_about;
	/**
	 * Taken from the fields at each click and later forwarded to the search screen under the
	 * extras memberVipId and mobile.
	 */
	String name, pwd;

	ArrayList<HashMap<String, String>> datas;
	/**
	 * Only set when the request returned no rows; onPostExecute reads it after doInBackground
	 * completes.
	 */
	boolean isTokenInvalid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_bind_club);
		changeSkin(findViewById(R.id.title));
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
		// Both fields are captured before the switch, so every button, not only login, refreshes
		// name and pwd.
		name = etUserName.getText().toString();
		pwd = etPassword.getText().toString();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_about:
			intent = new Intent(this, LoginAboutActivity.class);
			intent.putExtra(Constant.ACTIVITY_FROM, "MineClubBindActivity");
			startActivity(intent);
			break;
		case R.id.login_showpass:
			if (!isPwdShow) {
				etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				btnShowPwd.setText("隐藏");
			} else {
				etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				btnShowPwd.setText("显示");
			}
			// The flag changes after the text mode is set: from false, a press shows the password
			// and leaves the flag true.
			isPwdShow = isPwdShow ? false : true;
			etPassword.postInvalidate();
			break;
		case R.id.bnLogin:
			// 检查网络状态
			boolean netState = AndroidTools.chenckNetworkState(MineClubBindActivity.this);
			if (netState) {// 网络可用
				// The null checks never fire because toString() yields a string, so only empty
				// fields are rejected, and whitespace passes.
				if (name == null || pwd == null || "".equals(name) || "".equals(pwd)) {
					CroutonUtil.showCrouton(this, "请将资料填写完整!", 3);
				} else {
					// Positions line up with keys in doInBackground, with GUID and token taken
					// from the globals that onResume keeps filled.
					new GetBindClubsAsyncTask().execute(name,pwd,Constant.GUID,Constant.UTOKEN);
				}
			} else {
				CroutonUtil.showCrouton(this, "网络连接错误,请检查网络连接状态", 2);
			}
			break;
		case R.id.bnForget:
			intent = new Intent(MineClubBindActivity.this, CourseCardBindAboutActivity.class);
			intent.putExtra(Constant.ACTIVITY_FROM, "MineClubBindActivity");
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟开始统计
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		// 检查全局变量guid和utoken
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),
					Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 停止统计时长和活跃用户数
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 请求健身房webservice
	class GetBindClubsAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(MineClubBindActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			AndroidTools.cancleProgressDialog(MineClubBindActivity.this);
			// result is always a literal true or false from doInBackground, so unboxing it is safe
			// from null.
			if (result) {
				intent = new Intent(MineClubBindActivity.this, MineClubBindSearchActivity.class);
				intent.putExtra("memberVipId", name);
				intent.putExtra("mobile", pwd);
				startActivity(intent);
				finish();
			} else {
				CroutonUtil.showCrouton(MineClubBindActivity.this, "获取失败，请重试", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineClubBindActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineClubBindActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String method = "GetBindClubs";
			String[] keys = new String[] { "memberVipId", "mobile", "memberGuid", "token" };
			// values and keys are paired by index; calling execute with fewer than four strings
			// would throw ArrayIndexOutOfBoundsException.
			String[] values = new String[] { params[0], params[1], params[2], params[3] };
			String[] properties = new String[] { "GUID", "NAME", "LOGO", "LOGO_VERSION", "PROVINCE", "CITY","IS_BIND","BIND_ID"};
			// Each row of datas holds the columns listed in properties, and the field is written
			// off the UI thread.
			datas = AndroidTools.getSoapResultLists(method, keys, values, properties, 2);
			if(datas!=null&&datas.size() > 0){
				return true;
			}else{
				// Only an empty or null result triggers this extra call, which decides whether
				// failure came from an invalid token.
				isTokenInvalid = AndroidTools.checkIsTokenValid(method, keys, values, 2);
				return false;
			}
		}
	}

}
