/*
 * Sends one form-encoded POST and returns the reply body as UTF-8 text, or null on any exception;
 * a connection, once opened, is disconnected in finally.
 */
package com.melrafen.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP请求
 */
public class URLConnectionUtil {

	/**
	 * 以表单POST参数，返回应答正文，失败时为null
	 */
	public static String doPost(String url, Map<String, Object> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append("&");
				}
				// Keys and values are URL-encoded, a null value becomes "null", and pairs follow
				// the map's iteration order: {a=1, b="x y"} gives a=1&b=x+y.
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(Constant.TIME_OUT);
			conn.setReadTimeout(Constant.TIME_OUT);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Statuses of 400 and above read the error stream, so the body of an error reply is
			// returned as a normal result, not as null.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// getErrorStream can return null, and then the result is an empty string.
			while (in != null && (len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			if (in != null) {
				in.close();
			}
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
