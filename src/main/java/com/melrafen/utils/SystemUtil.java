/*
 * Static Android helpers with no shared state: status bar colour, hiding the soft keyboard,
 * dp-to-pixel conversion, and two ways of reading this device's IPv4 address as text.
 */
package com.melrafen.utils;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * 系统相关工具
 */
public class SystemUtil {

	/**
	 * 状态栏设为colorRes的颜色（Android 5.0起）；color仅在取色失败时使用
	 */
	public static void setSystemBarTint(Activity activity, int colorRes, int color) {
		// Window.setStatusBarColor exists from API 21 on, so on older systems this method does
		// nothing.
		if (Build.VERSION.SDK_INT >= 21) {
			int barColor;
			try {
				barColor = activity.getResources().getColor(colorRes);
			} catch (Exception e) {
				// Looking up colorRes threw, for example for an unknown resource id, so the
				// fallback colour is used.
				barColor = color;
			}
			activity.getWindow().setStatusBarColor(barColor);
		}
	}

	public static void hideSoftKeyBroad(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Nothing happens without an input manager, or without a view whose window token names the
		// window that holds the keyboard.
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static int dip2px(Context context, float dip) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5 px.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * WIFI下本机IP，如"192.168.1.5"
	 */
	public static String getLocalIPAddressByWIFI(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		// The int holds the address low byte first, so 0x0501A8C0 gives 192.168.1.5.
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	/**
	 * 移动网络下本机IPv4地址，没有时为""
	 */
	public static String getLocalAddressByGPRS() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// Returns the first non-loopback 4-byte address across all interfaces, in
					// enumeration order.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
