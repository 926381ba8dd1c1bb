/*
 * Start screen with two buttons that open LoginActivity or RegisterActivity and then close this
 * screen, so it is not left on the back stack.
 */
package com.melrafen.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melrafen.R;
import com.melrafen.activity.BaseActivity;

/**
 * 启动页：选择登录或注册
 */
public class OptionActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Reassigned on every click, and nothing else in this class reads it.
	 */
	private Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_option);
		findViewById(R.id.btn_option_login).setOnClickListener(this);
		findViewById(R.id.btn_option_register).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_option_login:
			mIntent = new Intent(this, LoginActivity.class);
			startActivity(mIntent);
			// LoginActivity and RegisterActivity start this screen again on their back button.
			finish();
			break;
		case R.id.btn_option_register:
			mIntent = new Intent(this, RegisterActivity.class);
			startActivity(mIntent);
			// Finished for the same reason as the login branch.
			finish();
			break;
		default:
			break;
		}
	}
}
