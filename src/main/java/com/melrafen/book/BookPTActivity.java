/*
 * Shows a list of personal trainers whose source is chosen by the ACTIVITY_FROM intent extra: the
 * member's own trainers (for viewing or for booking), a club's trainers, or a course card's
 * trainers. onCreate sets the title and button visibility, then starts one of three AsyncTasks.
 * Each task runs a SOAP request off the main thread and stores the rows in mDatas. Back on the
 * main thread it either binds the list through showClassDetails or shows an empty-state layout and
 * passes the token flag to AndroidTools. Item clicks and the add button use the same origin string
 * to pick the next screen, and onDestroy cancels whichever tasks were created.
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
import com.melrafen.http.ServerRequestApi;
import com.melrafen.mine.ClubDetailActivity;
import com.melrafen.mine.MineCoachAccountActivity;
import com.melrafen.mine.MineSubjectBindActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class BookPTActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageButton mBtnAdd;
	private ImageButton mBtnHome;
	private TextView mTvTitle;
	private GetMyTrainersAsyncTask mMyTrainerTask;
	/**
	 * Rows from the last finished request, one map per trainer keyed by the requested property
	 * names. It is written on a background thread and read on the main thread, and list positions
	 * in onItemClick index directly into it.
	 */
	private ArrayList<HashMap<String, String>> mDatas;
	private ListView mBookPtList;
	private Intent mIntent;
	/**
	 * Set in doInBackground only when no rows came back, and read in onPostExecute; all three
	 * tasks share this one flag.
	 */
	private boolean isTokenInvalid = false;
	/**
	 * Origin of the launch; it decides the title, which task runs and where clicks lead. An origin
	 * matching none of the four branches starts no task, so the list never gets an adapter.
	 */
	private String mActivityFrom;
	private RelativeLayout mCourseCardLayout;
	private RelativeLayout mClubTrainerLayout;
	private GetClubTrainersAsyncTask mClubTrainerTask;
	private String mClubGuid;
	private GetCardTrainersAsyncTask mCardTrainerTask;
	private String mCardGuid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_pt);
		changeSkin(findViewById(R.id.title));
		// The two GUID extras are only used by the club and course-card branches respectively; the
		// other branches leave them unread.
		mActivityFrom = getIntent().getStringExtra(Constant.ACTIVITY_FROM);
		mClubGuid = getIntent().getStringExtra("clubGuid");
		mCardGuid = getIntent().getStringExtra("cardGuid");
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mCourseCardLayout = (RelativeLayout) findViewById(R.id.coursecard_layout);
		mClubTrainerLayout = (RelativeLayout) findViewById(R.id.clubtrainer_layout);
		mBtnAdd = (ImageButton) findViewById(R.id.btn_add);
		mBtnHome = (ImageButton) findViewById(R.id.btn_home);
		mBtnAdd.setOnClickListener(this);
		mBtnHome.setOnClickListener(this);

        
		if (Constant.ACTIVITY_MINEACTIVITY.equals(mActivityFrom)) {
			mTvTitle.setText("我的私人教练");
			mMyTrainerTask = new GetMyTrainersAsyncTask();
			mMyTrainerTask.executeOnExecutor(
		    		AsyncTask.THREAD_POOL_EXECUTOR, Constant.GUID,Constant.UTOKEN);
			
		} else if (Constant.ACTIVITY_BOOKPTACTIVITY.equals(mActivityFrom)) {
			mTvTitle.setText("选择私人教练");
			mMyTrainerTask = new GetMyTrainersAsyncTask();
			mMyTrainerTask.executeOnExecutor(
		    		AsyncTask.THREAD_POOL_EXECUTOR, Constant.GUID,Constant.UTOKEN);
		} else if ("ClubDetailActivity".equals(mActivityFrom)) {
			mTvTitle.setText("在职教练");
			mBtnAdd.setVisibility(View.GONE);
			mClubTrainerTask = new GetClubTrainersAsyncTask();
			mClubTrainerTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, mClubGuid,Constant.GUID,Constant.UTOKEN);
			
		} else if ("CourseCardDetailActivity".equals(mActivityFrom)) {
			mTvTitle.setText("可选私人教练");
			mBtnHome.setVisibility(View.VISIBLE);
			mBtnAdd.setVisibility(View.GONE);
			mCardTrainerTask = new GetCardTrainersAsyncTask();
			mCardTrainerTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, mCardGuid,Constant.GUID,Constant.UTOKEN);
		}
		
		// The list view is looked up after the task starts, which still works because
		// onPostExecute runs on the main thread only after onCreate has returned.
		mBookPtList = (ListView) findViewById(R.id.bookPtList);
		findViewById(R.id.btn_back).setOnClickListener(this);

	}
	/**
	 * The type is handed to BookPTAdapter: 0 for own and card trainers, 1 for club trainers. The
	 * adapter is built over mDatas as it stands at this call.
	 */
	private void showClassDetails(int type) {
		
	    BookPTAdapter adapter = new BookPTAdapter(this,mDatas,type);
	    mBookPtList.setAdapter(adapter);
	    mBookPtList.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes mDatas, so the adapter must be backed by that same list. The booking
		// origin passes the trainer name, GUID and the P course type to the booking screen; the
		// other three origins open the trainer account screen with only the GUID as "trainerId".
		if(Constant.ACTIVITY_BOOKPTACTIVITY.equals(mActivityFrom)){
			HashMap<String, String> data = mDatas.get(position);
			mIntent = new Intent(BookPTActivity.this,BookPersonalActivity2.class);
			mIntent.putExtra(Constant.COURSE_TYPE,Constant.COURSE_TYPE_P);
			mIntent.putExtra("trainerName", data.get("NAME"));
			mIntent.putExtra("trainerGuid", data.get("GUID"));
			startActivity(mIntent);
		}else if(Constant.ACTIVITY_MINEACTIVITY.equals(mActivityFrom)){
			mIntent = new Intent(BookPTActivity.this,MineCoachAccountActivity.class);
			mIntent.putExtra("trainerId", mDatas.get(position).get("GUID"));
			startActivity(mIntent);
		}else if("ClubDetailActivity".equals(mActivityFrom)){
			mIntent = new Intent(BookPTActivity.this,MineCoachAccountActivity.class);
			mIntent.putExtra("trainerId", mDatas.get(position).get("GUID"));
			startActivity(mIntent);
		}else if("CourseCardDetailActivity".equals(mActivityFrom)){
			mIntent = new Intent(BookPTActivity.this,MineCoachAccountActivity.class);
			mIntent.putExtra("trainerId", mDatas.get(position).get("GUID"));
			startActivity(mIntent);
		}
        
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_add:
			// This compares against the literal "MineActivity" rather than the constant used in
			// onCreate; any origin matching neither branch makes the button do nothing.
			if (Constant.ACTIVITY_BOOKPTACTIVITY.equals(mActivityFrom)||"MineActivity".equals(mActivityFrom)) {
				mIntent = new Intent(BookPTActivity.this,MineSubjectBindActivity.class);
				startActivity(mIntent);
			}else if("ClubDetailActivity".equals(mActivityFrom)){
				mIntent = new Intent(BookPTActivity.this,ClubDetailActivity.class);
				mIntent.putExtra("clubGuId", mClubGuid);
				startActivity(mIntent);
			}
			break;
		case R.id.btn_home:
			// There is no break after finish(), so control falls into default, which only breaks.
			mIntent = new Intent(BookPTActivity.this,MainActivity.class);
			startActivity(mIntent);
			finish();
		default:
			break;
		}
	}
	
	/**
	 * params[0] is the member GUID and params[1] the token. A progress dialog is shown before the
	 * request and cancelled in both outcomes.
	 */
	class GetMyTrainersAsyncTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// true only when at least one row was parsed; an empty reply and a failed request both
			// arrive here as false.
			if(result){
				showClassDetails(0);
				mCourseCardLayout.setVisibility(View.GONE);
			}else{
				if(Constant.isDebug){
					CroutonUtil.showCrouton(BookPTActivity.this, "未获取到我的私人教练，没有教练或者服务器问题，请稍后重试!", 2);
				}
				mCourseCardLayout.setVisibility(View.VISIBLE);
				// Receives the flag computed in doInBackground, so it reflects this request's
				// token check.
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,BookPTActivity.this);
			}
			AndroidTools.cancleProgressDialog(BookPTActivity.this);
			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(BookPTActivity.this);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			String keys[] = {"memberGuid","token"};
			String values[] = {params[0],params[1]};
			String properties[] = {"GUID","NAME","UNIQUE_ID","AVATAR","AVATAR_VERSION","RECENT_CLASS_TIME","SERVICE_AVERAGE_SCORE"};
			mDatas = AndroidTools.getSoapResultLists("GetMyTrainers",keys,values,properties,2);
			if (mDatas != null && mDatas.size() > 0) return true;
			// The token check is made only after an empty result, with the same method name, keys
			// and values as the list request.
			isTokenInvalid = AndroidTools.checkIsTokenValid("GetMyTrainers",keys,values,2);
			return false;
		}
	}
	/**
	 * params are club GUID, member GUID and token, in that order. On success it binds with adapter
	 * type 1 and hides the club empty-state layout.
	 */
	class GetClubTrainersAsyncTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				showClassDetails(1);
				mClubTrainerLayout.setVisibility(View.GONE);
			}else{
				if(Constant.isDebug){
					CroutonUtil.showCrouton(BookPTActivity.this, "未获取到该俱乐部的在职教练，没有教练或者服务器问题，请稍后重试!", 2);
				}
				mClubTrainerLayout.setVisibility(View.VISIBLE);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,BookPTActivity.this);
			}
			AndroidTools.cancleProgressDialog(BookPTActivity.this);
			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(BookPTActivity.this);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			String keys[] = {"clubGuid","memberGuid","token"};
			String values[] = {params[0],params[1],params[2]};
			String properties[] = {"GUID","NAME","AVATAR","AVATAR_VERSION","VIP_ID","SERVICE_AVERAGE_SCORE"};
			mDatas = AndroidTools.getSoapResultLists("GetClubTrainers",keys,values,properties,2);
			if (mDatas != null && mDatas.size() > 0) return true;
			isTokenInvalid = AndroidTools.checkIsTokenValid("GetClubTrainers",keys,values,2);
			return false;
		}
	}
	/**
	 * params are card GUID, member GUID and token. Unlike the other two tasks, it parses through
	 * this class's own getSoapResultLists.
	 */
	class GetCardTrainersAsyncTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				showClassDetails(0);
				AndroidTools.cancleProgressDialog(BookPTActivity.this);
				mClubTrainerLayout.setVisibility(View.GONE);
			}else{
				if(Constant.isDebug){
					CroutonUtil.showCrouton(BookPTActivity.this, "未获取到该课程卡的私人教练，没有教练或者服务器问题，请稍后重试!", 2);
				}
				// This task toggles the club empty-state layout, not the course-card one used by
				// the own-trainers task.
				mClubTrainerLayout.setVisibility(View.VISIBLE);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,BookPTActivity.this);
			}
			AndroidTools.cancleProgressDialog(BookPTActivity.this);
			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(BookPTActivity.this);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			String keys[] = {"cardGuid","memberGuid","token"};
			String values[] = {params[0],params[1],params[2]};
			String properties[] = {"GUID","NAME","UNIQUE_ID","AVATAR","AVATAR_VERSION","RECENT_CLASS_TIME"};
			mDatas = getSoapResultLists("GetCardTrainers",keys,values,properties,2);
			if (mDatas != null && mDatas.size() > 0) return true;
			isTokenInvalid = AndroidTools.checkIsTokenValid("GetCardTrainers",keys,values,2);
			return false;
		}
	}
	/**
	 * Always returns a list, never null: it is empty when the request yields nothing, and partial
	 * if parsing throws after some records were added. With layer 2 and a first property holding
	 * three record children, the result has three maps, each with exactly properties.length keys.
	 */
	public static ArrayList<HashMap<String, String>> getSoapResultLists(String methodName, String[] keys, String[] values,
			String[] properties,int layer) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

		final SoapObject detail = ServerRequestApi.doSoapRequest(methodName, keys, values);
		// An empty list makes the callers' size() > 0 check fail, so they go on to the token
		// check.
		if (detail == null) return result;
		// A requested property that is missing or nil on a record is stored as an empty string,
		// and the remaining records are still parsed.
		try {
			// A failed cast here, or on a child below, is caught by the outer catch, which keeps
			// the rows already added.
			SoapObject soapChildren = (SoapObject) detail.getProperty(0);

			for (int k = 0; k < soapChildren.getPropertyCount(); k++) {
				// layer 1: the first child holds the properties itself; otherwise each of its children is a record
				SoapObject sopSoapObject = null;
				if (layer == 1) {
					sopSoapObject = soapChildren;
				} else {
					sopSoapObject = (SoapObject) soapChildren.getProperty(k);
				}

				HashMap<String, String> map = new HashMap<String, String>();
				for (int j = 0; j < properties.length; j++) {
					String property = properties[j];
					Object value = null;
					try {
						value = sopSoapObject.getProperty(property);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					map.put(property, value == null ? "" : value.toString());
				}

				// Each map has every requested key, so callers can read any of them without a null
				// check.
				result.add(map);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause to mark this screen's analytics session.
		MobclickAgent.onResume(this);
		// Reloads server settings on every resume. GUID and token are restored from shared
		// preferences only when checkIfNULL reports either one as empty.
		Constant.initServerData(getApplicationContext());
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	private void cancelTask() {
		// Holds all three task fields; since onCreate starts at most one task, the others are
		// still null here.
		AsyncTask[] task = {mMyTrainerTask, mClubTrainerTask, mCardTrainerTask};
		CommonUtil.cancelTask(task);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling on destroy keeps a running task's callbacks from updating views of a finished
		// activity.
		cancelTask();
	}
	
}
