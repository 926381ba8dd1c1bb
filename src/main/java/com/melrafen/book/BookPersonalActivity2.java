/*
 * Shows a trainer's private classes for one chosen day. A horizontal strip offers the next 60
 * dates, and picking a date fetches that day's classes through a remote GetPrivateClass call and
 * lists them. onCreate reads the trainer from the intent, builds the dates in initDatas, then
 * wires the views in findViews. onResume and every date tap start GetAllPrivateClassAsyncTask: its
 * background step fills mCourseDatas, and its UI step either builds the list in showClassDetails
 * or shows the card layout instead. The selected date is kept in mBookdate and timeTmp, which the
 * tap handler, the task and the adapter share.
 */
package com.melrafen.book;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.horizontallistview.HorizontalListView;
import com.melrafen.horizontallistview.HorizontalListViewAdapter;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class BookPersonalActivity2 extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener{
	private ListView mBookPrivateList;
	private Intent mIntent;
	private int mOrderType;
	private String mClubGuId;
	private String mTrainerGuid;
	private String mTrainerName;
	private RelativeLayout mCourseCardLayout;
	/**
	 * Rows from GetPrivateClass, one map per class, keyed by the names in the properties array. It
	 * is written on the background thread and read in onPostExecute.
	 */
	private ArrayList<HashMap<String, String>> mCourseDatas;
	/**
	 * One map per day for the next 60 days, keyed date_xingqi, date_day, date_detail and date_all.
	 * Index 0 is today.
	 */
	private ArrayList<HashMap<String, String>> mTimeDatas;
	private BookPersonalAdapter2 mCourseAdapter;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Calendar mCal;
	private boolean[] mIsOrdered;
	private String mBookdate;
	private HorizontalListView mHorizonListView;
	private HorizontalListViewAdapter mDateAdapter;
	/**
	 * Date sent with each class request; it always equals mBookdate, which goes to the adapter
	 * instead.
	 */
	private String timeTmp;
	/**
	 * Filled by the token check after an empty result and handed to
	 * AndroidTools.tokenInvaidToOtherAct in onPostExecute.
	 */
	private boolean mIsTokenInvalid=false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_pt2);
		//顶部标题部分换肤
		changeSkin(findViewById(R.id.title));
		mTrainerGuid = getIntent().getStringExtra("trainerGuid");
		mTrainerName = getIntent().getStringExtra("trainerName");
		// initDatas must run first, because findViews gives mTimeDatas to the date adapter and
		// reads its first entry.
		initDatas();
		findViews();

	}

	public  void findViews(){
		mHorizonListView = (HorizontalListView)findViewById(R.id.horizon_listview);
		mBookPrivateList = (ListView)findViewById(R.id.bookPrivateList);
		mDateAdapter = new HorizontalListViewAdapter(mTimeDatas,this);
		
		mHorizonListView.setAdapter(mDateAdapter);

		//根据用户点击的日期，发出网络请求，让服务器返回对应的课程信息并显示
		mHorizonListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Marks the tapped date and redraws the strip so the highlight moves.
				mDateAdapter.setSelectIndex(position);
				mDateAdapter.notifyDataSetChanged();
				mBookdate = mTimeDatas.get(position).get("date_all");
				timeTmp = mTimeDatas.get(position).get("date_all");
				// Argument order must match nameSpaceMethod in doInBackground: trainer, date,
				// member GUID, token.
				new GetAllPrivateClassAsyncTask().execute(new String[]
					{
						mTrainerGuid,
						timeTmp,

						Constant.GUID,
						Constant.UTOKEN
					});

			}});
		mDateAdapter.setSelectIndex(0);
		

		
		mBookPrivateList.setOnItemClickListener(this);
		// Both start at today, so the first request from onResume, which runs after onCreate, has
		// a date.
		mBookdate = mTimeDatas.get(0).get("date_all");
		timeTmp = mTimeDatas.get(0).get("date_all");

			findViewById(R.id.btn_query).setOnClickListener(this);
			findViewById(R.id.btn_back).setOnClickListener(this);

		mCourseCardLayout=(RelativeLayout)findViewById(R.id.coursecard_layout);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();

		//友盟统计
		MobclickAgent.onResume(this);

		// Runs before the task's arguments are built, since they read Constant.GUID and
		// Constant.UTOKEN.
		Constant.initServerData(this);

		// Reloads on every resume, including the first, for the date currently selected.
		new GetAllPrivateClassAsyncTask().execute(new String[]
			{
				mTrainerGuid,
				timeTmp,

				Constant.GUID,
				Constant.UTOKEN
			});

		}
		@Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
		
	
	private void initDatas() {
		if(mTimeDatas == null){
			mTimeDatas = new ArrayList<HashMap<String,String>>();
		}
		for(int i = 0; i < 60; i++){//每次只显示60天的日期信息
			HashMap<String, String> data = new HashMap<String, String>();
			// A fresh calendar is taken on each pass, so offsets count from now and don't add up;
			// pass 3 lands three days ahead.
			mCal = Calendar.getInstance();
			mCal.add(Calendar.DAY_OF_YEAR, i);
			long date=mCal.getTimeInMillis();
			Date d=new Date(date);
			String time=mDateFormat.format(d);
			data.put("date_xingqi", Constant.getCurrentWeekOfMonth(mDateFormat.format(d)));
			// A yyyy-MM-dd string splits into year, month and day, so date_day gets the two-digit
			// day and date_detail gets year-month.
			String day=time.split("-")[2];
			data.put("date_day", day);
			data.put("date_detail", time.split("-")[0] + "-" + time.split("-")[1]);
			data.put("date_all", time);
			mTimeDatas.add(data);
		}
	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){

		case R.id.btn_back:
			finish();
			break;

		case R.id.btn_query:
			mIntent = new Intent(BookPersonalActivity2.this,BookCoachCalendarActivity1.class);
			if(Constant.isDebug){
				CroutonUtil.showCrouton(this, "go to choose courses",1);
			}
			
			// Passes the trainer on so the next screen opens the same trainer's calendar.
			mIntent.putExtra(Constant.ACTIVITY_FROM, "BookPTActivity");
			mIntent.putExtra("trainerGuid", mTrainerGuid);
			BookPersonalActivity2.this.startActivity(mIntent);			
			break;

		}
	}

	void showClassDetails() {

		if(mCourseDatas != null && mCourseDatas.size() > 0 ){	
			mIsOrdered = new boolean[mCourseDatas.size()];
			for (int i = 0; i < mCourseDatas.size(); i++) {

				mIsOrdered[i] = false;
			}

		}
		mOrderType = 0;
		// A new adapter is built on each load, carrying the chosen date and trainer for its rows.
		mCourseAdapter = new BookPersonalAdapter2(mCourseDatas,mBookdate,
				mTrainerGuid,this,mOrderType,mClubGuId,mTrainerName);

		mBookPrivateList.setAdapter(mCourseAdapter);
		// Lets focusable views inside each row take focus and handle their own clicks.
		mBookPrivateList.setItemsCanFocus (true);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class GetAllPrivateClassAsyncTask extends AsyncTask<String, Void, Boolean>{

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// True only when at least one class came back, so an empty day falls into the else
			// branch just like a failed call.
			if (result) {
				showClassDetails();
				mCourseCardLayout.setVisibility(View.GONE);
				mBookPrivateList.setVisibility(View.VISIBLE);
			} else {
				if (Constant.isDebug) {
					CroutonUtil.showCrouton(BookPersonalActivity2.this,
							"未获取到最近的预约的课程数据，可能是没有最近课程或连接出现错误，请重试!",2);
				}
				mCourseCardLayout.setVisibility(View.VISIBLE);
				mBookPrivateList.setVisibility(View.GONE);
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid,BookPersonalActivity2.this);
			}
			// Closes the dialog from onPreExecute on both outcomes.
			AndroidTools.cancleProgressDialog (BookPersonalActivity2.this);
		}



		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(BookPersonalActivity2.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String[] nameSpaceMethod = 
				{
					"trainerGuid",
					"date",
					"memberGuid",
					"token"
				};
			String[] nameSpaceMethodValue =
				{
					params[0],
					params[1],
					params[2],
					params[3]
				};

			// Columns taken from each returned row; they become the keys of each map in
			// mCourseDatas.
			String[] properties =
				{
					"GUID",
					"NAME",//课程名字
					"START_TIME",//开始时间
					"END_TIME",
					"CLUB_NAME",//健身房的名字
					"CLUB_LOGO",
					"LIMIT_NUM",
					"ORDERED_NUM",//已经被订阅的数目
					"ORDER_STATE",
					"RECYCLE_STATE"

				};
			
			mCourseDatas = AndroidTools.getSoapResultLists("GetPrivateClass", nameSpaceMethod, 
					nameSpaceMethodValue, properties, 2);
			
			if(mCourseDatas != null && mCourseDatas.size() > 0){
				return true;
			}else{
				// A second call with the same arguments is made only after an empty or missing
				// result. Its answer is what onPostExecute passes to tokenInvaidToOtherAct.
				mIsTokenInvalid=AndroidTools.checkIsTokenValid("GetPrivateClass", nameSpaceMethod, 
						nameSpaceMethodValue, 0);
				return false;
			}


		}

	}


}
