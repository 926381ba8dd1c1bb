/*
 * Adds a care record for the member passed as the "memberGuid" extra. On resume it loads that
 * member's clubs through GetCareClubAsyncTask. A successful load fills the spinner in initDatas,
 * and the spinner's listener keeps clubGuid set to the chosen club's GUID. Saving needs both a
 * clubGuid and non-empty trimmed text. AddCareAsyncTask then sends member, club, content and
 * session values to the AddCare method and closes the screen on success.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 添加关怀数据
 * 
 */
public class MineCareDataAddActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * clubGuid stays null until a club list has loaded and the spinner reports a selection; saving
	 * is refused while it is null.
	 */
	String memberGuid,content,clubGuid;
	HashMap<String, String> data2;
	List<HashMap<String, String>> data;
	ImageButton btn_back,btn_save;
	Spinner spinner_content;
	TextView tv_title;
	/**
	 * Two parallel arrays built from the same club list: this one holds "GUID:NAME" pairs used to
	 * recover the GUID, and spinnerObsData2 holds only the names shown in the spinner. Index i
	 * refers to the same club in both.
	 */
	String[] spinnerObsData;
	String[] spinnerObsData2;
	/**
	 * Set only after a successful club load; onResume treats it being non-null as the signal not
	 * to load again.
	 */
	private ArrayAdapter<String> adapter;
	EditText et_remarks;
	Intent intent;
	/**
	 * Set from checkIsTokenValid by whichever task got an empty result, and passed to
	 * tokenInvaidToOtherAct on failure.
	 */
	boolean isTokenInvalid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_care_add);
		changeSkin(findViewById(R.id.title));
		memberGuid = getIntent().getStringExtra("memberGuid");
		findViews();
		setOnClickListeners();
	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		if (AndroidTools.checkIfNULL(Constant.GUID)
                || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID = (String) SharedPreferenceUtils.get(
                    MyApplication.getGoalSharedPreferences(),
                    Constant.GUID_SP, "");
            Constant.UTOKEN = (String) SharedPreferenceUtils.get(
                    MyApplication.getGoalSharedPreferences(),
                    Constant.UTOKEN_SP, "");
        }
		// Runs on resume until the club list has loaded, so a chosen club is kept when the screen returns.
		if (adapter == null) new MineCareDataAddActivity.GetCareClubAsyncTask().execute(memberGuid,
																	Constant.GUID,
																	Constant.UTOKEN);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void setOnClickListeners() {
		btn_back.setOnClickListener(this);
		btn_save.setOnClickListener(this);
	}

	private void findViews() {
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_save = (ImageButton) findViewById(R.id.btn_save);
		spinner_content = (Spinner) findViewById(R.id.spinner_content);
		et_remarks = (EditText) findViewById(R.id.et_remarks);
	}

	void initDatas() {
		// Both arrays are sized from data, which GetCareClubAsyncTask checks for being non-empty
		// before calling this.
		spinnerObsData = new String[data.size()];
		spinnerObsData2 = new String[data.size()];
		for (int i = 0; i < data.size(); i++) {
			spinnerObsData[i] = data.get(i).get("GUID")
					+ ":" + data.get(i).get("NAME");
			spinnerObsData2[i] = data.get(i).get("NAME");
		}
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				spinnerObsData2);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_content.setAdapter(adapter);
		spinner_content.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Takes the text before the first colon; for example "ab12:North" gives "ab12".
				clubGuid = spinnerObsData[position].split(":")[0];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Falls back to the first club when nothing is selected.
				clubGuid = spinnerObsData[0].split(":")[0];
			}

		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_save:
			// Trimming makes text of only spaces count as empty.
			content = et_remarks.getText().toString().trim();//关怀内容
			// The club check comes first, so a missing club list is reported even when text has
			// been typed.
			if (clubGuid == null) {
				CroutonUtil.showCrouton(this, "没有获取到俱乐部的列表!", 2);
				break;
			}
			if (content != null && !"".equals(content)) {
				new AddCareAsyncTask()
				.execute(memberGuid,clubGuid,content,Constant.GUID,Constant.UTOKEN);
			} else {
				CroutonUtil.showCrouton(this, "关怀内容不为空!", 2);
			}
			break;
		}
	}
	
	class AddCareAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			String methodName = "AddCare";
			String[] keys = { "memberGuid", "clubGuid", "content",
					"trainerGuid", "token" };
			String[] values = { params[0],params[1],params[2], params[3],params[4] };
			String[] properties = { "VALUE" };
			data2 = AndroidTools.getSoapResult(methodName, keys, values,
					properties, 1);
			if (data2 != null && data2.size() > 0) {
				// A VALUE of "0" means the record was added; anything else counts as failure
				// without a token check.
				return "0".equals(data2.get("VALUE")) ? true : false;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid(methodName, keys,
						values, 1);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(MineCareDataAddActivity.this, "关怀添加成功!",
						1);
				// Finishing returns to MineCareActivity, whose onResume reloads the list and so
				// shows the new record.
				MineCareDataAddActivity.this.finish();
			} else {
				CroutonUtil.showCrouton(MineCareDataAddActivity.this, "关怀添加失败!",
						2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,MineCareDataAddActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineCareDataAddActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCareDataAddActivity.this);
		}
	}
	
	class GetCareClubAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String methodName = "GetCareClub";
			String[] keys = { "memberGuid", "trainerGuid", "token" };
			String[] values = { params[0], params[1], params[2] };
			String[] properties = { "GUID", "NAME" };
			// Replaces data on the background thread; initDatas reads it on the UI thread only
			// after a success.
			data = AndroidTools.getSoapResultLists(methodName,
													keys,
													values,
													properties, 2);
			if (data != null && data.size() > 0) {
				return true;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid(methodName, keys,
						values, 2);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// Builds the spinner only on success, which also sets adapter and stops later
				// resumes from reloading.
				initDatas();
				CroutonUtil.showCrouton(MineCareDataAddActivity.this, "可以更改添加关怀记录的俱乐部",
						1);
			} else {
				CroutonUtil.showCrouton(MineCareDataAddActivity.this, "没有获取到俱乐部的列表!",
						2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,MineCareDataAddActivity.this);
			}
			// Closes the progress dialog from onPreExecute on both branches.
			AndroidTools.cancleProgressDialog(MineCareDataAddActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCareDataAddActivity.this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
