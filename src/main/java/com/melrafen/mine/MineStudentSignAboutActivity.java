/*
 * Always shows the student sign-in help strings, whatever sender value the parent passes in.
 */
package com.melrafen.mine;

import com.melrafen.R;
import com.melrafen.login.LoginAboutActivity;

/**
 * 学员签到说明
 */
public class MineStudentSignAboutActivity extends LoginAboutActivity {

	@Override
	protected int[] getHelpTexts(String from) {
		return new int[] { R.string.help_student_sign_title, R.string.help_student_sign_content };
	}
}
