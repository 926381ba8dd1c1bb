/*
 * Tests whether a URL answers and checks network state through AndroidTools.
 */
package com.melrafen.utils;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络工具
 */
public class NetUtils {

	/**
	 * 地址能否访问（返回200）
	 */
	public static boolean checkURL(String url) {
		// This blocks for up to the connect and read timeouts. Only HTTP 200 counts, and any
		// exception gives false.
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(Constant.TIME_OUT);
			conn.setReadTimeout(Constant.TIME_OUT);
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static boolean CheckNetwork(Context context) {
		return AndroidTools.chenckNetworkState(context);
	}
}
