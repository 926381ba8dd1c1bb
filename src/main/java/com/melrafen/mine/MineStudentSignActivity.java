/*
 * Shows the device's current latitude and longitude on screen while the activity is in the
 * foreground. onCreate chooses a provider once. Each onResume runs doLocation, which offers to
 * open location settings when GPS is off; otherwise it starts a repeating "locating" prompt,
 * registers this activity for updates and shows the last known fix after a second. Updates reach
 * getLocationInfo through onLocationChanged, which writes the rounded coordinates into mTvGPS.
 * onPause undoes both the listener registration and the repeating prompt, so every resume starts
 * them afresh.
 */
package com.melrafen.mine;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class MineStudentSignActivity extends BaseActivity implements View.OnClickListener , android.widget.AdapterView.OnItemClickListener,LocationListener {
	private TextView mTvGPS;
	private ListView mSignListView;
	private LocationManager mLocationManager;
	private Location mLocation;
	private String mProvider;
	private Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_student_sign);
		changeSkin(findViewById(R.id.title));

		initWidget();
		// 获取位置管理服务
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 查找到服务信息
		Criteria criteria = new Criteria();
		// With enabledOnly false and an empty Criteria, a provider can be returned even while it
		// is disabled; whether GPS is on is checked later in doLocation.
		mProvider = mLocationManager.getBestProvider(criteria, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		doLocation();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		if (mLocationManager != null) {
			// Pairs with requestLocationUpdates in doLocation; without it, updates would keep
			// arriving after the screen leaves the foreground.
			mLocationManager.removeUpdates(this);
		}
		if (mHandler != null) {
			// Stops the self-reposting prompt; the one-shot delayed getLocationInfo callback
			// posted in doLocation is not removed by this call.
			mHandler.removeCallbacks(runnable);
		}
		super.onPause();
	}

	private void initWidget(){
		mTvGPS =(TextView)findViewById(R.id.tv_gps);
		mSignListView =(ListView)findViewById(R.id.signList);
		findViewById(R.id.btn_sign).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		mSignListView.setOnItemClickListener(this);	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_sign:
			mIntent = new Intent(getApplicationContext(), MineStudentSignAboutActivity.class);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	private void doLocation(){
        // The check looks only at the GPS provider, while updates below are requested from
        // mProvider. Coming back from the settings screen triggers onResume, so the check runs
        // again.
        if(!isOPenGps()){
            showOpenGpsDialog();
        }else{
            // 定位中提示
            mHandler.post(runnable);
			// 设置定位监听，每100毫秒刷新一次，不限距离
			mLocationManager.requestLocationUpdates(mProvider, 100, 0, this);
			// Read right after registering; null means there is no cached fix, and the screen then
			// waits for onLocationChanged.
			mLocation = mLocationManager.getLastKnownLocation(mProvider);

            if (mLocation != null) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Reads the mLocation field when the delay ends, so a fix delivered by
						// onLocationChanged during that second is shown instead of the cached one.
						getLocationInfo(mLocation);
					}
				}, 1000);
            }
        }
    }

	private void getLocationInfo(Location location) {
		if (location != null) {
			// Locale.US symbols keep '.' as the decimal separator, so Double.parseDouble can read
			// the text back on devices whose locale uses a comma.
			NumberFormat nf = new DecimalFormat(".000000", new DecimalFormatSymbols(Locale.US));
			double current_lat = Double.parseDouble(nf.format(location.getLatitude()));
			double current_long = Double.parseDouble(nf.format(location.getLongitude()));
			// Rounding through text can drop trailing zeros: 31.2300001 formats to "31.230000",
			// parses to 31.23 and is shown as "31.23".
			mTvGPS.setText("当前位置→纬度：" + current_lat + " 经度：" + current_long);
		} else {
			CroutonUtil.showCrouton(MineStudentSignActivity.this, "定位失败，点击重新签到", 1);
		}
	}

	private Handler mHandler = new Handler();
	/**
	 * Reposts itself every 1500 ms, so the prompt repeats until onPause removes it.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			CroutonUtil.showCrouton(MineStudentSignActivity.this, "正在获取您的位置...", 1);
			mHandler.postDelayed(this, 1500);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean isOPenGps() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private void showOpenGpsDialog(){
		String confirmMsg = "检测到GPS没有打开，是否打开GPS？";
		DialogUtils.showCommonDialog(MineStudentSignActivity.this, "", confirmMsg, "", "", new DialogUtils.CommonDialogListener() {
			@Override
			public void onConfirm() {
				// 转到手机设置界面，用户设置GPS
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}

			@Override
			public void onCancel() {
			}
		});
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
		if (mLocation != null) {
			getLocationInfo(mLocation);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
