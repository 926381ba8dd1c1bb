/*
 * Writes info and error logs; prefixing "" makes a null message print as "null".
 */
package com.melrafen.utils;

import android.util.Log;

/**
 * 日志
 */
public class LogUtils {

	public static void i(String msg) {
		Log.i(Constant.DEBUG, "" + msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, "" + msg);
	}

	public static void e(String msg) {
		Log.e(Constant.DEBUG, "" + msg);
	}
}
