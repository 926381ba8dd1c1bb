/*
 * Collects registration details, checks them on the device, then sends them to a SOAP "Register"
 * call on a background thread and acts on the returned code. onClick reads all five fields and the
 * checkbox on every click, but only the register button uses them, and checkInputs must pass
 * before MyAsyncTask runs. On code "0" the background step stores token, GUID and password in
 * Constant and shared preferences, and onPostExecute then opens MainActivity. The other buttons
 * move to another screen or open a web page, and the back key asks before leaving the app.
 */
package com.melrafen.login;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MainActivity;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.HashMap;

/**注册页面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Filled by initWidget; onClick dereferences every one of them, so initWidget must run first.
	 */
	private EditText mEtRegisterEmail, mEtRegisterName, mEtRegisterMobile, mEtRegisterPassword, mEtRegisterPwdAgain;
	private Intent mIntent;
	private CheckBox mCbAgree;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Must follow setContentView, because findViewById only finds views in the inflated
		// layout.
		initWidget();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics session covers exactly the time this
		// screen is in front.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	private void initWidget() {
		mEtRegisterEmail = (EditText) findViewById(R.id.et_register_email);
		mEtRegisterMobile = (EditText) findViewById(R.id.et_register_mobile);
		mEtRegisterPassword = (EditText) findViewById(R.id.et_register_password);
		mEtRegisterPwdAgain = (EditText) findViewById(R.id.et_register_passwordagain);
		mEtRegisterName = (EditText) findViewById(R.id.et_register_name);
		mCbAgree = (CheckBox) findViewById(R.id.cb_register_agree);
		findViewById(R.id.btn_register_register).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.tv_provision).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Read on every click, including the navigation buttons that ignore them.
		String value_email = mEtRegisterEmail.getText().toString();
		String value_name = mEtRegisterName.getText().toString();
		String value_mobile = mEtRegisterMobile.getText().toString();
		String value_password = mEtRegisterPassword.getText().toString();
		String value_passwordagain = mEtRegisterPwdAgain.getText().toString();
		boolean cb_isChecked = mCbAgree.isChecked();
		switch (v.getId()) {
		case R.id.btn_register_register:
			if (checkInputs(value_name, value_email, value_mobile, value_password, value_passwordagain, cb_isChecked)) {
				MyAsyncTask myAsyncTask = new MyAsyncTask();
				// The arguments are positional: doInBackground maps indexes 0 to 4 onto the
				// request keys in the same order, so the fifth argument, value_name again, fills
				// the "name" key.
				myAsyncTask.execute(value_name, value_email, value_mobile, value_password, value_name);
			}
			break;
		case R.id.btn_back:
			// finish() keeps this screen off the back stack once the user moves to the other
			// screen.
			mIntent = new Intent(RegisterActivity.this, OptionActivity.class);
			startActivity(mIntent);
			finish();
			break;
		case R.id.btn_login:
			mIntent = new Intent(RegisterActivity.this, LoginActivity.class);
			startActivity(mIntent);
			finish();
			break;
		case R.id.tv_provision:
			// No finish() here, so returning from the browser lands back on the form with its
			// input intact.
			mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.fitness-club.example/about/privacy-policy/"));
    		startActivity(mIntent);
			break;
		default:
			break;
		}
	}
	/**
	 * Tests run in a fixed order and only the first failure is shown; for example, an empty mobile
	 * field reports missing data even when the passwords also differ. The mobile check is length
	 * only, so "1234567890a" passes.
	 */
	private boolean checkInputs(String value_name, String value_email, String value_mobile, String value_password, String value_passwordagain, boolean cb_isChecked) {
		boolean flag = false;
		// Only exact empty strings fail here; a field holding just spaces counts as filled.
		if("".equals(value_name) || "".equals(value_email) || "".equals(value_mobile) || "".equals(value_password) || "".equals(value_passwordagain)){
			CroutonUtil.showCrouton(RegisterActivity.this, "请将资料填写完整!", 2);
		}else if(!value_password.equals(value_passwordagain)){
			CroutonUtil.showCrouton(RegisterActivity.this, "两次的密码填写不一致，请检查!", 2);
		}else if(!AndroidTools.checkEmail(value_email)){
			CroutonUtil.showCrouton(RegisterActivity.this, "邮箱格式不正确，请检查!", 2);
		}else if(value_mobile.length() != 11){
			CroutonUtil.showCrouton(RegisterActivity.this, "手机号码格式不正确，请检查!", 2);
		}else if(!cb_isChecked){
			CroutonUtil.showCrouton(RegisterActivity.this, "请阅读并同意使用条款!", 2);
		}else if(value_password.length() < 6){
			CroutonUtil.showCrouton(RegisterActivity.this, "密码不足6位，请重新输入!", 2);
		}else {
			flag = true;
		}
		return flag;
	}
	
	class MyAsyncTask extends AsyncTask<String, Void, String>{
		private HashMap<String, String> mDatas;
		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(RegisterActivity.this);
		}
		@Override
		protected String doInBackground(String... params) {
			String value = null;
			String[] request_keys = new String[]{"realName","email","mobile","password","name"};
			String[] request_values = new String[]{params[0],params[1],params[2],params[3],params[4]};
			String[] response_entys = new String[]{"VALUE","GUID","TOKEN"};
			// The response map is expected to carry the three keys listed above.
			mDatas = AndroidTools.getSoapResult("Register", request_keys, request_values, response_entys, 1);
			// A null or empty map leaves value null, which onPostExecute reports as a failed
			// submit.
			if(mDatas != null && mDatas.size() > 0){
				value = mDatas.get("VALUE");
				// Credentials are stored only on code "0"; Constant's static fields make them
				// visible app-wide, and params[3] is the entered password.
				if("0".equals(value)){
					Constant.UTOKEN = mDatas.get("TOKEN");
					Constant.GUID = mDatas.get("GUID");
					SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), Constant.GUID_SP, Constant.GUID);
					SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), Constant.UTOKEN_SP, Constant.UTOKEN);
					SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(),Constant.PASSWD, params[3]);
				}
			}
			return value;
		}
		
		@Override
		protected void onPostExecute(String result) {
			AndroidTools.cancleProgressDialog(RegisterActivity.this);
			if(result == null){
				CroutonUtil.showCrouton(RegisterActivity.this, "提交失败", 2);
			}else{
				// Expects a numeric string: 0 means success, 1 to 5 name a field the server
				// rejected, and any other number falls to the generic failure message.
				int value = Integer.parseInt(result);
				switch (value) {
				case 0:
					CroutonUtil.showCrouton(RegisterActivity.this, "提交成功", 1);
					Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
					
					break;
				case 1:
					CroutonUtil.showCrouton(RegisterActivity.this, "姓名格式错误", 2);
					break;
				case 2:
					CroutonUtil.showCrouton(RegisterActivity.this, "邮箱格式错误", 2);
					break;
				case 3:
					CroutonUtil.showCrouton(RegisterActivity.this, "手机格式错误", 2);
					break;
				case 4:
					CroutonUtil.showCrouton(RegisterActivity.this, "密码格式错误", 2);
					break;
				case 5:
					CroutonUtil.showCrouton(RegisterActivity.this, "邮箱已存在", 2);
					break;
				default:
					CroutonUtil.showCrouton(RegisterActivity.this, "提交失败", 2);
					break;
				}
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key so the activity is not finished; confirming sends
		// the user to the home screen and then ends the process with System.exit, while cancelling
		// does nothing.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			String msg = "确定退出程序？";
			DialogUtils.showCommonDialog(RegisterActivity.this, "", msg, "", "", new DialogUtils.CommonDialogListener() {
				@Override
				public void onConfirm() {
					Intent intent = new Intent(Intent.ACTION_MAIN); 
					intent.addCategory(Intent.CATEGORY_HOME); 
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					startActivity(intent); 
					System.exit(0);
				}
				@Override
				public void onCancel() {}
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
