/*
 * Shows whether confirming a course rating worked, based on the boolean extra "isSuccess" (false
 * when absent). The back button closes only this screen. The success-back button also closes the
 * capture and course-rank screens through the application's activity tracker before finishing.
 */
package com.melrafen.mine.friends;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.mine.CaptureActivity;
import com.melrafen.mine.MineCourseRankActivity;

public class MineFriendsAddResultActivity extends BaseActivity implements View.OnClickListener{

    private TextView mTvSignoutTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_rank_success);
        
        boolean isSuccess = getIntent().getBooleanExtra("isSuccess", false);
        
        findViews();
        if (isSuccess){
        	mTvSignoutTitle.setText("课程评分确认成功！");
        }else {
        	mTvSignoutTitle.setText("课程评分确认失败，请重试！");
        	// Only the failure case gets the warning icon, placed to the left of the title text.
        	Drawable img = getResources().getDrawable(R.drawable.icon_warning);
    		// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
    		// minimum size first; without this the icon has no size to draw at.
    		img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
    		mTvSignoutTitle.setCompoundDrawables(img, null, null, null);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void findViews(){
        mTvSignoutTitle = (TextView) findViewById(R.id.tv_signout_title);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_success_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
            	finish();
                break;
            case R.id.btn_success_back:
                // The screens to close are found through their static getInstance accessors, and
                // this activity finishes last.
                MyApplication.getInstance().finishActivity(CaptureActivity.getInstance());
                MyApplication.getInstance().finishActivity(MineCourseRankActivity.getInstance());
                finish();
                break;
            default:
                break;
        }
    }

}
