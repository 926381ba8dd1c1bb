/*
 * Shows a trainer's profile, fetched from the server each time the screen resumes. onResume makes
 * sure the user GUID and token are loaded, then starts GetTrainerDetailAsyncTask with the trainer
 * id taken from the launching intent. On a worker thread the task calls getSoapResultDif, which
 * parses the SOAP reply into the two static maps: flat fields in mDatas and nested lists in
 * mDataLists. Back on the UI thread, onPostExecute either fills the views through showClassDetails
 * or reports failure. Clicks then dial the phone, enlarge the avatar, open a chat or open a club's
 * detail screen.
 */
package com.melrafen.mine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.huanxin.ChatActivity;
import com.melrafen.pulltozoomview.PullToZoomScrollViewEx;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.ScreenUtils;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.view.NoSlideListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * 教练账户页面
 */
public class MineCoachAccountActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Title-bar label found in the activity layout rather than the header or content view; it
	 * shows the trainer's NAME.
	 */
	private TextView mTvCoachName;

	private TextView mTvId;
	private TextView mTvBeans;
	private TextView mTvName;
	private TextView mTvSex;
	private TextView mTvBirth;
	private TextView mTvPhone;
	private TextView mTvIntro;
	private TextView mTvSocial;

	/**
	 * Static, so these maps are shared by every instance and outlive the activity. Each fetch
	 * fills new maps and then replaces these, so earlier results do not carry over.
	 */
	private static volatile HashMap<String, ArrayList<HashMap<String, String>>> mDataLists = new HashMap<String, ArrayList<HashMap<String, String>>>();
	private static volatile HashMap<String, String> mDatas = new HashMap<String, String>();

	/**
	 * Shared by every click handler, including the adapter's row listener, and overwritten before
	 * each launch.
	 */
	private Intent intent;
	private String trainerId;

	private ImageView mImageHeader;

	private NoSlideListView mClubListView;

	/**
	 * Stays null until a fetch returns a non-empty AVATAR; the avatar dialog receives whatever
	 * value it holds at click time.
	 */
	private String mAvatarUrl;

	/**
	 * Written on the worker thread in doInBackground and read in onPostExecute once the fetch
	 * fails.
	 */
	private boolean isTokenInvalid = false;// Token是否失效

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_account);
		changeSkin(findViewById(R.id.title));
		initWidget();
		clearWidgetsData();

		// Read after the views are set up; it is only used from onResume on, where it becomes the
		// first SOAP argument.
		trainerId = this.getIntent().getStringExtra("trainerId");
	}

	private void initWidget() {

		// The header and zoom image are both half the screen width tall, so a 1080 px wide screen
		// gives a 1080 x 540 header.
		int screenWidth = ScreenUtils.getScreenWidth(this);

		PullToZoomScrollViewEx mScrollView = (PullToZoomScrollViewEx) findViewById(R.id.pull_zoom_layout);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth,
				screenWidth / 2);
		mScrollView.setHeaderLayoutParams(layoutParams);

		View content = LayoutInflater.from(this).inflate(
				R.layout.activity_coach_account_content, null, false);
		mScrollView.setScrollContentView(content);

		ImageView zoomView = new ImageView(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, screenWidth / 2);
		zoomView.setLayoutParams(params);
		zoomView.setBackgroundResource(R.drawable.bg_glass);
		zoomView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mScrollView.setZoomView(zoomView);

		View header = LayoutInflater.from(this).inflate(
				R.layout.activity_coach_account_header, null, false);
		mScrollView.setHeaderView(header);

		// Header and content are inflated separately, so their fields are looked up on those
		// views; the title and club list are looked up on the activity.
		mTvCoachName = (TextView) findViewById(R.id.tv_club_title);

		mImageHeader = (ImageView) header.findViewById(R.id.img_header);
		mTvPhone = (TextView) header.findViewById(R.id.tv_phone);

		mTvId = (TextView) content.findViewById(R.id.tv_id);
		mTvBeans = (TextView) content.findViewById(R.id.tv_beans);
		mTvName = (TextView) content.findViewById(R.id.tv_name);
		mTvSex = (TextView) content.findViewById(R.id.tv_sex);
		mTvBirth = (TextView) content.findViewById(R.id.tv_birth);
		mTvIntro = (TextView) content.findViewById(R.id.tv_intro);
		mTvSocial = (TextView) content.findViewById(R.id.tv_social);

		mClubListView = (NoSlideListView) findViewById(R.id.club_listview);

		header.findViewById(R.id.btnSend).setOnClickListener(this);

		findViewById(R.id.btn_back).setOnClickListener(this);
		mTvPhone.setOnClickListener(this);
		mImageHeader.setOnClickListener(this);
	}

	/**
	 * Blanks every label so nothing shows until the first fetch fills them.
	 */
	private void clearWidgetsData() {
		mTvCoachName.setText("");
		mTvId.setText("");
		mTvBeans.setText("");
		mTvName.setText("");
		mTvSex.setText("");
		mTvBirth.setText("");
		mTvPhone.setText("");
		mTvIntro.setText("");
		mTvSocial.setText("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// If either credential is still empty after the server data is initialised, both are
		// reloaded from shared preferences, defaulting to "".
		Constant.initServerData(getApplicationContext());
		if (AndroidTools.checkIfNULL(Constant.GUID)
				|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication
					.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication
					.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
		// Runs on every resume, so coming back from the chat or a club screen fetches the profile
		// again.
		new GetTrainerDetailAsyncTask().execute(trainerId, Constant.GUID,
				Constant.UTOKEN);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume in onResume so the analytics session covers only the
		// time the screen is visible.
		MobclickAgent.onPause(this);
	}

	/**
	 * 显示教练信息
	 */
	private void showClassDetails() {
		// Called only after a successful fetch, so mDatas holds at least one field here.
		mTvCoachName.setText(mDatas.get("NAME"));
		String NICK_NAME = mDatas.get("NICK_NAME");
		if (AndroidTools.checkIfNULL(NICK_NAME)) {
			NICK_NAME = "佚名";
		}
		// An empty nickname falls back to "佚名", so the label reads like "佚名/Zhang" instead of
		// starting with a blank.
		mTvName.setText(NICK_NAME + "/" + mDatas.get("NAME"));
		mTvId.setText(mDatas.get("UNIQUE_ID"));
		mTvBeans.setText(mDatas.get("BEAN"));
		// Only the string "1" maps to 男; any other value, including a missing key, shows 女.
		mTvSex.setText("1".equals(mDatas.get("SEX")) ? "男" : "女");

		String date = mDatas.get("BIRTHDAY");
		// BIRTHDAY must be "yyyy-MM-dd". For "1990-05-21" this shows "1990/05/21 · age · sign"
		// with the sign taken from month 5 and day 21. Null or a value without two dashes shows nothing.
		if (date != null && date.split("-").length >= 3) {
			mTvBirth.setText(date.replace("-", "/") + " · " + Constant.getAge(date)
					+ " · "
					+ Constant.getXingzuoByDate(Integer.valueOf(date.split("-")[1]), Integer.valueOf(date.split("-")[2])));
		} else {
			mTvBirth.setText("");
		}

		mTvPhone.setText(mDatas.get("MOBILE"));

		String INTRO = mDatas.get("INTRO");
		if (AndroidTools.checkIfNULL(INTRO)) {
			mTvIntro.setText("暂无");
		} else {
			mTvIntro.setText(mDatas.get("INTRO"));
		}
		// Only the literal string "NULL" sets this label; any other value leaves it as it was,
		// which is blank after the first load.
		if ("NULL".equals(mDatas.get("SINA_TOKEN"))) {
			mTvSocial.setText("未绑定");
		}

		if (mDataLists != null && mDataLists.size() > 0) {
			if (mDataLists.get("CARD_TYPES") != null
					&& mDataLists.get("CARD_TYPES").size() > 0) {
			}

			// The adapter is replaced only when CLUBS has entries; an empty or missing list leaves
			// whatever adapter the list already had.
			if (mDataLists.get("CLUBS") != null
					&& mDataLists.get("CLUBS").size() > 0) {
				mClubListView.setFocusable(false);

				ArrayList<HashMap<String, String>> datas = mDataLists
						.get("CLUBS");
				// The adapter receives the same list object stored under CLUBS, so its positions
				// line up with mDataLists.get("CLUBS").
				ClubAdapter adapter = new ClubAdapter(this, datas);
				mClubListView.setAdapter(adapter);
			}
		}
		String avatar = mDatas.get("AVATAR");
		if (!AndroidTools.checkIfNULL(avatar)) {
			// The server value is passed through getHighLightAvatar and prefixed with the image
			// base URL; this full URL is also what the avatar dialog opens.
			mAvatarUrl = Constant.IMAGEURL + AndroidTools.getHighLightAvatar(avatar);
			ImageLoader.getInstance().displayImage(mAvatarUrl, mImageHeader,
					MyApplication.getDefImageOptions(),
					MyApplication.getLoadingListener());
		} else {
			// With no avatar an empty URI still goes through the loader, so the view gets the
			// default options' handling instead of keeping an old image.
			ImageLoader.getInstance().displayImage("", mImageHeader,
					MyApplication.getDefImageOptions(),
					MyApplication.getLoadingListener());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.tv_phone:
			// ACTION_DIAL only opens the dialer with the number filled in from the label, so no
			// call permission is needed.
			Uri uri = Uri.parse("tel:" + mTvPhone.getText().toString());
			intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
			break;
		case R.id.img_header:
			DialogUtils.showImageDialog(this, mAvatarUrl, null, true);
			break;
		case R.id.btnSend:
			intent = new Intent(this, ChatActivity.class);
			intent.putExtra("userId", trainerId);
			// Passes the raw NICK_NAME, not the "佚名" fallback used on screen.
			intent.putExtra("userName", mDatas.get("NICK_NAME"));
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 执行数据请求，获取当前页面所需的数据
	 * 
	 * @param methodName
	 *            请求的方法名
	 * @param soapKey
	 *            传给服务器的key
	 * @param soapValue
	 *            传给服务器的value
	 * @param propertyFirsts
	 *            返回soap的第一层属性
	 * @param propertySeconds1
	 *            返回soap的第二层属性
	 * @param feeds
	 *            返回soap的第二层属性的属性值
	 */
	public static void getSoapResultDif(String methodName, String[] soapKey,
			String[] soapValue, String[] propertyFirsts,
			String[] propertySeconds1, ArrayList<String[]> feeds) {
		// Parses the reply's first property as a list of records, and each record supplies both
		// flat fields and nested lists.
		SoapObject rootSop = ServerRequestApi.doSoapRequest(methodName,
				soapKey, soapValue);
		HashMap<String, String> firstDatas = new HashMap<String, String>();
		HashMap<String, ArrayList<HashMap<String, String>>> dataLists = new HashMap<String, ArrayList<HashMap<String, String>>>();
		if (rootSop != null) {
			try {
				// 第一层
				SoapObject sopSoapObject1 = (SoapObject) rootSop
						.getProperty(0);
				// Every record writes into the same flat map, so with several records the last
				// one's values win for shared keys.
				for (int i = 0; i < sopSoapObject1.getPropertyCount(); i++) {
					SoapObject sopSoapObjectDetail1 = (SoapObject) sopSoapObject1.getProperty(i);
					// The number of flat fields read per record is its property count minus the
					// nested-list count. A record with 13 properties and 2 list names reads
					// propertyFirsts[0] to [10]. Fields are then fetched by name, so only the
					// count depends on the order.
					for (int j = 0; j < (sopSoapObjectDetail1.getPropertyCount()-propertySeconds1.length); j++)
					{
						String propertyFirst = propertyFirsts[j];
						firstDatas.put(propertyFirst, sopSoapObjectDetail1
								.getProperty(propertyFirst).toString());
					}
				}

				// 第二层
				for (int i = 0; i < propertySeconds1.length; i++) {
					ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
					// Items from all records are appended to one list per name, in record order.
					for (int j = 0; j < sopSoapObject1.getPropertyCount(); j++) {
						SoapObject sopSoapObjectDetail2 = (SoapObject) sopSoapObject1.getProperty(j);
						SoapObject sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2.getProperty(propertySeconds1[i]);
						for (int k = 0; k < sopSoapObjectDetail3.getPropertyCount(); k++) {
							SoapObject sopSoapObjectDetail4 = (SoapObject) sopSoapObjectDetail3.getProperty(k);
							HashMap<String, String> data = new HashMap<String, String>();
							String[] soap2LevelFeed = feeds.get(i);
							for (int jj = 0; jj < soap2LevelFeed.length; jj++) {
								data.put(soap2LevelFeed[jj], sopSoapObjectDetail4
										.getProperty(soap2LevelFeed[jj]).toString());
							}
							datas.add(data);
						}
					}
					dataLists.put(propertySeconds1[i], datas);
				}
			} catch (Exception e) {
				e.printStackTrace();
				firstDatas.clear();
				dataLists.clear();
			}
		}
		// The maps are replaced even when the request returned null or parsing failed, leaving
		// empty maps that doInBackground treats as failure.
		mDataLists = dataLists;
		mDatas = firstDatas;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The card-list branch reads CARD_TYPES; any other list reads CLUBS, and position must
		// index the list that adapter was built from.
		if (parent.getId() == R.id.courseCardList) {
			intent = new Intent(this, CourseCardDetailActivity.class);
			intent.putExtra("cardGuid",
					mDataLists.get("CARD_TYPES").get(position).get("GUID"));
			startActivity(intent);
		} else {
			String clubGuId = mDataLists.get("CLUBS").get(position).get("GUID");
			intent = new Intent(this, ClubDetailActivity.class);
			intent.putExtra("clubGuId", clubGuId);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Renders each club as a name plus a member and lesson count, and opens ClubDetailActivity
	 * when a row is tapped.
	 */
	public class ClubAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, String>> mData;

		public ClubAdapter(Context context,
				ArrayList<HashMap<String, String>> datas) {
			mContext = context;
			mData = datas;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView clubName;
			TextView clubDetail;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new view is inflated only when none is offered, and its
			// ViewHolder is kept in the tag so the TextView lookups happen once.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.mine_coach_card_template,
						parent, false);
				holder.clubName = (TextView) convertView
						.findViewById(R.id.tv_card_name);
				holder.clubDetail = (TextView) convertView
						.findViewById(R.id.tv_card_detail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, String> data = (HashMap<String, String>) getItem(position);
			holder.clubName.setText(data.get("NAME"));
			// With MEMBER_NUM "12" and ALL_CLASS_NUM "30" the detail reads "学员：12人 | 累计授课：30节".
			holder.clubDetail.setText("学员：" + data.get("MEMBER_NUM")
					+ "人 | 累计授课：" + data.get("ALL_CLASS_NUM") + "节");

			// The listener is set again on every bind, so a recycled row always captures its
			// current position. The GUID is looked up in the static CLUBS list, which is the same
			// list this adapter holds until a later fetch replaces it.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String clubGuId = mDataLists.get("CLUBS").get(position).get("GUID");
					intent = new Intent(mContext, ClubDetailActivity.class);
					intent.putExtra("clubGuId", clubGuId);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * 获取教练信息
	 * 
	 */
	class GetTrainerDetailAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Both branches end by closing the progress dialog opened in onPreExecute.
			if (result) {
				showClassDetails();
			} else {
				if (Constant.isDebug) {
					CroutonUtil.showCrouton(MineCoachAccountActivity.this,
							"未获取到该教练的数据，可能是没有上传或连接出现错误，请重试!",
							2);
				}
				// The flag set in doInBackground decides whether this call moves the user to
				// another screen.
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,
						MineCoachAccountActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineCoachAccountActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCoachAccountActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// trainerId, memberGuid, token
			String[] soapKey = new String[] { "trainerId", "memberGuid",
					"token" };
			// The order matches the execute call in onResume: trainer id, user GUID, token.
			String[] soapValue = new String[] { params[0], params[1], params[2] };
			// 第一层
			String[] propertyFirsts = new String[] { "NAME", "NICK_NAME",
					"AVATAR","AVATAR_VERSION", "UNIQUE_ID", "BEAN", "SEX", "BIRTHDAY",
					"MOBILE", "INTRO", "SINA_TOKEN" };
			// 第二层
			String[] propertySeconds1 = new String[] { "CARD_TYPES", "CLUBS" };
			// Index 0 (GUID, NAME) is read for CARD_TYPES and index 1 (GUID, NAME, MEMBER_NUM,
			// ALL_CLASS_NUM) for CLUBS, following propertySeconds1.
			ArrayList<String[]> secondProperties = new ArrayList<String[]>();
			String[] soap2LevelFeed1 = new String[] { "GUID", "NAME" };
			String[] soap2LevelFeed2 = new String[] { "GUID", "NAME",
					"MEMBER_NUM", "ALL_CLASS_NUM" };
			secondProperties.add(soap2LevelFeed1);
			secondProperties.add(soap2LevelFeed2);

			getSoapResultDif("GetTrainerDetail", soapKey, soapValue,
					propertyFirsts, propertySeconds1, secondProperties);
			// Success means at least one first-level field was read by this fetch.
			if (mDatas != null && mDatas.size() > 0) {
				return true;
			} else {
				// Only checked after a failed fetch; it sends the same method and arguments again
				// to decide whether the token caused the failure.
				isTokenInvalid = AndroidTools.checkIsTokenValid(
						"GetTrainerDetail", soapKey, soapValue, 0);
				return false;
			}
		}
	}
}
