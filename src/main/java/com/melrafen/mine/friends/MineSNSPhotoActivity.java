/*
 * Shows one social-feed photo full screen with its description, relative post date, topic, and
 * comment and like counts, all taken from the launching Intent's extras in onCreate. Tapping the
 * photo shows or hides the title and footer bars with animations. The option button deletes the
 * photo when Constant.GUID matches the photo's owner and reports it otherwise. The lock button,
 * shown only to the owner, switches the photo between hidden and public. Each server action runs
 * in an AsyncTask that shows a progress dialog, calls a SOAP method with the photo GUID,
 * Constant.GUID and Constant.UTOKEN, and then maps the returned code to a crouton message.
 */
package com.melrafen.mine.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.base.AnimateFirstDisplayListener;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.SharedPreferenceUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 功能描述：个人中心照片大图
 */
public class MineSNSPhotoActivity extends Activity implements View.OnClickListener {

	/**
	 * Reused for each screen this activity opens: the comment list and the praise list.
	 */
	private Intent mIntent;
	private View mTitleLayout;
	private View mFooterLayout;

	private TextView mTvPhotoDetail;// 照片描述内容
	private PhotoView mUserImage;
	private TextView mTvTime;
	private TextView mTvAbout;// 关于
	private TextView mTvComment;// 评论数量
	private TextView mTvGood;// 赞数量
	private ImageButton mBtnOption;// 如果是自己的照片就有删除的功能
	private ImageButton mBtnBack;
	private ImageButton mBtnLock;// 锁
	/**
	 * Adds zoom and tap handling to mUserImage; it is created in findView and released in
	 * onDestroy, so onDestroy depends on findView having run.
	 */
	private PhotoViewAttacher mAttacher;

	// 来自其他activity的数据
	private String ADD_TIME;
	/**
	 * All extras are read as strings: GUID is the photo id sent to every server call, MEMBER_GUID
	 * is the owner compared with Constant.GUID, and IS_HIDE equal to "1" means hidden.
	 */
	private String DESCRIBE;
	private String GOOD_NUM;
	private String NAME;
	private String GUID;// 也是photoGuid
	private String SHOT_PART;
	private String COMMENT_NUM;
	private String MEMBER_GUID;
	private String IS_HIDE;

	/**
	 * Shared by the outer tasks and written from doInBackground on a worker thread; datas2
	 * receives the fallback RETURN query. BadSnsPhotoAsyncTask declares its own datas2, which
	 * shadows this field.
	 */
	private HashMap<String, String> datas;
	private HashMap<String, String> datas2;// 用于复用数据
	/**
	 * Only BadSnsPhotoAsyncTask writes this field; the other tasks declare their own strResult,
	 * which shadows it.
	 */
	private String strResult;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Current lock state, set from IS_HIDE in findView and flipped only after a hide or unhide
	 * request succeeds, so the next lock tap sends the opposite request.
	 */
	private boolean isHide = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sns_friend_photo);
		ADD_TIME = getIntent().getStringExtra("ADD_TIME");//照片添加时间
		DESCRIBE = getIntent().getStringExtra("DESCRIBE");//照片描述内容
		GOOD_NUM = getIntent().getStringExtra("GOOD_NUM");//照片赞数量
		NAME = getIntent().getStringExtra("NAME");//照片
		GUID = getIntent().getStringExtra("GUID");//照片guid
		SHOT_PART = getIntent().getStringExtra("SHOT_PART");//关于
		COMMENT_NUM = getIntent().getStringExtra("COMMENT_NUM");
		MEMBER_GUID = getIntent().getStringExtra("MEMBER_GUID");
		IS_HIDE = getIntent().getStringExtra("IS_HIDE");

		// The no-photo drawable appears while loading, for an empty URI and on failure; the image
		// is cached in memory and on disk, and EXIF orientation is applied.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_no_photo)
				.showImageForEmptyUri(R.drawable.icon_no_photo).showImageOnFail(R.drawable.icon_no_photo)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		// Runs after every extra is read, because findView uses MEMBER_GUID and IS_HIDE and
		// initData uses the rest.
		findView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Reloads the server constants; if either the member GUID or the token is empty, both are
		// restored from shared preferences, defaulting to "". The click handlers pass these values
		// to the tasks.
		Constant.initServerData(getApplicationContext());
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			// 从手机的SharedPreferences获取
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP,
					"");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Binds the views, routes every button's clicks to onClick, attaches the photo tap listener,
	 * sets up owner-only controls and then fills in the data.
	 */
	private void findView() {
		mTitleLayout = findViewById(R.id.title);
		mFooterLayout = findViewById(R.id.layout_footer);

		mTvPhotoDetail = (TextView) findViewById(R.id.tv_photo_detail);
		mUserImage = (PhotoView) findViewById(R.id.img_user);
		mTvTime = (TextView) findViewById(R.id.tv_time);
		mTvAbout = (TextView) findViewById(R.id.tv_about);
		mTvComment = (TextView) findViewById(R.id.btn_comment);
		mTvGood = (TextView) findViewById(R.id.btn_good);
		mBtnOption = (ImageButton) findViewById(R.id.btn_option);
		mBtnBack = (ImageButton) findViewById(R.id.btn_back);
		mBtnLock = (ImageButton) findViewById(R.id.btn_lock);
		mBtnBack.setOnClickListener(this);
		mBtnOption.setOnClickListener(this);
		mTvGood.setOnClickListener(this);
		mTvComment.setOnClickListener(this);
		mBtnLock.setOnClickListener(this);

		// Lets a long description scroll inside its TextView.
		mTvPhotoDetail.setMovementMethod(ScrollingMovementMethod.getInstance());
		mAttacher = new PhotoViewAttacher(mUserImage);
		mAttacher.setOnPhotoTapListener(new PhotoTapListener());

		// 判断是不是自己的照片
		if (Constant.GUID.equals(MEMBER_GUID)) {
			mBtnOption.setBackgroundResource(R.drawable.top_delete);
			mBtnLock.setVisibility(View.VISIBLE);// 对自己的照片才有隐藏或公开的功能
			// Any IS_HIDE value other than "1", null included, starts the photo as public.
			if (!"1".equals(IS_HIDE)) {
				isHide = false;
				mBtnLock.setBackgroundResource(R.drawable.top_unlock);// 初始化为公开
			} else {
				isHide = true;
				mBtnLock.setBackgroundResource(R.drawable.top_lock);// 初始化为隐藏
			}
		}

		// 填充数据
		initData();

	}

	private void initData() {
		// 加载大图
		String imageUrl = Constant.NAMESPACE_RES + "/sns_photo/" + NAME;
		imageLoader.displayImage(imageUrl, mUserImage, options, animateFirstListener);
		mTvPhotoDetail.setText(AndroidTools.checkIfNULL(DESCRIBE) ? "" : DESCRIBE);
		mTvAbout.setText(AndroidTools.checkIfNULL(SHOT_PART) ? "" : SHOT_PART);
		// 时间转换
		try {
			// A value containing "-" is parsed as yyyy-MM-dd, otherwise as yyyy/MM/dd; an older
			// date is always shown as yyyy-MM-dd. If ADD_TIME is null, the time view keeps its
			// layout text.
			if (ADD_TIME != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				DateFormat dFormat;
				if (ADD_TIME.contains("-")) {
					dFormat = new SimpleDateFormat("yyyy-MM-dd");
				} else {
					dFormat = new SimpleDateFormat("yyyy/MM/dd");
				}
				Date d = dFormat.parse(ADD_TIME);
				// Whole days since local midnight of the parsed date, by integer division by
				// 86,400,000 ms. Example: 30 hours gives 1, shown as "1天前". Under 24 hours gives
				// 0, shown as "今天". Six days or more, or a date more than a day ahead, shows the
				// date.
				int day = (int) ((new Date().getTime() - d.getTime()) / (24 * 3600 * 1000));
				String todaytv;

				if (day == 0) {
					todaytv = "今天";
				} else if (day > 0 && day < 6) {
					todaytv = day + "天前";
				} else {
					todaytv = sdf.format(d);
				}
				mTvTime.setText(todaytv);

			}
		} catch (Exception e) {
			// Any parse failure clears the time text.
			mTvTime.setText("");
			e.printStackTrace();
		}
		mTvAbout.setText(SHOT_PART);
		// The counts are shown exactly as passed; the like task later parses mTvGood's text as an
		// integer.
		mTvComment.setText(COMMENT_NUM);
		mTvGood.setText(GOOD_NUM);

	}

	@Override
	public void onClick(View v) {
		String msg;
		// The option and lock actions go to the server, comment opens another screen, and like is
		// sent straight away without confirmation.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_option:// 是自己的照片的时候更换成删除,不是自己的时候就是举报
			// The same ownership test as findView decides between delete and report; either task
			// starts only on confirm, and cancel does nothing.
			if (Constant.GUID.equals(MEMBER_GUID)) {
				msg = "您确定要删除这张照片吗？";

				DialogUtils.showCommonDialog(MineSNSPhotoActivity.this, "", msg, "", "",
						new DialogUtils.CommonDialogListener() {

							@Override
							public void onConfirm() {
								new DeleteSnsPhotoAsyncTask().execute(GUID, Constant.GUID, Constant.UTOKEN);
							}

							@Override
							public void onCancel() {

							}
						});
			} else {
				msg = "您确定要举报这张照片吗？";

				DialogUtils.showCommonDialog(MineSNSPhotoActivity.this, "", msg, "", "",
						new DialogUtils.CommonDialogListener() {

							@Override
							public void onConfirm() {
								new BadSnsPhotoAsyncTask().execute(GUID, Constant.GUID, Constant.UTOKEN);

							}

							@Override
							public void onCancel() {

							}
						});

			}

			break;
		case R.id.btn_lock:
			// 如果是自己的照片就会出现隐藏，公开等锁的功能
			if (isHide) {// 隐藏状态点击公开
				new NoHideSnsPhotoAsyncTask().execute(GUID, Constant.GUID, Constant.UTOKEN);
			} else {// 公开状态点击就隐藏
				new HideSnsPhotoAsyncTask().execute(GUID, Constant.GUID, Constant.UTOKEN);

			}

			break;
		case R.id.btn_comment:
			// The message screen receives the photo GUID as "photoGuid".
			mIntent = new Intent(MineSNSPhotoActivity.this, MinePhotoMessageActivity.class);
			mIntent.putExtra("photoGuid", GUID);
			startActivity(mIntent);
			break;
		case R.id.btn_good:
			new GoodSnsPhotoAsyncTask().execute(GUID, Constant.GUID, Constant.UTOKEN);
			break;
		}

	}

	// 当活动资源被释放时也同时释放底部 包含的大图附着的资源
	// 避免内存泄漏
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the attacher's hold on the image view along with the activity.
		mAttacher.cleanup();
	}

	/**
	 * Makes a hidden photo public; doInBackground returns true only when VALUE is "0".
	 */
	class NoHideSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
		private String strResult;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the lock icon and isHide switch to public. A failure shows "1" as token
			// expired, "2" as no permission and "3" as too many reports; anything else, including
			// RETURN text, gets the generic error. The progress dialog is dismissed on every
			// branch.
			if (result) {
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "公开成功!", 1);
				mBtnLock.setBackgroundResource(R.drawable.top_unlock);
				isHide = false;
			} else if ("1".equals(strResult)) {
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "TOKEN过期!", 2);
			} else if ("NULL".equals(strResult)) {
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "其他错误!", 2);
			} else if ("2".equals(strResult)) {
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "没有权限!", 2);
			} else if ("3".equals(strResult)) {
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "举报数量过多无法公开!", 2);
			}
			else {
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "其他错误!", 2);
			}

			AndroidTools.cancleProgressDialog(MineSNSPhotoActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineSNSPhotoActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			String methodName = "NoHideSnsPhoto";
			String[] name = { "photoGuid", "memberGuid", "token" };
			String[] values = { params[0], params[1], params[2] };// 照片guid，用户guid，用户token
			String[] names = { "VALUE" };
			datas = AndroidTools.getSoapResult(methodName, name, values, names, 1);
			if (datas != null && datas.size() > 0) {
				strResult = datas.get("VALUE");// 0是成功 1是token过期 2是没有权限 3是举报数量过多
				result = "0".equals(strResult) ? true : false;
			} else {
				// Second query for a RETURN field when VALUE gave nothing; its text (such as
				// TOKEN_INVALID) becomes strResult.
				names = new String[] { "RETURN" };
				datas2 = AndroidTools.getSoapResult(methodName, name, values, names, 0);
				strResult = datas2.get("RETURN");
			}

			return result;
		}
	}

	/**
	 * Hides a public photo; the codes match the unhide task except that it has no "3" case.
	 */
	class HideSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
		private String strResult;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "隐藏成功!", 1);
				mBtnLock.setBackgroundResource(R.drawable.top_lock);
				isHide = true;
			} else if ("1".equals(strResult)) {
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "TOKEN过期!", 2);
			} else if ("NULL".equals(strResult)) {
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "其他错误!", 2);
			} else if ("2".equals(strResult)) {
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "没有权限!", 2);
			} else {
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "其他错误!", 2);
			}

			AndroidTools.cancleProgressDialog(MineSNSPhotoActivity.this);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineSNSPhotoActivity.this);

		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			String methodName = "HideSnsPhoto";
			String[] name = { "photoGuid", "memberGuid", "token" };
			String[] values = { params[0], params[1], params[2] };// 照片guid，用户guid，用户token
			String[] names = { "VALUE" };
			datas = AndroidTools.getSoapResult(methodName, name, values, names, 1);
			if (datas != null && datas.size() > 0) {
				strResult = datas.get("VALUE");// 0是成功 1是token过期 2是没有权限
				result = "0".equals(strResult) ? true : false;
			} else {
				// As in the unhide task, an empty or null VALUE result triggers a second request
				// for RETURN.
				names = new String[] { "RETURN" };
				datas2 = AndroidTools.getSoapResult(methodName, name, values, names, 0);
				strResult = datas2.get("RETURN");
			}

			return result;
		}
	}

	/**
	 * Deletes the owner's photo; success also finishes this screen.
	 */
	class DeleteSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
		private String strResult;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "删除成功!", 1);
				// 告诉sns区域删除成功，刚关闭该页面
				setResult(10002);
				finish();
			} else if ("1".equals(strResult)) {
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "TOKEN过期!", 2);
			} else if ("NULL".equals(strResult)) {
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "其他错误!", 2);
			}

			AndroidTools.cancleProgressDialog(MineSNSPhotoActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineSNSPhotoActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			String methodName = "DeleteSnsPhoto";
			String[] name = { "photoGuid", "memberGuid", "token" };
			String[] values = { params[0], params[1], params[2] };// 照片guid，用户guid，用户token
			String[] names = { "VALUE" };
			datas = AndroidTools.getSoapResult(methodName, name, values, names, 1);
			if (datas != null && datas.size() > 0) {
				strResult = datas.get("VALUE");// 0是成功 1是token过期 NULL是其他错误
				result = "0".equals(strResult) ? true : false;
			} else {
				// Fallback RETURN request, used when the VALUE result is null or empty.
				names = new String[] { "RETURN" };
				datas2 = AndroidTools.getSoapResult(methodName, name, values, names, 0);
				strResult = datas2.get("RETURN");
			}

			return result;
		}
	}

	/**
	 * Sends a like. Success ("0") or already liked ("2") both open the praise list for this photo.
	 */
	class GoodSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
		private String strResult;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {// 成功

				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "已赞!", 1);
				// 点赞数量的增加
				mTvGood.setText("" + (Integer.valueOf(mTvGood.getText().toString()) + 1));
				// 将识别码传给MineSNSFriendsPraiseActivity
				mIntent = new Intent(MineSNSPhotoActivity.this, MineSNSFriendsPraiseActivity.class);
				mIntent.putExtra("photoGuid", GUID);
				startActivity(mIntent);
			} else if ("2".equals(strResult)) {// 已赞过
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "已赞过!", 1);
				// 点赞过了也看赞列表
				// 将识别码传给MineSNSFriendsPraiseActivity
				mIntent = new Intent(MineSNSPhotoActivity.this, MineSNSFriendsPraiseActivity.class);
				mIntent.putExtra("photoGuid", GUID);
				startActivity(mIntent);
			} else if ("TOKEN_INVALID".equals(strResult)) {// TOKEN过期
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "TOKEN过期!", 2);
			} else if ("NULL".equals(strResult)) {// 其他错误
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "其他错误!", 2);
			}

			AndroidTools.cancleProgressDialog(MineSNSPhotoActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineSNSPhotoActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			String methodName = "GoodSnsPhoto";
			String[] name = { "photoGuid", "memberGuid", "token" };
			String[] values = { params[0], params[1], params[2] };// 照片guid，用户guid，用户token
			String[] names = { "VALUE" };
			datas = AndroidTools.getSoapResult(methodName, name, values, names, 1);
			if (datas != null && datas.size() > 0) {
				strResult = datas.get("VALUE");// 0是成功 2是已经赞过 TOKEN_INVALID是token无效 NULL是其他错误
				result = "0".equals(strResult) ? true : false;
			} else {
				// Fallback RETURN request; its text, such as TOKEN_INVALID, is compared in
				// onPostExecute.
				names = new String[] { "RETURN" };
				datas2 = AndroidTools.getSoapResult(methodName, name, values, names, 0);
				strResult = datas2.get("RETURN");
			}

			return result;
		}
	}

	/**
	 * Reports another user's photo. Any non-empty VALUE map counts as success without looking at
	 * its contents.
	 */
	class BadSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
		private HashMap<String, String> datas2;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {// 成功
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "已举报!", 1);
			} else if (datas2 != null) {
				strResult = datas2.get("RETURN");// 2是已经举报过 NULL是其他错误
				if ("2".equals(strResult)) {// 已举报过
					CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "已举报过!", 1);
				} else if ("TOKEN_INVALID".equals(strResult)) {// token过期
					CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "TOKEN过期!", 2);
				} else if ("NULL".equals(strResult)) {// 其他错误
					CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "其他错误!", 2);
				}
			} else {
				CroutonUtil.showCrouton(MineSNSPhotoActivity.this, "其他错误!", 2);
			}

			AndroidTools.cancleProgressDialog(MineSNSPhotoActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineSNSPhotoActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			String methodName = "BadSnsPhoto";
			String[] name = { "photoGuid", "memberGuid", "token" };
			String[] values = { params[0], params[1], params[2] };// 照片guid，用户guid，用户token
			String[] names = { "VALUE" };
			datas = AndroidTools.getSoapResult(methodName, name, values, names, 2);
			if (datas != null && datas.size() > 0) {
				result = true;
			} else {
				names = new String[] { "RETURN" };
				// The result is kept in this task's own datas2 and read later in onPostExecute.
				datas2 = AndroidTools.getSoapResult(methodName, name, values, names, 0);

			}

			return result;
		}
	}

	/**
	 * Toggles the title and footer bars together; the footer follows the title's current
	 * visibility.
	 */
	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			// flag is true when the title is not visible, which means both bars are about to be
			// shown.
			boolean flag = mTitleLayout.getVisibility() != View.VISIBLE;
			mTitleLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
			mFooterLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
			// Cancels any animation still running before the new one starts.
			mTitleLayout.clearAnimation();
			mFooterLayout.clearAnimation();
			int viewAnim = flag ? R.anim.top_menu_show : R.anim.top_menu_hide;
			int footerAnim = flag ? R.anim.bottom_menu_show : R.anim.bottom_menu_hide;
			mTitleLayout.startAnimation(AnimationUtils.loadAnimation(view.getContext(), viewAnim));
			// The title animation starts at once through startAnimation, while the footer
			// animation is only attached with setAnimation.
			mFooterLayout.setAnimation(AnimationUtils.loadAnimation(view.getContext(), footerAnim));

		}

	}

}
