/*
 * Lets a user enter or edit one body-measurement record on three swipeable pages and uploads it to
 * a SOAP service as an XML string. onCreate reads the intent extras and builds the views. onResume
 * then either fetches the existing record when type is "modify", through GetBodyRecordAsyncTask
 * whose result initDatas copies into parallel data and TextView arrays, or fills every field with
 * "--" placeholders. Tapping a field opens the numeric keypad dialog from showDialog, which writes
 * back into the same arrays and recomputes two derived percentages. The save button runs
 * generateData, which turns the arrays into tags and starts the add or update task.
 */
package com.melrafen.mine;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qqtheme.framework.picker.DatePicker;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 增加或修改体测记录
 */
public class MineMeasureDataAddActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Retitled by the page listener each time a page is selected.
	 */
	private TextView mTvTitle;
	/**
	 * The three task references are kept so onDestroy can cancel whichever ones were started.
	 */
	private AddMemberBodyRecordAysnTask mAddBodyRecordTask;
	private UpdateMemberBodyRecordAysnTask mUpdateBodyRecordTask;
	private GetBodyRecordAsyncTask mBodyRecordTask;
	private EditText mEtRemarks;
	private TextView mTvHeight; 						// 显示身高
	/**
	 * Rebound to the newest dialog's keys on every showDialog call.
	 */
	private Button[] mInputButtons = new Button[10];  	// 键盘数字按钮
	/**
	 * Shared by the digit, dot, delete and OK handlers of the open dialog; showDialog resets it to
	 * "" each time.
	 */
	private String mNumberContent;						// 键盘当前输入的内容
	private String mMemberGuid; 						// 当前添加体测记录对象
	/**
	 * Only the exact value "modify" selects the edit flow; any other value, null included, means
	 * adding a record.
	 */
	private String mType;								// 类型，表示修改或添加体测记录
	private String mIsSelf;								// 为"0"时隐藏保存按钮
	private String mBodyRecordGuid; 					// 体测记录编号
	/**
	 * Filled on the background thread by GetBodyRecordAsyncTask, keyed by the query names such as
	 * "A1" or "B15".
	 */
	private HashMap<String, String> mRecordData; 		// 体测记录
	/**
	 * Slot 0 is the date and slots 1..5 are A1..A5; slot 6 only displays the A2/A1 percentage and
	 * neither 6 nor 7 is uploaded.
	 */
	private TextView[] mWeightPageTexts = new TextView[8]; 	   	// 第一页texts
	private RelativeLayout[] mWeightPageLayouts = new RelativeLayout[8]; 	// 第一页layouts
	/**
	 * Slot 5 only displays the B4/B5 percentage and is never uploaded; the other slots map to B
	 * and C tags as laid out in generateData.
	 */
	private TextView[] mMeasurePageTexts = new TextView[21]; 	// 第二页texts
	private RelativeLayout[] mMeasurePageLayouts = new RelativeLayout[21]; 	// 第二页layouts
	private ViewPager mViewPager; 						// viewpaper页面布局
	private ImageView mImgAnimation; 					// 动画滚动图片
	/**
	 * Together with mMoveOffset it gives the page listener its per-tab step.
	 */
	private int bmpW;// 动画图片宽度
	/**
	 * Left margin that centres the cursor image inside the first third of the screen width.
	 */
	private int mMoveOffset = 0;// 页卡1 -> 页卡2 -> 页卡3 偏移量
	/**
	 * Page the cursor currently sits under, used as the start point of the next slide animation.
	 */
	private int mCurrIndex = 0;// 当前页卡编号
	private String[] mWeightPageDatas = new String[8]; 	// 第一页数据
	private String[] mMeasurePageDatas = new String[21]; // 第二页数据
	/**
	 * Uploaded as B15.
	 */
	private String mStrHeight; 							// 身高
	private String mMarkData; 							// 备注信息
	/**
	 * A field reused across saves, so generateData clears it before building.
	 */
	private StringBuilder mSbUpload = new StringBuilder(); // 上传保存数据
	/**
	 * Captured once when the activity is created; it supplies the default record date and the
	 * picker's upper year.
	 */
	private Calendar mCal = Calendar.getInstance();
	/**
	 * Written in the background when the fetch fails and read in onPostExecute to decide on
	 * leaving the screen.
	 */
	private boolean isTokenInvalid = false;
	/**
	 * Set only at the end of initDatas, so a failed fetch is retried on the next resume.
	 */
	private boolean mDataLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_measure_add);
		this.changeSkin(findViewById(R.id.title));
		mMemberGuid = getIntent().getStringExtra("memberGuid");
		mType = getIntent().getStringExtra("type");
		mBodyRecordGuid = getIntent().getStringExtra("bodyRecordGuid");
		mIsSelf = getIntent().getStringExtra("is_self");
		// findViews has to run first: the page listener built in initViewPager reads mMoveOffset
		// and bmpW in its field initializers.
		findViews();
		initViewPager();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		// If either the user id or the token is missing, both are reloaded from shared
		// preferences, defaulting to "".
		if (AndroidTools.checkIfNULL(Constant.GUID)
				|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}
		// Fills the fields until a load has succeeded: from the server in modify mode, or with
		// placeholders in add mode. Later resumes keep what the user entered.
		if (mDataLoaded) {
			return;
		}
		if ("modify".equals(mType)) {
			mBodyRecordTask = new GetBodyRecordAsyncTask();
			// The order must match params[0..2] in GetBodyRecordAsyncTask: record guid, user guid,
			// token.
			String[] args = new String[] { mBodyRecordGuid, Constant.GUID,
					Constant.UTOKEN };
			mBodyRecordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					args);
		} else {
			initDatas();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化数据
	 */
	private void initDatas() {
		// Add mode leaves slot 0 alone because initViewPager already put today's date there.
		if (!"modify".equals(mType)) {
			for (int i = 1; i < mWeightPageDatas.length; i++) {
				mWeightPageDatas[i] = "--";
			}
			for (int i = 0; i < mMeasurePageDatas.length; i++) {
				mMeasurePageDatas[i] = "--";
			}
			// The field starts empty, so the layout's hint shows and an untouched field uploads
			// empty remarks.
			mMarkData = "";
			mStrHeight = "--";
		} else {
			// Keys map to slots as generateData writes them back: B1..B5 to 0..4, B6..B14 to
			// 6..14, C1..C3 to 15..17, and C6, C4, C5 to 18, 19, 20.
			mMarkData = mRecordData.get("REMARKS");
			mWeightPageDatas[0] = mRecordData.get("RECORD_DATE");
			for (int i = 1; i <= 5; i++) {
				mWeightPageDatas[i] = mRecordData.get("A" + i);
			}
			for (int i = 0; i <= 4; i++) {
				mMeasurePageDatas[i] = mRecordData.get("B" + (i + 1));
			}
			for (int i = 6; i <= 14; i++) {
				mMeasurePageDatas[i] = mRecordData.get("B" + i);
			}
			mStrHeight = mRecordData.get("B15");
			for (int i = 15; i <= 17; i++) {
				mMeasurePageDatas[i] = mRecordData.get("C" + (i - 14));
			}
			mMeasurePageDatas[18] = mRecordData.get("C6");
			mMeasurePageDatas[19] = mRecordData.get("C4");
			mMeasurePageDatas[20] = mRecordData.get("C5");
		}
		// Any value whose text contains "NULL" is shown and kept as "0", the record date included.
		for (int i = 0; i <= 5; i++) {
			mWeightPageDatas[i] = mWeightPageDatas[i].contains("NULL") ? "0"
					: mWeightPageDatas[i];
		}
		// In modify mode slot 5 is never assigned and stays null, so skipping it also avoids
		// calling contains on null.
		for (int i = 0; i < mMeasurePageDatas.length; i++) {
			// 第二页第6项为计算出的百分比，跳过
			if (i != 5) {
				mMeasurePageDatas[i] = mMeasurePageDatas[i].contains("NULL") ? "0"
						: mMeasurePageDatas[i];
			}
		}
		mMarkData = mMarkData.contains("NULL") ? "" : mMarkData;
		mStrHeight = mStrHeight.contains("NULL") ? "0" : mStrHeight;

		// Only slots 0..5 come from data; slot 6 is filled by the percentage step below.
		for (int i = 0; i <= 5; i++) {
			mWeightPageTexts[i].setText(mWeightPageDatas[i]);
		}
		for (int i = 0; i < mMeasurePageDatas.length; i++) {
			// 第二页第6项为计算出的百分比，跳过
			if (i != 5) {
				mMeasurePageTexts[i].setText(mMeasurePageDatas[i]);
			}
		}
		mTvHeight.setText(mStrHeight);
		// By now "NULL" values have become "0", so the non-zero test is what rejects them.
		// Example: A1 = 80 and A2 = 20 give 20 / 80 * 100 = 25.0%; 1 / 3 * 100 is rounded half-up
		// to 33.33.
		if ("modify".equals(mType)) {
			// 第一页：A2 / A1 的百分比
			if (!"NULL".equals(mWeightPageDatas[1])
					&& !"NULL".equals(mWeightPageDatas[2])
					&& mWeightPageDatas[2] != null && mWeightPageDatas[1] != null
					&& (Double.valueOf(mWeightPageDatas[1]) != 0)) {
				BigDecimal bg = new BigDecimal(
						Double.valueOf(mWeightPageDatas[2])
								/ Double.valueOf(mWeightPageDatas[1]) * 100);
				double j = bg.setScale(2, BigDecimal.ROUND_HALF_UP)
						.doubleValue();
				mWeightPageTexts[6].setText(j + "%");
			}
			// 第二页：B4 / B5 的百分比
			if (!"NULL".equals(mMeasurePageDatas[3])
					&& !"NULL".equals(mMeasurePageDatas[4])
					&& mMeasurePageDatas[3] != null
					&& mMeasurePageDatas[4] != null
					&& (Double.valueOf(mMeasurePageDatas[4]) != 0)) {
				BigDecimal bg = new BigDecimal(
						Double.valueOf(mMeasurePageDatas[3])
								/ Double.valueOf(mMeasurePageDatas[4]) * 100);
				double j = bg.setScale(2, BigDecimal.ROUND_HALF_UP)
						.doubleValue();
				mMeasurePageTexts[5].setText(j + "%");
			}

		}
		mEtRemarks.setText(mMarkData);
		// Set last so later resumes don't overwrite what the user typed.
		mDataLoaded = true;
	}

	private void findViews() {
		// The save button is hidden but still receives the click listener set below.
		if("0".equals(this.mIsSelf)){
			this.findViewById(R.id.btn_save).setVisibility(View.GONE);
		}
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.text1).setOnClickListener(this);
		findViewById(R.id.text2).setOnClickListener(this);
		findViewById(R.id.text3).setOnClickListener(this);

		mImgAnimation = (ImageView) findViewById(R.id.cursor);
		// The bitmap is decoded only to read its width for the cursor offset.
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_tests_line_current).getWidth();// 获取图片宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// Example: a 1080-pixel screen and a 200-pixel cursor give (360 - 200) / 2 = 80.
		mMoveOffset = (screenW / 3 - bmpW) / 2;// 间距
		Matrix matrix = new Matrix();
		matrix.postTranslate(mMoveOffset, 0);
		mImgAnimation.setImageMatrix(matrix);// 设置动画初始位置
	}

	/**
	 * 初始化ViewPaper
	 */
	private void initViewPager() {
		mViewPager = (ViewPager) findViewById(R.id.vPager);
		List<View> listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		View layView1 = mInflater.inflate(R.layout.mine_measure_add_page1,
				null);
		View layView2 = mInflater.inflate(R.layout.mine_measure_add_page2,
				null);
		View layView3 = mInflater.inflate(R.layout.mine_measure_add_page3,
				null);
		listViews.add(layView1);// 增加第一页
		listViews.add(layView2);// 第二页
		listViews.add(layView3);// 第三页

		// The page listener created here computes its step from mMoveOffset and bmpW at
		// construction.
		mViewPager.setAdapter(new MyViewPagerAdapter(listViews));
		mViewPager.setCurrentItem(0);// 设置显示第一页
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		mWeightPageTexts[0] = (TextView) layView1.findViewById(R.id.tv_seg1);
		mWeightPageTexts[1] = (TextView) layView1.findViewById(R.id.tv_seg2);
		mWeightPageTexts[2] = (TextView) layView1.findViewById(R.id.tv_seg3);
		mWeightPageTexts[3] = (TextView) layView1.findViewById(R.id.tv_seg4);
		mWeightPageTexts[4] = (TextView) layView1.findViewById(R.id.tv_seg5);
		mWeightPageTexts[5] = (TextView) layView1.findViewById(R.id.tv_seg6);
		mWeightPageTexts[6] = (TextView) layView1.findViewById(R.id.tv_seg7);
		mWeightPageTexts[7] = (TextView) layView1.findViewById(R.id.tv_seg8);
		mTvHeight = (TextView) layView1.findViewById(R.id.tv_height);
		mWeightPageLayouts[0] = (RelativeLayout) layView1
				.findViewById(R.id.layout_seg1);
		mWeightPageLayouts[1] = (RelativeLayout) layView1
				.findViewById(R.id.layout_seg2);
		mWeightPageLayouts[2] = (RelativeLayout) layView1
				.findViewById(R.id.layout_seg3);
		mWeightPageLayouts[3] = (RelativeLayout) layView1
				.findViewById(R.id.layout_seg4);
		mWeightPageLayouts[4] = (RelativeLayout) layView1
				.findViewById(R.id.layout_seg5);
		mWeightPageLayouts[5] = (RelativeLayout) layView1
				.findViewById(R.id.layout_seg6);
		mWeightPageLayouts[6] = (RelativeLayout) layView1
				.findViewById(R.id.layout_seg7);
		mWeightPageLayouts[7] = (RelativeLayout) layView1
				.findViewById(R.id.layout_seg8);
		// Calendar.MONTH is zero-based, hence the +1; no zero padding is added, so month index 2
		// and day 5 give a date ending in "-3-5".
		String date =  mCal.get(Calendar.YEAR) +"-" + (mCal.get(Calendar.MONTH)+1) +"-"+ mCal.get(Calendar.DAY_OF_MONTH);
		mWeightPageTexts[0].setText(date);
		mWeightPageDatas[0] = date;

		mMeasurePageTexts[0] = (TextView) layView2.findViewById(R.id.tv_seg21);
		mMeasurePageTexts[1] = (TextView) layView2.findViewById(R.id.tv_seg22);
		mMeasurePageTexts[2] = (TextView) layView2.findViewById(R.id.tv_seg23);
		mMeasurePageTexts[3] = (TextView) layView2.findViewById(R.id.tv_seg24);
		mMeasurePageTexts[4] = (TextView) layView2.findViewById(R.id.tv_seg25);
		mMeasurePageTexts[5] = (TextView) layView2.findViewById(R.id.tv_seg26);
		mMeasurePageTexts[6] = (TextView) layView2.findViewById(R.id.tv_seg27);
		mMeasurePageTexts[7] = (TextView) layView2.findViewById(R.id.tv_seg28);
		mMeasurePageTexts[8] = (TextView) layView2.findViewById(R.id.tv_seg29);
		mMeasurePageTexts[9] = (TextView) layView2.findViewById(R.id.tv_seg30);
		mMeasurePageTexts[10] = (TextView) layView2.findViewById(R.id.tv_seg31);
		mMeasurePageTexts[11] = (TextView) layView2.findViewById(R.id.tv_seg32);
		mMeasurePageTexts[12] = (TextView) layView2.findViewById(R.id.tv_seg33);
		mMeasurePageTexts[13] = (TextView) layView2.findViewById(R.id.tv_seg34);
		mMeasurePageTexts[14] = (TextView) layView2.findViewById(R.id.tv_seg35);
		mMeasurePageTexts[15] = (TextView) layView2.findViewById(R.id.tv_seg36);
		mMeasurePageTexts[16] = (TextView) layView2.findViewById(R.id.tv_seg37);
		mMeasurePageTexts[17] = (TextView) layView2.findViewById(R.id.tv_seg38);
		mMeasurePageTexts[18] = (TextView) layView2.findViewById(R.id.tv_seg39);
		mMeasurePageTexts[19] = (TextView) layView2.findViewById(R.id.tv_seg40);
		mMeasurePageTexts[20] = (TextView) layView2.findViewById(R.id.tv_seg41);

		mMeasurePageLayouts[0] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg21);
		mMeasurePageLayouts[1] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg22);
		mMeasurePageLayouts[2] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg23);
		mMeasurePageLayouts[3] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg24);
		mMeasurePageLayouts[4] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg25);
		mMeasurePageLayouts[5] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg26);
		mMeasurePageLayouts[6] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg27);
		mMeasurePageLayouts[7] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg28);
		mMeasurePageLayouts[8] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg29);
		mMeasurePageLayouts[9] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg30);
		mMeasurePageLayouts[10] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg31);
		mMeasurePageLayouts[11] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg32);
		mMeasurePageLayouts[12] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg33);
		mMeasurePageLayouts[13] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg34);
		mMeasurePageLayouts[14] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg35);
		mMeasurePageLayouts[15] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg36);
		mMeasurePageLayouts[16] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg37);
		mMeasurePageLayouts[17] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg38);
		mMeasurePageLayouts[18] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg39);
		mMeasurePageLayouts[19] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg40);
		mMeasurePageLayouts[20] = (RelativeLayout) layView2
				.findViewById(R.id.layout_seg41);

		mEtRemarks = (EditText) layView3.findViewById(R.id.et_remarks);

		// The date text and its row open the same picker. It always starts on today's date rather
		// than the date already chosen, and allows only years 2005 to this year.
		mWeightPageTexts[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePicker picker = new DatePicker(MineMeasureDataAddActivity.this);
				picker.setRange(2005, mCal.get(Calendar.YEAR));
				picker.setSelectedItem(mCal.get(Calendar.YEAR), mCal.get(Calendar.MONTH)+1, mCal.get(Calendar.DAY_OF_MONTH));
				picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
					@Override
					public void onDatePicked(String year, String month, String day) {
						// The picked date replaces both the shown text and slot 0, which
						// generateData sends as RECORD_DATE.
						String date = year + "-" + month + "-" + day;
						mWeightPageTexts[0].setText(date);
						mWeightPageDatas[0] = date;

					}
				}); 
				picker.show();

			}
		});
		mWeightPageLayouts[0].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePicker picker = new DatePicker(MineMeasureDataAddActivity.this);
				picker.setRange(2005, mCal.get(Calendar.YEAR));
				picker.setSelectedItem(mCal.get(Calendar.YEAR), mCal.get(Calendar.MONTH)+1, mCal.get(Calendar.DAY_OF_MONTH));
				picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
					@Override
					public void onDatePicked(String year, String month, String day) {
						String date = year + "-" + month + "-" + day;
						mWeightPageTexts[0].setText(date);
						mWeightPageDatas[0] = date;

					}
				});
				picker.show();

			}
		});
		

		// Each field passes its own slot so the keypad's OK handler writes back into the same
		// slot; decimals are allowed here.
		for (int i = 1; i <= 5; i++) {
			final int index = i;
			mWeightPageTexts[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(1, index, true);
				}
			});
			mWeightPageLayouts[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDialog(1, index, true);
				}
			});
		}

		// Index -1 tells the OK handler to store the value as the height.
		mTvHeight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(1, -1, true);
			}
		});
		for (int i = 0; i < mMeasurePageTexts.length; i++) {
			final int index = i;
			// Slot 5 gets no listener because it is computed, not typed.
			if (i != 5) {
				mMeasurePageTexts[i].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 这些项不允许输入小数
						int[] arrsInt = { 12, 16, 17, 18, 19, 20 };
						boolean temp = false;
						for (int i = 0; i < arrsInt.length; i++) {
							if (index == arrsInt[i]) {
								temp = true;
								break;
							}
						}
						if (temp) {
							showDialog(2, index, false);
						} else {
							showDialog(2, index, true);
						}

					}
				});
				mMeasurePageLayouts[i].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The same integer-only slot list as in the text listener above; both
						// lists must change together.
						int[] arrsInt = { 12, 16, 17, 18, 19, 20 };
						boolean temp = false;
						for (int i = 0; i < arrsInt.length; i++) {
							if (index == arrsInt[i]) {
								temp = true;
								break;
							}
						}
						if (temp) {
							showDialog(2, index, false);
						} else {
							showDialog(2, index, true);
						}
					}
				});
			}
		}
		
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		// The tab labels only switch pages; the page listener then moves the cursor and changes
		// the title.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_save:
			generateData();
			break;
		case R.id.text1:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.text2:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.text3:
			mViewPager.setCurrentItem(2);
			break;
		case R.id.layout_height:
		case R.id.tv_height:
			showDialog(1, -1, true);
			break;
		default:
			break;
		}
	}

	/**
	 * 数据生成
	 */
	void generateData() {
		// Each XML tag holds one value, e.g. <A1>0</A1> for a weight field the user never touched.
		mSbUpload.setLength(0);
		mSbUpload.append("<BODY_RECORD>");
		// An empty or missing member guid falls back to the signed-in user's own guid.
		if ("".equals(mMemberGuid) || mMemberGuid == null) {
			mSbUpload.append("<MEMBER_GUID>").append(Constant.GUID)
					.append("</MEMBER_GUID>");
		} else {
			mSbUpload.append("<MEMBER_GUID>").append(mMemberGuid)
					.append("</MEMBER_GUID>");
		}

		mSbUpload.append("<RECORDER_GUID>").append(Constant.GUID)
				.append("</RECORDER_GUID>");

		mSbUpload.append("<RECORD_DATE>").append(mWeightPageDatas[0])
				.append("</RECORD_DATE>");
		for (int i = 1; i <= 5; i++) {
			// The "--" placeholder is replaced with "0" in the array itself, so after a save the
			// arrays hold 0 while the TextViews still show "--".
			mWeightPageDatas[i] = "--".equals(mWeightPageDatas[i]) ? "0"
					: mWeightPageDatas[i];
			mSbUpload.append("<A" + i + ">").append(mWeightPageDatas[i])
					.append("</A" + i + ">");
		}
		for (int i = 0; i <= 4; i++) {

			mMeasurePageDatas[i] = "--".equals(mMeasurePageDatas[i]) ? "0"
					: mMeasurePageDatas[i];
			mSbUpload.append("<B" + (i + 1) + ">").append(mMeasurePageDatas[i])
					.append("</B" + (i + 1) + ">");
		}
		for (int i = 6; i <= 14; i++) {
			mMeasurePageDatas[i] = "--".equals(mMeasurePageDatas[i]) ? "0"
					: mMeasurePageDatas[i];
			mSbUpload.append("<B" + i + ">").append(mMeasurePageDatas[i])
					.append("</B" + i + ">");
		}

		mStrHeight = "--".equals(mStrHeight) ? "0" : mStrHeight;
		mSbUpload.append("<B15>").append(mStrHeight).append("</B15>");
		// Slots 15..17 become C1..C3.
		for (int i = 0; i <= 2; i++) {
			mMeasurePageDatas[i + 15] = "--"
					.equals(mMeasurePageDatas[i + 15]) ? "0"
					: mMeasurePageDatas[i + 15];
			mSbUpload.append("<C" + (i + 1) + ">")
					.append(mMeasurePageDatas[i + 15]).append("</C" + (i + 1) + ">");
		}
		// C4, C5 and C6 come from slots 19, 20 and 18, the same crossed order initDatas reads them
		// in.
		mMeasurePageDatas[19] = "--".equals(mMeasurePageDatas[19]) ? "0"
				: mMeasurePageDatas[19];
		mSbUpload.append("<C4>").append(mMeasurePageDatas[19]).append("</C4>");
		
		mMeasurePageDatas[20] = "--".equals(mMeasurePageDatas[20]) ? "0"
				: mMeasurePageDatas[20];
		mSbUpload.append("<C5>").append(mMeasurePageDatas[20]).append("</C5>");
		

		mMeasurePageDatas[18] = "--".equals(mMeasurePageDatas[18]) ? "0"
				: mMeasurePageDatas[18];
		mSbUpload.append("<C6>").append(mMeasurePageDatas[18]).append("</C6>");
		
		// Remarks are read from the EditText at save time, not from the value loaded into
		// mMarkData.
		mMarkData = mEtRemarks.getText().toString();
		// 备注为用户输入，需转义后再放入XML
		mSbUpload.append("<REMARKS>").append(TextUtils.htmlEncode(mMarkData)).append("</REMARKS>");
		mSbUpload.append("</BODY_RECORD>");

		System.out.println(mSbUpload.toString());
		// An update also sends the record guid, in second position, to match
		// UpdateMemberBodyRecordAysnTask's params.
		if ("modify".equals(mType)) {
			mUpdateBodyRecordTask = new UpdateMemberBodyRecordAysnTask();
			String[] args = new String[] { mSbUpload.toString(),
					mBodyRecordGuid, Constant.GUID, Constant.UTOKEN };
			mUpdateBodyRecordTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, args);
		} else {
			mAddBodyRecordTask = new AddMemberBodyRecordAysnTask();
			String[] args = new String[] { mSbUpload.toString(), Constant.GUID,
					Constant.UTOKEN };
			mAddBodyRecordTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, args);
		}
	}

	/**
	 * 显示键盘布局
	 * 
	 * @param index
	 *            选择的数据
	 */
	private void showDialog(final int page, final int index, boolean dotNumber) {
		// A new dialog is built for every tap; only the OK and cancel handlers dismiss it.
		final Dialog dialog = new Dialog(this, R.style.dialog2);
		View view = LayoutInflater.from(this).inflate(
				R.layout.mine_measure_add_data_input, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view, lp);
		dialog.setCanceledOnTouchOutside(true);

		final EditText et_content = (EditText) view
				.findViewById(R.id.et_content);
		final Button btn_delete = (Button) view.findViewById(R.id.btn_delete);
		final Button btn_dot = (Button) view.findViewById(R.id.btn_dot);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);

		// Clears whatever the previous dialog left in the shared buffer.
		mNumberContent = "";
		mInputButtons[0] = (Button) view.findViewById(R.id.btn_0);
		mInputButtons[1] = (Button) view.findViewById(R.id.btn_1);
		mInputButtons[2] = (Button) view.findViewById(R.id.btn_2);
		mInputButtons[3] = (Button) view.findViewById(R.id.btn_3);
		mInputButtons[4] = (Button) view.findViewById(R.id.btn_4);
		mInputButtons[5] = (Button) view.findViewById(R.id.btn_5);
		mInputButtons[6] = (Button) view.findViewById(R.id.btn_6);
		mInputButtons[7] = (Button) view.findViewById(R.id.btn_7);
		mInputButtons[8] = (Button) view.findViewById(R.id.btn_8);
		mInputButtons[9] = (Button) view.findViewById(R.id.btn_9);
		// setText("") also makes the dot key append an empty string if it is ever pressed.
		if (!dotNumber) { // 不允许输入小数
			btn_dot.setText("");
			btn_dot.setClickable(false);
		} else {
			btn_dot.setText(".");
			btn_dot.setClickable(true);
		}
		/**
		 * 按下数字
		 */
		for (int i = 0; i < mInputButtons.length; i++) {
			final int temp = i;
			// Skips any key whose id isn't found in the layout.
			if (mInputButtons[i] == null) {
				continue;
			}
			mInputButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mNumberContent = et_content.getText().toString();
					mNumberContent = mNumberContent
							+ mInputButtons[temp].getText().toString();
					// replace swaps every occurrence of the first character, '0', for a space, and
					// trim removes them: a field holding "0" plus another 0 gives "00" and ends up
					// empty.
					if (mNumberContent.startsWith("00")) {
						mNumberContent = mNumberContent.replace(
								mNumberContent.charAt(0), ' ');
					}
					et_content.setText(mNumberContent.trim());
				}
			});
		}
		/**
		 * 按下点
		 */
		btn_dot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNumberContent = et_content.getText().toString();
				// A second dot is refused with a message and the input stays as it was.
				if (mNumberContent.contains(".")) {
					CroutonUtil.showCrouton(MineMeasureDataAddActivity.this,
							"\u8f93\u5165\u6709\u8bef\uff0c\u8bf7\u91cd\u8bd5!", 2);
				} else {
					mNumberContent = mNumberContent
							+ btn_dot.getText().toString();
					et_content.setText(mNumberContent.trim());
				}
			}
		});
		/**
		 * 删除按钮
		 */
		btn_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Works on mNumberContent, which each digit and dot press refreshes from the
				// field, and does nothing once it is empty.
				if (mNumberContent.length() > 0) {
					mNumberContent = mNumberContent.substring(0,
							mNumberContent.length() - 1);
					et_content.setText(mNumberContent.trim());
				}
			}
		});
		/**
		 * OK按钮
		 */
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (page) {
				case 1:
					// Empty input changes nothing, and the dialog then closes.
					if ("".equals(mNumberContent) || mNumberContent == null
							|| mNumberContent.length() <= 0) {
						break;
					}
					// Invalid input shows a message and returns before dismiss, so the dialog
					// stays open for correction.
					if (!isNum(mNumberContent)) {
						CroutonUtil
								.showCrouton(
										MineMeasureDataAddActivity.this,
										"\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6570\u5b57!", 2);
						return;
					}
					if (index == -1) {
						mStrHeight = mNumberContent;
						mTvHeight.setText(mNumberContent); // 身高
					} else {
						mWeightPageTexts[index].setText(mNumberContent);
						mWeightPageDatas[index] = mNumberContent;
						// Example: A1 = 70 and A2 = 14 give 14 / 70 * 100 = 20.0% in slot 6's
						// text.
						if (index == 1 || index == 2) { // 自动计算百分比
							String str1, str2;
							str1 = mWeightPageDatas[1];
							str2 = mWeightPageDatas[2];
							// When either value is missing, zero or "--", break skips to dismiss
							// and the old percentage text stays.
							if ("--".equals(str2) || "0".equals(str2)
									|| "0".equals(str1) || "0".equals(str2)
									|| "NULL".equals(str1)
									|| "NULL".equals(str2)
									|| str1 == null
									|| str2 == null || "--".equals(str1)
									|| Double.valueOf(str1) == 0||"--".equals(str2)) {
								break;
							}
							BigDecimal bg = new BigDecimal(Double
									.valueOf(str2) / Double.valueOf(str1)*100);
							double j = bg.setScale(2, BigDecimal.ROUND_HALF_UP)
									.doubleValue();
							mWeightPageTexts[6].setText(j+"%");

						}

					}
					break;
				case 2:
					if ("".equals(mNumberContent) || mNumberContent == null
							|| mNumberContent.length() <= 0) {
						break;
					}
					if (!isNum(mNumberContent)) {
						CroutonUtil
								.showCrouton(
										MineMeasureDataAddActivity.this,
										"\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6570\u5b57!", 2);
						return;
					}
					// The OK handler only sets its own values; any slot's text is set from its
					// stored value.
					mMeasurePageTexts[index].setText(mNumberContent);
					mMeasurePageDatas[index] = mNumberContent;
					// Example: B4 = 30 and B5 = 120 give 30 / 120 * 100 = 25.0% in slot 5's text;
					// the value is not stored in the array.
					if (index == 3 || index == 4) { // 自动计算百分比
						String str1, str2;
						str1 = mMeasurePageDatas[3];
						str2 = mMeasurePageDatas[4];
						if ("0".equals(str1) || "0".equals(str2)
								|| "NULL".equals(str1) || "NULL".equals(str2)
								|| str1 == null
								|| str2 == null || "--".equals(str1)
								|| "--".equals(str2)||"--".equals(str2) || Double.valueOf(str2) == 0) {
							break;
						}
						BigDecimal bg = new BigDecimal(Double.valueOf(str1)
								/ Double.valueOf(str2)*100);
						double j = bg.setScale(2, BigDecimal.ROUND_HALF_UP)
								.doubleValue();
						mMeasurePageTexts[5].setText(j+"%");

					}
					break;
				default:
					break;
				}
				// Reached for valid or empty input; invalid input returned earlier.
				dialog.dismiss();
			}
		});
		/**
		 * 取消按钮
		 */
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 判断是否是数字，包括小数点
	 */
	public static boolean isNum(String str) {
		// Accepts an optional sign, then digits with an optional ".digits", or only ".digits":
		// "-3.5" and ".5" match, "5." does not, and the empty string also matches because the
		// second alternative is fully optional.
		return str
				.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$");
	}

	private void cancelTask() {
		// References of tasks that were never started are still null and are passed as they are.
		AsyncTask[] tasks = { mAddBodyRecordTask, mBodyRecordTask,
				mUpdateBodyRecordTask };
		CommonUtil.cancelTask(tasks);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelTask();
	}

	class GetBodyRecordAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String methodName = "GetBodyRecord";
			String[] properties = new String[] { "bodyRecordGuid", "userGuid",
					"token" };
			// Argument order: record guid, user guid, token, matching the call in onResume.
			String[] args = new String[] { params[0], params[1], params[2] };
			String[] queryNames = new String[] { "GUID", "MEMBER_GUID",
					"RECORDER_GUID", "RECORD_DATE", "REMARKS", "A1", "A2",
					"A3", "A4", "A5", "B1", "B2", "B3", "B4", "B5", "B6", "B7",
					"B8", "B9", "B10", "B11", "B12", "B13", "B14", "B15", "C1",
					"C2", "C3", "C4", "C5", "C6" };
			// The query names double as the map keys initDatas reads.
			mRecordData = AndroidTools.getSoapResult(methodName, properties,
					args, queryNames, 2);
			Boolean b;
			// A null or empty map counts as a failure, and the token check then decides whether
			// the session has expired.
			if (mRecordData != null && mRecordData.size() > 0) {
				b = true;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid(methodName,
						properties, args, 2);
				b = false;
			}
			return b;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// AsyncTask delivers the background writes to mRecordData to onPostExecute on the UI
			// thread, so initDatas can read them.
			if (result) {
				initDatas();
			} else {
				// The failure message appears only in debug builds; otherwise only the token
				// handling below runs.
				if (Constant.isDebug) {
					CroutonUtil.showCrouton(MineMeasureDataAddActivity.this,
							"\u6ca1\u6709\u4f53\u6d4b\u6570\u636e\u6216\u670d\u52a1\u5668\u8fde\u63a5\u9519\u8bef\uff0c\u8bf7\u91cd\u8bd5!", 2);
				}
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,
						MineMeasureDataAddActivity.this);
			}
			// Closes the progress dialog opened in onPreExecute on both outcomes.
			AndroidTools.cancleProgressDialog(MineMeasureDataAddActivity.this);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineMeasureDataAddActivity.this);

		}
	}

	/**
	 * 修改提交体测记录
	 */
	class UpdateMemberBodyRecordAysnTask extends
			AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String methodName = "UpdateMemberBodyRecord";
			String[] properties = new String[] { "xmlBodyRecord",
					"bodyRecordGuid", "userGuid", "token" };
			String[] args = new String[] { params[0], params[1], params[2],
					params[3] };
			String[] queryNames = new String[] { "VALUE" };
			HashMap<String, String> map = AndroidTools.getSoapResult(
					methodName, properties, args, queryNames, 1);
			// Only a VALUE of exactly "0" counts as success.
			if ("0".equals(map.get("VALUE")))
				return true;
			else
				return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(MineMeasureDataAddActivity.this, "\u4fee\u6539\u6210\u529f!",
						1);
			} else {
				CroutonUtil.showCrouton(MineMeasureDataAddActivity.this,
						"\u4fee\u6539\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5!", 2);
			}
			AndroidTools.cancleProgressDialog(MineMeasureDataAddActivity.this);
			// The screen closes only after a successful update.
			if (result)
				finish();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineMeasureDataAddActivity.this);
		}
	}

	/**
	 * 增加提交体测记录
	 */
	class AddMemberBodyRecordAysnTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String methodName = "AddMemberBodyRecord";
			String[] properties = new String[] { "xmlBodyRecord", "userGuid",
					"token" };
			String[] args = new String[] { params[0], params[1], params[2] };
			String[] queryNames = new String[] { "VALUE" };
			HashMap<String, String> map = AndroidTools.getSoapResult(
					methodName, properties, args, queryNames, 1);
			// Only a VALUE of exactly "0" counts as success; params are XML, user guid and token.
			if ("0".equals(map.get("VALUE")))
				return true;
			else
				return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(MineMeasureDataAddActivity.this, "\u6dfb\u52a0\u6210\u529f!",
						1);
				// The screen closes on success; on failure it stays open so the user can save
				// again.
				finish();
			} else {
				CroutonUtil.showCrouton(MineMeasureDataAddActivity.this,
						"\u6dfb\u52a0\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5!", 2);
			}
			AndroidTools.cancleProgressDialog(MineMeasureDataAddActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineMeasureDataAddActivity.this);
		}
	}

	/**
	 * 它是ViewPaper逻辑中的内部类
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * One tab width: with an offset of 80 and a 200-pixel cursor, 80 * 2 + 200 = 360, so page
		 * 2 sits at 720.
		 */
		int one = mMoveOffset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageSelected(int arg0) {
			// The slide starts from the previous page's position, so mCurrIndex is updated only
			// after the animation is built.
			Animation animation = new TranslateAnimation(mCurrIndex * one, arg0
					* one, 0, 0);
			mCurrIndex = arg0;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			mImgAnimation.startAnimation(animation);
			// Each page sets its own fixed title text.
			switch (mViewPager.getCurrentItem()) {
			case 0:
				mTvTitle.setText("\u586b\u5199\u6d4b\u91cf\u6570\u636e");
				break;
			case 1:
				mTvTitle.setText("\u589e\u52a0\u4f53\u6d4b\u8bb0\u5f55");
				break;
			case 2:
				mTvTitle.setText("\u6dfb\u52a0\u4f53\u6d4b\u5907\u6ce8");
				break;
			}
		}
	}

	/**
	 * 它是ViewPaper逻辑中的内部类
	 */
	public class MyViewPagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			// The removed view stays in the list and is added again later, so values typed on it
			// survive paging.
			container.removeView(mListViews.get(position));
		}

		public Object instantiateItem(ViewGroup container, int position) {
			// The prebuilt page view itself is returned as the page key.
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		public int getCount() {
			return mListViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Matching by identity works because instantiateItem returns the view as its key.
			return arg0 == arg1;
		}
	}
}
