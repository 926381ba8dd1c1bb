/*
 * Shows a list of courses for the signed-in member, loaded over SOAP by one of three background
 * tasks chosen by the caller's Constant.ACTIVITY_FROM extra. onCreate reads the date and club
 * extras and wires the buttons. onResume restores GUID and UTOKEN from shared preferences when
 * either is empty, then starts the matching task. Each task fills mDatas on its worker thread; its
 * onPostExecute then either binds the rows through showClassDetails or shows an empty-state layout
 * and hands the token flag to AndroidTools. Tapping a row opens a detail screen keyed by the row's
 * GUID, picked by the same source value.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MainActivity;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MineStudentBookCoursesActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * 课程主体展示
	 */
	private ListView mCourseList;
	/**
	 * 课程Adapter
	 */
	private MineStudentBookCoursesAdapter mAdapter;
	/**
	 * 课程数据
	 */
	private ArrayList<HashMap<String, String>> mDatas;
	/**
	 * 当前列表所显示的课程数据
	 */
	private ArrayList<HashMap<String, String>> mShownDatas;
	/**
	 * 页面跳转
	 */
	private Intent mIntent;
	/**
	 * 服务器端token失效标识，默认未失效
	 */
	private boolean mIsTokenInvalid = false;
	/**
	 * 扫描登录按钮
	 */
	private ImageButton mBtnSign;
	/**
	 * 添加按钮
	 */
	private ImageButton mBtnAdd;
	/**
	 * 来自于日程页的标题显示栏
	 */
	private TextView mTvTitle;
	/**
	 * 没有数据时的状态显示
	 */
	private RelativeLayout mNoCourseLayout, mNoScheduleLayout;
	/**
	 * 传递过来的日期信息
	 */
	private String mDate;
	/**
	 * 传递过来的俱乐部的信息
	 */
	private String mPlaceGuid;
	/**
	 * 来源页面
	 */
	private String mActivityFrom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_student_book_course);
		changeSkin(findViewById(R.id.title));
		// Both extras are null when the caller did not set them; mDate feeds the coach-schedule
		// title, two of the requests and the add screen, while mPlaceGuid only feeds the
		// group-class request.
		mDate = getIntent().getStringExtra("date");
		mPlaceGuid = getIntent().getStringExtra("placeGuid");
		initWidget();
	}

	/**
	 * 组件初始化
	 */
	private void initWidget() {
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mBtnSign = (ImageButton) findViewById(R.id.btn_sign);
		mBtnAdd = (ImageButton) findViewById(R.id.btn_add);
		mNoCourseLayout = (RelativeLayout) findViewById(R.id.no_course_layout);
		mNoScheduleLayout = (RelativeLayout) findViewById(R.id.no_schedule_layout);
		findViewById(R.id.btn_back).setOnClickListener(this);
		mBtnSign.setOnClickListener(this);
		mBtnAdd.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// This runs before the credential check; the preference fallback below is read only when
		// GUID or UTOKEN is still empty after it.
		Constant.initServerData(getApplicationContext());
		// 获取GUID和UTOKEN，判断是否有数据。
		if (AndroidTools.checkIfNULL(Constant.GUID)
				|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(), Constant.GUID_SP,
					"");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}
		// The source is read in onResume, not onCreate, so the list is requested again on every
		// return to this screen. A missing or unknown source starts no task and leaves the list
		// unbound.
		mActivityFrom = getIntent().getStringExtra(Constant.ACTIVITY_FROM);
		if ("MineActivity".equals(mActivityFrom)) {
			new GetOrderedClassesAsyncTask().execute(Constant.GUID,
					Constant.UTOKEN);
		} else if ("BookCoachCalendarActivity".equals(mActivityFrom)) {
			// Club, date and credentials are passed in the order GetGroupClassAsyncTask reads
			// params[0] to params[3]; the sign button is shown only for this source.
			new GetGroupClassAsyncTask().execute(mPlaceGuid, mDate,
					Constant.GUID, Constant.UTOKEN);
			mBtnSign.setVisibility(View.VISIBLE);
		} else if ("MineCoachScheduleActivity".equals(mActivityFrom)) {
			// The coach-schedule source shows the date as the title, offers the add button and
			// hides sign; its empty state is mNoScheduleLayout rather than mNoCourseLayout.
			mTvTitle.setText(mDate);
			mBtnAdd.setVisibility(View.VISIBLE);
			mBtnSign.setVisibility(View.GONE);
			mBtnAdd.setOnClickListener(this);
			new GetTrainerPrivateClassAsyncTask().execute(mDate, Constant.GUID,
					Constant.UTOKEN);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 课程数据项绑定
	 */
	private void showClassDetails() {
		// Called from each task's onPostExecute on success, so a new adapter is bound after every
		// load; mShownDatas, which onItemClick indexes, refers to the same list as mDatas.
		mCourseList = (ListView) findViewById(R.id.courseList);
		mCourseList.setDividerHeight(15);
		mShownDatas = mDatas;
		mAdapter = new MineStudentBookCoursesAdapter(this, mShownDatas);
		mCourseList.setAdapter(mAdapter);
		mCourseList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows opened from the coach schedule go to the coach detail screen; every other source
		// goes to the student one, and both receive the row's GUID as classGuid.
		if ("MineCoachScheduleActivity".equals(mActivityFrom)) {
			mIntent = new Intent(this, MineCoachCourseDetailActivity.class);
			mIntent.putExtra("classGuid", mShownDatas.get(position).get("GUID"));
			startActivity(mIntent);
		} else {
			mIntent = new Intent(this, MineCourseDetailActivity.class);
			mIntent.putExtra("classGuid", mShownDatas.get(position).get("GUID"));
			startActivity(mIntent);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_sign:
			mIntent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(mIntent);
			break;
		case R.id.btn_add:
			// The add screen gets the same date, and this screen finishes, so going back from the
			// add screen skips this list.
			mIntent = new Intent(this, MineCoachAddSchuleActivity.class);
			mIntent.putExtra("date", mDate);
			startActivity(mIntent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 獲取課程數據
	 */
	class GetOrderedClassesAsyncTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Success hides mNoCourseLayout; failure shows it and lets AndroidTools act on
		 * mIsTokenInvalid as set in doInBackground. The progress dialog is closed in both cases.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				showClassDetails();
				mNoCourseLayout.setVisibility(View.GONE);
			} else {
				mNoCourseLayout.setVisibility(View.VISIBLE);
				AndroidTools
						.tokenInvaidToOtherAct(mIsTokenInvalid, MineStudentBookCoursesActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineStudentBookCoursesActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools
					.showProgressDialog(MineStudentBookCoursesActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Property names pair by index with propertyValue; resultProperty lists the fields
			// copied into each row map, here including CLASS_TYPE, which the adapter checks for
			// the value 0.
			String[] propertyName = { "memberGuid", "token" };
			String[] propertyValue = { params[0], params[1] };
			String[] resultProperty = { "GUID", "NAME", "START_TIME",
					"END_TIME", "CLUB_NAME", "LIMIT_NUM", "ORDERED_NUM",
					"RECYCLE_STATE", "CLASS_TYPE" };
			mDatas = AndroidTools.getSoapResultLists("GetOrderedClasses",
					propertyName, propertyValue, resultProperty, 2);
			// An empty result counts as failure just like null, and only then is a second call
			// made to check whether the token is still accepted.
			if (mDatas != null && mDatas.size() > 0) {
				return true;
			} else {
				mIsTokenInvalid = AndroidTools.checkIsTokenValid(
						"GetOrderedClasses", propertyName, propertyValue, 2);
				return false;
			}
		}
	}

	/**
	 * 获取所有预约的课程
	 */
	class GetGroupClassAsyncTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * No empty-state layout is toggled for this source; the failure message appears only when
		 * Constant.isDebug is set.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				showClassDetails();
			} else {
				if (Constant.isDebug) {
					CroutonUtil
							.showCrouton(MineStudentBookCoursesActivity.this, "未获取到最近的预约的课程数据，可能是没有最近课程或连接出现错误，请重试!",
									2);
				}
				AndroidTools
						.tokenInvaidToOtherAct(mIsTokenInvalid, MineStudentBookCoursesActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineStudentBookCoursesActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools
					.showProgressDialog(MineStudentBookCoursesActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] propertyName = { "placeGuid", "date", "memberGuid",
					"token" };
			String[] propertyValue = { params[0], params[1], params[2],
					params[3] };
			// HASVIDEO is requested instead of CLASS_TYPE, so these rows can show the video icon
			// when it is 1 but never take the private-class icon branch.
			String[] resultProperty = { "GUID", "NAME", "START_TIME",
					"END_TIME", "CLUB_NAME", "LIMIT_NUM", "ORDERED_NUM",
					"RECYCLE_STATE", "HASVIDEO" };
			mDatas = AndroidTools.getSoapResultLists("GetGroupClassNew",
					propertyName, propertyValue, resultProperty, 2);
			if (mDatas != null && mDatas.size() > 0) {
				return true;
			} else {
				mIsTokenInvalid = AndroidTools.checkIsTokenValid(
						"GetGroupClassNew", propertyName, propertyValue, 2);
				return false;
			}

		}
	}

	/**
	 * 来自教练日程的获取所有的课程
	 */
	class GetTrainerPrivateClassAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Success hides mNoScheduleLayout and failure shows it; the debug-only message and
			// token handling match the other tasks.
			if (result) {
				showClassDetails();
				mNoScheduleLayout.setVisibility(View.GONE);
			} else {
				if (Constant.isDebug) {
					CroutonUtil.showCrouton(
							MineStudentBookCoursesActivity.this,
							"未获取到最近的教练的课程数据，可能是没有最近课程或连接出现错误，请重试!",
							2);
				}
				mNoScheduleLayout.setVisibility(View.VISIBLE);
				AndroidTools
						.tokenInvaidToOtherAct(mIsTokenInvalid, MineStudentBookCoursesActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineStudentBookCoursesActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools
					.showProgressDialog(MineStudentBookCoursesActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] propertyName = { "date", "trainerGuid", "token" };
			String[] propertyValue = { params[0], params[1], params[2] };
			// CLUB and LOCKED_NUM are requested in place of CLUB_NAME and CLASS_TYPE, with the
			// date first and the trainer's GUID second, matching the argument order in onResume.
			String[] resultProperty = { "GUID", "NAME", "START_TIME",
					"END_TIME", "CLUB", "LIMIT_NUM", "ORDERED_NUM",
					"LOCKED_NUM", "RECYCLE_STATE" };
			mDatas = AndroidTools.getSoapResultLists("GetTrainerPrivateClass",
					propertyName, propertyValue, resultProperty, 2);
			if (mDatas != null && mDatas.size() > 0) {
				return true;
			} else {
				mIsTokenInvalid = AndroidTools.checkIsTokenValid(
						"GetTrainerPrivateClass", propertyName, propertyValue,
						2);
				return false;
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
