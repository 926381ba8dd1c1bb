package com.melrafen.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melrafen.R;
import com.melrafen.activity.BaseActivity;

/**
 * 签到帮助
 */
public class MineStudentSignAboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_about);
		changeSkin(findViewById(R.id.title));
		findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_help_title)).setText(R.string.help_student_sign_title);
		((TextView) findViewById(R.id.tv_help_content)).setText(R.string.help_student_sign_content);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}
}
