/*
 * Shows the consultants linked to one club card. onCreate reads the card and club ids from the
 * launching intent, finds the views and starts a background SOAP call whose rows fill a list. The
 * task stores its parsed ResultInstance in a field and the group name in a static field.
 * onPostExecute then reads both on the UI thread to set the title and to choose between the list
 * and the no-data layout. The adapter reads mDatas directly, so mDatas must be assigned before the
 * adapter is created or notified.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.ResultInstance;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class AdvisorActivity extends BaseActivity implements View.OnClickListener {

	private ListView mMemberList ;
	private MemberCardAdapter mAdapter;
	/**
	 * Rows as parsed by getSoapResultLists, each map keyed by the consultant property names;
	 * assigned in onPostExecute and read live by the adapter.
	 */
	private ArrayList<HashMap<String, String>> mDatas;
	private ResultInstance resultInstance;
	private TextView mTvTitle;
	/**
	 * Static, so it is set by the parser during doInBackground and shared by every instance of
	 * this activity; onPostExecute shows it as the title.
	 */
	private static String CONSULTANTGROUPNAME;
	private RelativeLayout mNoDataLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advisor);
		changeSkin(findViewById(R.id.title));
		String cardGuid = getIntent().getStringExtra("CLUBCARD_GUID");
		String clubId = getIntent().getStringExtra("CLUB_ID");

		findViews();
		// The four arguments map by position to the clubcardGuid, clubGuid, consultantGuid and
		// token request keys in doInBackground.
		new GetClubCardConsultantAsyncTask().execute(cardGuid, clubId, Constant.GUID, Constant.UTOKEN);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		changeSkin(findViewById(R.id.title));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void findViews() {
		mMemberList = (ListView) findViewById(R.id.memberList);
		mNoDataLayout = (RelativeLayout) findViewById(R.id.bingclub_layout);
		mTvTitle = (TextView) findViewById(R.id.tv_title1);
		findViewById(R.id.btn_back).setOnClickListener(this);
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

	private class GetClubCardConsultantAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(AdvisorActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A null or empty row list shows the no-data layout. Otherwise the adapter is created
			// on the first success and only notified afterwards, since it reads mDatas itself.
			if (result) {
				mDatas = resultInstance.arrayLists;
				
				mTvTitle.setText(CONSULTANTGROUPNAME);
				
				if(mDatas== null || mDatas.size() == 0){
					mNoDataLayout.setVisibility(View.VISIBLE);
				}else{
					if (mAdapter == null) {
						mAdapter = new MemberCardAdapter();
						mMemberList.setAdapter(mAdapter);
					} else {
						mAdapter.notifyDataSetChanged();
					}
					mNoDataLayout.setVisibility(View.GONE);
				}
			}else{
				// A null result means the call returned nothing or the row list was missing;
				// otherwise the server's error message is shown only when it is non-empty.
				if (resultInstance == null) {
					CroutonUtil.showCrouton(AdvisorActivity.this, "获取数据为空！", 1);
				} else {
					if(!TextUtils.isEmpty(resultInstance.ERRORMESSAGE))
						CroutonUtil.showCrouton(AdvisorActivity.this,
								resultInstance.ERRORMESSAGE, 2);
				}
			}
					// Runs on every path, so the dialog opened in onPreExecute is dismissed
					// whatever the result.
					AndroidTools.cancleProgressDialog(AdvisorActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "clubcardGuid", "clubGuid", "consultantGuid","token" };
			String[] values = { params[0], params[1], params[2], params[3] };
			String[] properties1 = { "CONSULTANTGUID", "CONSULTANTNAME",
					"CONSULTANTJOBNUM", "CONSULTANTID" };
			resultInstance = getSoapResultLists("GetClubCardConsultant", keys, values,
					properties1);
			if (resultInstance == null){
				return false;
			}else{
				// Only the server code "0" counts as success; any other code, including an unset
				// VALUE, falls to the error branch.
				if ("0".equals(resultInstance.VALUE)) {
					// A missing row list means the reply could not be parsed, so report it as no data.
					if (resultInstance.arrayLists == null) {
						resultInstance = null;
						return false;
					}
					return true;
				} else {
					return false;
				}
			}
			
		}

	}

	/**
	 * Sends the SOAP request and flattens the reply: the first child holds the status fields, and
	 * each of its properties from index 4 onward is one row. A null reply yields an empty
	 * ResultInstance rather than null. A parse exception is printed, and the partly filled
	 * instance is still returned.
	 */
	public static ResultInstance getSoapResultLists(final String method,
			final String[] keys, final String[] values,
			final String[] properties1) {
		ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		if (detail == null) {
			return new ResultInstance();
		} else {
			ResultInstance resultInstance = new ResultInstance();
			try {
				SoapObject soapChilds = ((SoapObject) detail.getProperty(0));
				resultInstance.VALUE = soapChilds.getProperty("VALUE")
						.toString();
				resultInstance.ERRORMESSAGE = soapChilds.getProperty(
						"ERRORMESSAGE").toString();
				
				CONSULTANTGROUPNAME = soapChilds.getProperty(
						"CONSULTANTGROUPNAME").toString();

				// Rows start after the first four properties, e.g. 7 properties give count 3 and
				// rows at indices 4, 5 and 6. With count 0 or less the initial empty list is kept,
				// so the caller sees an empty list and shows the no-data layout.
				int count = soapChilds.getPropertyCount() - 4;
				if (count > 0) { // 解析服务器返回的数据集
					SoapObject chd;
					datas = new ArrayList<HashMap<String, String>>();
					for (int i = 4; i < soapChilds.getPropertyCount(); i++) {
						chd = (SoapObject) soapChilds.getProperty(i);
						HashMap<String, String> map = new HashMap<String, String>();
						for (int k = 0; k < properties1.length; k++) {
							String proString = properties1[k];
							// Only properties the row actually holds are copied, so a map may lack
							// some of the requested keys.
							if (chd.hasProperty(proString))
								map.put(proString,
										chd.getPropertyAsString(proString));
						}
						datas.add(map);
					}
				}
				resultInstance.setArrayLists(datas);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultInstance;
		}
	}

	private class MemberCardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The adapter is created only after mDatas is found non-null and non-empty, so the
			// count comes straight from it.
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
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so the TextView lookup happens once
			// per inflated row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(AdvisorActivity.this).inflate(
						R.layout.advisor_template, null);

				holder.tv_detail = (TextView) convertView
						.findViewById(R.id.tv_detail);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String,String> data = mDatas.get(position);
			if(data !=null){
				// Renders the consultant name followed by the job number in full-width
				// parentheses, labelled as the job number.
				holder.tv_detail.setText(data.get("CONSULTANTNAME")+"（"+"工号："+data.get("CONSULTANTJOBNUM")+"）");
			}
			return convertView;
		}
	}

	class ViewHolder {
		TextView tv_detail;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
