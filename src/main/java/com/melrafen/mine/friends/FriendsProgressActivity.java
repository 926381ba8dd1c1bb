/*
 * Hosts a ProgressFragment under a three-way radio filter and hands it the chosen list type as the
 * int argument "type". The starting filter comes from the "progress_all" string extra. Every later
 * change of checked button swaps in a fresh fragment carrying the new mStatus. onResume reloads
 * the global GUID and token from shared preferences when either is blank, and the add button opens
 * a photo-posting screen.
 */
package com.melrafen.mine.friends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.fragment.ProgressFragment;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.SharedPreferenceUtils;

public class FriendsProgressActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{
	private RadioGroup mFliterGroup;
	private final String TYPE_FRIEND = "friend";
	private final String TYPE_CLUB = "club";
	private final String TYPE_ALL = "all";
	/**
	 * Only 1, 2 or 3 are ever assigned here. This value becomes the fragment's "type" argument, so
	 * a new value needs matching cases in setRadioButtonChecked and onCheckedChanged.
	 */
	private int mStatus = 3; // 1 like; 2 near; 3 All
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_progress);
		
		// findViews must run before switchSkin, which reads mFliterGroup and would hit a null
		// field otherwise.
		findViews();
		switchSkin();
		
		String check = getIntent().getStringExtra("progress_all");
		
		setRadioButtonChecked(check);

		setContentLayout();
	}
	
	private void switchSkin(){
		changeSkin(findViewById(R.id.title));
		// mCurrentRole comes from BaseActivity: true picks the trainer colour for the filter bar,
		// false the member colour.
		mFliterGroup.setBackgroundResource(mCurrentRole ? R.color.color_trainer : R.color.color_member);
	}
	
	private void setRadioButtonChecked(String check) {
		// A missing or unknown extra leaves mStatus as it was, which is 3 on a fresh start, so the
		// All button is checked. For example, "club" sets 2 and checks filter_near.
		if(TYPE_FRIEND.equals(check)) {
			mStatus = 1;
		} else if(TYPE_CLUB.equals(check)) {
			mStatus = 2;
		} else if(TYPE_ALL.equals(check)) {
			mStatus = 3;
		}
		if(mStatus == 1) {
			((RadioButton)findViewById(R.id.filter_like)).setChecked(true);
			((RadioButton)findViewById(R.id.filter_near)).setChecked(false);
			((RadioButton)findViewById(R.id.filter_all)).setChecked(false);
		} else if(mStatus == 2) {
			((RadioButton)findViewById(R.id.filter_like)).setChecked(false);
			((RadioButton)findViewById(R.id.filter_near)).setChecked(true);
			((RadioButton)findViewById(R.id.filter_all)).setChecked(false);
		} else if(mStatus == 3) {
			((RadioButton)findViewById(R.id.filter_like)).setChecked(false);
			((RadioButton)findViewById(R.id.filter_near)).setChecked(false);
			((RadioButton)findViewById(R.id.filter_all)).setChecked(true);
		}
	}
	
	private void findViews() {
		mFliterGroup = (RadioGroup) findViewById(R.id.layout_filter);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_add).setOnClickListener(this);
		mFliterGroup.setOnCheckedChangeListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		Constant.initServerData(getApplicationContext());
		// reset GUID & Token if it's null
		if(AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			// Both values are reread together, with an empty string as the fallback when nothing
			// is stored.
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other id keeps the previous status but still rebuilds the fragment below.
		if(checkedId == R.id.filter_like) {
			// 我的好友
			mStatus = 1;
		} else if(checkedId == R.id.filter_near) {
			// 俱乐部
			mStatus = 2;
		} else if(checkedId == R.id.filter_all) {
			// 所有
			mStatus = 3;
		}
		setContentLayout();
	}

	private void setContentLayout(){
		// Each call builds a new ProgressFragment and replaces whatever fills fragment_content, so
		// the list reloads for the current mStatus.
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		ProgressFragment fragment = new ProgressFragment();
		//如果已经添加过了，就不需要重复加载
		if (!fragment.isAdded()){
			Bundle bundle = new Bundle();
			bundle.putInt("type", mStatus);
			fragment.setArguments(bundle);
			fragmentTransaction.replace(R.id.fragment_content, fragment);
			// commitAllowingStateLoss lets the swap go through even after the state has been
			// saved, at the price that it may not survive a restore.
			fragmentTransaction.commitAllowingStateLoss();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_add:
			Intent mIntent = new Intent(this, MineSNSAddPhotoActivity.class);
			// Request code 100 tags the result coming back from the photo-posting screen.
			this.startActivityForResult(mIntent, 100);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
