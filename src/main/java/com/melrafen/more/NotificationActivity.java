/*
 * Shows and changes the member's notice switch and the minutes-before-class reminder, keeping both
 * in step with a SOAP service and shared preferences. On each resume the activity restores the
 * member id and token from preferences if either is empty, then starts a fetch task. The fetch
 * result sets the switch background, shows or hides the reminder row, and stores both values
 * locally. Tapping the switch sends the opposite of the current state, and picking a minute entry
 * sends a new time; each update task changes the views only when the service answers "0". The
 * tasks share fields with the activity: mOptionType, mTimeChoose and isTokenInvalid are written by
 * one step and read by a later one.
 */
package com.melrafen.more;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.HashMap;

///--------------------------------------------------
//
// [通用－设置]－－消息提醒页面
//
///--------------------------------------------------
public class NotificationActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set in the notice-update task's background step from its first parameter and read in its
	 * onPostExecute to choose which state to show; onClick only ever sends "0" or "1".
	 */
	private int mOptionType = 0;                                // 服务器操作类型: 1 开， 0 关
	/**
	 * Starts true, so a switch tap made before the fetch finishes asks to close. It is then set
	 * from the fetched "IS_NOTICE_SEND" value or from mOptionType after a successful update, and
	 * it decides what the next switch tap sends.
	 */
	private boolean isServiceOpen = true;                       // 是否打开通知
	/**
	 * Written by whichever task last failed with no usable answer, and passed to
	 * AndroidTools.tokenInvaidToOtherAct in that task's failure branch.
	 */
	private boolean isTokenInvalid = false;                     // token是否已失效
	/**
	 * Keeps the picked label, for example "15分钟", so the time-update task can show it on success
	 * and store it with the suffix removed.
	 */
	private String mTimeChoose;                                 // 用户选择提醒时间
	private String mSpinnerObsData[];                           // Spinner可选提醒时间
	private TextView mTvSetTime;                                // 提醒时间
	private Button mBtnReceiveNews;                             // 打开收消息
	/**
	 * Fetch result keyed by "IS_NOTICE_SEND" and "REMIND_TIME". It is assigned on the background
	 * thread and read on the UI thread in onPostExecute.
	 */
	private HashMap<String, String> mData;
	private RelativeLayout mLayoutNotification;                 // 设置提醒时间
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		changeSkin(findViewById(R.id.title));

		initDatas();
		initWidget();
	}
	
	private void initWidget() {
		mBtnReceiveNews = (Button)findViewById(R.id.cb_notification);
		mLayoutNotification = (RelativeLayout)findViewById(R.id.layout_notification);
		mTvSetTime = (TextView)findViewById(R.id.tv_setTime);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		mBtnReceiveNews.setOnClickListener(this);
		// Made clickable so that a tap on the whole reminder row opens the minute list.
		mLayoutNotification.setClickable(true);
		mLayoutNotification.setOnClickListener(this);
	}
	
	private void initDatas() {
		// The index equals the minutes: entry i is i followed by "分钟", so position 15 holds
		// "15分钟".
		mSpinnerObsData = new String[101];          	
		for(int i = 0; i < 101; i++) {               // 0 ~ 100分钟
			
			mSpinnerObsData[i] = i + "分钟";
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		
		case R.id.btn_back:
			finish();
			break;
		case R.id.cb_notification:
			
			// Closing asks for confirmation first; opening is sent at once with "1". The first
			// array element becomes isNoticeSend, followed by the member id and the token.
			if(isServiceOpen) {
				
				String msg = "确认关闭系统通知吗？";
				DialogUtils.showCommonDialog(NotificationActivity.this,
						"",
						msg, 
						"", "",
	   		        	new DialogUtils.CommonDialogListener() {
							@Override
							public void onConfirm() {

								new UpdateMemberNoticeSendAysnTask().execute(new String[]{
										"0", Constant.GUID, Constant.UTOKEN});
							}
							@Override
							public void onCancel() {
								
							}
		    	});
			} else 
				new UpdateMemberNoticeSendAysnTask().execute(new String[]{
						"1", Constant.GUID, Constant.UTOKEN});
			
			break;
			
		case R.id.layout_notification:
			
			String title = "修改课前提醒时间";
			DialogUtils.showDialogList(NotificationActivity.this, title, mSpinnerObsData, 
	    			null, true,
	    			new DialogUtils.DialogItemClickLister() {
	    				@Override
	    				public void onItemClick(int position) {
				    		
	    					// The "分钟" suffix is stripped before sending, so the server receives
	    					// only the number as remindTime; for example "30分钟" is sent as "30".
	    					mTimeChoose = mSpinnerObsData[position];
	    					new UpdateMemberRemindTimeAysnTask().execute(new String[]{
	    							mTimeChoose.replace("分钟", ""), 
	    							Constant.GUID, Constant.UTOKEN});
	    				}
	    	});
			
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
		
		//初始化服务器ip和port
		Constant.initServerData(getApplicationContext());
		
		// The id and token are reloaded from the global preferences only when either is empty.
		// This must come before the fetch, which sends them as memberGuid and token.
		if(AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			
			Constant.GUID = (String)SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), 
					Constant.GUID_SP, "");
			Constant.UTOKEN = (String)SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), 
					Constant.UTOKEN_SP, "");
		}
		
		//访问网络获取数据
		new GetMemberNoticeAndRemindAysnTask().execute(new String[]{Constant.GUID, Constant.UTOKEN});		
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
	
	//获取会员推送服务和会员课前提醒时间
	class GetMemberNoticeAndRemindAysnTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			AndroidTools.showProgressDialog(NotificationActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// key and vaules are parallel arrays, so key[i] is sent with vaules[i]. properties
			// lists the response fields copied into the result map.
			String[] key = {"memberGuid", "token"};
			String[] vaules = {params[0], params[1]};
			String[] properties = {"IS_NOTICE_SEND", "REMIND_TIME"};
			mData = AndroidTools.getSoapResult(
					"GetMemberNoticeAndRemind",
					key,
					vaules,
					properties, 
					1);
			
			// A null or empty map counts as failure. In that case checkIsTokenValid repeats the
			// call with the same arguments to set isTokenInvalid.
			if (mData != null && mData.size() > 0) {

				return true;
			} else {
				
				isTokenInvalid = AndroidTools.checkIsTokenValid("GetMemberNoticeAndRemind", key, vaules, 1);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if(result) {
				
				// Only the exact string "1" means on; any other value, null included, turns the
				// switch off.
				isServiceOpen = "1".equals(mData.get("IS_NOTICE_SEND"));     // 获取开关状态
				if(isServiceOpen) {
					
					// 开通提醒服务
					mBtnReceiveNews.setBackgroundResource(R.drawable.btn_switch_on);
					mLayoutNotification.setVisibility(View.VISIBLE);
					// For example, a REMIND_TIME of "10" shows "课程开始前10分钟".
					mTvSetTime.setText(
							"课程开始前" + mData.get("REMIND_TIME") + "分钟");
				} else { 
					// 关闭提醒服务
					mBtnReceiveNews.setBackgroundResource(R.drawable.btn_switch_off);
					mLayoutNotification.setVisibility(View.GONE);
				}
			} else {
				
				CroutonUtil.showCrouton(NotificationActivity.this,
    					"暂无法从服务器获取是否开启通知的数据，请稍后重试!",
    					2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, NotificationActivity.this);
			}
			
			// The time is saved whenever a map came back. The switch state is saved even on
			// failure, so the last known isServiceOpen value is kept.
			if (mData != null)
				SharedPreferenceUtils.put(
						MyApplication.getSharedPreferencesEditor(),
						Constant.INFORM_TIME_SP, 
						mData.get("REMIND_TIME"));
			SharedPreferenceUtils.put(
					MyApplication.getSharedPreferencesEditor(), 
					Constant.INFORM_SP, 
					isServiceOpen);
			
			// Closes the dialog opened in onPreExecute on both the success and the failure path.
			AndroidTools.cancleProgressDialog(NotificationActivity.this);
		}
	}
	
	class UpdateMemberNoticeSendAysnTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			AndroidTools.showProgressDialog(NotificationActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String[] key = {"isNoticeSend", "memberGuid", "token"};
			String[] vaules = {params[0], params[1], params[2]};
			mOptionType = Integer.valueOf(params[0]);
			String[] properties = {"VALUE"};
			String result = AndroidTools.getSoapResult(
					"UpdateMemberNoticeSend",
					key,
					vaules,
					properties, 
					1).get("VALUE");
			// The service reports success with "0". Any other value, null included, counts as
			// failure and triggers the token check.
			if ("0".equals(result)) {

				return true;
			} else {
				
				isTokenInvalid = AndroidTools.checkIsTokenValid("UpdateMemberNoticeSend", key, vaules, 1);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if(result) {
				// Changed only on success, so a failed request leaves the switch, the row and the
				// next tap's action as they were.
				isServiceOpen = mOptionType == 1;
				if(mOptionType == 0) {
					// 关闭提醒服务
					mBtnReceiveNews.setBackgroundResource(R.drawable.btn_switch_off);
					mLayoutNotification.setVisibility(View.GONE);
					SharedPreferenceUtils.put(
							MyApplication.getSharedPreferencesEditor(), 
							Constant.INFORM_SP, 
							false);
					
					CroutonUtil.showCrouton(NotificationActivity.this,
					    	"课前提醒已关闭!",
					    	1);
				}
				else if(mOptionType == 1) {
					
					// 开通提醒服务
					mBtnReceiveNews.setBackgroundResource(R.drawable.btn_switch_on);
					mLayoutNotification.setVisibility(View.VISIBLE);
					SharedPreferenceUtils.put(
							MyApplication.getSharedPreferencesEditor(), 
							Constant.INFORM_SP, 
							true);
					
					CroutonUtil.showCrouton(NotificationActivity.this,
					    	"课前提醒已打开!",
					    	1);
				}
			} else {
				
				CroutonUtil.showCrouton(NotificationActivity.this,
    					"课前提醒操作失败，请重试!",
    					2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, NotificationActivity.this);
			}
			
			AndroidTools.cancleProgressDialog(NotificationActivity.this);
		}
	}
	
	//修改会员提醒时间
	class UpdateMemberRemindTimeAysnTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			AndroidTools.showProgressDialog(NotificationActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String[] key = {"remindTime", "memberGuid", "token"};
			String[] vaules = {params[0], params[1], params[2]};
			String result = AndroidTools.getSoapResult(
					"UpdateMemberRemindTime",
					key,
					vaules,
					new String[]{"VALUE"}, 
					1).get("VALUE");
			// As with the notice update, only "0" means success; anything else runs the token
			// check.
			if ("0".equals(result)) {

				return true;
			} else {
				
				isTokenInvalid = AndroidTools.checkIsTokenValid("UpdateMemberRemindTime", key, vaules, 1);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if(result) {
				
				CroutonUtil.showCrouton(NotificationActivity.this,
    					"课前提醒时间操作成功!",
    					1);
				// Shows the picked label, for example "课程开始前30分钟".
				mTvSetTime.setText("课程开始前" + mTimeChoose);
				
				// Stored without the suffix, in the same plain-number form as the REMIND_TIME
				// value that the fetch task saves under this key.
				SharedPreferenceUtils.put(
						MyApplication.getSharedPreferencesEditor(), 
						Constant.INFORM_TIME_SP, 
						mTimeChoose.replace("分钟", ""));
			}
			else {
				
				CroutonUtil.showCrouton(NotificationActivity.this,
    					"课前提醒时间操作失败，请重试!",
    					2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, NotificationActivity.this);
			}
			
			AndroidTools.cancleProgressDialog(NotificationActivity.this);
		}
	}
}
