/*
 * Shows the details of one member or staff subject inside a pull-to-zoom scroll view. onCreate
 * reads the subject and club GUIDs from the launching Intent, builds the square zoom header and
 * content, then injects the views. Every onResume starts SubjectDetailAsyncTask, which calls the
 * SOAP method SubjectDetailForTrainer off the UI thread. getSoapResult writes the static retCode,
 * ERRORMESSAGE and dataUser, and onPostExecute then either renders dataUser through
 * showClassDetail or shows the error. The phone-number click reads the same static dataUser, so
 * dialing works only after a load has filled it.
 */
package com.melrafen.mine.activity;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseTitleActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.pulltozoomview.PullToZoomScrollViewEx;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.ScreenUtils;
import com.melrafen.view.RoundedImageView;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * 会员、员工信息详情界面
 */
public class MemberDetailTitleActivity extends BaseTitleActivity {

	/**
	 * These fields are filled by ViewUtils.inject in onCreate and stay null until then, so
	 * listeners can only be attached after that call.
	 */
	@ViewInject(R.id.img_header_avatar)
	private RoundedImageView mHeaderAvatar;
	@ViewInject(R.id.tv_id)
	private TextView mTvId;
	@ViewInject(R.id.tv_phone_num)
	private TextView mTvPhoneNum;
	@ViewInject(R.id.tv_type)
	private TextView mTvType;
	@ViewInject(R.id.tv_name)
	private TextView mTvName;
	@ViewInject(R.id.tv_gender)
	private TextView mTvGender;
	@ViewInject(R.id.tv_certificate_type)
	private TextView mTvCertificateType;
	@ViewInject(R.id.tv_certificate_num)
	private TextView mTvCertificateNum;
	@ViewInject(R.id.tv_birthday)
	private TextView mTvBirthday;
	@ViewInject(R.id.tv_qq_num)
	private TextView mTvQQNum;
	@ViewInject(R.id.tv_email)
	private TextView mTvEmail;
	@ViewInject(R.id.tv_member_exipre)
	private TextView mTvMemberExipre;
	@ViewInject(R.id.tv_belong_member)
	private TextView mTvBelongMember;
	@ViewInject(R.id.tv_pt_expire)
	private TextView mTvPtExpire;
	@ViewInject(R.id.tv_belong_pt)
	private TextView mTvBelongPt;
	@ViewInject(R.id.tv_user_source)
	private TextView mTvUserSource;
	@ViewInject(R.id.tv_bind_account)
	private TextView mTvBindAccount;
	@ViewInject(R.id.tv_account_id)
	private TextView mTvAccountId;
	@ViewInject(R.id.tv_rematk)
	private TextView mTvRemark;
	@ViewInject(R.id.tv_identification_num)
	private TextView mTvIdenttificationNum;

	/**
	 * Only the dial action uses this field; it is replaced on every call.
	 */
	private Intent intent;

	/**
	 * Read from the "SUB_GUID" and "CLUB_GUID" extras; getStringExtra gives null when an extra is
	 * absent, and the value is passed on to the request unchanged.
	 */
	private String mSubGuid;
	private String mClubGuid;
	/**
	 * Set by showClassDetail to the large-photo URL, or to an empty string when the subject has no
	 * photo; the avatar tap passes it to the image dialog.
	 */
	private String mAvatarUrl;

	/**
	 * Screen width in pixels, used as both the width and height of the header, so the header is
	 * square.
	 */
	private int mScreenWidth;

	private View view;
	private PullToZoomScrollViewEx mScrollView;
	private ImageView mZoomView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mScreenWidth = ScreenUtils.getScreenWidth(this);

		mClubGuid = getIntent().getStringExtra("CLUB_GUID");
		mSubGuid = getIntent().getStringExtra("SUB_GUID");

		// The root layout must exist before initScrollviewContent, which looks up pull_zoom_layout
		// inside it.
		view = View.inflate(MemberDetailTitleActivity.this,
				R.layout.activity_member_detail, null);
		// 可伸缩布局
		initScrollviewContent();
		// 填充主布局
		fillView(view);

		// Runs after the header and content layouts have been added and fillView has run, so the
		// ids it injects can be found.
		ViewUtils.inject(this);
		// 设置点击事件
		setOnClickListener();
	}

	private void initScrollviewContent() {
		mScrollView = (PullToZoomScrollViewEx) view
				.findViewById(R.id.pull_zoom_layout);
		// 设置拉伸图片的尺寸
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				mScreenWidth, mScreenWidth);
		// Width and height are both the screen width, e.g. a 1080 px wide screen gives a 1080 x
		// 1080 header.
		mScrollView.setHeaderLayoutParams(layoutParams);
		// 设置额外的布局
		View content = LayoutInflater.from(this).inflate(
				R.layout.activity_member_detail_content, null, false);
		mScrollView.setScrollContentView(content);
		// 设置下拉放大的图片
		mZoomView = new ImageView(this);
		// The zoom image fills the width and takes the same height as the header, so the zoom
		// image and the header start at the same size.
		mZoomView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, mScreenWidth));
		mZoomView.setBackgroundResource(R.drawable.bg_glass);
		mZoomView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mScrollView.setZoomView(mZoomView);

		// 设置标题
		View header = LayoutInflater.from(this).inflate(
				R.layout.activity_member_detail_head, null, false);
		mScrollView.setHeaderView(header);

	}

	/**
	 * 设置点击事件
	 */
	private void setOnClickListener() {
		// The activity is the listener; onClick tells the sources apart by view id.
		mTvPhoneNum.setOnClickListener(this);
		mHeaderAvatar.setOnClickListener(this);
		mTvPhoneNum.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// 获取电话号码
				String phoneNum = mTvPhoneNum.getText().toString();
				// Skips the copy when the field shows the "暂无" placeholder that showClassDetail
				// writes for a missing number.
				if (!"暂无".equals(phoneNum)) {
					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(mTvPhoneNum.getText().toString());
					Toast.makeText(MemberDetailTitleActivity.this, "电话号已复制到剪贴板",
							Toast.LENGTH_SHORT).show();
				}
				// Returning true consumes the long press, so the ordinary click that opens the
				// dialer does not also fire.
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_base_back:
			// 点击标题栏左侧的返回按钮
			finish();
			break;
		case R.id.img_header_avatar:
			// 展示大图
			DialogUtils.showImageDialog(this, mAvatarUrl, null, true);
			break;
		case R.id.tv_phone_num:

			// The number comes from the loaded data, not from the TextView, and dataUser is
			// checked because a tap can arrive before any response.
			String SUB_MOBILE = dataUser != null ? dataUser.get("SUB_MOBILE") : null;
			if (AndroidTools.checkIfNULL(SUB_MOBILE)) {
				CroutonUtil.showCrouton(MemberDetailTitleActivity.this,
						"电话号码暂未设置，无法拨打电话给该号码！",
						2);
			} else {
				// 拨打号码
				Uri uri = Uri.parse("tel:" + SUB_MOBILE);
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				intent = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(intent);
			}

			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// 初始化数据
		Constant.initServerData(this);
		// 异步获取数据
		new SubjectDetailAsyncTask().execute(mSubGuid, mClubGuid, Constant.GUID,
				Constant.UTOKEN);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the onResume call so the analytics session for this screen is closed.
		MobclickAgent.onPause(this);
	}

	/**
	 * 异步获取会员、员工信息详情
	 */
	private class SubjectDetailAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground; onPostExecute closes the dialog in both
			// outcomes.
			AndroidTools.showProgressDialog(MemberDetailTitleActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			/* 将结果显示在view上 */
			if (result) {
				showClassDetail();
			} else {
				// Shows the ERRORMESSAGE text from the last parsed response.
				CroutonUtil.showCrouton(MemberDetailTitleActivity.this,
						ERRORMESSAGE, 2);
			}
			AndroidTools.cancleProgressDialog(MemberDetailTitleActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Keys and values pair up by position, so the order must match the argument order
			// passed to execute in onResume.
			String[] keys = { "subGuid", "clubGuid", "trainerGuid", "token" };
			String[] values = { params[0], params[1], params[2], params[3] };
			// The returned map is not used; the outcome is read from the static fields this call
			// sets.
			getSoapResult("SubjectDetailForTrainer", keys, values);
			// retCode is null when there was no response or parsing failed, which also gives
			// false.
			return "0".equals(retCode) ? true : false;
		}

	}

	/**
	 * 将会员、员工详情展示在布局中
	 */
	private void showClassDetail() {
		// Called only after a successful load, so dataUser has been filled for this response.
		String avatar = dataUser.get("SUB_PHOTOURL");
		if (!AndroidTools.checkIfNULL(avatar)) {
			// Every ".jpg" is swapped for "_l.jpg" to request the large image, e.g. "p/a.jpg"
			// becomes SUB_IMG_URL + "p/a_l.jpg".
			mAvatarUrl = Constant.SUB_IMG_URL
					+ avatar.replace(".jpg", "_l.jpg");
		} else {
			mAvatarUrl = "";
		}

		ImageLoader.getInstance().displayImage(mAvatarUrl, mHeaderAvatar,
				MyApplication.getDefImageOptions(),
				MyApplication.getLoadingListener());
		// 唯一编号
		mTvId.setText(dataUser.get("SUB_UNIQUEID"));
		String SUB_SEARCHID = dataUser.get("SUB_SEARCHID");
		if (AndroidTools.checkIfNULL(SUB_SEARCHID)) {
			mTvIdenttificationNum.setText("暂无");
		} else {
			mTvIdenttificationNum.setText(SUB_SEARCHID);
		}

		String SUB_MOBILE = dataUser.get("SUB_MOBILE");
		if (AndroidTools.checkIfNULL(SUB_MOBILE)) {
			mTvPhoneNum.setText("暂无");
		} else {
			mTvPhoneNum.setText(SUB_MOBILE);
		}

		// 用户类型
		int SUB_TYPE = parseCode(dataUser.get("SUB_TYPE"));
		switch (SUB_TYPE) {
		case 0:
			mTvType.setText("个人");
			break;
		case 1:
			mTvType.setText("单位");
			break;
		default:
			mTvType.setText("个人");
			break;
		}

		// 名称
		String SUB_NAME = dataUser.get("SUB_NAME");
		// A missing name puts the same placeholder in both the title bar and the name field.
		if (AndroidTools.checkIfNULL(SUB_NAME)) {
			mTvName.setText("佚名");
			setTitle("佚名");
		} else {
			setTitle(dataUser.get("SUB_NAME"));
			mTvName.setText(dataUser.get("SUB_NAME"));
		}

		// 用户性别
		try {
			// Integer.valueOf throws on null or non-numeric text, and the catch shows the raw
			// value instead; a number other than 0, 1 or 2 leaves the field as it was.
			int SUB_SEX = Integer.valueOf(dataUser.get("SUB_SEX"));
			if (SUB_SEX == 0) {
				mTvGender.setText("保密");
			} else if (SUB_SEX == 1) {
				mTvGender.setText("男");
			} else if (SUB_SEX == 2) {
				mTvGender.setText("女");
			}
		} catch (Exception e) {
			mTvGender.setText(dataUser.get("SUB_SEX"));
		}

		// 用户证件
		int SUB_PASSPORT = parseCode(dataUser.get("SUB_PASSPORT"));
		if (SUB_PASSPORT == 0) {
			mTvCertificateType.setText("身份证");
		} else if (SUB_PASSPORT == 1) {
			mTvCertificateType.setText("营业执照");
		} else if (SUB_PASSPORT == 2) {
			mTvCertificateType.setText("组织机构代码证");
		} else if (SUB_PASSPORT == 3) {
			mTvCertificateType.setText("军官证");
		} else if (SUB_PASSPORT == 4) {
			mTvCertificateType.setText("学生证");
		} else if (SUB_PASSPORT == 5) {
			mTvCertificateType.setText("护照");
		} else if (SUB_PASSPORT == 6) {
			mTvCertificateType.setText("其他");
		}

		// 证件号
		String SUB_PASSPORTNUM = dataUser.get("SUB_PASSPORTNUM");
		if (AndroidTools.checkIfNULL(SUB_PASSPORTNUM)) {
			mTvCertificateNum.setText("暂无");
		} else {
			mTvCertificateNum.setText(SUB_PASSPORTNUM);
		}
		// 出生日期
		String SUB_BIRTHDAY = dataUser.get("SUB_BIRTHDAY");
		if (AndroidTools.checkIfNULL(SUB_BIRTHDAY)) {
			mTvBirthday.setText("暂无");
		} else {
			mTvBirthday.setText(dataUser.get("SUB_BIRTHDAY"));
		}
		// qq
		String SUB_QQ = dataUser.get("SUB_QQ");
		if (AndroidTools.checkIfNULL(SUB_QQ)) {
			mTvQQNum.setText("暂未设置");
		} else {
			mTvQQNum.setText(SUB_QQ);
		}
		// 邮箱
		String SUB_EMAIL = dataUser.get("SUB_EMAIL");
		if (AndroidTools.checkIfNULL(SUB_EMAIL)) {
			mTvEmail.setText("暂未设置");
		} else {
			mTvEmail.setText(SUB_EMAIL);
		}
		// 来源
		String SUB_SOURCE = dataUser.get("SUB_SOURCE");
		if (AndroidTools.checkIfNULL(SUB_SOURCE)) {
			mTvUserSource.setText("暂无来源");
		} else {
			mTvUserSource.setText(SUB_SOURCE);
		}
		// 会籍
		String SUB_BELONG_START_MC = dataUser.get("SUB_BELONG_START_MC");
		String SUB_BELONG_END_MC = dataUser.get("SUB_BELONG_END_MC");
		// The period is shown only when both dates are present, as "start 至  end".
		if (AndroidTools.checkIfNULL(SUB_BELONG_START_MC)
				|| AndroidTools.checkIfNULL(SUB_BELONG_END_MC)) {
			mTvMemberExipre.setText("暂无");
		} else {
			mTvMemberExipre.setText(dataUser.get("SUB_BELONG_START_MC") + " 至  "
					+ dataUser.get("SUB_BELONG_END_MC"));
		}
		// 归属顾问
		String SUB_BELONGTO_NAME_MC = dataUser.get("SUB_BELONGTO_NAME_MC");
		if (AndroidTools.checkIfNULL(SUB_BELONGTO_NAME_MC)) {
			mTvBelongMember.setText("暂无");
		} else {
			mTvBelongMember.setText(dataUser.get("SUB_BELONGTO_NAME_MC"));
		}
		// 私教
		String SUB_BELONG_START_PT = dataUser.get("SUB_BELONG_START_PT");
		String SUB_BELONG_END_PT = dataUser.get("SUB_BELONG_END_PT");
		if (AndroidTools.checkIfNULL(SUB_BELONG_START_PT)
				|| AndroidTools.checkIfNULL(SUB_BELONG_END_PT)) {
			mTvPtExpire.setText("暂无");
		} else {
			mTvPtExpire.setText(dataUser.get("SUB_BELONG_START_PT") + " 至  "
					+ dataUser.get("SUB_BELONG_END_PT"));
		}
		// 私教教练
		String SUB_BELONGTO_NAME_PT = dataUser.get("SUB_BELONGTO_NAME_PT");
		if (AndroidTools.checkIfNULL(SUB_BELONGTO_NAME_PT)) {
			mTvBelongPt.setText("暂无");
		} else {
			mTvBelongPt.setText(dataUser.get("SUB_BELONGTO_NAME_PT"));
		}
		// 备注
		String SUB_COMMENT = dataUser.get("SUB_COMMENT");
		if (AndroidTools.checkIfNULL(SUB_COMMENT)) {
			mTvRemark.setText("暂无备注");
		} else {
			mTvRemark.setText(SUB_COMMENT);
		}

		// 已绑账号
		String SUB_MEMBERNAME = dataUser.get("SUB_MEMBERNAME");
		if (AndroidTools.checkIfNULL(SUB_MEMBERNAME)) {
			mTvBindAccount.setText("暂无已绑账号");
		} else {
			mTvBindAccount.setText(SUB_MEMBERNAME);
		}

		// 账号ID
		final String SUB_MEMBERID = dataUser.get("SUB_MEMBERID");
		if (AndroidTools.checkIfNULL(SUB_MEMBERID)) {
			mTvAccountId.setText("暂无账号ID");
		} else {
			mTvAccountId.setText(SUB_MEMBERID + "（长按复制）");
			mTvAccountId.setOnLongClickListener(new View.OnLongClickListener() {

				@SuppressLint("NewApi")
				@Override
				public boolean onLongClick(View v) {

					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(SUB_MEMBERID);
					CroutonUtil.showCrouton(MemberDetailTitleActivity.this,
							SUB_MEMBERID + "已复制到剪贴板！", 1);
					return true;
				}
			});
		}
	}

	/**
	 * Static and shared by all instances; getSoapResult writes them on the background thread, and
	 * onPostExecute and onClick read them on the UI thread.
	 */
	private static String retCode;
	private static String ERRORMESSAGE;
	private static HashMap<String, String> dataUser;

	/**
	 * 请求会员详情，结果写入 retCode、ERRORMESSAGE 和 dataUser
	 */
	private static HashMap<String, String> getSoapResult(String method,
			String[] keys, String[] values) {
		// This map is returned empty; all results travel through the static fields.
		HashMap<String, String> result = new HashMap<String, String>();
		// Cleared first so that a null response leaves retCode null and the task reports failure.
		retCode = null;
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		if (detail != null) {
			try {
				// The response is expected to hold a first child node with VALUE, ERRORMESSAGE and
				// SUBJECT; a missing or differently typed piece throws and is caught below.
				SoapObject soapChilds = (SoapObject) detail.getProperty(0);
				retCode = soapChilds.getProperty("VALUE").toString();
				ERRORMESSAGE = soapChilds.getProperty("ERRORMESSAGE")
						.toString();
				SoapObject object = (SoapObject) soapChilds.getProperty("SUBJECT");
				// The same map is reused and cleared rather than replaced, so earlier entries do
				// not carry over into a new response.
				if (dataUser != null) {
					dataUser.clear();
				} else {
					dataUser = new HashMap<String, String>();
				}

				// Each SUBJECT property is copied under its own name, the keys that
				// showClassDetail and onClick look up.
				dataUser.put("SUB_GUID",
						object.getPropertyAsString("SUB_GUID"));
				dataUser.put("SUB_UNIQUEID",
						object.getPropertyAsString("SUB_UNIQUEID"));
				dataUser.put("SUB_SEARCHID",
						object.getPropertyAsString("SUB_SEARCHID"));
				dataUser.put("SUB_TYPE",
						object.getPropertyAsString("SUB_TYPE"));
				dataUser.put("SUB_NAME",
						object.getPropertyAsString("SUB_NAME"));
				dataUser.put("SUB_MOBILE",
						object.getPropertyAsString("SUB_MOBILE"));
				dataUser.put("SUB_SEX",
						object.getPropertyAsString("SUB_SEX"));
				dataUser.put("SUB_PASSPORT",
						object.getPropertyAsString("SUB_PASSPORT"));
				dataUser.put("SUB_PASSPORTNUM",
						object.getPropertyAsString("SUB_PASSPORTNUM"));
				dataUser.put("SUB_BIRTHDAY",
						object.getPropertyAsString("SUB_BIRTHDAY"));
				dataUser.put("SUB_QQ",
						object.getPropertyAsString("SUB_QQ"));
				dataUser.put("SUB_EMAIL",
						object.getPropertyAsString("SUB_EMAIL"));
				dataUser.put("SUB_BELONGTO_MC",
						object.getPropertyAsString("SUB_BELONGTO_MC"));
				dataUser.put("SUB_BELONGTO_NAME_MC",
						object.getPropertyAsString("SUB_BELONGTO_NAME_MC"));
				dataUser.put("SUB_BELONG_START_MC",
						object.getPropertyAsString("SUB_BELONG_START_MC"));
				dataUser.put("SUB_BELONG_END_MC",
						object.getPropertyAsString("SUB_BELONG_END_MC"));
				dataUser.put("SUB_BELONGTO_PT",
						object.getPropertyAsString("SUB_BELONGTO_PT"));
				dataUser.put("SUB_BELONGTO_NAME_PT",
						object.getPropertyAsString("SUB_BELONGTO_NAME_PT"));
				dataUser.put("SUB_BELONG_START_PT",
						object.getPropertyAsString("SUB_BELONG_START_PT"));
				dataUser.put("SUB_BELONG_END_PT",
						object.getPropertyAsString("SUB_BELONG_END_PT"));
				dataUser.put("SUB_SOURCE",
						object.getPropertyAsString("SUB_SOURCE"));
				dataUser.put("SUB_COMMENT",
						object.getPropertyAsString("SUB_COMMENT"));
				dataUser.put("SUB_PHOTOURL",
						object.getPropertyAsString("SUB_PHOTOURL"));
				dataUser.put("SUB_MEMBERNAME",
						object.getPropertyAsString("SUB_MEMBERNAME"));
				dataUser.put("SUB_MEMBERID",
						object.getPropertyAsString("SUB_MEMBERID"));

			} catch (Exception e) {
				// Any parsing error turns into a failed result by clearing retCode.
				retCode = null;
				e.printStackTrace();
			}
		}
		return result;

	}

	/**
	 * Returns -1 for text that is not an integer, e.g. "1" gives 1, while "abc" and null give -1;
	 * callers treat -1 as an unknown code.
	 */
	private static int parseCode(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	protected void onDestroy() {
		// Only delegates to the superclass; nothing is released here.
		super.onDestroy();
	}
}
