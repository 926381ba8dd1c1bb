/*
 * Shows a help page whose title and body strings come from getHelpTexts, chosen by the
 * ACTIVITY_FROM extra of the opening intent. Subclasses override only that method and reuse the
 * same layout, skin and back button.
 */
package com.melrafen.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.Constant;

/**
 * 登录帮助（会所绑定、社交隐私页也用它）；其它帮助页继承它，只换标题与内容。
 */
public class LoginAboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_about);
		changeSkin(findViewById(R.id.title));
		findViewById(R.id.btn_back).setOnClickListener(this);
		// Index 0 is the title and index 1 the content, so an override must return both ids in
		// that order.
		int[] texts = getHelpTexts(getIntent().getStringExtra(Constant.ACTIVITY_FROM));
		((TextView) findViewById(R.id.tv_help_title)).setText(texts[0]);
		((TextView) findViewById(R.id.tv_help_content)).setText(texts[1]);
	}

	/** 标题与内容的字符串id */
	protected int[] getHelpTexts(String from) {
		if ("MineClubBindActivity".equals(from)) {
			return new int[] { R.string.help_club_bind_title, R.string.help_club_bind_content };
		} else if ("SocialPrivacyActivity".equals(from)) {
			return new int[] { R.string.help_social_privacy_title, R.string.help_social_privacy_content };
		}
		// Any other sender, and a missing extra that arrives as null, gets the login help.
		return new int[] { R.string.help_login_title, R.string.help_login_content };
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
