/*
 * Abstract base activity without a title bar that colours a title view by role and asks for
 * confirmation before the back key ends the whole process; subclasses supply onExistApp for their
 * cleanup.
 */
package com.melrafen.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.SharedPreferenceUtils;

/**
 * 无标题栏的基类
 * 
 */

public abstract class BaseNoTitleActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidTools.setNoTitle(this);
	}
	
	/**
	 * 修改顶部view颜色
	 */
	protected void changeSkin(View tittleView) {
		
		// Role comes from the stored last_role preference, defaulting to trainer when unset,
		// rather than from Constant.mTrainerRole as in BaseActivity.
		boolean flag = (Boolean) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), "last_role", true);
		if (flag && Constant.IsTrainer == 1) {
			tittleView.setBackgroundResource(R.color.color_trainer);
		} else {
			tittleView.setBackgroundResource(R.color.color_member);
		}
	}
	
	@Override
    public void onBackPressed() {
		
		String msg = "确定退出程序？";
		DialogUtils.showCommonDialog(this, "", msg, "", "", new DialogUtils.CommonDialogListener() {
			
			@Override
			public void onConfirm() {
				// The subclass hook runs first because nothing on this thread executes after
				// System.exit.
				onExistApp();
				System.exit(0);
			}
			
			// Cancel keeps the app running.
			@Override
			public void onCancel() {
				
			}
		});
    }
	
	/** 在弹出对话框后、退出程序时调用 */
	public abstract void onExistApp();
}
