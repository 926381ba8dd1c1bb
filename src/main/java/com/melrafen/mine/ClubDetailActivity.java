/*
 * Loads and shows one club's details. onCreate reads the club id from the launching intent, blanks
 * the views, empties the shared static maps and starts GetClubDetailsAsyncTask with the id,
 * Constant.GUID and Constant.UTOKEN. That task calls getSoapResultDetails, which parses the
 * GetClubDetails SOAP reply into mData (single fields) and mDataLists (photo lists), and a
 * non-empty mData counts as success. On success showWidgetsDatas fills the views, attaches the
 * listeners that depend on loaded data and feeds the photos to MyAdapter; on failure the views are
 * blanked and the token check decides what follows. onClick turns taps into chat, booking, browser
 * and dialer intents.
 */
package com.melrafen.mine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.book.BookPTActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.message.ChatingActivity;
import com.melrafen.mine.friends.FixedScrollView;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class ClubDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView mTvName;
	private TextView mTvLocation;
	private TextView mTvAddress;
	private TextView mTvMainPage, mTvWeiboPage;
	private TextView mTvPhone, mTvIntro, tv_eding, tv_changnei;
	private TextView mTvClubTitle;
	private Button mBtnLook;
	private ImageButton mBtnBack;
	private RelativeLayout mLayoutPhone, mLayoutNetPage, mLayoutWeibo;
	
	private ViewPager mViewPager;

	/**
	 * Reused by every branch of onClick for the intent it is about to start.
	 */
	private Intent mIntent;
	/**
	 * Written in doInBackground on the worker thread and read in onPostExecute on the UI thread;
	 * it only changes when the detail request yields no data.
	 */
	private boolean isTokenInvalid = false;
	/**
	 * Taken from the "clubGuId" extra and sent to the server request, the chat screen and the
	 * booking screen; a missing extra leaves it null.
	 */
	private String mClubGuId;

	/**
	 * Both maps are static, so every instance of this activity shares them. getSoapResultDetails
	 * fills them, and showWidgetsDatas and MyAdapter read them. onCreate clears both before each
	 * load, so no entries from an earlier club remain.
	 */
	private static HashMap<String, String> mData = new HashMap<String, String>();
	private static HashMap<String, ArrayList<HashMap<String, String>>> mDataLists = new HashMap<String, ArrayList<HashMap<String, String>>>();

	FixedScrollView.ScrollViewListener scrollViewListener = new FixedScrollView.ScrollViewListener() {
		@Override
		public void onScrollChanged(FixedScrollView scrollView, int x, int y, int oldx, int oldy) {
			// Furthest horizontal scroll offset: the child's width minus the viewport's, e.g. 800
			// - 480 = 320.
			int maxScrollX = scrollView.getChildAt(0).getMeasuredWidth() - scrollView.getMeasuredWidth();
			if (scrollView.getScrollX() == 0 || scrollView.getScrollX() != maxScrollX) {
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_club_account);
		changeSkin(findViewById(R.id.title));
		mClubGuId = getIntent().getStringExtra("clubGuId");
		findViews();
		// Blanking the views and emptying the static maps before the task starts keeps an earlier
		// club's text and entries from showing.
		clearWidgetDatas();
		mData.clear();
		mDataLists.clear();
		// Argument order must match the keys array in doInBackground: club id, member guid, token.
		new GetClubDetailsAsyncTask().execute(new String[] { mClubGuId,
				Constant.GUID, Constant.UTOKEN });
	}

	/**
	 * Blanks the same text views as clearWidgetsDatas except the title view.
	 */
	private void clearWidgetDatas() {

		mTvName.setText("");
		mTvLocation.setText("");
		mTvAddress.setText("");
		mTvMainPage.setText("");
		mTvWeiboPage.setText("");
		mTvPhone.setText("");
		mTvIntro.setText("");
	}

	private void findViews() {
		mTvClubTitle = (TextView) findViewById(R.id.tv_club_title);

		mTvName = (TextView) findViewById(R.id.tv_id);
		mTvLocation = (TextView) findViewById(R.id.tv_beans);
		mTvAddress = (TextView) findViewById(R.id.tv_name);
		mTvMainPage = (TextView) findViewById(R.id.tv_sex);
		mTvWeiboPage = (TextView) findViewById(R.id.tv_birth);
		mTvPhone = (TextView) findViewById(R.id.tv_phone);
		mTvIntro = (TextView) findViewById(R.id.tv_intro);

		tv_changnei = (TextView) findViewById(R.id.tv_changnei);
		tv_eding = (TextView) findViewById(R.id.tv_eding);
		
		mBtnLook = (Button) findViewById(R.id.btnLook);
		mBtnBack = (ImageButton) findViewById(R.id.btn_back);

		mLayoutWeibo = (RelativeLayout) findViewById(R.id.layout_birth);
		mLayoutPhone = (RelativeLayout) findViewById(R.id.layout_phone);
		mLayoutNetPage = (RelativeLayout) findViewById(R.id.layout_sex);
		
		findViewById(R.id.btn_chating).setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
		mLayoutWeibo.setOnClickListener(this);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		// Long-pressing the phone number copies its trimmed text to the clipboard and shows a
		// short toast.
		mTvPhone.setOnLongClickListener(new View.OnLongClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean onLongClick(View v) {
					ClipboardManager cmb = (ClipboardManager) ClubDetailActivity.this
							.getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(mTvPhone
							.getText().toString().trim());
					cmb.getText();
					Toast.makeText(ClubDetailActivity.this, "电话号码已复制到剪贴板", Toast.LENGTH_SHORT).show();
					// Returning false leaves the long click unconsumed.
					return false;
			}
		});
	}

	/**
	 * Called only from onPostExecute after mData came back non-empty.
	 */
	private void showWidgetsDatas() {
		mTvClubTitle.setText(mData.get("NAME"));
		mTvName.setText(mData.get("NAME"));

		String currentCount = mData.get("COUNTNOW");
		tv_changnei.setText("场内人数："+currentCount);
		String countLimit = mData.get("COUNTLIMIT");
		// Both counts must parse as numbers; the float difference is truncated toward zero, e.g.
		// limit "50" and current "12.5" give 37.5, shown as 37.
		int remain = (int) (Float.parseFloat(countLimit)-Float.parseFloat(currentCount));
		tv_eding.setText("还可容纳人数："+remain);
		
		String PROVINCE = mData.get("PROVINCE");
		String CITY = mData.get("CITY");
		// Location is shown only when both province and city pass checkIfNULL, joined by a
		// full-width space; otherwise a placeholder pair appears.
		if(!AndroidTools.checkIfNULL(PROVINCE) && !AndroidTools.checkIfNULL(CITY)){
			mTvLocation.setText(PROVINCE + "　" + CITY);
		}else{
			mTvLocation.setText("暂无　暂无");
		}

		String ADDRESS = mData.get("ADDRESS");
		if (AndroidTools.checkIfNULL(ADDRESS)) {
			mTvAddress.setText("暂无");
		} else {
			mTvAddress.setText(ADDRESS);
		}

		String SITE_URL = mData.get("SITE_URL");
		if (AndroidTools.checkIfNULL(SITE_URL)) {
			mTvMainPage.setText("暂无");
		} else {
			mTvMainPage.setText(SITE_URL);
		}

		String WEIBO = mData.get("WEIBO");
		if (AndroidTools.checkIfNULL(WEIBO)) {
			mTvWeiboPage.setText("暂无");
		} else {
			mTvWeiboPage.setText(WEIBO);
		}

		String PHONE = mData.get("PHONE");
		if (AndroidTools.checkIfNULL(PHONE)) {
			mTvPhone.setText("暂无");
		} else {
			mTvPhone.setText(PHONE);
		}

		String INTRO = mData.get("INTRO");
		if (AndroidTools.checkIfNULL(INTRO)) {
			mTvIntro.setText("暂无");
		} else {
			mTvIntro.setText(INTRO);
		}

		// These three listeners are attached only after a successful load, so before that, taps on
		// these views do nothing.
		mBtnLook.setOnClickListener(this);
		mLayoutPhone.setOnClickListener(this);
		mLayoutNetPage.setOnClickListener(this);
		// The PHOTOS entry exists only if parsing reached the photo loop; without it the pager
		// stays hidden and no adapter is set.
		if (mDataLists != null && mDataLists.get("PHOTOS") != null) {
			mViewPager.setVisibility(View.VISIBLE);
			mViewPager.setAdapter(new MyAdapter());
			mViewPager.setCurrentItem(0);
		} else {
			mViewPager.setVisibility(View.GONE);
		}
	}

	private void clearWidgetsDatas() {
		mTvClubTitle.setText("");
		mTvName.setText("");
		mTvLocation.setText("");
		mTvAddress.setText("");
		mTvMainPage.setText("");
		mTvWeiboPage.setText("");
		mTvPhone.setText("");
		mTvIntro.setText("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_back:// 返回
			finish();
			break;
			
		case R.id.btn_chating:// 点击进入聊天界面
			mIntent = new Intent(this, ChatingActivity.class);
			mIntent.putExtra("chat_member_guid", mClubGuId);
			mIntent.putExtra("name", mData.get("NAME"));
			mIntent.putExtra("real_name", mData.get("NAME"));
			mIntent.putExtra("type", "0");
			startActivity(mIntent);
			break;

		case R.id.layout_name:
			mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mTvAddress
					.getText().toString()));
			startActivity(mIntent);
			break;

		case R.id.layout_sex:
			// The main page opens only if the shown text contains "www", so the placeholder text
			// and a URL without "www" are not opened.
			if (mTvMainPage.getText().toString().contains("www")) {
				mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mTvMainPage
						.getText().toString()));
				startActivity(mIntent);
			}
			break;

		case R.id.layout_birth:
			// Likewise the weibo link opens only if its text contains "weibo".
			if (mTvWeiboPage.getText().toString().contains("weibo")) {
				mIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(mTvWeiboPage.getText().toString()));
				startActivity(mIntent);
			}
			break;

		case R.id.layout_phone:
			// Opens the dialer with the shown text as the number; the user still has to confirm
			// the call.
			Uri uri = Uri.parse("tel:" + mTvPhone.getText().toString());
			mIntent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(mIntent);
			break;

		case R.id.btnLook:
			// The booking screen receives the club id under "clubGuid" and a tag naming this
			// activity as the caller.
			mIntent = new Intent(this, BookPTActivity.class);
			mIntent.putExtra("clubGuid", mClubGuId);
			mIntent.putExtra(Constant.ACTIVITY_FROM, "ClubDetailActivity");
			startActivity(mIntent);
			break;
		}
	}

	class GetClubDetailsAsyncTask extends AsyncTask<String, Void, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			boolean flag = false;
			// Parameter names for the SOAP call, paired by index with values.
			String[] keys = new String[] { "clubGuid",
					"memberGuid", "token" };
			String[] values = new String[] { params[0], params[1], params[2] };
			// Read by position: the parser takes properties1[i] for each single-value field in the
			// reply, so this order bounds which names are looked up.
			String[] properties1 = new String[] { "NAME", "LOGO",
					"LOGO_VERSION", "PROVINCE", "CITY", "ADDRESS",
					"SITE_URL", "WEIBO", "PHONE", "INTRO", "COUNT", "COUNTNOW", "COUNTLIMIT" };
			String[] properties2 = new String[] { "PHOTOS" };
			String[] properties3 = new String[] { "Photo" };
			getSoapResultDetails("GetClubDetails", keys, values, properties1, properties2, properties3);
			if (mData != null && mData.size() > 0) {
				flag = true;
			} else {
				flag = false;
				// Runs only when no data came back; a second call checks whether the token caused
				// the empty reply.
				isTokenInvalid = AndroidTools.checkIsTokenValid("GetClubDetails", keys, values, 0);
			}
			return flag;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				showWidgetsDatas();
			} else {
				// The error crouton appears only in debug builds, but blanking the views and the
				// token redirect run on every failure.
				if (Constant.isDebug) {
					CroutonUtil.showCrouton(ClubDetailActivity.this,
							"数据读取错误，请重试!", 2);
				}
				clearWidgetsDatas();
				AndroidTools.tokenInvaidToOtherAct(
						isTokenInvalid, ClubDetailActivity.this);
			}
			// Dismisses the dialog from onPreExecute on both outcomes.
			AndroidTools.cancleProgressDialog(ClubDetailActivity.this);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(ClubDetailActivity.this);
		}
	}
	
	/**
	 * Gets a club image named by params[0], from the local storage directory if the file exists,
	 * or else by downloading from the club image URL and saving it under the same name.
	 */
	class ImageHeaderSetAysncTask extends AsyncTask<String, Void, Boolean> {

		private Bitmap bitmap;

		@Override
		protected Boolean doInBackground(String... params) {
			String imageUrl = Constant.CLUB_IMAGEURL + params[0];
			String file_path = Constant.MEM_FILE_STORAGE + params[0];
			File mFile = new File(file_path);
			// use the cached file if present, otherwise download and cache it
			if (mFile.exists()) {
				bitmap = BitmapFactory.decodeFile(file_path);
			} else {
				bitmap = AndroidTools.getRemoteImage(imageUrl);
				if (bitmap != null) {
					AndroidTools.saveFile(bitmap,
							Constant.MEM_FILE_STORAGE, params[0]);
				}
			}
			// The return value carries nothing; onPostExecute reads the bitmap field instead.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (bitmap == null) {
				// Uses the bundled banner drawable when neither the cache nor the download
				// produced a bitmap.
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.images_club_banner);
			}
		}

	}

	/**
	 * Sends a SOAP request and copies the reply into the static mData and mDataLists. Child 0 of
	 * the result holds the detail objects, and its child 0 supplies the single fields named by
	 * properties1. For each name in properties2, every detail object's child of that name is
	 * turned into a list of maps with properties3 as keys.
	 */
	public static void getSoapResultDetails(String methodName, String[] para,
			String[] value, String[] properties1, String[] properties2,
			String[] properties3) {
		SoapObject result = ServerRequestApi.doSoapRequest(methodName, para,
				value);
		if (result != null) {
			try {
				SoapObject sopSoapObjectResult = (SoapObject) result
						.getProperty(0);
				SoapObject sopSoapObjectResult2 = (SoapObject) sopSoapObjectResult
						.getProperty(0);
				// The last properties2.length children are taken to be lists, so only the
				// remainder are read by name; e.g. 14 children minus 1 list reads
				// properties1[0..12].
				for (int i = 0; i < sopSoapObjectResult2.getPropertyCount()
						- properties2.length; i++) {
					String property1 = properties1[i];
					mData.put(property1, sopSoapObjectResult2
							.getProperty(property1).toString());
				}

				for (int i = 0; i < properties2.length; i++) {
					ArrayList<HashMap<String, String>> data2 = new ArrayList<HashMap<String, String>>();
					// Walks every detail object under the first result level, gathering its
					// entries into one combined list.
					for (int j = 0; j < sopSoapObjectResult.getPropertyCount(); j++) {
						SoapObject sopSoapObjectDetail2 = (SoapObject) sopSoapObjectResult
								.getProperty(j);
						SoapObject sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2
								.getProperty(properties2[i]);
						for (int k = 0; k < sopSoapObjectDetail3
								.getPropertyCount(); k++) {
							HashMap<String, String> data3 = new HashMap<String, String>();
							// Each key in properties3 gets the same k-th child as a string; with
							// the single "Photo" key, each map holds one photo name.
							for (int p = 0; p < properties3.length; p++) {
								data3.put(
										properties3[p],
										sopSoapObjectDetail3.getProperty(k)
												.toString());
							}
							data2.add(data3);
						}
					}
					// A list is stored only after all its entries are read; an exception partway
					// skips it.
					mDataLists.put(properties2[i], data2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// One page when no lists were parsed, otherwise one page per photo entry.
			return mDataLists.size() == 0 ? 1 : mDataLists.get("PHOTOS").size();
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {
			// Pages are the ImageViews themselves, so the view and its key object are the same.
			return v == obj;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Builds a fresh full-size ImageView for each page; destroyItem removes it again.
			ImageView	img = new ImageView(ClubDetailActivity.this);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			img.setLayoutParams(params);

			if (mDataLists.size() == 0) {
				img.setBackgroundResource(R.drawable.bg_info_member);
			} else {
				// Page URL is the detail image base plus the "Photo" value at this position.
				String imageUrl = Constant.CLUB_IMG_DETAIL
						+ mDataLists.get("PHOTOS").get(position).get("Photo");
				if (imageUrl != null) {
					ImageLoader.getInstance().displayImage(imageUrl, img, MyApplication.getDefImageOptions(), // 设置图片显示配置
							MyApplication.getLoadingListener());

				} else {
					img.setBackgroundResource(R.drawable.bg_info_member);
				}
			}
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			((ViewPager) container).addView(img, 0);
			// Returning the view itself matches the identity test in isViewFromObject.
			return img;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the analytics session timing paired with onPause.
		MobclickAgent.onResume(this); // 统计
		// 获取token等必要信息
		Constant.initServerData(getApplicationContext());
		// When either value is still empty after initServerData, both are reloaded from shared
		// preferences, defaulting to "". onCreate runs before onResume, so the first request uses
		// whatever values these fields held at that point.
		if (AndroidTools.checkIfNULL(Constant.GUID)
				|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			// token等必要信息为空，则从sharepreference获取
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),
					Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the session timing begun in onResume.
		MobclickAgent.onPause(this); // 统计时长
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
