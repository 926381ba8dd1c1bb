// Stand-in for the Umeng analytics SDK's com.umeng.analytics.MobclickAgent: no statistics are sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
