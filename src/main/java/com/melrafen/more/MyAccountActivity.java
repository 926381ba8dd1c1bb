/*
 * Shows and edits the signed-in member's profile. Each onResume fetches the fields through
 * AndroidTools.getSoapResult on a background task, stores them in memData and fills the header and
 * content views. Tapping a row opens a dialog, a date picker or another activity. Each confirmed
 * edit starts its own AsyncTask, which sends the new value with Constant.GUID and Constant.UTOKEN
 * and, when the reply's VALUE is "0", writes the result into the matching label. Changing the
 * avatar takes three steps through onActivityResult: pick an image, crop it to a square, then save
 * it locally and upload it as a hex string.
 */
package com.melrafen.more;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.qqtheme.framework.picker.DatePicker;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.pulltozoomview.PullToZoomScrollViewEx;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.ScreenUtils;
import com.melrafen.utils.SharedPreferenceUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * Registered as the click listener for every tappable row and label in initWidget, so onClick
 * dispatches on the view id.
 */
public class MyAccountActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Reused by onClick for the plain activity launches; uploadPhoto builds its own local Intent
	 * instead.
	 */
	private Intent intent;
	/**
	 * Each task field holds only the latest instance started for that edit, because every confirm
	 * replaces it; cancelTasks reads these fields in onDestroy.
	 */
	private UpdateMemberEmailAysnTask mUpdateEmailTask;
	private UpdateMemberHighAysnTask mUpdateHeightTask;
	private UpdateMemberMobileAysnTask mUpdateMobileTask;
	private UpdateMemberRealNameAysnTask mUpdateNameTask;
	private UpdateMemberSexAysnTask mUpdateSexTask;
	private UploadAvatarAsynTask mUploadAvatarTask;

	/**
	 * Captured when the activity is constructed and only its YEAR is read, so an age is computed
	 * as current year minus birth year, with no check on month or day.
	 */
	private Calendar c = Calendar.getInstance();

	private TextView mTvId, mTvBeans, mTvName, mTvBirth, mTvPhone, mTvMail, mTvIntro;
	private ImageView mImgHeader;
	private TextView mTvSex, mTvHeight;
	/**
	 * Read in onCreate before initWidget, which sizes both the header and the zoom view from it.
	 */
	private int mScreenWidth;

	/**
	 * Keyed by the names in GetMemberInfoAysnTask's resultArray, such as "SEX" or "BIRTHDAY";
	 * showWidgetsDatas reads it by those keys.
	 */
	private HashMap<String, String> memData;
	/**
	 * Built in showWidgetsDatas from Constant.IMAGEURL and the AVATAR field; onClick clears it
	 * once a cropped bitmap exists.
	 */
	private String mAvatarUrl;
	/**
	 * Shared by all tasks: a failed call sets it on the worker thread, and that task's
	 * onPostExecute passes it to AndroidTools.tokenInvaidToOtherAct.
	 */
	private boolean isTokenInvalid = false;
	private GetMemberInfoAysnTask mMemberInfoTask;
	private String mUpdateName;

	private PullToZoomScrollViewEx mScrollView;
	private ImageView zoomView;
	/**
	 * The picker listener stores the chosen parts here so that
	 * UpdateMemberBirthAysnTask.onPostExecute can render them once the server accepts the change.
	 */
	private String mBirthYear;
	private String mBirthMonth;
	private String mBirthDay;

	private LinearLayout mSocialInfo;
	private TextView mTvSocial, mTvWeiboInfo;
	/**
	 * Label text chosen in the sex dialog; UpdateMemberSexAysnTask shows it only on success.
	 */
	private String sex;
	/**
	 * Sex code 0, 1 or 2. It preselects the sex dialog and is set from the server data and again
	 * after a successful update.
	 */
	private int sexInt = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The width must be known before initWidget, because the header layout params are derived
		// from it.
		mScreenWidth = ScreenUtils.getScreenWidth(this);
		setContentView(R.layout.activity_acount_pull_zoom);
		changeSkin(findViewById(R.id.title));
		initWidget();
		// Labels stay blank until GetMemberInfoAysnTask delivers data in onResume.
		clearWidgetData();
	}

	private void initWidget() {
		mScrollView = (PullToZoomScrollViewEx) findViewById(R.id.pull_zoom_layout);
		// The header is full screen width and half as tall; for example, a width of 1080 gives
		// 1080 by 540.
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams( // 获取高宽
				mScreenWidth, mScreenWidth / 2);
		mScrollView.setHeaderLayoutParams(headerParams); // 设置视图高宽

		// Inflated without a parent and attached through the scroll view, so its rows are looked
		// up on contentView rather than on the activity.
		View contentView = LayoutInflater.from(this).inflate(R.layout.activity_myaccount_content, null, false);
		mScrollView.setScrollContentView(contentView);
		// 设置视图高宽
		int width = mScreenWidth;
		int height = width / 2;
		// Background image that the pull-to-zoom view scales. CENTER_CROP keeps its aspect ratio
		// while filling the half-width height.
		zoomView = new ImageView(this);
		zoomView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
		zoomView.setBackgroundResource(R.drawable.bg_glass);
		zoomView.setScaleType(ImageView.ScaleType.CENTER_CROP); // 拉伸模式
		mScrollView.setZoomView(zoomView);

		View headerView = LayoutInflater.from(this).inflate(R.layout.activity_myaccount_header, null, false);

		mScrollView.setHeaderView(headerView);

		// Views are looked up on whichever inflated view holds them: content rows on contentView,
		// name, sex and avatar on headerView.
		mSocialInfo = (LinearLayout) contentView.findViewById(R.id.social_info);
		mTvId = (TextView) contentView.findViewById(R.id.tv_id);
		mTvBeans = (TextView) contentView.findViewById(R.id.tv_beans);
		mTvBirth = (TextView) contentView.findViewById(R.id.tv_birth);
		mTvPhone = (TextView) contentView.findViewById(R.id.tv_phone);
		mTvMail = (TextView) contentView.findViewById(R.id.tv_mail);
		mTvIntro = (TextView) contentView.findViewById(R.id.tv_intro);
		mTvSocial = (TextView) contentView.findViewById(R.id.tv_social);
		mTvWeiboInfo = (TextView) contentView.findViewById(R.id.tv_weibo_info);
		mTvHeight = (TextView) contentView.findViewById(R.id.tv_height);

		mTvName = (TextView) headerView.findViewById(R.id.tv_name);
		mTvSex = (TextView) headerView.findViewById(R.id.tv_sex);
		mImgHeader = (ImageView) headerView.findViewById(R.id.img_header);

		// btn_back lives in the activity's own layout, so it is found through the activity.
		findViewById(R.id.btn_back).setOnClickListener(this);
		contentView.findViewById(R.id.layout_id).setOnClickListener(this);
		contentView.findViewById(R.id.layout_beans).setOnClickListener(this);
		contentView.findViewById(R.id.layout_birth).setOnClickListener(this);
		contentView.findViewById(R.id.layout_phone).setOnClickListener(this);
		contentView.findViewById(R.id.layout_mail).setOnClickListener(this);
		contentView.findViewById(R.id.layout_instruction).setOnClickListener(this);
		contentView.findViewById(R.id.layout_social).setOnClickListener(this);
		contentView.findViewById(R.id.layout_height).setOnClickListener(this);
		headerView.findViewById(R.id.layout_base_info).setOnClickListener(this);
		headerView.findViewById(R.id.layout_img_header).setOnClickListener(this);
		// Name and sex are made tappable as labels, not through a surrounding row.
		mTvName.setOnClickListener(this);
		mTvSex.setOnClickListener(this);
	}

	/**
	 * Resets every text label to empty. The social row starts with its not-bound placeholder text.
	 */
	private void clearWidgetData() {
		mTvId.setText("");
		mTvBeans.setText("");
		mTvName.setText("");
		mTvSex.setText("");
		mTvBirth.setText("");
		mTvPhone.setText("");
		mTvMail.setText("");
		mTvIntro.setText("");
		mTvSocial.setText("暂未绑定");
	}

	@Override
	protected void onResume() {
		// Runs each time the activity returns to the foreground, so edits made elsewhere, such as
		// the intro, are reloaded from the server.
		super.onResume();
		MobclickAgent.onResume(this);
		// When AndroidTools.checkIfNULL flags either GUID or UTOKEN after initServerData, both are
		// reloaded from the shared preferences, with an empty-string default.
		Constant.initServerData(getApplicationContext());
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
		// A fresh task is created on every resume because an AsyncTask instance can be executed
		// only once; the thread pool executor lets it run in parallel with other tasks.
		mMemberInfoTask = new GetMemberInfoAysnTask();
		mMemberInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constant.GUID, Constant.UTOKEN);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Called from GetMemberInfoAysnTask.onPostExecute only after a non-empty result; the else
	 * branch shows the load-failed message.
	 */
	private void showWidgetsDatas() {
		if (memData != null) {
			String avatar = memData.get("AVATAR");
			if (!AndroidTools.checkIfNULL(avatar)) {
				mAvatarUrl = Constant.IMAGEURL + AndroidTools.getHighLightAvatar(avatar);
				ImageLoader.getInstance().displayImage(mAvatarUrl, mImgHeader, MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());
			} else {
				// With no avatar, an empty URI is still sent through the loader with the default
				// options, so the header image is reset.
				ImageLoader.getInstance().displayImage("", mImgHeader, MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());
			}
			mTvId.setText(memData.get("UNIQUE_ID"));
			mTvBeans.setText(memData.get("BEAN"));
			mTvName.setText(memData.get("REAL_NAME"));
			mTvHeight.setText(memData.get("HIGH"));
			// Maps the sex code to a label: "1" and "2" get their own labels and sexInt values,
			// and anything else, including a missing key, shows the undisclosed label with code 0.
			String sexString = memData.get("SEX");
			if ("1".equals(sexString)) {
				mTvSex.setText("男");
				sexInt = 1;
			} else if ("2".equals(sexString)) {
				mTvSex.setText("女");
				sexInt = 2;
			} else {
				mTvSex.setText("保密");
				sexInt = 0;
			}
			// BIRTHDAY is split on '-' into [Y, M, D] and shown as "Y/M/D · age岁 · " followed by
			// getXingzuoByDate(M, D). modifyBirth parses this label back by splitting on "·" and
			// "/", so both formats must stay in step.
			String birthday = memData.get("BIRTHDAY");
			if (!AndroidTools.checkIfNULL(birthday)) {
				String[] birthdayData = birthday.split("-");
				StringBuilder builder = new StringBuilder();
				builder.append(birthdayData[0]).append("/").append(birthdayData[1]).append("/").append(birthdayData[2]);
				builder.append(" · ").append((c.get(Calendar.YEAR) - Integer.valueOf(birthdayData[0]))).append("岁").append(" · ");
				builder.append(Constant.getXingzuoByDate(Integer.valueOf(birthdayData[1]), Integer.valueOf(birthdayData[2])));
				mTvBirth.setText(builder.toString());
			}
			mTvPhone.setText(memData.get("MOBILE"));
			mTvMail.setText(memData.get("EMAIL"));
			String INTRO = memData.get("INTRO");
			// An empty intro is replaced by a placeholder before display.
			if (AndroidTools.checkIfNULL(INTRO)) {
				INTRO = "暂无个人简介";
			}
			mTvIntro.setText(INTRO);
			// Constant.UNIQUE_ID is refreshed here; sentPicToNext later uses it as the avatar file
			// name.
			Constant.UNIQUE_ID = memData.get("UNIQUE_ID");
			// Constant.BING_WEIBO chooses between filling the social label and hiding both social
			// views.
			if (Constant.BING_WEIBO) {
				mTvSocial.setText("微博的账号");
			} else {
				mSocialInfo.setVisibility(View.GONE);
				mTvWeiboInfo.setVisibility(View.GONE);
			}
		} else {
			CroutonUtil.showCrouton(this, "数据读取失败，请重试!", 2);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.layout_birth:
			modifyBirth();
			break;
		case R.id.layout_beans:
			intent = new Intent(MyAccountActivity.this, BeansActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_name:
			// The current label text is offered as the dialog's starting value.
			String nameStr = mTvName.getText().toString();
			DialogUtils.accountModifyPopwindow(this, "修改名字", nameStr, new DialogUtils.DialogListener() {

				@Override
				public void dialogConfirm(Object... object) {
					// The dialog is expected to return exactly one value; any other shape,
					// including null, sends an empty string.
					if (object != null && object.length == 1) {
						// mUpdateName is shared by the name, phone, email and height dialogs. Each
						// task keeps its own copy of the value it sends and shows that on success.
						mUpdateName = (String) object[0];
					} else {
						mUpdateName = "";
					}
					mUpdateNameTask = new UpdateMemberRealNameAysnTask();
					mUpdateNameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUpdateName, Constant.GUID, Constant.UTOKEN);
				}

				@Override
				public void dialogCancel() {
				}
			});
			break;
		case R.id.tv_sex:
			// sexInt preselects the current choice; the dialog returns the chosen code as an
			// Integer.
			DialogUtils.accountModifySexPop(this, sexInt, new DialogUtils.DialogListener() {

				@Override
				public void dialogConfirm(Object... object) {
					int sexCode;
					if (object != null && object.length == 1) {
						sexCode = (Integer) object[0];
					} else {
						sexCode = 0;
					}
					// The code is sent as a string, such as "2", while the matching label is kept
					// in sex for onPostExecute.
					String sexCodeStr = String.valueOf(sexCode);
					if (sexCode == 1) {
						sex = "男";
					} else if (sexCode == 2) {
						sex = "女";
					} else {
						sex = "保密";
					}
					mUpdateSexTask = new UpdateMemberSexAysnTask();
					mUpdateSexTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sexCodeStr, Constant.GUID, Constant.UTOKEN);
				}

				@Override
				public void dialogCancel() {

				}
			});
			break;
		case R.id.layout_phone:
			String phoneStr = mTvPhone.getText().toString();
			DialogUtils.accountModifyPopwindow(this, "修改手机", phoneStr, new DialogUtils.DialogListener() {

				@Override
				public void dialogConfirm(Object... object) {
					if (object != null && object.length == 1) {
						mUpdateName = (String) object[0];
					} else {
						mUpdateName = "";
					}
					mUpdateMobileTask = new UpdateMemberMobileAysnTask();
					mUpdateMobileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUpdateName, Constant.GUID, Constant.UTOKEN);
				}

				@Override
				public void dialogCancel() {
				}
			});
			break;
		case R.id.layout_mail:
			String emailStr = mTvMail.getText().toString();
			DialogUtils.accountModifyPopwindow(this, "修改邮箱", emailStr, new DialogUtils.DialogListener() {

				@Override
				public void dialogConfirm(Object... object) {
					if (object != null && object.length == 1) {
						mUpdateName = (String) object[0];
					} else {
						mUpdateName = "";
					}
					mUpdateEmailTask = new UpdateMemberEmailAysnTask();
					mUpdateEmailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUpdateName, Constant.GUID, Constant.UTOKEN);
				}

				@Override
				public void dialogCancel() {
				}
			});
			break;
		case R.id.layout_instruction:
			intent = new Intent(MyAccountActivity.this, MyAccount_ModifyIntroActivity.class);
			// The intro text goes in the "content" extra with a caller tag under
			// Constant.ACTIVITY_FROM; the saved value reappears through the onResume reload.
			intent.putExtra("content", mTvIntro.getText().toString());
			intent.putExtra(Constant.ACTIVITY_FROM, "MyAccountActivity");
			startActivity(intent);
			break;
		case R.id.layout_social:
			// The social row is registered for clicks but takes no action.
			break;
		case R.id.layout_img_header:
			// Once a cropped bitmap exists, the preview dialog gets an empty URL together with
			// that bitmap instead of the server URL.
			if (mAvatarBitmap != null) {
				mAvatarUrl = "";
			}
			DialogUtils.showImageDialog(this, mAvatarUrl, mAvatarBitmap, true);
			break;
		case R.id.layout_base_info:
			// Starts the avatar flow: pick, then crop, then upload, each step continuing in
			// onActivityResult.
			uploadPhoto();
			break;
		case R.id.layout_height:
			String heightStr = mTvHeight.getText().toString();
			DialogUtils.accountModifyPopwindow(this, "修改身高", heightStr, new DialogUtils.DialogListener() {

				@Override
				public void dialogConfirm(Object... object) {
					if (object != null && object.length == 1) {
						mUpdateName = (String) object[0];
					} else {
						mUpdateName = "";
					}
					mUpdateHeightTask = new UpdateMemberHighAysnTask();
					mUpdateHeightTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUpdateName, Constant.GUID, Constant.UTOKEN);
				}

				@Override
				public void dialogCancel() {
				}
			});
			break;
		default:
			break;
		}
	}

	private ArrayList<String> mSelectPath;
	/**
	 * MAX_SELECT limits picking to one image. REQUEST_IMAGE and PHOTO_UPLOAD are the request codes
	 * matched in onActivityResult. AVATAR_CROP is the square crop size in pixels.
	 */
	private static final int MAX_SELECT = 1;
	private static final int REQUEST_IMAGE = 100;
	private static final int PHOTO_UPLOAD = 101;
	private static final int AVATAR_CROP = 300;
	/**
	 * Holds the cropped avatar between sentPicToNext and UploadAvatarAsynTask.onPostExecute, which
	 * shows it in the header on success.
	 */
	private Bitmap mAvatarBitmap;
	/**
	 * Its name is fixed when the activity is constructed, so every pick in this instance
	 * overwrites the same file in external storage.
	 */
	private File mTempFile = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());

	/**
	 * Opens the image selector with the camera option on, a limit of MAX_SELECT images and
	 * select_count_mode 0; the result returns under REQUEST_IMAGE.
	 */
	private void uploadPhoto() {
		Intent intent = new Intent(MyAccountActivity.this, MultiImageSelectorActivity.class);
		intent.putExtra("show_camera", true);
		intent.putExtra("max_select_count", MAX_SELECT);
		intent.putExtra("select_count_mode", 0);
		startActivityForResult(intent, REQUEST_IMAGE);
	}

	/**
	 * Seeds the picker from the birth label. An empty label uses 1970, 01, 01; otherwise the text
	 * before the first "·" is trimmed and split on "/".
	 */
	private void modifyBirth() {
		String birthday = mTvBirth.getText().toString();
		String[] items;
		if (AndroidTools.checkIfNULL(birthday)) {
			items = new String[] { "1970", "01", "01" };
		} else {
			String date = birthday.split("·")[0];
			items = date.trim().split("/");
		}
		DatePicker picker = new DatePicker(this);
		// Years offered run from 1970 to 2050.
		picker.setRange(1970, 2050);
		picker.setSelectedItem(Integer.parseInt(items[0]), Integer.parseInt(items[1]), Integer.parseInt(items[2]));
		picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
			@Override
			public void onDatePicked(String year, String month, String day) {
				// The parts are stored before the task starts because onPostExecute renders from
				// these fields. The value sent is "year-month-day", the shape showWidgetsDatas
				// parses.
				mBirthYear = year;
				mBirthMonth = month;
				mBirthDay = day;
				String birth = year + "-" + month + "-" + day;
				UpdateMemberBirthAysnTask updateMemberBirthAysnTask = new UpdateMemberBirthAysnTask();
				updateMemberBirthAysnTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, birth, Constant.GUID, Constant.UTOKEN);
			}
		});
		picker.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Step one of the avatar flow: the first selected path is decoded, written into mTempFile,
		// and that file is handed to the cropper.
		if (requestCode == REQUEST_IMAGE) {
			if (resultCode == RESULT_OK) {
				mSelectPath = data.getStringArrayListExtra("select_result");
				if (mSelectPath != null && !mSelectPath.isEmpty()) {
					Bitmap bitmap = CommonUtil.decodeFileToBitmap(mSelectPath.get(0));
					if (bitmap != null) {
						CommonUtil.saveBitmap2File(bitmap, mTempFile);
					}
					cropAvatar(Uri.fromFile(mTempFile));
				}
			}
		} else if (requestCode == PHOTO_UPLOAD) {
			// Step two: the crop result intent carries the bitmap, which sentPicToNext saves and
			// uploads.
			if (data != null) {
				sentPicToNext(data);
			}

		}
	}

	/**
	 * Asks the system crop activity for a 1:1 JPEG of AVATAR_CROP by AVATAR_CROP pixels.
	 * "return-data" true makes it return the bitmap in the "data" extra, which sentPicToNext
	 * reads.
	 */
	private void cropAvatar(Uri fromFile) {
		Log.e("sentPicToNext", "文件裁剪");
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(fromFile, "image/*");
		intent.putExtra("crop", "true");// 可裁剪
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", AVATAR_CROP);
		intent.putExtra("outputY", AVATAR_CROP);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);// 不需要面部识别
		intent.putExtra("return-data", true);// 裁剪结果以bitmap形式返回不保存到文件 true
		startActivityForResult(intent, PHOTO_UPLOAD);
	}

	/**
	 * 保存并上传裁剪后的头像
	 * 
	 * @param picdata
	 *            图像数据
	 */
	private void sentPicToNext(Intent picdata) {
		// A missing extras bundle or a missing "data" bitmap only logs and uploads nothing.
		Bundle bundle = picdata.getExtras();
		Log.e("sentPicToNext", "sentPicToNext====");
		if (bundle != null) { // 返回数据存放于bundle中，Parcelable实现图像传递
			mAvatarBitmap = bundle.getParcelable("data");
			if (mAvatarBitmap == null) {
				Log.e("sentPicToNext", "得到的bitmap为空");
			} else {
				Log.e("sentPicToNext", "得到的bitmap不是空");
				// The file name comes from Constant.UNIQUE_ID, so each upload reuses the same name
				// for this member.
				String name = Constant.UNIQUE_ID + ".jpg";
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The upload copy is compressed at JPEG quality 100. The hex string is twice the
				// byte count, so a 10,000-byte image becomes 20,000 characters.
				mAvatarBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				byte[] bytes = baos.toByteArray();
				String hexString = bytesToHexString(bytes);
				if (baos != null) {
					try {
						baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The local copy is written at quality 80 on a plain thread, independent of the
				// upload task and of cancelTasks.
				new Thread() {
					@Override
					public void run() {
						saveImage(mAvatarBitmap, Constant.MEM_FILE_STORAGE, name);
					}
				}.start();
				mUploadAvatarTask = new UploadAvatarAsynTask();
				// The argument order fileName, hex, GUID, token matches the Parameters array in
				// UploadAvatarAsynTask.
				mUploadAvatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name, hexString, Constant.GUID, Constant.UTOKEN);
			}
		}
	}

	// 将图片以JPEG格式保存到指定目录
	public static void saveImage(Bitmap bm, String fileFolder, String fileName) {
		// Creates the folder if needed, then writes to fileFolder + fileName joined with no
		// separator, so fileFolder must end with one. Any exception is printed and swallowed.
		File dirFile = new File(fileFolder);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		try {
			File myCaptureFile = new File(fileFolder + fileName);
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for null or empty input. Each byte is masked to 0..255 and written as two
	 * lowercase hex digits: byte -1 gives 255, which becomes "ff", and byte 10 gives "a", which is
	 * padded to "0a".
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * Builds a name from the current local time, shaped as IMG_yyyyMMdd_HHmmss.jpg.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * 取消asyncTask的执行，回收内存
	 */
	private void cancelTasks() {
		// Collects the member-info task, the five edit tasks and the upload task; entries for
		// tasks never started in this instance are null.
		AsyncTask<String, Void, Boolean>[] tasks = new AsyncTask[] { mMemberInfoTask, mUpdateEmailTask, mUpdateHeightTask, mUpdateMobileTask,
				mUpdateNameTask, mUpdateSexTask, mUploadAvatarTask };
		CommonUtil.cancelTask(tasks);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelTasks();
	}

	/**
	 * Loads the profile. The progress dialog shown in onPreExecute is dismissed in onPostExecute
	 * on both success and failure.
	 */
	class GetMemberInfoAysnTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MyAccountActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			String MethodName = "GetMemberInfo";
			String[] Parameters = new String[] { "memberGuid", "token" };
			String[] ParameterValues = new String[] { params[0], params[1] };
			String[] resultArray = new String[] { "UNIQUE_ID", "NICK_NAME", "REAL_NAME", "BIRTHDAY", "EMAIL", "MOBILE", "SEX", "HIGH", "AVATAR",
					"AVATAR_VERSION", "BEAN", "IS_TRAINER", "INTRO" };
			// memData is written on the worker thread and read on the main thread in
			// showWidgetsDatas after onPostExecute. An empty result means the request failed.
			memData = AndroidTools.getSoapResult(MethodName, Parameters, ParameterValues, resultArray, 2);
			// 请求数据成功，以键值对的形式返回
			if (memData != null && memData.size() > 0) {
				result = true;
			} else {
				result = false;
				// token无效:直接退到重登界面
				isTokenInvalid = AndroidTools.checkIsTokenValid(MethodName, Parameters, ParameterValues, 2);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the views are filled from memData; on failure a message is shown and
			// isTokenInvalid decides the hand-off.
			if (result) {
				showWidgetsDatas();
			} else {
				CroutonUtil.showCrouton(MyAccountActivity.this, "数据读取失败，请重试!", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MyAccountActivity.this);
			}
			AndroidTools.cancleProgressDialog(MyAccountActivity.this);
		}
	}

	/**
	 * 上传头像
	 */
	class UploadAvatarAsynTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(MyAccountActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			String MethodName = "UploadAvatar";
			String[] Parameters = new String[] { "fileName", "strHexByte", "memberGuid", "token" };
			String[] ParameterValues = new String[] { params[0], params[1], params[2], params[3] };
			String[] resultArray = { "VALUE" };
			HashMap<String, String> map = AndroidTools.getSoapResult(MethodName, Parameters, ParameterValues, resultArray, 1);
			// VALUE=0：头像修改成功
			if (map != null && "0".equals(map.get("VALUE"))) {
				result = true;
			} else {// token无效:直接退到重登界面
				result = false;
				isTokenInvalid = AndroidTools.checkIsTokenValid(MethodName, Parameters, ParameterValues, 1);
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			AndroidTools.cancleProgressDialog(MyAccountActivity.this);
			if (result) {
				// The header takes the local bitmap directly, without reloading from the server.
				mImgHeader.setImageBitmap(mAvatarBitmap);
				CroutonUtil.showCrouton(MyAccountActivity.this, "头像上传成功", 1);
			} else {
				CroutonUtil.showCrouton(MyAccountActivity.this, "头像上传失败，请重试", 1);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MyAccountActivity.this);
			}
		}
	}

	/**
	 * 异步加载用户头像
	 * */
	class ImageHeaderSetAysncTask extends AsyncTask<String, Void, Boolean> {
		private Bitmap bitmap;

		@Override
		protected Boolean doInBackground(String... params) {
			String imageUrl = Constant.IMAGEURL + params[0];
			String imagePath = Constant.MEM_FILE_STORAGE + params[0];
			File file = new File(imagePath);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(imagePath);
			} else {
				bitmap = AndroidTools.getRemoteImage(imageUrl);
				if (bitmap != null) {
					AndroidTools.saveFile(bitmap, Constant.MEM_FILE_STORAGE, params[0]);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.images_member_banner);
			}
		}

	}

	/**
	 * Sends "year-month-day" with a progress dialog. On success it renders the label from
	 * mBirthYear, mBirthMonth and mBirthDay in the format showWidgetsDatas builds.
	 */
	private class UpdateMemberBirthAysnTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MyAccountActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			boolean result = false;
			String MethodName = "UpdateMemberBirthday";
			String[] Parameters = new String[] { "birthday", "memberGuid", "token" };
			String[] ParameterValues = new String[] { params[0], params[1], params[2] };
			String[] resultArray = { "VALUE" };

			// VALUE=0：数据更新成功
			HashMap<String, String> map = AndroidTools.getSoapResult(MethodName, Parameters, ParameterValues, resultArray, 1);

			if (map != null && "0".equals(map.get("VALUE"))) {
				result = true;
			} else {
				result = false;
				// token无效:直接退到重登界面
				isTokenInvalid = AndroidTools.checkIsTokenValid(MethodName, Parameters, ParameterValues, 1);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				StringBuilder builder = new StringBuilder();
				builder.append(mBirthYear).append("/").append(mBirthMonth).append("/").append(mBirthDay);
				// Age is current year minus the picked year, as in showWidgetsDatas.
				builder.append(" · ").append((c.get(Calendar.YEAR) - Integer.valueOf(mBirthYear))).append("岁").append(" · ");
				builder.append(Constant.getXingzuoByDate(Integer.valueOf(mBirthMonth), Integer.valueOf(mBirthDay)));
				mTvBirth.setText(builder.toString());
			} else {
				CroutonUtil.showCrouton(MyAccountActivity.this, "生日更新失败，请重试!", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MyAccountActivity.this);
			}
			AndroidTools.cancleProgressDialog(MyAccountActivity.this);
		}
	}

	class UpdateMemberEmailAysnTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Captured from params[0] in doInBackground and read in onPostExecute; AsyncTask makes
		 * writes in doInBackground visible to onPostExecute.
		 */
		private String mValue;

		@Override
		protected Boolean doInBackground(String... params) {
			mValue = params[0];
			boolean result = false;
			String MethodName = "UpdateMemberEmail";
			String[] Parameters = new String[] { "email", "memberGuid", "token" };
			String[] ParameterValues = new String[] { params[0], params[1], params[2] };
			String[] resultArray = { "VALUE" };

			HashMap<String, String> map = AndroidTools.getSoapResult(MethodName, Parameters, ParameterValues, resultArray, 1);

			if (map != null && "0".equals(map.get("VALUE"))) {
				result = true;
			} else {
				result = false;
				// token无效:直接退到重登界面
				isTokenInvalid = AndroidTools.checkIsTokenValid(MethodName, Parameters, ParameterValues, 1);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(MyAccountActivity.this, "邮箱更新成功!", 1);
				// The email, height, mobile and name tasks show no progress dialog. On success the
				// label takes the value this task sent.
				mTvMail.setText(mValue);
			} else {
				CroutonUtil.showCrouton(MyAccountActivity.this, "邮箱更新失败，请重试!", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MyAccountActivity.this);
			}
		}
	}

	/**
	 * Updates height through "UpdateMemberHigh" with the value sent as the "high" parameter;
	 * success, meaning VALUE is "0", writes mValue into the height label.
	 */
	private class UpdateMemberHighAysnTask extends AsyncTask<String, Void, Boolean> {
		private String mValue;

		@Override
		protected Boolean doInBackground(String... params) {
			mValue = params[0];
			boolean result = false;
			String MethodName = "UpdateMemberHigh";
			String[] Parameters = new String[] { "high", "memberGuid", "token" };
			String[] ParameterValues = new String[] { params[0], params[1], params[2] };
			String[] resultArray = { "VALUE" };

			HashMap<String, String> map = AndroidTools.getSoapResult(MethodName, Parameters, ParameterValues, resultArray, 1);

			if (map != null && "0".equals(map.get("VALUE"))) {
				result = true;
			} else {
				result = false;
				// token无效:直接退到重登界面
				isTokenInvalid = AndroidTools.checkIsTokenValid(MethodName, Parameters, ParameterValues, 1);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(MyAccountActivity.this, "身高数据更新成功!", 1);
				mTvHeight.setText(mValue);
			} else {
				CroutonUtil.showCrouton(MyAccountActivity.this, "身高数据更新失败，请重试!", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MyAccountActivity.this);
			}
		}
	}

	/**
	 * Updates the mobile number through "UpdateMemberMobile"; success, meaning VALUE is "0",
	 * writes mValue into the phone label.
	 */
	private class UpdateMemberMobileAysnTask extends AsyncTask<String, Void, Boolean> {
		private String mValue;

		@Override
		protected Boolean doInBackground(String... params) {
			mValue = params[0];
			boolean result = false;
			String MethodName = "UpdateMemberMobile";
			String[] Parameters = new String[] { "mobile", "memberGuid", "token" };
			String[] ParameterValues = new String[] { params[0], params[1], params[2] };
			String[] resultArray = { "VALUE" };

			HashMap<String, String> map = AndroidTools.getSoapResult(MethodName, Parameters, ParameterValues, resultArray, 1);

			if (map != null && "0".equals(map.get("VALUE"))) {
				result = true;
			} else {
				result = false;
				// token无效:直接退到重登界面
				isTokenInvalid = AndroidTools.checkIsTokenValid(MethodName, Parameters, ParameterValues, 1);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(MyAccountActivity.this, "电话号码更新成功!", 1);
				mTvPhone.setText(mValue);
			} else {
				CroutonUtil.showCrouton(MyAccountActivity.this, "电话号码更新失败，请重试!", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MyAccountActivity.this);
			}
		}
	}

	/**
	 * Unlike the other edit tasks, it re-checks the token only when the map is null or empty. A
	 * non-empty reply whose VALUE is not "0" just fails without that check.
	 */
	private class UpdateMemberSexAysnTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MyAccountActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			boolean result = false;
			String MethodName = "UpdateMemberSex";
			String[] Parameters = new String[] { "sex", "memberGuid", "token" };
			String[] ParameterValues = new String[] { params[0], params[1], params[2] };
			String[] resultArray = { "VALUE" };

			// VALUE=0：数据更新成功
			HashMap<String, String> map = AndroidTools.getSoapResult(MethodName, Parameters, ParameterValues, resultArray, 1);

			if (null != map && map.size() > 0) {
				String VALUE = map.get("VALUE");
				if ("0".equals(VALUE)) {
					// sexInt is updated on the worker thread from the sent code, so "2" gives 2,
					// and the next dialog preselects the new value.
					sexInt = Integer.valueOf(params[0]);
					result = true;
				} else {
					result = false;
				}
			} else {
				result = false;
				// token无效:直接退到重登界面
				isTokenInvalid = AndroidTools.checkIsTokenValid(MethodName, Parameters, ParameterValues, 1);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(MyAccountActivity.this, "性别更新成功!", 1);
				// Shows the label chosen in the dialog, kept in the sex field.
				mTvSex.setText(sex);
			} else {
				CroutonUtil.showCrouton(MyAccountActivity.this, "性别更新失败，请重试!", 1);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MyAccountActivity.this);
			}
			AndroidTools.cancleProgressDialog(MyAccountActivity.this);
		}

	}

	/**
	 * Updates the real name through "UpdateMemberRealName"; success, meaning VALUE is "0", writes
	 * mValue into the name label.
	 */
	private class UpdateMemberRealNameAysnTask extends AsyncTask<String, Void, Boolean> {
		private String mValue;

		@Override
		protected Boolean doInBackground(String... params) {
			mValue = params[0];
			boolean result = false;

			String MethodName = "UpdateMemberRealName";
			String[] Parameters = new String[] { "realName", "memberGuid", "token" };
			String[] ParameterValues = new String[] { params[0], params[1], params[2] };
			String[] resultArray = { "VALUE" };

			HashMap<String, String> map = AndroidTools.getSoapResult(MethodName, Parameters, ParameterValues, resultArray, 1);

			if (map != null && "0".equals(map.get("VALUE"))) {
				result = true;
			} else {
				result = false;
				// token无效:直接退到重登界面
				isTokenInvalid = AndroidTools.checkIsTokenValid(MethodName, Parameters, ParameterValues, 1);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(MyAccountActivity.this, "姓名更新成功!", 1);
				mTvName.setText(mValue);
			} else {
				CroutonUtil.showCrouton(MyAccountActivity.this, "姓名更新失败，请重试!", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MyAccountActivity.this);
			}
		}
	}
}
