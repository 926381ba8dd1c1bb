/*
 * ScrollView that reports each scroll change, with the new and old offsets, to one optional
 * listener. Setting another listener replaces the first.
 */
package com.melrafen.mine.friends;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可监听滚动位置的 ScrollView
 */
public class FixedScrollView extends ScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(FixedScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollViewListener scrollViewListener;

	public FixedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// The view scrolls normally first, and with no listener set the change is simply not
		// reported.
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
