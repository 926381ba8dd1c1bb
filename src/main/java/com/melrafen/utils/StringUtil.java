/*
 * String checks: null or whitespace-only text counts as empty, and email checks are passed to
 * AndroidTools.
 */
package com.melrafen.utils;

/**
 * 字符串工具
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isEmail(String email) {
		return AndroidTools.checkEmail(email);
	}
}
