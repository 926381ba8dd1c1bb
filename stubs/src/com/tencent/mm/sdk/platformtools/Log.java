// Stand-in for the WeChat SDK's com.tencent.mm.sdk.platformtools.Log: writes to the Android log.
package com.tencent.mm.sdk.platformtools;

public class Log {
	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
