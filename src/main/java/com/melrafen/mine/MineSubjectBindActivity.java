/*
 * Collects a subject identifier and password and passes them, together with the member GUID and
 * token held in Constant, to MineSubjectBindResultActivity, which performs the binding. The
 * password field can switch between masked and plain text, and whichever input has focus gets a
 * highlighted frame. onResume reloads server settings and, when checkIfNULL flags the GUID or
 * token, restores both from shared preferences. The static getSoapResult parses a SOAP response
 * into one map per record, keyed by the requested property names.
 */
package com.melrafen.mine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

@SuppressLint("NewApi")
public class MineSubjectBindActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
	/**
	 * Starts false to match the masked password field, and is flipped after every toggle tap.
	 */
	private boolean mIsPwdShow = false;
	private EditText mEtUserName;
	private EditText mEtPassword;
	private Button mBtnShowPwd;
	private View mPwdLayout;
	private View mUserNameLayout;
	private Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mine_bind_subject_card);
		changeSkin(findViewById(R.id.title));
		initWidget();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		changeSkin(findViewById(R.id.title));
	}

	private void initWidget() {
		mEtUserName = (EditText) findViewById(R.id.etLoginUsername);
		mEtPassword = (EditText) findViewById(R.id.etPwd);
		mBtnShowPwd = (Button) findViewById(R.id.login_showpass);
		mPwdLayout = findViewById(R.id.rl_pwd);
		mUserNameLayout = findViewById(R.id.rl_user_name);

		mEtUserName.setOnFocusChangeListener(this);
		mEtPassword.setOnFocusChangeListener(this);
		findViewById(R.id.bnLogin).setOnClickListener(this);
		mBtnShowPwd.setOnClickListener(this);
		findViewById(R.id.bnForget).setOnClickListener(this);
		findViewById(R.id.btn_about).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Read and trimmed on every click, so the empty check in the login branch sees the trimmed
		// values.
		String name = mEtUserName.getText().toString().trim();
		String pwd = mEtPassword.getText().toString().trim();

		switch (v.getId()) {
		case R.id.btn_back:
			mEtUserName.setText("");
			mEtPassword.setText("");
			finish();
			break;
		case R.id.btn_about:
			mIntent = new Intent(MineSubjectBindActivity.this, CourseCardBindAboutActivity.class);
			startActivity(mIntent);
			break;
		case R.id.login_showpass:
			// On the first tap the flag is false, so the text becomes readable and the button
			// shows the show-password background; the second tap reverses both.
			if (!mIsPwdShow) {// 查看密码
				mEtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				mBtnShowPwd.setBackgroundResource(R.drawable.btn_show_password);
			} else {// 隐藏密码
				mEtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				mBtnShowPwd.setBackgroundResource(R.drawable.btn_hide_password);
			}
			mIsPwdShow = !mIsPwdShow;
			mEtPassword.postInvalidate(); // 重绘密码输入框
			break;
		// 登录
		case R.id.bnLogin:
			// The network check comes before the field check, so with no connection the network
			// error shows even when the form is empty.
			if (AndroidTools.chenckNetworkState(this)) {
				// 检查是否输入用户名和密码
				if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(name)) {
					CroutonUtil.showCrouton(this, "请将资料填写完整!", 2);
					// Returns without clearing the fields, so the user can correct the input.
					return;
				}
				Intent intent = new Intent(this,MineSubjectBindResultActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("subjectUnique_Id", mEtUserName.getText().toString().trim());
				bundle.putString("subjectPsw", mEtPassword.getText().toString().trim());
				bundle.putString("memberGuid", Constant.GUID);
				bundle.putString("memberToken", Constant.UTOKEN);
				intent.putExtras(bundle);
				// The fields are cleared and this screen is finished after the hand-off, so
				// pressing back on the result screen does not return to the filled form.
				mEtUserName.setText("");
				mEtPassword.setText("");
				startActivity(intent);
				finish();
			} else {
				CroutonUtil.showCrouton(this, "网络连接错误,请检查网络连接状态", 3);
			}
			break;
		// 忘记密码
		case R.id.bnForget:
			mIntent = new Intent(MineSubjectBindActivity.this, CourseCardBindAboutActivity.class);
			startActivity(mIntent);
			break;
		}
	}

	/**
	 * 请求服务端，返回解析SoapResonse
	 */
	public static ArrayList<HashMap<String, String>> getSoapResult(String method,String[] keys, String[] values, String[] properties,int layer) {
		ArrayList<HashMap<String, String>> datalist = new ArrayList<HashMap<String, String>>();
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		if (detail != null) {
			try {
				// Takes the first child of the response and its SUBJECT element; any other shape
				// throws, the exception is caught below, and the maps added so far are returned.
				SoapObject objectChild = (SoapObject) ((SoapObject) detail.getProperty(0)).getProperty("SUBJECT");
				System.out.println("SUBJECT count="+objectChild.getPropertyCount());
				for (int k = 0; k < objectChild.getPropertyCount(); k++) {
					SoapObject sopSoapObject;
					// With layer 1 every pass reads SUBJECT itself, so a SUBJECT with 3 properties
					// yields 3 maps built from the same fields; otherwise child k must be a
					// SoapObject carrying every name in properties.
					if (layer == 1) {// 这一层就是所求信息
						sopSoapObject = objectChild;
					} else {
						sopSoapObject = (SoapObject) objectChild.getProperty(k);
					}
					HashMap<String, String> map = new HashMap<String, String>();
					for (int j = 0; j < properties.length; j++) {
						String property = properties[j];
						// A requested property missing from a record throws and ends the loop;
						// maps added before it are still returned.
						map.put(property, sopSoapObject.getProperty(property).toString());
					}
					datalist.add(map);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An empty list means either there was no response (detail null) or parsing failed before
		// the first map.
		return datalist;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		// Constant.initServerData runs first; only then do the GUID and token fall back to stored
		// values, using an empty string when nothing is stored.
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),Constant.UTOKEN_SP, "");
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

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// One drawable choice serves both fields; only the frame around the view whose focus
		// changed is updated.
		int res = hasFocus ? R.drawable.bg_input_press_border : R.drawable.bg_input_normal_border;
		if (v == mEtPassword) {
			mPwdLayout.setBackgroundResource(res);
		} else if (v == mEtUserName) {
			mUserNameLayout.setBackgroundResource(res);
		}
	}
}
