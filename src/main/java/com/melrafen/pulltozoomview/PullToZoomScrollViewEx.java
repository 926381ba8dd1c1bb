/*
 * The constructor builds the single ScrollView child: a vertical LinearLayout whose first item is
 * the header FrameLayout, with later content added below it. Zooming needs setHeaderLayoutParams
 * with a positive fixed height. While scrolled to the top, a downward drag grows the header by
 * half the finger travel. On release the header shrinks back and the listener is told if the pull
 * was long enough.
 */
package com.melrafen.pulltozoomview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * 顶部可下拉放大的 ScrollView：头部（放大图 + 头部视图叠放）在上，内容在下。
 * 在顶部下拉时头部变高，松手后复原，拉得够远时通知 OnRelaseListener。
 */
public class PullToZoomScrollViewEx extends ScrollView implements IPullToZoom<ScrollView> {

	public interface OnRelaseListener {
		void onRelease();
	}

	private LinearLayout mRootContainer;
	private FrameLayout mHeaderContainer;
	private View mZoomView;
	private View mHeaderView;
	private int mHeaderHeight;
	private int mZoomHeight;
	/**
	 * -1 means no down point is known, so the next move takes its own Y as the start.
	 */
	private float mLastMotionY = -1;
	private int mPullHeight;
	private boolean mIsZooming;
	private OnRelaseListener mOnRelaseListener;

	public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRootContainer = new LinearLayout(context);
		mRootContainer.setOrientation(LinearLayout.VERTICAL);
		mHeaderContainer = new FrameLayout(context);
		mRootContainer.addView(mHeaderContainer);
		addView(mRootContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setHeaderLayoutParams(LinearLayout.LayoutParams layoutParams) {
		// Every pull is added to this height. MATCH_PARENT or WRAP_CONTENT is negative and turns
		// zooming off.
		mHeaderHeight = layoutParams.height;
		mHeaderContainer.setLayoutParams(layoutParams);
	}

	public void setZoomView(View zoomView) {
		if (mZoomView != null) {
			mHeaderContainer.removeView(mZoomView);
		}
		mZoomView = zoomView;
		// Below the header view, whichever is set first.
		mHeaderContainer.addView(zoomView, 0);
	}

	public void setHeaderView(View headerView) {
		if (mHeaderView != null) {
			mHeaderContainer.removeView(mHeaderView);
		}
		mHeaderView = headerView;
		mHeaderContainer.addView(headerView);
	}

	public void setScrollContentView(View contentView) {
		mRootContainer.addView(contentView);
	}

	public void setOnRelaseListener(OnRelaseListener listener) {
		mOnRelaseListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Recorded here too because a child may consume the down event, and then onTouchEvent
			// never sees it.
			mLastMotionY = ev.getY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastMotionY < 0) {
				mLastMotionY = ev.getY();
			}
			float dy = ev.getY() - mLastMotionY;
			// Zooms only at the very top, with the finger below its down point and a known header
			// height.
			if (getScrollY() == 0 && dy > 0 && mHeaderHeight > 0) {
				if (!mIsZooming) {
					mIsZooming = true;
					// Captured once per gesture, so the zoom view grows from its original height
					// and not from an already stretched one.
					mZoomHeight = mZoomView == null ? 0 : mZoomView.getLayoutParams().height;
				}
				// Half the finger travel: a 120 px drag makes the header 60 px taller.
				setPullHeight((int) (dy / 2));
				// Consumed so the ScrollView does not also scroll for this move.
				return true;
			}
			// The finger went back above the down point, so the header snaps back without
			// notifying the listener.
			if (mIsZooming) {
				setPullHeight(0);
				mIsZooming = false;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastMotionY = -1;
			if (mIsZooming) {
				// With a 600 px header the pull must reach 100 px, which is 200 px of finger
				// travel.
				boolean farEnough = mPullHeight >= mHeaderHeight / 6;
				setPullHeight(0);
				mIsZooming = false;
				if (farEnough && mOnRelaseListener != null) {
					mOnRelaseListener.onRelease();
				}
				return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Makes the header (and a fixed-height zoom view) taller by the given pixels.
	 */
	private void setPullHeight(int pullHeight) {
		mPullHeight = pullHeight;
		ViewGroup.LayoutParams headerParams = mHeaderContainer.getLayoutParams();
		headerParams.height = mHeaderHeight + pullHeight;
		mHeaderContainer.setLayoutParams(headerParams);
		// Only a fixed positive height is stretched. MATCH_PARENT and WRAP_CONTENT are negative,
		// so such a zoom view is left as it is.
		if (mZoomView != null && mZoomHeight > 0) {
			ViewGroup.LayoutParams zoomParams = mZoomView.getLayoutParams();
			zoomParams.height = mZoomHeight + pullHeight;
			mZoomView.setLayoutParams(zoomParams);
		}
	}

	@Override
	public View getHeaderView() {
		return mHeaderView;
	}

	@Override
	public ScrollView getPullRootView() {
		return this;
	}

	@Override
	public View getZoomView() {
		return mZoomView;
	}

	@Override
	public void handleStyledAttributes(TypedArray typedArray) {
	}

	@Override
	public boolean isHideHeader() {
		return false;
	}

	@Override
	public boolean isParallax() {
		return false;
	}

	@Override
	public boolean isPullToZoomEnabled() {
		return true;
	}

	@Override
	public boolean isZooming() {
		return mIsZooming;
	}
}
