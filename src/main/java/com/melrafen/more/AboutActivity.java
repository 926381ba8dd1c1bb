/*
 * Shows the app's About screen with the version text, the chosen server's name and a logo, plus
 * rows that open the store listing, a privacy page, the dialer, the GPS screen, an update check
 * and a server picker. onCreate binds the views first, then applies role colours, fills the labels
 * and loads the server names that the picker shows. Picking a server saves its api and img
 * addresses and its index to shared preferences, rebuilds the static URL fields in Constant, and
 * shows a notice that the new server is used from the next launch. onResume also reloads the
 * session GUID and token into Constant.
 */
package com.melrafen.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.DifferentVersionConfig;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Server display names, filled by initSpinnerData in the order of Constant.serverDatas, so
	 * slot i here matches entry i there and a picker position maps straight back to its server.
	 */
	private String[] mSpinnerObsData = new String[2];

	private TextView mTvVersion, mTvSwitchName;
	private ImageView mLogo;
	private Uri mUri;
	private Intent mIntent;

	/**
	 * Picker position of the last chosen server, saved in string form under SERVERID, which
	 * initData compares with "0" and "1".
	 */
	private int mServerSelection = 0;
	private String mServerId;
	private View mInfoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitle(getString(R.string.more_info4));
		// initWidget must run before switchSkin and initData, because those read mInfoView,
		// mTvVersion, mTvSwitchName and mLogo, which stay null until it runs.
		initWidget();
		switchSkin();
		initData();
		initSpinnerData();
	}

	/**
	 * 设置皮肤
	 */
	private void switchSkin() {
		changeSkin(findViewById(R.id.title));
		// mCurrentRole comes from BaseActivity: true gives the logo area the trainer colour and
		// false gives it the member colour.
		mInfoView.setBackgroundResource(mCurrentRole ? R.color.color_trainer : R.color.color_member);
	}

	private void initData() {
		// 程序版本号
		mTvVersion.setText(getString(R.string.more_info5) + AndroidTools.getVerName(this));
		// 默认服务器id
		mServerId = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.SERVERID, "0");
		// The stored id defaults to "0", so the first server's name shows when nothing is saved.
		// Any id other than "0" or "1" leaves the label as the layout set it.
		if ("0".equals(mServerId)) {
			mTvSwitchName.setText("(" + Constant.serverDatas.get(0).get("name_cn") + ")");
		} else if ("1".equals(mServerId)) {
			mTvSwitchName.setText("(" + Constant.serverDatas.get(1).get("name_cn") + ")");
		}

		String iconName = "logo_dz00002";

		int resourceId = DifferentVersionConfig.getResourceId(this, iconName, "drawable");
		// The background is set only when getResourceId returns a non-zero id. On 0 the logo keeps
		// its layout background.
		if (resourceId != 0) {
			mLogo.setBackgroundResource(resourceId);
		}
	}

	private void initSpinnerData() {
		ArrayList<HashMap<String, String>> datas = Constant.serverDatas;

		// A null or empty list skips the loop, so every slot stays null.
		if (datas != null && datas.size() > 0) {
			for (int i = 0; i < datas.size(); i++) {
				HashMap<String, String> data = datas.get(i);
				mSpinnerObsData[i] = data.get("name_cn");
			}
		}
	}

	private void initWidget() {
		mTvVersion = (TextView) findViewById(R.id.tv_version);
		mTvSwitchName = (TextView) findViewById(R.id.tv_switch_name);
		mLogo = (ImageView) findViewById(R.id.logo);
		mInfoView = findViewById(R.id.layout_logos);

		findViewById(R.id.about_layout_check).setOnClickListener(this);
		findViewById(R.id.about_layout_score).setOnClickListener(this);
		findViewById(R.id.about_layout_protocol).setOnClickListener(this);
		findViewById(R.id.about_layout_care).setOnClickListener(this);
		findViewById(R.id.about_layout_gps).setOnClickListener(this);
		findViewById(R.id.about_layout_switch).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 退出
		case R.id.btn_back:
			finish();
			break;
		// 检查更新
		case R.id.about_layout_check:
			umengUpdate();
			break;
		// 评分
		case R.id.about_layout_score:
			mUri = Uri.parse("market://details?id=" + getPackageName());
			mIntent = new Intent(Intent.ACTION_VIEW, mUri);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mIntent);
			break;
		// 协议
		case R.id.about_layout_protocol:
			mUri = Uri.parse("http://www.club-site.example/about/privacy-policy/");
			mIntent = new Intent(Intent.ACTION_VIEW, mUri);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mIntent);
			break;
		// GPS
		case R.id.about_layout_gps:
			mIntent = new Intent(this, MyGPSActivity.class);
			startActivity(mIntent);
			break;
		// 客服
		case R.id.about_layout_care:
			mUri = Uri.parse("tel:000-00000000");
			// ACTION_DIAL opens the dialer with the number filled in, and the user still places
			// the call.
			mIntent = new Intent(Intent.ACTION_DIAL, mUri);
			startActivity(mIntent);
			break;
		// 切换服务器
		case R.id.about_layout_switch:
			String titile = "选择服务器";
			// The callback gets the index of the tapped row. That index works for both
			// mSpinnerObsData and Constant.serverDatas because the two share the same order.
			DialogUtils.showDialogList(this, titile, mSpinnerObsData, null, true, new DialogUtils.DialogItemClickLister() {
				@Override
				public void onItemClick(int position) {
					// 所选服务器id
					mServerSelection = position;
					mTvSwitchName.setText("(" + mSpinnerObsData[mServerSelection] + ")");
					CroutonUtil.showCrouton(AboutActivity.this, "所选服务器已经保存成功，下次将从新的服务器启动!", 1);

					HashMap<String, String> data = Constant.serverDatas.get(mServerSelection);

					SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), Constant.SERVER_API, data.get("api"));
					SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), Constant.SERVER_IMG, data.get("img"));
					// The id is saved as text, so position 1 is stored as "1", the same form
					// initData reads back.
					SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), Constant.SERVERID, "" + mServerSelection);

					// The live endpoints are read back from preferences, using the first server's
					// api and img as defaults when a key is missing, and then get fixed suffixes.
					// For example, an api value of A makes SERVICEURL equal A + "/interface.asmx".
					Constant.SERVICE_NS = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.SERVER_API, Constant.serverDatas
							.get(0).get("api"));
					Constant.SERVICEURL = Constant.SERVICE_NS + "/interface.asmx";

					Constant.NAMESPACE_RES = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.SERVER_IMG, Constant.serverDatas
							.get(0).get("img"));
					Constant.IMAGEURL = Constant.NAMESPACE_RES + "/avatar/";
					Constant.AD_DOWNLOAD = Constant.NAMESPACE_RES + "/club_show/";
					Constant.CLUB_IMG_DETAIL = Constant.NAMESPACE_RES + "/club/";

					Constant.CLUB_IMAGEURL = Constant.NAMESPACE_RES + "/club_logo/";

					// String.replace changes every "img" in the address. A base ending in "/img"
					// becomes ".../imgavatar", so CLUB_DETAIL ends in "/imgavatar/club/".
					String clubDetail = Constant.NAMESPACE_RES.replace("img", "imgavatar");
					Constant.CLUB_DETAIL = clubDetail + "/club/";
				}
			});
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics calls in onResume and onPause mark the start and end of each visible
		// session for MobclickAgent.
		MobclickAgent.onResume(this);

		// If checkIfNULL flags either the GUID or the token, both are reloaded from preferences,
		// and each falls back to an empty string.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void umengUpdate() {
		// Lets the update check run on any connection, not only on wifi.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		// With the automatic popup off, the listener below chooses what to show: the update dialog
		// when status is 0, or a Crouton message for statuses 1 to 3. Any other status shows
		// nothing.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(AboutActivity.this, updateInfo);
					break;
				case 1: // has no update
					CroutonUtil.showCrouton(AboutActivity.this, "您使用的是最新版本，无需更新", 1);
					break;
				case 2: // none wifi
					CroutonUtil.showCrouton(AboutActivity.this, "没有wifi连接， 只在wifi下更新", 2);
					break;
				case 3: // time out
					CroutonUtil.showCrouton(AboutActivity.this, "超时", 2);
					break;
				default:
					break;
				}
			}
		});
		UmengUpdateAgent.setOnDownloadListener(null);
	}
}
