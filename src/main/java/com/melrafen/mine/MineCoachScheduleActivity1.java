/*
 * Shows a trainer's private-class dates on a Caldroid month calendar and opens a day's details
 * when one is tapped. onCreate loads the GUID and token and starts the first fetch on the
 * thread-pool executor. The first result builds the fragment, and later month changes fetch again
 * and only reapply the date colours. isFirstIn decides whether a result builds the fragment or
 * only recolours it, and whether a progress dialog is shown. mPrivateClassTask always holds the
 * newest task, so stale results are dropped and the current task is cancelled on destroy.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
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

public class MineCoachScheduleActivity1 extends BaseActivity {

	private ArrayList<HashMap<String, String>> mDatas;
	private CaldroidFragment mCaldroidFragment;
	private DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Parsed class dates, rebuilt on each result; static, so shared across instances.
	 */
	public static ArrayList<Date> mMarkDates = new ArrayList<Date>();
	/**
	 * Latest started fetch; onPostExecute ignores any other task.
	 */
	private GetAllTrainerPrivateClassDateAsyncTask mPrivateClassTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_coach_schedule);
		this.changeSkin(findViewById(R.id.title));
		findViews();
		
		Constant.initServerData(getApplicationContext());
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),Constant.UTOKEN_SP, "");
		}
		mPrivateClassTask = new GetAllTrainerPrivateClassDateAsyncTask();
		mPrivateClassTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constant.GUID,Constant.UTOKEN);
	}

	/**
	 * Arguments are set before the fragment is added by the transaction, as Android requires;
	 * Calendar.MONTH counts from 0, so 1 is added for Caldroid's month.
	 */
	private void showClassDetails() {
		final Bundle state = new Bundle();
		Calendar cal = Calendar.getInstance();
		state.putInt("month", cal.get(Calendar.MONTH) + 1);
		state.putInt("year", cal.get(Calendar.YEAR));

		state.putBoolean("enableSwipe", true);
		state.putBoolean("sixWeeksInCalendar", true);
		mCaldroidFragment.setArguments(state);

		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		t.replace(R.id.calendar1, mCaldroidFragment);
		t.commit();
		
		setCustomResourceForDates();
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
	
	private boolean isTokenInvalid = false;
	/**
	 * Stays true until the first onChangeMonth call; while true, a result builds the fragment and
	 * a new task shows a progress dialog.
	 */
	private boolean isFirstIn = true;
	class GetAllTrainerPrivateClassDateAsyncTask extends AsyncTask<String, Void, Boolean> {
		private ArrayList<HashMap<String, String>> mResult;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A task replaced by a newer one in onChangeMonth returns here without touching
			// mDatas, so a late, older result cannot overwrite a newer one.
			if (this != mPrivateClassTask) {
				return;
			}
			// mResult is filled on the worker thread and published to mDatas only here on the UI
			// thread.
			mDatas = mResult;
			if (result) {
				// After the first build only the colours are refreshed; the dialog is dismissed
				// only in the first-build branch, where onPreExecute showed it.
				if (!isFirstIn){
					setCustomResourceForDates();
				} else {
					showClassDetails();
					AndroidTools.cancleProgressDialog(MineCoachScheduleActivity1.this);
				}
			} else {
				if (Constant.isDebug)
					CroutonUtil.showCrouton(MineCoachScheduleActivity1.this,"未获取到最近的课程数据，可能是没有最近课程或连接出现错误，请重试!",2);
				if (!isFirstIn){
					setCustomResourceForDates();
				} else {
					showClassDetails();
					AndroidTools.cancleProgressDialog(MineCoachScheduleActivity1.this);
				}
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,MineCoachScheduleActivity1.this);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isFirstIn)
				AndroidTools.showProgressDialog(MineCoachScheduleActivity1.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "trainerGuid", "token" };
			String[] values = { params[0], params[1] };
			String properties = "CLASS_DATE";
			// A failed request gives an empty list, not null, so it falls through to the token
			// check below.
			mResult = getSoapResultLists("GetAllTrainerPrivateClassDate", keys, values,properties);
			if (mResult != null && mResult.size() > 0){
				return true;
			}
			isTokenInvalid = AndroidTools.checkIsTokenValid("GetAllTrainerPrivateClassDate", keys, values, 0);
			return false;
		}
	}


	private void findViews() {
		// Setup caldroid fragment
        mCaldroidFragment = new CaldroidFragment();
		// Setup listener
		mCaldroidFragment.setCaldroidListener(listener);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

    private final CaldroidListener listener = new CaldroidListener() {

        @Override
        public void onSelectDate(Date date, View view) {
        	String day = mDateFormat.format(date);
			Intent intent = new Intent(MineCoachScheduleActivity1.this, MineCoachScheduleLookActivity.class);
			intent.putExtra("date", day);
			intent.putExtra(Constant.ACTIVITY_FROM,"MineCoachScheduleActivity");
			startActivity(intent);
        }

		@Override
		public void onCaldroidViewCreated() {
			if (mCaldroidFragment.getLeftArrowButton() != null) {}
		}

		// The first call only clears isFirstIn; each later call starts a new fetch of all class
		// dates and makes it the current task, which is not limited to the shown month.
		@Override
		public void onChangeMonth(int month, int year) {
			if (!isFirstIn){
				mPrivateClassTask = new GetAllTrainerPrivateClassDateAsyncTask();
				mPrivateClassTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constant.GUID,Constant.UTOKEN);
			} else {
				isFirstIn = false;
			}
		}

		@Override
		public void onLongClickDate(Date date, View view) {
		}

    };

	private void setCustomResourceForDates() {
        mMarkDates.clear();
        // Dates that fail to parse are skipped; with no rows, nothing is recoloured.
        if (mDatas.size() != 0){
			for (int i = 0; i < mDatas.size();i++){
				try {
					mMarkDates.add(mDateFormat.parse(mDatas.get(i).get("CLASS_DATE")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
            if (mCaldroidFragment != null && !mMarkDates.isEmpty()) {
                for (int i = 0; i < mMarkDates.size(); i++) {
                	// The background takes a Drawable built from a colour resource, and the text
                	// colour takes the resource id itself.
                	mCaldroidFragment.setBackgroundDrawableForDate(getResources().getDrawable(R.color.blue), mMarkDates.get(i));
                	mCaldroidFragment.setTextColorForDate(R.color.white, mMarkDates.get(i));
                }
            }
        }
    }

    /**
     * Same parsing as the pager screen: each child of the response's first property becomes a map
     * under the key properties, and a null response or an exception leaves the list empty or
     * partly filled.
     */
    public static ArrayList<HashMap<String, String>> getSoapResultLists(String method, String[] keys,
    		String[] values, String properties) {
    	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    	SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
    	if (detail != null){
    		try {
    			SoapObject soapChilds1 = (SoapObject) detail.getProperty(0);	
				for (int k = 0; k < soapChilds1.getPropertyCount(); k++){
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(properties, soapChilds1.getProperty(k).toString());
					list.add(map);
				}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return list;
    }
    
  //注销异步任务
  	private void cancelTask() {
  		// Only the current task is passed; any task it replaced would already be ignored by the
  		// check in onPostExecute.
  		AsyncTask<?, ?, ?>[] asyncTaskNames = new AsyncTask[] {
                mPrivateClassTask,
  		};
  		CommonUtil.cancelTask(asyncTaskNames);
  	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the task so no further work continues for this activity after it is destroyed.
		cancelTask();
	}
}
