/*
 * Grid with a hidden footer that asks a listener for more items when scrolling stops at the end.
 * onScroll records the position, and onScrollStateChanged checks it when scrolling goes idle.
 * mIsLoading blocks further requests until completeLoad clears it and hides the footer.
 */
package com.melrafen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.melrafen.R;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

public class GridViewWithLoad extends GridViewWithHeaderAndFooter implements AbsListView.OnScrollListener {

	private boolean mIsLoading;
	
	private OnLoadMoreListener mOnLoadMoreListener;
	
	private int mLastVisibleItem;
	private int mTotalItemCount;
	
	private View mFooter;
	
	public GridViewWithLoad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public GridViewWithLoad(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public GridViewWithLoad(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		mFooter = LayoutInflater.from(context).inflate(R.layout.listview_footer_layout, null);
		mFooter.setVisibility(View.GONE);
		addFooterView(mFooter);
		// The grid is its own scroll listener, so a later setOnScrollListener call replaces it and
		// stops load requests.
		setOnScrollListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: first visible 12, 8 visible, 20 total gives a last index of 20, equal to the
		// total, so going idle there fires one load. Before any onScroll both values are 0 and
		// also match.
		if (mTotalItemCount == mLastVisibleItem && scrollState == SCROLL_STATE_IDLE && !mIsLoading) {
			// Without a listener nothing is marked as loading, so a listener set later can still
			// fire.
			if (mOnLoadMoreListener != null) {
				mIsLoading = true;
				mFooter.setVisibility(View.VISIBLE);
				mOnLoadMoreListener.onLoad();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mLastVisibleItem = firstVisibleItem + visibleItemCount;
		mTotalItemCount = totalItemCount;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		mOnLoadMoreListener = onLoadMoreListener;
	}
	
	/**
	 * Must be called after every onLoad, whether it succeeds or fails, or no further load is ever
	 * requested.
	 */
	public void completeLoad() {
		mIsLoading = false;
		mFooter.setVisibility(View.GONE);
	}
	
	public boolean ismIsLoadMore() {
		return mIsLoading;
	}
	
	public interface OnLoadMoreListener {
		public void onLoad();
	}
}
