/*
 * Shows, in a pull-to-refresh grid, the members returned by the GetSnsPhotoGoodList SOAP call for
 * the photo named by the photoGuid extra, 30 rows per page. onCreate and onRefreshBegin request
 * page 1, and onLoad requests the page after mPageNum, each through a new
 * GetSnsPhotoGoodListAsyncTask started with execute. The task fetches rows off the main thread
 * with getSoapResultMessage, then on the main thread updates mPageNum and snsDatas and refreshes
 * SnsGridAdapter, which reads snsDatas directly. Tapping a photo opens MineSNSFriendAccount for
 * that member.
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.view.GridViewWithLoad;
import com.melrafen.view.GridViewWithLoad.OnLoadMoreListener;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class MineSNSFriendsPraiseActivity extends BaseActivity implements
		OnClickListener, PtrHandler, OnLoadMoreListener {

	private PtrClassicFrameLayout mPtrFrameLayout;
	private GridViewWithLoad mPraiseGridView;
	private SnsGridAdapter mAdapter;

	/**
	 * Identifies the photo whose members are listed; read once from the launching intent and sent
	 * as the first request value.
	 */
	private String mPhotoGuid;
	/**
	 * Last page that loaded successfully; changed only in onPostExecute, so requests in flight
	 * never move it.
	 */
	private int mPageNum = 1;
	private int rowNum = 30;
	private Intent mIntent;

	/**
	 * Rows for the grid, keyed by SOAP property names; replaced when page 1 arrives and extended
	 * by later pages.
	 */
	private ArrayList<HashMap<String, String>> snsDatas = new ArrayList<HashMap<String, String>>();;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sns_praise_friends);
		changeSkin(findViewById(R.id.title));
		mPhotoGuid = getIntent().getStringExtra("photoGuid");

		findViews();

		// Parameters go in order: photo GUID, page, row count, member GUID, token, matching the
		// keys paired with them in doInBackground.
		new GetSnsPhotoGoodListAsyncTask().execute(mPhotoGuid, ""
				+ mPageNum, "" + rowNum, Constant.GUID, Constant.UTOKEN);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		// If either value is still empty after initServerData, both are read back from shared
		// preferences, with the empty string as default.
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

	private void findViews() {
		mPtrFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.praise_ptr_frame);
		mPraiseGridView = (GridViewWithLoad) findViewById(R.id.friends_list);

		findViewById(R.id.btn_like).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);

		// The activity itself handles both pull-to-refresh and the grid's load-more.
		mPtrFrameLayout.setPtrHandler(this);
		mPraiseGridView.setOnLoadMoreListener(this);
	}

	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
			View header) {
		return PtrDefaultHandler.checkContentCanBePulledDown(frame, content,
				header);
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		// A refresh always asks for page 1 and leaves mPageNum alone until the response arrives.
		new GetSnsPhotoGoodListAsyncTask().execute(mPhotoGuid, "1",
				"" + rowNum, Constant.GUID, Constant.UTOKEN);
	}

	@Override
	public void onLoad() {
		// Any page after 1 is appended to the rows already shown. mPageNum counts only the pages
		// that loaded, so a failed load asks for the same page again.
		new GetSnsPhotoGoodListAsyncTask().execute(mPhotoGuid, ""
				+ (mPageNum + 1), "" + rowNum, Constant.GUID, Constant.UTOKEN);
	}

	private void showClassDetails() {
		// Creates and attaches the adapter once, then only notifies it.
		if (mAdapter == null) {
			mAdapter = new SnsGridAdapter();
			mPraiseGridView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	public static ArrayList<HashMap<String, String>> getSoapResultMessage(
			String method, String[] keys, String[] values,
			String listProperty, String[] itemProperties) {

		// A null response or any missing property gives null, so a failed load is not taken for an
		// empty page.
		ArrayList<HashMap<String, String>> dates = new ArrayList<HashMap<String, String>>();
		// Reads the list under listProperty in the response's first child and turns each row into
		// a map from every name in itemProperties to its text. An empty list gives an empty
		// result.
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
		return detail == null ? null : dates;
	}

	class GetSnsPhotoGoodListAsyncTask extends AsyncTask<String, Void, Boolean> {

		private ArrayList<HashMap<String, String>> snsDatasTmp;
		/**
		 * Set from this task's own page parameter, so the result is applied to the page it
		 * fetched, not to whatever mPageNum holds when it returns.
		 */
		private boolean mFirstPage;

		protected Boolean doInBackground(String... params) {
			String[] keys = new String[] { "photoGuid", "pageNum", "rowNum",
					"memberGuid", "token" };
			String[] values = new String[] { params[0], params[1], params[2],
					params[3], params[4] };
			String propertyList = "LISTS";
			// Names read from each row; they become the map keys the adapter uses.
			String[] properties1 = new String[] { "MEMBER_GUID",
					"AVATAR_SHOW_STATE", "AVATAR", "AVATAR_VERSION",
					"ONLINE_STATE" };
			snsDatasTmp = getSoapResultMessage("GetSnsPhotoGoodList", keys,
					values, propertyList, properties1);
			mFirstPage = "1".equals(params[1]);
			return snsDatasTmp != null;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// Only a success moves the page: page 1 resets mPageNum to 1, and any other page
				// counts one more. E.g. with page 2 loaded, a load-more success sets 3, while a
				// failure leaves 2 and keeps the shown rows.
				mPageNum = mFirstPage ? 1 : mPageNum + 1;
				if (mFirstPage)
					snsDatas.clear();
				snsDatas.addAll(snsDatasTmp);
			}
			result = snsDatas.size() > 0;
			// With no rows and no adapter nothing is attached. Once an adapter exists it is
			// notified even when the list has become empty.
			if (result || mAdapter != null)
				showClassDetails();
			// Both the refresh header and the load-more footer are stopped, whichever gesture
			// started the task and whether or not it succeeded.
			if (mPtrFrameLayout != null)
				mPtrFrameLayout.refreshComplete();
			if (mPraiseGridView != null)
				mPraiseGridView.completeLoad();
		}
	}

	/**
	 * GridView适配器
	 */
	class SnsGridAdapter extends BaseAdapter {

		public int getCount() {
			return snsDatas.size();
		}

		public Object getItem(int position) {
			return snsDatas.get(position);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * All items are disabled, so taps reach only the photo's own listener set in getView.
		 */
		public boolean areAllItemsEnabled() {
			return false;
		}

		public boolean isEnabled(int position) {
			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row view is inflated only when none is recycled; its child views are cached in a
			// ViewHolder kept as the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(
						MineSNSFriendsPraiseActivity.this).inflate(
						R.layout.sns_friends_item, null);
				holder = new ViewHolder();
				holder.img_filter_online = (ImageView) convertView
						.findViewById(R.id.img_filter_online);
				holder.img_sns_photo = (ImageView) convertView
						.findViewById(R.id.img_sns_photo);
				holder.tv_distance = (TextView) convertView
						.findViewById(R.id.tv_distance);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// The map is final so the photo's click listener, set again on every bind because
			// views are recycled, opens this row's member. Below, only the exact ONLINE_STATE 1
			// shows the online indicator.
			final HashMap<String, String> data = snsDatas.get(position);
			/* 距离展示 */
			String DISTANCE = data.get("DISTANCE");
			// A missing distance shows an unknown label; any other value is shown as given with 千米
			// appended, without any unit conversion.
			if (AndroidTools.checkIfNULL(DISTANCE))
				DISTANCE = "距离：暂未知";
			else
				DISTANCE = DISTANCE + "千米";

			holder.tv_distance.setText(DISTANCE);

			/* 图片加载 */
			String avatar = data.get("AVATAR");
			// A present avatar path is appended to IMAGEURL unchanged. An absent one still goes
			// through the loader with an empty URI, so a recycled view is reset rather than
			// keeping the previous row's image.
			if (!AndroidTools.checkIfNULL(avatar)) {
				String imageUrl = Constant.IMAGEURL + avatar;
				ImageLoader.getInstance().displayImage(imageUrl,
						holder.img_sns_photo,
						MyApplication.getDefImageOptions(),
						MyApplication.getLoadingListener());
			} else
				ImageLoader.getInstance().displayImage("",
						holder.img_sns_photo,
						MyApplication.getDefImageOptions(),
						MyApplication.getLoadingListener());

			/* 设置在线状态 */
			if ("1".equals(data.get("ONLINE_STATE")))
				holder.img_filter_online.setVisibility(View.VISIBLE);
			else
				holder.img_filter_online.setVisibility(View.GONE);
			/* 点击事件 */
			holder.img_sns_photo.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					mIntent = new Intent(MineSNSFriendsPraiseActivity.this,
							MineSNSFriendAccount.class);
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
		public ImageView img_sns_photo;
		public ImageView img_filter_online;
	}

	/**
	 * Only the back button is handled; it closes the activity.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
