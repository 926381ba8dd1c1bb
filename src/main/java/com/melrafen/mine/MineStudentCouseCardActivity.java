/*
 * Lists the member's course cards fetched from the GetMyCards SOAP call and opens a card's detail
 * screen on tap. findViews creates the adapter empty, and a successful request feeds it through
 * setData; on failure the empty-state layout shows and the token flag goes to AndroidTools.
 * onResume reloads credentials from preferences when empty, cancels any earlier task and starts a
 * new one, and onDestroy cancels the last task through CommonUtil. Results stay inside the task
 * until its onPostExecute publishes them on the main thread.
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
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MineStudentCouseCardActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private RelativeLayout mCourseCardLayout;
	private ListView mCourseListView;
	private MineStudentCouseCardAdapter mCardAdapter;
	private Intent mIntent;
	private ArrayList<HashMap<String, String>> mCardDatas;
	/** 服务器端token失效标识，默认未失效 */
	private boolean isTokenInvalid = false;

	private GetMyCardsAysncTask mMyCourseCardsTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_student_course_card);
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
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a replaced load does
		// not overwrite what the newer one shows.
		if (mMyCourseCardsTask != null) {
			mMyCourseCardsTask.cancel(true);
		}
		mMyCourseCardsTask = new GetMyCardsAysncTask();
		// Runs on the shared thread pool instead of the serial default. Each resume cancels the
		// previous task and starts a new one, and the field keeps only the latest one.
		mMyCourseCardsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				Constant.GUID, Constant.UTOKEN);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化组件
	 */
	private void findViews() {
		mCourseListView = (ListView) findViewById(R.id.courseList);
		mCourseCardLayout = (RelativeLayout) findViewById(R.id.coursecard_layout);
		// The adapter starts empty and receives rows through setData; mCardDatas stays null until
		// the first successful request returns.
		mCardAdapter = new MineStudentCouseCardAdapter(this);
		mCourseListView.setAdapter(mCardAdapter);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_add).setOnClickListener(this);
		mCourseListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_add:
			// The add button opens the binding screen without finishing this one, so coming back
			// triggers onResume and a reload.
			mIntent = new Intent(this, MineSubjectBindActivity.class);
			startActivity(mIntent);
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// mCardDatas is set only on success, so a tap indexes the same list the adapter was given;
		// the card's club GUID and its own GUID go to the detail screen.
		mIntent = new Intent(getApplicationContext(),
				CourseCardDetailActivity.class);
		mIntent.putExtra("clubGuid", mCardDatas.get(position).get("CLUB_GUID"));
		mIntent.putExtra("cardGuid", mCardDatas.get(position).get("GUID"));
		startActivity(mIntent);
	}

	/**
	 * 取消任务
	 */
	private void cancelTask() {
		// Only the most recent task is cancelled here; earlier ones were cancelled by the resume
		// that replaced them.
		AsyncTask<String, Void, Boolean>[] tasks = new AsyncTask[] { mMyCourseCardsTask };
		CommonUtil.cancelTask(tasks);
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the last card request once the screen is destroyed.
		cancelTask();
	}

	/**
	 * 获取卡信息
	 */
	class GetMyCardsAysncTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Results are held per task and copied to the activity only in onPostExecute, unlike the
		 * shared mDatas field written by the course-list tasks.
		 */
		private ArrayList<HashMap<String, String>> mResultDatas;
		private boolean mTokenInvalid = false;

		@Override
		protected Boolean doInBackground(String... params) {
			String[] propertyName = { "memberGuid", "token" };
			String[] propertyValue = { params[0], params[1] };
			String[] resultProperty = { "GUID", "NAME", "CLASS_REMAIN_NUM",
					"ORDER_REMAIN_NUM", "CLUB_GUID", };
			mResultDatas = AndroidTools.getSoapResultLists("GetMyCards",
					propertyName, propertyValue, resultProperty, 2);
			// An empty result counts as failure just like null, and only then is the token checked
			// with a second call.
			if (mResultDatas != null && mResultDatas.size() > 0) {
				return true;
			} else {
				mTokenInvalid = AndroidTools.checkIsTokenValid("GetMyCards", propertyName,
						propertyValue, 2);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is closed before either branch runs, so it also closes on failure.
			AndroidTools.cancleProgressDialog(MineStudentCouseCardActivity.this);
			super.onPostExecute(result);
			if (result) {
				mCardDatas = mResultDatas;
				mCardAdapter.setData(mCardDatas);
				mCourseCardLayout.setVisibility(View.GONE);
			} else {
				if (Constant.isDebug) {
					CroutonUtil.showCrouton(MineStudentCouseCardActivity.this,
							"数据获取失败，请稍后重试!", 2);
				}
				mCourseCardLayout.setVisibility(View.VISIBLE);
				// The task's own flag is copied to the activity field on the main thread and then
				// passed on.
				isTokenInvalid = mTokenInvalid;
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,
						MineStudentCouseCardActivity.this);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools
					.showProgressDialog(MineStudentCouseCardActivity.this);
		}

	}
}
