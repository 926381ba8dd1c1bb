/*
 * Shows either the signed-in member's booked classes or one place's group classes for a date,
 * chosen by the caller name passed in the launching Intent. initData starts one of two AsyncTasks.
 * Each calls a SOAP method through AndroidTools off the UI thread and stores the rows in mDatas.
 * Its onPostExecute then binds mDatas to the list, or checks the token when nothing came back.
 * Tapping a row opens MineCourseDetailActivity for that row's GUID, and onDestroy cancels any load
 * still running.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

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

/**
 * 描述 : 教练端查看某天课程详细页面<br/>
 */

public class MineCoachScheduleDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Set only on a failed load, from a token check in doInBackground, and read in onPostExecute
	 * to decide whether to leave this screen.
	 */
	private boolean mIsTokenInvalid = false;
	private ListView mCourseList;
	private ImageButton mBtnSign;
	private ImageView mBtnLine;
	private Intent mIntent;
	private String mDate;
	private String mPlaceGuid;
	private String mActivityFrom;
	/**
	 * Rows from the SOAP call, each a map from the property names requested in doInBackground to
	 * their values; replaced on each load and indexed by list position in onItemClick.
	 */
	private ArrayList<HashMap<String, String>> mDatas;
	/**
	 * Kept so onDestroy can cancel the load; stays null when the caller is neither recognised
	 * source.
	 */
	private AsyncTask<String, Void, Boolean> mLoadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_student_book_course);
		changeSkin(findViewById(R.id.title));
		initWidget();
		initData();
	}

	private void initWidget() {

		mCourseList = (ListView) findViewById(R.id.courseList);
		mCourseList.setDividerHeight(1);

		mBtnSign = (ImageButton) findViewById(R.id.btn_sign);
		mBtnLine = (ImageView) findViewById(R.id.btn_line);

		mBtnSign.setOnClickListener(this);

		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	/**
	 * A caller of "MineActivity" loads booked classes using only member GUID and token.
	 * "BookCoachCalendarActivity" loads group classes for the place and date and also reveals the
	 * sign button and its line. Any other caller starts no task, so the list stays empty.
	 */
	private void initData() {
		mDate = this.getIntent().getStringExtra("date");
		mPlaceGuid = this.getIntent().getStringExtra("placeGuid");
		mActivityFrom = this.getIntent().getStringExtra(Constant.ACTIVITY_FROM);

		if ("MineActivity".equals(mActivityFrom)) {
			mLoadTask = new GetOrderedClassesAsyncTask().execute(Constant.GUID, Constant.UTOKEN);
		} else if ("BookCoachCalendarActivity".equals(mActivityFrom)) {
			mLoadTask = new GetGroupClassAsyncTask().execute(mPlaceGuid, mDate, Constant.GUID, Constant.UTOKEN);
			mBtnSign.setVisibility(View.VISIBLE);
			mBtnLine.setVisibility(View.VISIBLE);
		}
	}

	private void showClassDetails() {
		// Reached only after a successful load, so mDatas is non-null and non-empty; the click
		// listener is attached with the adapter so no click can index an unloaded list.
		MineStudentBookCoursesAdapter adapter = new MineStudentBookCoursesAdapter(MineCoachScheduleDetailActivity.this, mDatas);
		mCourseList.setAdapter(adapter);
		mCourseList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mIntent = new Intent(MineCoachScheduleDetailActivity.this, MineCourseDetailActivity.class);
		// The adapter is built on mDatas itself, so position maps straight into it: tapping the
		// third row sends mDatas.get(2)'s "GUID".
		mIntent.putExtra("classGuid", mDatas.get(position).get("GUID"));
		startActivity(mIntent);
		MineCoachScheduleDetailActivity.this.finish();
	}

	/**
	 * Params must arrive in the order member GUID, then token.
	 */
	class GetOrderedClassesAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				showClassDetails();
			} else {
				if (Constant.isDebug) {
					CroutonUtil.showCrouton(MineCoachScheduleDetailActivity.this, "未获取到最近的预约的课程数据，可能是没有最近课程或连接出现错误，请重试!", 2);
				}
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineCoachScheduleDetailActivity.this);
			}
			// Dismissed on both branches so a failed load never leaves the progress dialog up.
			AndroidTools.cancleProgressDialog(MineCoachScheduleDetailActivity.this);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCoachScheduleDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// These names become the keys of each row map; "GUID" must stay among them for
			// onItemClick.
			String[] propertyValues = {"GUID", "NAME", "START_TIME", "END_TIME", "CLUB_NAME", "LIMIT_NUM",
					"ORDERED_NUM", "RECYCLE_STATE", "CLASS_TYPE" };
			String[] argKeys = { "memberGuid", "token" };
			String[] argValues = { params[0], params[1] };
			String method = "GetOrderedClasses";
			mDatas = AndroidTools.getSoapResultLists(method, argKeys, argValues, propertyValues, 2);
			if (mDatas != null && mDatas.size() > 0) {
				return true;
			} else {
				// Runs the same method and arguments again as a token check, only when no rows
				// came back.
				mIsTokenInvalid = AndroidTools.checkIsTokenValid(method, argKeys, argValues, 2);
				return false;
			}
		}
	}

	/**
	 * Same flow as GetOrderedClassesAsyncTask; params are place GUID, date, member GUID, token,
	 * and rows carry "HASVIDEO" instead of "CLASS_TYPE".
	 */
	class GetGroupClassAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				showClassDetails();
			} else {
				if (Constant.isDebug) {
					CroutonUtil.showCrouton(MineCoachScheduleDetailActivity.this, "未获取到最近的预约的课程数据，可能是没有最近课程或连接出现错误，请重试!", 2);
				}
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineCoachScheduleDetailActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineCoachScheduleDetailActivity.this);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCoachScheduleDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] propertyValues = { "GUID", "NAME", "START_TIME", "END_TIME", "CLUB_NAME", "LIMIT_NUM",
					"ORDERED_NUM", "RECYCLE_STATE", "HASVIDEO" };
			String[] argKeys = { "placeGuid", "date", "memberGuid", "token" };
			String[] argValues = { params[0], params[1], params[2], params[3] };
			String method = "GetGroupClassNew";
			mDatas = AndroidTools.getSoapResultLists(method, argKeys, argValues, propertyValues, 2);
			if (mDatas != null && mDatas.size() > 0) {
				return true;
			} else {
				mIsTokenInvalid = AndroidTools.checkIsTokenValid(method, argKeys, argValues, 2);
				return false;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Back re-opens the schedule view for the same date with a fixed caller name instead
			// of using the back stack, then finishes this screen.
			mIntent = new Intent(MineCoachScheduleDetailActivity.this, MineCoachScheduleLookActivity.class);
			mIntent.putExtra("date", mDate);
			mIntent.putExtra(Constant.ACTIVITY_FROM, "MineCoachScheduleActivity");
			startActivity(mIntent);
			MineCoachScheduleDetailActivity.this.finish();
			break;
		case R.id.btn_sign:
			// Opens MainActivity without finishing, so this screen stays on the stack.
			mIntent = new Intent(MineCoachScheduleDetailActivity.this, MainActivity.class);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);

		Constant.initServerData(getApplicationContext()); //设置服务动态url
		// If either global is empty, both are reloaded from shared preferences, falling back to
		// empty strings.
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP,
					"");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if (mLoadTask != null) {
			// cancel(true) interrupts doInBackground, and a cancelled AsyncTask calls onCancelled
			// instead of onPostExecute, so no UI work runs against the destroyed activity.
			mLoadTask.cancel(true);
			mLoadTask = null;
		}
		super.onDestroy();
	}
}
