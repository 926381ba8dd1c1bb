/*
 * Shows a Crouton message at the top of an activity, mapping an int code to one of three library
 * styles and posting the display to the UI thread.
 */
package com.melrafen.utils;

import android.app.Activity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * 页面顶部提示
 */
public class CroutonUtil {

	/**
	 * style 1：成功/提示（CONFIRM），2：错误（ALERT），3：其他提示（INFO）。可在任何线程调用
	 */
	public static void showCrouton(final Activity activity, final String text, int style) {
		// A null activity returns without showing anything.
		if (activity == null) {
			return;
		}
		final Style croutonStyle;
		// Any code other than 1 or 2, such as 0, falls through to INFO.
		if (style == 1) {
			croutonStyle = Style.CONFIRM;
		} else if (style == 2) {
			croutonStyle = Style.ALERT;
		} else {
			croutonStyle = Style.INFO;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Crouton.makeText(activity, text, croutonStyle).show();
			}
		});
	}
}
