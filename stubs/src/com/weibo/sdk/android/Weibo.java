// Stand-in for the Sina Weibo SDK's com.weibo.sdk.android.Weibo (the SDK is not served by any registry).
package com.weibo.sdk.android;

public class Weibo {
	private static Weibo instance;

	public static Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}
}
