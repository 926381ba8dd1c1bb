/*
 * Shows one group or private class and lets the member book it, cancel it, sign in, rate it, open
 * its video, view its fitness record and, after booking, share to WeChat Moments. onResume clears
 * the static detail map and starts one of three AsyncTasks, chosen by course type and by whether a
 * member GUID came in the Intent. Each task's doInBackground calls a SOAP parser that fills the
 * static mDatas map of scalar fields and the static mDataLists map of nested lists, and
 * onPostExecute calls showClassDetails to render them. Booking and cancel tasks turn server VALUE
 * codes into messages. A successful booking opens a share dialog, and dismissing that dialog
 * finishes the activity.
 */
package com.melrafen.mine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.mine.friends.MineSNSFriendAccount;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.ImageThreadPool;
import com.melrafen.utils.SharedPreferenceUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.ksoap2.serialization.SoapObject;

/**
 * Handles its own clicks in onClick by switching on view id; onItemClick maps a grid position to
 * an entry of the MEMBERS list.
 */
public class MineCourseDetailActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener
{

	private ImageView mImgType, mImgStepOne, mImgStepTwo, mImgStepThree, mImgVideo;

	private Button mBtnMark, mBtnCancelCourse, mBtnSignCourse;

	private TextView mTvAvailableNUm, mTvOrderedNum, mTvTime, mTvCourseName, mTvOrderedStatus,
			mTvSignedStatus, mTvRecomment, mTvProgressStatus, mTvOrederedTime, mTvSignedTime,
			mTvRecommentTime, mTvFinishTime, mTvCourseClub, mTvCoursePlace, mTvCourseCoach,
			mTvCourseIntro;

	private TextView mTvOrder, mTvSign, mTvCharge, mTvCancel;

	private GridViewMember mMemberGrid;

	private ViewPager mViewPager;

	// 课程详细的数据
	private static HashMap<String, ArrayList<HashMap<String, String>>> mDataLists = new HashMap<String, ArrayList<HashMap<String, String>>>();
	// 课程详细信息
	private static HashMap<String, String> mDatas = new HashMap<String, String>();
	// 一起上课的会员
	private static ArrayList<HashMap<String, String>> mMemberLists;

	// 可用于结算的课程卡
	private ArrayList<HashMap<String, String>> mCardDatas;

	private Intent mIntent;

	private RelativeLayout mLayoutGroup, mLayoutCoach, mLayoutVideo;

	/**
	 * Ids used by later requests. mClassGuid and mMemberGuid come from the Intent, and
	 * showClassDetails copies mClubGuId and mTrainerGuid out of mDatas. mCardGuid is the card the
	 * member picks, mPrizeKey is set by a booking task and later sent by the share step, and
	 * mOrderResult keeps the VALUE code of the last private booking.
	 */
	private String mClassGuid, mMemberGuid, mCardGuid, mTrainerGuid, mClubGuId, mCourseType,
			mPrizeKey, mOrderResult;

	private ScrollView mScrollView;

	private View mMemberLayout, mRecordLayout;;

	/**
	 * Parallel arrays built from mCardDatas and indexed by the same position: mSpinnerObs holds
	 * colon-joined records whose first field is the card GUID, and mSpinnerObsData holds the text
	 * shown in the pick list.
	 */
	private String[] mSpinnerObsData, mSpinnerObs;

	/**
	 * Reply of the last group booking request; onPostExecute reads its VALUE to pick the failure
	 * message.
	 */
	private HashMap<String, String> mGroupOrderData;

	/**
	 * Known media host names. A worker thread started in onCreate appends to this list while
	 * openVideo may read or fill it, so every access is synchronized on the list itself.
	 */
	private ArrayList<String> mUrlArrayList = new ArrayList<String>();

	/**
	 * The share dialog; wechatShare dismisses it after sending, and its dismiss listener finishes
	 * the activity.
	 */
	private Dialog mWxDialog;

	/**
	 * Sent as the sinaSend argument of a private booking; set to 0 just before that request is
	 * made.
	 */
	private int mIsSendWeibo = 1;

	/**
	 * Set in a background task when a request returned nothing and checkIsTokenValid was asked
	 * about it; the next onPostExecute passes it to tokenInvaidToOtherAct.
	 */
	private boolean mIsTokenInvalid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_course_detail);
		changeSkin(findViewById(R.id.title));
		// The class GUID goes into every request. memberGuid is present only when the screen is
		// opened from the coach side, and in onResume it selects the trainer variant of the detail
		// request.
		mClassGuid = getIntent().getStringExtra("classGuid");
		mMemberGuid = getIntent().getStringExtra("memberGuid");
		mCourseType = getIntent().getStringExtra(Constant.COURSE_TYPE);
		// 清空全局数据
		if(mDataLists != null && mDataLists.size() > 0)
			mDataLists.clear();
		findViews();
		// 清空页面
		clearWidgets();
		// Fetches the app config file off the main thread and adds the text of every <domain>
		// element to mUrlArrayList; a line holding <domain>a.example</domain> adds a.example. If
		// the fetch fails, the text searched is the exception message instead. If no element is
		// found the list stays empty and openVideo uses its built-in hosts.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String result = getDataFromWeb(Constant.SERVICE_NS + "/config_app.xml" + "");
				// 正则表达式模式
				Pattern p = Pattern.compile("<domain>(.*)?</domain>");
				Matcher m = p.matcher(result);
				while (m.find())
				{
					synchronized (mUrlArrayList)
					{
						mUrlArrayList.add(m.group(1));
					}
				}
			}
		}).start();
	}

	// 清空页面的显示
	private void clearWidgets()
	{
		// Blanks the fields that showClassDetails fills, so no value from an earlier class shows
		// while the new detail loads.
		mTvAvailableNUm.setText("");
		mTvOrderedNum.setText("");
		mTvCourseName.setText("");
		mTvOrederedTime.setText("");
		mTvSignedTime.setText("");
		mTvRecommentTime.setText("");
		mTvFinishTime.setText("");
		mTvTime.setText("");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(this.getApplicationContext());

		// 获取当前的用户标识和用户Token
		if(AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN))
		{
			// When either value is empty, both are reloaded from shared preferences, with "" as
			// the fallback, before the requests below pass them as arguments.
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication
					.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication
					.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}

		// The detail is cleared and reloaded on every resume, so changes made on the sign, rating or
		// record screens show on return, and nothing of a class viewed before is left.
		mDatas.clear();
		// Group classes use the detail-and-video request. Private classes hide ll_layout. When a
		// member GUID was passed in they use the trainer request, which sends Constant.GUID as the
		// trainerGuid argument; otherwise Constant.GUID is sent as the member.
		if(Constant.COURSE_TYPE_G.equals(mCourseType))
			new GetGroupClassDetailAndVideoAsyncTask().execute(mClassGuid, Constant.GUID,
					Constant.UTOKEN);
		else
		{
			((LinearLayout) findViewById(R.id.ll_layout)).setVisibility(View.GONE);
			// 如果是教练端进入，Constant.GUID为教练标识
			if(mMemberGuid != null && !"".equals(mMemberGuid))
				new TrainerGetPrivateClassDetailAsyncTask().execute(mClassGuid, mMemberGuid,
						Constant.GUID, Constant.UTOKEN);
			else
				new GetPrivateClassDetailAsyncTask().execute(mClassGuid, Constant.GUID,
						Constant.UTOKEN);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Must run before clearWidgets and before any task's onPostExecute, since both use the view
	 * fields assigned here. Taps on a member avatar are handled per row in MemberAdapter.
	 */
	private void findViews()
	{

		mImgType = (ImageView) findViewById(R.id.img_type);

		mTvAvailableNUm = (TextView) findViewById(R.id.tv_eding);
		mTvOrderedNum = (TextView) findViewById(R.id.tv_yibao);
		mTvTime = (TextView) findViewById(R.id.tv_time);

		mTvCourseName = (TextView) findViewById(R.id.tv_type_2);

		mTvOrderedStatus = (TextView) findViewById(R.id.tv_status_yuyue);
		mTvSignedStatus = (TextView) findViewById(R.id.tv_status_qiandao);
		mTvRecomment = (TextView) findViewById(R.id.tv_status_pingjia);
		mTvProgressStatus = (TextView) findViewById(R.id.tv_status_wancheng);

		mImgStepOne = (ImageView) findViewById(R.id.img_step1);
		mImgStepTwo = (ImageView) findViewById(R.id.img_step2);
		mImgStepThree = (ImageView) findViewById(R.id.img_step3);

		mTvOrederedTime = (TextView) findViewById(R.id.tv_status_yuyue_time);
		mTvSignedTime = (TextView) findViewById(R.id.tv_status_qiandao_time);
		mTvRecommentTime = (TextView) findViewById(R.id.tv_status_pingjia_time);
		mTvFinishTime = (TextView) findViewById(R.id.tv_status_wancheng_time);

		mTvCourseClub = (TextView) findViewById(R.id.tv_couse_club);
		mTvCoursePlace = (TextView) findViewById(R.id.tv_couse_place);
		mTvCourseCoach = (TextView) findViewById(R.id.tv_couse_coach);
		mTvCourseIntro = (TextView) findViewById(R.id.tv_couse_coach1);

		mBtnMark = (Button) findViewById(R.id.btn_mark);
		mMemberGrid = (GridViewMember) findViewById(R.id.grid_member);
		mMemberLayout = (View) findViewById(R.id.layout_members);
		mLayoutGroup = (RelativeLayout) findViewById(R.id.layout_group);
		mLayoutCoach = (RelativeLayout) findViewById(R.id.layout_coach);
		mBtnCancelCourse = (Button) findViewById(R.id.btnCancelCourse);
		mBtnSignCourse = (Button) findViewById(R.id.btn_sign_course);

		mLayoutVideo = (RelativeLayout) findViewById(R.id.layout_video);
		mImgVideo = (ImageView) findViewById(R.id.img_video);

		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);

		mTvOrder = (TextView) findViewById(R.id.bean_yuyue);
		mTvSign = (TextView) findViewById(R.id.bean_qiandao);
		mTvCharge = (TextView) findViewById(R.id.bean_shoufei);
		mTvCancel = (TextView) findViewById(R.id.bean_quxiao);

		mRecordLayout = (View) findViewById(R.id.layout_record);

		mBtnMark.setOnClickListener(this);
		mImgVideo.setOnClickListener(this);
		mBtnCancelCourse.setOnClickListener(this);
		mTvRecomment.setOnClickListener(this);
		mRecordLayout.setOnClickListener(this);
		mBtnSignCourse.setOnClickListener(this);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.layout_club).setOnClickListener(this);
		findViewById(R.id.layout_card).setOnClickListener(this);
	}

	// 显示课程详情
	private void showClassDetails()
	{
		// Renders mDatas and mDataLists after a detail task succeeds. The group branch takes coach
		// names from the TRAINERS list and shows place, intro, the video entry and the bean
		// refund. The private branch takes the trainer name from mDatas and shows a fixed place
		// text.
		String pText = "";
		// 如果是团体课
		if(Constant.COURSE_TYPE_G.equals(mCourseType))
		{
			mLayoutGroup.setVisibility(View.VISIBLE);
			mLayoutCoach.setBackgroundResource(R.drawable.all_sudoku_center_bg_selector);
			mImgType.setBackgroundResource(R.drawable.icon_nav_lessons_group_l);
			ArrayList<HashMap<String, String>> data = mDataLists.get("TRAINERS");
			String coach = "";
			if (data != null)
			{
				for (int i = 0; i < data.size(); i++)
				{
					// Names are joined as "A | B | ", and cutting the last two characters below
					// leaves "A | B ", whose trailing space trim drops.
					coach += data.get(i).get("NAME") + " | ";
				}
				if (coach.length() > 0)
				{
					coach = coach.substring(0, (coach.length() - 2));
				}
				if(AndroidTools.checkIfNULL(coach))
				{
					coach = "暂无";
					mTvCourseCoach.setText(coach);
				}
				else
				{
					coach = coach.trim();
					mTvCourseCoach.setText(coach);
				}
			}
			else
				mTvCourseCoach.setText("暂无");
			mTvCoursePlace.setText(mDatas.get("PLACE_NAME"));
			mClubGuId = mDatas.get("CLUB_ID");
			pText = AndroidTools.checkIfNULL(mDatas.get("DETAIL")) ? "暂无" : mDatas.get("DETAIL");
			mTvCourseIntro.setText(pText);
			// An empty VIDEO_URL hides the video row; any other value shows it, and openVideo
			// opens that URL.
			boolean video = AndroidTools.checkIfNULL(mDatas.get("VIDEO_URL"));
			mLayoutVideo.setVisibility(video ? View.GONE : View.VISIBLE);
			// Both values are joined in as strings, so a missing key prints as null inside the
			// text.
			pText = "距开课时间大于" + mDatas.get("CANCELLIMIT") + "分钟可取消预约" + "并返还"
					+ mDatas.get("BEAN_CANCELORDER") + "颗健身豆";
			mTvCancel.setText(pText);
		}
		else
		{
			mLayoutGroup.setVisibility(View.GONE);
			mImgType.setBackgroundResource(R.drawable.icon_nav_lessons_pt_l);
			mTvCourseCoach.setText(mDatas.get("TRAINER_NAME"));
			mTvCoursePlace.setText("由私人教练安排场地");
			mTrainerGuid = mDatas.get("TRAINER_GUID");
			pText = "距开课时间大于" + mDatas.get("CANCELLIMIT") + "分钟可取消预约";
			mTvCancel.setText(pText);
		}
		// LIMIT_NUM and ORDERED_NUM must be integer strings, since parseInt throws on null or
		// other text. With 20 and 5 the two lines read 剩余可预约：15人 and 已预约：5人.
		int available = Integer.parseInt(mDatas.get("LIMIT_NUM"));
		int ordered = Integer.parseInt(mDatas.get("ORDERED_NUM"));
		mTvCourseName.setText(mDatas.get("NAME"));
		mTvAvailableNUm.setText("剩余可预约：" + (available - ordered) + "人");
		mTvOrderedNum.setText("已预约：" + ordered + "人");
		String startTime = mDatas.get("START_TIME");
		String endTime = mDatas.get("END_TIME");
		// END_TIME is split on whitespace and only its second token, the part after the first
		// space, is appended. A start of "<day> 18:00" and an end of "<day> 19:00" therefore
		// display as "<day> 18:00-19:00". END_TIME must contain a space, or index 1 does not
		// exist.
		mTvTime.setText(startTime + "-" + endTime.split("\\s+")[1]);
		mTvCourseClub.setText(mDatas.get("CLUB_NAME"));
		mTvOrder.setText(mDatas.get("BEAN_ORDER"));
		mTvSign.setText("+" + mDatas.get("BEAN_SIGN"));
		mTvCharge.setText(mDatas.get("PRICE"));

		// 根据不同的状态设置不同的样式
		String orderState = mDatas.get("ORDER_STATE");
		String signState = mDatas.get("SIGN_STATE");
		String scoreState = mDatas.get("SCORE_STATE");
		// Only the string "1" counts as set; null, "0" or any other text counts as not booked, not
		// signed or not scored.
		boolean isOrder = "1".equals(orderState);
		boolean isSign = "1".equals(signState);
		boolean isScore = "1".equals(scoreState);
		// 如果没有预约
		if(!isOrder)
		{
			// Without a booking, the record link and sign button are hidden and the main button
			// books instead of cancelling. orderOrCancelCourse reads ORDER_STATE again to choose
			// the action.
			mRecordLayout.setVisibility(View.GONE);
			mTvOrderedStatus.setText("未预约");
			mTvOrderedStatus.setBackgroundResource(R.drawable.bg_icon_notify_todo);
			mTvOrederedTime.setText("");
			mImgStepOne.setBackgroundResource(R.drawable.icon_notify_arrow_waiting);
			// 设置按键是否可见
			mBtnMark.setVisibility(View.GONE);
			// 设置是否可以点击
			mTvRecomment.setClickable(false);
			mBtnCancelCourse.setText("预约");
			mBtnSignCourse.setVisibility(View.GONE);
		}
		else
		{
			mRecordLayout.setVisibility(View.VISIBLE);
			mTvOrderedStatus.setText("已预约");
			mTvOrderedStatus.setBackgroundResource(R.drawable.bg_icon_notify_already);
			String ORDER_TIME = mDatas.get("ORDER_TIME");
			if(!AndroidTools.checkIfNULL(ORDER_TIME))
			{
				// The timestamp is split on whitespace and shown as the date part above the time
				// part; it needs at least one space or time[1] does not exist.
				String[] time = ORDER_TIME.split("\\s+");
				mTvOrederedTime.setText(time[0] + "\n" + time[1]);
			}
			else
			{
				mTvOrederedTime.setText("");
			}
			mImgStepOne.setBackgroundResource(R.drawable.icon_notify_arrow);
			// 设置是否可以点击
			mTvRecomment.setClickable(true);
			mBtnCancelCourse.setText("取消预约");
			mBtnSignCourse.setVisibility(View.VISIBLE);
		}

		// 如果没有签到
		if(!isSign)
		{
			mTvSignedStatus.setText("未签到");
			mTvSignedStatus.setBackgroundResource(R.drawable.bg_icon_notify_todo);
			mTvSignedTime.setText("");
			mImgStepTwo.setBackgroundResource(R.drawable.icon_notify_arrow_waiting);
			// The sign button's text and clickability follow SIGN_STATE, so a signed class cannot
			// reopen the QR sign screen from here.
			mBtnSignCourse.setText("未签到");
			mBtnSignCourse.setClickable(true);
		}
		else
		{
			mTvSignedStatus.setText("已签到");
			mTvSignedStatus.setBackgroundResource(R.drawable.bg_icon_notify_already);
			String signTime = mDatas.get("SIGN_TIME");
			if(!AndroidTools.checkIfNULL(signTime))
			{
				// Same two-line layout as the booking time.
				String[] time = mDatas.get("SIGN_TIME").split("\\s+");
				mTvSignedTime.setText(time[0] + "\n" + time[1]);
			}
			else
			{
				mTvSignedTime.setText("");
			}
			mImgStepTwo.setBackgroundResource(R.drawable.icon_notify_arrow);
			mBtnSignCourse.setText("已签到");
			mBtnSignCourse.setClickable(false);
		}
		// 如果没有评分
		if(!isScore)
		{
			// This block runs after the booking block and overrides the clickability set there: an
			// unscored class leaves the rating text clickable even when it is not booked.
			mTvRecomment.setText("未评分");
			mTvRecomment.setClickable(true);
			mTvRecomment.setBackgroundResource(R.drawable.bg_icon_notify_todo);
			mTvRecommentTime.setText("");
			mTvFinishTime.setText("");
			mImgStepThree.setBackgroundResource(R.drawable.icon_notify_arrow_waiting);
			mTvProgressStatus.setBackgroundResource(R.drawable.icon_notify_ok_waiting);
		}
		else
		{
			mTvRecomment.setText("已评分");
			mTvRecomment.setClickable(false);
			mTvRecomment.setBackgroundResource(R.drawable.bg_icon_notify_already);
			String scoreTime = mDatas.get("SCORE_TIME");
			if(!AndroidTools.checkIfNULL(scoreTime))
			{
				String[] time = scoreTime.split("\\s+");
				mTvRecommentTime.setText(time[0] + "\n" + time[1]);
			}
			else
			{
				mTvRecommentTime.setText("");
			}
			mImgStepThree.setBackgroundResource(R.drawable.icon_notify_arrow);
			mTvProgressStatus.setBackgroundResource(R.drawable.icon_notify_ok);
			mTvFinishTime.setText("");
		}
		// 如果已预约，但没有评分则显示评分按键
		if(isOrder && !isScore)
			mBtnMark.setVisibility(View.VISIBLE);
		else
			mBtnMark.setVisibility(View.GONE);

		// New adapters are set on each render, so photos and members from the latest reply are
		// shown. The pager is built whenever mDataLists has any key, even if PHOTOS is null, and
		// MyAdapter then shows one banner page. The members row is shown only when MEMBERS has
		// entries.
		if(mDataLists != null && mDataLists.size() > 0)
		{
			mViewPager.setAdapter(new MyAdapter());
			mViewPager.setCurrentItem(0);
			mMemberLists = mDataLists.get("MEMBERS");
			if(mMemberLists != null && mMemberLists.size() > 0)
			{
				mMemberLayout.setVisibility(View.VISIBLE);
				MemberAdapter adapter = new MemberAdapter();
				mMemberGrid.setAdapter(adapter);
			}
			else
				mMemberLayout.setVisibility(View.GONE);
		}
		// Scrolls back to the top after every render, because onResume reloads the page on each
		// return.
		mScrollView.smoothScrollTo(0, 0);
	}

	/**
	 * 判断url是否包含在url队列中
	 * 
	 * @param url——检测的url
	 * @param urlArrayList——比较的url数组
	 * @return
	 */
	private boolean isSystemUrlExist(String url, ArrayList<String> urlArrayList)
	{
		// Substring test against each known host, stopping at the first hit. A URL containing
		// host-a, checked against a list holding host-a, gives true; an empty list gives false.
		boolean result = false;
		for (int i = 0; i < urlArrayList.size(); i++)
		{
			if(url.contains(urlArrayList.get(i)))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Reads the whole body and decodes it as UTF-8. On any failure the exception message, or ""
	 * when it has none, is returned in place of the body, so callers cannot tell the two apart.
	 */
	private String getDataFromWeb(String path)
	{
		URL myURL;
		String myString = "";
		URLConnection ucon = null;
		InputStream is = null;
		try
		{
			myURL = new URL(path);
			ucon = myURL.openConnection();
			is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// Bytes are read one at a time through the buffered stream into a buffer that starts
			// at 50 bytes and grows as needed. They are decoded as UTF-8 only at the end, so
			// multi-byte characters are never split.
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while ((current = bis.read()) != -1)
			{
				baf.append((byte) current);
			}
			myString = EncodingUtils.getString(baf.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			myString = e.getMessage() != null ? e.getMessage() : "";
		}
		finally
		{
			// Runs on success and on failure: the stream is closed and, for HTTP connections, the
			// connection is released.
			CommonUtil.closeQuietly(is);
			if(ucon instanceof HttpURLConnection)
				((HttpURLConnection) ucon).disconnect();
		}
		// The body or error text is also written to standard output.
		System.out.println(myString);

		return myString;
	}

	/**
	 * Parses the private-class detail reply. The reply's first child holds one or more rows. From
	 * each row the scalar fields are read by name into mDatas, and each name in properties2
	 * becomes a list in mDataLists. A null reply leaves both maps unchanged, and a parsing
	 * exception is printed and ends the step it happened in.
	 */
	private void getPrivateClassSoapResultDif(String method, String[] keys, String[] values,
			String[] properties1, String[] properties2, ArrayList<String[]> secProperties)
	{
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		if(detail == null)
			return;
		try
		{
			SoapObject soapChilds1 = (SoapObject) detail.getProperty(0);
			SoapObject sopSoapObject = null;
			for (int k = 0; k < soapChilds1.getPropertyCount(); k++)
			{
				sopSoapObject = (SoapObject) soapChilds1.getProperty(k);
				// Reads as many scalar names as the row has children beyond the list children; a
				// row with 21 children and 2 list names reads properties1[0] to properties1[18].
				// Values are looked up by name, so their order in the row does not matter.
				for (int n = 0; n < sopSoapObject.getPropertyCount() - properties2.length; n++)
				{
					String property = properties1[n];
					mDatas.put(property, sopSoapObject.getProperty(property).toString());
				}
			}

			try
			{
				for (int k = 0; k < soapChilds1.getPropertyCount(); k++)
				{
					for (int n = 0; n < properties2.length; n++)
					{
						SoapObject sopSoapObjectDetail2 = (SoapObject) soapChilds1.getProperty(k);

						ArrayList<HashMap<String, String>> data2 = null;
						// The server sends the text NULL for an absent list. The key is then still
						// stored in mDataLists, with a null value, which showClassDetails and
						// MyAdapter check for.
						if(!"NULL".equals(sopSoapObject.getProperty(properties2[n]).toString())
								&& sopSoapObject.getProperty(properties2[n]).toString() != null)
						{
							data2 = new ArrayList<HashMap<String, String>>();

							SoapObject sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2
									.getProperty(properties2[n]);

							String[] propers = secProperties.get(n);
							for (int i = 0; i < sopSoapObjectDetail3.getPropertyCount(); i++)
							{
								HashMap<String, String> data3 = null;
								// Index 0 is a list of objects whose fields named in
								// secProperties.get(0) are copied (MEMBERS in
								// GetPrivateClassDetailAsyncTask). Index 1 is a list of plain
								// values, each stored under the single name in
								// secProperties.get(1) (PHOTOS).
								if(n == 0)
								{
									SoapObject sopSoapObjectDetail4 = (SoapObject) sopSoapObjectDetail3
											.getProperty(i);
									data3 = new HashMap<String, String>();
									for (int a = 0; a < propers.length; a++)
									{
										data3.put(propers[a], sopSoapObjectDetail4.getProperty(
												propers[a]).toString());
									}
								}
								else if(n == 1)
								{
									data3 = new HashMap<String, String>();
									data3.put(propers[0], sopSoapObjectDetail3.getProperty(i)
											.toString());
								}
								data2.add(data3);
							}
						}
						// Each list name is written once per row, so when the reply has several
						// rows the list from the last row is the one kept.
						mDataLists.put(properties2[n], data2);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Parses the trainer-side private detail reply. Unlike the other parsers, scalar values are
	 * taken by position: properties1[n] receives the row's n-th child, so properties1 must follow
	 * the reply's order with list children last. Each list in properties2 collects its items
	 * across all rows, and every item is an object whose properties3 fields are copied. Each list
	 * is parsed in its own try, so a failure in one still leaves the others stored.
	 */
	public static void getSoapResultDif(String method, String[] keys, String[] values,
			String[] properties1, String[] properties2, String[] properties3)
	{

		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		if(detail == null)
			return;
		try
		{
			SoapObject soapChilds1 = (SoapObject) detail.getProperty(0);

			for (int k = 0; k < soapChilds1.getPropertyCount(); k++)
			{
				SoapObject sopSoapObject = (SoapObject) soapChilds1.getProperty(k);
				for (int n = 0; n < sopSoapObject.getPropertyCount() - properties2.length; n++)
				{
					String property = properties1[n];
					mDatas.put(property, sopSoapObject.getProperty(n).toString());
				}
			}

			for (int n = 0; n < properties2.length; n++)
			{
				try
				{
					ArrayList<HashMap<String, String>> data2 = new ArrayList<HashMap<String, String>>();
					for (int k = 0; k < soapChilds1.getPropertyCount(); k++)
					{

						SoapObject sopSoapObjectDetail2 = (SoapObject) soapChilds1.getProperty(k);

						SoapObject sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2
								.getProperty(properties2[n]);

						for (int i = 0; i < sopSoapObjectDetail3.getPropertyCount(); i++)
						{
							SoapObject sopSoapObjectDetail4 = (SoapObject) sopSoapObjectDetail3
									.getProperty(i);
							HashMap<String, String> data3 = new HashMap<String, String>();
							for (int a = 0; a < properties3.length; a++)
							{
								data3.put(properties3[a], sopSoapObjectDetail4.getProperty(
										properties3[a]).toString());
							}
							data2.add(data3);
						}
					}
					mDataLists.put(properties2[n], data2);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Parses the group detail reply like getPrivateClassSoapResultDif, with scalar fields read by
	 * name into mDatas, but with three lists. Indexes 0 and 1 are lists of objects (TRAINERS and
	 * MEMBERS in GetGroupClassDetailAndVideoAsyncTask). Index 2 is a list of plain values, each
	 * stored under its single field name (PHOTOS, each item as {PHOTO=value}).
	 */
	public static void getSoapResultDif2(String method, String[] keys, String[] values,
			String[] properties1, String[] properties2, ArrayList<String[]> properties3)
	{

		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		if(detail == null)
			return;
		try
		{
			SoapObject soapChilds1 = (SoapObject) detail.getProperty(0);
			SoapObject sopSoapObject = null;
			for (int k = 0; k < soapChilds1.getPropertyCount(); k++)
			{
				sopSoapObject = (SoapObject) soapChilds1.getProperty(k);
				for (int n = 0; n < sopSoapObject.getPropertyCount() - properties2.length; n++)
				{
					String property = properties1[n];
					mDatas.put(property, sopSoapObject.getProperty(property).toString());
				}
			}

			try
			{
				for (int k = 0; k < soapChilds1.getPropertyCount(); k++)
				{
					for (int n = 0; n < properties2.length; n++)
					{
						SoapObject sopSoapObjectDetail2 = (SoapObject) soapChilds1.getProperty(k);

						ArrayList<HashMap<String, String>> data2 = null;
						if(!"NULL".equals(sopSoapObject.getProperty(properties2[n]).toString())
								&& sopSoapObject.getProperty(properties2[n]).toString() != null)
						{
							data2 = new ArrayList<HashMap<String, String>>();

							SoapObject sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2
									.getProperty(properties2[n]);

							String[] propers = properties3.get(n);
							for (int i = 0; i < sopSoapObjectDetail3.getPropertyCount(); i++)
							{
								HashMap<String, String> data3 = null;

								if( (n == 0) || (n == 1))
								{
									SoapObject sopSoapObjectDetail4 = (SoapObject) sopSoapObjectDetail3
											.getProperty(i);
									data3 = new HashMap<String, String>();
									for (int a = 0; a < propers.length; a++)
									{
										data3.put(propers[a], sopSoapObjectDetail4.getProperty(
												propers[a]).toString());
									}
								}
								else if(n == 2)
								{
									data3 = new HashMap<String, String>();
									data3.put(propers[0], sopSoapObjectDetail3.getProperty(i)
											.toString());
								}
								data2.add(data3);
							}
						}
						// As in the private parser, the list from the last row is the one kept.
						mDataLists.put(properties2[n], data2);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// 返回按键
		case R.id.btn_back:
			finish();
			break;

		// The rating button and the rating status text both open the rating screen;
		// showClassDetails decides when each of them can be reached.
		case R.id.btn_mark:
		case R.id.tv_status_pingjia:
			mIntent = new Intent(MineCourseDetailActivity.this, MineCourseRankActivity.class);
			mIntent.putExtra("classGuid", mClassGuid);
			mIntent.putExtra("course_type", mCourseType);
			startActivity(mIntent);
			break;

		// 视频按键
		case R.id.img_video:
			// 打开视频
			openVideo();
			break;

		// 取消或者预约按键
		case R.id.btnCancelCourse:
			orderOrCancelCourse();
			break;

		// 场馆
		case R.id.layout_club:
			// CLUB_ID is read again from mDatas because showClassDetails sets mClubGuId only for
			// group classes.
			mClubGuId = mDatas.get("CLUB_ID");
			mIntent = new Intent(MineCourseDetailActivity.this, ClubDetailActivity.class);
			mIntent.putExtra("clubGuId", mClubGuId);
			startActivity(mIntent);
			break;

		// 课程卡
		case R.id.layout_card:
			mIntent = new Intent(MineCourseDetailActivity.this, CourseCardDetailActivity.class);
			// Only the private member detail task requests CARD_GUID, so for the other kinds this
			// extra is null.
			mIntent.putExtra("cardGuid", mDatas.get("CARD_GUID"));
			startActivity(mIntent);
			break;

		// 签到
		case R.id.btn_sign_course:
			mIntent = new Intent(MineCourseDetailActivity.this, SignQRCodeActivty.class);
			mIntent.putExtra("isGroupClass", Constant.COURSE_TYPE_G.equals(mCourseType));
			mIntent.putExtra("classGuid", mClassGuid);
			startActivity(mIntent);
			break;

		// 健身记录
		case R.id.layout_record:
			// The record screen takes the course kind as text, "0" for group and "1" for private,
			// and is opened with editing enabled.
			String s = Constant.COURSE_TYPE_G.equals(mCourseType) ? "0" : "1";
			mIntent = new Intent(MineCourseDetailActivity.this, FitnessRecordActivity.class);
			mIntent.putExtra("record_order_guid", mDatas.get("ORDER_GUID"));
			mIntent.putExtra("record_course_type", s);
			mIntent.putExtra("record_edit_enable", true);
			startActivity(mIntent);
			break;

		default:

			break;
		}
	}

	/**
	 * 打开视频的方法
	 */
	private void openVideo()
	{
		// Does nothing when VIDEO_URL is empty. A URL on a known media host is opened with type
		// video/mp4 so a video player handles it; any other URL is opened by data alone, and the
		// system picks the app.
		String videoStr = mDatas.get("VIDEO_URL");
		if(!AndroidTools.checkIfNULL(videoStr))
		{
			boolean isKnown;
			synchronized (mUrlArrayList)
			{
				// If the config thread has added nothing yet, or found nothing, the built-in hosts
				// are used and stay in the list, so any hosts that thread adds later come after
				// them.
				if(mUrlArrayList == null || mUrlArrayList.size() == 0)
				{
					mUrlArrayList.add("video.fitness-media.example");
					mUrlArrayList.add("media.fitness-media.example");
					mUrlArrayList.add("audio.fitness-media.example");
					mUrlArrayList.add("bcs.duapp.com");
					mUrlArrayList.add("imagetest.blob.core.chinacloudapi.cn");
				}
				isKnown = isSystemUrlExist(videoStr, mUrlArrayList);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if(isKnown)
			{
				intent.setDataAndType(Uri.parse(videoStr), "video/mp4");
			}
			else
			{
				intent.setData(Uri.parse(videoStr));
			}
			startActivity(intent);
		}
	}

	// 判断是取消还是预约
	private void orderOrCancelCourse()
	{
		// Reads ORDER_STATE again instead of the button text, so the action matches the last
		// loaded detail. Booking a group class sends "1" as sinaSend; booking a private class
		// first asks for a pay card. Cancelling waits for confirmation in the dialog.
		boolean isOrder = "1".equals(mDatas.get("ORDER_STATE"));
		// 没有预约
		if(!isOrder)
		{
			if(Constant.COURSE_TYPE_G.equals(mCourseType))
				new OrderGroupClassAsyncTask().execute(mClubGuId, mClassGuid, "1", Constant.GUID,
						Constant.UTOKEN);
			else
				new GetPayCardsByClubAsyncTask().execute(mClassGuid, mTrainerGuid, Constant.GUID,
						Constant.UTOKEN);
		}
		else
		{
			String msg = "您确定要取消课程吗？";
			DialogUtils.showCommonDialog(MineCourseDetailActivity.this, "", msg, "", "算了",
					new DialogUtils.CommonDialogListener()
					{
						@Override
						public void onConfirm()
						{
							if(Constant.COURSE_TYPE_G.equals(mCourseType))
								new CancelGroupClassOrderAsyncTask().execute(mClassGuid,
										Constant.GUID, Constant.UTOKEN);
							else
								new CancelPrivateClassOrderAsyncTask().execute(mClassGuid,
										Constant.GUID, Constant.UTOKEN);
						}

						@Override
						public void onCancel()
						{
						}
					});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The position indexes the MEMBERS list in mDataLists, the same list MemberAdapter shows.
		mIntent = new Intent(MineCourseDetailActivity.this, MineMemberAccountActivity.class);
		mIntent.putExtra("memberGuid", mDataLists.get("MEMBERS").get(position).get("GUID"));
		startActivity(mIntent);
	}

	/**
	 * Shown after a successful booking. Tapping the image requests share content. Dismissing the
	 * dialog, by a touch outside or by wechatShare after sending, finishes the activity.
	 */
	private void showWeixinDialog()
	{

		mWxDialog = new Dialog(MineCourseDetailActivity.this, R.style.edit_AlertDialog_style);

		View view = LayoutInflater.from(MineCourseDetailActivity.this).inflate(
				R.layout.mine_dialog_order_weixin, null);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		mWxDialog.setContentView(view, lp);

		mWxDialog.setCanceledOnTouchOutside(true);

		ImageView img_weixin = (ImageView) view.findViewById(R.id.img_weixin);

		mWxDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{

			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Only the debug message depends on the flag; the activity finishes on every
				// dismissal.
				if(Constant.isDebug)
					CroutonUtil.showCrouton(MineCourseDetailActivity.this, "关闭页面", 1);
				finish();
			}
		});

		img_weixin.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Each tap starts a new share request; the dialog stays open until wechatShare
				// dismisses it or the user touches outside.
				new GetWeixinContentAysnTask().execute(mClassGuid, Constant.GUID, Constant.UTOKEN);
			}
		});

		mWxDialog.show();
	}

	private void wechatShare(String shareUrl, String title, String content, Bitmap bitmap)
	{

		// Runs on the worker thread started by GetWeixinContentAysnTask. Each check shows a
		// message and returns, except in debug mode, where sending continues. After the checks,
		// the prize request starts with mPrizeKey from the booking reply, the web page message is
		// built and sent to the timeline scene, and the dialog is dismissed, which finishes the
		// activity.
		IWXAPI api = WXAPIFactory.createWXAPI(this, Constant.WX_APP_ID, true);
		if(!api.isWXAppInstalled())
		{
			CroutonUtil.showCrouton(MineCourseDetailActivity.this, "没有安装微信，无法分享，请安装微信!",
					3);
			if(!Constant.isDebug)
				return;
		}
		// 判断当前版本是否支持朋友圈
		if(api.getWXAppSupportAPI() < 0x21020001)
		{
			CroutonUtil.showCrouton(MineCourseDetailActivity.this, "微信版本过低，无法分享，请升级您的微信!",
					3);
			if(!Constant.isDebug)
				return;
		}
		// 注册应用
		boolean result = api.registerApp(Constant.WX_APP_ID);
		if(!result)
		{
			CroutonUtil.showCrouton(MineCourseDetailActivity.this, "注册到微信失败，请稍后重试!",
					3);
			if(!Constant.isDebug)
				return;
		}
		// 分享抽奖操作
		new AddPrizeKeyAysnTask().execute(mClassGuid, mPrizeKey, Constant.GUID, Constant.UTOKEN);

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = content;

		// A failed thumbnail download leaves the bitmap null, so the app icon is used instead.
		if(bitmap == null)
		{
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
		}
		msg.thumbData = CommonUtil.bitmapToBytes(bitmap);

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;// 发送给朋友圈
		// 调用api接口发送数据到微信
		api.sendReq(req);
		if(mWxDialog != null && mWxDialog.isShowing())
		{
			mWxDialog.dismiss();
		}
	}

	private String buildTransaction(final String type)
	{
		// Appends the current time in milliseconds to the type, giving "webpage" followed by the
		// millis, so shares made at different milliseconds get different ids; a null type gives
		// the millis alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}

	/**
	 * Downloads an image and blocks while doing so, so it runs off the main thread. Returns null
	 * when the URL is malformed, the connection fails or the bytes do not decode. In the malformed
	 * case myFileUrl stays null, and the exception that follows is caught by the second try.
	 */
	public Bitmap returnBitMap(String url)
	{

		URL myFileUrl = null;
		Bitmap bitmap = null;

		try
		{
			myFileUrl = new URL(url);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}

		HttpURLConnection conn = null;
		InputStream is = null;
		try
		{
			conn = (HttpURLConnection) myFileUrl.openConnection();

			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			CommonUtil.closeQuietly(is);
			if(conn != null)
				conn.disconnect();
		}

		return bitmap;

	}

	/**
	 * Variant used for share content. Scalar fields go into a new map that is returned instead of
	 * mDatas, while the lists still go into the static mDataLists, each item an object with the
	 * properties3 fields. A null reply returns an empty map, which the caller treats as failure.
	 * Called with TRAINERS, this replaces the TRAINERS entry that showClassDetails reads.
	 */
	public static HashMap<String, String> getSoapResultDif2(String method, String[] keys,
			String[] values, String[] properties1, String[] properties2, String[] properties3)
	{
		HashMap<String, String> datas = new HashMap<String, String>();
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		if(detail == null)
			return datas;
		try
		{
			SoapObject soapChilds1 = (SoapObject) detail.getProperty(0);

			for (int k = 0; k < soapChilds1.getPropertyCount(); k++)
			{
				SoapObject sopSoapObject = (SoapObject) soapChilds1.getProperty(k);
				for (int n = 0; n < sopSoapObject.getPropertyCount() - properties2.length; n++)
				{
					String property = properties1[n];
					datas.put(property, sopSoapObject.getProperty(property).toString());
				}
			}

			for (int n = 0; n < properties2.length; n++)
			{
				ArrayList<HashMap<String, String>> data2 = new ArrayList<HashMap<String, String>>();
				for (int k = 0; k < soapChilds1.getPropertyCount(); k++)
				{

					SoapObject sopSoapObjectDetail2 = (SoapObject) soapChilds1.getProperty(k);

					SoapObject sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2
							.getProperty(properties2[n]);

					for (int i = 0; i < sopSoapObjectDetail3.getPropertyCount(); i++)
					{
						SoapObject sopSoapObjectDetail4 = (SoapObject) sopSoapObjectDetail3
								.getProperty(i);
						HashMap<String, String> data3 = new HashMap<String, String>();
						for (int a = 0; a < properties3.length; a++)
						{
							data3.put(properties3[a], sopSoapObjectDetail4
									.getProperty(properties3[a]).toString());
						}
						data2.add(data3);
					}
				}
				mDataLists.put(properties2[n], data2);

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return datas;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * 获取可用于结算的课程卡，选择后预约私教课
	 */
	class GetPayCardsByClubAsyncTask extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);

			// result is true only when cards came back, so both arrays are filled before the list
			// dialog opens.
			if(result)
			{

				if(mCardDatas != null && mCardDatas.size() > 0)
				{
					mSpinnerObs = new String[mCardDatas.size()];
					mSpinnerObsData = new String[mCardDatas.size()];

					for (int i = 0; i < mCardDatas.size(); i++)
					{
						// A card with GUID c1, name Gold, 10 classes and 4 bookings left becomes
						// "c1:Gold:10:4" here and "Gold 4/10" in the pick list. On pick, the GUID
						// is recovered as the text before the first colon.
						mSpinnerObs[i] = mCardDatas.get(i).get("GUID")
								+ ":"
								+ mCardDatas.get(i).get("NAME")
								+ ":"
								+ mCardDatas.get(i).get("CLASS_REMAIN_NUM")
								+ ":"
								+ mCardDatas.get(i).get("ORDER_REMAIN_NUM");

						mSpinnerObsData[i] = mCardDatas.get(i).get("NAME")
								+ " "
								+ mCardDatas.get(i).get("ORDER_REMAIN_NUM") + "/"
								+ mCardDatas.get(i).get("CLASS_REMAIN_NUM");
					}
				}
				String title = getResources().getString(R.string.coach_detail11);
				DialogUtils.showDialogList(MineCourseDetailActivity.this, title, mSpinnerObsData,
						null, true, new DialogUtils.DialogItemClickLister()
						{

							@Override
							public void onItemClick(int position)
							{
								// Picking a card books the private class at once with that card.
								mIsSendWeibo = 0;
								mCardGuid = mSpinnerObs[position].split(":")[0];
								new OrderPrivateClassAsyncTask().execute(mTrainerGuid, mClassGuid,
										mCardGuid, "" + mIsSendWeibo, Constant.GUID,
										Constant.UTOKEN);
							}
						});

			}
			else
			{
				if(Constant.isDebug)
					CroutonUtil
							.showCrouton(
									MineCourseDetailActivity.this,
									"未获取到可以用于结算的课程卡数据，可能是没有最近课程卡或连接出现错误，请重试!",
									2);
				// 无课程卡
				CroutonUtil.showCrouton(MineCourseDetailActivity.this, "您没有可用于结算的课程卡!",
						3);
			}
			AndroidTools.cancleProgressDialog(MineCourseDetailActivity.this);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Like every task here, this shows a progress dialog first and closes it in
			// onPostExecute on both outcomes.
			AndroidTools.showProgressDialog(MineCourseDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String[] keys = new String[]
			{ "classGuid", "trainerGuid", "memberGuid", "token" };
			String[] values = new String[]
			{ params[0], params[1], params[2], params[3] };
			String[] properties = new String[]
			{ "GUID", "NAME", "CLASS_REMAIN_NUM", "ORDER_REMAIN_NUM" };
			// Reads a list of cards with the four fields above; no cards and no reply both end as
			// false, which shows the no-card message.
			mCardDatas = AndroidTools.getSoapResultLists("GetPayCardsByClub", keys, values,
					properties, 2);
			return mCardDatas != null  && mCardDatas.size() > 0  ? true
					: false;
		}
	}

	/**
	 * 预约私人课程
	 */
	class OrderPrivateClassAsyncTask extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if(result)
			{
				CroutonUtil.showCrouton(MineCourseDetailActivity.this, "预约成功!", 1);
				showWeixinDialog();
			}
			else
			{
				// Server VALUE codes: 1 class full, 2 booking time passed, 3 already booked, 4 not
				// enough classes or bookings left on the card; any other value gets the generic
				// failure message.
				if("1".equals(mOrderResult))
					CroutonUtil.showCrouton(MineCourseDetailActivity.this, "预约失败，该私教课已约满!",
							2);
				else if("2".equals(mOrderResult))
					CroutonUtil
							.showCrouton(MineCourseDetailActivity.this, "预约失败，已超过预约时间!",
									2);
				else if("3".equals(mOrderResult))
					CroutonUtil.showCrouton(MineCourseDetailActivity.this, "预约失败，已经预约过该私教课!",
							2);
				else if("4".equals(mOrderResult))
					CroutonUtil
							.showCrouton(MineCourseDetailActivity.this, "预约失败，剩余课时或剩余预约数不足!",
									3);
				else
					CroutonUtil
							.showCrouton(MineCourseDetailActivity.this, "预约失败，请稍后重试!",
									2);

			}
			AndroidTools.cancleProgressDialog(MineCourseDetailActivity.this);

		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCourseDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String[] keys = new String[]
			{ "trainerGuid", "classGuid", "cardGuid", "sinaSend", "memberGuid", "token" };
			String[] values = new String[]
			{ params[0], params[1], params[2], params[3], params[4], params[5] };
			String[] properties = new String[]
			{ "VALUE", "PRIZE_KEY", "ORDER_GUID" };
			HashMap<String, String> data = AndroidTools.getSoapResult("OrderPrivateClass", keys,
					values, properties, 1);
			if(data != null && data.size() > 0)
			{
				// PRIZE_KEY is kept for the share step and VALUE for the message in onPostExecute;
				// only "0" counts as success.
				mPrizeKey = data.get("PRIZE_KEY");
				mOrderResult = data.get("VALUE");
				if("0".equals(data.get("VALUE")))
					return true;
				return false;
			}
			return false;

		}
	}

	/**
	 * 添加抽奖信息到数据库
	 */
	class AddPrizeKeyAysnTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... params)
		{
			String[] keys = new String[]
			{ "classGuid", "prizeKey", "memberGuid", "token" };
			String[] values = new String[]
			{ params[0], params[1], params[2], params[3] };
			String[] properties = new String[]
			{ "VALUE" };
			HashMap<String, String> data = AndroidTools.getSoapResult("AddPrizeKey", keys, values,
					properties, 1);
			// Only VALUE "0" counts as accepted.
			if(data != null && "0".equals(data.get("VALUE")))
				return true;
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if(result)
				CroutonUtil.showCrouton(MineCourseDetailActivity.this, "抽奖请求已发送到服务器，请等待抽奖!",
						1);
			else
				CroutonUtil.showCrouton(MineCourseDetailActivity.this, "抽奖请求发送失败，请稍后重试!",
						2);
		}
	}

	/**
	 * 调用服务端微信接口
	 */
	class GetWeixinContentAysnTask extends AsyncTask<String, Void, Boolean>
	{

		private HashMap<String, String> datas;

		@Override
		protected Boolean doInBackground(String... params)
		{
			String[] keys = new String[]
			{ "classGuid", "memberGuid", "token" };
			String[] values = new String[]
			{ params[0], params[1], params[2] };
			String[] properties1 = new String[]
			{ "CLASS_NAME", "CLASS_PLACE", "CLASS_START_TIME", "CLASS_END_TIME", "CLUB_NAME",
					"CLUB_SITE", "CLUB_WEIBO", "SHAREURL", "SHARE_TITLE", "SHARE_DESCRIPTION",
					"SHARE_PHOTO" };
			String[] properties2 = new String[]
			{ "TRAINERS" };
			String[] properties3 = new String[]
			{ "TRAINER_NAME", "TRAINER_WEIBO" };
			// Uses the overload that returns its own map, so the share fields do not mix with
			// mDatas. An empty map means failure and triggers the token check.
			datas = MineCourseDetailActivity.getSoapResultDif2("GetWeixinContent", keys, values,
					properties1, properties2, properties3);
			if(datas != null && datas.size() > 0)
				return true;
			else
				mIsTokenInvalid = AndroidTools.checkIsTokenValid("GetWeixinContent", keys, values,
						0);
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if(result)
			{
				// The thumbnail download blocks, so it and the share run on a new thread.
				// Looper.prepare attaches a looper to that thread before wechatShare runs on it.
				new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						Looper.prepare();
						final String photo = datas.get("SHARE_PHOTO");
						final String shareUrl = datas.get("SHAREURL");
						final String title = datas.get("SHARE_TITLE");
						final String description = datas.get("SHARE_DESCRIPTION");

						Bitmap bitmap = returnBitMap(photo);
						wechatShare(shareUrl, title, description, bitmap);
					}
				}).start();
			}
			else
			{
				CroutonUtil.showCrouton(MineCourseDetailActivity.this, "抽奖请求发送失败，请稍后重试!",
						2);
				// Token失效跳转到登录页面
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineCourseDetailActivity.this);
			}
		}
	}

	/**
	 * 团体课程预约
	 */
	class OrderGroupClassAsyncTask extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);

			if(result)
			{
				CroutonUtil.showCrouton(MineCourseDetailActivity.this, "预约成功！", 1);
				showWeixinDialog();
				mBtnCancelCourse.setText("已预约");
			}
			else
			{

				// VALUE codes: 1 not enough fitness beans, 2 booking time passed, 3 already
				// booked, 4 member not in the club. Other codes and an empty reply show no message
				// here.
				String msg = mGroupOrderData != null ? mGroupOrderData.get("VALUE") : null;

				if("1".equals(msg))
				{
					CroutonUtil.showCrouton(MineCourseDetailActivity.this, "预约失败，健身豆不足!",
							3);
				}
				else if("2".equals(msg))
					CroutonUtil.showCrouton(MineCourseDetailActivity.this, "预约失败，已超过预约时间!",
							2);
				else if("3".equals(msg))
					CroutonUtil.showCrouton(MineCourseDetailActivity.this, "预约失败，已预约过该团体课!",
							2);
				else if("4".equals(msg))
					CroutonUtil.showCrouton(MineCourseDetailActivity.this, "预约失败，会员不属于该俱乐部!",
							2);

				// Token失效跳转到登录页面
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineCourseDetailActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineCourseDetailActivity.this);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCourseDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String[] keys = new String[]
			{ "clubGuid", "classGuid", "sinaSend", "memberGuid", "token" };
			String[] values = new String[]
			{ params[0], params[1], params[2], params[3], params[4] };
			String[] properties = new String[]
			{ "VALUE", "PRIZE_KEY", "ORDER_GUID" };
			mGroupOrderData = AndroidTools.getSoapResult("OrderGroupClass", keys, values,
					properties, 1);
			if(mGroupOrderData != null && mGroupOrderData.size() > 0)
			{
				// PRIZE_KEY is kept even when VALUE is not "0"; the token check runs only when the
				// reply was empty.
				mPrizeKey = mGroupOrderData.get("PRIZE_KEY");
				if("0".equals(mGroupOrderData.get("VALUE")))
					return true;
			}
			else
				mIsTokenInvalid = AndroidTools.checkIsTokenValid("OrderGroupClass", keys, values, 1);
			return false;

		}
	}

	/**
	 * 取消私人课程预约
	 */
	class CancelPrivateClassOrderAsyncTask extends AsyncTask<String, Void, Boolean>
	{
		int position;

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if(result)
			{
				CroutonUtil.showCrouton(MineCourseDetailActivity.this, "取消成功!", 1);
				// A cancelled booking closes the detail screen instead of reloading it.
				finish();
			}
			else
			{
				CroutonUtil.showCrouton(MineCourseDetailActivity.this, "取消失败!", 2);
				// Token失效跳转到登录页面
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineCourseDetailActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineCourseDetailActivity.this);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCourseDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String[] keys = new String[]
			{ "classGuid", "memberGuid", "token" };
			String[] values = new String[]
			{ params[0], params[1], params[2] };
			String[] properties = new String[]
			{ "VALUE" };
			HashMap<String, String> data = AndroidTools.getSoapResult("CancelPrivateClassOrder",
					keys, values, properties, 1);
			if(data != null && data.size() > 0)
			{
				// Only "0" succeeds; an empty reply is checked for an invalid token.
				if("0".equals(data.get("VALUE")))
					return true;
				return false;
			}
			else
			{
				mIsTokenInvalid = AndroidTools.checkIsTokenValid("CancelPrivateClassOrder", keys,
						values, 1);
				return false;
			}
		}
	}

	/**
	 * 团体课取消预约
	 */
	class CancelGroupClassOrderAsyncTask extends AsyncTask<String, Void, Boolean>
	{
		int position;

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if(result)
			{
				CroutonUtil.showCrouton(MineCourseDetailActivity.this, "取消成功!", 1);
				finish();
			}
			else
			{
				CroutonUtil.showCrouton(MineCourseDetailActivity.this, "取消失败，请重试!", 2);
				// Token失效跳转到登录页面
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineCourseDetailActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineCourseDetailActivity.this);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCourseDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String[] keys = new String[]
			{ "classGuid", "memberGuid", "token" };
			String[] values = new String[]
			{ params[0], params[1], params[2] };
			String[] properties = new String[]
			{ "VALUE" };
			HashMap<String, String> data = AndroidTools.getSoapResult("CancelGroupClassOrder",
					keys, values, properties, 1);
			if(data != null && data.size() > 0)
			{
				if("0".equals(data.get("VALUE")))
					return true;
				return false;
			}
			else
				mIsTokenInvalid = AndroidTools.checkIsTokenValid("CancelGroupClassOrder", keys,
						values, 1);
			return false;
		}
	}

	/**
	 * Fades an image in over 500 ms only the first time its URI finishes loading. The list of seen
	 * URIs is static, so every instance shares it, and it is synchronized so concurrent callbacks
	 * can add to it.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener
	{

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
		{
			if(loadedImage != null)
			{
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if(firstDisplay)
				{
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * 图片加载完成回调函数，用于将加载完的图片显示到当前的View中
	 */
	private class ImageCallBack implements ImageThreadPool.DoneLoadingCallback
	{
		String tag;
		View converView;

		public ImageCallBack(String tag, View convertView)
		{
			this.tag = tag;
			this.converView = convertView;

		}

		@Override
		public void doneLoading(final Bitmap bitmap)
		{
			// Finds the target by tag inside the row view. If the row has been reused under
			// another tag, the lookup fails and the bitmap is dropped instead of landing on the
			// wrong row.
			ImageView imageView = (ImageView) converView.findViewWithTag(tag);
			if(imageView != null && bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
			}
		}

	}

	/**
	 * Pages the PHOTOS list. getCount stores the photo count in size, and instantiateItem reads it
	 * to choose between a photo and the banner, so getCount must be called first, as ViewPager
	 * does. With no photos one banner page is shown; with 3 photos there are 3 pages.
	 */
	class MyAdapter extends PagerAdapter
	{

		int size;

		@Override
		public int getCount()
		{
			if(mDataLists != null && mDataLists.get("PHOTOS") != null)
				size = mDataLists.get("PHOTOS").size();
			return (size == 0 ) ? 1 : size;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			ImageView imageView = new ImageView(MineCourseDetailActivity.this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(params);
			if(size == 0)
			{
				imageView.setBackgroundResource(R.drawable.images_class_banner);
			}
			else
			{
				// Entries with no PHOTO value fall back to the banner; the others are loaded
				// asynchronously by ImageLoader.
				String imageUrl = mDataLists.get("PHOTOS").get(position).get("PHOTO");
				if(imageUrl != null)
				{
					ImageLoader.getInstance()
							.displayImage(imageUrl, imageView, MyApplication.getDefImageOptions(),
									MyApplication.getLoadingListener());
				}
				else
				{
					imageView.setBackgroundResource(R.drawable.images_class_banner);
				}
			}

			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			((ViewPager) container).addView(imageView, 0);
			return imageView;
		}
	}

	/*******************************************************************************************
	 * 适配器
	 */

	class MemberAdapter extends BaseAdapter
	{
		/**
		 * Reads mMemberLists, which showClassDetails sets to a non-empty list before creating this
		 * adapter.
		 */
		@Override
		public int getCount()
		{
			return mMemberLists.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mMemberLists.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// Inflates a row only when the grid has none to reuse and stores its holder in the
			// tag; reused rows take the holder from the tag.
			if(convertView == null)
			{
				holder = new ViewHolder();

				convertView = LayoutInflater.from(MineCourseDetailActivity.this).inflate(
						R.layout.mine_course_tegether_template, null);
				holder.layout_bg = (ImageView) convertView.findViewById(R.id.layout_bg);
				// 数据绑定
				convertView.setTag(holder);
			}
			// 如果已经存在该视图，直接取出
			else
			{
				holder = (ViewHolder) convertView.getTag();

			}
			final HashMap<String, String> data = mMemberLists.get(position);
			String avatar = data.get("AVATAR");
			// The avatar is shown only when AVATAR_SHOW_STATE is "1" and AVATAR is neither null,
			// empty nor the text NULL; its value is then appended to Constant.IMAGEURL. In every
			// other case an empty URI is passed, and the loader's default options decide what the
			// view shows.
			if("1".equals(data.get("AVATAR_SHOW_STATE")))
			{
				if("NULL".equals(avatar) || "".equals(avatar) || avatar == null)
				{
					ImageLoader.getInstance().displayImage("", holder.layout_bg,
							MyApplication.getDefImageOptions(),
							MyApplication.getLoadingListener());
				}
				else
				{
					String imageUrl = Constant.IMAGEURL + data.get("AVATAR");
					ImageLoader.getInstance().displayImage(imageUrl, holder.layout_bg,
							MyApplication.getDefImageOptions(),
							MyApplication.getLoadingListener());
				}
			}
			else
				ImageLoader.getInstance().displayImage("", holder.layout_bg,
						MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());

			// A new listener is set on each bind, so a reused row opens the member of its current
			// position.
			holder.layout_bg.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					mIntent = new Intent(MineCourseDetailActivity.this, MineSNSFriendAccount.class);

					mIntent.putExtra("MEMBER_GUID", data.get("GUID"));

					startActivity(mIntent);

				}
			});

			return convertView;
		}
	}

	/**
	 * Holds the avatar view of a member row so getView need not search the row again.
	 */
	class ViewHolder
	{
		ImageView layout_bg;
	}

	/**
	 * 获取课程信息，视频
	 */
	class GetGroupClassDetailAndVideoAsyncTask extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if(result)
				showClassDetails();
			else
			{
				if(Constant.isDebug)
					CroutonUtil.showCrouton(MineCourseDetailActivity.this,
							"未获取到该团体课的详细的数据，可能是没有上传或连接出现错误，请重试!", 2);
				// Token失效跳转到登录页面
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineCourseDetailActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineCourseDetailActivity.this);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCourseDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String[] keys = new String[]
			{ "classGuid", "memberGuid", "token" };
			String[] values = new String[]
			{ params[0], params[1], params[2] };
			String[] properties1 = new String[]
			{ "NAME", "START_TIME", "END_TIME", "LIMIT_NUM", "ORDERED_NUM", "DETAIL", "CLUB_ID",
					"VIDEO_URL", "CLUB_LOGO", "CLUB_NAME", "PLACE_NAME", "ORDER_STATE",
					"ORDER_TIME", "SIGN_STATE", "SIGN_TIME", "SCORE_STATE", "SCORE_TIME",
					"BEAN_ORDER", "BEAN_CANCELORDER", "BEAN_SIGN", "PRICE", "CANCELLIMIT",
					"ORDER_GUID" };
			String[] properties2 = new String[]
			{ "TRAINERS", "MEMBERS", "PHOTOS" };
			ArrayList<String[]> secProperties = new ArrayList<String[]>();
			String[] secProperties1 = new String[]
			{ "GUID", "NAME" };
			String[] secProperties2 = new String[]
			{ "GUID", "AVATAR", "AVATAR_VERSION", "AVATAR_SHOW_STATE", "LOCKERNUM", "SIGN_STATUS",
					"SCORE_STATUS", "REALNAME", "ORDERGUID" };
			String[] secProperties3 = new String[]
			{ "PHOTO" };
			secProperties.add(secProperties1);
			secProperties.add(secProperties2);
			secProperties.add(secProperties3);
			// Fills mDatas and mDataLists through the three-list parser. properties2 and
			// secProperties must stay aligned by index: TRAINERS with {GUID, NAME}, MEMBERS with
			// the member fields, and PHOTOS as plain values.
			getSoapResultDif2("GetGroupClassDetailAndVideoNew", keys, values, properties1,
					properties2, secProperties);
			// Success means only that mDatas has some entry, which holds because onResume cleared
			// it before this task started.
			if(mDatas != null && mDatas.size() > 0)
				return true;
			else
				mIsTokenInvalid = AndroidTools.checkIsTokenValid("GetGroupClassDetailAndVideoNew",
						keys, values, 0);
			return false;
		}
	}

	/**
	 * 获取私教课的详细信息
	 */
	class TrainerGetPrivateClassDetailAsyncTask extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if(result)
				showClassDetails();
			else
			{
				if(Constant.isDebug)
					CroutonUtil.showCrouton(MineCourseDetailActivity.this,
							"未获取到该教练的数据，可能是没有上传或连接出现错误，请重试!", 2);
			}
			AndroidTools.cancleProgressDialog(MineCourseDetailActivity.this);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCourseDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String[] keys = new String[]
			{ "classGuid", "memberGuid", "trainerGuid", "token" };
			String[] values = new String[]
			{ params[0], params[1], params[2], params[3] };
			String[] properties1 = new String[]
			{ "NAME", "START_TIME", "END_TIME", "LIMIT_NUM", "ORDERED_NUM", "CLUB_ID",
					"CLUB_NAME", "TRAINER_NAME", "ORDER_STATE", "ORDER_TIME", "SIGN_STATE",
					"SIGN_TIME", "SCORE_STATE", "SCORE_TIME" };
			String[] properties2 = new String[]
			{ "MEMBERS" };
			String[] properties3 = new String[]
			{ "GUID", "AVATAR", "AVATAR_VERSION", "AVATAR_SHOW_STATE" };
			// Trainer variant: scalars are read by position, so the order of properties1 must
			// follow the reply.
			getSoapResultDif("TrainerGetPrivateClassDetail", keys, values, properties1,
					properties2, properties3);
			if(mDatas != null && mDatas.size() > 0)
				return true;
			else
				return false;
		}
	}

	/**
	 * Loads the private class as the member sees it. On failure it only closes the progress
	 * dialog, with no message and no token check.
	 */
	class GetPrivateClassDetailAsyncTask extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if(result)
				showClassDetails();
			AndroidTools.cancleProgressDialog(MineCourseDetailActivity.this);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineCourseDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String[] keys = new String[]
			{ "classGuid", "memberGuid", "token" };
			String[] values = new String[]
			{ params[0], params[1], params[2] };
			String[] properties1 = new String[]
			{ "NAME", "START_TIME", "END_TIME", "LIMIT_NUM", "ORDERED_NUM", "CLUB_ID",
					"CLUB_NAME", "TRAINER_NAME", "ORDER_STATE", "ORDER_TIME", "SIGN_STATE",
					"SIGN_TIME", "SCORE_STATE", "SCORE_TIME", "CLUB_LOGO", "TRAINER_GUID",
					"CANCELLIMIT", "ORDER_GUID", "CARD_GUID" };
			String[] properties2 = new String[]
			{ "MEMBERS", "PHOTOS" };
			ArrayList<String[]> secProperties = new ArrayList<String[]>();
			String[] secProperties1 = new String[]
			{ "GUID", "AVATAR", "AVATAR_VERSION", "AVATAR_SHOW_STATE", "ORDER_GUID" };
			String[] secProperties2 = new String[]
			{ "PHOTO" };
			secProperties.add(secProperties1);
			secProperties.add(secProperties2);
			// MEMBERS is index 0 and PHOTOS index 1, the layout getPrivateClassSoapResultDif
			// expects.
			getPrivateClassSoapResultDif("GetPrivateClassDetailNew", keys, values, properties1,
					properties2, secProperties);

			if(mDatas != null && mDatas.size() > 0)
				return true;
			else
				return false;
		}
	}
}
