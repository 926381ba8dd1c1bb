// Stand-in for the EaseMob chat SDK's com.easemob.util.EMLog: writes to the Android log.
package com.easemob.util;

import android.util.Log;

public class EMLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
