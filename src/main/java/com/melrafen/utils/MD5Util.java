/*
 * Hashes the UTF-8 bytes through AndroidTools.getMD5 and returns "" if anything throws.
 */
package com.melrafen.utils;

/**
 * MD5
 */
public class MD5Util {

	/**
	 * UTF-8字节的MD5，32位小写
	 */
	public static String GetMD5Code(String str) {
		try {
			return AndroidTools.getMD5(str.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
