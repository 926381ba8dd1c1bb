/*
 * Shows the referral screen for the signed-in member. It fetches the member's agent data in the
 * background, then fills the container with one of two fragments: a share fragment when the server
 * marks the member as an agent, or otherwise a simple registration fragment carrying the reward
 * text from the launching intent. The member id and token come from the static Constant fields,
 * which are reloaded from shared preferences when missing. After a successful sign-up, the
 * registration fragments broadcast RECOMMAND_BROADCAST, and the receiver here reruns the same
 * fetch so the share fragment can replace the form.
 */
package com.melrafen.more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.HashMap;

public class RecommandActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Action string shared with both registration fragments; the receiver reacts only to this
	 * action.
	 */
	public static final String RECOMMAND_BROADCAST = "android.intent.action.RECOMMAND_BROADCAST";

	/**
	 * Written by the background task and read on the main thread by the click handler and
	 * onPostExecute; it stays null until the first fetch finishes.
	 */
	private HashMap<String, String> mMemberData;
	/**
	 * Reward text from the launching intent, handed unchanged to the simple registration fragment.
	 */
	private String mRewardData;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RECOMMAND_BROADCAST.equals(action)) {
				new AgentInviteTask().execute(new String[] { Constant.GUID,
						Constant.UTOKEN });
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_recommand);
		changeSkin(findViewById(R.id.title));

		// getExtras() is used without a check, so the activity expects to be started with extras
		// that hold "reward_data".
		mRewardData = getIntent().getExtras().getString("reward_data");

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.tv_reward_help).setOnClickListener(this);
		handleData();

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction(RECOMMAND_BROADCAST);
		// Registered on each resume so that a successful registration made from a child fragment
		// triggers a reload of the agent data.
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mReceiver);
	}

	private void handleData() {
		// If either value is missing, both are reloaded from shared preferences, with an empty
		// string as the default.
		if (AndroidTools.checkIfNULL(Constant.GUID)
				|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}

		new AgentInviteTask().execute(new String[] { Constant.GUID,
				Constant.UTOKEN });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_reward_help:
			// The help link comes from the fetched data, so taps before the fetch completes do
			// nothing.
			if (mMemberData == null) {
				break;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(mMemberData.get("HELPURL")));
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class AgentInviteTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog stays up until onPostExecute, which cancels it whether or not the fetch
			// succeeded.
			AndroidTools.showProgressDialog(RecommandActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "memberGuid", "token" };
			String[] values = { params[0], params[1] };
			// Names of the fields requested from the "AgentInviteCode" call; keys and values pair
			// by index, so memberGuid takes params[0] and token takes params[1].
			String[] properties = { "VALUE", "ERRORMESSAGE", "ISAGENT",
					"HELPURL", "AGENTINFO", "INVITECODE", "SHARE_URL",
					"SHARE_TITLE", "SHARE_DESCRIPTION", "SHARE_PHOTO", "CPS",
					"CPA", "TOBEPAIDINCOME", "CUSTOMERNUM", "VIEWURL",
					"LEVEL_NAME" };
			mMemberData = AndroidTools.getRecommandAgent("AgentInviteCode",
					keys, values, properties);

			// A null or empty map counts as failure, and the fragment currently shown is left in
			// place.
			if (mMemberData != null && mMemberData.size() > 0) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				// 1：已经是经纪人，显示分享界面
				if ("TRUE".equals(mMemberData.get("ISAGENT"))) {
					Fragment fragment = new RecommandSharedFragment();
					if (!fragment.isAdded()) {
						Bundle bundle = new Bundle();
						// The whole fetched map goes to the share fragment; HashMap is
						// Serializable, which putSerializable requires.
						bundle.putSerializable("data", mMemberData);
						fragment.setArguments(bundle);
						transaction.replace(
								R.id.activity_recommand_contatiner, fragment);
						// commitAllowingStateLoss lets the swap go through even when the task
						// finishes after the activity has saved its state.
						transaction.commitAllowingStateLoss();
					}
				} else {
					Fragment fragment = new RecommandRegisterSimpleFragment();
					if (!fragment.isAdded()) {
						Bundle bundle = new Bundle();
						bundle.putString("data", mRewardData);
						fragment.setArguments(bundle);
						transaction.replace(
								R.id.activity_recommand_contatiner, fragment);
						transaction.commitAllowingStateLoss();
					}
				}
			}
			AndroidTools.cancleProgressDialog(RecommandActivity.this);
		}
	}
}
