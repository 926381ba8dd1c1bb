/*
 * Lists a coach's upcoming classes. Each onResume restores the session GUID and token if either is
 * empty, then starts a task that calls GetTrainerSchedule in the background and stores the rows in
 * mClassData. onPostExecute either binds those rows through showClassDetails and hides the empty
 * layout, or shows the empty layout and passes the token check result to tokenInvaidToOtherAct.
 * Tapping a row opens the coach course detail for that class GUID, and the task is cancelled in
 * onDestroy.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * 教练时间安排（工作流）
 */
public class MineCoachWorkFlowActivity extends BaseActivity implements
		View.OnClickListener {

	private ListView mCourseList;
	private RelativeLayout mNoCourseLayout;
	private ArrayList<HashMap<String, String>> mClassData;
	/**
	 * Set on the worker thread only when the query returns nothing, then read in onPostExecute.
	 */
	private boolean mIsTokenInvalid = false;
	private GetTrainerScheduleAsyncTask mTrainerScheduleTask; // 获取教练的最近的档期
	private Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_coach_work_flow);
		changeSkin(findViewById(R.id.title));
		findViews();

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		if (AndroidTools.checkIfNULL(Constant.GUID)
				|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(), Constant.GUID_SP,
					"");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}
		// 教练的最近的日程安排
		mTrainerScheduleTask = new GetTrainerScheduleAsyncTask();
		// Plain execute uses AsyncTask's default executor. A new task is started on every resume,
		// and only the newest is kept for cancelling.
		mTrainerScheduleTask.execute(Constant.GUID, Constant.UTOKEN);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void showClassDetails() {
		// A later resume can reassign mClassData from a worker thread, so clicks use this local
		// reference, which is the same list handed to the adapter.
		final ArrayList<HashMap<String, String>> shownData = mClassData;
		final MineCoachWorkFlowAdapter mCoursesAdapter = new MineCoachWorkFlowAdapter(
				shownData, this);
		mCourseList.setAdapter(mCoursesAdapter);
		mCourseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mIntent = new Intent(MineCoachWorkFlowActivity.this,
						MineCoachCourseDetailActivity.class);
				// Only the class GUID is passed, and the row is looked up in the list the adapter
				// shows.
				mIntent.putExtra("classGuid", shownData.get(position).get(
						"GUID"));
				startActivity(mIntent);
			}
		});

	}

	private void findViews() {
		mCourseList = (ListView) findViewById(R.id.courseList);
		mNoCourseLayout = (RelativeLayout) findViewById(R.id.no_course_layout);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the task from the most recent onResume is cancelled.
		@SuppressWarnings("unchecked")
        // Varargs warning excluded.
				AsyncTask<String, Void, Boolean>[] tasks = new AsyncTask[]{mTrainerScheduleTask};
		CommonUtil.cancelTask(tasks);
	}

	// /获取教练的最近的日程安排
	class GetTrainerScheduleAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				showClassDetails();
				mNoCourseLayout.setVisibility(View.GONE);
			} else {
				mNoCourseLayout.setVisibility(View.VISIBLE);
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineCoachWorkFlowActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineCoachWorkFlowActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCoachWorkFlowActivity.this);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "trainerGuid", "token" };
			String[] values = { params[0], params[1] };
			// The row fields requested from the service; the adapter built in showClassDetails is
			// given these maps.
			String[] properties = { "GUID", "NAME",
					"START_TIME", "END_TIME", "CLUB",
					"LIMIT_NUM", "ORDERED_NUM",
					"LOCKED_NUM", "RECYCLE_STATE" };

			// Assigned on the worker thread; onPostExecute reads it on the main thread only after
			// doInBackground returns.
			mClassData = AndroidTools.getSoapResultLists("GetTrainerSchedule",
					keys, values, properties, 2);
			boolean hasData = false;
			if (mClassData != null && mClassData.size() > 0) {
				hasData = true;
			} else {
				mIsTokenInvalid = AndroidTools.checkIsTokenValid(
						"GetTrainerSchedule", keys, values, 2);
				hasData = false;
			}
			return hasData;
		}
	}
}
