/*
 * Pages a list of EggCalendar views, one per page. Each view is added to the pager when it is
 * instantiated and removed when it is destroyed, and the view itself serves as the page key.
 */
package com.melrafen.base;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 每页一个月历
 */
public class ViewPagerAdapter extends PagerAdapter {

	private ArrayList<EggCalendar> mViews;

	public ViewPagerAdapter(ArrayList<EggCalendar> views) {
		mViews = views;
	}

	/**
	 * Does not call notifyDataSetChanged, so the pager sees the new list only after the caller
	 * calls it.
	 */
	public void setViews(ArrayList<EggCalendar> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages.
		return mViews == null ? 0 : mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		EggCalendar view = mViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
