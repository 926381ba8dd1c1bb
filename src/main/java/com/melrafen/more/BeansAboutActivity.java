/*
 * Shows the fitness-bean help strings, whatever screen opened it.
 */
package com.melrafen.more;

import com.melrafen.R;
import com.melrafen.login.LoginAboutActivity;

/**
 * 健身豆说明
 */
public class BeansAboutActivity extends LoginAboutActivity {

	@Override
	protected int[] getHelpTexts(String from) {
		return new int[] { R.string.help_beans_title, R.string.help_beans_content };
	}
}
