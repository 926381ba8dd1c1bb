/*
 * A ListView that measures to its full content height, so an enclosing ScrollView does the
 * scrolling.
 */
package com.melrafen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 不滚动的ListView：高度随内容展开，用于ScrollView中
 */
public class NoSlideListView extends ListView {

	public NoSlideListView(Context context) {
		super(context);
	}

	public NoSlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoSlideListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A MeasureSpec keeps its mode in the top two bits, so MAX_VALUE >> 2 is the largest size
		// that fits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
