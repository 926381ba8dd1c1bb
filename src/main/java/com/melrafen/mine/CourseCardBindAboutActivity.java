package com.melrafen.mine;

import com.melrafen.R;
import com.melrafen.login.LoginAboutActivity;

/**
 * 课程卡绑定帮助
 */
public class CourseCardBindAboutActivity extends LoginAboutActivity {

	@Override
	protected int[] getHelpTexts(String from) {
		// The club bind screens open this page from their forgotten-password button.
		if ("MineClubBindActivity".equals(from)) {
			return new int[] { R.string.help_club_password_title, R.string.help_club_password_content };
		}
		return new int[] { R.string.help_course_card_bind_title, R.string.help_course_card_bind_content };
	}
}
