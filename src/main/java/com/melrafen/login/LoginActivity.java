/*
 * Signs a user in either by user name and password or by a bound smart card, then routes to the
 * main screen. The login button checks connectivity and non-empty fields. MyAsyncTask then calls
 * the "Loginv3" SOAP method and parses the JSON reply into LoginBean; one account leads straight
 * to MainActivity, several lead to LoginMoreOptionActivity. The card entry opens
 * SmartCardBindActivity2 for a result, and the returned card number drives LoginByIcCardAsyncTask.
 * Both paths write the session GUID and token into static fields of Constant that later screens
 * read. The password path also saves credentials and session values to shared preferences.
 */
package com.melrafen.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MainActivity;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.bean.LoginBean;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.more.SmartCardBindActivity2;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.JacksonUtils;
import com.melrafen.utils.SharedPreferenceUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
		View.OnFocusChangeListener {
	/**
	 * Filled on a background thread by LoginByIcCardAsyncTask with the GUID and TOKEN of a card
	 * login.
	 */
	private HashMap<String, String> data;
	private EditText mEtUserName;
	private EditText mEtPassword;
	private Button mBtnShowPwd;
	private View mPwdLayout;
	private View mUserNameLayout;
	private boolean mIsPwdShow = false;
	/**
	 * Trainer flag parsed from the single matched account and saved under "istrainer".
	 */
	private int IS_TRAINER = 0;

	private RelativeLayout mCardLayout;
	private ImageView mImgCard;
	/**
	 * Reused for every navigation Intent built in this class.
	 */
	private Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this call comes
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initWidget();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (mEtUserName != null)
			mEtUserName.setText("");
		if (mEtPassword != null)
			mEtPassword.setText("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	private void initWidget() {

		mEtUserName = (EditText) findViewById(R.id.etLoginUsername);
		mEtPassword = (EditText) findViewById(R.id.etPwd);
		mBtnShowPwd = (Button) findViewById(R.id.login_showpass);
		mCardLayout = (RelativeLayout) findViewById(R.id.layout_card);
		mImgCard = (ImageView) findViewById(R.id.img_card);

		mPwdLayout = findViewById(R.id.rl_pwd);
		mUserNameLayout = findViewById(R.id.rl_user_name);

		findViewById(R.id.bnLogin).setOnClickListener(this);
		findViewById(R.id.bnForget).setOnClickListener(this);
		findViewById(R.id.btn_about).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		mEtUserName.setOnFocusChangeListener(this);
		mEtPassword.setOnFocusChangeListener(this);
		mBtnShowPwd.setOnClickListener(this);
		mCardLayout.setOnClickListener(this);
		mImgCard.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Read on every click, although only the login branch uses them.
		String name = mEtUserName.getText().toString();
		String pwd = mEtPassword.getText().toString();
		switch (v.getId()) {
		case R.id.btn_back:
			mIntent = new Intent(LoginActivity.this, OptionActivity.class);
			startActivity(mIntent);
			finish();
			break;
		case R.id.btn_about:
			mIntent = new Intent(LoginActivity.this, LoginAboutActivity.class);
			startActivity(mIntent);
			break;
		case R.id.layout_card:
		case R.id.img_card:
			mIntent = new Intent(LoginActivity.this, SmartCardBindActivity2.class);
			mIntent.putExtra(Constant.ACTIVITY_FROM, "LoginActivity");
			// Request code 0 is the value onActivityResult matches to start a card login.
			startActivityForResult(mIntent, 0);
			break;
		case R.id.login_showpass:
			// When mIsPwdShow is false the field is masked. The first tap shows plain text with
			// the show icon, and the next tap restores masking; the flag flips after either
			// branch.
			if (!mIsPwdShow) {
				mEtPassword
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				mBtnShowPwd.setBackgroundResource(R.drawable.btn_show_password);
			} else {
				mEtPassword
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				mBtnShowPwd.setBackgroundResource(R.drawable.btn_hide_password);
			}
			mIsPwdShow = !mIsPwdShow;
			mEtPassword.postInvalidate();
			break;
		case R.id.bnLogin:
			// Connectivity is checked first. Both fields must then be non-empty (they are not
			// trimmed, so a single space passes) before the task runs with name and password as
			// params[0] and params[1].
			if (AndroidTools.chenckNetworkState(LoginActivity.this)) {
				if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pwd)) {
					new MyAsyncTask().execute(name, pwd);
				} else {
					CroutonUtil.showCrouton(LoginActivity.this, "请完成用户名和密码的完整填写!",
							1);
				}
			} else {
				CroutonUtil.showCrouton(LoginActivity.this,
						"网络连接错误,请检查网络连接状态", 2);
			}
			break;
		case R.id.bnForget:
			mIntent = new Intent(LoginActivity.this,
					FindPassWordActivity.class);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 with a non-null result Intent starts a card login. resultCode is not
		// checked, and the "icCardNo" extra is passed on as is.
		if (requestCode == 0 && data != null) {
			String icCardNo = data.getStringExtra("icCardNo");
			new LoginByIcCardAsyncTask().execute(icCardNo);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int resId = R.drawable.bg_input_normal_border;
		if (hasFocus) {
			resId = R.drawable.bg_input_press_border;
		}
		if (v == mEtPassword) {
			mPwdLayout.setBackgroundResource(resId);
		} else if (v == mEtUserName) {
			mUserNameLayout.setBackgroundResource(resId);
		}
	}

	/**
	 * Card login: the background step asks "LoginByIcCard" for GUID and TOKEN, and any non-empty
	 * result map counts as success.
	 */
	class LoginByIcCardAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(LoginActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success, debug builds show the session values, then MainActivity opens and this
			// screen finishes. On failure a message says the card is not bound. The progress
			// dialog is closed after either branch.
			if (result) {
				if (Constant.isDebug) {
					CroutonUtil.showCrouton(LoginActivity.this, Constant.GUID
							+ "-" + Constant.UTOKEN, 1);
				}
				mIntent = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(mIntent);// 移动到主界面
				finish();
			} else {
				CroutonUtil.showCrouton(LoginActivity.this,
						"该卡片没有绑定，请换卡或者输入用户名和密码登录！", 3);
			}
			AndroidTools.cancleProgressDialog(LoginActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean canLogin = false;
			String[] keys = { "icCardNum" };
			String[] values = { params[0] };
			String[] properties = { "GUID", "TOKEN" };
			// A non-empty result is copied into the Constant statics read by later screens. A null
			// or empty map leaves them unchanged and yields false.
			data = AndroidTools.getSoapResult("LoginByIcCard", keys, values,
					properties, 2);
			if (data != null && data.size() > 0) {
				Constant.GUID = data.get("GUID");
				Constant.UTOKEN = data.get("TOKEN");
				canLogin = true;
			}
			return canLogin;
		}
	}

	class MyAsyncTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Set only in doInBackground and read on the main thread in onPostExecute; it can hold a
		 * server error even when the task returns false.
		 */
		private LoginBean LoginData;
		/**
		 * Kept on the task so onPostExecute saves the same credentials that were sent.
		 */
		String username;
		String passwd;

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(LoginActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// On success the user name and password are stored before the account list is
				// examined.
				SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), Constant.USER_NAME, username);
				SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), Constant.PASSWD, passwd);
				if (LoginData.getResult() == null) {
					return;
				}
				// With more than one account, the whole list goes to the chooser as the
				// Serializable extra "all_users". This screen is not finished, so Back from the
				// chooser returns here.
				if (LoginData.getResult().size() > 1) {
					// 跳转到多用户选择页面
					mIntent = new Intent(LoginActivity.this, LoginMoreOptionActivity.class);
					mIntent.putExtra("all_users", (Serializable) LoginData.getResult());
					LoginActivity.this.startActivity(mIntent);
				} else {
					// With exactly one account, its GUID and token become the session. istrainer
					// is read with Integer.parseInt, so a non-numeric value throws at this step.
					LoginBean.ResultEntity resultEntity = LoginData.getResult().get(0);
					if (resultEntity == null) {
						return;
					}

					Constant.GUID = resultEntity.getGuid();
					Constant.UTOKEN = resultEntity.getToken();
					IS_TRAINER = Integer.parseInt(resultEntity.getIstrainer());
					SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), Constant.GUID_SP, Constant.GUID);
					SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), Constant.UTOKEN_SP, Constant.UTOKEN);
					SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), "istrainer", IS_TRAINER);

					mIntent = new Intent(LoginActivity.this,
							MainActivity.class);
					LoginActivity.this.startActivity(mIntent);// 移动到主界面
					LoginActivity.this.finish();
				}
			} else {
				// On failure the server's error message is shown only when one was parsed, and the
				// password field is always cleared.
				if (LoginData != null
						&& !TextUtils.isEmpty(LoginData.getErrormessage())) {
					CroutonUtil.showCrouton(LoginActivity.this, LoginData
							.getErrormessage(), 3);
				}
				mEtPassword.setText("");
			}
			AndroidTools.cancleProgressDialog(LoginActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			this.username = params[0];
			this.passwd = params[1];
			// Returns true only when the reply is non-empty, parses, has value 0 and has a
			// non-empty result list. Every other case returns false.
			String method = "Loginv3";
			String[] keys = { "identifier", "password" };
			String[] valus = { params[0], params[1] };
			String responseResult = ServerRequestApi.doSoapRequestToJson(method, keys, valus);
			if (TextUtils.isEmpty(responseResult)) {
				return false;
			}
			try {
				LoginData = JacksonUtils.json2pojo(responseResult, LoginBean.class);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			if (LoginData == null || LoginData.getValue() != 0 || LoginData.getResult() == null
					|| LoginData.getResult().size() == 0) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Calls the SOAP method and reads its first property, then that property's "MEMBER" child,
	 * copying GUID, TOKEN and IS_TRAINER into the map. A null response gives an empty map. An
	 * exception while reading stops the copying and keeps only the entries put before it.
	 */
	public static HashMap<String, String> getSoapResult(String methodName,
			String[] keys, String[] values, String[] propertys, int number) {
		HashMap<String, String> map = new HashMap<String, String>();
		SoapObject detail = ServerRequestApi.doSoapRequest(methodName, keys,
				values);
		if (detail != null) {
			try {
				SoapObject soapChilds = (SoapObject) detail.getProperty(0);
				SoapObject soapChilds2 = (SoapObject) soapChilds
						.getProperty("MEMBER");
				map.put("GUID", soapChilds2.getPropertyAsString("GUID"));
				map.put("TOKEN", soapChilds2.getPropertyAsString("TOKEN"));
				map.put("IS_TRAINER",
						soapChilds2.getPropertyAsString("IS_TRAINER"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so the default handling does not close the screen. Confirm
		// in the dialog finishes the activity; cancel leaves it open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String msg = "确定退出程序？";
			DialogUtils.showCommonDialog(this, "", msg, "", "", new DialogUtils.CommonDialogListener() {
				@Override
				public void onConfirm() {
					LoginActivity.this.finish();
				}
				
				@Override
				public void onCancel() {
				}
			});
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
