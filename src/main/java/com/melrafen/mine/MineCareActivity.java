/*
 * Lists the care records kept for one member, passed in as the "memberGuid" extra, and lets a long
 * press delete one. Each onResume fills missing session values from shared preferences and starts
 * GetCareAsyncTask, which calls the GetCare SOAP method off the UI thread. Its onPostExecute swaps
 * the result into mDatas, which MineCareAdapter reads, and shows or hides the empty-state layout.
 * A confirmed long press runs DeleteCareAysnTask with that row's GUID, and on success it clears
 * mDatas and starts GetCareAsyncTask again, so the list is reloaded from the server rather than
 * edited locally. The add button opens MineCareDataAddActivity for the same member.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的关怀
 * 
 */
public class MineCareActivity extends BaseActivity implements
		View.OnClickListener,AdapterView.OnItemLongClickListener {
	private ListView mCareList;
	private RelativeLayout mNoDataLayout;
	/**
	 * Rows from the last GetCare response, keyed by the requested property names (GUID, CONTENT,
	 * TRAINER_NAME, TRAINER_UNIQUE_ID, ADD_TIME); null until the first load finishes.
	 */
	private ArrayList<HashMap<String, String>> mDatas;
	private MineCareAdapter mAdapter;
	private Intent mIntent;
	/**
	 * Status from the last DeleteCare call, written on the background thread and read in
	 * onPostExecute to choose the failure message; null when the call returned no data.
	 */
	private String mDeleteStr;
	private String mMemberGuid;
	/**
	 * Shared by both tasks: set from AndroidTools.checkIsTokenValid whenever a call comes back
	 * empty, then handed to tokenInvaidToOtherAct on failure.
	 */
	boolean isTokenInvalid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_care);
		changeSkin(findViewById(R.id.title));
		// Passed unchanged both to the list request and to the add screen.
		mMemberGuid = getIntent().getStringExtra("memberGuid");
		mCareList = (ListView) findViewById(R.id.careList);
		mNoDataLayout = (RelativeLayout) findViewById(R.id.bingclub_layout);
		
		mCareList.setOnItemLongClickListener(this);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_add).setOnClickListener(this);
		findViewById(R.id.btn_analysis).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		// Constant.GUID and UTOKEN are static and shared across screens; when either fails
		// checkIfNULL, both are reloaded from the saved preferences, with an empty string as the
		// default.
		if (AndroidTools.checkIfNULL(Constant.GUID)
                || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
            Constant.GUID = (String) SharedPreferenceUtils.get(
                    MyApplication.getGoalSharedPreferences(),
                    Constant.GUID_SP, "");
            Constant.UTOKEN = (String) SharedPreferenceUtils.get(
                    MyApplication.getGoalSharedPreferences(),
                    Constant.UTOKEN_SP, "");
        }

		// Loading here rather than in onCreate fetches the list again each time the screen
		// returns, for example after MineCareDataAddActivity finishes. The argument order must
		// match the keys array in GetCareAsyncTask.
		new GetCareAsyncTask().execute(mMemberGuid,
				Constant.GUID,
				Constant.UTOKEN);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Runs only after a successful load. The adapter is created once and attached again each time,
	 * and its getCount reads mDatas, so mDatas must already be set.
	 */
	private void showWidgetsDatas() {
		if (mAdapter == null) {
			mAdapter = new MineCareAdapter();
		}
		mCareList.setAdapter(mAdapter);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_add:
			mIntent = new Intent(this, MineCareDataAddActivity.class);
			mIntent.putExtra("memberGuid", mMemberGuid);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * 数据适配器
	 * 
	 */
	public class MineCareAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled row keeps its ViewHolder in the view tag, so the findViewById lookups run
			// only when a row is first inflated.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(MineCareActivity.this)
						.inflate(R.layout.mine_care_data_template, null);
				viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				viewHolder.tv_recorder = (TextView) convertView.findViewById(R.id.tv_recorder);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			HashMap<String, String> singleItem = mDatas.get(position);
			// For example, a value ending in "14:20:35" is shown ending in "14:20"; a value
			// without a seconds part is left unchanged.
			String time = singleItem.get("ADD_TIME");
			// drop the trailing seconds from the time
			viewHolder.tv_time.setText(time.replaceAll(":\\d{2}$", ""));
			// Displays the recorder as 记录人：name(id), using the trainer name and unique id from the
			// same row.
			viewHolder.tv_recorder.setText("记录人：" + singleItem.get("TRAINER_NAME") + "(" + singleItem.get("TRAINER_UNIQUE_ID") + ")");
			viewHolder.tv_content.setText(singleItem.get("CONTENT"));
			
			return convertView;
		}
		
		class ViewHolder {
			TextView tv_content,tv_time,tv_recorder;
		}
	}

	class GetCareAsyncTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Filled on the background thread and read only in onPostExecute, which AsyncTask runs
		 * after doInBackground has returned.
		 */
		private ArrayList<HashMap<String, String>> mResult;

		@Override
		protected Boolean doInBackground(String... params) {
			String methodName = "GetCare";
			String[] keys = { "memberGuid", "trainerGuid", "token" };
			String[] values = { params[0], params[1], params[2] };
			// These names become the map keys that MineCareAdapter and the delete flow read from
			// each row.
			String[] properties = { "GUID", "CONTENT", "TRAINER_NAME","TRAINER_UNIQUE_ID","ADD_TIME" };
			// The field is replaced rather than filled in place, on the UI thread in
			// onPostExecute. The adapter always reads the current field.
			mResult = AndroidTools.getSoapResultLists(methodName, keys,
					values, properties, 2);
			// An empty list counts as a failure, just like null, so a member with no records gets
			// the no-data layout and the token check.
			if (mResult != null && mResult.size() > 0) {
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
			// A failed load still replaces mDatas, with an empty list, so an attached adapter
			// shows no rows after the notify instead of stale ones.
			mDatas = mResult != null ? mResult : new ArrayList<HashMap<String, String>>();
			// Before the first successful load mAdapter is null, and there is nothing to notify.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			if (result) {
				showWidgetsDatas();
				mNoDataLayout.setVisibility(View.GONE);
			} else {
				CroutonUtil.showCrouton(MineCareActivity.this, "没有关怀数据!",
						1);
				mNoDataLayout.setVisibility(View.VISIBLE);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,MineCareActivity.this);
			}
			// Closes the dialog opened in onPreExecute on both branches.
			AndroidTools.cancleProgressDialog(MineCareActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCareActivity.this);
		}
	}

	
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, View view,
			final int positin, long id) {
		String title = "";
		String message = "确定要删除该关怀记录？";
		String button1 = "";
		String button2 = "";
		DialogUtils.showCommonDialog(this, title, message, button1, button2,
				new DialogUtils.CommonDialogListener() {

					@Override
					public void onConfirm() {
						// The GUID is looked up when the user confirms, from the pressed position
						// in whatever mDatas holds at that moment.
						new DeleteCareAysnTask().execute(mDatas.get(positin).get("GUID"),
												Constant.GUID,
												Constant.UTOKEN);
					}

					@Override
					public void onCancel() {
					}
				});
		// Returning true consumes the long press, so no ordinary item click follows it.
		return true;
	}
	
	class DeleteCareAysnTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String methodName = "DeleteCare";
			String[] keys = { "careGuid","trainerGuid", "token" };
			String[] values = {params[0],params[1], params[2] };
			String[] properties = { "VALUE" };
			HashMap<String, String> data = AndroidTools.getSoapResult(methodName,
					keys, values, properties, 1);
			if (data != null && data.size() > 0) {
				// Only a VALUE of "0" counts as success; any other value stays in mDeleteStr for
				// onPostExecute to turn into a message.
				mDeleteStr = data.get("VALUE");
				if ("0".equals(mDeleteStr)) {
					return true;
				} else {
					return false;
				}
			} else {
				// Reset so a status left over from an earlier delete cannot select the wrong
				// message.
				mDeleteStr = null;
				isTokenInvalid = AndroidTools.checkIsTokenValid(methodName, keys, values, 1);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(MineCareActivity.this, "删除成功!",
						1);
				// Empties the local list and reloads it through GetCare instead of removing one
				// row, so the view matches the server.
				if(mDatas != null)mDatas.clear();
				new GetCareAsyncTask().execute(
												mMemberGuid,
												Constant.GUID,
												Constant.UTOKEN);

			} else {
				// "1" shows a token-expired message and "2" shows a no-permission message; any
				// other value, including null, shows the generic retry message.
				if ("1".equals(mDeleteStr)) {
					CroutonUtil.showCrouton(MineCareActivity.this, "Token过期!",
							2);
				} else if ("2".equals(mDeleteStr)) {
					CroutonUtil.showCrouton(MineCareActivity.this, "无权删除!",
							3);
				} else {
					CroutonUtil.showCrouton(MineCareActivity.this, "删除失败，请重试!",
							2);
				}
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,MineCareActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineCareActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCareActivity.this);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
