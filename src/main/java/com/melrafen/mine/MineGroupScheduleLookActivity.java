/*
 * Shows the group classes of one day, taken from the intent extra "date", as a list. onResume
 * fills in the member id and token, then starts GetGroupClassAsyncTask, but only when the caller
 * tag is "MineGroupScheduleActivity1". That task calls getSoapResultLists off the UI thread. On
 * the UI thread it then stores the rows in mDataList, and showClassDetails attaches a
 * BookOrderGroupAdapter or shows the empty layout. Item clicks pass the row's CLASS_GUID to a
 * detail screen, and the screen chosen depends on the caller tag. mDataList, mIsOrdered and
 * mIsTokenInvalid are shared between the tasks, the adapter and the click handlers.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MainActivity;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class MineGroupScheduleLookActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	
	private ListView mCourseList;
	private BookOrderGroupAdapter mAdapter;
	/**
	 * Each row maps the server field names from the task's names array to their string values, and
	 * list positions index straight into it.
	 */
	private ArrayList<HashMap<String, String>> mDataList;
	/**
	 * One flag per row in mDataList. It is rebuilt in showClassDetails and set by getView from
	 * ORDER_STATE as rows are drawn.
	 */
	private boolean[] mIsOrdered;
	private String mDate;
	private ImageButton mBtnSign,mBtnAdd;
	/**
	 * The caller tag, read in onResume to decide whether to load, and in onItemClick to pick the
	 * detail screen.
	 */
	private String mActivityFrom;
	private TextView mTvTitle;
	private Intent mIntent;
	/**
	 * Collects the order image of each newly inflated row view, added once per holder.
	 */
	private ArrayList<ImageView> mImageViews = new ArrayList<ImageView>();
	private RelativeLayout mNoCourseLayout,mNoScheduleLayout;
	/**
	 * Written by a background task when the query comes back empty, and read in its onPostExecute
	 * to decide on redirecting for an invalid token.
	 */
	private boolean mIsTokenInvalid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_student_book_course);
		changeSkin(findViewById(R.id.title));
		// The date is kept as given, shown as the title and sent unchanged as the "date" request
		// value.
		mDate = getIntent().getStringExtra("date");
		initWidget();
		
	}
	
	private void initWidget(){
		mCourseList = (ListView) findViewById(R.id.courseList);
		mCourseList.setDividerHeight(15);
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
		// Runs on each resume, so the list is queried again each time the screen comes back to the
		// front.
		Constant.initServerData(getApplicationContext());
		// When checkIfNULL reports either the member id or the token, both are reloaded from the
		// stored preferences, with an empty string if none is stored.
		if(AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN) ){
			Constant.GUID =(String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN =(String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
		mActivityFrom = getIntent().getStringExtra(Constant.ACTIVITY_FROM);
		// Only the "MineGroupScheduleActivity1" caller loads data. It also shows the date as the
		// title and hides the sign button, and the club id is sent as an empty string.
		if(!"BookCoachCalendarActivity".equals(mActivityFrom)){
			if("MineGroupScheduleActivity1".equals(mActivityFrom)){
				mTvTitle.setText(mDate);
				mBtnSign.setVisibility(View.GONE);
				new GetGroupClassAsyncTask().execute(mDate,"", Constant.GUID,Constant.UTOKEN);
			}
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Called from onPostExecute after mDataList has been replaced. A null or empty list shows the
	 * no-course layout instead of an adapter.
	 */
	private void showClassDetails(){
		if(mDataList != null && mDataList.size() > 0){
			// All flags start false with one per row, so a list of 3 rows gives
			// {false,false,false} until getView marks the ordered rows.
			mIsOrdered = new boolean[mDataList.size()];
			for (int i = 0; i < mDataList.size(); i++) {
				mIsOrdered[i] = false;
			}
			mAdapter = new BookOrderGroupAdapter();
			mCourseList.setAdapter(mAdapter);
			mCourseList.setOnItemClickListener(this);
			// The add button is hidden only when there are rows.
			mBtnAdd.setVisibility(View.GONE);
		}else{
			mNoCourseLayout.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 团教课程适配器
	 */
	class BookOrderGroupAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses row views through the holder in the tag, so every field of a reused row must be
		 * set again below, or the previous row's values would stay.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			GroupCourseViewHolder mHolder;
			if(convertView == null){
				mHolder = new GroupCourseViewHolder();
				convertView = LayoutInflater.from(MineGroupScheduleLookActivity.this).inflate(R.layout.book_group_template2, null);
				
				mHolder.tv_start_time = (TextView) convertView.findViewById(R.id.tv_start_time);
				mHolder.tv_end_time = (TextView) convertView.findViewById(R.id.tv_end_time);
				mHolder.tv_detailtime = (TextView) convertView.findViewById(R.id.tv_detailtime);
				mHolder.img_course_type = (ImageView) convertView.findViewById(R.id.img_course_type);
				mHolder.tv_detailclass = (TextView) convertView.findViewById(R.id.tv_detailclass);
				mHolder.tv_detailaddr = (TextView) convertView.findViewById(R.id.tv_detailaddr);
				mHolder.img_course_others = (ImageView) convertView.findViewById(R.id.img_course_others);
				mHolder.tv_course_others = (TextView) convertView.findViewById(R.id.tv_course_others);
				mHolder.layout_order = (RelativeLayout) convertView.findViewById(R.id.layout_order);
				mHolder.tv_course_order = (ImageView) convertView.findViewById(R.id.tv_course_order);
				if(!mImageViews.contains(mHolder.tv_course_order)){
					mImageViews.add(mHolder.tv_course_order);
				}
				// The order image is hidden when the view is inflated and stays hidden on reuse,
				// but its background is still updated.
				mHolder.tv_course_order.setVisibility(View.GONE);
				mHolder.img_course_video = (ImageView) convertView.findViewById(R.id.img_course_video);
				convertView.setTag(mHolder);
			}else{
				mHolder =(GroupCourseViewHolder) convertView.getTag();
			}
			
			HashMap<String, String> mHashMap = mDataList.get(position);
			// The times are expected as a date and a time separated by whitespace. For example
			// "<date> 09:30:00" splits into two parts, and part [1] has 8 characters, so the
			// trailing ":00" is removed and "09:30" is shown. A time such as "9:30" is shown as
			// is.
			String[] beginTime = mHashMap.get("CLASS_BEGINTIME").split("\\s+");
			String[] endTime = mHashMap.get("CLASS_ENDTIME").split("\\s+");
			if(beginTime[1].length() == 8){
				mHolder.tv_start_time.setText(beginTime[1].replaceFirst(":\\d{2}$", ""));
			}else{
				mHolder.tv_start_time.setText(beginTime[1]);
			}
			if(endTime[1].length() == 8){
				mHolder.tv_end_time.setText(endTime[1].replaceFirst(":\\d{2}$", ""));
			}else{
				mHolder.tv_end_time.setText(endTime[1]);
			}
			mHolder.tv_detailtime.setText(mHashMap.get("PLACENAME"));
			String ORDER_STATE = mHashMap.get("ORDER_STATE");
			if("1".equals(mHashMap.get("HAS_VIDEO"))){
				mHolder.img_course_video.setVisibility(View.VISIBLE);
			}else{
				mHolder.img_course_video.setVisibility(View.GONE);
			}
			mHolder.tv_detailclass.setText(mHashMap.get("CLASS_NAME"));
			mHolder.tv_detailaddr.setText(mHashMap.get("CLUB_NAME"));
			// Both counts must parse as integers. A non-numeric value throws here while the row is
			// being drawn.
			int ORDERED_NUM = Integer.valueOf(mHashMap.get("ORDERED_NUM"));
			int LIMIT_NUM = Integer.valueOf(mHashMap.get("LIMIT_NUM"));
			mHolder.tv_course_others.setText("已预约 "+ ORDERED_NUM + "/额定 " + LIMIT_NUM); 
			// A cancelled class (RECYCLE_STATE "1") takes precedence over the counts and replaces
			// the count text with the cancelled label. Otherwise 12/12 gets the full style, and
			// 5/12 gets the open style.
			if("1".equals(mHashMap.get("RECYCLE_STATE"))){
				mHolder.tv_course_others.setText("已取消");
				mHolder.tv_course_others.setBackgroundResource(R.color.course_type_cancel);
				mHolder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_3);
			}else if(ORDERED_NUM >= LIMIT_NUM){
				mHolder.tv_course_others.setBackgroundResource(R.color.course_type_notify);
				mHolder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_2);
			}else if(ORDERED_NUM < LIMIT_NUM){
				mHolder.tv_course_others.setBackgroundResource(R.color.course_type_ok);
				mHolder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_1);
			}
			mHolder.img_course_type.setBackgroundResource(R.drawable.icon_lessons_pt_s);
			
			// Only the exact string "1" counts as ordered, and anything else, null included,
			// clears the flag for this position.
			if("1".equals(ORDER_STATE)){
				mHolder.tv_course_order.setBackgroundResource(R.drawable.btn_book_on);
				mIsOrdered[position] = true;
			}else{
				mHolder.tv_course_order.setBackgroundResource(R.drawable.btn_book_off);
				mIsOrdered[position] = false;
			}
			
			return convertView;
		}
		
	} 
	
	class GroupCourseViewHolder{
		TextView tv_start_time;
		TextView tv_end_time;
		TextView tv_detailtime;
		ImageView img_course_type;
		TextView tv_detailclass;
		TextView tv_detailaddr;
		ImageView img_course_others;
		TextView tv_course_others;
		RelativeLayout layout_order;
		ImageView tv_course_order;
		ImageView img_course_video;
	}
	/**
	 * Loads the group classes of one date. It takes four parameters in this order: date, club id,
	 * member id and token.
	 */
	class GetGroupClassAsyncTask extends AsyncTask<String, Void, Boolean>{

		private ArrayList<HashMap<String, String>> mResultList;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// mDataList is replaced here on the UI thread before a new adapter is set, so the
			// adapter reads the new rows.
			if(result){
				mDataList = mResultList;
				showClassDetails();
				mNoScheduleLayout.setVisibility(View.GONE);
			}else{
				// The message is shown only in debug builds. The no-schedule layout is shown in
				// every case, and the invalid-token helper receives the flag set in
				// doInBackground.
				if(Constant.isDebug){
					CroutonUtil.showCrouton(MineGroupScheduleLookActivity.this, "未获取到最近的预约的课程数据，可能是没有最近课程或连接出现错误，请重试!", 2);
				}
				mNoScheduleLayout.setVisibility(View.VISIBLE);
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineGroupScheduleLookActivity.this);
			}
			// The progress dialog opened in onPreExecute is closed on both the success and the
			// failure path.
			AndroidTools.cancleProgressDialog(MineGroupScheduleLookActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineGroupScheduleLookActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys={"date","clubGuid","memberGuid", "token"};
			// The values line up with keys by index, so the execute arguments must keep this
			// order.
			String[] values={params[0], params[1], params[2],params[3]};
			String[] names={"CLASS_GUID", "CLASS_NAME", "CLASS_BEGINTIME", "CLASS_ENDTIME"
					, "CLUB_NAME", "CLUB_GUID" , "PLACENAME" , "LIMIT_NUM" , "ORDERED_NUM","RECYCLE_STATE","HAS_VIDEO","ORDER_STATE"};
			// Runs off the UI thread; the result is kept in the task until onPostExecute.
			mResultList = getSoapResultLists("GetGroupClassOfDate", keys, values, names);
			if(mResultList != null && mResultList.size() > 0){
				return true;
			}else{
				// An empty result triggers a second request to tell an invalid token apart from an
				// empty day.
				mIsTokenInvalid = AndroidTools.checkIsTokenValid("GetGroupClassOfDate", keys, values, 2);
				return false;
			}
		}
		
	}
	
	@SuppressWarnings("unused")
	class GetTrainerPrivateClassAsyncTask extends AsyncTask<String, Void, Boolean>{

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				showClassDetails();
				mNoScheduleLayout.setVisibility(View.GONE);
			}else{
				if(Constant.isDebug){
					CroutonUtil.showCrouton(MineGroupScheduleLookActivity.this, "未获取到最近的教练的课程数据，可能是没有最近课程或连接出现错误，请重试!", 2);
				}
				mNoScheduleLayout.setVisibility(View.VISIBLE);
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineGroupScheduleLookActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineGroupScheduleLookActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineGroupScheduleLookActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys={"date","trainerGuid", "token"};
			String[] values={params[0], params[1], params[2]};
			String[] names={"GUID","NAME", "START_TIME", "END_TIME", "CLUB", "CLUB_LOGO" , "LIMIT_NUM" , "ORDERED_NUM" ,"LOCKED_NUM", "RECYCLE_STATE"};
			mDataList = AndroidTools.getSoapResultLists("GetTrainerPrivateClass", keys, values, names, 2);
			if(mDataList != null && mDataList.size() > 0){
				return true;
			}else{
				mIsTokenInvalid = AndroidTools.checkIsTokenValid("GetTrainerPrivateClass", keys, values, 2);
				return false;
			}
		}
		
	}
	@Override
	public void onClick(View v) {
		// The add button opens the add-schedule screen for the same date and closes this one. The
		// sign button opens the main screen and keeps this one on the back stack.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_add:
			mIntent = new Intent(this, MineCoachAddSchuleActivity.class);
			mIntent.putExtra("date", mDate);
			startActivity(mIntent);
			finish();
			break;
		case R.id.btn_sign:
			mIntent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The coach schedule caller gets the coach course detail with the cancelled state and this
		// screen closes. Every other caller gets the group course detail for the stored member id,
		// with this screen kept.
		if("MineCoachScheduleActivity".equals(mActivityFrom)){
			mIntent = new Intent(this, MineCoachCourseDetailActivity.class);
			mIntent.putExtra("classGuid", mDataList.get(position).get("CLASS_GUID"));
			mIntent.putExtra("RECYCLE_STATE", mDataList.get(position).get("RECYCLE_STATE"));
			startActivity(mIntent);
			finish();
		}else{
			mIntent = new Intent(this, CoachGroupCourseDetailActivity.class);
			mIntent.putExtra("classGuid", mDataList.get(position).get("CLASS_GUID"));
			mIntent.putExtra("memberGuid", Constant.GUID);
			mIntent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_G);
			startActivity(mIntent);
		}
	}
	
	/**
	 * 综合信息获取
	 */
	public static ArrayList<HashMap<String, String>> getSoapResultLists(String method,
			String[] keysArry, String[] valuesArray,String[] dataArry) {
		// The empty list is returned when the request yields null, so callers need to check only
		// for size, never for null.
		ArrayList<HashMap<String, String>> mArrayList = new ArrayList<HashMap<String, String>>();
		SoapObject mSoapObject = ServerRequestApi.doSoapRequest(method, keysArry, valuesArray);
		if(mSoapObject == null){
			return mArrayList;
		}
		try {
			// Rows are read from RETURN, then CLASSLIST, with one child object per class. Each
			// requested name is read from that child and converted to a string.
			if (mSoapObject.getProperty(0) != null) {
				SoapObject classList = (SoapObject) ((SoapObject) mSoapObject
						.getProperty("RETURN")).getProperty("CLASSLIST");
				HashMap<String, String> map;
				for (int j = 0; j < classList.getPropertyCount(); j++) {
					SoapObject courseList = (SoapObject) classList.getProperty(j);
					map = new HashMap<String, String>();
					for (int i = 0; i < dataArry.length; i++) {
						map.put(dataArry[i], courseList.getProperty(dataArry[i])
								.toString());
					}
					mArrayList.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mArrayList;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
