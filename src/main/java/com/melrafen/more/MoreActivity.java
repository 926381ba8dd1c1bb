/*
 * Shows the settings menu: each tappable row opens its own screen, the logout button ends the
 * session after confirmation, and a recommendation row is shown or hidden. onResume restores the
 * session values and calls handleRecommand. handleRecommand either reads cached preference values
 * or, on the first visit, runs getRecommandInfoTask to query the server through getRecommand. The
 * flags mJustLogout and mIsExit are reset in onResume and read in onDestroy to set
 * MyApplication.mHasInMoreActivity. That flag decides on the next visit whether the cache or the
 * server is used.
 */
package com.melrafen.more;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseNoTitleActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.huanxin.SettingActivity;
import com.melrafen.login.LoginActivity;
import com.melrafen.message.MessageDbOption;
import com.melrafen.mine.friends.SocialPrivacyActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.ksoap2.serialization.SoapObject;

/**
 * @function 展示更多页面
 * 
 */
public class MoreActivity extends BaseNoTitleActivity implements View.OnClickListener{

	// 控件
	private RelativeLayout mLayoutSuggestion, mLayoutAlarm, mLayoutModifyPwd,mLayoutSmartCard;// 意见反馈、通知设置、修改密码、智能卡绑定
	private RelativeLayout mLayoutAbout;//关于
	private RelativeLayout mLayoutSocial;//社交隐私设置
	private RelativeLayout mLayoutAccount;//我的账号
	private RelativeLayout mLayoutMessage;//后台消息
	private Button mBtnLogout;// 注销
	private Intent mIntent;
	private RelativeLayout mLayoutCode;
	private RelativeLayout mLayoutRecommand;//推介赠拍
	private TextView mTvRecommand;
	/**
	 * Reward text passed to RecommandActivity as reward_data; filled from preferences in
	 * handleRecommand and overwritten by the server reply.
	 */
	private String mRewardStr = "";
	/**
	 * mJustLogout and mIsExit are set by logout and onExistApp respectively, so onDestroy knows
	 * how the screen was left; both are cleared on every onResume.
	 */
	private boolean mJustLogout = false;
	private boolean mIsExit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		initWidget();
	}

	/**
	 * @function 初始化所有控件
	 * @params void
	 * @return void
	 */
	private void initWidget() {
		mBtnLogout = (Button)findViewById(R.id.btn_logout);//退出
		mBtnLogout.setOnClickListener(this);
		
		mLayoutSuggestion = (RelativeLayout) findViewById(R.id.more_layout_suggestion);
		mLayoutSuggestion.setClickable(true);
		mLayoutSuggestion.setOnClickListener(this);

		mLayoutAlarm = (RelativeLayout) findViewById(R.id.more_layout_alarm);
		mLayoutAlarm.setClickable(true);
		mLayoutAlarm.setOnClickListener(this);

		mLayoutModifyPwd = (RelativeLayout) findViewById(R.id.more_layout_modify_pwd);
		mLayoutModifyPwd.setClickable(true);
		mLayoutModifyPwd.setOnClickListener(this);

		mLayoutSmartCard = (RelativeLayout) findViewById(R.id.more_layout_smart_card);
		mLayoutSmartCard.setClickable(true);
		mLayoutSmartCard.setOnClickListener(this);
		mLayoutCode = (RelativeLayout) findViewById(R.id.more_layout_code);
		mLayoutCode.setClickable(true);
		mLayoutCode.setOnClickListener(this);
		
		mLayoutAbout = (RelativeLayout) findViewById(R.id.more_layout_about);
		mLayoutAbout.setClickable(true);
		mLayoutAbout.setOnClickListener(this);
		
		mLayoutSocial = (RelativeLayout) findViewById(R.id.more_layout_social);
		mLayoutSocial.setClickable(true);
		mLayoutSocial.setOnClickListener(this);
		mLayoutAccount = (RelativeLayout) findViewById(R.id.more_layout_account);
		mLayoutAccount.setClickable(true);
		mLayoutAccount.setOnClickListener(this);
		
		mLayoutMessage = (RelativeLayout) findViewById(R.id.more_layout_message);
		mLayoutMessage.setClickable(true);
		mLayoutMessage.setOnClickListener(this);

		mLayoutRecommand = (RelativeLayout) findViewById(R.id.more_layout_recommand);
		mLayoutRecommand.setClickable(true);
		mLayoutRecommand.setOnClickListener(this);
		mTvRecommand = (TextView) findViewById(R.id.tv_recommand);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// Views are matched by reference against the fields set in initWidget; a click on any
		// other view does nothing.
		if(v == mBtnLogout){
			String msg = "你确定注销吗？";
			// Logout runs only when the dialog is confirmed; cancelling leaves the session
			// untouched.
			DialogUtils.showCommonDialog(this,"",msg, "", "",new  DialogUtils.CommonDialogListener(){
				@Override
				public void onConfirm() {
					logout();
				}
				@Override
				public void onCancel() {}
			});
		}else if (v == mLayoutAccount) {
			mIntent = new Intent(this,MyAccountActivity.class);
			startActivity(mIntent);
		}else if(v == mLayoutSocial){
			mIntent = new Intent(this,SocialPrivacyActivity.class);
			startActivity(mIntent);
		}else if (v == mLayoutAlarm) {// 通知提醒
			mIntent = new Intent(this, NotificationActivity.class);
			startActivity(mIntent);
		} else if (v == mLayoutSuggestion) {// 意见反馈
			mIntent = new Intent(this, FeedBackActivity.class);
			startActivity(mIntent);
		} else if (v == mLayoutAbout) {// 关于
			mIntent = new Intent(this, AboutActivity.class);
			startActivity(mIntent);
		}		else if (v == mLayoutModifyPwd) {// 修改密码
			mIntent = new Intent(this, ModifyPwdActivity.class);
			startActivity(mIntent);
		}else if(v == mLayoutSmartCard){
			mIntent = new Intent(this, SmartCardBindActivity.class);
			startActivity(mIntent);
		}else if(v == mLayoutCode){
			mIntent = new Intent(this, PersonCodeActivity.class);
			startActivity(mIntent);
		}else if(v == mLayoutRecommand){
			mIntent = new Intent(this, RecommandActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("reward_data",mRewardStr);
			mIntent.putExtras(bundle);
			startActivity(mIntent);
		}else if(v == mLayoutMessage){ //后台消息
			mIntent = new Intent(this, SettingActivity.class);
			startActivity(mIntent);
		}
	}
	
	private void logout(){
		// Push alias and tags are replaced before the local session is cleared; the callback
		// result is not awaited, so logout continues at once.
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		set.add("   ");
		JPushInterface.setAliasAndTags(this, "", set,new TagAliasCallback() {
			@Override
			public void gotResult(int arg0, String arg1, Set<String> arg2) {
				// 设置失败(6002)时重试一次
				if(arg0==6002){
					JPushInterface.setAliasAndTags(MoreActivity.this, "", set,new TagAliasCallback() {
							@Override
							public void gotResult(int arg0, String arg1,Set<String> arg2) {
							} 
						});
				}
			}
		});
		
		SharedPreferenceUtils.clear(MyApplication.getSharedPreferencesEditor());
		MyApplication.getInstance().logout(null);
		// The message database is destroyed using Constant.GUID before it is blanked, so this call
		// must stay ahead of the reset below.
		new MessageDbOption(this).destroyMsgDb(Constant.GUID);
		Constant.GUID = "";
		Constant.UTOKEN = "";
		Constant.mTrainerRole = false;
		// Marks this finish as a logout, so onDestroy clears MyApplication.mHasInMoreActivity and
		// the next visit queries the server again.
		mJustLogout = true;
		mIntent = new Intent();
		mIntent.setClass(this, LoginActivity.class);
		startActivity(mIntent);
		finish();
	}
	
	/**
	 * 销毁消息数据库
	 */
	@Override
	public void onExistApp() {
		// Deletes the message database for the current member and marks an exit, so onDestroy
		// leaves MyApplication.mHasInMoreActivity as it was.
		MessageDbOption msgOption = new MessageDbOption(MoreActivity.this);
		msgOption.destroyMsgDb(Constant.GUID);
		mIsExit = true;
		MoreActivity.this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		changeSkin(findViewById(R.id.title));
		Constant.initServerData(getApplicationContext());
		// If either session value is missing, both are reloaded from preferences with an empty
		// default, before handleRecommand sends them to the server.
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),Constant.UTOKEN_SP, "");
		}
		mJustLogout = false;
		mIsExit = false;
		handleRecommand();
	}

	/**
	 * @function 获取推介赠拍信息
	 */
	private void handleRecommand(){
		// The defaults are "0" and "", so without a cached value the row is treated as not
		// allowed.
		String isAllowRecommand = (String)SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),Constant.RECOMMAND_IS_SHOW,"0");
		String reward = (String)SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),Constant.RECOMMAND_REWARD,"");
		mRewardStr = reward;
		// On a later visit the cached flag decides: "1" shows the row with text such as 推介联盟/10
		// for reward "10", and anything else hides it. On the first visit (flag false) the server
		// is asked instead, and the row is left as it is until the reply.
		if(isAllowRecommand.equals("1") && MyApplication.mHasInMoreActivity){
			mLayoutRecommand.setVisibility(View.VISIBLE);
			mTvRecommand.setText("推介联盟/"+reward);
		}else{
			if(!MyApplication.mHasInMoreActivity){
				new getRecommandInfoTask().execute(Constant.GUID,Constant.UTOKEN);
			}else{
				mLayoutRecommand.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @params method 请求方法
	 * @params keys 传入键
	 * @params values 传入值
	 * @return HashMap<String,String>
	 */
	private HashMap<String, String> getRecommand(String method,String[] keys, String[] values){
		// Always returns a map, never null; it is empty when the request yields nothing or when
		// reading ISALLOW or REWARD throws.
		HashMap<String, String> resutl = new HashMap<String,String>();
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys,values);
		if (detail != null) {
			try{
				SoapObject soapChilds =(SoapObject)detail.getProperty(0);
				// ISALLOW is read as text: "true" in any letter case becomes "1", and any other
				// text becomes "0".
				Boolean isAllow = Boolean.parseBoolean(soapChilds.getProperty("ISALLOW").toString());
				String reward = soapChilds.getProperty("REWARD").toString();
				resutl.put("ISALLOW", isAllow
							? "1"
							: "0");
				resutl.put("REWARD",reward);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resutl;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Logout clears the visited flag, a normal close sets it, and an exit through onExistApp
		// leaves it unchanged.
		if(mJustLogout){
			MyApplication.mHasInMoreActivity = false;
		}else if(!mIsExit){
			MyApplication.mHasInMoreActivity = true;
		}
	}
	
	private class getRecommandInfoTask extends AsyncTask<String,Void,Void>{
		HashMap<String, String> data;
		@Override
		protected Void doInBackground(String... params) {
			String[] keys = {"memberGuid","token"};
			String[] values = {params[0],params[1]};
			data = getRecommand("IsAllowRegisterAgent", keys, values);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// With an empty map both values are null: mRewardStr becomes null and, since isAllow
			// is not "1", nothing is cached or shown.
			if(data != null){
				String isAllow = data.get("ISALLOW");
				String reward = data.get("REWARD");
				mRewardStr = reward;
				if("1".equals(isAllow)){	//1为开启推介赠拍功能
					// Only an allowed reply is cached; a not-allowed reply writes nothing, so any
					// value already cached stays.
					SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(),Constant.RECOMMAND_IS_SHOW,isAllow);
					SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(),Constant.RECOMMAND_REWARD, reward);
					mLayoutRecommand.setVisibility(View.VISIBLE);
					mTvRecommand.setText("推介联盟/"+reward);
				}
			}
		}
	}
}
