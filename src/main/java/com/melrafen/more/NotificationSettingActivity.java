/*
 * Shows a spinner of reminder times from 0 to 100 minutes, along with a back button that closes
 * the screen. On each resume it loads the server address, then restores the member id and token
 * from the global preferences when either is empty.
 */
package com.melrafen.more;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.SharedPreferenceUtils;

///-----------------------------------------------------------------
//
// [通用－消息提醒页面]-[选择提醒时间开始界面]
//
///-----------------------------------------------------------------
public class NotificationSettingActivity extends BaseActivity implements View.OnClickListener {

	private Spinner mSpinnerSet;
	private ArrayAdapter<String> mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_setting);
		changeSkin(findViewById(R.id.title));

		initViewAndData();
	}

	private void initViewAndData() {
		mSpinnerSet = (Spinner)findViewById(R.id.sp_time_setting);
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		// Length 101 holds indexes 0 through 100, so a position equals its minutes, and the loop's
		// "<= 100" stops at the last slot.
		String[] timesStrings = new String[101];              // 0 ~ 100分钟
		for(int i = 0; i <= 100; i++) {
			
			timesStrings[i] = i + "分钟";
		}
		
		// The closed spinner uses the platform's simple item layout, and the dropdown below
		// switches to the platform's dropdown item layout.
		mAdapter = new ArrayAdapter<String>(
				getApplicationContext(), 
				android.R.layout.simple_spinner_item,
				timesStrings);
		
		// 设置下拉列表的风格
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将adapter 添加到spinner中
		mSpinnerSet.setAdapter(mAdapter);
		mSpinnerSet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		
		case R.id.btn_back:
			finish();
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
		
		//初始化服务器ip和port
		Constant.initServerData(getApplicationContext());
		
		// The stored values are read only when either one is empty, so an id and token already set
		// elsewhere are kept.
		if(AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			
			Constant.GUID = (String)SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), 
					Constant.GUID_SP, "");
			Constant.UTOKEN = (String)SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), 
					Constant.UTOKEN_SP, "");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
