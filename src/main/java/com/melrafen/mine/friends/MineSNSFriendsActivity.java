/*
 * Shows a paged grid of members fetched with the SOAP method "GetSnsListNew", with
 * pull-to-refresh, load-more at the bottom and a filter screen. onCreate, onRefreshBegin, onLoad
 * and a matching onActivityResult each start a GetSnsListNewAsyncTask with the page number, page
 * size, Constant.GUID, Constant.UTOKEN and "0". Its background step turns the response into string
 * maps through getSoapResultMessage. Its UI step merges them into mSnsDatas, ends both loading
 * indicators and creates or notifies SnsGridAdapter. A static field exposes the live activity
 * until onDestroy clears it.
 */
package com.melrafen.mine.friends;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class MineSNSFriendsActivity extends BaseActivity implements View.OnClickListener, PtrHandler, GridViewWithLoad.OnLoadMoreListener {

	/**
	 * Sent when opening the filter screen; onActivityResult reloads only when this code comes back
	 * paired with FRIEND_RESULT_CODE.
	 */
	public static final int FRIEND_REQUSET_CODE = 101;
	public static final int FRIEND_RESULT_CODE = 102;

	/**
	 * Rows gathered across pages, each keyed by response field name; the adapter reads this list
	 * directly, so it is changed only on the UI thread.
	 */
	private ArrayList<HashMap<String, String>> mSnsDatas = new ArrayList<HashMap<String, String>>();

	private GetSnsListNewAsyncTask mAllNewListTask;
	private SnsGridAdapter mAdapter;
	private GridViewWithLoad mFriendsGridView;
	private Intent mIntent;
	/**
	 * 1-based page; reset to 1 by refresh and filter, incremented by load-more.
	 */
	private int mPageNum = 1;
	private int mPageSize = 30;
	private PtrClassicFrameLayout mPtrFrameLayout;
	/**
	 * Set by a filter result so the next finished task replaces the rows instead of appending to
	 * them.
	 */
	private boolean mIsFilterRefresh = false;
	private static MineSNSFriendsActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sns_friends);
		changeSkin(findViewById(R.id.title));
		findViews();
		instance = this;

		if (mSnsDatas != null) {
			mSnsDatas.clear();
		}

		initData();
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initData() {
		Constant.initServerData(getApplicationContext());

		// If either value is empty, both are reloaded from shared preferences, with "" as the
		// default.
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}

		if (mSnsDatas != null) {
			mSnsDatas.clear();
		}
		mAllNewListTask = new GetSnsListNewAsyncTask();
		// The fifth argument is parsed to an int in doInBackground and passed on as isLike.
		mAllNewListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + mPageNum, "" + mPageSize, Constant.GUID, Constant.UTOKEN, "0");
	}

	private void findViews() {
		mPtrFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.friend_ptr_frame);
		mFriendsGridView = (GridViewWithLoad) findViewById(R.id.friends_list);
		mFriendsGridView.setOnLoadMoreListener(this);
		mPtrFrameLayout.setPtrHandler(this);
		findViewById(R.id.btn_like).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_about).setOnClickListener(this);
	}

	private void onLoadFinish() {
		mPtrFrameLayout.refreshComplete();
		mFriendsGridView.completeLoad();
	}

	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
		return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		// Page 1 is fetched again without clearing mSnsDatas, so only returned rows that differ
		// from every existing row are added.
		mPageNum = 1;
		mAllNewListTask = new GetSnsListNewAsyncTask();
		mAllNewListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + mPageNum, "" + mPageSize, Constant.GUID, Constant.UTOKEN, "0");
	}

	@Override
	public void onLoad() {
		// With 30 rows per page, the first load-more asks for page 2.
		mPageNum += 1;
		mAllNewListTask = new GetSnsListNewAsyncTask();
		mAllNewListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + mPageNum, "" + mPageSize, Constant.GUID, Constant.UTOKEN, "0");
	}

	class GetSnsListNewAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		private ArrayList<HashMap<String, String>> mTempData;

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "pageNum", "rowNum", "memberGuid", "token" };
			// Order follows the execute calls: page, page size, GUID, token; params[4] is used
			// below.
			String[] values = { params[0], params[1], params[2], params[3] };

			String propertyState = "VALUE";
			String propertyList = "LISTS";
			String[] memberFields = { "MEMBER_GUID", "AVATAR_SHOW_STATE", "MEMBER_NAME", "AVATAR", "AVATAR_VERSION", "ONLINE_STATE", "DISTANCE" };

			mTempData = MineSNSFriendsActivity.getSoapResultMessage("GetSnsListNew", keys, values, propertyState, propertyList, memberFields,
					Integer.valueOf(params[4]));
			// True only for a non-empty result; onPostExecute ignores it and reads mTempData
			// instead.
			return mTempData != null && mTempData.size() > 0 ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Clearing waits until here so old rows stay visible while the filtered page loads.
			if (mIsFilterRefresh) {
				mSnsDatas.clear();
				mIsFilterRefresh = false;
			}
			if (mTempData != null) {
				for (int i = 0; i < mTempData.size(); i++) {
					HashMap<String, String> data = mTempData.get(i);
					// contains uses HashMap equality, so a row is skipped only when every field
					// matches; the same member with a changed DISTANCE is added again.
					if (!mSnsDatas.contains(data)) {
						mSnsDatas.add(data);
					}
				}
			}
			// Runs even for an empty or failed fetch, so the pull header and the load-more footer
			// never stay stuck.
			onLoadFinish();
			showClassDetails();
		}
	}

	private void showClassDetails() {
		// The adapter is created on the first finished load; later loads only notify it.
		if (mAdapter == null) {
			mAdapter = new SnsGridAdapter();
			mFriendsGridView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	public static MineSNSFriendsActivity getInstance() {
		return instance;
	}

	// Reads the list under listKey from the first child of the response and maps the requested fields of each item.
	public static ArrayList<HashMap<String, String>> getSoapResultMessage(String method, String keys[], String values[], String propertyState,
			String listKey, String fields[], int isLike) {
		ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		// A null response returns an empty list.
		if (detail != null) {
			try {
				// The list is read from the first child of the response. Any cast or lookup error
				// ends the walk, is printed, and leaves the rows mapped so far in the result.
				SoapObject valueNode = (SoapObject) detail.getProperty(0);
				SoapObject list = (SoapObject) valueNode.getProperty(listKey);
				for (int k = 0; k < list.getPropertyCount(); k++) {
					SoapObject item = (SoapObject) list.getProperty(k);
					HashMap<String, String> data = new HashMap<String, String>();
					for (int n = 0; n < fields.length; n++) {
						String property = fields[n];
						// A field that yields null makes toString throw, which stops mapping at
						// this item.
						data.put(property, item.getProperty(property).toString());
					}
					datas.add(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return datas;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_about:
			startActivityForResult(new Intent(this, MineSNSFriendsFilterActivity.class), FRIEND_REQUSET_CODE);
			break;
		case R.id.btn_like:
			mIntent = new Intent(MineSNSFriendsActivity.this, MineSNSFriendsLikeActivity.class);
			startActivity(mIntent);
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == FRIEND_REQUSET_CODE && resultCode == FRIEND_RESULT_CODE) {
			// Page 1 is fetched, and the flag makes onPostExecute clear the old rows before adding
			// the new ones.
			mIsFilterRefresh = true;
			mPageNum = 1;
			mAllNewListTask = new GetSnsListNewAsyncTask();
			mAllNewListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "" + mPageNum, "" + mPageSize, Constant.GUID, Constant.UTOKEN, "0");
		}

	}

	private void cancelTask() {
		// Only the most recently started task is referenced, because each new task overwrites
		// mAllNewListTask.
		AsyncTask<?, ?, ?>[] arr = { mAllNewListTask };
		CommonUtil.cancelTask(arr);
	}

	protected void onDestroy() {
		super.onDestroy();
		cancelTask();
		// The static field is cleared only if it still points to this activity, so a newer
		// instance keeps its reference.
		if (instance == this) {
			instance = null;
		}
	}

	private class SnsGridAdapter extends BaseAdapter {

		public int getCount() {
			return mSnsDatas.size();
		}

		public Object getItem(int position) {
			return mSnsDatas.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Grid cells are disabled, so tapping a cell does nothing; the avatar's own listener opens
		 * the profile.
		 */
		public boolean isEnabled(int position) {
			return false;
		}

		public View getView(final int position, View contentView, ViewGroup parent) {
			ViewHolder holder;
			if (contentView == null) {
				holder = new ViewHolder();
				contentView = LayoutInflater.from(MineSNSFriendsActivity.this).inflate(R.layout.sns_friends_item, null);
				holder.img_filter_online = (ImageView) contentView.findViewById(R.id.img_filter_online);
				holder.img_sns_photo = (ImageView) contentView.findViewById(R.id.img_sns_photo);
				holder.tv_distance = (TextView) contentView.findViewById(R.id.tv_distance);
				holder.tv_name = (TextView) contentView.findViewById(R.id.tv_member_name);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			final HashMap<String, String> data = mSnsDatas.get(position);

			// DISTANCE is in meters. Below 1000 the raw text gets "米". Otherwise it is divided by
			// 1000 with two decimals, so "1500" becomes "1.50千米". Non-numeric text makes
			// parseFloat throw.
			String distance = data.get("DISTANCE");
			if (AndroidTools.checkIfNULL(distance)) {
				distance = "距离不详";
			} else {
				float length = Float.parseFloat(distance);
				if (length < 1000) {
					distance = distance + "米";
				} else {
					DecimalFormat df = new DecimalFormat("#.00");
					distance = df.format(length / 1000) + "千米";
				}
			}
			holder.tv_distance.setText(distance);
			String avatar = data.get("AVATAR");
			if (!AndroidTools.checkIfNULL(avatar)) {
				String imageUrl = Constant.IMAGEURL + avatar;
				// Every ".jpg" in the URL becomes "_l.jpg", so "a.jpg" loads "a_l.jpg".
				imageUrl = imageUrl.replace(".jpg", "_l.jpg");
				ImageLoader.getInstance().displayImage(imageUrl, holder.img_sns_photo, MyApplication.getDefImageOptions(),
						MyApplication.getLoadingListener());
			} else {
				// Loading a null URL replaces the image left in a recycled cell, so it does not
				// show the previous member's avatar.
				ImageLoader.getInstance().displayImage(null, holder.img_sns_photo, MyApplication.getDefImageOptions());
			}
			if ("1".equals(data.get("ONLINE_STATE"))) {
				holder.img_filter_online.setVisibility(View.VISIBLE);
			} else {
				holder.img_filter_online.setVisibility(View.GONE);
			}

			holder.tv_name.setText(data.get("MEMBER_NAME"));
			// The listener is set on each bind, so a recycled cell opens the member now in its
			// row.
			holder.img_sns_photo.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					mIntent = new Intent(MineSNSFriendsActivity.this, MineSNSFriendAccount.class);
					mIntent.putExtra("MEMBER_GUID", data.get("MEMBER_GUID"));
					mIntent.putExtra("MEMBER_NAME", data.get("MEMBER_NAME"));
					mIntent.putExtra("DISTANCE", data.get("DISTANCE"));
					startActivity(mIntent);
				}
			});
			return contentView;
		}

		/**
		 * Cached child views, kept in the cell's tag so that recycled cells skip findViewById.
		 */
		class ViewHolder {
			ImageView img_sns_photo;
			ImageView img_filter_online;
			TextView tv_distance;
			TextView tv_name;
		}
	}
}
