// Stand-in for the Sina Weibo SDK's com.weibo.sdk.android.WeiboException.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
}
