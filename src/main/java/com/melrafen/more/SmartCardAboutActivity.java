/*
 * Shows the IC card help strings, whatever screen opened it.
 */
package com.melrafen.more;

import com.melrafen.R;
import com.melrafen.login.LoginAboutActivity;

/**
 * IC卡说明
 */
public class SmartCardAboutActivity extends LoginAboutActivity {

	@Override
	protected int[] getHelpTexts(String from) {
		return new int[] { R.string.help_smart_card_title, R.string.help_smart_card_content };
	}
}
