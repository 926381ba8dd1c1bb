/*
 * Shows a text label between a left and a right view, with one color applied to the text and to
 * the background of both side views. initAttrs inflates view_divider_tip into this layout, keeps
 * the three children, and reads styleable index 0 as text and index 1 as color. The setters later
 * change those same children.
 */
package com.melrafen.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrafen.R;

public class DividerTipView extends RelativeLayout {

	private TextView mTipText;
	private View mLeftView;
	private View mRightView;

	/**
	 * With null attributes, the styled array yields only defaults: empty text and the 0xFF484848
	 * color.
	 */
	public DividerTipView(Context context) {
		super(context);
		initAttrs(context, null);
	}
	
	/**
	 * Both constructors inflate the layout; the setters rely on the views it finds.
	 */
	public DividerTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
	}
	
	private void initAttrs(Context context, AttributeSet attrs) {
		LayoutInflater.from(context).inflate(R.layout.view_divider_tip, this, true);
		mTipText = (TextView) findViewById(R.id.view_divider_tip_text);
		mLeftView = findViewById(R.id.view_divider_tip_left);
		mRightView = findViewById(R.id.view_divider_tip_right);
		// A positive resource id at index 0 is set as a string resource; otherwise the raw string
		// is set, which is null when the attribute is absent.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.divider_view);
		int textRes = ta.getResourceId(0, 0);
		if (textRes > 0) {
			mTipText.setText(textRes);
		} else {
			String tipString = ta.getString(0);
			mTipText.setText(tipString);
		}
		// A positive id colors the text via getColor and serves as the side views' background
		// resource. Otherwise getColor falls back to 0xFF484848.
		int colorRes = ta.getResourceId(1, 0);
		if (colorRes > 0) {
			mTipText.setTextColor(getResources().getColor(colorRes));
			mLeftView.setBackgroundResource(colorRes);
			mRightView.setBackgroundResource(colorRes);
		} else {
			int color = ta.getColor(1, 0xFF484848);
			mTipText.setTextColor(color);
			mLeftView.setBackgroundColor(color);
			mRightView.setBackgroundColor(color);
		}
		// Must come after every read from the array.
		ta.recycle();
	}
	
	public void setTipText(int resText) {
		mTipText.setText(resText);
	}
	
	public void setTipText(String text) {
		mTipText.setText(text);
	}
	
	/**
	 * resColor must name a color resource, because getColor resolves it for the text.
	 */
	public void setColorRes(int resColor) {
		mTipText.setTextColor(getResources().getColor(resColor));
		mLeftView.setBackgroundResource(resColor);
		mRightView.setBackgroundResource(resColor);
	}
	
	public void setColor(int color) {
		mTipText.setTextColor(color);
		mLeftView.setBackgroundColor(color);
		mRightView.setBackgroundColor(color);
	}
}
