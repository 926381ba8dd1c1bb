/*
 * Fetches the dates that have bookable classes from a SOAP service, marks them on month calendars
 * paged in a ViewPager, and opens the next screen for a tapped date. onResume picks the
 * private-trainer or group-class request from the ACTIVITY_FROM extra. The background task fills
 * datas, and onPostExecute then calls showClassDetails, which parses the dates and builds the
 * pages. Calendars are created three months at a time, with count tracking the next month offset.
 * More months are appended whenever the last page is selected. currentCalendar is the one page
 * that carries the date-click listener, and the listener moves to each newly selected page.
 */
package com.melrafen.book;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MainActivity;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.base.EggCalendar;
import com.melrafen.base.ViewPagerAdapter;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.mine.MineCourseDetailActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * 显示日历 预约用户课程
 * 
 */
public class BookCoachCalendarActivity extends BaseActivity implements
		EggCalendar.EggCalendarClickedListener, View.OnClickListener {
	private ViewPagerAdapter adapter;
	private Intent intent;
	private ViewPager viewPager;
	private EggCalendar currentCalendar;
	private TextView tv_date;
	private Date date;
	/**
	 * Holds the parsed dates that every calendar page receives for marking.
	 */
	private ArrayList<Date> markDates = new ArrayList<Date>(); // 存放有课的日期
	/**
	 * Holds the raw date strings from the response, including any that failed to parse.
	 */
	private ArrayList<String> markDays = new ArrayList<String>(); // 存放有课的日期
	private ArrayList<EggCalendar> eggCalendars = new ArrayList<EggCalendar>();
	/**
	 * Month offset, counted from the current month, of the next calendar initViews will create. It
	 * grows by 3 on each call.
	 */
	private int count = 0;
	DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	String trainerGuid,placeGuid,activity_from,course_type,clubGuId;//数据由启动本活动的Intent传递过来
	ArrayList<HashMap<String, String>> datas;
	ImageButton btn_back,btn_today;
	/**
	 * Written by a background task when its request returns no dates, then read in onPostExecute.
	 */
	boolean isTokenInvalid=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);
		changeSkin(findViewById(R.id.title));
		placeGuid = this.getIntent().getStringExtra("placeGuid");
		activity_from=this.getIntent().getStringExtra(Constant.ACTIVITY_FROM);
		course_type=getIntent().getStringExtra(Constant.COURSE_TYPE);//课程类型
		trainerGuid = this.getIntent().getStringExtra("trainerGuid");
		clubGuId=getIntent().getStringExtra("clubGuId");
		findViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
        MobclickAgent.onResume(this);
//        重新初始化接口数据，登录信息为空时从SharedPreferences中读取
        Constant.initServerData(getApplicationContext());
        if(AndroidTools.checkIfNULL(Constant.GUID)||AndroidTools.checkIfNULL(Constant.UTOKEN)){
        	Constant.GUID=(String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP,"");
			Constant.UTOKEN=(String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP,"");
        }
        //如果是小团课，则获取"场地"活动传来的参数
        if("BookGroupPlaceActivity".equals(activity_from)){
			new GetAllGroupClassDateAsyncTask().execute(new String[]{placeGuid,Constant.GUID,Constant.UTOKEN});
        }
		//如果是私教，则获取教练活动传来的参数
        else if("BookPTActivity".equals(activity_from)){
			new GetAllPrivateClassDateAsyncTask().execute(new String[]{trainerGuid,Constant.GUID,Constant.UTOKEN});
        }
    }
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * show all the class time to book
	 * */
	void showClassDetails() {
		// A date that fails to parse is logged and left out of markDates, but its string is still
		// added to markDays.
		markDates.clear();
		markDays.clear();
		for (int i = 0; i < datas.size(); i++) {
			try {
				markDates.add(df.parse(datas.get(i).get("CLASS_DATE")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			markDays.add(datas.get(i).get("CLASS_DATE"));
			System.out.println(datas.get(i).get("CLASS_DATE"));
		}
		initViews();
		// The first initViews call creates month offset 0 at index 0, so the starting page is the
		// current month.
		currentCalendar = eggCalendars.get(0);
		currentCalendar.setmEggCalendarClickedListener(this);
		viewPager.setOnPageChangeListener(pageChangeListener);
		adapter = new ViewPagerAdapter(eggCalendars);
		viewPager.setAdapter(adapter);
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		public void onPageSelected(int position) { // 页面选中
			updateTitle(position);
			// Selecting the last page appends three more months. For example, with 3 pages,
			// selecting position 2 adds offsets 3 to 5 and gives 6 pages, so paging forward never
			// runs out.
			if (position == viewPager.getAdapter().getCount() - 1) {
				initViews();
				adapter.setViews(eggCalendars);
				adapter.notifyDataSetChanged();
			}
			// The listener moves from the old page to the newly selected one, so only the visible
			// month reports taps.
			EggCalendar.EggCalendarClickedListener clickedListener = currentCalendar
					.getmEggCalendarClickedListener();
			currentCalendar = eggCalendars.get(position);
			currentCalendar.setmEggCalendarClickedListener(clickedListener);
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) { // 页面滑动

		}

		public void onPageScrollStateChanged(int arg0) { // viewPager状态改否,0:空闲，1:滑动，2:滑动后静止

		}
	};

	private void initViews() {
		int start = count;
		// With count 0 this builds offsets 0, 1 and 2; the next call builds 3, 4 and 5.
		// updateTitle relies on a page's position being equal to its month offset.
		for (int i = start; i < start + 3; i++) {
			EggCalendar ec = new EggCalendar(this);
			ec.setMark_dates(markDates);
			ec.setMonth(i);
			eggCalendars.add(ec);
		}
		count = count + 3;
	}

	private void findViews() {
		btn_today = (ImageButton) findViewById(R.id.btn_today);
		btn_today.setOnClickListener(this);
		tv_date = (TextView) findViewById(R.id.tv_date);
		updateTitle(0);
		btn_back=(ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void updateTitle(int num) {
		// Adds num months to today and cuts the year and month out of the yyyy-MM-dd text:
		// characters 0 to 3 are the year and characters 5 to 6 are the two-digit month.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, num);
		Date date = calendar.getTime();
		String time = df.format(date);
		String year = time.substring(0, 4);
		String month = time.substring(5, 7);
		setTitle(year+"年"+month+"月");
		tv_date.setText(year+"年"+month+"月");
		
	}

	@Override
	public void onclick() { // 点击日期的回调函数
		// downDate is the day tapped on the current page, formatted as yyyy-MM-dd. The trainer
		// path passes trainerGuid, the group path passes placeGuid and clubGuId, and any other
		// origin opens the course detail with the course type.
		date = currentCalendar.downDate;
		String day=df.format(date);
		if("BookPTActivity".equals(activity_from)){
			intent = new Intent(this, BookOrderCourseActivity.class);
			intent.putExtra("trainerGuid", trainerGuid);
			intent.putExtra("date", day);
		}
		else if("BookGroupPlaceActivity".equals(activity_from)){
			intent = new Intent(this, BookOrderCourseActivity.class);
			intent.putExtra("placeGuid", placeGuid);
			intent.putExtra("clubGuId", clubGuId);
			intent.putExtra("date", day);
		}
		else{
			intent = new Intent(this, MineCourseDetailActivity.class);
			intent.putExtra("date", day);
			intent.putExtra(Constant.ACTIVITY_FROM, "BookCoachCalendarActivity");
			intent.putExtra("placeGuid", placeGuid);
			intent.putExtra(Constant.COURSE_TYPE, course_type);
		}
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// Goes to MainActivity and finishes this screen so it is not left behind on the back
		// stack.
		case R.id.btn_today:
			intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}
	/**
	 * Sends the SOAP request and flattens the first child of the response: each of its properties
	 * becomes a one-entry map keyed by properties. For example, three dates give three maps, each
	 * keyed CLASS_DATE. The result is never null. A null response gives an empty list, and an
	 * exception gives whatever was built before it.
	 */
	public static ArrayList<HashMap<String,String>> getSoapResultLists(String methodName,String[] keys,String[] values,String properties){
		ArrayList<HashMap<String,String>> result=new ArrayList<HashMap<String,String>>();
		SoapObject detail=ServerRequestApi.doSoapRequest(methodName, keys, values);
		if(detail!=null){
			 try{
				 SoapObject soapChilds1=(SoapObject)detail.getProperty(0);
				 for(int k=0;k<soapChilds1.getPropertyCount();k++){
					 HashMap<String, String> map=new HashMap<String, String>();
					 map.put(properties, soapChilds1.getProperty(k).toString());
					 result.add(map);
				 }
			 }catch(Exception e){
				 e.printStackTrace();
			 }
		}
		return result;
	}
	/**
	 * 获取教练所安排的课程时间
	 * */
	class GetAllPrivateClassDateAsyncTask extends AsyncTask<String, Void, Boolean>{
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On failure the calendar is still built, with no marked days, so the months can still
			// be paged. The message and the token handling follow.
			if(result){
				showClassDetails();
			}
			else{
				CroutonUtil.showCrouton(BookCoachCalendarActivity.this, "未获取到我的私人教练的日期，请稍后重试!", 1);
				showClassDetails();
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,BookCoachCalendarActivity.this);
			}
			AndroidTools.cancleProgressDialog(BookCoachCalendarActivity.this);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(BookCoachCalendarActivity.this);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			// Keys and values pair up by index. The params order from onResume is trainerGuid,
			// then member GUID, then token.
			String[] keys={"trainerGuid","memberGuid","token"};
			String[] values={params[0],params[1],params[2]};
			String properties="CLASS_DATE";
			datas=getSoapResultLists("GetAllPrivateClassDate",keys,values,properties);
			if(datas!=null&&datas.size()>0){
				return true;
			}
			else{
				// The token check runs only when no dates came back. Its result is handed to
				// tokenInvaidToOtherAct in onPostExecute.
				isTokenInvalid=AndroidTools.checkIsTokenValid("GetAllPrivateClassDate", keys, values, 0);
				return false;
			}
		}
	}
	/**
	 * 根据场馆获取的小团课程时间
	 * */
	class GetAllGroupClassDateAsyncTask extends AsyncTask<String, Void, Boolean>{
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Same flow as the private-class task: a failure still builds an unmarked calendar
			// before showing the message.
			if(result){
				showClassDetails();
			}
			else{
				CroutonUtil.showCrouton(BookCoachCalendarActivity.this, "未获取到该俱乐部的该场地下的课程日期，请稍后重试!", 1);
				showClassDetails();
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,BookCoachCalendarActivity.this);
			}
			AndroidTools.cancleProgressDialog(BookCoachCalendarActivity.this);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(BookCoachCalendarActivity.this);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			// Same request shape as the private task, but keyed by placeGuid and sent to
			// GetAllGroupClassDate.
			String[] keys={"placeGuid","memberGuid","token"};
			String[] values={params[0],params[1],params[2]};
			String properties="CLASS_DATE";
			datas=getSoapResultLists("GetAllGroupClassDate",keys,values,properties);
			if(datas!=null&&datas.size()>0){
				return true;
			}
			else {
				isTokenInvalid=AndroidTools.checkIsTokenValid("GetAllGroupClassDate", keys, values, 0);
				return false;
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
