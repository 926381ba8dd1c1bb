/*
 * Lets a trainer book a private class for a member in three steps. First, a paged remote search by
 * name and phone fills a list of subjects, and tapping a row copies that subject's member unique
 * ID into the ID field. Confirming then chains three background tasks: the ID is resolved to a
 * member GUID, that GUID fetches the pay cards usable for the class, and picking a card in a
 * dialog sends the booking. The class and club GUIDs come from the launching intent, while the
 * trainer GUID and token come from Constant. Paging state (mCurrentNum, mSearchGen, the last name
 * and phone) is shared by searchSubject, onLoad and the search task, and the generation counter
 * drops pages that belong to an older search.
 */
package com.melrafen.mine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.bean.SubjectSoapResult;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.LogUtils;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.utils.SoapUtil;
import com.melrafen.utils.TimeUtils;
import com.melrafen.view.ListViewWithLoad;
import com.melrafen.view.RoundedImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 私教预约页面
 */
public class MineCoachRegisterMemActivity extends BaseActivity implements View.OnClickListener,
		ListViewWithLoad.OnLoadMoreListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener {

	private ListViewWithLoad mLvSubject;
	private SubjectAdapter mAdapter;
	/**
	 * Backing list for SubjectAdapter, read on the UI thread. Each new search clears it, and each
	 * non-empty result page from the current search generation is appended to it.
	 */
	private ArrayList<SubjectSoapResult.SUBJECT> mSubjectArrayList = new ArrayList<>();
	private EditText mEtMemberId;
	private EditText mEtMemberName;
	private EditText mEtMemberPhone;
	private View mNoDataTip;
	private View mSearchView;
	private TextView mTvSearchTip;
	private TextView mTvSearchShowTip;
	/**
	 * Written by GetMemberGuidByUniqueIdAsyncTask on its background thread and read when the card
	 * and booking tasks are launched. Being static, the value is shared by every instance of this
	 * activity and is kept after one finishes.
	 */
	public static String memberGuid;// 获取到的会员GUID
	private String mSubjectName;
	private String mSubjectPhone;
	private String mClubGuid;// 当前门店ID
	private String mClassGuid;// 当前私教课ID
	/**
	 * Written from the lookup task's background thread; only its MEMBER_GUID entry is used.
	 */
	private HashMap<String, String> mData;// soap返回结果
	/**
	 * Card rows written in TrainerGetPayCardsByClubAsyncTask.doInBackground, then read in its
	 * onPostExecute to build the two arrays below.
	 */
	private ArrayList<HashMap<String, String>> mCardDatas;// 可用于结算的课程卡
	/**
	 * Kept index-aligned with mSpinnerObsData, so dialog row i picks mSpinnerObs[i]; the card GUID
	 * is its first colon-separated field.
	 */
	private String[] mSpinnerObs;// 课程卡原始信息，以冒号分隔
	private String[] mSpinnerObsData;// 格式化的课程信息数据
	private View mSubjectNameLayout;
	private View mSubjectPhoneLayout;
	/**
	 * Shared by all three remote tasks. Each task sets it only on its empty-result path, just
	 * before that task's failure branch passes it on.
	 */
	private boolean isTokenInvalid = false;
	/**
	 * 1-based page number sent as pageNum; searchSubject resets it and onLoad advances it.
	 */
	private int mCurrentNum = 1;
	private int mPageSize = 30;
	/**
	 * Each search task copies this when it is created; a finished task whose copy no longer
	 * matches is ignored.
	 */
	private int mSearchGen = 0;// 搜索批次，用于丢弃旧搜索的分页结果

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_register);
		changeSkin(findViewById(R.id.title));
		// getStringExtra gives null when the extra is absent, and these values are passed as they
		// are to the remote calls.
		mClassGuid = getIntent().getStringExtra("classGuid");
		mClubGuid = getIntent().getStringExtra("clubGuid");
		initWidget();
	}

	private void initWidget() {
		mNoDataTip = findViewById(R.id.no_member_layout);
		mSearchView = findViewById(R.id.rl_search);
		mSubjectNameLayout = findViewById(R.id.rl_subject_name);
		mSubjectPhoneLayout = findViewById(R.id.rl_subject_phone);
		mEtMemberId = (EditText) findViewById(R.id.et_memberid);
		mLvSubject = (ListViewWithLoad) findViewById(R.id.lv_subject_list);
		mTvSearchTip = (TextView) findViewById(R.id.btn_search_tip);
		mTvSearchShowTip = (TextView) findViewById(R.id.tv_search_tip);
		mEtMemberName = (EditText) findViewById(R.id.et_member_name);
		mEtMemberPhone = (EditText) findViewById(R.id.et_member_phone);
		mAdapter = new SubjectAdapter(this);
		mLvSubject.setAdapter(mAdapter);
		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.tv_search).setOnClickListener(this);
		mLvSubject.setOnItemClickListener(this);
		mLvSubject.setOnLoadMoreListener(this);
		mTvSearchTip.setOnClickListener(this);

		mEtMemberName.setOnFocusChangeListener(this);
		mEtMemberPhone.setOnFocusChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		// Reloads the trainer GUID and token from shared preferences, defaulting to "", when
		// Constant holds none after initServerData.
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		// Read for every click, but only the confirm branch uses it; it is not trimmed.
		String nameId = mEtMemberId.getText().toString().toString();
		switch (v.getId()) {
		case R.id.btn_ok:// 确认
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			mEtMemberId.setCursorVisible(false);// 失去光标
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			if (AndroidTools.chenckNetworkState(this)) {
				if (!"".equals(nameId) && nameId != null) {
					// Arguments fill the uniqueId, trainerGuid and token keys in that order. A
					// successful lookup starts the card fetch from its onPostExecute.
					new GetMemberGuidByUniqueIdAsyncTask().execute(nameId, Constant.GUID, Constant.UTOKEN);
				} else {
					CroutonUtil.showCrouton(this, "请将资料填写完整!", 2);
				}
			} else {
				CroutonUtil.showCrouton(this, "网络连接错误,请检查网络连接状态", 2);
			}
			break;
		case R.id.btn_back:
			finish();
			break;
		// The tip text is swapped for the search form; nothing switches it back.
		case R.id.btn_search_tip:
			mTvSearchTip.setVisibility(View.GONE);
			mTvSearchShowTip.setVisibility(View.VISIBLE);
			mSearchView.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_search:
			searchSubject();
			break;
		}
	}

	/**
	 * 点击按钮搜索会员信息
	 */
	private void searchSubject() {
		mCurrentNum = 1;// 每次搜索都从第一页获取数据
		// Bumping the generation makes any first-page or load-more task still in flight discard
		// its result when it finishes.
		mSearchGen++;
		mSubjectArrayList.clear();
		mAdapter.notifyDataSetChanged();
		// Stored in fields so onLoad repeats exactly this query even if the fields are edited
		// afterwards.
		mSubjectName = mEtMemberName.getText().toString().trim();
		mSubjectPhone = mEtMemberPhone.getText().toString().trim();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEtMemberName.getWindowToken(), 0);
		// Argument order must match the task's keys array: page, rows, name, mobile, four empty
		// filters (sex, cardTypeId, minDays, maxDays), club, trainer GUID, token. A first search
		// sends "1" and "30".
		new GetSubjectsOfTrainerAsyncTask().execute("" + mCurrentNum, "" + mPageSize, mSubjectName,mSubjectPhone,"", "", "", "", mClubGuid, Constant.GUID,
				Constant.UTOKEN);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only rows whose data entry is non-null are handled; selecting one checks its radio
		// button and fills the ID field.
		if (mSubjectArrayList == null || mSubjectArrayList.get(position) == null) {
			return;
		}
		if (mAdapter != null) {
			mAdapter.setSelected(position);// 设置点中的item
		}
		// Puts the member account's unique ID into the field that the confirm button looks up.
		String uniqueid = mSubjectArrayList.get(position).getMEMBER().getMEMBERUNIQUEID();
		mEtMemberId.setText(uniqueid);
	}

	private class SubjectAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * -1 means no row is checked.
		 */
		private int mSelected = -1;
		private BitmapUtils mBitmapUtils;

		public SubjectAdapter(Context context) {
			mContext = context;
			mBitmapUtils = new BitmapUtils(context);
		}

		/**
		 * 设置点中的item
		 * @param selected
		 */
		public void setSelected(int selected) {
			mSelected = selected;
			// Redraws every visible row so that only the chosen position shows as checked.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mSubjectArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSubjectArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a row and caches its child views in a ViewHolder once; recycled rows reuse
			// the cached views.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MineCoachRegisterMemActivity.this).inflate(R.layout.autolv_member_search_result_item,
						parent, false);
				holder.rlAutolvItem1 = (RelativeLayout) convertView.findViewById(R.id.rl_autolv_item1);
				holder.ivMemberSearchResult = (ImageView) convertView.findViewById(R.id.iv_member_search_result);
				holder.tvMemberSearchResultSubname = (TextView) convertView.findViewById(R.id.tv_member_search_result_subname);
				holder.tvMemberSearchResultSubid = (TextView) convertView.findViewById(R.id.tv_member_search_result_subid);
				holder.tvMemberSearchResultSigntime = (TextView) convertView.findViewById(R.id.tv_member_search_result_signtime);
				holder.viewLine = convertView.findViewById(R.id.view_line);
				holder.rlAutolvItem2 = (RelativeLayout) convertView.findViewById(R.id.rl_autolv_item2);
				holder.roundivMemberSearchResult = (RoundedImageView) convertView.findViewById(R.id.roundiv_member_search_result);
				holder.tvMemberSearchResultUsername = (TextView) convertView.findViewById(R.id.tv_member_search_result_username);
				holder.tvMemberSearchResultCaretime = (TextView) convertView.findViewById(R.id.tv_member_search_result_caretime);
				holder.tvMemberSearchResultClasstime = (TextView) convertView.findViewById(R.id.tv_member_search_result_classtime);
				holder.rbSelected = (RadioButton) convertView.findViewById(R.id.rb_selected);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final SubjectSoapResult.SUBJECT item = mSubjectArrayList.get(position);
			// Checked state is set both ways, so a recycled row never keeps another row's check
			// mark.
			holder.rbSelected.setVisibility(View.VISIBLE);
			if (mSelected == position) {
				holder.rbSelected.setChecked(true);
			} else {
				holder.rbSelected.setChecked(false);
			}

			mBitmapUtils.display(holder.ivMemberSearchResult, Constant.SUB_IMG_URL + item.getAVATARURL());
			holder.tvMemberSearchResultSubname.setText(item.getNAME());
			holder.tvMemberSearchResultSubid.setText("客户主体ID:" + item.getUNIQUEID());
			// The sign time is parsed as "yyyy-MM-dd HH:mm:ss" and the day gap to now comes from
			// TimeUtils. If parsing fails, gapCount stays 0 and the row reads "0天前".
			if (!AndroidTools.checkIfNULL(item.getLATESTSIGNTIME())) { // 最近签到
				int gapCount = 0;
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					Date date = df.parse(item.getLATESTSIGNTIME());
					gapCount = TimeUtils.getGapCount(date, new Date());
				} catch (ParseException e) {
					LogUtils.i("gapCount", "gapCount");
				}
				holder.tvMemberSearchResultSigntime.setText("最近入场签到:" + gapCount + "天前");
			} else {
				holder.tvMemberSearchResultSigntime.setText("最近入场签到:暂无");
			}

			// 如果有会员账户信息就显示，没有就不显示会员账户信息
			if (!AndroidTools.checkIfNULL(item.getMEMBER().getMEMBERGUID())) {
				holder.rlAutolvItem2.setVisibility(View.VISIBLE);
				holder.viewLine.setVisibility(View.VISIBLE);
				if (!AndroidTools.checkIfNULL(item.getMEMBER().getMEMBERAVATAR())) {
					mBitmapUtils.display(holder.roundivMemberSearchResult, Constant.IMAGEURL + item.getMEMBER().getMEMBERAVATAR());
				} else {
					// 设置默认头像
					holder.roundivMemberSearchResult.setImageDrawable(null);
					Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.avatar_class_no_photo);
					holder.roundivMemberSearchResult.setBackgroundDrawable(new BitmapDrawable(AndroidTools
							.toRoundBitmap(bitmap)));
				}
				holder.tvMemberSearchResultUsername.setText(item.getNAME());
				holder.tvMemberSearchResultCaretime.setText("个人账号ID:" + item.getMEMBER().getMEMBERUNIQUEID());
			} else {
				holder.rlAutolvItem2.setVisibility(View.GONE);
				holder.viewLine.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			RelativeLayout rlAutolvItem1;
			ImageView ivMemberSearchResult;
			TextView tvMemberSearchResultSubname;
			TextView tvMemberSearchResultSubid;
			TextView tvMemberSearchResultSigntime;
			View viewLine;
			RelativeLayout rlAutolvItem2;
			RoundedImageView roundivMemberSearchResult;
			TextView tvMemberSearchResultUsername;
			TextView tvMemberSearchResultCaretime;
			TextView tvMemberSearchResultClasstime;
			RadioButton rbSelected;
		}

	}

	@Override
	public void onLoad() {
		// Load-more reuses the name and phone from the last search, not the current field text.
		// The page counter is stepped back if the page returns no rows.
		mCurrentNum++;
		new GetSubjectsOfTrainerAsyncTask().execute("" + mCurrentNum, "" + mPageSize, mSubjectName,mSubjectPhone,"", "", "", "", mClubGuid, Constant.GUID,
				Constant.UTOKEN);
	}

	private class GetSubjectsOfTrainerAsyncTask extends AsyncTask<String, Void, Void> {
		SubjectSoapResult subjectSoapResult;
		ArrayList<SubjectSoapResult.SUBJECT> subjects;
		/**
		 * Field initializers run when the task is constructed on the UI thread, so this captures
		 * the generation of the search or load-more that created it.
		 */
		int gen = mSearchGen;

		@Override
		protected Void doInBackground(String... params) {
			// Each key pairs with the params entry at the same index, so callers must pass all
			// eleven values in this order.
			String[] keys = new String[] { "pageNum", "rowNum", "name", "mobile", "sex", "cardTypeId", "minDays", "maxDays","clubGuid", "memberGuid", "token" };
			String[] values = new String[] { params[0], params[1], params[2], params[3], params[4], params[5], params[6],params[7], params[8], params[9], params[10] };
			subjectSoapResult = SoapUtil.getSoapResult_order_three(
					"GetSubjectsOfTrainer", keys, values);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Runs before the generation check, so the load-more indicator is reset even when the
			// result is stale.
			mLvSubject.completeLoad();
			if (gen != mSearchGen) {
				return;
			}
			if (subjectSoapResult != null) {
				subjects = subjectSoapResult.getSubjectArrayList();
			}
			// A non-empty page from the current search is appended; the first page also hides the
			// no-data tip and shows the list.
			if (subjects != null && !subjects.isEmpty()) {
				if (!isFinishing()) {
					if (mCurrentNum == 1) {
						mNoDataTip.setVisibility(View.GONE);
						mLvSubject.setVisibility(View.VISIBLE);
					}
					mSubjectArrayList.addAll(subjects);
					mAdapter.notifyDataSetChanged();
				}
			} else {
				// An empty or failed first page shows the no-data tip. An empty later page steps
				// the counter back, so if page 3 is empty, mCurrentNum returns to 2 and the next
				// load asks for page 3 again.
				if (mCurrentNum == 1) {
					mNoDataTip.setVisibility(View.VISIBLE);
					mLvSubject.setVisibility(View.GONE);
				} else {
					mCurrentNum--;
				}
			}
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Picks the highlighted border while a field has focus and the normal border otherwise,
		// then applies it to that field's surrounding layout.
		int res = R.drawable.bg_input_normal_border;
		if (hasFocus) {
			res = R.drawable.bg_input_press_border;
		}
		if (v == mEtMemberName) {
			mSubjectNameLayout.setBackgroundResource(res);
		} else if (v == mEtMemberPhone) {
			mSubjectPhoneLayout.setBackgroundResource(res);
		}
	}



	/**
	 * 根据会员ID查询会员GUID，成功后获取可用于结算的课程卡
	 */
	class GetMemberGuidByUniqueIdAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(MineCoachRegisterMemActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success memberGuid has already been set in doInBackground, so the card fetch
			// receives the resolved GUID.
			if (result) {
				new TrainerGetPayCardsByClubAsyncTask().execute(mClassGuid, memberGuid, Constant.GUID, Constant.UTOKEN);
			} else {
				CroutonUtil.showCrouton(MineCoachRegisterMemActivity.this, "没有查询到该用户!", 3);
				// Passes the flag set in doInBackground to AndroidTools, which decides what to do
				// when the token is invalid.
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachRegisterMemActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineCoachRegisterMemActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean bool = false;
			String[] keys = new String[] { "uniqueId", "trainerGuid", "token" };
			String[] values = new String[] { params[0], params[1], params[2] };
			String[] propertys = new String[] { "MEMBER_GUID" };
			mData = AndroidTools.getSoapResult("GetMemberGuidByUniqueId", keys, values, propertys, 1);
			// A non-empty map counts as found. A null or empty one triggers a second call that
			// checks whether the token is still valid.
			if (mData != null && mData.size() > 0) {
				bool = true;
				memberGuid = mData.get("MEMBER_GUID");
			} else {// 没有查询到数据
				isTokenInvalid = AndroidTools.checkIsTokenValid("GetMemberGuidByUniqueId",
						keys, values , 1);
			}
			return bool;
		}

	}

	/**
	 * 获取可用于结算的课程卡列表
	 */
	class TrainerGetPayCardsByClubAsyncTask extends AsyncTask<String, Void, Boolean> {
		HashMap<String, String> data;
		int position;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCoachRegisterMemActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// 格式化课程卡信息
				if (mCardDatas != null && mCardDatas.size() > 0) {
					mSpinnerObs = new String[mCardDatas.size()];
					mSpinnerObsData = new String[mCardDatas.size()];
					for (int i = 0; i < mCardDatas.size(); i++) {
						// 课程卡GUID:课程卡名称:课程卡剩余个数:课程卡可预约次数
						mSpinnerObs[i] = mCardDatas.get(i).get("GUID") + ":" + mCardDatas.get(i).get("NAME") + ":"
								+ mCardDatas.get(i).get("CLASS_REMAIN_NUM") + ":" + mCardDatas.get(i).get("ORDER_REMAIN_NUM");

						// A card named A with ORDER_REMAIN_NUM 3 and CLASS_REMAIN_NUM 10 is listed
						// as "A 3/10".
						mSpinnerObsData[i] = mCardDatas.get(i).get("NAME") + " " + mCardDatas.get(i).get("ORDER_REMAIN_NUM") + "/"
								+ mCardDatas.get(i).get("CLASS_REMAIN_NUM");
					}
				}
				String title = getResources().getString(R.string.coach_detail11);
				// Each dialog position indexes mSpinnerObs, so the display order and the raw order
				// must stay the same.
				DialogUtils.showDialogList(MineCoachRegisterMemActivity.this, title, mSpinnerObsData, null, true,
                        new DialogUtils.DialogItemClickLister() {
							@Override
							public void onItemClick(int position) {
								// Field 0 is the card GUID; a colon inside the name or counts only
								// affects later fields, not the GUID.
								String cardGuid = mSpinnerObs[position].split(":")[0];
								// Always sent as "0" under the sinaSend key.
								int isSendWeibo = 0;
								new TrainerOrderPrivateClassAsyncTask().execute(memberGuid,
										mClassGuid,
										cardGuid,
										isSendWeibo+"",
										Constant.GUID,
										Constant.UTOKEN, position + "");
							}
						});
			} else {
				// With Constant.isDebug set, a detailed message is shown before the general one.
				if (Constant.isDebug) {
					CroutonUtil.showCrouton(MineCoachRegisterMemActivity.this,
							"未获取到可以用于结算的课程卡数据，可能是没有最近课程卡或连接出现错误，请重试!", 2);
				}
				CroutonUtil.showCrouton(MineCoachRegisterMemActivity.this, "您没有可用于结算的课程卡!", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachRegisterMemActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineCoachRegisterMemActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean bool = false;
			String[] keys = new String[] { "classGuid", "memberGuid", "trainerGuid", "token" };
			String[] values = new String[] { params[0], params[1], params[2], params[3] };
			String[] propertys = new String[] { "GUID", "NAME", "CLASS_REMAIN_NUM", "ORDER_REMAIN_NUM" };
			mCardDatas = AndroidTools.getSoapResultLists("TrainerGetPayCardsByClub", keys, values, propertys, 2);
			if (mCardDatas != null && mCardDatas.size() > 0) {
				bool = true;
			} else {// 没有查询到数据
				isTokenInvalid = AndroidTools.checkIsTokenValid("TrainerGetPayCardsByClub",
						keys, values , 2);
			}
			return bool;
		}

	}

	/**
	 * 教练为会员预约私教课
	 */
	class TrainerOrderPrivateClassAsyncTask extends AsyncTask<String, Void, Boolean> {
		private String orderResult;// 0 表示预约成功， 1 表示预约失败，该私教课已约满，2 表示已超过预约时间，约课失败，3 表示已经预约过该私教课，4 表示剩余课时数不足，预约失败

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(MineCoachRegisterMemActivity.this, "预约成功!", 1);
				// On success the activity closes right after showing the message.
				finish();
			} else {
				// Maps the returned VALUE code to a message; a null code, which happens when no
				// data came back, falls through to the generic retry message.
				if ("1".equals(orderResult)) {
					CroutonUtil.showCrouton(MineCoachRegisterMemActivity.this, "预约失败，该私教课已约满!", 2);
				} else if ("2".equals(orderResult)) {
					CroutonUtil.showCrouton(MineCoachRegisterMemActivity.this, "预约失败，已超过预约时间!", 2);
				} else if ("3".equals(orderResult)) {
					CroutonUtil.showCrouton(MineCoachRegisterMemActivity.this, "预约失败，已经预约过该私教课!", 2);
				} else if ("4".equals(orderResult)) {
					CroutonUtil.showCrouton(MineCoachRegisterMemActivity.this, "预约失败，剩余课时或剩余预约数不足!", 2);
				} else {
					CroutonUtil.showCrouton(MineCoachRegisterMemActivity.this, "预约失败，请稍后重试!", 2);
				}

				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachRegisterMemActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineCoachRegisterMemActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCoachRegisterMemActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean bool = false;
			String[] keys = new String[] { "memberGuid", "classGuid", "cardGuid", "sinaSend", "trainerGuid", "token" };
			String[] values = new String[] { params[0], params[1], params[2], params[3], params[4], params[5] };
			String[] propertys = new String[] { "VALUE", "PRIZE_KEY", "ORDER_GUID" };
			HashMap<String, String> data = AndroidTools.getSoapResult("TrainerOrderPrivateClass", keys, values, propertys, 1);
			if (data != null && data.size() > 0) {
				orderResult = data.get("VALUE");
				// Only VALUE "0" counts as success; any other code stays in orderResult for
				// onPostExecute to explain.
				if ("0".equals(data.get("VALUE"))) {
					bool = true;
				}
			} else {// 没有查询到数据
				isTokenInvalid = AndroidTools.checkIsTokenValid("TrainerOrderPrivateClass",
						keys, values, 1);
			}
			return bool;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
