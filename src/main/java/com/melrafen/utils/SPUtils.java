/*
 * Reads and writes typed values in the melrafen_data preference file, separate from
 * Constant.SHAREDPREFERENCE, and delegates type dispatch to SharedPreferenceUtils.
 */
package com.melrafen.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 独立的SharedPreferences文件（与登录信息分开）
 */
public class SPUtils {

	private static final String FILE_NAME = "melrafen_data";

	public static void put(Context context, String key, Object value) {
		SharedPreferenceUtils.put(getSp(context).edit(), key, value);
	}

	public static Object get(Context context, String key, Object defaultValue) {
		return SharedPreferenceUtils.get(getSp(context), key, defaultValue);
	}

	public static void remove(Context context, String key) {
		// commit writes synchronously on the calling thread.
		getSp(context).edit().remove(key).commit();
	}

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}
}
