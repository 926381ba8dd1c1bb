/*
 * Chooses the typed SharedPreferences getter or setter from the runtime class of the default or
 * value, falling back to strings. put and clear commit immediately.
 */
package com.melrafen.utils;

import android.content.SharedPreferences;

/**
 * 按缺省值的类型读写SharedPreferences
 */
public class SharedPreferenceUtils {

	/**
	 * 返回值的类型与defaultValue相同（String、Integer、Boolean、Long、Float）
	 */
	public static Object get(SharedPreferences sp, String key, Object defaultValue) {
		// Reading a key with a default of a different type than the stored value fails, so callers
		// must use the type that was saved.
		if (defaultValue instanceof Integer) {
			return sp.getInt(key, (Integer) defaultValue);
		} else if (defaultValue instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue instanceof Long) {
			return sp.getLong(key, (Long) defaultValue);
		} else if (defaultValue instanceof Float) {
			return sp.getFloat(key, (Float) defaultValue);
		} else {
			// A null default reaches this branch and is passed to getString as null.
			return sp.getString(key, (String) defaultValue);
		}
	}

	/**
	 * 按value的类型保存并提交
	 */
	public static void put(SharedPreferences.Editor editor, String key, Object value) {
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			// Other types, such as Double, are stored as their toString text and come back as a
			// String.
			editor.putString(key, value == null ? null : value.toString());
		}
		editor.commit();
	}

	public static void clear(SharedPreferences.Editor editor) {
		editor.clear();
		editor.commit();
	}
}
