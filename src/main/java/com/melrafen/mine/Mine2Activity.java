/*
 * Shows the signed-in user's personal page. It has a pull-to-zoom header with avatar, name, email,
 * bean count and unread bell, a role-specific function fragment, a list of booked or upcoming
 * classes, and a grid of highlighted photos. onCreate fills the views from SharedPreferences and a
 * DB cache. Each onResume then starts AsyncTasks on the thread pool that call SOAP methods with
 * the static Constant.GUID and UTOKEN, and their onPostExecute callbacks update views, Constant
 * fields and preferences. The member or trainer role lives in Constant.IsTrainer and
 * Constant.mTrainerRole: initUserRole picks the layout, and switchTasks starts the class query for
 * that role. A pull release reruns the tasks behind a dialog that restoreTaskStatus closes after
 * four callbacks.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroupManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melrafen.MainActivity;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseNoTitleActivity;
import com.melrafen.bean.RecommendPhoto;
import com.melrafen.fragment.MemberFunctionFragment;
import com.melrafen.fragment.TrainerFunctionFragment;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.huanxin.User;
import com.melrafen.huanxin.UserDao;
import com.melrafen.message.MessageActivity;
import com.melrafen.mine.friends.FriendsProgressActivity;
import com.melrafen.more.BeansActivity;
import com.melrafen.more.MyAccountActivity;
import com.melrafen.pulltozoomview.PullToZoomScrollViewEx;
import com.melrafen.utils.AD;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DBUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.JacksonUtils;
import com.melrafen.utils.ScreenUtils;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.utils.SystemUtil;
import com.melrafen.view.DividerTipView;
import com.melrafen.view.NoSlideGridView;
import com.melrafen.view.NoSlideListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ksoap2.serialization.SoapObject;

public class Mine2Activity extends BaseNoTitleActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		PullToZoomScrollViewEx.OnRelaseListener {

	/**
	 * Intent extra key under which the "more" button passes the photo list type to
	 * FriendsProgressActivity.
	 */
	public static final String PROGRESS_ALL = "progress_all";
	/**
	 * Preference key for the last chosen role as a boolean. initUserRole reads it with default
	 * true, the switch button writes the new role, and onExistApp resets it to true.
	 */
	public static final String LAST_ROLE = "last_role";
	private DividerTipView mCourseDivider, mProgressDivider;
	private NoSlideGridView mProgressGridView;
	private NoSlideListView mCourseList;
	private TextView mTvUserName, mTvBeans, mTvUserEmail, mNoCourseContent,
			mNoCourseTitle, mTvLoadFailTip;
	private ImageView mImgMinePhoto, mImgMessageStatus;
	private RelativeLayout mNoCourseLayout, mHeaderLayout;
	private Button mBtnUserType, mBtnLookMore;
	/**
	 * Shared by onClick and onItemClick, which each build a new Intent here before starting a
	 * screen.
	 */
	private Intent intent;
	private MineCoursesAdapter mCoursesAdapter;
	private AllProgressAdapter mProgressAdapter;
	/**
	 * Written by the class tasks' doInBackground on a worker thread, then read on the UI thread by
	 * showClassDetails and onItemClick.
	 */
	private ArrayList<HashMap<String, String>> mMemberClassData, mTrainerClassData;
	/**
	 * Which class list the adapter was last given: 0 member, 1 trainer.
	 */
	private int mShownClassPage;
	private Bitmap bitmap;
	private String mAvatarName;
	/**
	 * Last parsed photo response, or null when showProgress rejected it; onClick reads its type
	 * for the "more" screen.
	 */
	private RecommendPhoto mPhotoData;
	/**
	 * memData is filled by GetMemberInfoAsyncTask and consumed by showWidgetsDatas; messageUnRead
	 * is filled by the unread-count task.
	 */
	private HashMap<String, String> memData, messageUnRead;
	private GetAllUnreadMessageNumAsyncTask mUnreadMessageTask;
	private GetMemberInfoAsyncTask mMemberInfoTask;
	private GetOrderedClassesAsyncTask mOrderedClassTask;
	private GetTrainerLatelyClassAsyncTask mTrainerClassTask;
	private ProgressTask mProgressTask;
	private GetAdInfoAsyncTask mAdInfoTask;
	private HashMap<String, String> mAdData;
	/**
	 * mRefreshable blocks onRelease during the 5 s cooldown. mIsRefresh is true from a pull
	 * release until the fourth restoreTaskStatus call or onPause. isTokenInvalid is written by
	 * whichever failing task ran last and is read in its onPostExecute.
	 */
	private boolean mRefreshable = true, mIsRefresh, isTokenInvalid = false;
	/**
	 * Four slots, filled in order by restoreTaskStatus; only the number of calls counts, not which
	 * task made them.
	 */
	private boolean[] mAllRefreshStatus;// 下拉刷新请求状态回传，表明请求是否结束

	/**
	 * Options for the avatar load in showWidgetsDatas: cached in memory and on disk, with EXIF
	 * orientation applied.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
			.build();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_pull_zoom);
		// initWidget must run first, because initDataFromCache calls showProgress, which uses the
		// adapter and views bound there.
		initWidget();
		initDataFromCache();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Constant.activityName = "";
		Constant.initServerData(getApplicationContext());
		// When AndroidTools.checkIfNULL flags either static credential, both are reloaded from the
		// global preferences, defaulting to empty strings, before any task sends them.
		if (AndroidTools.checkIfNULL(Constant.GUID)
				|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}
		// 更新数据
		mUnreadMessageTask = new GetAllUnreadMessageNumAsyncTask();
		mMemberInfoTask = new GetMemberInfoAsyncTask();
		mProgressTask = new ProgressTask();
		// THREAD_POOL_EXECUTOR lets the three requests run in parallel rather than one after
		// another. The "1" and "30" passed to ProgressTask are its pageNum and pageSize.
		mMemberInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				Constant.GUID, Constant.UTOKEN);
		mUnreadMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				Constant.GUID, Constant.UTOKEN);
		mProgressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1",
				"30", Constant.GUID, Constant.UTOKEN);
		// The ad is requested at most once while Constant.isGetAd stays false, and only when a
		// network is available.
		if (AndroidTools.chenckNetworkState(this) && !Constant.isGetAd) {
			getAdInfo();
			Constant.isGetAd = true;
		}
		loginEmChat();
	}

	/***
	 * 初始化控件
	 */
	private void initWidget() {
		// The header is 165 dp tall and the zoom image is half the screen width tall; for example,
		// a 1080 px wide screen gives a 540 px zoom view.
		int mScreenWidth = ScreenUtils.getScreenWidth(this);
		PullToZoomScrollViewEx mScrollView = (PullToZoomScrollViewEx) findViewById(R.id.pull_zoom_layout);
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(mScreenWidth,
				SystemUtil.dip2px(this, 165.0F));
		mScrollView.setHeaderLayoutParams(headerParams);

		View content = LayoutInflater.from(this).inflate(
				R.layout.activity_mine_content, null, false);
		mScrollView.setScrollContentView(content);

		ImageView mImgZoomView = new ImageView(this);
		mImgZoomView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, mScreenWidth / 2));
		mImgZoomView.setBackgroundColor(getResources().getColor(
				R.color.color_member));
		mImgZoomView.setBackgroundResource(R.drawable.bg_glass);
		mScrollView.setZoomView(mImgZoomView);

		View header = LayoutInflater.from(this).inflate(
				R.layout.activity_mine_header, null, false);
		mScrollView.setHeaderView(header);
		mScrollView.setOnRelaseListener(this);

		mCourseDivider = (DividerTipView) content
				.findViewById(R.id.dt_course_divider);
		mProgressDivider = (DividerTipView) content
				.findViewById(R.id.dt_progress_divider);

		mImgMessageStatus = (ImageView) header
				.findViewById(R.id.img_bell_status);
		mBtnUserType = (Button) header.findViewById(R.id.img_usertype);
		mImgMinePhoto = (ImageView) header.findViewById(R.id.img_mine_head);
		mHeaderLayout = (RelativeLayout) header.findViewById(R.id.layout_bg);
		mTvUserName = (TextView) header.findViewById(R.id.tv_username);
		mTvBeans = (TextView) header.findViewById(R.id.tv_beans);
		mTvUserEmail = (TextView) header.findViewById(R.id.tv_userEmail);
		mNoCourseTitle = (TextView) content.findViewById(R.id.no_course_title);
		mNoCourseContent = (TextView) content
				.findViewById(R.id.no_course_content);
		mNoCourseLayout = (RelativeLayout) content
				.findViewById(R.id.no_course_layout);
		mTvLoadFailTip = (TextView) content.findViewById(R.id.load_fail_tip);
		mBtnLookMore = (Button) content.findViewById(R.id.btn_more);
		mProgressGridView = (NoSlideGridView) content
				.findViewById(R.id.progress_list);
		// Keeps the embedded non-scrolling grid, and below it the list, from taking focus inside
		// the scroll view.
		mProgressGridView.setFocusable(false);

		mImgMinePhoto.setOnClickListener(this);
		header.findViewById(R.id.layout_beans).setOnClickListener(this);
		header.findViewById(R.id.layout_info).setOnClickListener(this);
		header.findViewById(R.id.img_usercode).setOnClickListener(this);
		header.findViewById(R.id.layout_bell).setOnClickListener(this);
		mBtnUserType.setOnClickListener(this);
		mTvLoadFailTip.setOnClickListener(this);
		mBtnLookMore.setOnClickListener(this);

		mCourseList = (NoSlideListView) findViewById(R.id.courseList);
		mCourseList.setOnItemClickListener(this);
		mCourseList.setFocusable(false);
		mCoursesAdapter = new MineCoursesAdapter(this);
		mCourseList.setAdapter(mCoursesAdapter);

		mProgressAdapter = new AllProgressAdapter(this);
		mProgressGridView.setAdapter(mProgressAdapter);

		// 先从缓存中读取数据填充，然后重新从服务器获取数据并更新
		String minename = (String) SharedPreferenceUtils
				.get(MyApplication.getGoalSharedPreferences(), "minename", "");
		String minemail = (String) SharedPreferenceUtils
				.get(MyApplication.getGoalSharedPreferences(), "minemail", "");
		String minebean = (String) SharedPreferenceUtils
				.get(MyApplication.getGoalSharedPreferences(), "minebean", "");
		mTvUserName.setText(minename);
		mTvBeans.setText(minebean);
		mTvUserEmail.setText(minemail);

		// The value is stored as an Integer, and any non-zero value maps to trainer (1).
		int istrainer = (Integer) SharedPreferenceUtils.get(
				MyApplication.getGoalSharedPreferences(), "istrainer", 0);
		Constant.IsTrainer = istrainer == 0 ? 0 : 1;

		// Through initStudentLayouts or initTrainerLayouts this already calls switchTasks, so the
		// class request for the cached role starts before onResume.
		initUserRole();

		// Despite the key's name, the value is the local file path that getHeaderImage wrote,
		// which is why it is read with decodeFile.
		String imgheaderURL = (String) SharedPreferenceUtils
				.get(MyApplication.getGoalSharedPreferences(), "imgheader", "");
		// With no path, a rounded default avatar is set as background. If the file cannot be
		// decoded, decodeFile returns null and the view keeps its layout image.
		if (TextUtils.isEmpty(imgheaderURL)) {
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.avatar_class_no_photo);
			mImgMinePhoto.setBackgroundDrawable(new BitmapDrawable(
					AndroidTools.toRoundBitmap(bitmap)));
		} else {
			// 从缓存文件读取头像
			Bitmap bitmap = BitmapFactory.decodeFile(imgheaderURL);
			if (bitmap != null) {
				mImgMinePhoto.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_more:
			intent = new Intent(this, FriendsProgressActivity.class);
			// The type extra is added only when the cached or fetched photo response parsed;
			// otherwise the next screen gets no extra.
			if (mPhotoData != null && mPhotoData.getResult() != null) {
				intent.putExtra(PROGRESS_ALL, mPhotoData.getResult().getType());
			}
			startActivity(intent);
			break;
		case R.id.layout_beans:
			intent = new Intent(this, BeansActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_info:
		case R.id.img_mine_head:
			// 编辑个人信息
			intent = new Intent(this, MyAccountActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_bell:
			intent = new Intent(this, MessageActivity.class);
			startActivity(intent);
			break;
		case R.id.img_usertype:
			// The button is visible only for trainers (see initUserRole), so only they can toggle.
			// The layout call restarts the class request for the new role, and the choice is
			// persisted under LAST_ROLE.
			Constant.mTrainerRole = !Constant.mTrainerRole;
			int resId = Constant.mTrainerRole ? R.drawable.btn_switch_home_t
					: R.drawable.btn_switch_home_m;
			mBtnUserType.setBackgroundResource(resId);

			if (Constant.mTrainerRole) {
				initTrainerLayouts();
			} else {
				initStudentLayouts();
			}
			SharedPreferenceUtils.put(
					MyApplication.getSharedPreferencesEditor(), LAST_ROLE,
					Constant.mTrainerRole);
			break;
		case R.id.img_usercode:
			intent = new Intent(this, MyCodeActivity.class);
			startActivity(intent);
			break;
		case R.id.load_fail_tip:
			// Tapping the load-failure tip retries the first page of 30 photos with a fresh task,
			// because an AsyncTask instance can run only once.
			mProgressTask = new ProgressTask();
			mProgressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					"1", "30", Constant.GUID, Constant.UTOKEN);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// getParent() is cast to MainActivity, so this path requires the activity to be hosted
		// inside MainActivity.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			((MainActivity) getParent()).switchBookActivity();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 跳转至课程详情
		if (Constant.IsTrainer == 0) {
			// With no data the click is ignored and no screen starts.
			if (mMemberClassData == null || mMemberClassData.isEmpty()) {
				return;
			}
			intent = new Intent(this, MineCourseDetailActivity.class);
			if ("1".equals(mMemberClassData.get(position).get("CLASS_TYPE"))) {
				intent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_G);
			} else {
				intent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_P);
			}
			intent.putExtra("classGuid", mMemberClassData.get(position).get(
					"GUID"));
		} else if (mShownClassPage == 1) {
			if (mTrainerClassData == null || mTrainerClassData.isEmpty()) {
				return;
			}
			intent = new Intent(this, MineCoachCourseDetailActivity.class);
			if ("1".equals(mTrainerClassData.get(position).get("CLASS_TYPE"))) {
				intent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_G);
			} else {
				intent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_P);
			}
			intent.putExtra("classGuid", mTrainerClassData.get(position).get(
					"GUID"));
			// Only the trainer detail screen gets the ACTIVITY_FROM extra.
			intent.putExtra(Constant.ACTIVITY_FROM, "MineActivity");
		} else {
			if (mMemberClassData == null || mMemberClassData.isEmpty()) {
				return;
			}
			intent = new Intent(this, MineCourseDetailActivity.class);
			if ("1".equals(mMemberClassData.get(position).get("CLASS_TYPE"))) {
				intent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_G);
			} else {
				intent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_P);
			}
			intent.putExtra("classGuid", mMemberClassData.get(position).get(
					"GUID"));
		}
		startActivity(intent);
	}

	@Override
	public void onRelease() {
		// Releases during the 5 s cooldown are ignored, with no dialog and no tasks.
		if (mRefreshable) {
			// 开启下拉刷新loading
			AndroidTools.showProgressDialog(this);
			mIsRefresh = true;
			// A fresh four-slot array is created before any task starts, so restoreTaskStatus
			// counts this refresh from zero.
			mAllRefreshStatus = new boolean[4];
			// Running tasks are asked to stop before new ones replace their fields.
			cancelAllTask();
			// 更新数据
			refreshTasks();
			// 刷新后5秒内禁止再次刷新
			new CountDownTimer(5000L, 100L) {
				@Override
				public void onTick(long millisUntilFinished) {
					mRefreshable = false;
				}

				@Override
				public void onFinish() {
					mRefreshable = true;
				}
			}.start();
		}
	}

	private void refreshTasks() {
		// switchTasks plus the three tasks below make four requests, matching the four status
		// slots; the ad task is not part of a refresh.
		switchTasks();
		mUnreadMessageTask = new GetAllUnreadMessageNumAsyncTask();
		mMemberInfoTask = new GetMemberInfoAsyncTask();
		mProgressTask = new ProgressTask();
		mMemberInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				Constant.GUID, Constant.UTOKEN);
		mUnreadMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				Constant.GUID, Constant.UTOKEN);
		mProgressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1",
				"30", Constant.GUID, Constant.UTOKEN);
	}

	/**
	 * 初始化学员界面
	 */
	private void initStudentLayouts() {
		// commitAllowingStateLoss lets this run from async callbacks even after the activity state
		// was saved, without the IllegalStateException a plain commit throws. The layout then
		// switches to member colours, announces the role, and starts the member class request.
		MemberFunctionFragment fragment = new MemberFunctionFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.mine_function_content, fragment);
		fragmentTransaction.commitAllowingStateLoss();
		mCourseDivider.setTipText("已预约的课程");
		mCourseDivider.setColorRes(R.color.color_member);
		mProgressDivider.setColorRes(R.color.color_member);
		mBtnUserType.setBackgroundResource(R.drawable.btn_switch_home_m);
		mHeaderLayout.setBackgroundColor(getResources().getColor(
				R.color.color_member));
		roleBroadcast();
		switchTasks();
	}

	/**
	 * 初始化教练界面
	 */
	private void initTrainerLayouts() {
		TrainerFunctionFragment fragment = new TrainerFunctionFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.mine_function_content, fragment);
		fragmentTransaction.commitAllowingStateLoss();

		mCourseDivider.setTipText("即将指导的课程");
		mCourseDivider.setColorRes(R.color.color_trainer);
		mProgressDivider.setColorRes(R.color.color_trainer);
		// Unlike the member layout, the trainer layout forces the switch button visible.
		mBtnUserType.setVisibility(View.VISIBLE);
		mBtnUserType.setBackgroundResource(R.drawable.btn_switch_home_t);
		mHeaderLayout.setBackgroundColor(getResources().getColor(
				R.color.color_trainer));
		roleBroadcast();
		switchTasks();
	}
	
	/**
	 * 发送角色变动广播
	 */
	private void roleBroadcast() {
		// Broadcasts the current Constant.mTrainerRole under the "isTrainer" extra to any receiver
		// registered for this action.
		Intent intent = new Intent("android.intentFilter.statusColor");
		intent.putExtra("isTrainer", Constant.mTrainerRole);
		sendBroadcast(intent);
	}

	private void switchTasks() {
		// Cancels the other role's class task and starts a new one for the current role, so a late
		// result from the old role is not left running.
		if (Constant.mTrainerRole) {
			CommonUtil.cancelTask(new AsyncTask[] { mOrderedClassTask });
			mTrainerClassTask = new GetTrainerLatelyClassAsyncTask();
			mTrainerClassTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					Constant.GUID, Constant.UTOKEN);
		} else {
			CommonUtil.cancelTask(new AsyncTask[] { mTrainerClassTask });
			mOrderedClassTask = new GetOrderedClassesAsyncTask();
			mOrderedClassTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					Constant.GUID, Constant.UTOKEN);
		}
	}

	/***
	 * 根据不同页码数据时显示不同的课程详情
	 * 
	 * @param page
	 *            页码：0会员，1教练
	 */
	private void showClassDetails(int page) {
		// Records which list the adapter holds so that onItemClick resolves positions against the
		// same list.
		mShownClassPage = page;
		if (page == 0) {
			mCoursesAdapter.setDetails(mMemberClassData, Constant.COURSES_MINE);
		} else {
			mCoursesAdapter.setDetails(mTrainerClassData, Constant.COURSES_MINE);
		}
	}

	/**
	 * 显示数据
	 */
	private void showWidgetsDatas() {
		// The server marks absent values with the literal string "NULL", which the checks below
		// test for. memData must hold these keys, since several values are dereferenced directly.
		mAvatarName = memData.get("AVATAR");
		// 更新头像
		Constant.MEM_AVATAR = mAvatarName;
		// Copied into a final local so the download thread captures the value as it was at this
		// point.
		final String avatarName = mAvatarName;
		(new Thread(new Runnable() {
			public void run() {
				String fileName = Constant.MEM_FILE_STORAGE + avatarName;
				// The avatar is saved only when the joined path stays under MEM_FILE_STORAGE; for
				// example, a name of "../a.png" resolves above that folder and is skipped.
				if (!"NULL".equals(avatarName)
						&& isInsideFolder(Constant.MEM_FILE_STORAGE, fileName)) {
					getHeaderImage(Constant.IMAGEURL + avatarName, fileName);
				}
			}
		})).start();
		Constant.MEM_AVATAR_VERSION = memData.get("AVATAR_VERSION");
		// A real avatar is shown through ImageLoader from the server URL; "NULL" falls back to the
		// rounded default image.
		if (!mAvatarName.equals("NULL")) {
			ImageLoader.getInstance().displayImage(
					Constant.IMAGEURL + mAvatarName, mImgMinePhoto, mOptions,
					MyApplication.getLoadingListener());
		} else {
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.avatar_class_no_photo);
			mImgMinePhoto.setBackgroundDrawable(new BitmapDrawable(
					AndroidTools.toRoundBitmap(bitmap)));
		}
		// 根据返回数据初始化界面
		Constant.IsTrainer = "0".equals(memData.get("IS_TRAINER")) ? 0 : 1;
		initUserRole();

		if (!"NULL".equals(memData.get("SINA_TOKEN"))) {
			Constant.BING_WEIBO = true;
		} else {
			Constant.BING_WEIBO = false;
		}

		String name = memData.get("REAL_NAME");
		// "NULL" is displayed as "N/A", but the raw value is what gets cached under "minename".
		mTvUserName.setText(name.equals("NULL") ? "N/A" : name);
		mTvUserEmail.setText(memData.get("EMAIL"));
		// 修改email提示
		if (memData.get("EMAIL").endsWith("@domain.com")
				&& !MyApplication.isEmailPrompt) {
			MyApplication.isEmailPrompt = true;
			String msg = "初次使用，请修改密码和电子邮箱!";
			String confirm = "我知道了";
			DialogUtils.showCommonDialog(this, "", msg, confirm, "", true, true, new DialogUtils.CommonDialogListener() {
				
				@Override
				public void onConfirm() {
				}
				
				@Override
				public void onCancel() {
				}
			});
		}
		SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(),
				"minename", name);
		SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(),
				"minemail", memData.get("EMAIL"));
		Constant.ID = memData.get("UNIQUE_ID");
		SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(),
				"ID", Constant.ID);
		// The same UNIQUE_ID is stored under both "ID" and Constant.USER_NAME.
		SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(),
				Constant.USER_NAME, Constant.ID);
		// 获取当前用户的id将其唯一标识注册给自己
		final Set<String> set = new LinkedHashSet<String>();
		set.add("" + Constant.ID);
		JPushInterface.setAliasAndTags(this, Constant.ID, set,
				new TagAliasCallback() {

					@Override
					public void gotResult(int code, String arg1, Set<String> arg2) {
						System.out.println("first:" + code + "_" + arg1 + "_"
								+ arg2);
						if (code == 6002) {
							JPushInterface.setAliasAndTags(Mine2Activity.this,
									"" + Constant.ID, set,
									new TagAliasCallback() {

										@Override
										public void gotResult(int code,
												String arg1, Set<String> arg2) {
											System.out.println("second:" + code
													+ "_" + arg1 + "_" + arg2);
											JPushInterface
													.setAliasAndTags(
															Mine2Activity.this,
															"" + Constant.ID,
															set,
															new TagAliasCallback() {

																@Override
																public void gotResult(
																		int code,
																		String arg1,
																		Set<String> arg2) {
																	System.out
																			.println("third:"
																					+ code
																					+ "_"
																					+ arg1
																					+ "_"
																					+ arg2);
																}
															});
										}
									});
						}
					}
				});
		String beans = memData.get("BEAN");
		SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(),
				"minebean", beans);
		// BEAN must arrive as an integer string for Integer.valueOf, and so must HIGH unless it is
		// "NULL".
		Constant.MEM_BEAN = Integer.valueOf(beans);
		mTvBeans.setText(beans);
		Constant.MEM_MOBILE = memData.get("MOBILE");
		Constant.MEM_NICK_NAME = memData.get("NICK_NAME");
		String high = memData.get("HIGH");
		// When HIGH is "NULL", MEM_HEIGHT keeps its previous value.
		if (!"NULL".equals(high)) {
			Constant.MEM_HEIGHT = Integer.valueOf(high);
		}
	}

	/**
	 * 初始化个人中心
	 */
	private void initUserRole() {
		// The default of true means a trainer with no saved choice starts in trainer role.
		// Non-trainers are forced into member role and the switch button is hidden. The value
		// written to "istrainer" is what initWidget reads on the next start.
		boolean trainer = (Boolean) SharedPreferenceUtils.get(
				MyApplication.getGoalSharedPreferences(), LAST_ROLE, true);
		if (Constant.IsTrainer == 1) {
			Constant.mTrainerRole = trainer;
			mBtnUserType.setVisibility(View.VISIBLE);
		} else {
			Constant.mTrainerRole = false;
			mBtnUserType.setVisibility(View.GONE);
		}

		SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(),
				"istrainer", Constant.IsTrainer);
		if (Constant.mTrainerRole) {
			initTrainerLayouts();
		} else {
			initStudentLayouts();
		}
	}

	private void getAdInfo() {
		int width = ScreenUtils.getScreenWidth(this);
		int height = ScreenUtils.getScreenHeight(this);
		// The resolution is sent as "width*height", for example "1080*1920".
		String resolution = width + "*" + height;
		mAdInfoTask = new GetAdInfoAsyncTask();
		mAdInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				resolution, Constant.GUID, Constant.UTOKEN);
	}

	/**
	 * 下载广告图片
	 */
	private void getAdImage(String imageUrl, String fileName) {
		// Copies the image in 1 KB chunks. The ad preferences are written only when the stream
		// opens and the copy ends without an IOException.
		InputStream in = null;
		FileOutputStream fos = null;
		try {
			in = getinputStream(imageUrl);
			// A null stream returns before any file is created, so the ad preferences keep their
			// old values.
			if (in == null) {
				return;
			}
			fos = new FileOutputStream(fileName);
			byte[] buffer = new byte[1024];
			int len = -1;
			if (in != null) {
				while ((len = in.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
			}
			// 保存广告信息
			SharedPreferenceUtils.put(
					MyApplication.getSharedPreferencesEditor(), "AD_Name",
					AD.Name);
			SharedPreferenceUtils.put(
					MyApplication.getSharedPreferencesEditor(),
					"AD_Picture", AD.Picture);
			SharedPreferenceUtils.put(
					MyApplication.getSharedPreferencesEditor(), "AD_LINK",
					AD.AD_LINK);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			CommonUtil.closeQuietly(in);
			CommonUtil.closeQuietly(fos);
		}
	}

	/***
	 * 获取头像
	 */
	private void getHeaderImage(String imageUrl, String fileName) {
		// The output file is opened even when getinputStream returns null, which leaves an empty
		// file. The path is written to "imgheader" both after the copy and in the catch, so the
		// preference points at fileName whatever the outcome. initWidget copes with an undecodable
		// file through its null check.
		InputStream in = null;
		FileOutputStream fos = null;
		try {
			in = getinputStream(imageUrl);
			fos = new FileOutputStream(fileName);
			byte[] buffer = new byte[1024];
			int len = -1;
			if (in != null) {
				while ((len = in.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
			}
			// 写入头像地址
			SharedPreferenceUtils.put(
					MyApplication.getSharedPreferencesEditor(), "imgheader",
					fileName);
		} catch (Exception e) {
			e.printStackTrace();
			// 写入头像地址
			SharedPreferenceUtils.put(
					MyApplication.getSharedPreferencesEditor(), "imgheader",
					fileName);
		} finally {
			CommonUtil.closeQuietly(in);
			CommonUtil.closeQuietly(fos);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
	 * stops "/data/ads2/x" from matching the folder "/data/ads", and it also makes the folder
	 * itself fail the check. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String fileName) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(fileName).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Uses a GET with a 10 s read timeout. It returns null on a malformed URL or any IOException,
	 * which for HttpURLConnection includes HTTP error responses, so callers must check for null.
	 */
	private InputStream getinputStream(String url) {
		InputStream in = null;
		try {
			URL connectURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) connectURL
					.openConnection();
			conn.setRequestMethod("GET");
			conn.setReadTimeout(10000);
			in = conn.getInputStream(); // 通过输入流获取图片数据
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return in;
	}

	/**
	 * 登录环信，并预加载群组、会话及联系人
	 */
	private void loginEmChat() {
		try {
			// Login is attempted only when the chat SDK reports no connection. The user name is
			// the MD5 of the GUID bytes and the password is the session token.
			if (!EMChatManager.getInstance().isConnected()) {
				String curUserID = AndroidTools.getMD5(Constant.GUID.getBytes());
				EMChatManager.getInstance().login(curUserID,
						Constant.UTOKEN, new EMCallBack() {

							@Override
							public void onSuccess() {
								try {
									// 载入所有的Group以及ConversationList
									EMGroupManager.getInstance().loadAllGroups();
									EMChatManager.getInstance()
											.loadAllConversations();
									List<String> usernames = EMContactManager
											.getInstance()
											.getContactUserNames();
									Map<String, User> userlist = new HashMap<String, User>();
									// 添加联系人
									for (String username : usernames) {
										User user = new User();
										user.setUsername(username);
										userlist.put(username, user);
									}
									// 添加"申请与通知"
									User newFriends = new User();
									newFriends
											.setUsername("item_new_friends");
									newFriends.setNick("申请与通知");
									newFriends.setHeader("");
									userlist.put("item_new_friends",
											newFriends);
									// 添加"群聊"
									User groupUser = new User();
									groupUser
											.setUsername("item_groups");
									groupUser.setNick("群聊");
									groupUser.setHeader("");
									userlist.put("item_groups",
											groupUser);

									// 存入内存
									MyApplication.getInstance().setContactList(
											userlist);
									// 存入db
									UserDao dao = new UserDao(
											Mine2Activity.this);
									List<User> users = new ArrayList<User>(
											userlist.values());
									dao.saveContactList(users);
									// 获取群聊列表(群聊里只有groupid和groupname的简单信息),sdk会把群组存入到内存和db中
									EMGroupManager.getInstance().getGroupsFromServer();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onProgress(int progress, String status) {

							}

							@Override
							public void onError(final int code,
									final String message) {
								// The error message is posted to the UI thread before the Crouton
								// is shown.
								runOnUiThread(new Runnable() {
									public void run() {
										CroutonUtil.showCrouton(Mine2Activity.this, "登录失败："
												+ message, 3);
									}
								});
							}
						});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null and leaves every view unchanged when parsing fails or the response has a
	 * non-zero value, no result or no photo list. Only a usable response hides the failure tip and
	 * fills the grid. Both the DB cache and fresh responses go through here.
	 */
	private RecommendPhoto showProgress(String progressResult) {
		RecommendPhoto mData = null;
		try {
			mData = JacksonUtils.json2pojo(progressResult, RecommendPhoto.class);
			if (mData == null || mData.getValue() != 0
					|| mData.getResult() == null
					|| mData.getResult().getPhotolist() == null) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		mTvLoadFailTip.setVisibility(View.GONE);
		mBtnLookMore.setVisibility(View.VISIBLE);
		mProgressGridView.setVisibility(View.VISIBLE);
		setRecommandPhotoTitle(mData.getResult().getType());
		mProgressAdapter.setData(mData.getResult().getPhotolist());
		return mData;
	}

	private void setRecommandPhotoTitle(String type) {
		// Any type other than "club", "friend" or "all" leaves the divider's previous text.
		if ("club".equals(type)) {
			mProgressDivider.setTipText("俱乐部的历程");
		} else if ("friend".equals(type)) {
			mProgressDivider.setTipText("喜欢人的历程");
		} else if ("all".equals(type)) {
			mProgressDivider.setTipText("所有人的历程");
		}
	}

	/***
	 * 请求SOAP服务器，返回HashMap列表类型的结果
	 */
	public static ArrayList<HashMap<String, String>> getSoapResultLists(
			String soapMethod, String[] propertyNames,
			String[] propertyValues, String[] data, int parseLevel) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		SoapObject detail = ServerRequestApi.doSoapRequest(soapMethod,
				propertyNames, propertyValues);
		if (detail != null) {
			try {
				if (detail.getProperty(0) != null) {
					SoapObject soapChilds = (SoapObject) detail.getProperty(0);
					SoapObject soapChilds1 = (SoapObject) soapChilds
							.getProperty("PHOTO_LIST");
					HashMap<String, String> map = null;
					for (int k = 0; k < soapChilds1.getPropertyCount(); k++) {
						// 照片返回数据有两层
						SoapObject sopSoapObject = null;
						if (parseLevel == 1) {
							sopSoapObject = soapChilds1;
						} else {
							sopSoapObject = (SoapObject) soapChilds1
									.getProperty(k);
						}
						map = new HashMap<String, String>();
						for (int j = 0; j < data.length; j++) {
							map.put(data[j],
									sopSoapObject.getProperty(data[j])
											.toString());
						}
						result.add(map);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public void onExistApp() {
		SharedPreferenceUtils.put(MyApplication.getSharedPreferencesEditor(),
				LAST_ROLE, true);
		finish();
	}

	private class GetAdInfoAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The dialog is closed here even though ad loading is not one of the refresh tasks.
			AndroidTools.cancleProgressDialog(Mine2Activity.this);
			// 保存信息
			if (result) {
				final String picture = mAdData.get("AD");
				// Only a changed picture name updates the AD fields and starts a download. An
				// empty AD_LINK keeps the previous link. The ad preferences are written later by
				// getAdImage, and only after a finished copy.
				if (!picture.equals(AD.Picture)) {
					AD.Picture = picture;
					AD.Name = mAdData.get("CLUB_NAME");
					if (!"".equals(mAdData.get("AD_LINK"))) {
						AD.AD_LINK = mAdData.get("AD_LINK");
					}
					new Thread(new Runnable() {
						public void run() {
							String fileName = Constant.AD_STORE + picture;
							if (isInsideFolder(Constant.AD_STORE, fileName)) {
								getAdImage(Constant.AD_DOWNLOAD + picture,
										fileName);
							}
						}
					}).start();
				} else {
					Log.w(Constant.DEBUG, "the ad info is the same.");
				}
			} else {
				// On failure the AD fields and their preferences are all cleared to empty strings.
				AD.Name = "";
				AD.Picture = "";
				AD.AD_LINK = "";

				SharedPreferenceUtils.put(
						MyApplication.getSharedPreferencesEditor(), "AD_Name",
						AD.Name);
				SharedPreferenceUtils.put(
						MyApplication.getSharedPreferencesEditor(),
						"AD_Picture", AD.Picture);
				SharedPreferenceUtils.put(
						MyApplication.getSharedPreferencesEditor(), "AD_LINK",
						AD.AD_LINK);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * 后台运行的方法，可以运行非UI线程，可以执行耗时的方法
		 */
		@Override
		protected Boolean doInBackground(String... arg0) {
			String METHOD_NAME = "GetAdInfo";
			String[] value = { "resolution", "memberGuid", "token" };
			// Arguments arrive in the order resolution, member GUID, token, matching the property
			// names above.
			String[] data = { arg0[0], arg0[1], arg0[2] };
			// ad信息data
			final String[] dataGet = { "CLUB_GUID", "CLUB_NAME", "AD",
					"AD_VERSION", "AD_LINK" };
			mAdData = AndroidTools.getSoapResult(METHOD_NAME, value, data,
					dataGet, 2);
			return mAdData != null && mAdData.size() > 0 ? true : false;
		}
	}

	private class GetAllUnreadMessageNumAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean arg0) {
			super.onPostExecute(arg0);
			restoreTaskStatus();
			if (arg0) {
				String number = messageUnRead.get("ALL_UNREAD_MESSAGE_NUM");
				// Any value other than the string "0", a missing one included, shows the unread
				// marker. A failed request leaves the marker as it was.
				if (!"0".equals(number)) {
					mImgMessageStatus.setVisibility(View.VISIBLE);
				} else {
					mImgMessageStatus.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * 后台运行的方法，可以运行非UI线程，可以执行耗时的方法
		 */
		@Override
		protected Boolean doInBackground(String... arg0) {
			String METHOD_NAME = "GetAllUnreadMessageNum";
			String[] value = { "memberGuid", "token" };
			String[] data = { arg0[0], arg0[1] };
			final String[] dataGet = { "ALL_UNREAD_MESSAGE_NUM" };
			messageUnRead = AndroidTools.getSoapResult(METHOD_NAME, value,
					data, dataGet, 1);
			return messageUnRead != null && messageUnRead.size() > 0 ? true
					: false;
		}
	}

	private class GetMemberInfoAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean arg0) {
			super.onPostExecute(arg0);
			restoreTaskStatus();
			if (arg0) {
				showWidgetsDatas();
			} else {
				// On failure the token flag set in doInBackground decides whether
				// tokenInvaidToOtherAct leaves for another screen.
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,
						Mine2Activity.this);
			}
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			String METHOD_NAME = "GetMemberInfo";
			String[] value = { "memberGuid", "token" };
			String[] data = { arg0[0], arg0[1] };
			final String[] dataGet = { "UNIQUE_ID", "NICK_NAME", "REAL_NAME",
					"BIRTHDAY", "EMAIL", "MOBILE", "SEX", "HIGH", "AVATAR",
					"AVATAR_VERSION", "BEAN", "SINA_TOKEN", "IS_TRAINER" };
			memData = AndroidTools.getSoapResult(METHOD_NAME, value, data,
					dataGet, 2);
			if (memData != null && memData.size() > 0) {
				Log.e("GetMemberInfoAsyncTask", "doInBackground: member info loaded");
				return true;
			} else {
				// Only after an empty result is a second request made to test whether the token is
				// still valid.
				isTokenInvalid = AndroidTools.checkIsTokenValid(METHOD_NAME, value, data, 2);
			}
			return false;
		}
	}

	private class GetOrderedClassesAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... arg0) {
			String METHOD_NAME = "GetOrderedClasses";
			String[] value = { "memberGuid", "token" };
			String[] data = { arg0[0], arg0[1] };
			// 会员时返回的已预约课程的信息
			final String[] data2002 = { "GUID", "NAME", "START_TIME",
					"END_TIME", "CLUB_NAME", "LIMIT_NUM", "ORDERED_NUM",
					"RECYCLE_STATE", "CLASS_TYPE", "CLASS_STATE" };
			mMemberClassData = AndroidTools.getSoapResultLists(METHOD_NAME, value, data,
					data2002, 2);
			// An empty booking list counts as failure, so it also triggers the token check and
			// shows the "no course" layout.
			if (mMemberClassData != null && mMemberClassData.size() > 0) {
				return true;
			} else {
				isTokenInvalid = AndroidTools
						.checkIsTokenValid(METHOD_NAME, value, data, 2);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			restoreTaskStatus();
			if (result) {
				// Page 0 tells onItemClick to read the member list for this adapter content.
				showClassDetails(0);
				mNoCourseLayout.setVisibility(View.GONE);
				mCourseList.setVisibility(View.VISIBLE);
			} else {
				mNoCourseLayout.setVisibility(View.VISIBLE);
				mNoCourseTitle.setText(R.string.club_detail11);
				mNoCourseContent.setText(R.string.member_no_course_tip);
				mCourseList.setVisibility(View.GONE);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, Mine2Activity.this);
			}
		}
	}

	private class GetTrainerLatelyClassAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean arg0) {
			super.onPostExecute(arg0);
			restoreTaskStatus();
			if (arg0) {
				// Page 1 makes trainer clicks open the coach detail screen.
				showClassDetails(1);
				mNoCourseLayout.setVisibility(View.GONE);
				mCourseList.setVisibility(View.VISIBLE);
			} else {
				mCourseList.setVisibility(View.GONE);
				mNoCourseLayout.setVisibility(View.VISIBLE);
				mNoCourseTitle.setText(R.string.club_detail23);
				mNoCourseContent.setText(R.string.trainer_no_course_tip);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, Mine2Activity.this);
			}
		}

		/**
		 * 后台运行的方法，可以运行非UI线程，可以执行耗时的方法
		 */
		@Override
		protected Boolean doInBackground(String... arg0) {
			String METHOD_NAME = "GetTrainerLatelyClass";
			String[] value = { "trainerGuid", "token" };
			String[] data = { arg0[0], arg0[1] };
			// The trainer query asks for "CLUB" where the member query asks for "CLUB_NAME", and
			// it asks for no state fields.
			final String[] data2002 = { "GUID", "NAME", "START_TIME",
					"END_TIME", "CLUB", "LIMIT_NUM", "ORDERED_NUM",
					"CLASS_TYPE" };
			mTrainerClassData = AndroidTools.getSoapResultLists(METHOD_NAME, value, data,
					data2002, 2);
			if (mTrainerClassData != null && mTrainerClassData.size() > 0) {
				return true;
			} else {
				isTokenInvalid = AndroidTools
						.checkIsTokenValid(METHOD_NAME, value, data, 2);
			}
			return false;
		}
	}

	private class ProgressTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Carries the raw JSON from doInBackground to onPostExecute.
		 */
		private String mResult;

		/**
		 * 后台运行的方法，可以运行非UI线程，可以执行耗时的方法
		 */
		@Override
		protected Boolean doInBackground(String... arg0) {
			String mPhotoMethod = "HighQualityPictures";
			String[] value = { "pageNum", "pageSize", "memberGuid", "token" };
			String[] data = { arg0[0], arg0[1], arg0[2], arg0[3] };
			mResult = ServerRequestApi.doSoapRequestToJson(mPhotoMethod, value,
					data);
			if (TextUtils.isEmpty(mResult)) {
				return false;
			} else {
				DBUtil dbUtil = new DBUtil(Mine2Activity.this);
				// Each non-empty response is stored with the current time in milliseconds, and
				// initDataFromCache shows it on the next start.
				dbUtil.updateProgressResult(mResult,
						String.valueOf(System.currentTimeMillis()));
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			restoreTaskStatus();
			if (result) {
				mPhotoData = showProgress(mResult);
			} else {
				// The failure tip replaces the grid only when it has nothing to show, so cached
				// photos stay visible after a failed reload.
				if (mProgressAdapter == null || mProgressAdapter.getCount() <= 0) {
					mTvLoadFailTip.setVisibility(View.VISIBLE);
					mBtnLookMore.setVisibility(View.GONE);
					mProgressGridView.setVisibility(View.GONE);
					mTvLoadFailTip.setText(R.string.load_fail_tip);
				}
			}
		}
	}
	
	/**
	 * 下拉刷新结束后状态回传处理，当所有请求结束后停止loading
	 */
	private synchronized void restoreTaskStatus() {
		// Calls outside a pull refresh are ignored. During one, each call marks the first unset
		// slot: calls one to three fill slots 0 to 2, and the fourth fills slot 3, where i + 1
		// equals 4, and closes the dialog.
		if (mAllRefreshStatus == null || !mIsRefresh) return;
		boolean canCancle = false;
		for (int i = 0; i < mAllRefreshStatus.length; i++) {
			if (!mAllRefreshStatus[i]) {
				mAllRefreshStatus[i] = true;
				if (i + 1 == mAllRefreshStatus.length) {
					canCancle = true;
				}
				break;
			}
		}

		if (canCancle) {
			mIsRefresh = false;
			AndroidTools.cancleProgressDialog(Mine2Activity.this);
		}
	}
	
	private void cancelAllTask() {
		// The ad task is included, so a pull release or onPause also stops a pending ad request.
		AsyncTask[] tasks = { mAdInfoTask, mUnreadMessageTask,
				mMemberInfoTask, mProgressTask, mOrderedClassTask,
				mTrainerClassTask };
		CommonUtil.cancelTask(tasks);
	}
	
	/**
	 * 加载缓存信息
	 */
	private void initDataFromCache() {
		DBUtil dbUtil = new DBUtil(this);
		String result = dbUtil.getProgressResult();
		// Shows the last stored photo response before any network result arrives; mPhotoData stays
		// null if the cache is unusable.
		mPhotoData = showProgress(result);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// With the refresh flag cleared, later callbacks from tasks that still finish no longer
		// touch the status array.
		cancelAllTask();
		if (mIsRefresh) {
			mIsRefresh = false;
			AndroidTools.cancleProgressDialog(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
