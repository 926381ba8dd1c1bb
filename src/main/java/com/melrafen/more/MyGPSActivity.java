/*
 * Displays longitude, latitude, accuracy, provider and fix time of the newest location the phone
 * already holds, without asking for a new fix. The text is rebuilt in onResume, so it updates
 * after the user turns on location and comes back.
 */
package com.melrafen.more;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melrafen.R;
import com.melrafen.activity.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 我的位置：显示手机最近一次定位的位置信息
 */
public class MyGPSActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_gps);
		changeSkin(findViewById(R.id.title));
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TextView tvLocation = (TextView) findViewById(R.id.tv_location);
		// Null both when no enabled provider has a stored fix and when the permission is missing.
		Location location = getLastLocation();
		if (location == null) {
			tvLocation.setText("暂无位置信息，请打开手机定位后重试。");
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			StringBuilder builder = new StringBuilder();
			builder.append("经度：").append(location.getLongitude()).append("\n");
			builder.append("纬度：").append(location.getLatitude()).append("\n");
			// getAccuracy is in meters, hence the 米 suffix.
			builder.append("精度：").append(location.getAccuracy()).append("米\n");
			builder.append("来源：").append(location.getProvider()).append("\n");
			// getTime is in epoch milliseconds and is formatted in the device's default time zone.
			builder.append("定位时间：").append(formatter.format(new Date(location.getTime())));
			tvLocation.setText(builder.toString());
		}
	}

	/**
	 * The newest last-known fix among the enabled providers, or null.
	 */
	private Location getLastLocation() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			// The true argument limits the loop to enabled providers, so disabled ones are never
			// asked.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				// The fix is picked by time, not accuracy: a network fix at t=5000 ms beats a GPS
				// fix at t=1000 ms.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			// Location permission not granted: shown as no location.
			best = null;
		}
		return best;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
