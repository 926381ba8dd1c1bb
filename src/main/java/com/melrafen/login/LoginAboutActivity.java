package com.melrafen.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.Constant;

/**
 * 登录帮助（会所绑定、社交隐私页也用它）
 */
public class LoginAboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_about);
		changeSkin(findViewById(R.id.title));
		findViewById(R.id.btn_back).setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_help_title);
		TextView tvContent = (TextView) findViewById(R.id.tv_help_content);
		String from = getIntent().getStringExtra(Constant.ACTIVITY_FROM);
		if ("MineClubBindActivity".equals(from)) {
			tvTitle.setText(R.string.help_club_bind_title);
			tvContent.setText(R.string.help_club_bind_content);
		} else if ("SocialPrivacyActivity".equals(from)) {
			tvTitle.setText(R.string.help_social_privacy_title);
			tvContent.setText(R.string.help_social_privacy_content);
		} else {
			tvTitle.setText(R.string.help_login_title);
			tvContent.setText(R.string.help_login_content);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
