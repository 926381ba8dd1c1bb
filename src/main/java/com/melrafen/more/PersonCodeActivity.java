/*
 * Lets the member view and change a pay/verification code. Each resume restores the member id and
 * token if either is empty, then fetches the current code into mOldCode and shows it in the first
 * field. The OK button checks the two new entries and then sends the old code, the new code, the
 * member id and the token to the update service. Success closes the screen; failure turns the
 * service's result code into a message. Both tasks show the progress dialog in onPreExecute and
 * close it in onPostExecute.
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

///--------------------------------------------------------------------
//
// [通用－设置]-[个性化设置]－[修改验证码]页面
//
//
///--------------------------------------------------------------------
public class PersonCodeActivity extends BaseActivity implements View.OnClickListener{

	private EditText mEtOriPwd,
					 mEtNowPwd,
				 	 mEtNewPwd;                                // 当前密码 新密码
	/**
	 * Filled on the background thread by the fetch task and read in its onPostExecute. Any
	 * previous map is cleared before each refetch.
	 */
	private HashMap<String, String> mCodeMap;
	/**
	 * Set only when a service call returns no data. Both tasks pass it to tokenInvaidToOtherAct on
	 * failure.
	 */
	private boolean isTokenInvalid = false;
	/**
	 * Raw "VALUE" returned by the update service, kept so onPostExecute can pick a message for
	 * "1", "2", "3" or any other value.
	 */
	private String mStrResult;
	/**
	 * Set by a successful fetch and sent as oldCode. Until a fetch succeeds it keeps its previous
	 * value, which is null at start.
	 */
	private String mOldCode;      //旧验证码
	private ImageView mImgError1, 
					  mImgError2,
					  mImgError3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_person_code);
		changeSkin(findViewById(R.id.title));
		
		initWidget();
	}
	
	private void initWidget() {
		
		mEtOriPwd = (EditText)findViewById(R.id.et_oriPwd);
		mEtNowPwd = (EditText)findViewById(R.id.et_nowPwd1);
		mEtNewPwd = (EditText)findViewById(R.id.et_nowPwd2);
		mImgError1 = (ImageView)findViewById(R.id.img_error1);
		mImgError2 = (ImageView)findViewById(R.id.img_error2);
		mImgError3 = (ImageView)findViewById(R.id.img_error3);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_back:
			// 回到上一页面
			finish();
			break;
		case R.id.btn_ok:
			// 确定按钮
			
			String strNowPwd = mEtNowPwd.getText().toString().trim();
			String strNewPwd = mEtNewPwd.getText().toString().trim();
			// Both entries must be at least 6 characters after trimming. Each failing check shows
			// its own error icon and stops, so an empty entry is already stopped here.
			if(strNowPwd.length() < 6) {
				
				mImgError2.setVisibility(View.VISIBLE);
				return;
			}else
				mImgError2.setVisibility(View.GONE);
			if(strNewPwd.length() < 6) {
				
				mImgError3.setVisibility(View.VISIBLE);
				return;
			}else
				mImgError3.setVisibility(View.GONE);
			if(TextUtils.isEmpty(strNowPwd)) {
				
				mImgError1.setVisibility(View.VISIBLE);
				return;
			}else
				mImgError1.setVisibility(View.GONE);
			if(TextUtils.isEmpty(strNewPwd)) {
				
				mImgError2.setVisibility(View.VISIBLE);
				return;
			}else
				mImgError2.setVisibility(View.GONE);
			// The two entries must match exactly; for example "123456" against "123457" shows a
			// message and sends no request.
			if(!strNowPwd.equals(strNewPwd)) {
				
				CroutonUtil.showCrouton(PersonCodeActivity.this, 
						"两次输入的验证码不一致!", 2);
				return;
			}
			
			//检查网络是否连通
			if(AndroidTools.chenckNetworkState(this)) {
				
				// The order of this array matches the update task's keys: oldCode, newCode,
				// memberGuid, token.
				new UpdatePayCodeAsyncTask().execute(new String[]{mOldCode, strNewPwd,
						Constant.GUID, Constant.UTOKEN});
			} else {
				
				CroutonUtil.showCrouton(PersonCodeActivity.this,
						"网络连接错误,请检查网络连接状态",
						3);
			}
			
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
		
		if(AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			
			Constant.GUID = (String)SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), 
					Constant.GUID_SP, "");
			Constant.UTOKEN = (String)SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), 
					Constant.UTOKEN_SP, "");
		}
		
		// Fetches on every resume, so the first field shows the current code each time the screen
		// comes back.
		new GetPayCodeAsyncTask().execute(new String[]{Constant.GUID, Constant.UTOKEN});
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
	
	//获取原支付/验证码
	class GetPayCodeAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if(result) {
				
				// A code that checkIfNULL flags shows placeholder text instead of the code.
				mOldCode = mCodeMap.get("PAY_CODE");
				if (AndroidTools.checkIfNULL(mOldCode))
					mEtOriPwd.setText("暂未设置");
				else
					mEtOriPwd.setText(mOldCode);
			} else {
				
				mEtOriPwd.setText("暂无");
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, PersonCodeActivity.this);
			}
			
			mEtOriPwd.setClickable(false);
			AndroidTools.cancleProgressDialog(PersonCodeActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(PersonCodeActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String[] key = {"memberGuid", "token"};
			String[] vaules = {params[0], params[1]};
			String[] properties = {"PAY_CODE",};
			// Clears the map left by an earlier fetch before it is replaced with the new result.
			if(mCodeMap != null)
				mCodeMap.clear();
			mCodeMap = AndroidTools.getSoapResult(
					"GetPayCode",
					key,
					vaules,
					properties, 
					1);
			
			if (mCodeMap != null && mCodeMap.size() > 0) {

				return true;
			} else {
				
				isTokenInvalid = AndroidTools.checkIsTokenValid("GetPayCode", key, vaules, 1);
				return false;
			}
		}
	}
	
	//更新原支付/验证码
	class UpdatePayCodeAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if(result) {
				
				CroutonUtil.showCrouton(PersonCodeActivity.this,
						"验证码更新成功!",
						1);
				finish();
			} else {
				
				// Result codes "1", "2" and "3" each have their own message; any other value, null
				// included, gets the general message.
				if("1".equals(mStrResult))
					CroutonUtil.showCrouton(PersonCodeActivity.this,
						"token过期!",
						2);
				else if("2".equals(mStrResult))
					CroutonUtil.showCrouton(PersonCodeActivity.this,
							"旧验证码不匹配!",
							2);
				else if("3".equals(mStrResult))
					CroutonUtil.showCrouton(PersonCodeActivity.this,
							"新验证码格式错误!",
							2);
				else 
					CroutonUtil.showCrouton(PersonCodeActivity.this,
							"其他错误!",
							2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, PersonCodeActivity.this);
			}
			
			AndroidTools.cancleProgressDialog(PersonCodeActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(PersonCodeActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String[] key = {"oldCode", "newCode", "memberGuid", "token"};
			String[] vaules = {params[0], params[1], params[2], params[3]};
			String[] properties = {"VALUE",};
			HashMap<String, String> mData = AndroidTools.getSoapResult(
					"UpdatePayCode",
					key,
					vaules,
					properties, 
					1);
			
			// A map whose VALUE is not "0" fails without a token check. Only a null or empty map
			// calls checkIsTokenValid and changes isTokenInvalid.
			if (mData != null && mData.size() > 0) {

				mStrResult = mData.get("VALUE");
				if ("0".equals(mStrResult)) {
					
					return true;
				} else {
					
					return false;
				}
			} else {
				
				isTokenInvalid = AndroidTools.checkIsTokenValid("UpdatePayCode", key, vaules, 1);
				return false;
			}
		}
	}
}
