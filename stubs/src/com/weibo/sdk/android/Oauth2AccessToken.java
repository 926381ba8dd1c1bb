// Stand-in for the Sina Weibo SDK's com.weibo.sdk.android.Oauth2AccessToken: a token and when it expires.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private String token;
	private long expiresTime;

	/** expiresIn is the lifetime in seconds from now. */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		try {
			this.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (NumberFormatException e) {
			this.expiresTime = 0;
		}
	}

	public boolean isSessionValid() {
		return token != null && token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}

	/** Epoch milliseconds. */
	public long getExpiresTime() {
		return expiresTime;
	}
}
