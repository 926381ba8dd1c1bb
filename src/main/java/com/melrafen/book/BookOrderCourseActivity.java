/*
 * Lists the bookable courses for one date, either group classes at a place or private classes with
 * a trainer. onResume refreshes the user's GUID and token and picks the task: a non-empty
 * placeGuid runs GetGroupClassNew, otherwise GetPrivateClass runs with the trainerGuid. Either
 * task writes its rows into datas. On success it binds them to BookOrderCoursesAdapter together
 * with orderType and clubGuId; on failure it shows the error layout. A third task fetches pay
 * cards into datas_cards, and for the private type it shows a debug message when it finds none.
 */
package com.melrafen.book;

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

/**
 * 预约课程的界面
 * 
 * 
 */
public class BookOrderCourseActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {

	private ListView courseList;
	private Intent intent;
	/**
	 * Error panel: hidden in onCreate and after a successful load, made visible when a load fails.
	 */
	RelativeLayout clubtrainer_layout;
	private ImageButton btn_back, btn_home;
	View view;

	// 获取传递过来的日期、教练guid、场地guid和场馆guid
	String date, trainerGuid, placeGuid,clubGuId;
	// 定义标记、分别判断是私教还是团课
	int orderType;
	TextView tv_title;
	boolean isTokenInvalid = false;
	/**
	 * datas is filled by whichever course task runs, and datas_cards by the pay-card task, both
	 * from a background thread.
	 */
	ArrayList<HashMap<String, String>> datas,datas_cards;

	BookOrderCoursesAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_order_course);
		changeSkin(findViewById(R.id.title));
		// 获得日期、教练guid、场地guid、场馆guid
		date = getIntent().getStringExtra("date");
		trainerGuid = getIntent().getStringExtra("trainerGuid");
		placeGuid = getIntent().getStringExtra("placeGuid");
		clubGuId = getIntent().getStringExtra("clubGuId");
		tv_title = (TextView) findViewById(R.id.tv_title);
		// The title shows the date string exactly as it was passed in.
		tv_title.setText(date);

		btn_home = (ImageButton) findViewById(R.id.btn_home);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		clubtrainer_layout = (RelativeLayout) findViewById(R.id.clubtrainer_layout);
		// 隐藏错误提示信息
		clubtrainer_layout.setVisibility(View.GONE);
		btn_home.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// 用户数据为空时从SharedPreference中重新读取
		Constant.initServerData(getApplicationContext());

		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}

		// The choice rests only on placeGuid: for example, a null or "" placeGuid takes the
		// private path and uses trainerGuid instead.
		if(placeGuid!=null&&!"".equals(placeGuid))
		{
			// 获取团课的课程信息
			GetGroupClassAsyncTask task = new GetGroupClassAsyncTask();
			// Arguments in the order of the values array: place, date, member GUID, token.
			task.execute(placeGuid, date, Constant.GUID, Constant.UTOKEN);
			// orderType is assigned after execute, but onPostExecute is posted to the UI thread
			// and cannot run before onResume returns, so the adapter sees the right value (1 for
			// group, 0 for private).
			orderType = 1;
		}
		else{
			// 获取私教的课程信息
			GetPrivateClassAsyncTask task = new GetPrivateClassAsyncTask();
			task.execute(trainerGuid, date, Constant.GUID, Constant.UTOKEN);
			orderType = 0;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 课程全部展示出来
	@SuppressWarnings("deprecation")
	private void showClassDetails() {
		// The ListView is looked up on each successful load rather than in onCreate.
		courseList = (ListView) findViewById(R.id.courseList);
		// A new adapter is built on each successful load, and it receives orderType so the rows
		// can tell group courses from private ones.
		adapter = new BookOrderCoursesAdapter(datas,date,trainerGuid,this,orderType,clubGuId);
		courseList.setAdapter(adapter);
		courseList.setOnItemClickListener(this);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// Home opens MainActivity and finishes this screen, so Back does not return here.
		case R.id.btn_home:
			intent = new Intent(BookOrderCourseActivity.this,
					MainActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	class GetPrivateClassAsyncTask extends AsyncTask<String, Void, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {
					"trainerGuid",
					"date",
					"memberGuid",
					"token"
			};
			String[] values = {
					params[0],
					params[1],
					params[2],
					params[3]
			};
			String[] properties = {
					"GUID",
					"NAME",
					"START_TIME",
					"END_TIME",
					"CLUB_NAME",
					"CLUB_LOGO",
					"LIMIT_NUM",
					"ORDERED_NUM",
					"ORDER_STATE",
					"RECYCLE_STATE"
			};
			// Writes straight into the activity's datas field from the background thread;
			// showClassDetails later reads it on the UI thread.
			datas = AndroidTools.getSoapResultLists("GetPrivateClass", keys, values,
					properties, 2);
			if(datas != null && datas.size() >0){
				return true;
			}else{
				// On failure this task does not run the token check, so isTokenInvalid keeps its
				// earlier value and no redirect follows.
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				showClassDetails();
				clubtrainer_layout.setVisibility(View.GONE);
			} else {
				if(Constant.isDebug) {
					CroutonUtil.showCrouton(BookOrderCourseActivity.this, "未获取到最近的预约的课程数据，可能是没有最近课程或连接出现错误，请重试!", 2);
				}
				// 显示出错误信息
				clubtrainer_layout.setVisibility(View.VISIBLE);
			}
			AndroidTools.cancleProgressDialog(BookOrderCourseActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(BookOrderCourseActivity.this);
		}
	}

	class GetGroupClassAsyncTask extends AsyncTask<String, Void, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {
					"placeGuid",
					"date",
					"memberGuid",
					"token"
			};
			String[] values = {
					params[0],
					params[1],
					params[2],
					params[3]
			};
			// Same fields as the private request plus HASVIDEO.
			String[] properties = {
					"GUID",
					"NAME",
					"START_TIME",
					"END_TIME",
					"CLUB_NAME",
					"CLUB_LOGO",
					"LIMIT_NUM",
					"ORDERED_NUM",
					"ORDER_STATE",
					"RECYCLE_STATE",
					"HASVIDEO"
			};
			datas = AndroidTools.getSoapResultLists("GetGroupClassNew", keys, values,
					properties, 2);
			if(datas != null && datas.size() >0){
				return true;
			}else{
				// The token check runs only after an empty or failed result, and its answer drives
				// the redirect below.
				isTokenInvalid = AndroidTools.checkIsTokenValid("GetGroupClassNew", keys, values,
						2);
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				showClassDetails();
				clubtrainer_layout.setVisibility(View.GONE);
			} else {
				if(Constant.isDebug) {
					CroutonUtil.showCrouton(BookOrderCourseActivity.this, "未获取到最近的预约的课程数据，可能是没有最近课程或连接出现错误，请重试!", 2);
				}
				// 显示出错误信息
				clubtrainer_layout.setVisibility(View.VISIBLE);
				// Redirects away only when the token check reported an invalid token.
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, BookOrderCourseActivity.this);
			}
			AndroidTools.cancleProgressDialog(BookOrderCourseActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(BookOrderCourseActivity.this);
		}
	}
	/**
	 * Requests the member's pay cards, each with its remaining class and order counts, using the
	 * same four-parameter order as the private-course request.
	 */
	class GetPayCardsAsyncTask extends AsyncTask<String, Void, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {
					"trainerGuid",
					"date",
					"memberGuid",
					"token"
			};
			String[] values = {
					params[0],
					params[1],
					params[2],
					params[3]
			};
			String[] properties = {
					"GUID",
					"NAME",
					"CLASS_REMAIN_NUM",
					"ORDER_REMAIN_NUM"
			};
			datas_cards = AndroidTools.getSoapResultLists("GetPayCards", keys, values,
					properties, 2);
			if(datas_cards != null && datas_cards.size() >0){
				return true;
			}else{
				isTokenInvalid = AndroidTools.checkIsTokenValid("GetPayCards", keys, values,
						2);
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				AndroidTools.cancleProgressDialog(BookOrderCourseActivity.this);
			} else {
				// The missing-card message is limited to private bookings (orderType 0) and to
				// debug builds.
				if(orderType==0){
					if(Constant.isDebug) {
						CroutonUtil.showCrouton(BookOrderCourseActivity.this, "未获取到可以用于结算的课程卡数据，可能是没有最近课程卡或连接出现错误，请重试!----", 2);
					}
				}
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, BookOrderCourseActivity.this);
			}
			// The dialog is cancelled whatever the result.
			AndroidTools.cancleProgressDialog(BookOrderCourseActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(BookOrderCourseActivity.this);
		}
	}

}
