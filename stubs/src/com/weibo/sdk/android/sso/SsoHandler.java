// Stand-in for the Sina Weibo SDK's com.weibo.sdk.android.sso.SsoHandler. There is no Weibo client
// or sign-in service here, so an authorization ends at once with an error.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;

public class SsoHandler {
	public SsoHandler(Activity activity, Weibo weibo) {
	}

	public void authorize(WeiboAuthListener listener) {
		listener.onError(new WeiboDialogError("无法使用新浪微博登录"));
	}

	/** No authorization is ever pending, so a result has nothing to finish. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
