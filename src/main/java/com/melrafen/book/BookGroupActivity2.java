/*
 * Drives the group-class booking screen: a horizontal strip of 60 dates starting today selects a
 * day, and a list shows that club's group classes for the selected day. GetAllGroupClassAsyncTask
 * fetches the classes over SOAP through getSoapResultData and hands the rows to
 * BookOrderGroupAdapter. Each row's button opens a confirm dialog that runs the order task or the
 * cancel task, and both then reload the current day. After a successful order a share dialog
 * appears; tapping it fetches share content, downloads a thumbnail on a new thread and posts a
 * WeChat timeline message, which also sends the prize-key request. The activity fields and the two
 * static maps carry state between these tasks, so each task assumes the earlier step has stored
 * its value.
 */
package com.melrafen.book;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.horizontallistview.HorizontalListView;
import com.melrafen.horizontallistview.HorizontalListViewAdapter;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.mine.MineCourseDetailActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * 团体课预约主页面
 */
public class BookGroupActivity2 extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Created again on every share call, so it is only set after wechatShare or sendResp has run.
	 */
	private IWXAPI mWXApi;
	private Intent mIntent;
	private HorizontalListView mHorizonListview;
	private HorizontalListViewAdapter mDateAdapter;
	/** 日期详细信息 */
	private ArrayList<HashMap<String, String>> mTimeDatas;
	/** 班级的详细信息 */
	private ArrayList<HashMap<String, String>> mCourseDatas;
	/**
	 * Trainer lists for each class, by position, matching mCourseDatas: index i holds the trainers
	 * of course row i, or null when that row's trainer block could not be read.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> mCoachDatas;
	private ListView mBookGroupList;
	/** 班级的教练详细信息 */
	private static HashMap<String, ArrayList<HashMap<String, String>>> mDataLists = new HashMap<String, ArrayList<HashMap<String, String>>>();
	/**
	 * Static scratch map filled by getSoapResultData. GetAllGroupClassAsyncTask clears it before
	 * each fetch and reads its "TRAINERS" entry afterwards.
	 */
	private static HashMap<String, ArrayList<ArrayList<HashMap<String, String>>>> mDataListsCoach = new HashMap<String, ArrayList<ArrayList<HashMap<String, String>>>>();
	/** 团体课程预约 */
	private HashMap<String, String> mGroupOrderData;
	/** 取消团体课程预约的结果 */
	private String mStrCancel;
	/**
	 * Calendar.getInstance() replaces this on each pass of initDatas, so it only holds the date of
	 * the last strip entry built.
	 */
	private Calendar mCal;
	private BookOrderGroupAdapter mAdapter;
	/**
	 * Date of the selected strip entry, in yyyy-MM-dd form. onResume and the order and cancel
	 * tasks reuse it to reload that same day.
	 */
	private String mTimeTmp;
	/**
	 * Club id read from the launching Intent's "clubGuId" extra. It is sent with every class-list
	 * and order request.
	 */
	private String mClubGuId;
	/**
	 * Set when an order is confirmed. The share-content task and the prize-key request read it
	 * afterwards.
	 */
	private String mClassGuid;
	/**
	 * Filled from the PRIZE_KEY field of a successful order response, then sent back to the server
	 * by AddPrizeKeyAysnTask.
	 */
	private String mPrizeKey;
	/**
	 * One flag per course row, true when the user holds a booking. The row button reads it to
	 * choose between cancelling and booking. showClassDetails recreates it only when the course
	 * list is non-empty.
	 */
	private boolean[] mIsOrdered;
	private RelativeLayout mCourseCardLayout;
	/** 储存预约按钮ImageView的list */
	private ArrayList<ImageView> mImageViews = new ArrayList<ImageView>();
	/**
	 * Every date string used as a strip key and sent to the server comes from this pattern.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/** 分享对话框的view和dialog */
	private View view;
	private Dialog mWXDialog;
	/** 标识Token是否失效 */
	private boolean mIsTokenInvalid = false;

	/**
	 * The Intent extra has to be read before findViews, and initDatas has to fill mTimeDatas
	 * before findViews builds the date adapter and reads entry 0. The first class load is not
	 * started here; onResume starts it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_group2);
		changeSkin(findViewById(R.id.title));
		mClubGuId = getIntent().getStringExtra("clubGuId");
		initDatas();
		findViews();
	}

	/**
	 * Binds the date strip and the class list. It selects index 0 (today) and sets mTimeTmp to it
	 * so the fetch in onResume loads today's classes.
	 */
	public void findViews() {
		mHorizonListview = (HorizontalListView) findViewById(R.id.horizon_listview);
		mBookGroupList = (ListView) findViewById(R.id.bookGroupList);
		mDateAdapter = new HorizontalListViewAdapter(mTimeDatas, this);
		mHorizonListview.setAdapter(mDateAdapter);
		mHorizonListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The button-view list is emptied on each date change so the new day's rows can
				// add their own views in getView.
				if (null != mImageViews) {
					mImageViews.clear();
				}
				mDateAdapter.setSelectIndex(position);
				mDateAdapter.notifyDataSetChanged();
				// Stored before the fetch so later refreshes after an order or a cancel ask for
				// the same day.
				mTimeTmp = mTimeDatas.get(position).get("date_all");
				new GetAllGroupClassAsyncTask().execute(mClubGuId,
						mTimeDatas.get(position).get("date_all"), Constant.GUID, Constant.UTOKEN);
			}
		});
		mTimeTmp = mTimeDatas.get(0).get("date_all");
		mDateAdapter.setSelectIndex(0);
		mBookGroupList.setOnItemClickListener(this);
		findViewById(R.id.btn_query).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);// 返回
		mCourseCardLayout = (RelativeLayout) findViewById(R.id.coursecard_layout);
	}

	/**
	 * Builds 60 entries for today plus 0 to 59 days. Each entry keeps the weekday label, the day
	 * part, the year-month part and the full yyyy-MM-dd key "date_all".
	 */
	private void initDatas() {
		if (null == mTimeDatas) {
			mTimeDatas = new ArrayList<HashMap<String, String>>();
		}
		for (int i = 0; i < 60; i++) {
			HashMap<String, String> data = new HashMap<String, String>();
			// A fresh Calendar for each pass means every offset i is counted from now, not added
			// to the previous entry. For example, i = 3 gives three days from today.
			mCal = Calendar.getInstance();
			mCal.add(Calendar.DAY_OF_YEAR, i);
			long date2 = mCal.getTimeInMillis();
			Date mDate1 = new Date(date2);
			String time = mDateFormat.format(mDate1);
			data.put("date_xingqi", Constant.getCurrentWeekOfMonth(mDateFormat.format(mDate1)));
			// The formatted string is split on "-". Index 2 is the day number, and indexes 0 and 1
			// are joined again into the year-month label.
			data.put("date_day", time.split("-")[2]);
			data.put("date_detail", time.split("-")[0] + "-" + time.split("-")[1]);
			data.put("date_all", time);
			mTimeDatas.add(data);
		}
	}

	/**
	 * Row taps on the class list land here and do nothing. Row navigation and booking use
	 * listeners set inside getView instead.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		// Opens the place-based group query screen, passing the same club id and the group course
		// type.
		case R.id.btn_query:
			mIntent = new Intent(this, BookGroupPlaceActivity.class);
			mIntent.putExtra("clubGuId", mClubGuId);
			mIntent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_G);
			startActivity(mIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Called after each class fetch. It resets every booking flag to false and swaps in a new
	 * adapter over the current mCourseDatas. When the list is empty or null, mIsOrdered is left as
	 * it was.
	 */
	private void showClassDetails() {
		if (null != mCourseDatas && mCourseDatas.size() > 0) {
			mIsOrdered = new boolean[mCourseDatas.size()];
			for (int i = 0; i < mCourseDatas.size(); i++) {
				mIsOrdered[i] = false;
			}
		}
		mAdapter = new BookOrderGroupAdapter();
		mBookGroupList.setAdapter(mAdapter);
		// Lets the focusable views inside each row, such as the booking button and the detail
		// layout, take focus and clicks.
		mBookGroupList.setItemsCanFocus(true);
	}

	/**
	 * Runs a SOAP call and turns each child of the first result property into one map per row,
	 * read through the mPropertys names. For each detailLists name it also builds a per-row list
	 * of sub-records read through secPropertys and stores it in mDataListsCoach. The return value
	 * always holds only the flat row maps. It is empty when the request returns null or the first
	 * read fails.
	 */
	public static ArrayList<HashMap<String, String>> getSoapResultData(String method,
			String[] keys, String[] values, String[] mPropertys, String[] detailLists,
			String[] secPropertys) {
		ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		if (null != detail) {
			try {
				SoapObject soapChilds = (SoapObject) detail.getProperty(0);
				for (int j = 0; j < soapChilds.getPropertyCount(); j++) {
					SoapObject sopSoapObject = (SoapObject) soapChilds.getProperty(j);
					HashMap<String, String> data = new HashMap<String, String>();
					// 对应的属性之存放到map中
					for (int i = 0; i < sopSoapObject.getPropertyCount() - detailLists.length; i++) {
						// The number of flat fields read is the row's property count minus the
						// number of detail blocks. For example, 14 properties with one TRAINERS
						// block reads the first 13 names of mPropertys.
						String property = mPropertys[i];
						data.put(property, sopSoapObject.getProperty(property).toString());
					}
					datas.add(data);
				}
				for (int i = 0; i < detailLists.length; i++) {
					ArrayList<ArrayList<HashMap<String, String>>> data2 = new ArrayList<ArrayList<HashMap<String, String>>>();
					for (int j = 0; j < soapChilds.getPropertyCount(); j++) {
						// Each row has its own try, so if one row's detail block is missing or
						// malformed only that row gets null. data2 stays aligned with the course
						// rows by index.
						try {
							SoapObject sopSoapObjectDetail2 = (SoapObject) soapChilds
									.getProperty(j);
							SoapObject sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2
									.getProperty(detailLists[i]);
							ArrayList<HashMap<String, String>> data3 = new ArrayList<HashMap<String, String>>();
							// 提取 DETAIL_ACTION子类
							for (int k = 0; k < sopSoapObjectDetail3.getPropertyCount(); k++) {
								SoapObject sopSoapObjectDetail4 = (SoapObject) sopSoapObjectDetail3
										.getProperty(k);
								HashMap<String, String> data4 = new HashMap<String, String>();
								for (int l = 0; l < secPropertys.length; l++) {
									data4.put(secPropertys[l], sopSoapObjectDetail4.getProperty(
											secPropertys[l]).toString());
								}
								data3.add(data4);
							}
							data2.add(data3);
						} catch (Exception e) {
							data2.add(null);
							e.printStackTrace();
						}
					}
					// A whole list per detail name is stored, one entry per course row. For
					// example, with 5 rows and the name TRAINERS, the entry holds 5 lists, some of
					// which may be null.
					mDataListsCoach.put(detailLists[i], data2);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return datas;
	}

	/**
	 * 预约成功后的微信分享dialog
	 */
	private void showWeixinDialog() {
		// Builds a full-screen dialog that closes when the user touches outside it. The only
		// action is the WeChat image, which starts the share-content fetch for mClassGuid.
		mWXDialog = new Dialog(this, R.style.edit_AlertDialog_style);
		view = LayoutInflater.from(this).inflate(R.layout.mine_dialog_order_weixin, null);
		// widthPixels is read but never used; the content params take FILL_PARENT for both sizes.
		int widthPixels = getResources().getDisplayMetrics().widthPixels;
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		mWXDialog.setContentView(view, lp);
		mWXDialog.setCanceledOnTouchOutside(true);
		ImageView img_weixin = (ImageView) view.findViewById(R.id.img_weixin);
		img_weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new GetWeixinContentAysnTask().execute(mClassGuid, Constant.GUID, Constant.UTOKEN);
			}
		});
		mWXDialog.show();
	}

	/**
	 * Does a blocking HTTP GET and decodes the body as a Bitmap, so it must not run on the main
	 * thread. Any failure, including a bad URL, gives null, and the stream and connection are
	 * closed in finally either way.
	 */
	public Bitmap returnBitMap(String url) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			URL myFileUrl = new URL(url);
			conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			// decodeStream also returns null when the body is not a decodable image. wechatShare
			// handles that case with its fallback icon.
			bitmap = BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			CommonUtil.closeQuietly(is);
			if (null != conn)
				conn.disconnect();
		}
		return bitmap;
	}

	/**
	 * Checks in order that WeChat is installed, that its supported API level is not below the
	 * threshold constant, and that app registration works. Each failed check shows a message. It
	 * returns on failure only when Constant.isDebug is false; in debug builds it carries on and
	 * still sends.
	 */
	private void wechatShare(String shareUrl, String title, String description, Bitmap photo) {
		mWXApi = WXAPIFactory.createWXAPI(this, Constant.WX_APP_ID, true);
		if (!mWXApi.isWXAppInstalled()) {
			CroutonUtil.showCrouton(this, "没有安装微信，无法分享，请安装微信!", 3);
			if (!Constant.isDebug) {
				return;
			}
		}
		if (mWXApi.getWXAppSupportAPI() < 0x21020001) {
			CroutonUtil.showCrouton(this, "微信版本过低，无法分享，请升级您的微信!", 3);
			if (!Constant.isDebug) {
				return;
			}
		}
		if (!mWXApi.registerApp(Constant.WX_APP_ID)) {
			CroutonUtil.showCrouton(this, "注册到微信失败，请稍后重试!", 3);
			if (!Constant.isDebug) {
				return;
			}
		}

		// The prize-key request is started before the share request is built. It does not wait for
		// the share to go through.
		new AddPrizeKeyAysnTask().execute(mClassGuid, mPrizeKey, Constant.GUID, Constant.UTOKEN);
		// 初始化一个WXWebpageObject对象
		WXWebpageObject localWebpage = new WXWebpageObject();
		localWebpage.webpageUrl = shareUrl;
		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage mediaMessage = new WXMediaMessage(localWebpage);
		mediaMessage.title = title;
		mediaMessage.description = description;

		Bitmap thumb = photo;
		// Falls back to the app icon when the download in returnBitMap gave no bitmap.
		if (null == thumb) {
			thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
		}
		mediaMessage.thumbData = CommonUtil.bitmapToBytes(thumb);
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// For example, "webpage" followed by the current milliseconds.
		req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
		req.message = mediaMessage;
		// The scene is the timeline (moments), not a chat with a contact.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		// 调用api接口发送数据到微信
		mWXApi.sendReq(req);
		// Closes the share dialog only when it exists and is still open. That avoids dismissing a
		// dialog that the user has already closed.
		if (null != mWXDialog && mWXDialog.isShowing()) {
			mWXDialog.dismiss();
		}
	}

	/**
	 * When type is null the id is only the millisecond timestamp. Otherwise the type is the
	 * prefix, as in "webpage" plus millis.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}

	/**
	 * 向接口获取数据。此类只适用于没有相同的Properties1和DetailList
	 * 
	 * @param method
	 *            接口名称
	 * @param keys
	 *            请求参数名称
	 * @param values
	 *            请求参数的值
	 * @param mPropertys
	 *            返回数据Table中的name值
	 * @param detailLists
	 *            返回数据Table的详细信息中的name值
	 * @param secPropertys
	 *            返回数据Table的详细信息中的属性值
	 * @return 返回数据中的Table。
	 */
	public static HashMap<String, String> getSoapResultDif(String method, String[] keys,
			String[] values, String[] mPropertys, String[] detailLists, String[] secPropertys) {
		// Unlike getSoapResultData, every row's flat fields go into one shared map. If two rows
		// both carry CLASS_NAME, the later row's value wins.
		HashMap<String, String> datas = new HashMap<String, String>();
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		if (null != detail) {
			try {
				// A single try covers the whole parse. An exception stops it and returns whatever
				// fields were already gathered, and detail lists not yet reached are not stored.
				SoapObject soapChilds = (SoapObject) detail.getProperty(0);
				for (int j = 0; j < soapChilds.getPropertyCount(); j++) {
					SoapObject sopSoapObject = (SoapObject) soapChilds.getProperty(j);
					// 对应的属性之存放到map中
					for (int i = 0; i < sopSoapObject.getPropertyCount() - detailLists.length; i++) {
						String property = mPropertys[i];
						datas.put(property, sopSoapObject.getProperty(property).toString());
					}
				}
				// The sub-records from every row are joined into one list per detail name, with no
				// per-row split. That list goes into the static mDataLists.
				for (int i = 0; i < detailLists.length; i++) {
					ArrayList<HashMap<String, String>> data2 = new ArrayList<HashMap<String, String>>();
					for (int j = 0; j < soapChilds.getPropertyCount(); j++) {
						SoapObject sopSoapObjectDetail2 = (SoapObject) soapChilds.getProperty(j);
						SoapObject sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2
								.getProperty(detailLists[i]);
						// 提取 DETAIL_ACTION子类
						for (int k = 0; k < sopSoapObjectDetail3.getPropertyCount(); k++) {
							SoapObject sopSoapObjectDetail4 = (SoapObject) sopSoapObjectDetail3
									.getProperty(k);
							HashMap<String, String> data = new HashMap<String, String>();

							for (int l = 0; l < secPropertys.length; l++) {
								data.put(secPropertys[l], sopSoapObjectDetail4.getProperty(
										secPropertys[l]).toString());
							}
							data2.add(data);
						}
					}
					mDataLists.put(detailLists[i], data2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return datas;
	}

	/** 分享完成功能 */
	void sendResp(String content) {
		// The text share path. It dismisses the share dialog first, so mWXDialog must already
		// exist. Unlike wechatShare, each failed check returns whether or not the build is a debug
		// build.
		mWXDialog.dismiss();
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		mWXApi = WXAPIFactory.createWXAPI(this, Constant.WX_APP_ID, true);
		mWXApi.registerApp(Constant.WX_APP_ID);
		if (!mWXApi.isWXAppInstalled()) {
			CroutonUtil.showCrouton(this, "没有安装微信，无法分享，请安装微信!", 3);
			return;
		}
		if (mWXApi.getWXAppSupportAPI() < 0x21020001) {
			CroutonUtil.showCrouton(this, "微信版本过低，无法分享，请升级您的微信!", 3);
			return;
		}
		if (!mWXApi.registerApp(Constant.WX_APP_ID)) {
			CroutonUtil.showCrouton(this, "注册到微信失败，请稍后重试!", 3);
			return;
		}
		// 初始化一个WXTextObject对象，填写分享的文本内容
		WXTextObject textObj = new WXTextObject();
		textObj.text = content;
		// 用WXTextObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = content;
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		// The transaction id here is the bare timestamp, without a type prefix.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// 调用api接口发送数据到微信
		mWXApi.sendReq(req);
		/** 抽奖请求服务器 */
		new AddPrizeKeyAysnTask().execute(mClassGuid, mPrizeKey, Constant.GUID, Constant.UTOKEN);
	}

	/**
	 * Runs on the first start and again on every return to this screen, so the selected day's
	 * classes are reloaded each time. mTimeTmp has already been set in findViews.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(this.getApplicationContext());
		// Constant.GUID and Constant.UTOKEN are restored from SharedPreferences only when the
		// checker reports them missing. The empty string is the default when nothing is saved.
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			SharedPreferences sp = getSharedPreferences(Constant.SHAREDPREFERENCE, 0);
			Constant.GUID = sp.getString(Constant.GUID_SP, "");
			Constant.UTOKEN = sp.getString(Constant.UTOKEN_SP, "");
		}
		new GetAllGroupClassAsyncTask().execute(mClubGuId, mTimeTmp, Constant.GUID, Constant.UTOKEN);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 预约抽奖服务器
	 */
	class AddPrizeKeyAysnTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Success is a VALUE of "0" in the AddPrizeKey response. Any other value, including a
		 * missing one, sets mIsTokenInvalid from a token check.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = new String[] { "classGuid", "prizeKey", "memberGuid", "token" };
			String[] values = new String[] { params[0], params[1], params[2], params[3] };
			String[] properties = new String[] { "VALUE" };
			HashMap<String, String> datas = AndroidTools.getSoapResult("AddPrizeKey", keys, values,
					properties, 1);

			if ("0".equals(datas.get("VALUE")))
				return true;
			else {
				mIsTokenInvalid = AndroidTools.checkIsTokenValid("AddPrizeKey", keys, values, 1);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On failure, tokenInvaidToOtherAct receives the flag set in doInBackground.
			if (result) {
				CroutonUtil.showCrouton(BookGroupActivity2.this, "抽奖请求已发送到服务器，请等待抽奖!", 1);
			} else {
				CroutonUtil.showCrouton(BookGroupActivity2.this, "抽奖请求发送失败，请稍后重试!", 3);
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, BookGroupActivity2.this);
			}
		}
	}

	/**
	 * 获取分享内容
	 */
	class GetWeixinContentAysnTask extends AsyncTask<String, Void, Boolean> {
		private HashMap<String, String> datas;

		/**
		 * Asks GetWeixinContent for class, club and share fields plus trainer details. Success
		 * means that at least one flat field came back in the merged map.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = new String[] { "classGuid", "memberGuid", "token" };
			String[] values = new String[] { params[0], params[1], params[2] };
			String[] properties1 = new String[] { "CLASS_NAME", "CLASS_PLACE", "CLASS_START_TIME",
					"CLASS_END_TIME", "CLUB_NAME", "CLUB_SITE", "CLUB_WEIBO", "SHAREURL",
					"SHARE_TITLE", "SHARE_DESCRIPTION", "SHARE_PHOTO" };// 返回数据Table中的name值
			String[] properties2 = new String[] { "TRAINERS" }; // 返回数据Table的详细信息中的name值
			String[] properties3 = new String[] { "TRAINER_NAME", "TRAINER_WEIBO" }; // 返回数据Table的详细信息中的属性值
			datas = getSoapResultDif("GetWeixinContent", keys, values, properties1, properties2,
					properties3);
			if (null != datas && datas.size() > 0) {
				return true;
			} else {
				mIsTokenInvalid = AndroidTools.checkIsTokenValid("GetWeixinContent", keys, values,
						0);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// The thumbnail download blocks, so it and the share call run on a new thread and
				// not in onPostExecute on the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Prepares a Looper on this new thread before returnBitMap and wechatShare
						// run on it.
						Looper.prepare();
						String photo = datas.get("SHARE_PHOTO");
						String shareUrl = datas.get("SHAREURL");
						String title = datas.get("SHARE_TITLE");
						String description = datas.get("SHARE_DESCRIPTION");
						Log.e("onPostExecute", "photoUrl:" + photo + "    shareUrl:" + shareUrl
								+ "    title:" + title + "    description:" + description);
						Bitmap bitmap = returnBitMap(photo);
						wechatShare(shareUrl, title, description, bitmap);
					}
				}).start();
			} else {
				CroutonUtil.showCrouton(BookGroupActivity2.this, "抽奖请求发送失败，请稍后重试!", 3);
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, BookGroupActivity2.this);
			}
		}
	}

	/**
	 * 团体课程预约异步操作
	 */
	class OrderGroupClassAsyncTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Row index passed as params[5]. The background step sets it and onPostExecute reads it.
		 */
		int position;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A new class reload is started before the flag is set, so when that reload rebuilds
			// the adapter it replaces this flag with the server's ORDER_STATE.
			if (result) {
				new GetAllGroupClassAsyncTask().execute(mClubGuId, mTimeTmp, Constant.GUID,
						Constant.UTOKEN);
				mIsOrdered[position] = true;
				showWeixinDialog();
			} else {
				// mGroupOrderData was filled in doInBackground. This branch also runs when the
				// response was empty, in which case msg is read from that map.
				String msg = mGroupOrderData.get("VALUE");
				// 0:预约成功
				// 1:预约失败，健身豆不足
				// 2:预约失败，已超过预约时间
				// 3:预约失败，已经预约过该团体课
				// 4:会员不属于该俱乐部，不能预约
				if ("1".equals(msg)) {
					CroutonUtil.showCrouton(BookGroupActivity2.this, "预约失败，健身豆不足!", 3);
				} else if ("2".equals(msg)) {
					CroutonUtil.showCrouton(BookGroupActivity2.this, "预约失败，已超过预约时间!", 2);
				} else if ("3".equals(msg)) {
					CroutonUtil.showCrouton(BookGroupActivity2.this, "预约失败，已预约过该团体课!", 2);
				} else if ("4".equals(msg)) {
					CroutonUtil.showCrouton(BookGroupActivity2.this, "预约失败，会员不属于该俱乐部!", 2);
				}
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, BookGroupActivity2.this);
			}
			// 取消界面加载动画
			AndroidTools.cancleProgressDialog(BookGroupActivity2.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 界面加载动画
			AndroidTools.showProgressDialog(BookGroupActivity2.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = new String[] { "clubGuid", "classGuid", "sinaSend", "memberGuid",
					"token" };
			String[] values = new String[] { params[0], params[1], params[2], params[3], params[4] };
			// Integer.valueOf throws NumberFormatException when params[5] is not a number. The row
			// click always passes position plus "".
			position = Integer.valueOf(params[5]);
			String[] properties = new String[] { "VALUE", "PRIZE_KEY", "ORDER_GUID" };
			mGroupOrderData = AndroidTools.getSoapResult("OrderGroupClass", keys, values,
					properties, 1);
			if (null != mGroupOrderData && mGroupOrderData.size() > 0) {
				// The prize key is kept whether or not the order succeeded. The share flow uses it
				// only after success.
				mPrizeKey = mGroupOrderData.get("PRIZE_KEY");
				String msg = mGroupOrderData.get("VALUE");
				if ("0".equals(msg))
					return true;
				else
					return false;
			} else {
				mIsTokenInvalid = AndroidTools.checkIsTokenValid("OrderGroupClass", keys, values, 1);
				return false;
			}
		}
	}

	/** 取消预约团体课异步类 */
	class CancelGroupClassOrderAsyncTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Row index passed as params[3], used in onPostExecute to clear that row's booking flag.
		 */
		int position;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				new GetAllGroupClassAsyncTask().execute(mClubGuId, mTimeTmp, Constant.GUID,
						Constant.UTOKEN);
				CroutonUtil.showCrouton(BookGroupActivity2.this, "取消成功!", 1);
				mIsOrdered[position] = false;
			} else {
				// 1:该团体课已开始或已过期
				if ("1".equals(mStrCancel)) {
					CroutonUtil.showCrouton(BookGroupActivity2.this, "该团体课已开始或已过期!", 1);
				} else
					CroutonUtil.showCrouton(BookGroupActivity2.this, "取消失败，请重试!", 3);
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, BookGroupActivity2.this);
			}
			// 取消界面加载动画
			AndroidTools.cancleProgressDialog(BookGroupActivity2.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 加载界面动画
			AndroidTools.showProgressDialog(BookGroupActivity2.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = new String[] { "classGuid", "memberGuid", "token" };
			String[] values = new String[] { params[0], params[1], params[2] };
			// Parsed from the fourth argument, which the row's cancel confirmation supplies as the
			// position string.
			position = Integer.valueOf(params[3]);
			String[] properties = new String[] { "VALUE" };
			HashMap<String, String> datas = AndroidTools.getSoapResult("CancelGroupClassOrder",
					keys, values, properties, 1);
			if (null != datas && datas.size() > 0) {
				// The raw VALUE is kept in mStrCancel so onPostExecute can tell code "1" apart
				// from other failures.
				mStrCancel = datas.get("VALUE");
				if ("0".equals(mStrCancel)) {
					return true;
				} else
					return false;
			} else {
				mIsTokenInvalid = AndroidTools.checkIsTokenValid("CancelGroupClassOrder", keys,
						values, 1);
				return false;
			}
		}

	}

	/**
	 * 获取所有团体课程异步类
	 */
	class GetAllGroupClassAsyncTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * The results are held in task fields until onPostExecute, which copies them into the
		 * activity on the main thread.
		 */
		private ArrayList<HashMap<String, String>> mCourses;
		private ArrayList<ArrayList<HashMap<String, String>>> mCoaches;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Both lists are replaced even when the fetch failed. An empty result then shows an
			// empty list, and the course card layout becomes visible.
			mCourseDatas = mCourses;
			mCoachDatas = mCoaches;
			showClassDetails();
			if (result) {
				// The course card layout shows only when no classes came back for the selected
				// day.
				mCourseCardLayout.setVisibility(View.GONE);
			} else {
				if (Constant.isDebug) {
					CroutonUtil.showCrouton(BookGroupActivity2.this,
							"未获取到最近预约的课程数据，可能是没有最近课程或连接出现错误，请重试!", 3);
				}
				mCourseCardLayout.setVisibility(View.VISIBLE);
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, BookGroupActivity2.this);
			}
			// 取消界面加载动画
			AndroidTools.cancleProgressDialog(BookGroupActivity2.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 界面加载动画
			AndroidTools.showProgressDialog(BookGroupActivity2.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = new String[] { "clubGuid", "date", "memberGuid", "token" };
			String[] values = new String[] { params[0], params[1], params[2], params[3] };
			String[] properties1 = new String[] { "GUID", "NAME", "PLACE_GUID", "PLACE_NAME",
					"START_TIME", "END_TIME", "CLUB_NAME", "CLUB_LOGO", "LIMIT_NUM", "ORDERED_NUM",
					"ORDER_STATE", "RECYCLE_STATE", "HASVIDEO" };// 返回数据Table中的name值
			String[] properties2 = new String[] { "TRAINERS" }; // 返回数据Table的详细信息中的name值
			String[] secProperties = new String[] { "GUID", "NAME" }; // 返回数据Table的详细信息中的属性值
			// 接连刷新时，需要清除原始数据
			if (null != mDataListsCoach)
				mDataListsCoach.clear();
			// getSoapResultData fills mDataListsCoach as a side effect, so the TRAINERS lookup on
			// the next line has to come after this call.
			mCourses = getSoapResultData("GetAllGroupClassNew", keys, values, properties1,
					properties2, secProperties);
			mCoaches = mDataListsCoach.get("TRAINERS");
			// Success means at least one course row. An empty day counts as failure and triggers
			// the token check.
			if (null != mCourses && mCourses.size() > 0) {
				return true;
			} else {
				mIsTokenInvalid = AndroidTools.checkIsTokenValid("GetAllGroupClassNew", keys,
						values, 0);
				return false;
			}
		}
	}

	/**
	 * 团体课程列表Adapter
	 */
	class BookOrderGroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Row count comes from mCourseDatas, which is replaced after every fetch.
			return mCourseDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mCourseDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			CourseViewHolder holder;
			// Standard view-holder reuse: child views are looked up only when a row view is first
			// inflated, and recycled views get the holder back from the tag.
			if (convertView == null) {
				holder = new CourseViewHolder();
				convertView = LayoutInflater.from(BookGroupActivity2.this).inflate(
						R.layout.book_group_template2, null);
				holder.tv_start_time = (TextView) convertView.findViewById(R.id.tv_start_time);
				holder.tv_end_time = (TextView) convertView.findViewById(R.id.tv_end_time);
				holder.tv_detailtime = (TextView) convertView.findViewById(R.id.tv_detailtime);
				holder.img_course_type = (ImageView) convertView.findViewById(R.id.img_course_type);
				holder.tv_detailclass = (TextView) convertView.findViewById(R.id.tv_detailclass);
				holder.tv_detailaddr = (TextView) convertView.findViewById(R.id.tv_detailaddr);
				holder.img_course_others = (ImageView) convertView
						.findViewById(R.id.img_course_others);
				holder.tv_course_others = (TextView) convertView.findViewById(R.id.tv_course_others);
				holder.layout_order = (RelativeLayout) convertView.findViewById(R.id.layout_order);
				holder.tv_course_order = (ImageView) convertView
						.findViewById(R.id.tv_course_order);

				// Only newly inflated buttons are added, and contains keeps a button from being
				// listed twice.
				if (!mImageViews.contains(holder.tv_course_order))
					mImageViews.add(holder.tv_course_order);
				holder.img_course_video = (ImageView) convertView
						.findViewById(R.id.img_course_video);
				convertView.setTag(holder);
			} else {
				holder = (CourseViewHolder) convertView.getTag();
			}
			final HashMap<String, String> data = mCourseDatas.get(position);
			// START_TIME and END_TIME are split on whitespace, and index 1 is taken as the time
			// part.
			String[] start_end = data.get("START_TIME").split("\\s+");
			String[] end_time = data.get("END_TIME").split("\\s+");
			// An 8-character time such as "09:30:00" drops its trailing seconds and becomes
			// "09:30". Other lengths are shown as they are.
			if (start_end[1].length() == 8)
				holder.tv_start_time.setText(start_end[1].replaceFirst(":\\d{2}$", ""));
			else
				holder.tv_start_time.setText(start_end[1]);
			if (end_time[1].length() == 8)
				holder.tv_end_time.setText(end_time[1].replaceFirst(":\\d{2}$", ""));
			else
				holder.tv_end_time.setText(end_time[1]);
			holder.tv_detailtime.setText(data.get("PLACE_NAME"));

			String ORDER_STATE = data.get("ORDER_STATE"); // 1:已预约
			if ("1".equals(data.get("HASVIDEO"))) {
				holder.img_course_video.setVisibility(View.VISIBLE);
			} else {
				holder.img_course_video.setVisibility(View.GONE);
			}
			holder.tv_detailclass.setText(data.get("NAME"));

			ArrayList<HashMap<String, String>> data_coach = null;
			ArrayList<ArrayList<HashMap<String, String>>> datas = mCoachDatas;
			// Trainer data is used only when the list has an entry for this position. A shorter
			// list or a null entry leaves the address text as "暂无".
			if (null != datas && datas.size() > 0) {
				if (position >= datas.size())
					data_coach = null;
				else
					data_coach = datas.get(position);
			}
			if (null != data_coach && data_coach.size() > 0) {
				String coach = "";
				for (int i = 0; i < data_coach.size(); i++) {
					coach = coach + data_coach.get(i).get("NAME") + " | ";
				}
				if (coach.length() > 0) {
					// Names are joined with " | ", and the last two characters are then cut. For
					// example, "A | B | " becomes "A | B ".
					coach = coach.substring(0, coach.length() - 2);
				}
				if (AndroidTools.checkIfNULL(coach)) {
					holder.tv_detailaddr.setText("暂无");
				} else
					holder.tv_detailaddr.setText(coach.replace("\\s+|\\s+$", ""));
			} else {
				holder.tv_detailaddr.setText("暂无");
			}

			// Integer.valueOf needs both counts to be numeric strings in the row map.
			int ORDERED_NUM = Integer.valueOf(data.get("ORDERED_NUM")); // 已预约人数
			int LIMIT_NUM = Integer.valueOf(data.get("LIMIT_NUM")); // 限制人数
			holder.tv_course_others.setText("已预约 " + ORDERED_NUM + "/额定 " + LIMIT_NUM);

			// A cancelled class overrides the capacity text and colours. Otherwise, for example,
			// 20 booked of 20 gets the notify colour and 19 of 20 gets the ok colour.
			if ("1".equals(data.get("RECYCLE_STATE"))) { // 1:已取消
				holder.tv_course_others.setText("已取消");
				holder.tv_course_others.setBackgroundResource(R.color.course_type_cancel);
				holder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_3);
			} else if (ORDERED_NUM >= LIMIT_NUM) {
				holder.tv_course_others.setBackgroundResource(R.color.course_type_notify);
				holder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_2);
			} else if (ORDERED_NUM < LIMIT_NUM) {
				holder.tv_course_others.setBackgroundResource(R.color.course_type_ok);
				holder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_1);
			}
			holder.img_course_type.setBackgroundResource(R.drawable.icon_lessons_pt_s);

			// ORDER_STATE "1" marks a booking the user holds. The flag written here is what the
			// button's click listener reads later.
			if ("1".equals(ORDER_STATE)) {
				holder.tv_course_order.setBackgroundResource(R.drawable.btn_book_on);
				mIsOrdered[position] = true;
			} else {
				holder.tv_course_order.setBackgroundResource(R.drawable.btn_book_off);
				mIsOrdered[position] = false;
			}
			// The row's data and position are captured by the listener, so a recycled view gets a
			// new listener each time it is bound.
			holder.tv_course_order.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mIsOrdered[position]) {
						// 确定要执行取消预约的操作
						String msg = "您确定要取消预约这节课程吗？";
						DialogUtils.showCommonDialog(BookGroupActivity2.this, "", msg, "", "算了",
								new DialogUtils.CommonDialogListener() {
									@Override
									public void onConfirm() {
										new CancelGroupClassOrderAsyncTask().execute(
												data.get("GUID"), Constant.GUID, Constant.UTOKEN,
												position + "");
									}

									@Override
									public void onCancel() {

									}
								});
					} else {
						// 确定要执行预约的操作
						String msg = "您确定要预约这节课程吗？";
						DialogUtils.showCommonDialog(BookGroupActivity2.this, "", msg, "", "算了",
								new DialogUtils.CommonDialogListener() {
									@Override
									public void onConfirm() {
										// mClassGuid is stored here so that, after the order
										// succeeds, the share dialog's content request and the
										// prize request use this class.
										mClassGuid = data.get("GUID");

										// The argument order follows OrderGroupClassAsyncTask's
										// keys: club, class, sinaSend "1", member, token, then the
										// row position as a string.
										new OrderGroupClassAsyncTask().execute(mClubGuId,
												mClassGuid,
												"1",
												Constant.GUID, Constant.UTOKEN, position + "");
									}

									@Override
									public void onCancel() {

									}
								});
					}
				}
			});
			// Tapping the row's detail area opens the course detail screen for this class's GUID
			// as a group-type course.
			holder.layout_order.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 跳转到课程详情页
					mIntent = new Intent(BookGroupActivity2.this, MineCourseDetailActivity.class);
					mIntent.putExtra("classGuid", data.get("GUID"));
					mIntent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_G);
					startActivity(mIntent);
				}
			});
			return convertView;
		}
	}

	/** 存放控件 */
	class CourseViewHolder {
		/**
		 * Holds the child views of one inflated row so getView can skip findViewById on recycled
		 * rows.
		 */
		TextView tv_start_time;
		TextView tv_end_time;
		TextView tv_detailtime;
		ImageView img_course_type;

		TextView tv_detailclass;
		TextView tv_detailaddr;
		ImageView img_course_others;
		TextView tv_course_others;

		RelativeLayout layout_order;
		ImageView tv_course_order;
		ImageView img_course_video;
	}

}
