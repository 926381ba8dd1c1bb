/*
 * Shows the places belonging to one club and lets the user choose one before booking a course.
 * Each onResume reloads the user's GUID and token, then runs a background SOAP call,
 * GetClubPlaces, with the club id taken from the launching intent. On success the returned rows
 * are stored in datas and bound to a new BookGroupClubPlaceAdapter. On failure a token check
 * decides whether AndroidTools redirects away. Tapping a row opens BookCoachCalendarActivity1 with
 * that place's GUID, the club id and the course type.
 */
package com.melrafen.book;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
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
 * 预订课程时所要选择的场地
 * 
 * 
 */
public class BookGroupPlaceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{


	private ListView mListView;
	private ImageButton btn_back;
	private Intent intent;
	/**
	 * Both come from the launching intent and are passed on unchanged when a place is chosen.
	 */
	String clubGuId;
	String course_type;
	/**
	 * Written on the background thread in doInBackground and read in onPostExecute on the UI
	 * thread.
	 */
	boolean isTokenInvalid = false;
	/**
	 * Stays null until the first successful load; onItemClick indexes into it by the clicked
	 * position.
	 */
	ArrayList<HashMap<String, String>> datas;

	BookGroupClubPlaceAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_group_place);
		changeSkin(findViewById(R.id.title));
		clubGuId = getIntent().getStringExtra("clubGuId");
		course_type = getIntent().getStringExtra(Constant.COURSE_TYPE);
		findViews();
	}

	@Override
	protected void onResume() {// 从服务器获取场馆所有场地信息
		super.onResume();
		MobclickAgent.onResume(this);
		// 用户数据为空时从SharedPreference中重新读取
		Constant.initServerData(getApplicationContext());

		// If the values are still null after initServerData, they are read from shared
		// preferences, falling back to "".
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP,"");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP,"");
		}		

		GetClubPlacesAsyncTask task = new GetClubPlacesAsyncTask();
		// The argument order must match the values array in doInBackground: club id, member GUID,
		// token.
		task.execute(clubGuId,Constant.GUID,Constant.UTOKEN);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	void findViews(){
		mListView = (ListView) findViewById(R.id.bookGroupPlaceList);
		mListView.setDividerHeight(1);

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * Builds a fresh adapter on each successful load, replacing whatever list was shown before.
	 */
	void showWidgetsDatas()
	{
		adapter = new BookGroupClubPlaceAdapter(this, datas);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);	
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		intent=new Intent(BookGroupPlaceActivity.this, BookCoachCalendarActivity1.class);
		// Positions map directly onto datas because the adapter is built from that same list; GUID
		// is one of the requested properties.
		intent.putExtra("placeGuid", datas.get(position).get("GUID"));
		intent.putExtra(Constant.ACTIVITY_FROM, "BookGroupPlaceActivity");
		intent.putExtra(Constant.COURSE_TYPE, course_type);
		intent.putExtra("clubGuId", clubGuId);
		startActivity(intent);	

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
	}


	
	
	class GetClubPlacesAsyncTask extends AsyncTask<String, Void, Boolean>{
		ArrayList<HashMap<String, String>> places;

		@Override
		protected Boolean doInBackground(String... params) {
			// keys and values are matched by index, so the request pairs clubGuid with params[0],
			// and so on.
			String[] keys = {
					"clubGuid",
					"memberGuid",
					"token"
			};
			String[] values = {
					params[0],
					params[1],
					params[2]
			};
			// The fields read from each returned row; any other field is not available in the
			// maps.
			String[] properties = {
					"GUID",
					"NAME",	
					"UNIQUE_ID",
					"RECENT_CLASS_TIME"		
			};
			// The list is loaded on the background thread and only stored in datas and shown from
			// onPostExecute. A null or empty list counts as a failure.
			places = AndroidTools.getSoapResultLists("GetClubPlaces", keys, values, properties, 2);
			if(places != null && places.size() >0){
				return true;
			}else{
				// The token check runs only after an empty or failed result, and its answer
				// decides the redirect in onPostExecute.
				isTokenInvalid = AndroidTools.checkIsTokenValid("GetClubPlaces", keys, values, 2);
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				datas = places;
				showWidgetsDatas();
				AndroidTools.cancleProgressDialog(BookGroupPlaceActivity.this);
			} else {
				// The error message appears only in debug builds; otherwise a failure shows no
				// message here.
				if(Constant.isDebug) {
					CroutonUtil.showCrouton(BookGroupPlaceActivity.this, "数据读取错误，请重试!", 2);
				}
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, BookGroupPlaceActivity.this);
			}
			// The progress dialog is cancelled on both the success and the failure path.
			AndroidTools.cancleProgressDialog(BookGroupPlaceActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground starts, so the dialog is visible for the
			// whole request.
			AndroidTools.showProgressDialog(BookGroupPlaceActivity.this);
		}
	}


}
