/*
 * Lets the user edit one piece of text: a personal intro, self-introduction, hobby or course
 * remark. The launching screen, named in the ACTIVITY_FROM extra, picks the title and the SOAP
 * operation. The text comes in through the intent and is shown in an EditText with a live
 * character count. On OK, one of four AsyncTasks sends the text with Constant.GUID and
 * Constant.UTOKEN. A "VALUE" of "0" counts as success and closes the screen. Any other result
 * shows an error and passes mIsTokenInvalid to AndroidTools.tokenInvaidToOtherAct. That flag, and
 * mData, are set on the background thread and read in onPostExecute.
 */
package com.melrafen.more;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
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
 * 我的  -- 个人资料 --修改简介
 * 
 */
public class MyAccount_ModifyIntroActivity extends BaseActivity implements View.OnClickListener {
	private EditText mEtIntro;
	private TextView mTvNumber,mTvTitle;
	/**
	 * Holds the last parsed response from the intro and remark tasks. The hobby and self-intro
	 * tasks keep theirs in a local map instead.
	 */
	private HashMap<String, String> mData;// 返回数据
	private String mContent,mActivityFrom,mClassGuid;// 个人简介的内容
	/**
	 * Set in doInBackground only when a request fails. AsyncTask runs onPostExecute after
	 * doInBackground, so the main thread sees the value written here.
	 */
	private boolean mIsTokenInvalid = false; // 是否是GUID失效
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_modifyintro);
		changeSkin(findViewById(R.id.title));
		// This value picks both the title and the request. If it is missing or unknown, the
		// layout's default title stays and OK sends no request.
		mActivityFrom = getIntent().getStringExtra(Constant.ACTIVITY_FROM);
		mContent = getIntent().getStringExtra("content");
		mClassGuid = getIntent().getStringExtra("classGuid");
		initWidget();
		initData();
	}

	private void initData(){
		// When checkIfNULL flags the incoming text, a placeholder is shown instead. If the user
		// leaves it unedited, the placeholder is what gets submitted.
		if (AndroidTools.checkIfNULL(mContent)) {
			mContent = "暂无";
		}
		if ("MineCoachCourseDetailActivity".equals(mActivityFrom)) {
			mTvTitle.setText("修改备注");
		}else if ("MyAccountActivity".equals(mActivityFrom)) {
			mTvTitle.setText("修改个人简介");
			if (AndroidTools.checkIfNULL(mContent)) {
				mContent = "佚名";
			}
		}else if ("SocialPrivacyActivityHobby".equals(mActivityFrom)) {
			mTvTitle.setText("修改兴趣爱好");
		}else if ("SocialPrivacyActivity".equals(mActivityFrom)) {
			mTvTitle.setText("修改自我介绍");
		}
		// setText fires the TextWatcher added in initWidget, so the counter shows the starting
		// length. This is why onCreate must call initWidget before initData.
		mEtIntro.setText(mContent);
	}
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The credentials are static fields. When either one is empty, both are reloaded from
		// shared preferences, so a later OK sends stored values rather than empty ones.
		if(AndroidTools.checkIfNULL(Constant.GUID)||AndroidTools.checkIfNULL(Constant.UTOKEN)){
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
	}
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void initWidget() {
		mEtIntro = (EditText) findViewById(R.id.et_intro);
		mTvNumber = (TextView) findViewById(R.id.tv_number);
		mTvTitle = (TextView) findViewById(R.id.tv_title);

		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);

		mEtIntro.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counts UTF-16 chars rather than bytes, so "你好" shows 2.
				mTvNumber.setText(s.length() + "");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			showDialog(1);
			// The text is read once, on click, and passed as a parameter. Later edits do not
			// change a request already sent.
			String et_str = mEtIntro.getText().toString();
			if ("MineCoachCourseDetailActivity".equals(mActivityFrom)) {
				// The array order must match the key order in the remarks task: class id, text,
				// then Constant.GUID, which is sent as trainerGuid, then the token.
				new UpdatePrivateClassRemarksAsyncTask().execute(new String[]{mClassGuid,et_str,Constant.GUID,Constant.UTOKEN});
			}else if ("MyAccountActivity".equals(mActivityFrom)) {
				// Order is text, member GUID, token, matching the intro, memberGuid and token
				// keys.
				new UpdateMemberIntroAsyncTask().execute(new String[]{et_str, Constant.GUID, Constant.UTOKEN});
			}else if ("SocialPrivacyActivity".equals(mActivityFrom)) {
				new UpdateMemberSelfIntroAysnTask().execute(new String[]{et_str, Constant.GUID, Constant.UTOKEN});
			}else if ("SocialPrivacyActivityHobby".equals(mActivityFrom)) {
				new UpdateMemberHobbyAysnTask().execute(new String[]{et_str, Constant.GUID, Constant.UTOKEN});
			}
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 异步 -- 更新个人简介
		class UpdateMemberIntroAsyncTask extends AsyncTask<String, Void, Boolean> {

			@Override
			protected void onPreExecute() {
				AndroidTools.showProgressDialog(MyAccount_ModifyIntroActivity.this);
			}
			@Override
			protected Boolean doInBackground(String... params) {
				// strs and values are parallel arrays paired by index into request parameters.
				// mKeys names the response field read back.
				String strs[] = { "intro", "memberGuid", "token" };
				String values[] = { params[0], params[1], params[2] };
				String mKeys[] = { "VALUE" };

				mData = AndroidTools.getSoapResult("UpdateMemberIntro", strs,
						values, mKeys, 1);
				if (mData != null && mData.size() > 0) {
					// Only the exact string "0" succeeds. A non-empty map with any other value,
					// such as "1", fails without calling checkIsTokenValid.
					return "0".equals(mData.get("VALUE")) ? true : false;
				} else {
					// If the response is null or empty, the same request is passed to
					// checkIsTokenValid to tell whether the token was the cause.
					mIsTokenInvalid = AndroidTools.checkIsTokenValid(
							"UpdateMemberIntro", strs, values, 1);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Crouton style 1 is used on success and 2 on failure. Only the failure path may
				// redirect through tokenInvaidToOtherAct.
				if (result) {
					CroutonUtil.showCrouton(MyAccount_ModifyIntroActivity.this, "个人信息修改成功!",   1);
					finish();
				} else {
					CroutonUtil.showCrouton(MyAccount_ModifyIntroActivity.this, "个人信息修改失败!",   2);
					AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid,MyAccount_ModifyIntroActivity.this);
				}
				// The progress dialog opened in onPreExecute is dismissed on both paths.
				AndroidTools.cancleProgressDialog(MyAccount_ModifyIntroActivity.this);
			}
		}
		// 异步--更新兴趣爱好
		class UpdateMemberHobbyAysnTask extends AsyncTask<String, Void, Boolean> {

			@SuppressWarnings("static-access")
			@Override
			protected Boolean doInBackground(String... params) {
				// The same three-parameter layout as the intro task, but the text goes under the
				// hobby key.
				String strs[] = { "hobby", "memberGuid","token" };
				String values[] = { params[0], params[1], params[2] };
				String mKeys[] = { "VALUE" };

				HashMap<String, String> hashMap = AndroidTools.getSoapResult(
						"UpdateMemberHobby", strs, values, mKeys, 1);
				
				// Unlike the intro task, every result other than "0" runs the token check.
				if ("0".equals(hashMap.get("VALUE"))) {
					return true;
				} else {
					mIsTokenInvalid = AndroidTools.checkIsTokenValid(
							"UpdateMemberHobby", strs, values, 1);
				}
				return false;
			}

			@SuppressWarnings("static-access")
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					CroutonUtil.showCrouton(
							MyAccount_ModifyIntroActivity.this, "兴趣爱好更新成功!",1);
					finish();
				} else { 
					CroutonUtil.showCrouton(
							MyAccount_ModifyIntroActivity.this, "兴趣爱好更新失败，请重试!",2);
					// If the result was not "0", doInBackground has just set the flag.
					AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MyAccount_ModifyIntroActivity.this);
				}
				AndroidTools.cancleProgressDialog(MyAccount_ModifyIntroActivity.this);
			}

			@Override
			protected void onPreExecute() {
				AndroidTools
						.showProgressDialog(MyAccount_ModifyIntroActivity.this);
			}
		}
		// 异步--更新自我介绍
		class UpdateMemberSelfIntroAysnTask extends AsyncTask<String, Void, Boolean> {

			@SuppressWarnings("static-access")
			@Override
			protected Boolean doInBackground(String... params) {
				// The text goes under selfIntro. Otherwise the request matches the hobby task.
				String strs[] = { "selfIntro", "memberGuid" ,"token" };
				String values[] = { params[0], params[1],params[2] };
				String mKeys[] = { "VALUE" };
				HashMap<String, String> hashMap = AndroidTools.getSoapResult(
						"UpdateMemberSelfIntro", strs, values, mKeys, 1);
				// Every result other than "0" runs the token check with the same request.
				if ("0".equals(hashMap.get("VALUE"))) {
					return true;
				} else {
					mIsTokenInvalid = AndroidTools.checkIsTokenValid(
							"UpdateMemberSelfIntro", strs, values, 1);
				}
				return false;
			}

			@SuppressWarnings("static-access")
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (result) {
					CroutonUtil.showCrouton(
							MyAccount_ModifyIntroActivity.this, "简介更新成功!",1);
					finish();
				} else {
					CroutonUtil.showCrouton(
							MyAccount_ModifyIntroActivity.this, "简介更新失败，请重试!",2);
					// Reads the flag doInBackground set when the result was not "0".
					AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MyAccount_ModifyIntroActivity.this);
				}
				AndroidTools.cancleProgressDialog(MyAccount_ModifyIntroActivity.this);
			}

			@Override
			protected void onPreExecute() {
				AndroidTools.showProgressDialog(MyAccount_ModifyIntroActivity.this);
			}
		}
	/**
	 * 
	 * @Title: 		UpdatePrivateClassRemarksAsyncTask 
	 * @ClassName: 	UpdatePrivateClassRemarksAsyncTask 
	 * @Description:修改课程备注
	 */
	class UpdatePrivateClassRemarksAsyncTask extends AsyncTask<String, Void, Boolean>{

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(MyAccount_ModifyIntroActivity.this, "课程简介修改成功!",   1);
				finish();
			} else {
				CroutonUtil.showCrouton(MyAccount_ModifyIntroActivity.this, "课程简介修改失败!",   2);
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid,MyAccount_ModifyIntroActivity.this);
			}
			AndroidTools.cancleProgressDialog(MyAccount_ModifyIntroActivity.this);
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MyAccount_ModifyIntroActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Four keys, where the other tasks use three. values takes them positionally from the
			// four-element array built in onClick.
			String strs[] = { "classGuid", "remarks", "trainerGuid","token" };
			String values[] = { params[0], params[1], params[2],params[3] };
			String mKeys[] = { "VALUE" };

			mData = AndroidTools.getSoapResult("UpdatePrivateClassRemarks", strs,
					values, mKeys, 1);
			if (mData != null && mData.size() > 0) {
				// The rule matches the intro task: only "0" succeeds, and the token is checked
				// only when the response is null or empty.
				return "0".equals(mData.get("VALUE")) ? true : false;
			} else {
				mIsTokenInvalid = AndroidTools.checkIsTokenValid(
						"UpdatePrivateClassRemarks", strs, values, 1);
				return false;
			}
		}
		
	}
}
