/*
 * Shows the usage records of one card. The card GUID and member GUID arrive as intent extras, and
 * every onResume starts GetCardRecordsAsyncTask, which fetches the rows over SOAP in the
 * background. The task then either fills useList through showWidgets, or shows the bingclub_layout
 * panel and passes the token result to AndroidTools. Tapping a row opens MineCourseDetailActivity
 * for that row's CLASS_GUID, so datas must be loaded before clicks arrive. The two header buttons
 * either close the screen or jump to MainActivity.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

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

/**课程卡使用记录界面
 */
public class CourseCardUserHistoryActivity extends BaseActivity implements
		View.OnClickListener,AdapterView.OnItemClickListener {

	private ImageButton btn_back,btn_main;
	ListView useList;
	private String cardGuid,memberGuid;
	/**
	 * Rows returned by the last load, one map per record keyed by the PARAM column names; replaced
	 * on every load and read by onItemClick by list position.
	 */
	private ArrayList<HashMap<String, String>> datas;
	private MineCouseCardHistoryAdapter adapter;
	Intent intent;
	
	RelativeLayout bingclub_layout;
	/**
	 * Written only in the failure path of the task and passed to tokenInvaidToOtherAct afterwards.
	 */
	boolean isTokenInvalid = false;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_card_use_history);
		changeSkin(findViewById(R.id.title));
		cardGuid = getIntent().getStringExtra("cardGuid");
		memberGuid = getIntent().getStringExtra("memberGuid");
		findViews();
		setOnClickListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		// If either credential is empty in Constant, both are reread from the shared preferences,
		// defaulting to empty strings, before the request is built.
		if (AndroidTools.checkIfNULL(Constant.GUID)		|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
	// 请求网络数据
		new GetCardRecordsAsyncTask().execute(cardGuid,Constant.GUID,Constant.UTOKEN);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void setOnClickListeners() {
		btn_back.setOnClickListener(this);
		btn_main.setOnClickListener(this);
	}

	private void findViews() {
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		 btn_main = (ImageButton) findViewById(R.id.btn_main);
		 useList = (ListView) findViewById(R.id.useList);
		 bingclub_layout=(RelativeLayout) findViewById(R.id.bingclub_layout);
	}	
	
	
	class GetCardRecordsAsyncTask extends AsyncTask<String, Void, Boolean>{
		@Override
		protected Boolean doInBackground(String... params) {
			String[] Keys = {"cardGuid", "memberGuid", "token"};
			// The memberGuid key is filled with params[1], which onResume supplies as
			// Constant.GUID, not the memberGuid extra.
			String[] Values={params[0], params[1], params[2]};
			String[] PARAM = {"UNIQUE_ID", // 唯一id
					"CLASS_GUID", // 课程id
					"CLASS_NAME", "CLASS_START_TIME", "CLASS_END_TIME",
					"TRAINER_NAME", "CLASS_STATE"}; 
			// 从网上获取数据
			datas = AndroidTools.getSoapResultLists("GetCardRecords", Keys, Values, PARAM,2);
			// A null and an empty list both count as failure; only then is a second call made with
			// the same keys and values, whose result decides isTokenInvalid.
			if(datas != null && datas.size() > 0){
				return true;
			}else{
				isTokenInvalid = AndroidTools.checkIsTokenValid("GetCardRecords",
						Keys, Values, 2);
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the list gets a fresh adapter and the panel is hidden; on failure the
			// panel is shown and tokenInvaidToOtherAct receives the flag set in the background.
			if (result) {
				showWidgets();
				bingclub_layout.setVisibility(View.GONE);
			}else{
				bingclub_layout.setVisibility(View.VISIBLE);
				if(Constant.isDebug)
					CroutonUtil.showCrouton(CourseCardUserHistoryActivity.this, "健身卡使用数据获取失败，请稍后重试!", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,
						CourseCardUserHistoryActivity.this);
			}
			// The progress dialog opened in onPreExecute is closed on both paths.
			AndroidTools.cancleProgressDialog(CourseCardUserHistoryActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(CourseCardUserHistoryActivity.this);
		}
		
		
	}

	/** 获取数据成功，设置控件
	 */
	public void showWidgets() {
		// A new adapter is built on every successful load, so the list always reflects the latest
		// datas.
		adapter = new MineCouseCardHistoryAdapter(this, datas);
		useList.setAdapter(adapter);
		useList.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_main:
			// Opens the main screen and finishes this one, so back does not return here.
			intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		intent = new Intent(this, MineCourseDetailActivity.class);
		// position indexes datas directly, matching the adapter built from the same list.
		intent.putExtra("classGuid", datas.get(position).get("CLASS_GUID"));
		intent.putExtra("memberGuid", memberGuid);
		startActivity(intent);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
