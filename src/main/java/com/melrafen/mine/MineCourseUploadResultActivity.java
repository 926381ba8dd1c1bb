/*
 * Shows the result of confirming a course rating. The boolean "isSuccess" extra chooses a success
 * message, or a retry message with a warning icon. One button closes only this screen; the other
 * also closes the capture and rank screens behind it.
 */
package com.melrafen.mine;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;

/**
 * 上传课程评分后的结果提示
 */
public class MineCourseUploadResultActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView mTvsignoutTitle;// 提示信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score_rank_success);
		changeSkin(findViewById(R.id.title));
		findViews();
		initData();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// A missing extra reads as false, so the failure text is shown.
		boolean isSuccess = this.getIntent().getBooleanExtra("isSuccess", false);
		if (isSuccess) {
			mTvsignoutTitle.setText("课程评分确认成功！");
		} else {
			mTvsignoutTitle.setText("课程评分确认失败，请重试！");
			Drawable img_off = getResources().getDrawable(
					R.drawable.icon_warning);
			if (img_off != null) {
				// setCompoundDrawables draws with the drawable's own bounds, so they are set to
				// its minimum size first; with empty bounds nothing would be drawn.
				img_off.setBounds(0, 0, img_off.getMinimumWidth(),
						img_off.getMinimumHeight());
				mTvsignoutTitle.setCompoundDrawables(img_off, null, null, null);
			}
		}
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 绑定控件
	 */
	private void findViews() {
		mTvsignoutTitle = (TextView) findViewById(R.id.tv_signout_title);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_success_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		case R.id.btn_success_back:

			// Finishes the scan and rank screens through MyApplication before this one, so going
			// back does not land on them again.
			MyApplication.getInstance().finishActivity(
					CaptureActivity.getInstance());
			MyApplication.getInstance().finishActivity(
					MineCourseRankActivity.getInstance());
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
