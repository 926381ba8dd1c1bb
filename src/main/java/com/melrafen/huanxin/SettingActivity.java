/*
 * Shows three switches for chat message notification, sound and vibration. Each is read from the
 * app's shared preferences at start, defaults to on, and is written back under its key as soon as
 * it changes. The key constants are public so other classes can use the same keys.
 */
package com.melrafen.huanxin;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.SharedPreferenceUtils;

/**
 * 聊天消息设置：新消息通知、声音、震动，保存在 SharedPreferences
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Keys in the shared preference file; each holds a boolean.
	 */
	public static final String CHAT_MSG_NOTIFY = "chat_msg_notify";
	public static final String CHAT_MSG_SOUND = "chat_msg_sound";
	public static final String CHAT_MSG_VIBRATE = "chat_msg_vibrate";

	private CheckBox mCbNotify;
	private CheckBox mCbSound;
	private CheckBox mCbVibrate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_setting);
		changeSkin(findViewById(R.id.title));
		findViewById(R.id.btn_back).setOnClickListener(this);

		mCbNotify = (CheckBox) findViewById(R.id.cb_msg_notify);
		mCbSound = (CheckBox) findViewById(R.id.cb_msg_sound);
		mCbVibrate = (CheckBox) findViewById(R.id.cb_msg_vibrate);
		// Every switch is on until the user turns it off.
		mCbNotify.setChecked((Boolean) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), CHAT_MSG_NOTIFY, true));
		mCbSound.setChecked((Boolean) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), CHAT_MSG_SOUND, true));
		mCbVibrate.setChecked((Boolean) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), CHAT_MSG_VIBRATE, true));
		// Listeners are attached after the initial setChecked calls, so loading the saved values
		// writes nothing back.
		mCbNotify.setOnCheckedChangeListener(this);
		mCbSound.setOnCheckedChangeListener(this);
		mCbVibrate.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Any button other than the first two maps to the vibrate key.
		String key;
		if (buttonView == mCbNotify) {
			key = CHAT_MSG_NOTIFY;
		} else if (buttonView == mCbSound) {
			key = CHAT_MSG_SOUND;
		} else {
			key = CHAT_MSG_VIBRATE;
		}
		// Each change goes through a fresh editor, and SharedPreferenceUtils decides how it is
		// committed.
		SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(), key, isChecked);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
