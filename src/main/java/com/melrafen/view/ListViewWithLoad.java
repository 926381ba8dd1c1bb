/*
 * onScroll records how far the list is visible. When scrolling stops with the last item showing,
 * onScrollStateChanged shows the footer and calls the listener once. mIsLoading then blocks
 * further loads until the owner calls completeLoad.
 */
package com.melrafen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melrafen.R;

/**
 * List that asks for more data when scrolled to the end and shows a footer while loading.
 */
public class ListViewWithLoad extends ListView implements AbsListView.OnScrollListener {

	/**
	 * True from the moment onLoad fires until completeLoad; it keeps a second idle event at the
	 * end from sending a duplicate request.
	 */
	private boolean mIsLoading;

	private OnLoadMoreListener mOnLoadMoreListener;

	/**
	 * Index one past the last visible item; it equals mTotalItemCount exactly when the end of the
	 * list is on screen.
	 */
	private int mLastVisibleItem;
	private int mTotalItemCount;

	private View mFooter;

	public ListViewWithLoad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public ListViewWithLoad(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ListViewWithLoad(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		mFooter = LayoutInflater.from(context).inflate(R.layout.listview_footer_layout, null);
		mFooter.setVisibility(View.GONE);
		// Added as a non-selectable footer; it stays in the adapter while GONE, so totalItemCount
		// includes it.
		addFooterView(mFooter, null, false);
		setOnScrollListener(this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mTotalItemCount == mLastVisibleItem && scrollState == SCROLL_STATE_IDLE && !mIsLoading) {
			// Without a listener nothing is flagged, so a listener set later can still fire.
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
	 * Must be called after every load, failed ones included, or no further load fires.
	 */
	public void completeLoad() {
		mIsLoading = false;
		mFooter.setVisibility(View.GONE);
	}

	public interface OnLoadMoreListener {
		public void onLoad();
	}
}
