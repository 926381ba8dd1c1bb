/*
 * Base activity with a shared title layout: onCreate inflates activity_base, colours the title by
 * role, and binds the back button, title text and content frame, then subclasses add their content
 * with fillView and their title with setTitle.
 */
package com.melrafen.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melrafen.R;

/**
 * 自定义基类
 * 
 */

public abstract class BaseTitleActivity extends BaseActivity implements View.OnClickListener {

	protected ImageButton ib_base_back;
	protected TextView tv_base_title;
	protected FrameLayout fl_base_fill;
	 
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The layout must be set before changeSkin and findView, otherwise findViewById returns
		// null.
		setContentView(R.layout.activity_base);
		changeSkin(findViewById(R.id.title));
		
		findView();
		
		ib_base_back.setOnClickListener(this);
	}
	
	private void findView() {
		ib_base_back = (ImageButton) findViewById(R.id.ib_base_back);
		tv_base_title = (TextView) findViewById(R.id.tv_base_title);
		fl_base_fill = (FrameLayout) findViewById(R.id.fl_base_fill);
	}
	
	protected void fillView(View view) {
		fl_base_fill.addView(view);
	}
	
	protected void setTitle(String title) {
		tv_base_title.setText(title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back button finishes the activity; subclasses that override onClick must call super
		// to keep this.
		case R.id.ib_base_back:
			finish();
			break;
			
		default:
			break;
		}
	}

}
