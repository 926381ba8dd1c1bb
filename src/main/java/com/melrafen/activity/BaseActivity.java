/*
 * Base activity that hides the window title and colours the system bar and title views by the
 * current role, trainer or member, for the activities that extend it.
 */
package com.melrafen.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.melrafen.R;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.SystemUtil;

/**
 * 自定义基类
 * 
 */

public class BaseActivity extends FragmentActivity {
	
	public boolean mCurrentRole;  // true为教练模式，false为学员模式
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		AndroidTools.setNoTitle(this);
		
		// Trainer mode needs both flags, so mTrainerRole true with IsTrainer 0 gives member mode
		// and the member colour.
		mCurrentRole = Constant.mTrainerRole && Constant.IsTrainer == 1;
		
		SystemUtil.setSystemBarTint(this, mCurrentRole ? R.color.color_trainer : R.color.color_member, Color.RED);
	}
	
	/**
	 * 修改顶部view颜色
	 */
	protected void changeSkin(View tittleView) {
		
		// Recomputed here because Constant may have changed since onCreate set the field.
		mCurrentRole = Constant.mTrainerRole && Constant.IsTrainer == 1;
		if (mCurrentRole) {
			tittleView.setBackgroundResource(R.color.color_trainer);
		} else {
			tittleView.setBackgroundResource(R.color.color_member);
		}
	}

}
