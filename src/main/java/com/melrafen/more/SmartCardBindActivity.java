/*
 * Shows whether the signed-in member has a smart card bound, and lets them bind a scanned card or
 * remove the bound one. onCreate starts GetIcCardBindTimeAsyncTask, and its result chooses the
 * panel: the bound card with a delete button, or the tip that opens the scanner. A scanned number
 * comes back through onActivityResult, and LoginByIcCardAsyncTask then checks whether that card is
 * already in use. A free card gets a confirm button that runs BindIcCardAsyncTask, which re-runs
 * the bind-time query on success, and delete runs CancelBindIcCardAsyncTask. Each task's
 * doInBackground stores the SOAP result map in a field that its onPostExecute reads on the UI
 * thread.
 */
package com.melrafen.more;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.DialogUtils.CommonDialogListener;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.HashMap;

public class SmartCardBindActivity extends BaseActivity implements OnClickListener {
	/**
	 * Lookup table for bytesToHex: index 0 to 15 gives that value's uppercase hex digit.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Written by BindIcCardAsyncTask.doInBackground on the worker thread and read in its
	 * onPostExecute to choose the failure message from VALUE.
	 */
	private HashMap<String, String> mBindData;
	/**
	 * Holds the GetIcCardBindTime reply, and IC_BIND_TIME is shown as the bind time once a card is
	 * found.
	 */
	private HashMap<String, String> mBindTimeData;
	private Button mBtnUpdate;
	private ImageView mImgSmartCard;
	private Intent mIntent;
	/**
	 * Reply of LoginByIcCard for the scanned card, where a non-empty map means the card already
	 * belongs to an account.
	 */
	private HashMap<String, String> mLoginData;
	/**
	 * Number returned by the scanner, kept so the later confirm dialog can send it to BindIcCard.
	 */
	private String mIcCardNo;
	private TextView mTvCard;
	private TextView mTvCardNumber;
	private TextView mTvAccountNumber;
	private RelativeLayout mLayoutCardUseTip;
	private RelativeLayout mLayoutCardInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_card);
		changeSkin(findViewById(R.id.title));
		// Views must be looked up before the task starts, because its onPostExecute writes to
		// them.
		initWidget();
		// The bind-time reply decides which panel appears, so the screen stays blank until it
		// returns.
		new GetIcCardBindTimeAsyncTask().execute(Constant.GUID, Constant.UTOKEN);//检查注册
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Refills the static session values from shared preferences when either is empty, using ""
		// when nothing is stored.
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initWidget() {
		mBtnUpdate = (Button) findViewById(R.id.btn_update);
		mImgSmartCard = (ImageView) findViewById(R.id.img_smart_card);
		mLayoutCardUseTip = (RelativeLayout) findViewById(R.id.layout_card_use_tip);
		mLayoutCardInfo = (RelativeLayout) findViewById(R.id.layout_card_info);
		mTvCardNumber = (TextView) findViewById(R.id.tv_card_number);
		mTvAccountNumber = (TextView) findViewById(R.id.tv_account_number);
		mTvCard = (TextView) findViewById(R.id.tv_card1);

		// All three start hidden, and the task callbacks reveal only the parts that fit the card
		// state.
		mBtnUpdate.setVisibility(View.GONE);
		mLayoutCardInfo.setVisibility(View.GONE);
		mLayoutCardUseTip.setVisibility(View.GONE);

		// The task callbacks later replace this listener with their own confirm-dialog listeners.
		mBtnUpdate.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_about).setOnClickListener(this);
		mImgSmartCard.setOnClickListener(this);
	}

	/**
	 * Turns each byte into two hex digits, high nibble first. Masking with 0xFF maps negative
	 * bytes to 0 to 255. Example: byte -81 gives v=175, 175>>>4=10 gives 'A' and 175&15=15 gives
	 * 'F', so the result is "AF". An empty array gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_about:
			mIntent = new Intent(this, SmartCardAboutActivity.class);
			startActivity(mIntent);
			break;
		// These views open the scanner. The scanned number returns through onActivityResult.
		case R.id.layout_card1:
		case R.id.layout_card_use_tip:
		case R.id.img_smart_card:
			mIntent = new Intent();
			mIntent.setClass(this, SmartCardBindActivity2.class);
			mIntent.putExtra(Constant.ACTIVITY_FROM, "SmartCardBindActivity");
			// Request code 0 matches the check in onActivityResult.
			startActivityForResult(mIntent, 0);
			break;
		}
	}

	/**
	 * Asks LoginByIcCard which account, if any, owns the scanned card, requesting GUID and TOKEN.
	 * A non-empty reply means the card is taken.
	 */
	class LoginByIcCardAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(SmartCardBindActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			mLayoutCardInfo.setVisibility(View.VISIBLE);
			mTvCard.setText("已经成功扫描到以下智能卡钥");
			// Tests mLoginData directly rather than result, which uses the same condition.
			if (mLoginData == null || mLoginData.size() == 0) {
				// 没有被占用
				CroutonUtil.showCrouton(SmartCardBindActivity.this, "卡片可以使用!", 1);
				mTvCardNumber.setText("智能卡号：" + mIcCardNo);
				mTvAccountNumber.setText("卡片状态：空白卡，可以使用");
				mBtnUpdate.setVisibility(View.VISIBLE);
				mBtnUpdate.setBackgroundResource(R.drawable.option_register_button);
				mBtnUpdate.setText("确认绑定");
				mBtnUpdate.setTextColor(getResources().getColor(R.color.black));
				// Turns the button into a bind confirmation, and confirming sends the stored card
				// number with the current GUID and token.
				mBtnUpdate.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String msg = "您确定要绑定这张卡片吗？";
						DialogUtils.showCommonDialog(SmartCardBindActivity.this, "", msg, "", "", new CommonDialogListener() {

							@Override
							public void onConfirm() {
								new BindIcCardAsyncTask().execute(mIcCardNo, Constant.GUID, Constant.UTOKEN);
							}

							@Override
							public void onCancel() {
							}
						});
					}
				});

			} else {
				// 卡片被占用
				CroutonUtil.showCrouton(SmartCardBindActivity.this, "卡片已经被占用!", 2);
				mTvCardNumber.setText("智能卡号：" + mIcCardNo);
				mTvAccountNumber.setText("卡片状态：已被占用，请换张卡重试");
				mBtnUpdate.setVisibility(View.GONE);
			}
			// The progress dialog is closed after either branch.
			AndroidTools.cancleProgressDialog(SmartCardBindActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "icCardNum" };
			String[] values = { params[0] };
			String[] properties = { "GUID", "TOKEN" };
			// The field is assigned on the worker thread and read only in onPostExecute, which
			// runs after doInBackground returns.
			mLoginData = AndroidTools.getSoapResult("LoginByIcCard", keys, values, properties, 2);
			if (mLoginData != null && mLoginData.size() > 0) {
				return true;
			}
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code and a non-null Intent are tested, and the icCardNo extra becomes
		// the card to check.
		if (data != null && requestCode == 0) {
			mIcCardNo = data.getStringExtra("icCardNo");
			new LoginByIcCardAsyncTask().execute(mIcCardNo);
		}
	}

	/**
	 * Binds the card to the member, where VALUE "0" alone counts as success.
	 */
	class BindIcCardAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(SmartCardBindActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the bind time is queried again, so the screen switches to the bound
			// layout with its delete button.
			if (result) {
				CroutonUtil.showCrouton(SmartCardBindActivity.this, "卡片绑定成功!", 1);
				new GetIcCardBindTimeAsyncTask().execute(Constant.GUID, Constant.UTOKEN);// 检查注册
			} else {
				// mBindData is null or lacks VALUE when the call gave nothing back. Code "2" shows
				// the already-bound message, and "3" and any other code show the error message.
				String strRetCode = mBindData != null ? mBindData.get("VALUE") : null;
				if ("2".equals(strRetCode)) {
					CroutonUtil.showCrouton(SmartCardBindActivity.this, "IC卡已经绑定过！", 1);
				} else if ("3".equals(strRetCode)) {
					CroutonUtil.showCrouton(SmartCardBindActivity.this, "IC卡绑定出错！", 2);
				} else {
					CroutonUtil.showCrouton(SmartCardBindActivity.this, "IC卡绑定出错！", 2);
				}
			}
			AndroidTools.cancleProgressDialog(SmartCardBindActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "icCardNum", "memberGuid", "token" };
			String[] values = { params[0], params[1], params[2] };
			String[] properties = { "VALUE" };
			mBindData = AndroidTools.getSoapResult("BindIcCard", keys, values, properties, 1);
			if (mBindData != null && mBindData.size() > 0) {
				String strRetCode = mBindData.get("VALUE");
				if ("0".equals(strRetCode)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Asks for the member's IC_BIND_TIME, and the answer decides between the bound and unbound
	 * layouts.
	 */
	class GetIcCardBindTimeAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(SmartCardBindActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				mTvCard.setText("您已拥有以下智能卡钥");
				mLayoutCardUseTip.setVisibility(View.GONE);
				mLayoutCardInfo.setVisibility(View.VISIBLE);
				mBtnUpdate.setVisibility(View.VISIBLE);
				// The member account comes from static Constant.ID, not from the reply.
				mTvCardNumber.setText("会员账号：" + Constant.ID);
				mTvAccountNumber.setText("生成时间：" + mBindTimeData.get("IC_BIND_TIME"));
				mBtnUpdate.setBackgroundResource(R.drawable.more_logout_button);
				mBtnUpdate.setText("删除卡片");
				mBtnUpdate.setTextColor(getResources().getColor(R.color.white));
				// Turns the same button into a delete action behind a confirmation dialog.
				mBtnUpdate.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String msg = "您确定要删除这张卡片吗？";
						DialogUtils.showCommonDialog(SmartCardBindActivity.this, "", msg, "", "", new CommonDialogListener() {

							@Override
							public void onConfirm() {
								new CancelBindIcCardAsyncTask().execute(Constant.GUID, Constant.UTOKEN);
							}

							@Override
							public void onCancel() {
							}
						});
					}
				});
			} else {
				// No bound card: show the tip and reattach this activity as listener, so tapping
				// the tip or image opens the scanner.
				mLayoutCardUseTip.setVisibility(View.VISIBLE);
				mLayoutCardInfo.setVisibility(View.GONE);
				mLayoutCardUseTip.setOnClickListener(SmartCardBindActivity.this);
				mImgSmartCard.setOnClickListener(SmartCardBindActivity.this);
				CroutonUtil.showCrouton(SmartCardBindActivity.this, "没有绑定卡片，可以绑定!", 1);
			}
			AndroidTools.cancleProgressDialog(SmartCardBindActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "memberGuid", "token" };
			String[] values = { params[0], params[1] };
			String[] properties = { "IC_BIND_TIME" };
			mBindTimeData = AndroidTools.getSoapResult("GetIcCardBindTime", keys, values, properties, 1);
			// The literal string "NULL" in IC_BIND_TIME counts as no card, the same as an empty or
			// null reply.
			if (mBindTimeData != null && mBindTimeData.size() > 0 && !"NULL".equals(mBindTimeData.get("IC_BIND_TIME"))) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Unbinds the member's card using only GUID and token, where VALUE "0" means success.
	 */
	class CancelBindIcCardAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(SmartCardBindActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(SmartCardBindActivity.this, "卡片解绑定成功!", 1);
				// Success restores the same unbound layout that GetIcCardBindTimeAsyncTask shows
				// when no card exists.
				mLayoutCardUseTip.setVisibility(View.VISIBLE);
				mLayoutCardInfo.setVisibility(View.GONE);
				mBtnUpdate.setVisibility(View.GONE);
				mLayoutCardUseTip.setOnClickListener(SmartCardBindActivity.this);
				mImgSmartCard.setOnClickListener(SmartCardBindActivity.this);
			} else {
				CroutonUtil.showCrouton(SmartCardBindActivity.this, "IC卡解绑失败!", 2);
			}
			AndroidTools.cancleProgressDialog(SmartCardBindActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "memberGuid", "token" };
			String[] values = { params[0], params[1] };
			String[] properties = { "VALUE" };
			// A local map is enough here, since only doInBackground reads this reply.
			HashMap<String, String> cancelData = AndroidTools.getSoapResult("CancelBindIcCard", keys, values, properties, 1);
			if (cancelData != null && cancelData.size() > 0) {
				String strRetCode = cancelData.get("VALUE");
				if ("0".equals(strRetCode)) {
					return true;
				}
			}
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
