/*
 * Shows the stop (suspension) records of one club card and lets the user cancel the ones that can
 * be cancelled. onCreate reads the card guid, stop days and stop times from the launching intent.
 * Every onResume runs GetClubCardStopRecordAsyncTask, which fetches the records through the
 * "GetClubCardStopRecord" SOAP call. Its result replaces mDatas and then either refreshes
 * MemberCardAdapter or shows the no-data layout. A row's cancel button runs
 * CancelStopClubCardAsyncTask, and when that succeeds it starts a new fetch so the list shows the
 * change.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.huanxin.ToastUtils;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.ResultInstance;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 停卡记录
 */
public class StopCardRecordActivity extends BaseActivity implements View.OnClickListener {
	private ListView mMemberList;
	private RelativeLayout mNoDataLayout;
	/**
	 * Rows from the last successful fetch, one map per stop record, keyed by the property names
	 * requested in doInBackground; the adapter reads this field on every call, so reassigning it
	 * followed by notifyDataSetChanged is enough to show new data.
	 */
	private ArrayList<HashMap<String, String>> mDatas;
	/**
	 * Created on the first non-empty fetch and reused afterwards.
	 */
	private MemberCardAdapter mAdapter;
	private String mClubCardGuid;	//会员卡Guid
	/**
	 * Like mClubCardStopTimes, this is only passed on to ApplyStopCardActivity and never parsed
	 * here.
	 */
	private String mClubCardStopDays;	//可停天数
	private String mClubCardStopTimes;	//可停次数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stop_card_record);
		changeSkin(findViewById(R.id.title));
		mClubCardGuid=getIntent().getStringExtra("CLUBCARD_GUID");
		mClubCardStopDays=getIntent().getStringExtra("CLUBCARD_STOPDAYS");
		mClubCardStopTimes=getIntent().getStringExtra("CLUBCARD_STOPTIMES");
		findViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(this);
		// Fetching here rather than in onCreate means records added in ApplyStopCardActivity
		// appear when the user comes back; arguments are card guid, an empty club guid, consultant
		// guid and token, in the order doInBackground expects.
		new GetClubCardStopRecordAsyncTask().execute(mClubCardGuid,"",Constant.GUID,Constant.UTOKEN);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/* 实例化组件 */
	void findViews() {
		this.mMemberList = (ListView) findViewById(R.id.useList);
		this.mNoDataLayout = (RelativeLayout) findViewById(R.id.bingclub_layout);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_stop).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_stop:
			// Forwards the three extras received in onCreate unchanged, so missing extras arrive
			// there as null too.
			Intent intent=new Intent(this,ApplyStopCardActivity.class);
			intent.putExtra("CLUBCARD_STOPTIMES", mClubCardStopTimes);
			intent.putExtra("CLUBCARD_GUID", mClubCardGuid);
			intent.putExtra("CLUBCARD_STOPDAYS", mClubCardStopDays);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/* 获取信息 */
	class GetClubCardStopRecordAsyncTask extends AsyncTask<String, Void, Boolean> {
		private ResultInstance mResultInstance;
		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(StopCardRecordActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				 // A null or empty list still leaves mDatas non-null, because an existing adapter
				 // would otherwise fail in getCount; for example, after cancelling the only record
				 // the adapter is notified with zero rows and the no-data layout is shown.
				 mDatas=mResultInstance.arrayLists;
				 if(mDatas==null||mDatas.size()==0){
					 if(mDatas==null){
						 mDatas=new ArrayList<HashMap<String, String>>();
					 }
					 if(mAdapter!=null){
						 mAdapter.notifyDataSetChanged();
					 }
					 mNoDataLayout.setVisibility(View.VISIBLE);
				 }else{
					 // The first non-empty result attaches a new adapter; later results only
					 // notify it.
					 if(mAdapter==null){
						 mAdapter=new MemberCardAdapter();
						 mMemberList.setAdapter(mAdapter);
					 }else{
						 mAdapter.notifyDataSetChanged();
					 }
					 mNoDataLayout.setVisibility(View.GONE);
				 }
			}else{
				// A null response gets a fixed message; a response with an empty ERRORMESSAGE
				// shows nothing.
				if (mResultInstance == null) {
					CroutonUtil.showCrouton(StopCardRecordActivity.this, "获取数据为空！", 1);
				} else if(!TextUtils.isEmpty(mResultInstance.ERRORMESSAGE)){
					CroutonUtil.showCrouton(StopCardRecordActivity.this, mResultInstance.ERRORMESSAGE, 2);
				}
			}
			// The progress dialog is dismissed on every outcome.
			AndroidTools.cancleProgressDialog(StopCardRecordActivity.this);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			// Keys and values are paired by index, so params must hold card guid, club guid,
			// consultant guid and token in that order, as both callers pass them.
			String[] keys = new String[]{"clubcardGuid","clubGuid","consultantGuid","token"};
			String[] values = new String[]{params[0],params[1],params[2],params[3]};
			// These properties become the map keys that getView reads for each row.
			String[] properties = new String[]{"STOPGUID","STOPID","APPLYDATE","BEGINDATE","ENDDATE","CANCELDATE","ALLOWCANCEL"};
			mResultInstance = AndroidTools.getSoapResultLists("GetClubCardStopRecord", keys, values, properties);
			 // Only a VALUE of "0" counts as success; a null response or any other value returns
			 // false.
			 if (mResultInstance == null)
	                return false;
	            else if ("0".equals(mResultInstance.VALUE))
	                return true;
	            else
	                return false;
		}
	}
	
	class MemberCardAdapter extends BaseAdapter{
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
			// Row views are cached in the tag so recycled rows skip the findViewById lookups.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(StopCardRecordActivity.this).inflate(R.layout.stop_card_record_template, null);
				holder = new ViewHolder();
				
				holder.tv_detail1 = (TextView) convertView.findViewById(R.id.tv_detail1);
				holder.tv_detail2 = (TextView) convertView.findViewById(R.id.tv_detail2);
				holder.tv_detail3 = (TextView) convertView.findViewById(R.id.tv_detail3);
				holder.tv_detail4 = (TextView) convertView.findViewById(R.id.tv_detail4);
				holder.tv_detail5 = (TextView) convertView.findViewById(R.id.tv_detail5);
				
				holder.layout_cancel = (LinearLayout) convertView.findViewById(R.id.layout_cancel);
				holder.btnCancel = (Button) convertView.findViewById(R.id.btnCancel);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final HashMap<String, String> data=mDatas.get(position);
			if(data!=null){
				holder.tv_detail1.setText(data.get("STOPID"));
				holder.tv_detail2.setText(data.get("APPLYDATE"));
				holder.tv_detail3.setText(data.get("BEGINDATE"));
				holder.tv_detail4.setText(data.get("ENDDATE"));
				
				String CANCELDATE=data.get("CANCELDATE");
				String ALLOWCANCEL=data.get("ALLOWCANCEL");
				// The status column shows the cancel date when one exists; otherwise it shows a
				// not-cancelled label whose wording depends on whether ALLOWCANCEL is "1".
				if(AndroidTools.checkIfNULL(CANCELDATE)){
					if("1".equals(ALLOWCANCEL)){
						holder.tv_detail5.setText("未撤销（不允许撤销）");
					}else{
						holder.tv_detail5.setText("未撤销(允许撤销)");
					}
				}else{
					holder.tv_detail5.setText(CANCELDATE);
				}
				// The button is shown only for ALLOWCANCEL "0"; the else branch must hide it,
				// because a recycled row may still show the button from an earlier record.
				if("0".equals(ALLOWCANCEL)){
					holder.layout_cancel.setVisibility(View.VISIBLE);
					// A fresh listener is set on every bind so it captures this row's data rather
					// than that of the row the view was recycled from.
					holder.btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Sends the record's STOPGUID, with Constant.GUID as the member guid,
							// plus the token.
							new CancelStopClubCardAsyncTask().execute(data.get("STOPGUID"),Constant.GUID,Constant.UTOKEN);
						}
					});
				}else{
					holder.layout_cancel.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}
	
	class ViewHolder {
		TextView tv_detail1;
		TextView tv_detail2;
		TextView tv_detail3;
		TextView tv_detail4;
		TextView tv_detail5;
		LinearLayout layout_cancel;
		Button btnCancel;
	}
	
	/* 撤销停卡 */
	class CancelStopClubCardAsyncTask extends AsyncTask<String, Void, Boolean> {
		private ResultInstance mInstance;
		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = new String[]{"stopGuid","memberGuid","token"};
			String[] values = new String[]{params[0],params[1],params[2]};
			// No properties are requested, and only VALUE and ERRORMESSAGE of the response are
			// used.
			mInstance = AndroidTools.getSoapResultHashMap("CancelStopClubCard", keys, values, null,null);
			 if (mInstance == null)
	                return false;
	            else if ("0".equals(mInstance.VALUE))
	                return true;
	            else
	                return false;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(StopCardRecordActivity.this);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			AndroidTools.cancleProgressDialog(StopCardRecordActivity.this);
			 if(result){
				 // Success refetches with the same arguments as onResume so the cancelled record's
				 // new status appears.
				 new GetClubCardStopRecordAsyncTask().execute(mClubCardGuid,"",Constant.GUID,Constant.UTOKEN);
			 }else{
                 if (mInstance == null)
                     ToastUtils.show(getApplicationContext(), "数据获取错误！");
                 else
                     ToastUtils.show(getApplicationContext(), mInstance.ERRORMESSAGE);
			 }
		}
	}
}
