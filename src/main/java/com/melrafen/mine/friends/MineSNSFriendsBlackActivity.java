/*
 * Shows a grid of the members returned by the server's GetSnsHateList SOAP method, one page of
 * rowNum rows at a time. The first load in onCreate, pull-to-refresh and load-more each start a
 * new GetSnsHateListAsyncTask with the page number, page size, GUID and token. On a worker thread,
 * getSoapResultMessage flattens the SOAP reply into maps of six fields. Back on the UI thread, the
 * task merges them into the shared mSnsDatas list and switches between the grid and the no-data
 * layout. SnsGridAdapter draws each row from mSnsDatas, and tapping an avatar opens
 * MineSNSFriendAccount for that member.
 */
package com.melrafen.mine.friends;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.view.GridViewWithLoad;
import com.melrafen.view.GridViewWithLoad.OnLoadMoreListener;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * SNS屏蔽的人列表界面
 */
public class MineSNSFriendsBlackActivity extends BaseActivity implements
		OnClickListener, PtrHandler, OnLoadMoreListener {
	private Intent intent;
	private TextView mTvTitle;
	private PtrClassicFrameLayout mPtrFrameLayout;
	private GridViewWithLoad mFriendsGridView;
	private RelativeLayout mLayoutNoData;
	private ArrayList<HashMap<String, String>> mSnsDatas = new ArrayList<HashMap<String, String>>();
	private GetSnsHateListAsyncTask mHateListTask;
	private SnsGridAdapter mAdapter;
	/**
	 * pageNum is the 1-based page sent to the server and rowNum is the page size. onRefreshBegin
	 * resets pageNum to 1 and onLoad increments it before requesting.
	 */
	private int pageNum = 1, rowNum = 30;
	/**
	 * Nothing here sets this back to false, so only the first load from onCreate shows the
	 * blocking progress dialog; refresh and load-more rely on their own indicators.
	 */
	private boolean mIsRefreshOrLoadMore = false;//是否是上拉刷新或加载更多
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sns_hate_friends);
		changeSkin(findViewById(R.id.title));
		findViews();
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mTvTitle.setText("屏蔽的人");
		
		//得到屏蔽列表
		mHateListTask = new GetSnsHateListAsyncTask();
		// Parameter order must match the keys array in doInBackground: page, rows, member GUID,
		// token.
		mHateListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageNum+"",rowNum+"",Constant.GUID,Constant.UTOKEN);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// If either credential is empty, both are reloaded from shared preferences, so requests
		// sent after resuming carry the stored GUID and token.
		Constant.initServerData(getApplicationContext());
		if (AndroidTools.checkIfNULL(Constant.GUID)
				|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(), Constant.GUID_SP,
					"");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void findViews(){
		mPtrFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.hate_ptr_frame);
		mFriendsGridView = (GridViewWithLoad) findViewById(R.id.friends_list);
		mLayoutNoData = (RelativeLayout) findViewById(R.id.bingclub_layout);
		findViewById(R.id.btn_like).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		mPtrFrameLayout.setPtrHandler(this);
		mFriendsGridView.setOnLoadMoreListener(this);
	}
	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
			View header) {
		// The library helper lets a pull start only when the content can be pulled down.
		return PtrDefaultHandler.checkContentCanBePulledDown(frame, content,
				header);
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		mIsRefreshOrLoadMore = true;
		pageNum = 1;
		mHateListTask = new GetSnsHateListAsyncTask();
		mHateListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageNum+"",rowNum+"",Constant.GUID,Constant.UTOKEN);
	}

	@Override
	public void onLoad() {
		mIsRefreshOrLoadMore = true;
		// The page advances before the request is sent; it stays advanced even when that page
		// comes back empty.
		pageNum++;
		mHateListTask = new GetSnsHateListAsyncTask();
		mHateListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageNum+"",rowNum+"",Constant.GUID,Constant.UTOKEN);		
	}
	/**
	 * Both indicators are ended after every request, whichever gesture started it.
	 */
	private void onLoadFinish() {
		mPtrFrameLayout.refreshComplete();
		mFriendsGridView.completeLoad();
	}
	

	class GetSnsHateListAsyncTask extends AsyncTask<String, Void, Boolean> {
		private ArrayList<HashMap<String, String>> snsDatasTmp;
		/**
		 * The page string of this request, kept so onPostExecute can tell a first-page reload from
		 * an append.
		 */
		private String requestPage;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!mIsRefreshOrLoadMore) {
				AndroidTools.showProgressDialog(MineSNSFriendsBlackActivity.this);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "pageNum", "rowNum", "memberGuid", "token" };
			// getSoapResultMessage returns an empty list rather than null when the request or
			// parsing fails, and keeps any rows parsed before an exception.
			String[] values = { params[0], params[1], params[2], params[3] };
			String propertyList = "LISTS";
			String[] itemProperties = { "MEMBER_GUID", "AVATAR_SHOW_STATE",
					"AVATAR", "AVATAR_VERSION", "ONLINE_STATE", "DISTANCE" };
			requestPage = params[0];
			snsDatasTmp = getSoapResultMessage("GetSnsHateList",
					keys, values, propertyList, itemProperties);
			return snsDatasTmp != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (snsDatasTmp != null){
				// Page "1" replaces the list; other pages append. For example, refreshing after
				// two pages (60 rows) leaves only the 30 new rows.
				if ("1".equals(requestPage)){
					mSnsDatas.clear();
				}
				mSnsDatas.addAll(snsDatasTmp);
			}
			// Visibility depends on all accumulated rows, not on this page, so an empty later page
			// keeps the grid shown.
			result = (mSnsDatas != null && mSnsDatas.size()>0) ? true : false;
			onLoadFinish();
			if (result) {
				showClassDetails();
				mPtrFrameLayout.setVisibility(View.VISIBLE);
				mLayoutNoData.setVisibility(View.GONE);
			} else {
				mPtrFrameLayout.setVisibility(View.GONE);
				mLayoutNoData.setVisibility(View.VISIBLE);
			}
			if (!mIsRefreshOrLoadMore) {
				AndroidTools.cancleProgressDialog(MineSNSFriendsBlackActivity.this);
			}
		}
	}

	class ViewHolder {
		TextView tv_name;
		ImageView img_filter_online;
		TextView tv_distance;
		ImageView img_sns_photo;
	}

	/**
	 * The adapter reads mSnsDatas directly, so after the first attach a change notification is
	 * enough to show the in-place updates.
	 */
	void showClassDetails() {		
		if (mAdapter == null){
			mAdapter = new SnsGridAdapter();
			mFriendsGridView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	private class SnsGridAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return mSnsDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mSnsDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every cell is disabled, so grid item clicks never fire; the only interaction is the
			// avatar click listener set in getView.
			return false;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {

			ViewHolder holder = null;
			// View-holder pattern: views are looked up once per inflated cell and reused when the
			// grid recycles it.
			if (contentView == null) {
				holder = new ViewHolder();
				contentView = LayoutInflater.from(
						MineSNSFriendsBlackActivity.this).inflate(
						R.layout.sns_friends_item, null);
				holder.img_filter_online = (ImageView) contentView
						.findViewById(R.id.img_filter_online);
				holder.img_sns_photo = (ImageView) contentView
						.findViewById(R.id.img_sns_photo);
				holder.tv_distance = (TextView) contentView
						.findViewById(R.id.tv_distance);
				holder.tv_name = (TextView) contentView
						.findViewById(R.id.tv_member_name);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			final HashMap<String, String> data = mSnsDatas.get(position);
			
			String distance = data.get("DISTANCE");
			// Under 1000 the raw text keeps its value with 米 appended, e.g. "850" becomes "850米".
			// Otherwise it is shown in kilometres with two decimals, e.g. 1500 gives 1.5 and then
			// "1.50千米".
			if (AndroidTools.checkIfNULL(distance)){
				distance = "距离不详";
			} else {
				float length = Float.parseFloat(distance);
				if (length<1000){
					distance+="米";
				} else {
					DecimalFormat df = new DecimalFormat("#.00");
					distance = df.format(length/1000) +"千米";
				}
			}
			holder.tv_distance.setText(distance);
			String avatar = data.get("AVATAR");
			// An empty value, "NULL" or text containing "anyType" is treated as no avatar.
			if (avatar != null && !avatar.equals("") && !"NULL".equals(avatar) && !avatar.contains("anyType")) {
				// replace swaps every ".jpg" for "_l.jpg", so an avatar of "a/b.jpg" loads
				// IMAGEURL followed by "a/b_l.jpg".
				String imageUrl = (Constant.IMAGEURL + avatar).replace(".jpg",
						"_l.jpg");
				ImageLoader.getInstance()
				.displayImage(
						imageUrl, 
						holder.img_sns_photo,
						MyApplication.getDefImageOptions(),
						MyApplication.getLoadingListener());
			} else {
				// Loading a null URI resets a recycled cell so it does not keep the previous row's
				// photo.
				ImageLoader.getInstance().displayImage(null,
						holder.img_sns_photo,
						MyApplication.getDefImageOptions());
			}
			// Only the exact value "1" counts as online; the name field shows the online-status
			// text instead of a name.
			if ("1".equals(data.get("ONLINE_STATE"))) {
				holder.img_filter_online.setVisibility(View.VISIBLE);
				holder.tv_name.setText("在线");
			} else {
				holder.img_filter_online.setVisibility(View.GONE);
				holder.tv_name.setText("不在线");
			}

			// The listener is set again on every bind so that a recycled cell opens the member of
			// its current row.
			holder.img_sns_photo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					intent = new Intent(MineSNSFriendsBlackActivity.this,
							MineSNSFriendAccount.class);
					intent.putExtra("MEMBER_GUID", data.get("MEMBER_GUID"));
					intent.putExtra("DISTANCE", data.get("DISTANCE"));
					startActivity(intent);
				}
			});

			return contentView;
		}
	}

	/**
	 * Sends the SOAP call, takes the first property of the reply, then the named list inside it.
	 * For each child it builds a map of the requested fields from their toString values. A missing
	 * field or list throws inside the try, which ends parsing and returns whatever rows were
	 * complete.
	 */
	public static ArrayList<HashMap<String, String>> getSoapResultMessage(
			String methodName, String[] keys, String[] values,
			String propertyList, String[] itemProperties) {
		ArrayList<HashMap<String, String>> messageList = new ArrayList<HashMap<String, String>>();
		SoapObject sopObject = ServerRequestApi.doSoapRequest(methodName, keys,
				values);
		if (sopObject != null) {
			try {
				SoapObject result = (SoapObject) sopObject.getProperty(0);
				SoapObject listSop = (SoapObject) result
						.getProperty(propertyList);
				for (int i = 0; i < listSop.getPropertyCount(); i++) {
					SoapObject childSop = (SoapObject) listSop.getProperty(i);
					HashMap<String, String> propertyValues = new HashMap<String, String>();
					for (int j = 0; j < itemProperties.length; j++) {
						String item = itemProperties[j];
						String value = (childSop.getProperty(item)).toString();
						propertyValues.put(item, value);
					}
					messageList.add(propertyValues);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return messageList;
	}

	@Override
	public void onClick(View v) {
		// Only the back button is handled here.
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		}
	}
	private void cancelTask() {
		// Only the task currently held in mHateListTask is passed for cancellation.
		AsyncTask<?, ?, ?>[] tasks = new AsyncTask<?, ?, ?>[]{mHateListTask};
		CommonUtil.cancelTask(tasks);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelTask();
	}
}
