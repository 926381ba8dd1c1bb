/*
 * Shows a list of personal trainers, with the title, query and row taps chosen by the
 * ACTIVITY_FROM extra of the starting intent. onCreate starts one of three AsyncTasks that each
 * fetch trainers by a SOAP call on a background thread and store them in the shared datas list.
 * Their onPostExecute, on the main thread, either binds that list through showClassDetails or
 * shows an empty-state layout. onItemClick and onClick branch on the same activity_from value and
 * read datas by row position, so the list must be filled before rows can be tapped.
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MainActivity;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.mine.ClubDetailActivity;
import com.melrafen.mine.MineCoachAccountActivity;
import com.melrafen.mine.MineCourseCardBindActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class BookPTActivity2 extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ListView bookPtList;
	/**
	 * Drives the title, which task runs, where a row tap leads and what btn_add opens; a value
	 * matching no branch leaves the list empty.
	 */
	private String activity_from;
	/**
	 * Written by whichever task's doInBackground runs, then read on the main thread by the adapter
	 * and onItemClick.
	 */
	ArrayList<HashMap<String, String>> datas;
	private ImageButton btn_back;
	/**
	 * Set only in showClassDetails, so onDestroy clears caches only after a successful load.
	 */
	private ImageLoader mImageLoader;
	ImageButton btn_add, btn_home;
	private Intent intent;
	RelativeLayout clubtrainer_layout, coursecard_layout;
	TextView tv_title;
	String clubGuid;// 上一页传过来的俱乐部ID
	String cardGuid; // 上一页传过来的课程卡ID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_pt);
		changeSkin(findViewById(R.id.title));
		activity_from = getIntent().getStringExtra(Constant.ACTIVITY_FROM);
		clubGuid = getIntent().getStringExtra("clubGuid");
		cardGuid = getIntent().getStringExtra("cardGuid");
		tv_title = (TextView) findViewById(R.id.tv_title);
		coursecard_layout = (RelativeLayout) findViewById(R.id.coursecard_layout);
		clubtrainer_layout = (RelativeLayout) findViewById(R.id.clubtrainer_layout);
		btn_add = (ImageButton) findViewById(R.id.btn_add);
		btn_home = (ImageButton) findViewById(R.id.btn_home);
		btn_add.setOnClickListener(this);
		btn_home.setOnClickListener(this);
		// Both the "my trainers" and "choose trainer" entries run the same member query; they
		// differ in title and in what a row tap does.
		if (Constant.ACTIVITY_MINEACTIVITY.equals(activity_from)) {
			tv_title.setText("我的私人教练");
			new GetMyTrainersAsyncTask().execute(Constant.GUID,
					Constant.UTOKEN);
		} else if (Constant.ACTIVITY_BOOKPTACTIVITY.equals(activity_from)) {
			tv_title.setText("选择私人教练");
			new GetMyTrainersAsyncTask().execute(Constant.GUID,
					Constant.UTOKEN);
		} else if ("ClubDetailActivity".equals(activity_from)) {// 俱乐部详情界面点击跳转过去
			tv_title.setText("在职教练");
			btn_add.setVisibility(View.GONE);
			new GetClubTrainersAsyncTask().execute(clubGuid,
					Constant.GUID,
					Constant.UTOKEN);
		} else if ("CourseCardDetailActivity".equals(activity_from)) {// 从课程卡详情界面点击跳转过去
			tv_title.setText("可选私人教练");
			btn_home.setVisibility(View.VISIBLE);
			btn_add.setVisibility(View.GONE);
			new GetCardTrainersAsyncTask().execute(cardGuid,
					Constant.GUID, Constant.UTOKEN);
		}
		// Assigned after the tasks start, which works because onPostExecute runs on the main
		// thread only after onCreate returns.
		bookPtList = (ListView) findViewById(R.id.bookPtList);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Type 1 makes the adapter show the VIP_ID line and type 0 the RECENT_CLASS_TIME line; the
	 * adapter wraps datas directly.
	 */
	private void showClassDetails(int type) {
		mImageLoader = ImageLoader.getInstance();
		BookPTAdapter2 adapter = new BookPTAdapter2(this, datas, type,
				mImageLoader);
		bookPtList.setAdapter(adapter);
		bookPtList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (Constant.ACTIVITY_BOOKPTACTIVITY.equals(activity_from)) {
			// 私教选择界面选择私教后跳转到教练日历界面
			intent = new Intent(BookPTActivity2.this,
					BookCoachCalendarActivity1.class);
			intent.putExtra(Constant.ACTIVITY_FROM, "BookPTActivity");
			// The adapter maps row position straight to the datas index, so position picks the
			// matching trainer map.
			intent.putExtra("trainerGuid", datas.get(position).get("GUID"));
			startActivity(intent);
		} else if (Constant.ACTIVITY_MINEACTIVITY.equals(activity_from)) {
			// 我从个人里面点击我的私人教练是，点击每一个教练跳转到教练的个人信息界面
			if (Constant.isDebug)
				CroutonUtil.showCrouton(BookPTActivity2.this,
						"跳转到教练的个人信息页面", 1);
			intent = new Intent(BookPTActivity2.this,
					MineCoachAccountActivity.class);
			intent.putExtra("trainerId", datas.get(position).get("GUID"));// 教练的GUID
			startActivity(intent);
		} else if ("ClubDetailActivity".equals(activity_from)) {// 俱乐部详情界面过来的，点击进去看教练的详情
			intent = new Intent(BookPTActivity2.this,
					MineCoachAccountActivity.class);
			intent.putExtra("trainerId", datas.get(position).get("GUID"));// 教练的GUID
			startActivity(intent);
		} else if ("CourseCardDetailActivity".equals(activity_from)) {// 从课程卡详情界面点击跳转过去
			intent = new Intent(BookPTActivity2.this,
					MineCoachAccountActivity.class);
			intent.putExtra("trainerId", datas.get(position).get("GUID"));// 教练的GUID
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// No branch matches the course-card entry, which hides this button in onCreate.
		case R.id.btn_add:
			if (Constant.ACTIVITY_BOOKPTACTIVITY.equals(activity_from)
					|| "MineActivity".equals(activity_from)) {
				// 私教选择界面或者我的私人教练页面要跳到增加课程卡绑定页面
				intent = new Intent(BookPTActivity2.this,
						MineCourseCardBindActivity.class);
				startActivity(intent);
			} else if ("ClubDetailActivity".equals(activity_from)) {
				// 俱乐部详情界面点击跳转过去，btn_add跳转到俱乐部详情
				intent = new Intent(BookPTActivity2.this, ClubDetailActivity.class);
				intent.putExtra("clubGuId", clubGuid);
				startActivity(intent);
			}
			break;
		// Made visible only for the course-card entry; it opens the home screen and closes this
		// list.
		case R.id.btn_home:
			// 当点击home的时候要跳转到首页，该按钮只有从课程卡详情界面中过来的时候才有，点击需要跳转到首页
			intent = new Intent(BookPTActivity2.this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}

	/**
	 * Flattens a SOAP reply into one map per item, keyed by the names in PROPERTYS. For example,
	 * with layer 2 and a first property holding 3 trainer objects, each with GUID and NAME, the
	 * result is 3 maps of 2 entries each.
	 */
	public static ArrayList<HashMap<String, String>> getSoapResultLists(
			String methodName, String[] keys, String[] values,
			String[] PROPERTYS, int layer) {
		ArrayList<HashMap<String, String>> resultLists = new ArrayList<HashMap<String, String>>();
		SoapObject detail = ServerRequestApi.doSoapRequest(methodName, keys,
				values);
		SoapObject sopSoapObject;
		// A null reply gives an empty list, which the tasks treat the same as no trainers.
		if (detail == null)
			return resultLists;
		try {
			SoapObject soapChild_1 = (SoapObject) detail.getProperty(0);
			for (int j = 0; j < soapChild_1.getPropertyCount(); j++) {
				// With layer 1 every pass reads soapChild_1 itself, so the list holds
				// getPropertyCount() maps built from that one object.
				if (layer == 1) {
					sopSoapObject = soapChild_1;
				} else {
					sopSoapObject = (SoapObject) soapChild_1.getProperty(j);
				}
				HashMap<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < PROPERTYS.length; i++) {
					String propertyName = PROPERTYS[i];
					// A name missing from the item, or a child that isn't a SoapObject, throws and
					// ends the loop.
					String propertyValue = sopSoapObject.getProperty(
							propertyName).toString();
					map.put(propertyName, propertyValue);
				}
				resultLists.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultLists;
	}

	/**
	 * 此Activity退出前释放内存
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The image loader is a shared singleton, so this clears its memory and disc caches for
		// the whole app, not only for this list.
		if (mImageLoader != null) {
			mImageLoader.clearMemoryCache();
			mImageLoader.clearDiscCache();
		}
	}

	/**
	 * Loads the member's own trainers; params are the member GUID and token, in that order.
	 */
	class GetMyTrainersAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// An empty or missing list hides the list binding and shows coursecard_layout instead.
			if (result) {
				showClassDetails(0);
				coursecard_layout.setVisibility(View.GONE);
			} else {
				if (Constant.isDebug)
					CroutonUtil.showCrouton(
							BookPTActivity2.this,
							"未获取到该课程卡的私人教练，没有教练或者服务器问题，请稍后重试!",
							2);
				coursecard_layout.setVisibility(View.VISIBLE);
			}
			AndroidTools.cancleProgressDialog(BookPTActivity2.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(BookPTActivity2.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] KEYS = { "memberGuid", "token" };
			String[] VALUES = { params[0], params[1] };
			String[] PROPERTYS = { "GUID", "NAME", "UNIQUE_ID", "AVATAR",
					"AVATAR_VERSION", "RECENT_CLASS_TIME",
					"SERVICE_AVERAGE_SCORE" };
			datas = AndroidTools.getSoapResultLists("GetMyTrainers", KEYS,
					VALUES, PROPERTYS, 2);
			// Only a non-empty list counts as success; an empty reply and a failed request both
			// give false.
			if (datas != null && datas.size() > 0)
				return true;
			else
				return false;
		}
	}

	/**
	 * Loads the trainers of clubGuid; params must be club GUID, member GUID and token, in that
	 * order, to match KEYS.
	 */
	class GetClubTrainersAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// Type 1 is used here because this reply carries VIP_ID and no RECENT_CLASS_TIME.
				showClassDetails(1);
				clubtrainer_layout.setVisibility(View.GONE);
			} else {
				if (Constant.isDebug)
					CroutonUtil.showCrouton(
							BookPTActivity2.this,
							"未获取到该课程卡的私人教练，没有教练或者服务器问题，请稍后重试!",
							2);
				clubtrainer_layout.setVisibility(View.VISIBLE);
			}
			AndroidTools.cancleProgressDialog(BookPTActivity2.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(BookPTActivity2.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] KEYS = { "clubGuid", "memberGuid", "token" };
			String[] VALUES = { params[0], params[1], params[2] };
			String[] PROPERTYS = { "GUID", "NAME", "AVATAR", "AVATAR_VERSION",
					"VIP_ID", "SERVICE_AVERAGE_SCORE" };
			datas = AndroidTools.getSoapResultLists("GetClubTrainers", KEYS,
					VALUES, PROPERTYS, 2);
			if (datas != null && datas.size() > 0)
				return true;
			else
				return false;
		}
	}

	/**
	 * Loads the trainers of cardGuid through this class's own parser rather than AndroidTools';
	 * empty results show clubtrainer_layout.
	 */
	class GetCardTrainersAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				showClassDetails(0);
				AndroidTools.cancleProgressDialog(BookPTActivity2.this);
				clubtrainer_layout.setVisibility(View.GONE);
			} else {
				if (Constant.isDebug)
					CroutonUtil
							.showCrouton(
									BookPTActivity2.this,
									"未获取到该课程卡的私人教练，没有教练或者服务器问题，请稍后重试!",
									2);
				clubtrainer_layout.setVisibility(View.VISIBLE);
			}
			AndroidTools.cancleProgressDialog(BookPTActivity2.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(BookPTActivity2.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] KEYS = { "cardGuid", "memberGuid", "token" };
			String[] VALUES = { params[0], params[1], params[2] };
			String[] PROPERTYS = { "GUID", "NAME", "UNIQUE_ID", "AVATAR",
					"AVATAR_VERSION", "RECENT_CLASS_TIME" };
			// This reply has no SERVICE_AVERAGE_SCORE, so the adapter sets every rating to 0.
			datas = BookPTActivity2.getSoapResultLists(
					"GetCardTrainers", KEYS, VALUES, PROPERTYS, 2);
			if (datas != null && datas.size() > 0)
				return true;
			else
				return false;
		}
	}
}
