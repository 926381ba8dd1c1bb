/*
 * Builds the member function menu as three pages from ConstructorViewUtils and shows them in a
 * ViewPager through the mine package's ViewPagerAdapter.
 */
package com.melrafen.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrafen.R;
import com.melrafen.mine.ViewPagerAdapter;
import com.melrafen.view.ConstructorViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 学员功能菜单（分页）
 */
public class MemberFunctionFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every onCreateView builds fresh page views, so returning to the fragment recreates all
		// three.
		View view = inflater.inflate(R.layout.fragment_function_pager, container, false);
		List<View> views = new ArrayList<View>();
		views.add(ConstructorViewUtils.getMemberFunctionOneView(getActivity()));
		views.add(ConstructorViewUtils.getMemberFunctionTwoView(getActivity()));
		views.add(ConstructorViewUtils.getMemberFunctionThreeView(getActivity()));
		ViewPager pager = (ViewPager) view.findViewById(R.id.function_pager);
		// Passes 0 where the trainer menu passes 1; the pages and layout are otherwise handled
		// alike.
		pager.setAdapter(new ViewPagerAdapter(views, getActivity(), 0));
		return view;
	}
}
