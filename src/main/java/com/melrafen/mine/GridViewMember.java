/*
 * Adds nothing to NoSlideGridView except its two constructors, and the second lets it be inflated
 * from XML.
 */
package com.melrafen.mine;

import android.content.Context;
import android.util.AttributeSet;

import com.melrafen.view.NoSlideGridView;

/**
 * 成员网格：不滚动、完全展开的网格，放在滚动视图中。
 */
public class GridViewMember extends NoSlideGridView {

	public GridViewMember(Context context) {
		super(context);
	}

	public GridViewMember(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
