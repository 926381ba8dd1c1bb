/*
 * Shows, in a pull-to-refresh grid, the members returned by the GetSnsLikeList SOAP call, 30 rows
 * per page. onCreate, onRefreshBegin and onLoad each start a new GetSnsLikeListAsyncTask with the
 * page number, page size and the GUID and UTOKEN held in Constant. The task fetches rows off the
 * main thread through getSoapResultMessage, then on the main thread replaces or extends mSnsDatas
 * and shows the grid or the no-data layout. SnsGridAdapter reads mSnsDatas directly, so the list
 * changes only in onPostExecute, just before the adapter is notified. Tapping a member's photo
 * opens MineSNSFriendAccount for that member.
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
import com.melrafen.mine.CaptureActivity;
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

public class MineSNSFriendsLikeActivity extends BaseActivity implements
		OnClickListener, PtrHandler, OnLoadMoreListener {

	private PtrClassicFrameLayout mPtrFrameLayout;
	private GridViewWithLoad mFriendsGridView;
	private RelativeLayout mNoDataLayout; // 无数据时的展示布局
	private SnsGridAdapter mAdapter;

	/**
	 * Rows shown by the grid, one map per member keyed by the SOAP property names; filled only in
	 * onPostExecute and read by SnsGridAdapter.
	 */
	private ArrayList<HashMap<String, String>> mSnsDatas = new ArrayList<HashMap<String, String>>();
	/**
	 * Holds only the most recently started task, which is the one cancelTask passes on.
	 */
	private GetSnsLikeListAsyncTask mLikeListTask; // 点赞
	/**
	 * Page last requested; starts at 1, is reset by refresh, raised by load-more and stepped back
	 * when a later page fails.
	 */
	private int mPageNum = 1;
	private int mPageSize = 30;
	/**
	 * Set by refresh and load-more and never cleared, so the blocking progress dialog appears only
	 * for the first load started in onCreate.
	 */
	private boolean mIsRefreshOrLoadMore = false;

	private Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sns_like_friends);
		changeSkin(findViewById(R.id.title));
		findViews();

		// Page 1 is requested at once; mIsRefreshOrLoadMore is still false here, so this load
		// shows the progress dialog.
		mLikeListTask = new GetSnsLikeListAsyncTask();
		mLikeListTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { "" + mPageNum, "" + mPageSize, Constant.GUID, Constant.UTOKEN });
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		// If either value is still empty after initServerData, both are read back from shared
		// preferences, with the empty string as default.
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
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

	private void findViews() {
		mPtrFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.friend_ptr_frame);
		mFriendsGridView = (GridViewWithLoad) findViewById(R.id.friends_list);
		mNoDataLayout = (RelativeLayout) findViewById(R.id.bingclub_layout);

		findViewById(R.id.btn_like).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_about).setOnClickListener(this);

		// The activity itself answers both pull-to-refresh (checkCanDoRefresh, onRefreshBegin) and
		// the grid's load-more (onLoad).
		mPtrFrameLayout.setPtrHandler(this);
		mFriendsGridView.setOnLoadMoreListener(this);
	}

	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
			View header) {
		// A refresh may start only when the library's default check finds the content can be
		// pulled down.
		return PtrDefaultHandler.checkContentCanBePulledDown(frame, content,
				header);
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		mIsRefreshOrLoadMore = true;
		// Requesting page 1 makes onPostExecute clear the list before adding the new rows.
		mPageNum = 1;
		mLikeListTask = new GetSnsLikeListAsyncTask();
		mLikeListTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { "" + mPageNum, "" + mPageSize, Constant.GUID, Constant.UTOKEN });
	}

	@Override
	public void onLoad() {
		mIsRefreshOrLoadMore = true;
		// The page is raised before the request and lowered again in onPostExecute if it fails.
		// E.g. after page 2 loaded, a load asks for 3; on failure mPageNum returns to 2, so the
		// next load asks for 3 again.
		mPageNum++;
		mLikeListTask = new GetSnsLikeListAsyncTask();
		mLikeListTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { "" + mPageNum, "" + mPageSize, Constant.GUID, Constant.UTOKEN });
	}

	private void onLoadFinish() {
		// Stops both the refresh header and the load-more footer, whichever gesture started the
		// task.
		mPtrFrameLayout.refreshComplete();
		mFriendsGridView.completeLoad();
	}

	private void showClassDetails() {
		// The adapter is created and attached on the first non-empty result; after that it is only
		// notified.
		if (mAdapter == null) {
			mAdapter = new SnsGridAdapter();
			mFriendsGridView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * get soap message
	 * 
	 * @param method
	 * @param keys
	 * @param values
	 * @param listProperty
	 * @param itemProperties
	 * @return
	 */
	public static ArrayList<HashMap<String, String>> getSoapResultMessage(
			String method, String[] keys, String[] values,
			String listProperty, String[] itemProperties) {
		// Returns null when the response is null or cannot be read, including a missing property.
		ArrayList<HashMap<String, String>> dates = new ArrayList<HashMap<String, String>>();
		// Expects the response's first child to hold the list under listProperty, each child of
		// which is one row; each row becomes a map from every name in itemProperties to its text.
		// E.g. 2 rows and 6 names give 2 maps of 6 entries, and an empty list gives an empty
		// result rather than null.
		SoapObject detail = ServerRequestApi
				.doSoapRequest(method, keys, values);
		if (detail != null) {
			try {
				SoapObject soapChilds = (SoapObject) detail.getProperty(0);
				SoapObject sopSoapObject = (SoapObject) soapChilds
						.getProperty(listProperty);
				for (int k = 0; k < sopSoapObject.getPropertyCount(); k++) {
					SoapObject sopSoapObject1 = (SoapObject) sopSoapObject
							.getProperty(k);
					HashMap<String, String> datesMap = new HashMap<String, String>();
					for (int n = 0; n < itemProperties.length; n++) {
						String property = itemProperties[n];
						// A missing property throws here, and the whole result is then null.
						datesMap.put(property,
								sopSoapObject1.getProperty(property).toString());
					}
					dates.add(datesMap);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		// A null response skips parsing and yields null, the same as a parse failure.
		return detail != null ? dates : null;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_about:
			// The about button opens CaptureActivity and names the caller through the activityFrom
			// extra.
			mIntent = new Intent(MineSNSFriendsLikeActivity.this,
					CaptureActivity.class);
			mIntent.putExtra("activityFrom", "ProgressActivity");
			startActivity(mIntent);
			break;
		}
	}

	private void cancelTask() {
		// Passes the one task held in mLikeListTask to the shared cancel helper.
		AsyncTask[] mAsyncTasks = { mLikeListTask };
		CommonUtil.cancelTask(mAsyncTasks);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelTask();
	}

	class GetSnsLikeListAsyncTask extends AsyncTask<String, Void, Boolean> {

		private ArrayList<HashMap<String, String>> snsDatasTmp;
		private int pageNum;

		protected void onPreExecute() {
			super.onPreExecute();
			if (!mIsRefreshOrLoadMore)
				AndroidTools.showProgressDialog(MineSNSFriendsLikeActivity.this);
		}

		protected Boolean doInBackground(String... params) {
			// The page number is taken from this task's own parameters, so onPostExecute acts on
			// the page this task fetched even if mPageNum has moved since.
			pageNum = Integer.parseInt(params[0]);
			// Keys and values pair by position: page, row count, member GUID, token.
			String[] keys = new String[] { "pageNum", "rowNum", "memberGuid",
					"token" };
			String[] values = new String[] { params[0], params[1], params[2],
					params[3] };
			String propertyList = "LISTS";
			// These names become the map keys the adapter reads, such as DISTANCE, AVATAR,
			// ONLINE_STATE and MEMBER_GUID.
			String[] properties1 = new String[] { "MEMBER_GUID",
					"AVATAR_SHOW_STATE", "AVATAR", "AVATAR_VERSION",
					"ONLINE_STATE", "DISTANCE" };
			snsDatasTmp = getSoapResultMessage("GetSnsLikeList", keys, values,
					propertyList, properties1);
			return snsDatasTmp != null;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The indicators stop before the result is checked, so they also end after a failed
			// load.
			onLoadFinish();
			// Page 1 replaces the list and later pages append to it. A failed later page is
			// requested again on the next load. The result is true whenever any rows exist,
			// including rows from earlier pages when this page came back empty.
			if (snsDatasTmp != null) {
				if (pageNum == 1)
					mSnsDatas.clear();
				mSnsDatas.addAll(snsDatasTmp);
			} else if (pageNum > 1)
				mPageNum--;
			result = mSnsDatas.size() > 0;
			if (result) {
				showClassDetails();
				// The no-data layout is hidden while at least one row exists and shown otherwise.
				// When it is shown, an existing adapter is still notified so the grid empties.
				mNoDataLayout.setVisibility(View.GONE);
			} else {
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
				mNoDataLayout.setVisibility(View.VISIBLE);
			}
			// 非刷新/加载更多时，关闭进度框
			if (!mIsRefreshOrLoadMore)
				AndroidTools.cancleProgressDialog(MineSNSFriendsLikeActivity.this);
		}
	}

	/**
	 * GridView适配器
	 */
	private class SnsGridAdapter extends BaseAdapter {

		public int getCount() {
			return mSnsDatas.size();
		}

		public Object getItem(int position) {
			return mSnsDatas.get(position);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public boolean areAllItemsEnabled() {
			// All items are disabled, so the grid reports no item clicks; taps reach only the
			// photo's own listener set in getView.
			return false;
		}

		public boolean isEnabled(int position) {
			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row view is inflated only when none is recycled; its child views are then cached
			// in a ViewHolder kept as the view's tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(
						MineSNSFriendsLikeActivity.this).inflate(
						R.layout.sns_friends_item, null);
				holder = new ViewHolder();
				holder.img_filter_online = (ImageView) convertView
						.findViewById(R.id.img_filter_online);
				holder.img_sns_photo = (ImageView) convertView
						.findViewById(R.id.img_sns_photo);
				holder.tv_distance = (TextView) convertView
						.findViewById(R.id.tv_distance);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_member_name);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// The map is final so the photo's click listener can use it. That listener is set
			// again on every bind because recycled views would otherwise open the previous row's
			// member.
			final HashMap<String, String> data = mSnsDatas.get(position);

			/* 距离显示设置 */
			String distance = data.get("DISTANCE");
			// A missing distance shows an unknown label. Values under 1000 keep the server's text
			// plus 米, and larger ones are divided by 1000 and shown with two decimals: 800 gives
			// 800米, 1500 gives 1.50千米.
			if (AndroidTools.checkIfNULL(distance))
				distance = "距离不详";
			else {
				float tmp = Float.parseFloat(distance);
				if (tmp < 1000)
					distance = data.get("DISTANCE") + "米";
				else {
					DecimalFormat df = new DecimalFormat("#.00");
					distance = df.format(tmp / 1000) + "千米";
				}
			}
			holder.tv_distance.setText(distance);

			/* 图片加载 */
			String avatar = data.get("AVATAR");
			// An avatar counts as absent when it is null, empty, the text NULL, or contains
			// anyType.
			if (avatar != null && !avatar.equals("")
					&& !"NULL".equals(avatar) && !avatar.contains("anyType")) {
				String imageUrl = Constant.IMAGEURL + avatar;
				// The _l variant of the image is requested by replacing .jpg with _l.jpg, so a
				// path ending photo.jpg is loaded as photo_l.jpg; every .jpg in the URL is
				// replaced.
				imageUrl = imageUrl.replace(".jpg", "_l.jpg");
				ImageLoader.getInstance().displayImage(imageUrl,
						holder.img_sns_photo,
						MyApplication.getDefImageOptions(),
						MyApplication.getLoadingListener());
			} else {
				// A null URI still goes through the loader, so a recycled view is reset instead of
				// keeping the previous row's avatar.
				ImageLoader.getInstance().displayImage(null,
						holder.img_sns_photo,
						MyApplication.getDefImageOptions());
			}

			/* 设置在线状态 */
			if ("1".equals(data.get("ONLINE_STATE"))) {
				// Only the exact string 1 counts as online; any other value, or none, hides the
				// indicator and puts 不在线 in tv_name.
				holder.img_filter_online.setVisibility(View.VISIBLE);
				holder.tv_name.setText("在线");
			} else {
				holder.img_filter_online.setVisibility(View.GONE);
				holder.tv_name.setText("不在线");
			}

			/* 点击事件 */
			holder.img_sns_photo.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					mIntent = new Intent(MineSNSFriendsLikeActivity.this,
							MineSNSFriendAccount.class);
					// The raw DISTANCE text is passed, not the formatted label.
					mIntent.putExtra("MEMBER_GUID", data.get("MEMBER_GUID"));
					mIntent.putExtra("DISTANCE", data.get("DISTANCE"));
					startActivity(mIntent);
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches the child views of one recycled row so getView does not search the layout again.
	 */
	class ViewHolder {
		public TextView tv_distance;
		public TextView tv_name;
		public ImageView img_sns_photo;
		public ImageView img_filter_online;
	}
}
