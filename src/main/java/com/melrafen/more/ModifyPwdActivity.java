/*
 * Lets a logged-in user change their password. onClick checks the three fields, then starts
 * UpdateMemberPasswordAsyncTask with the hashed old and new passwords and the session values
 * Constant.GUID and Constant.UTOKEN. The task's background step stores the SOAP reply in the
 * activity fields mDatas or mDatas2. onPostExecute then reads those fields on the UI thread to
 * update the session, save the new password or pick an error message. onResume refills the session
 * values before the button can be pressed.
 */
package com.melrafen.more;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.HashMap;

public class ModifyPwdActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * mEtNewPwd is bound to et_nowPwd1 and mEtNowPwd to et_nowPwd2; the second is the confirmation
	 * field read into mStrNewPwd.
	 */
	private EditText mEtOriPwd,mEtNewPwd,mEtNowPwd;
	/**
	 * Written by the background task: mDatas holds GUID and TOKEN on success, and mDatas2 holds
	 * RETURN only when the first request came back null or empty.
	 */
	private HashMap<String, String> mDatas,mDatas2;
	private ImageView mImgError1,mImgError2,mImgError3;
	/**
	 * Kept in a field because onPostExecute saves this confirmed password locally after a
	 * successful update.
	 */
	private String mStrNewPwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		changeSkin(findViewById(R.id.title));
		initWidget();
	}
	
	/** 初始化控件 */
	private void initWidget() {
		mEtOriPwd = (EditText)findViewById(R.id.et_oriPwd);
		mEtNewPwd = (EditText)findViewById(R.id.et_nowPwd1);
		mEtNowPwd = (EditText)findViewById(R.id.et_nowPwd2);
		mImgError1 = (ImageView)findViewById(R.id.img_error1);
		mImgError2 = (ImageView)findViewById(R.id.img_error2);
		mImgError3 = (ImageView)findViewById(R.id.img_error3);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			String strOriPwd = mEtOriPwd.getText().toString().trim();//原始密码
			String strNowPwd = mEtNewPwd.getText().toString().trim();//新密码
			mStrNewPwd = mEtNowPwd.getText().toString().trim();//确认输入的密码
			// Checks run in order and stop at the first failure, so only the first field shorter
			// than 6 characters after trimming gets its error icon; later fields keep whatever
			// icon state they had.
			if(strOriPwd.length() < 6){
				mImgError1.setVisibility(View.VISIBLE);
				return;
			}else{
				mImgError1.setVisibility(View.GONE);
			}
			if(strNowPwd.length() < 6){
				mImgError2.setVisibility(View.VISIBLE);
				return;
			}else{
				mImgError2.setVisibility(View.GONE);
			}
			if(mStrNewPwd.length() < 6){
				mImgError3.setVisibility(View.VISIBLE);
				return;
			}else{
				mImgError3.setVisibility(View.GONE);
			}
			if(TextUtils.isEmpty(strNowPwd)){
				mImgError1.setVisibility(View.VISIBLE);
				return;
			}else{
				mImgError1.setVisibility(View.GONE);
			}
			if(TextUtils.isEmpty(mStrNewPwd)){
				mImgError2.setVisibility(View.VISIBLE);
				return;
			}else{
				mImgError2.setVisibility(View.GONE);
			}
			// Both new entries must match exactly; for example "abc123" and "abc124" stop here
			// with a message and no request.
			if(!strNowPwd.equals(mStrNewPwd)){
				CroutonUtil.showCrouton(ModifyPwdActivity.this, "两次输入的密码不一致!", 2);
				return;
			}
			if(AndroidTools.chenckNetworkState(this)){
				// Passes four parameters in the order doInBackground reads them: the MD5 of the
				// old and of the confirmed new password, then the member id and the token.
				new UpdateMemberPasswordAsyncTask().execute(AndroidTools.getMD5(strOriPwd.getBytes()),AndroidTools.getMD5(mStrNewPwd.getBytes()),Constant.GUID,Constant.UTOKEN);
			}else{
				CroutonUtil.showCrouton(ModifyPwdActivity.this, "网络连接错误,请检查网络连接状态", 3);
			}
			break;
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Refreshes server settings, then falls back to the stored id and token (empty string if
		// absent) when either session value is missing, so the request in onClick carries them.
		Constant.initServerData(getApplicationContext());
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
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
	class UpdateMemberPasswordAsyncTask extends AsyncTask<String, Void, Boolean>{
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The GUID and TOKEN from the reply replace the session values; the password is saved
			// as typed, not hashed.
			if(result){
				Constant.GUID = mDatas.get("GUID");
				Constant.UTOKEN = mDatas.get("TOKEN");
				//密码更新成功后在本地保存最新的密码
				SharedPreferenceUtils.put(
						MyApplication.getSharedPreferencesEditor(),
						Constant.PASSWD, mStrNewPwd);
				CroutonUtil.showCrouton(ModifyPwdActivity.this, "密码更新成功!", 1);
				finish();
			}else{
				if(mDatas2 != null){
					String strResult = mDatas2.get("RETURN");
					// A RETURN value other than the three listed shows no message, and only the
					// progress dialog is closed.
					if("PASSWORD_INVALID".equals(strResult)){
						CroutonUtil.showCrouton(ModifyPwdActivity.this, "新旧密码不符!", 2);
					}else if("TOKEN_INVALID".equals(strResult)){
						CroutonUtil.showCrouton(ModifyPwdActivity.this, "TOKEN过期!", 2);
					}else if("NULL".equals(strResult)){
						CroutonUtil.showCrouton(ModifyPwdActivity.this, "密码更新失败!", 2);
					}
				}else{
					CroutonUtil.showCrouton(ModifyPwdActivity.this, "密码更新失败!", 2);
				}
			}		
			// Runs in every branch, closing the dialog opened in onPreExecute.
			AndroidTools.cancleProgressDialog(ModifyPwdActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(ModifyPwdActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean bool = false;
			String[] keys = { "oldPwdMD5", "pwdMD5","memberGuid","token" };
			String[] values = { params[0], params[1],params[2],params[3] };
			String[] properties = { "GUID", "TOKEN" };
			// A non-empty map of GUID and TOKEN counts as success; otherwise the same request is
			// sent again asking only for RETURN, so onPostExecute can tell why it failed.
			mDatas = AndroidTools.getSoapResult("UpdateMemberPassword", keys, values, properties, 2);
			if(mDatas != null && mDatas.size() >0){
				bool = true;
			}else{
				String[] properties2 = { "RETURN" };
				mDatas2 = AndroidTools.getSoapResult("UpdateMemberPassword", keys, values, properties2, 0);
			}
			return bool;
		}
	}
}
