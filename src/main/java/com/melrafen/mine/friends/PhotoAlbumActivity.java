/*
 * Full-screen photo viewer that pages through the photo list passed in the launching intent,
 * starting at the given position. Whenever the shown page changes, initCurrentPageData copies the
 * selected entry's fields into the activity and initData writes them into the title and footer
 * views. The option, lock and like buttons start background SOAP request tasks, whose
 * onPostExecute updates the shared list, mCurrentPosition and the views on the UI thread. Tapping
 * a photo shows or hides the title and footer bars with animations. onResume restores the login
 * guid and token that every request sends.
 */
package com.melrafen.mine.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.base.AnimateFirstDisplayListener;
import com.melrafen.bean.RecommendPhoto.ResultEntity.PhotolistEntity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.view.HackyViewPager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 照片查看
 * 
 */
public class PhotoAlbumActivity extends Activity implements View.OnClickListener {

	private ImageButton mBtnBack, mBtnOption, mBtnLock;

	private TextView mTvPhotoDetail, mTvTime, mTvAbout, mTvCommentNum,
			mTvGoodNum;

	private HackyViewPager mViewPager;
	private ImageViewPagerAdapter mAdapter;

	/**
	 * Built once in onCreate and shared by every page; the no-photo icon stands in while loading,
	 * for an empty URL and on failure.
	 */
	private DisplayImageOptions options;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Index into mAllData of the page on screen. It comes from the intent, changes in
	 * onPageSelected and is clamped after a delete. Every task's onPostExecute uses it to pick the
	 * entry to change.
	 */
	private int mCurrentPosition = 0;
	/**
	 * The adapter reads this list directly, so removing an entry and then calling
	 * notifyDataSetChanged reshapes the pager.
	 */
	private List<PhotolistEntity> mAllData;

	/**
	 * Copies of the current entry's fields, refreshed by initCurrentPageData. mGuid is the photo
	 * id sent with every request, and mMemberGuid is compared with the login guid to choose
	 * between delete and report.
	 */
	private String mName, mDescribe, mAddTime, mCommentNum, mGoodNum,
			mShotPart, mGuid, mMemberGuid, mIsHidePhoto;
	/**
	 * True only when the entry's ishide is exactly "1"; null or any other value counts as public.
	 * It picks the lock request and the lock icon.
	 */
	private boolean mIsHide = false;
	/**
	 * Bars that PhotoTapListener shows and hides together.
	 */
	private View mTittleLayout, mFooterLayout;
	/**
	 * Reused for each activity launched from this screen.
	 */
	private Intent mIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_gallery);

		Bundle bundle = getIntent().getExtras();
		// The extra must hold an ArrayList of serializable photo entries. The position is not
		// checked here; initCurrentPageData guards it against the list size.
		mAllData = (ArrayList<PhotolistEntity>) bundle.getSerializable("photo_list");
		mCurrentPosition = bundle.getInt("photo_position");

		// Must exist before findView installs the adapter, because instantiateItem passes it to
		// displayImage.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_no_photo)
				.showImageForEmptyUri(R.drawable.icon_no_photo)
				.showImageOnFail(R.drawable.icon_no_photo).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		findView();
	}

	/**
	 * If the list is null or the index is out of range, nothing is changed, so initData shows the
	 * previous page's values again. mBtnLock must already be found, since this method sets its
	 * icon.
	 */
	private void initCurrentPageData() {
		if (mAllData != null && mCurrentPosition < mAllData.size()) {
			PhotolistEntity item = mAllData.get(mCurrentPosition);
			mAddTime = item.getAddtime();
			mGoodNum = item.getGoodsnum();
			mName = item.getUrl();
			mDescribe = item.getComment();
			mGuid = item.getGuid();
			mShotPart = item.getShotpart();
			mCommentNum = item.getCommentnum();
			mMemberGuid = item.getMemberguidnode();
			mIsHidePhoto = item.getIshide();
			mIsHide = "1".equals(mIsHidePhoto);
			mBtnLock.setBackgroundResource(mIsHide ? R.drawable.top_lock : R.drawable.top_unlock);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		Constant.initServerData(getApplicationContext());

		// Fall back to the stored login when the in-memory values are missing
		if (AndroidTools.checkIfNULL(Constant.GUID)
				|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			// Both values are reloaded together, even when only one of them was missing.
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.GUID_SP, "");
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

	/**
	 * Finds the views, wires the click listeners, fills the current page, then installs the
	 * adapter and jumps to the starting page. The page-change listener is attached only after that
	 * jump, so the first page's fields are filled explicitly beforehand.
	 */
	void findView() {
		mTittleLayout = findViewById(R.id.title);
		mFooterLayout = findViewById(R.id.layout_footer);
		mViewPager = (HackyViewPager) findViewById(R.id.img_ViewPager);

		mTvPhotoDetail = (TextView) findViewById(R.id.tv_photo_detail);
		mTvTime = (TextView) findViewById(R.id.tv_time);
		mTvAbout = (TextView) findViewById(R.id.tv_about);
		mTvCommentNum = (TextView) findViewById(R.id.btn_comment);
		mTvGoodNum = (TextView) findViewById(R.id.btn_good);

		mBtnOption = (ImageButton) findViewById(R.id.btn_option);
		mBtnBack = (ImageButton) findViewById(R.id.btn_back);
		mBtnLock = (ImageButton) findViewById(R.id.btn_lock);

		// Lets a long description scroll inside its text view.
		mTvPhotoDetail.setMovementMethod(ScrollingMovementMethod.getInstance());

		mBtnBack.setOnClickListener(this);
		mBtnOption.setOnClickListener(this);
		mTvCommentNum.setOnClickListener(this);
		mTvGoodNum.setOnClickListener(this);
		mBtnLock.setOnClickListener(this);

		initCurrentPageData();

		initData();

		mAdapter = new ImageViewPagerAdapter();
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mCurrentPosition);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int position) {
				// Records the new index first, because initCurrentPageData reads the entry at
				// mCurrentPosition.
				mCurrentPosition = position;
				initCurrentPageData();
				initData();
			}
		});
	}

	/**
	 * Shows the add time as a relative label. The format is chosen by whether the string contains
	 * '-', otherwise slashes are assumed. The parsed date is midnight of that day, so any time
	 * later the same day gives diff 0 and the today label. A parse failure is caught and printed,
	 * leaving the previous time text in place.
	 */
	private void initData() {
		try {
			if (mAddTime != null) {
				DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				DateFormat dFormat = null;
				if (mAddTime.contains("-")) {
					dFormat = new SimpleDateFormat("yyyy-MM-dd");
				} else {
					dFormat = new SimpleDateFormat("yyyy/MM/dd");
				}
				Date date = dFormat.parse(mAddTime);
				Date today = new Date();

				long diffInMillis = today.getTime() - date.getTime();
				// Integer division truncates: 2.5 days is 216,000,000 ms, divided by 86,400,000
				// gives 2, which shows "2天前". A negative diff (a future date), or 6 days or more,
				// falls through to the yyyy-MM-dd form.
				int diff = (int) (diffInMillis / (1000 * 60 * 60 * 24));
				String timeShow;

				if (diff == 0) {
					timeShow = "今天";
				} else if (diff > 0 && diff < 6) {
					timeShow = diff + "天前";
				} else {
					timeShow = sdf.format(date);
				}

				mTvTime.setText(timeShow);
			} else {
				mTvTime.setText("添加时间暂无");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Values that checkIfNULL flags are shown as empty text rather than left as the previous
		// page's text.
		mTvPhotoDetail.setText(AndroidTools.checkIfNULL(mDescribe) ? ""
				: mDescribe);
		mTvAbout.setText(AndroidTools.checkIfNULL(mShotPart) ? "" : mShotPart);
		mTvCommentNum.setText(AndroidTools.checkIfNULL(mCommentNum) ? ""
				: mCommentNum);
		mTvGoodNum.setText(AndroidTools.checkIfNULL(mGoodNum) ? "" : mGoodNum);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		case R.id.btn_option:

			// If the photo's member guid matches the login guid, the user is offered delete;
			// anyone else is offered report. Either request is sent only after the dialog is
			// confirmed.
			if (Constant.GUID.equals(mMemberGuid)) {
				String msg = "您确定要删除这张照片吗？";
				DialogUtils.showCommonDialog(this, "", msg, "", "",
						new DialogUtils.CommonDialogListener() {
							@Override
							public void onConfirm() {
								// The argument order, photo guid then login guid then token,
								// matches the parameter names in doInBackground.
								new DeleteSnsPhotoAsyncTask()
										.execute(mGuid, Constant.GUID,
												Constant.UTOKEN);
							}

							@Override
							public void onCancel() {

							}
						});
			} else {
				String msg = "您确定要举报这张照片吗？";
				DialogUtils.showCommonDialog(this, "", msg, "", "",
						new DialogUtils.CommonDialogListener() {
							@Override
							public void onConfirm() {
								new BadSnsPhotoAsyncTask().execute(mGuid,
										Constant.GUID, Constant.UTOKEN);
							}

							@Override
							public void onCancel() {

							}
						});
			}

			break;

		case R.id.btn_lock:
			// mIsHide follows the current photo's ishide, which a successful hide or unhide updates.
			// Each tap therefore requests the opposite of the photo's state.
			if (mIsHide) {
				new NoHideSnsPhotoAsyncTask().execute(mGuid, Constant.GUID,
						Constant.UTOKEN);
			} else {
				new HideSnsPhotoAsyncTask().execute(mGuid, Constant.GUID,
						Constant.UTOKEN);
			}

			break;

		case R.id.btn_comment:
			// Opens the message screen for the current photo, keyed by its guid.
			mIntent = new Intent(this, MinePhotoMessageActivity.class);
			mIntent.putExtra("photoGuid", mGuid);
			startActivity(mIntent);
			break;

		case R.id.btn_good:
			// A like is sent at once, with no confirmation dialog.
			new GoodSnsPhotoAsyncTask().execute(mGuid, Constant.GUID,
					Constant.UTOKEN);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds one PhotoView page per mAllData entry on demand. getItemPosition returns
	 * POSITION_NONE, so notifyDataSetChanged after a delete destroys and rebuilds every live page.
	 * Without that, a page could keep showing the removed photo at a shifted index.
	 */
	private class ImageViewPagerAdapter extends PagerAdapter {

		FrameLayout.LayoutParams mParams;
		/**
		 * Overwritten for each new page, so it holds only the most recently created attacher.
		 */
		PhotoViewAttacher mAttacher;
		/**
		 * One listener shared by every page.
		 */
		PhotoTapListener mPhotoTapListener;

		ImageViewPagerAdapter() {
			mParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			mPhotoTapListener = new PhotoTapListener();
		}

		@Override
		public int getCount() {
			return mAllData.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The image loads asynchronously; the placeholder from options shows until it arrives,
			// and animateFirstListener handles its first appearance.
			String imageUrl = mAllData.get(position).getUrl();
			PhotoView imageView = new PhotoView(container.getContext());
			imageLoader.displayImage(imageUrl, imageView, options,
					animateFirstListener);
			mAttacher = new PhotoViewAttacher(imageView);
			mAttacher.setOnPhotoTapListener(mPhotoTapListener);
			container.addView(imageView, mParams);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view that instantiateItem returned; isViewFromObject matches pages
			// by identity.
			container.removeView((View) object);
		}

	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {
		@Override
		public void onPhotoTap(View view, float x, float y) {
			// A visible bar is hidden; any other state (GONE or INVISIBLE) is shown. The footer
			// follows the title's state, so the two bars stay in step.
			boolean isShow = mTittleLayout.getVisibility() != View.VISIBLE;
			mTittleLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
			mFooterLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
			// Cancels any animation still running, so rapid taps don't layer one animation on
			// another.
			mTittleLayout.clearAnimation();
			mFooterLayout.clearAnimation();
			int topAnim = isShow ? R.anim.top_menu_show : R.anim.top_menu_hide;
			int bottomAnim = isShow ? R.anim.bottom_menu_show
					: R.anim.bottom_menu_hide;
			mTittleLayout.startAnimation(AnimationUtils.loadAnimation(
					view.getContext(), topAnim));
			mFooterLayout.setAnimation(AnimationUtils.loadAnimation(
					view.getContext(), bottomAnim));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*
	 * 删除异步请求
	 */
	class DeleteSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Each request task has the same shape. The first call asks for VALUE; if the map it
		 * returns is non-empty, "0" means success. Otherwise a second call asks for RETURN, whose
		 * code onPostExecute turns into a message.
		 */
		private HashMap<String, String> datas, datas2;
		private String strResult;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the current entry is removed. An empty list shows a message, sets result
			// code 10002 and finishes. Otherwise the index is clamped: with 3 photos, deleting
			// index 2 leaves size 2, so the index becomes 1. Deleting index 0 keeps 0, which now
			// holds the former second photo.
			if (result) {
				mAllData.remove(mCurrentPosition);
				if (mAllData.isEmpty()) {
					CroutonUtil.showCrouton(PhotoAlbumActivity.this, "删除成功!",
							1);
					PhotoAlbumActivity.this.setResult(10002);
					PhotoAlbumActivity.this.finish();
				} else {
					if (mCurrentPosition >= mAllData.size()) {
						mCurrentPosition = mAllData.size() - 1;
					}
					mAdapter.notifyDataSetChanged();
					initCurrentPageData();
					initData();
				}
			} else {
				// "1" means the token expired and "NULL" means another error; any other failure
				// code shows nothing.
				if ("1".equals(strResult)) {
					CroutonUtil.showCrouton(PhotoAlbumActivity.this, "TOKEN过期!",
							2);
				} else if ("NULL".equals(strResult)) {
					CroutonUtil.showCrouton(PhotoAlbumActivity.this, "其他错误!",
							2);
				}
			}
			// Dismissed on every path, pairing with the dialog shown in onPreExecute.
			AndroidTools.cancleProgressDialog(PhotoAlbumActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(PhotoAlbumActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] parameterNames = { "photoGuid", "memberGuid", "token" };
			String[] parameterValues = { params[0], params[1], params[2] };

			String[] properties = { "VALUE" };

			datas = AndroidTools.getSoapResult("DeleteSnsPhoto", parameterNames,
					parameterValues, properties, 1);

			if (null != datas && datas.size() > 0) {
				strResult = datas.get("VALUE");
				return "0".equals(strResult) ? true : false;
			} else {
				String[] properties2 = { "RETURN" };
				datas2 = AndroidTools.getSoapResult("DeleteSnsPhoto",
						parameterNames, parameterValues, properties2, 0);
				strResult = datas2.get("RETURN");
				return false;
			}
		}
	}

	/*
	 * 举报异步请求
	 */
	class BadSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
		private HashMap<String, String> datas, datas2;
		private String strResult;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Success here is any non-empty VALUE map, whatever its value. On failure RETURN is
			// read from datas2: "2" means already reported, "TOKEN_INVALID" means the token
			// expired, and "NULL" means another error. A missing datas2 also shows the other-error
			// message.
			if (result) {
				CroutonUtil.showCrouton(PhotoAlbumActivity.this, "已举报!",
						1);
			} else {
				if (datas2 != null) {
					strResult = datas2.get("RETURN");
					if ("2".equals(strResult)) {
						CroutonUtil.showCrouton(PhotoAlbumActivity.this,
								"已举报过!", 1);
					} else if ("TOKEN_INVALID".equals(strResult)) {
						CroutonUtil.showCrouton(PhotoAlbumActivity.this,
								"TOKEN过期!", 2);
					} else if ("NULL".equals(strResult)) {
						CroutonUtil.showCrouton(PhotoAlbumActivity.this,
								"其他错误!", 2);
					}
				} else {
					CroutonUtil.showCrouton(PhotoAlbumActivity.this,
							"其他错误!", 2);
				}
			}
			AndroidTools.cancleProgressDialog(PhotoAlbumActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(PhotoAlbumActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] parameterNames = { "photoGuid", "memberGuid", "token" };
			String[] parameterValues = { params[0], params[1], params[2] };

			String[] properties = { "VALUE" };

			datas = AndroidTools
					.getSoapResult("BadSnsPhoto", parameterNames, parameterValues,
							properties, 2);

			if (null != datas && datas.size() > 0) {
				return true;
			} else {
				String[] properties2 = { "RETURN" };
				datas2 = AndroidTools.getSoapResult("BadSnsPhoto", parameterNames,
						parameterValues, properties2, 0);
				return false;
			}
		}
	}

	/*
	 * 点赞异步请求
	 */
	class GoodSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
		private HashMap<String, String> datas, datas2;
		private String strResult;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The count is raised only in the text view, not in the list entry, so returning to
			// this photo later shows the entry's stored count. Empty text counts as 0: "" becomes
			// "1" and "5" becomes "6". The praise screen then opens for this photo.
			if (result) {
				CroutonUtil.showCrouton(PhotoAlbumActivity.this, "已赞!",
						1);
				// An empty count is shown when the photo has no likes yet
				String goodText = mTvGoodNum.getText().toString();
				int goodNum = goodText.length() == 0 ? 0 : Integer
						.valueOf(goodText);
				mTvGoodNum.setText(goodNum + 1 + "");

				mIntent = new Intent(PhotoAlbumActivity.this,
						MineSNSFriendsPraiseActivity.class);
				mIntent.putExtra("photoGuid", mGuid);
				startActivity(mIntent);

			} else {
				// "2" means already liked, and the praise screen still opens. This task uses
				// "TOKEN_INVALID" for an expired token, unlike the delete task's "1".
				if ("2".equals(strResult)) {
					CroutonUtil.showCrouton(PhotoAlbumActivity.this, "已赞过!",
							1);

					mIntent = new Intent(PhotoAlbumActivity.this,
							MineSNSFriendsPraiseActivity.class);
					mIntent.putExtra("photoGuid", mGuid);
					startActivity(mIntent);

				} else if ("TOKEN_INVALID".equals(strResult)) {
					CroutonUtil.showCrouton(PhotoAlbumActivity.this, "TOKEN过期!",
							2);
				} else if ("NULL".equals(strResult)) {
					CroutonUtil.showCrouton(PhotoAlbumActivity.this, "其他错误!",
							2);
				}
			}
			AndroidTools.cancleProgressDialog(PhotoAlbumActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(PhotoAlbumActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] parameterNames = { "photoGuid", "memberGuid", "token" };
			String[] parameterValues = { params[0], params[1], params[2] };

			String[] properties = { "VALUE" };

			datas = AndroidTools
					.getSoapResult("GoodSnsPhoto", parameterNames, parameterValues,
							properties, 1);

			if (null != datas && datas.size() > 0) {
				strResult = datas.get("VALUE");
				return "0".equals(strResult) ? true : false;
			} else {
				String[] properties2 = { "RETURN" };
				datas2 = AndroidTools.getSoapResult("GoodSnsPhoto", parameterNames,
						parameterValues, properties2, 0);
				strResult = datas2.get("RETURN");
				return false;
			}
		}
	}

	/*
	 * 隐藏异步请求
	 */
	class HideSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
		private HashMap<String, String> datas, datas2;
		private String strResult;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Writing ishide back into the list entry keeps the lock state when the user swipes
			// away and back, because initCurrentPageData rereads it.
			if (result) {
				CroutonUtil.showCrouton(PhotoAlbumActivity.this, "隐藏成功!",
						1);
				mBtnLock.setBackgroundResource(R.drawable.top_lock);
				mIsHide = true;
				mAllData.get(mCurrentPosition).setIshide("1");
			} else {
				// Every failure shows a message: "1" means the token expired, "2" means no
				// permission, and "NULL" or any other code means another error.
				if ("1".equals(strResult)) {
					CroutonUtil.showCrouton(PhotoAlbumActivity.this, "TOKEN过期!",
							2);
				} else if ("NULL".equals(strResult)) {
					CroutonUtil.showCrouton(PhotoAlbumActivity.this, "其他错误!",
							2);
				} else if ("2".equals(strResult)) {
					CroutonUtil.showCrouton(PhotoAlbumActivity.this, "没有权限!",
							2);
				} else {
					CroutonUtil.showCrouton(PhotoAlbumActivity.this, "其他错误!",
							2);
				}
			}
			AndroidTools.cancleProgressDialog(PhotoAlbumActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(PhotoAlbumActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] parameterNames = { "photoGuid", "memberGuid", "token" };
			String[] parameterValues = { params[0], params[1], params[2] };

			String[] properties = { "VALUE" };

			datas = AndroidTools.getSoapResult("HideSnsPhoto", parameterNames,
					parameterValues, properties, 1);

			if (null != datas && datas.size() > 0) {
				strResult = datas.get("VALUE");
				return "0".equals(strResult) ? true : false;
			} else {
				String[] properties2 = { "RETURN" };
				datas2 = AndroidTools.getSoapResult("HideSnsPhoto", parameterNames,
						parameterValues, properties2, 0);
				strResult = datas2.get("RETURN");
				return false;
			}
		}
	}

	/*
	 * 公开异步请求
	 */
	class NoHideSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
		private HashMap<String, String> datas, datas2;
		private String strResult;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Mirrors the hide task and writes "0" into the entry so the next tap on lock sends a
			// hide request.
			if (result) {
				CroutonUtil.showCrouton(PhotoAlbumActivity.this, "公开成功!",
						1);
				mBtnLock.setBackgroundResource(R.drawable.top_unlock);
				mIsHide = false;
				mAllData.get(mCurrentPosition).setIshide("0");
			} else {
				// Adds "3": the photo has too many reports to be made public. Unmatched codes fall
				// back to the other-error message.
				if ("1".equals(strResult)) {
					CroutonUtil.showCrouton(PhotoAlbumActivity.this, "TOKEN过期!",
							2);
				} else if ("NULL".equals(strResult)) {
					CroutonUtil.showCrouton(PhotoAlbumActivity.this, "其他错误!",
							2);
				} else if ("2".equals(strResult)) {
					CroutonUtil.showCrouton(PhotoAlbumActivity.this, "没有权限!",
							2);
				} else if ("3".equals(strResult)) {
					CroutonUtil.showCrouton(PhotoAlbumActivity.this, "举报数量过多无法公开!",
							2);
				} else {
					CroutonUtil.showCrouton(PhotoAlbumActivity.this, "其他错误!",
							2);
				}
			}
			AndroidTools.cancleProgressDialog(PhotoAlbumActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(PhotoAlbumActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] parameterNames = { "photoGuid", "memberGuid", "token" };
			String[] parameterValues = { params[0], params[1], params[2] };

			String[] properties = { "VALUE" };

			datas = AndroidTools.getSoapResult("NoHideSnsPhoto", parameterNames,
					parameterValues, properties, 1);

			if (null != datas && datas.size() > 0) {
				strResult = datas.get("VALUE");
				return "0".equals(strResult) ? true : false;
			} else {
				String[] properties2 = { "RETURN" };
				datas2 = AndroidTools.getSoapResult("NoHideSnsPhoto", parameterNames,
						parameterValues, properties2, 0);
				strResult = datas2.get("RETURN");
				return false;
			}
		}
	}
}
