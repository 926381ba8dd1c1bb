/*
 * Card list adapter fixed to parent type 0. It keeps one list object, shared with the parent
 * constructor, and refreshes by refilling that list.
 */
package com.melrafen.mine;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 学员课程卡列表：卡名、剩余课时与剩余预约，即MineCoachCardAdapter的类型0。
 */
public class MineStudentCouseCardAdapter extends MineCoachCardAdapter {

	private ArrayList<HashMap<String, String>> mDatas;

	public MineStudentCouseCardAdapter(Context context) {
		this(context, new ArrayList<HashMap<String, String>>());
	}

	private MineStudentCouseCardAdapter(Context context, ArrayList<HashMap<String, String>> datas) {
		super(context, datas, 0);
		this.mDatas = datas;
	}

	public void setData(ArrayList<HashMap<String, String>> datas) {
		// The list is cleared and refilled in place, so the parent keeps the same object, and the
		// caller's list is only read.
		mDatas.clear();
		mDatas.addAll(datas);
		notifyDataSetChanged();
	}
}
