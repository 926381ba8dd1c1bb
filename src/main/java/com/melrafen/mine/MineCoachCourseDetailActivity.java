/*
 * Shows a coach's private class and lets the coach act on its seats and members. Each resume
 * clears the shared static maps and starts GetTrainerPrivateClassDetailAsyncTask. Its background
 * step fills datas with class fields and dataLists with MEMBERS rows through getSoapResultDif, and
 * its result step calls showClassDetails to fill the header, seat grid and member list. The seat
 * grid mirrors gridMemberData, and a seat tap sends the new locked count to the server before that
 * list flips. Sign-in and cancel update the row held in holder2 and then reload the whole class.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.more.MyAccount_ModifyIntroActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.DialogUtils.CommonDialogListener;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.view.NoSlideListView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * 教练个人课程详情
 */
public class MineCoachCourseDetailActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
	private ImageButton btn_back, btn_edit;
	private ImageView mImgType;
	private TextView mTvType, mTvCapacity, mTvOrdered, mTvTime, mTvCourseClub, mTvMark;
	private Button option_register;
	private NoSlideListView mUserList;
	private View mGridMemberLayout;
	private GridViewMember mGridMember;
	private RelativeLayout mLayoutInstruction, mLayoutClub;
	private int totalNumber;
	/**
	 * Counts parsed from the class detail; LOCKED_NUM is changed by a seat tap before the server
	 * answers and is reverted if the update fails.
	 */
	private int LIMIT_NUM, ORDERED_NUM, LOCKED_NUM, UNLOCKED_NUM;
	/**
	 * nowTime is midnight of the current day and courseTime2 a member's last class, both in
	 * milliseconds and both set by the member adapter while binding a row.
	 */
	private long nowTime, courseTime2;

	// 课程详情
	private static HashMap<String, String> datas = new HashMap<String, String>();
	/**
	 * Static, so every instance of this activity shares these maps. datas holds the scalar class
	 * fields, dataLists maps each nested list name to its rows, and datas2 is the MEMBERS list the
	 * member adapter reads. They are filled on a background thread and read on the UI thread only
	 * after the task finishes.
	 */
	private static ArrayList<HashMap<String, String>> datas2 = new ArrayList<HashMap<String, String>>();
	private static HashMap<String, ArrayList<HashMap<String, String>>> dataLists = new HashMap<String, ArrayList<HashMap<String, String>>>();

	private MineCoachCourseEditAdapter adapter;
	private GridViewMemberAdapter memberAdapter;
	private Intent intent;

	private ScrollView scrollView;

	private ArrayList<String> courseEditList = new ArrayList<String>();

	/**
	 * startTime and endTime must parse with df2 and contain a space, since the time display and
	 * the proxy sign-in window both depend on that; RECYCLE_STATE is only passed on to the edit
	 * screen.
	 */
	private String classGuid, startTime, endTime, birthday, date, clubGuid, timeNow, RECYCLE_STATE;

	/**
	 * One entry per seat, true for locked; as built, the locked seats come first, but taps can
	 * later flip any position.
	 */
	private ArrayList<Boolean> gridMemberData = new ArrayList<Boolean>();

	private ViewHolder holder2;
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * c is taken when the activity is created and never refreshed, so the "today" and the current
	 * year used by the member rows are those of that moment.
	 */
	private Calendar c = Calendar.getInstance();
	private int day;
	/**
	 * Set by whichever background task last checked the token, and read when that task reports
	 * failure.
	 */
	private boolean isTokenInvalid = false;
	private boolean isEditBtnShow = true;
	/**
	 * True from a seat tap until its update task reports back; seat taps in between are dropped.
	 */
	private boolean isLockUpdating = false;
	/**
	 * Minute-precision format used to measure the proxy sign-in window.
	 */
	private DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Views of one member row, stored as the row's tag so a recycled row skips the lookups.
	 */
	class ViewHolder {
		ImageView img_header;
		RelativeLayout layout_info, layout_card, layout_record;
		TextView tv_name, tv_detail, tv_info, tv_card_name, tv_status_yuyue_time, tv_status_qiandao_time, tv_status_pingjia_time, tv_status_wancheng_time;
		TextView tv_status_yuyue, tv_status_qiandao, tv_status_pingjia;
		ImageView tv_status_wancheng;
	}

	/**
	 * Views of one seat cell in the grid.
	 */
	class ViewHolder2 {
		RelativeLayout layout_bg, layout_cover;
		ImageView img_lock;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findViews must run before clearWidgetDatas and setOnClickListeners, which use the views
		// it looks up; data is loaded in onResume, not here.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_coach_schedule_edit);
		changeSkin(findViewById(R.id.title));
		classGuid = getIntent().getStringExtra("classGuid");
		RECYCLE_STATE = getIntent().getStringExtra("RECYCLE_STATE");
		findViews();
		clearWidgetDatas();
		setOnClickListeners();
	}

	private void clearWidgetDatas() {
		// Blanks the header texts so they stay empty until showClassDetails fills them.
		mTvType.setText("");
		mTvCourseClub.setText("");
		mTvTime.setText("");
		mTvCapacity.setText("");
		mTvOrdered.setText("");
	}

	@Override
	protected void onResume() {
		// Runs on every return to this screen, so changes made in screens opened from here show
		// after coming back. If the GUID or token is still empty after initServerData, both are
		// read back from shared preferences before the request.
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}

		// Clearing first matters: getSoapResultDif only adds entries, and success is judged by
		// datas being non-empty, so stale entries would make a failed request look successful.
		if (dataLists != null) {
			dataLists.clear();
		}
		if (datas != null) {
			datas.clear();
		}
		if (gridMemberData != null) {
			gridMemberData.clear();
		}
		new GetTrainerPrivateClassDetailAsyncTask().execute(new String[] { classGuid, Constant.GUID, Constant.UTOKEN });
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the analytics call in onResume.
		MobclickAgent.onPause(this);
	}

	// 点击事件
	void setOnClickListeners() {
		// mLayoutClub and the member list get their listeners in showClassDetails instead, once
		// data exists.
		btn_edit.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		mLayoutInstruction.setOnClickListener(this);
		option_register.setOnClickListener(this);
	}

	// 获取控件
	private void findViews() {
		mImgType = (ImageView) findViewById(R.id.img_type);
		mTvCapacity = (TextView) findViewById(R.id.tv_eding);
		mTvOrdered = (TextView) findViewById(R.id.tv_yibao);
		mTvTime = (TextView) findViewById(R.id.tv_time);
		mTvType = (TextView) findViewById(R.id.tv_type_2);
		mTvCourseClub = (TextView) findViewById(R.id.tv_couse_club);

		mTvMark = (TextView) findViewById(R.id.tv_intro);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_edit = (ImageButton) findViewById(R.id.btn_edit);

		option_register = (Button) findViewById(R.id.option_register);

		mGridMemberLayout = findViewById(R.id.grid_member_layout);
		mGridMember = (GridViewMember) findViewById(R.id.grid_member);

		mUserList = (NoSlideListView) findViewById(R.id.userList);
		mLayoutInstruction = (RelativeLayout) findViewById(R.id.layout_instruction);
		mLayoutClub = (RelativeLayout) findViewById(R.id.layout_club);

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		scrollView.smoothScrollTo(0, 0);
	}

	private void showClassDetails() {
		// Runs on the UI thread after a successful load and reads datas and dataLists, which the
		// background step has filled.
		clubGuid = datas.get("CLUB_GUID");
		gridMemberData.clear();
		courseEditList.clear();
		// 显示私教课
		mImgType.setBackgroundResource(R.drawable.icon_nav_lessons_pt_l);
		mTvType.setText(datas.get("NAME"));
		courseEditList.add(datas.get("NAME"));

		// 额定人数
		LIMIT_NUM = Integer.valueOf(datas.get("LIMIT_NUM"));
		// Each count must be a decimal integer string; Integer.valueOf throws
		// NumberFormatException otherwise, and nothing in this method catches it.
		ORDERED_NUM = Integer.valueOf(datas.get("ORDERED_NUM"));
		LOCKED_NUM = Integer.valueOf(datas.get("LOCKED_NUM"));
		UNLOCKED_NUM = Integer.valueOf(datas.get("UNLOCKED_NUM"));

		// The grid shows LOCKED_NUM + UNLOCKED_NUM seats, not LIMIT_NUM. With LOCKED_NUM 2 and
		// UNLOCKED_NUM 3 the loop builds [true, true, false, false, false].
		totalNumber = LOCKED_NUM + UNLOCKED_NUM;
		// 先添加为锁定数量
		int tmp = LOCKED_NUM;
		for (int i = 0; i < totalNumber; i++) {
			if (tmp > 0) {
				gridMemberData.add(true);
				tmp = tmp - 1;
			} else {
				gridMemberData.add(false);
			}

		}

		mTvCapacity.setText("额定：" + LIMIT_NUM);
		mTvOrdered.setText("已报：" + ORDERED_NUM);
		// MineEditCoursesActivity receives courseEditList as a list, so the append order NAME,
		// LIMIT_NUM, LOCKED_NUM, START_TIME, END_TIME, CLUB_NAME, CLUB_GUID is kept.
		courseEditList.add(LIMIT_NUM + "");
		courseEditList.add(LOCKED_NUM + "");

		// With zero seats the whole grid block is hidden and no adapter is set.
		if (gridMemberData == null || gridMemberData.size() == 0) {
			mGridMemberLayout.setVisibility(View.GONE);
		} else {
			mGridMemberLayout.setVisibility(View.VISIBLE);
			memberAdapter = new GridViewMemberAdapter();
			mGridMember.setAdapter(memberAdapter);
		}

		// 时间
		startTime = datas.get("START_TIME");
		endTime = datas.get("END_TIME");
		courseEditList.add(startTime);
		courseEditList.add(endTime);
		// Only the second whitespace token of endTime, its time, is shown. A start ending in
		// "09:00" and an end ending in "10:00" display as the full start followed by "-10:00". An
		// endTime without a space throws ArrayIndexOutOfBoundsException.
		mTvTime.setText(startTime + "-" + endTime.split("\\s+")[1]);
		mTvCourseClub.setText(datas.get("CLUB_NAME"));
		courseEditList.add(datas.get("CLUB_NAME"));
		courseEditList.add(datas.get("CLUB_GUID"));
		// 备注
		String REMARKS = datas.get("REMARKS");
		// A literal "NULL" string counts as no remark and shows the placeholder text.
		mTvMark.setText(("NULL".equals(REMARKS)) ? "暂无备注" : REMARKS);

		mUserList.setOnItemClickListener(this);
		mLayoutClub.setOnClickListener(this);

		// dataLists is empty when the reply had no nested lists or parsing stopped early. The list
		// is then hidden and btn_edit keeps its previous visibility.
		if (dataLists == null || dataLists.size() == 0) {
			mUserList.setVisibility(View.GONE);
		} else {
			mUserList.setVisibility(View.VISIBLE);
			if (dataLists.get("MEMBERS") != null) {
				datas2 = dataLists.get("MEMBERS");
				adapter = new MineCoachCourseEditAdapter();
				mUserList.setAdapter(adapter);
				mUserList.setOnItemClickListener(this);

				// isEditBtnShow is cleared when any member is signed in or
				// scored.
				isEditBtnShow = true;
				for (HashMap<String, String> member : datas2) {
					if ("1".equals(member.get("SIGN_STATE")) || "1".equals(member.get("SCORE_STATE"))) {
						isEditBtnShow = false;
					}
				}
				if (isEditBtnShow) {

					btn_edit.setVisibility(View.VISIBLE);
				} else {
					btn_edit.setVisibility(View.GONE);
				}
			}

		}
		// Scrolls back to the top after the content has changed height.
		scrollView.smoothScrollTo(0, 0);
	}

	public static void getSoapResultDif(String method, String keys[], String values[], String properties1[], String properties2[], String properties3[]) {
		// Sends one SOAP request and copies the reply into the static maps. Nothing is cleared
		// here, so callers clear first. The reply's first property holds one child per record.
		// Scalar fields are read by name from properties1, counted as the record's property count
		// minus the nested list names: 10 scalars plus MEMBERS make 11 properties, so
		// properties1[0..9] are read. A missing name or a non-SoapObject child throws, and the
		// catch only prints it, leaving the maps partly filled.
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		if (detail != null) {
			try {
				SoapObject soapChilds1 = (SoapObject) detail.getProperty(0);
				int k;
				for (k = 0; k < soapChilds1.getPropertyCount(); k++) {
					SoapObject sopSoapObject = (SoapObject) soapChilds1.getProperty(k);
					// 读取 properties1 中的字段
					for (int n = 0; n < sopSoapObject.getPropertyCount() - properties2.length; n++) {
						String property = properties1[n];
						datas.put(property, sopSoapObject.getProperty(property).toString());
					}
				}
				// For each nested list name, the rows of every record are gathered into one list,
				// each row holding the properties3 fields as strings, and stored under that name.
				// With several records, the values in datas come from the last one.
				for (int n = 0; n < properties2.length; n++) {
					ArrayList<HashMap<String, String>> data2 = new ArrayList<HashMap<String, String>>();
					for (k = 0; k < soapChilds1.getPropertyCount(); k++) {
						SoapObject sopSoapObjectDetail2 = (SoapObject) soapChilds1.getProperty(k);
						SoapObject sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2.getProperty(properties2[n]);
						for (int i = 0; i < sopSoapObjectDetail3.getPropertyCount(); i++) {
							SoapObject sopSoapObjectDetail4 = (SoapObject) sopSoapObjectDetail3.getProperty(i);
							HashMap<String, String> data3 = new HashMap<String, String>();
							for (int p = 0; p < properties3.length; p++) {
								data3.put(properties3[p], sopSoapObjectDetail4.getProperty(properties3[p]).toString());
							}
							data2.add(data3);
						}
					}
					dataLists.put(properties2[n], data2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.layout_instruction:
			// onResume reloads the class on return, so the remark shown here is refreshed from the
			// server.
			intent = new Intent(this, MyAccount_ModifyIntroActivity.class);
			intent.putExtra(Constant.ACTIVITY_FROM, "MineCoachCourseDetailActivity");
			intent.putExtra("content", mTvMark.getText().toString());
			intent.putExtra("classGuid", classGuid);
			startActivity(intent);
			break;
		case R.id.layout_club:
			intent = new Intent(this, ClubDetailActivity.class);
			intent.putExtra("clubGuId", datas.get("CLUB_GUID"));
			startActivity(intent);
			break;
		case R.id.btn_edit:
			String s = startTime.split("\\s+")[0];
			Calendar c = Calendar.getInstance();
			String s1 = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			try {
				// This screen finishes after handing over, so going back from the edit screen does
				// not return to the old details.
				intent = new Intent(MineCoachCourseDetailActivity.this, MineEditCoursesActivity.class);
				intent.putExtra("classGuid", classGuid);
				intent.putExtra("CLUB_GUID", datas.get("CLUB_GUID"));
				intent.putExtra("RECYCLE_STATE", RECYCLE_STATE);
				intent.putStringArrayListExtra("courseEditList", courseEditList);
				startActivity(intent);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.option_register:// 跳转到会员报名
			// clubGuid is set only in showClassDetails, so it is null until the first load
			// succeeds.
			intent = new Intent(this, MineCoachRegisterMemActivity.class);
			intent.putExtra("classGuid", classGuid);
			intent.putExtra("clubGuid", clubGuid);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * Binds one row per entry in datas2. Click listeners read their row either through position1
	 * at click time or through the data map captured at bind time.
	 */
	class MineCoachCourseEditAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return (datas2 == null) ? 0 : datas2.size();
		}

		@Override
		public Object getItem(int position) {
			return datas2.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position1, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MineCoachCourseDetailActivity.this).inflate(R.layout.mine_coach_course_edit_member_template, null);
				holder.img_header = (ImageView) convertView.findViewById(R.id.img_header);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_detail = (TextView) convertView.findViewById(R.id.tv_detail);
				holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
				holder.tv_card_name = (TextView) convertView.findViewById(R.id.tv_card_name);
				holder.tv_status_yuyue = (TextView) convertView.findViewById(R.id.tv_status_yuyue);
				holder.tv_status_qiandao = (TextView) convertView.findViewById(R.id.tv_status_qiandao);
				holder.tv_status_pingjia = (TextView) convertView.findViewById(R.id.tv_status_pingjia);
				holder.tv_status_wancheng = (ImageView) convertView.findViewById(R.id.tv_status_wancheng);
				holder.tv_status_yuyue_time = (TextView) convertView.findViewById(R.id.tv_status_yuyue_time);
				holder.tv_status_qiandao_time = (TextView) convertView.findViewById(R.id.tv_status_qiandao_time);
				holder.tv_status_pingjia_time = (TextView) convertView.findViewById(R.id.tv_status_pingjia_time);
				holder.tv_status_wancheng_time = (TextView) convertView.findViewById(R.id.tv_status_wancheng_time);
				holder.layout_info = (RelativeLayout) convertView.findViewById(R.id.layout_info);
				holder.layout_card = (RelativeLayout) convertView.findViewById(R.id.layout_card);
				holder.layout_record = (RelativeLayout) convertView.findViewById(R.id.layout_record);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// nowTime is midnight of the day held in c. The unpadded month and day still parse
				// because the fields are separated by '-'.
				nowTime = df.parse(c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH)).getTime();

				if (datas2 != null && datas2.size() > 0) {
					final HashMap<String, String> data = datas2.get(position1);

					// 头像
					if ("1".equals(data.get("AVATAR_SHOW_STATE"))) {
						// The avatar is loaded only when AVATAR_SHOW_STATE is "1" and AVATAR is
						// not "NULL"; the URL is Constant.IMAGEURL followed by the path.
						if (!"NULL".equals(data.get("AVATAR"))) {
							String imageUrl = Constant.IMAGEURL + data.get("AVATAR");
							ImageLoader.getInstance().displayImage(imageUrl, holder.img_header, MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());
						}
					}

					holder.tv_name.setText(data.get("NAME"));

					date = data.get("LAST_CLASS_TIME");
					// LAST_CLASS_TIME is parsed with the day-only format df, so any time part
					// after the date is ignored.
					if (!"".equals(date) && !"NULL".equals(date)) {
						courseTime2 = df.parse(date).getTime();
						// The float division keeps the fraction, so a gap an hour short of whole
						// days across a clock change still rounds to them. A last class three days
						// before today gives 259,200,000 / 86,400,000 = 3, shown as "3天前".
						float inteval1 = (nowTime - courseTime2) / (1000 * 60 * 60 * 24f);
						// 上次健身
						day = new BigDecimal(inteval1).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();

						// Labels by whole days: 0 is today, 1 yesterday, and 3 to 5 "N天前". Every
						// other value, including 2, negative values and anything above 5, shows
						// the raw date string.
						if (day <= 5 && day > 2) {
							holder.tv_detail.setText("上次健身：" + day + "天前");
						} else if (day == 0) {
							holder.tv_detail.setText("上次健身：" + "今天");
						} else if (day == 1) {
							holder.tv_detail.setText("上次健身：" + "昨天");
						} else {
							holder.tv_detail.setText("上次健身：" + date);
						}
					} else if ("".equals(date) || "NULL".equals(date)) {
						holder.tv_detail.setText("上次健身：" + "暂无");
					}

					// 会员信息
					holder.tv_card_name.setText(data.get("CARD_NAME"));
					birthday = data.get("BIRTHDAY");
					// SEX "1" shows male and anything else female. Age is the current year minus
					// the text before the first '-' of BIRTHDAY, ignoring month and day, so a
					// member turns a year older on the first day of the year.
					holder.tv_info.setText(("1".equals(data.get("SEX")) ? "男 | " : "女 | ") + (c.get(Calendar.YEAR) - Integer.valueOf(birthday.split("-")[0])));

					// 会员状态 预约
					String ORDER_TIME = data.get("ORDER_TIME");
					// The date and time of ORDER_TIME go on two lines. A value without a space
					// throws, and the outer catch then leaves the rest of the row unbound.
					if (!"".equals(ORDER_TIME) && !"NULL".equals(ORDER_TIME)) {
						String time[] = ORDER_TIME.split("\\s+");
						holder.tv_status_yuyue_time.setText(time[0] + "\n" + time[1]);
					} else {
						holder.tv_status_yuyue_time.setText("");
					}
					// 签到状态
					if ("1".equals(data.get("SIGN_STATE"))) {
						holder.tv_status_qiandao.setText("已签到");
						String ordertime = data.get("SIGN_TIME");
						String time[] = ordertime.split("\\s+");
						holder.tv_status_qiandao_time.setText(time[0] + "\n" + time[1]);
						if (isEditBtnShow) {
							isEditBtnShow = false;
						}
					} else {
						holder.tv_status_qiandao.setText("未签到");
						holder.tv_status_qiandao.setBackgroundResource(R.drawable.bg_icon_notify_todo);
						holder.tv_status_qiandao_time.setText("");
						// holder2 is one field set to the row most recently bound through this
						// branch, and to the tapped row when a sign-in or cancel is sent. The
						// sign-in and cancel tasks update that row's views on success.
						holder2 = holder;
						holder2.tv_status_qiandao.setText("代签到");
						holder.tv_status_qiandao.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									// 获取现在的时间
									Calendar c = Calendar.getInstance();
									// timeNow has minute precision to match df2, so seconds never
									// count toward the one-hour window.
									timeNow = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
									// Sign-in is allowed when now is within an hour of either the
									// start or the end. With a 09:00 start and a 10:00 end, a tap
									// at 11:30 is 2.5 h and 1.5 h away and is refused. A tap at
									// 10:45 is 45 minutes from the end and sends TrainerSign with
									// the row's ORDER_GUID.
									long time = Math.abs(df2.parse(timeNow).getTime() - df2.parse(startTime).getTime());
									// 只能在开课或下课前后一小时内代签到
									if (time >= 60 * 60 * 1000 && Math.abs(df2.parse(timeNow).getTime() - df2.parse(endTime).getTime()) >= 60 * 60 * 1000) {
										CroutonUtil.showCrouton(MineCoachCourseDetailActivity.this, "请在开课前后1小时内为其签到", 1);
									} else {
										holder2 = holder;
										new TrainerSignAsyncTask().execute(new String[] { data.get("ORDER_GUID"), Constant.GUID, Constant.UTOKEN });
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// These two lines run after either outcome, and also after a parse
								// failure.
								holder.tv_status_qiandao_time.setText("");
								holder.tv_status_qiandao.setBackgroundResource(R.drawable.bg_icon_notify_todo);
							}
						});
					}

					// SCORE_STATE "1" marks the row as scored, shows the done icon and makes the
					// score button unclickable; otherwise the button stays clickable.
					if ("1".equals(data.get("SCORE_STATE"))) {
						holder.tv_status_pingjia.setText("已评分");
						String ordertime = data.get("SCORE_TIME");
						String time[] = ordertime.split("\\s+");
						holder.tv_status_pingjia_time.setText(time[0] + "\n" + time[1]);
						holder.tv_status_wancheng.setImageResource(R.drawable.icon_notify_ok);
						holder.tv_status_pingjia.setClickable(false);
						if (isEditBtnShow) {
							isEditBtnShow = false;
						}
					} else {
						// 未评分
						holder.tv_status_pingjia.setText("未评分");
						holder.tv_status_pingjia.setBackgroundResource(R.drawable.bg_icon_notify_todo);
						holder.tv_status_pingjia_time.setText("");
						holder.tv_status_pingjia.setClickable(true);
					}
					holder.tv_status_wancheng_time.setText("");
					// The listener rechecks the captured row's SCORE_STATE. A scored row shows a
					// notice; otherwise the rating screen opens for this class and the member's
					// GUID.
					holder.tv_status_pingjia.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if ("1".equals(data.get("SCORE_STATE"))) {
								CroutonUtil.showCrouton(MineCoachCourseDetailActivity.this, "已经评分!", 1);
							} else {
								intent = new Intent(MineCoachCourseDetailActivity.this, MineCourseRankActivity.class);
								intent.putExtra("classGuid", classGuid);
								intent.putExtra("course_type", Constant.COURSE_TYPE_P);
								intent.putExtra("memberGuid", datas2.get(position1).get("GUID"));
								startActivity(intent);
							}
						}
					});
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The listeners below are attached outside the try, so they exist even when binding
			// failed; they look up datas2 by position when clicked.
			holder.layout_info.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MineCoachCourseDetailActivity.this, MineMemberAccountActivity.class);
					intent.putExtra("memberGuid", datas2.get(position1).get("GUID"));
					startActivity(intent);
				}
			});

			// 点击课程卡区域跳转详情
			holder.layout_card.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MineCoachCourseDetailActivity.this, CourseCardDetailActivity.class);
					intent.putExtra("cardGuid", datas2.get(position1).get("CARD_GUID"));
					startActivity(intent);
				}
			});

			// 点击取消预约
			holder.tv_status_yuyue.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String msg = "确定取消该会员的预约？";
					DialogUtils.showCommonDialog(MineCoachCourseDetailActivity.this, "", msg, "", "算了", new CommonDialogListener() {

						@Override
						public void onConfirm() {
							// holder2 is pointed at this row only on confirm, so the cancel task's
							// result step updates the row that was tapped; the arguments are
							// class, member GUID, trainer GUID and token, in that order.
							holder2 = holder;
							new TrainerCancelPrivateClassOrderAsyncTask().execute(new String[] { classGuid, datas2.get(position1).get("GUID"), Constant.GUID, Constant.UTOKEN });
						}

						@Override
						public void onCancel() {

						}
					});

				}
			});

			holder.layout_record.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MineCoachCourseDetailActivity.this, FitnessRecordActivity.class);
					intent.putExtra("record_order_guid", datas2.get(position1).get("ORDER_GUID"));
					intent.putExtra("record_course_type", "1");// 私教课
					intent.putExtra("record_edit_enable", true);// 可编辑
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	// 设置listview并根据内容调整高度
	private void setLvHeight(ListView courseList) {
		// Sums each item's height measured without size limits and adds one divider between each
		// pair of items. It sets the total as the list height with 10-pixel margins. Three items
		// of 100 px with 2 px dividers give 300 + 2 × 2 = 304.
		int totalHeight = 0;
		ListAdapter la = courseList.getAdapter();
		if (la != null) {
			for (int i = 0; i < la.getCount(); i++) {
				View listItem = la.getView(i, null, courseList);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			LayoutParams params = courseList.getLayoutParams();
			params.height = totalHeight + courseList.getDividerHeight() * (la.getCount() - 1);
			((MarginLayoutParams) params).setMargins(10, 10, 10, 10);
			courseList.setLayoutParams(params);
		}
	}

	/**
	 * One cell per gridMemberData entry. A true entry draws the seat cover and the locked icon;
	 * false draws the unlocked icon with no cover.
	 */
	class GridViewMemberAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return gridMemberData.size();
		}

		@Override
		public Object getItem(int position) {
			return gridMemberData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder2 holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(MineCoachCourseDetailActivity.this).inflate(R.layout.mine_coach_course_detail_template, null);
				holder = new ViewHolder2();
				holder.layout_bg = (RelativeLayout) convertView.findViewById(R.id.layout_bg);
				holder.layout_cover = (RelativeLayout) convertView.findViewById(R.id.layout_cover);
				holder.img_lock = (ImageView) convertView.findViewById(R.id.img_lock);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder2) convertView.getTag();
			}
			if (gridMemberData.get(position)) {
				holder.layout_cover.setBackgroundResource(R.drawable.avatar_class_seat_cover);
				holder.img_lock.setBackgroundResource(R.drawable.avatar_class_seat_locked);
			} else {
				holder.layout_cover.setBackgroundDrawable(null);
				holder.img_lock.setBackgroundResource(R.drawable.avatar_class_seat_unlock);
			}

			holder.layout_bg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The state comes from gridMemberData, which flips only once the server
					// confirms. The drawing below changes at once. Taps are ignored while an
					// update is pending.
					if (isLockUpdating) {
						return;
					}
					isLockUpdating = true;
					// The new count is sent, not a toggle: locking a seat while LOCKED_NUM is 2
					// sends 3. The seat's index goes as the fifth argument so the result step
					// knows which entry to flip.
					boolean isLocked = gridMemberData.get(position);
					if (isLocked) {
						holder.layout_cover.setBackgroundDrawable(null);
						holder.img_lock.setBackgroundResource(R.drawable.avatar_class_seat_unlock);
						LOCKED_NUM--;
						new UpdatePrivateClassLockedNumAysnTask().execute(new String[] { classGuid, LOCKED_NUM + "", Constant.GUID, Constant.UTOKEN, position + "" });
					} else {
						holder.layout_cover.setBackgroundResource(R.drawable.avatar_class_seat_cover);
						holder.img_lock.setBackgroundResource(R.drawable.avatar_class_seat_locked);
						LOCKED_NUM++;
						new UpdatePrivateClassLockedNumAysnTask().execute(new String[] { classGuid, LOCKED_NUM + "", Constant.GUID, Constant.UTOKEN, position + "" });
					}
				}
			});

			return convertView;
		}

	}

	/**
	 * Loads the class behind a progress dialog, which is dismissed in either outcome.
	 */
	class GetTrainerPrivateClassDetailAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				showClassDetails();
			} else {
				// On failure the user is told, and tokenInvaidToOtherAct receives the flag set in
				// doInBackground.
				CroutonUtil.showCrouton(MineCoachCourseDetailActivity.this, "未获取到该课程的详细的数据，可能是没有上传或连接出现错误，请重试!", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachCourseDetailActivity.this);
			}

			AndroidTools.cancleProgressDialog(MineCoachCourseDetailActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCoachCourseDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean bool = false;
			String[] key = new String[] { "classGuid", "trainerGuid", "token" };
			String[] keyValue = new String[] { params[0], params[1], params[2] };
			// properties1 must list the record's scalar fields, since getSoapResultDif reads them
			// by index. properties2 must name every nested list, since its length is subtracted
			// from each record's property count.
			String properties1[] = new String[] { "NAME", "START_TIME", "END_TIME", "LIMIT_NUM", "ORDERED_NUM", "CLUB_GUID", "CLUB_NAME", "REMARKS", "LOCKED_NUM", "UNLOCKED_NUM" };
			String properties2[] = new String[] { "MEMBERS" };
			String properties3[] = new String[] { "GUID", "NAME", "SEX", "BIRTHDAY", "LAST_CLASS_TIME", "AVATAR", "AVATAR_VERSION", "AVATAR_SHOW_STATE", "SIGN_STATE", "SIGN_TIME",
					"SCORE_STATE", "SCORE_TIME", "CARD_GUID", "CARD_NAME", "ORDER_TIME", "ORDER_GUID" };
			getSoapResultDif("GetTrainerPrivateClassDetail", key, keyValue, properties1, properties2, properties3);

			// Success means datas received at least one field; the token check is made only when
			// it did not.
			if (datas == null || datas.size() <= 0) {
				isTokenInvalid = AndroidTools.checkIsTokenValid("GetTrainerPrivateClassDetail", key, keyValue, 0);
				bool = false;
			} else {
				bool = true;
			}

			return bool;
		}

	}

	// 取消预约
	class TrainerCancelPrivateClassOrderAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the row in holder2 shows as unbooked at once. Both maps are then cleared
			// and the class reloaded, which rebuilds the list from the server.
			if (result) {
				CroutonUtil.showCrouton(MineCoachCourseDetailActivity.this, "教练代取消预约成功!", 1);
				holder2.tv_status_yuyue.setBackgroundResource(R.drawable.bg_icon_notify_already);
				holder2.tv_status_yuyue.setText("未预约");
				holder2.tv_status_yuyue_time.setText("");
				if (dataLists != null) {
					dataLists.clear();
				}if (datas != null) {
					datas.clear();
				}
				new GetTrainerPrivateClassDetailAsyncTask().execute(new String[] { classGuid, Constant.GUID, Constant.UTOKEN });
			} else {
				CroutonUtil.showCrouton(MineCoachCourseDetailActivity.this, "教练代取消预约失败，请重试!", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachCourseDetailActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineCoachCourseDetailActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCoachCourseDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean bool = false;
			String[] key = new String[] { "classGuid", "memberGuid", "trainerGuid", "token" };
			String[] keyValue = new String[] { params[0], params[1], params[2], params[3] };
			String properties[] = new String[] { "VALUE" };
			HashMap<String, String> data_result = AndroidTools.getSoapResult("TrainerCancelPrivateClassOrder", key, keyValue, properties, 1);

			if (data_result != null && data_result.size() > 0) {
				// The server reports success with VALUE "0"; any other value fails without a token
				// check, which runs only when no result came back.
				bool = "0".equals(data_result.get("VALUE")) ? true : false;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid("TrainerCancelPrivateClassOrder", key, keyValue, 1);
			}
			return bool;
		}

	}

	// 代签到
	class TrainerSignAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(MineCoachCourseDetailActivity.this, "教练代签到成功!", 1);
				// Only the sign-in background changes here; the row's text and time come from the
				// reload started below.
				holder2.tv_status_qiandao.setBackgroundResource(R.drawable.bg_icon_notify_already);
				if (dataLists != null) {
					dataLists.clear();
				}
				if (datas != null) {
					datas.clear();
				}
				new GetTrainerPrivateClassDetailAsyncTask().execute(new String[] { classGuid, Constant.GUID, Constant.UTOKEN });
			} else {
				CroutonUtil.showCrouton(MineCoachCourseDetailActivity.this, "教练代签到失败，请重试!", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachCourseDetailActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineCoachCourseDetailActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCoachCourseDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean bool = false;
			String[] key = new String[] { "orderGuid", "trainerGuid", "token" };
			String[] keyValue = new String[] { params[0], params[1], params[2] };
			String properties[] = new String[] { "VALUE" };
			HashMap<String, String> data_result = AndroidTools.getSoapResult("TrainerSign", key, keyValue, properties, 1);

			if (data_result != null && data_result.size() > 0) {
				bool = "0".equals(data_result.get("VALUE")) ? true : false;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid("TrainerSign", key, keyValue, 1);
			}

			return bool;
		}
	}

	// 更新教练私教课锁定数量
	class UpdatePrivateClassLockedNumAysnTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Seat index parsed from the fifth parameter in doInBackground and read back in
		 * onPostExecute.
		 */
		int position;

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean bool = false;
			String[] keys = new String[] { "classGuid", "lockedNum", "trainerGuid", "token" };
			String[] keyValues = new String[] { params[0], params[1], params[2], params[3] };
			position = Integer.valueOf(params[4]);
			String[] properties = new String[] { "VALUE" };
			HashMap<String, String> data_result = AndroidTools.getSoapResult("UpdatePrivateClassLockedNum", keys, keyValues, properties, 1);

			// Here both a null result and a VALUE other than "0" lead to the token check.
			if (data_result != null && "0".equals(data_result.get("VALUE"))) {
				bool = true;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid("UpdatePrivateClassLockedNum", keys, keyValues, 1);
				bool = false;
			}
			return bool;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Cleared first so the next seat tap is accepted whatever the outcome.
			isLockUpdating = false;
			if (result) {
				// On success the seat's entry flips, and the redraw matches what the tap already
				// drew.
				boolean tmp = gridMemberData.get(position);
				gridMemberData.set(position, tmp ? false : true);
				memberAdapter.notifyDataSetChanged();
				CroutonUtil.showCrouton(MineCoachCourseDetailActivity.this, "更新锁定数目成功!", 1);
			} else {
				// On failure, LOCKED_NUM is undone using the unchanged entry. A locked seat (true)
				// was decremented by the tap, so 1 is added back; for an unlocked seat, 1 is
				// subtracted. Redrawing from the unchanged list restores the seat's previous look.
				LOCKED_NUM += gridMemberData.get(position) ? 1 : -1;
				memberAdapter.notifyDataSetChanged();
				CroutonUtil.showCrouton(MineCoachCourseDetailActivity.this, "更新锁定数目失败!", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachCourseDetailActivity.this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
