package com.melrafen.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.Constant;

/**
 * 课程卡绑定帮助
 */
public class CourseCardBindAboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_about);
		changeSkin(findViewById(R.id.title));
		findViewById(R.id.btn_back).setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_help_title);
		TextView tvContent = (TextView) findViewById(R.id.tv_help_content);
		// The club bind screens open this page from their forgotten-password button.
		if ("MineClubBindActivity".equals(getIntent().getStringExtra(Constant.ACTIVITY_FROM))) {
			tvTitle.setText(R.string.help_club_password_title);
			tvContent.setText(R.string.help_club_password_content);
		} else {
			tvTitle.setText(R.string.help_course_card_bind_title);
			tvContent.setText(R.string.help_course_card_bind_content);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
