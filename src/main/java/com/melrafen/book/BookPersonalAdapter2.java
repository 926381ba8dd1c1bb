/*
 * Binds a list of course rows, each a map of server fields, into list items that show the time
 * span, trainer, course name, club, a booked/limit count and a book/cancel button; tapping the row
 * area opens a course detail screen. A button tap branches on mOrderType. With 0,
 * GetPayCardsAsyncTask loads pay cards, then either confirms a cancel or offers a card picker that
 * leads to OrderPrivateClassAsyncTask. With 1, a confirm dialog leads to OrderGroupClassAsyncTask
 * or CancelGroupClassOrderAsyncTask. On success, changeOrderStatus updates the row's views in
 * place and mIsOrdered is updated. After a successful booking a share dialog appears; tapping it
 * fetches share content, downloads an image on a worker thread, posts the prize key and sends a
 * WeChat timeline message. Tasks hand mClassGuid, mPrizeKey and mCardsDatas to one another through
 * fields, so the latest task to run decides what the next one sends.
 */
package com.melrafen.book;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.melrafen.R;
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
import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * 课程列表适配
 * 
 */
public class BookPersonalAdapter2 extends BaseAdapter {

	/** 当前页面 */
	private Activity mContext;

	/** 课程列表信息 */
	private ArrayList<HashMap<String, String>> mDetails;

	/** 课程类型：0私教课，1团体课 */
	private int mOrderType;

	/** 教练名字 */
	private String mTrainerName;

	/** 是否已预约 */
	private boolean[] mIsOrdered;

	/** WebService返回的子列表数据 */
	private static HashMap<String, ArrayList<HashMap<String, String>>> dataLists = new HashMap<String, ArrayList<HashMap<String, String>>>();

	/** 是否分享到微博 */
	private int mIsSendWeibo = 0;

	/** 是否尚未修正过已预约人数 */
	private boolean mIsFirst = true;

	/** 微信接口 */
	private IWXAPI mWXApi;

	/** 俱乐部guid */
	private String mClubGuId;

	/** 教练guid */
	private String mTrainerGuid;

	/** 课程guid */
	private String mClassGuid;

	/**
	 * VALUE code from the latest OrderPrivateClass response that had data; that task's
	 * onPostExecute reads it to pick a failure message.
	 */
	private String mOrderResult;

	/**
	 * Order buttons gathered from every getView call; this list shares its indices with
	 * mLeftImages and mTextViews, so entry i of all three comes from the same row view.
	 */
	private ArrayList<ImageView> mImageViews = new ArrayList<ImageView>();
	private ArrayList<ImageView> mLeftImages = new ArrayList<ImageView>();
	private ArrayList<TextView> mTextViews = new ArrayList<TextView>();
	/**
	 * Card rows from GetPayCardsByClub, written in doInBackground and read in onPostExecute; each
	 * map holds GUID, NAME, CLASS_REMAIN_NUM and ORDER_REMAIN_NUM.
	 */
	private ArrayList<HashMap<String, String>> mCardsDatas;
	/**
	 * Full OrderGroupClass response, kept in a field so onPostExecute can read the VALUE failure
	 * code.
	 */
	private HashMap<String, String> mPrivateOrderData;
	/**
	 * PRIZE_KEY from the latest order response that had data; wechatShare sends it to AddPrizeKey
	 * together with mClassGuid.
	 */
	private String mPrizeKey;
	private View view;
	/**
	 * Share prompt dialog, replaced on every showWeixinDialog call and dismissed after the share
	 * request is sent.
	 */
	private Dialog mWXDialog;
	/**
	 * One "GUID:NAME:CLASS_REMAIN_NUM:ORDER_REMAIN_NUM" string per card, in the same order as
	 * mSpinnerObsData, so a picked list index maps back to its card GUID.
	 */
	private String[] mSpinnerObs;
	/**
	 * Card labels shown in the picker, in the form "NAME ORDER_REMAIN_NUM/CLASS_REMAIN_NUM".
	 */
	private String[] mSpinnerObsData;
	private String mCardGuid;
	private Intent mIntent;

	/**
	 * details is used as the backing list itself, so getCount and getItem reflect later changes to
	 * it; startTime is accepted but not stored.
	 */
	public BookPersonalAdapter2(ArrayList<HashMap<String, String>> details,
			String startTime, String trainerGuid, Activity context,
			int orderType, String clubGuId, String trainerName) {
		mDetails = details;
		mTrainerName = trainerName;
		mContext = context;
		mTrainerGuid = trainerGuid;
		mOrderType = orderType;

		// The flag array is allocated only when details has entries, with one slot per row;
		// getView and the tasks index it by row position.
		if (details != null && details.size() > 0) {
			mIsOrdered = new boolean[details.size()];
			for (int i = 0; i < details.size(); i++) {
				mIsOrdered[i] = false;
			}
		}

		mClubGuId = clubGuId;
	}

	@Override
	public int getCount() {
		// Requires details to be non-null.
		return mDetails.size();
	}

	@Override
	public Object getItem(int position) {
		return mDetails.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CourseViewHolder holder;
		// A fresh row inflates the template and caches its views in a holder; a recycled row
		// reuses the holder stored in its tag.
		if (convertView == null) {
			holder = new CourseViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.book_personal_template2, null);

			holder.tv_start_time = (TextView) convertView
					.findViewById(R.id.tv_start_time);
			holder.tv_end_time = (TextView) convertView
					.findViewById(R.id.tv_end_time);
			holder.tv_trainerName = (TextView) convertView
					.findViewById(R.id.trainerName);
			holder.img_course_type = (ImageView) convertView
					.findViewById(R.id.img_course_type);
			holder.tv_detailclass = (TextView) convertView
					.findViewById(R.id.tv_detailclass);
			holder.tv_detailaddr = (TextView) convertView
					.findViewById(R.id.tv_detailaddr);
			holder.img_course_others = (ImageView) convertView
					.findViewById(R.id.img_course_others);
			holder.tv_course_others = (TextView) convertView
					.findViewById(R.id.tv_course_others);
			holder.tv_course_order = (ImageView) convertView
					.findViewById(R.id.tv_course_order);
			holder.layout_order = (RelativeLayout) convertView
					.findViewById(R.id.layout_order);

			// Each getView call appends, so the lists grow with every bind. changeOrderStatus
			// finds a row's views by the position tag on its order button.
			mImageViews.add(holder.tv_course_order);
			mTextViews.add(holder.tv_course_others);
			mLeftImages.add(holder.img_course_others);
			convertView.setTag(holder);
		} else {
			holder = (CourseViewHolder) convertView.getTag();
			mImageViews.add(holder.tv_course_order);
			mTextViews.add(holder.tv_course_others);
			mLeftImages.add(holder.img_course_others);
		}
		// The position is written on every bind, so a recycled button always carries its current
		// row; changeOrderStatus matches on this tag.
		holder.tv_course_order.setTag(position);
		final HashMap<String, String> data = mDetails.get(position);

		holder.tv_trainerName.setText(mTrainerName);

		// START_TIME and END_TIME are expected as a date part and a time part separated by
		// whitespace, and only the second part is shown; a value with no whitespace makes index 1
		// throw.
		String[] startTime = data.get("START_TIME").split("\\s+");
		String[] endTime = data.get("END_TIME").split("\\s+");
		// An 8-character time has its trailing seconds removed, e.g. "09:30:00" becomes "09:30";
		// any other length is shown unchanged.
		if (startTime[1].length() == 8) {
			holder.tv_start_time.setText(startTime[1].replaceFirst(
					":\\d{2}$", ""));
		} else {
			holder.tv_start_time.setText(startTime[1]);
		}
		if (endTime[1].length() == 8) {
			holder.tv_end_time.setText(endTime[1]
					.replaceFirst(":\\d{2}$", ""));
		} else {
			holder.tv_end_time.setText(endTime[1]);
		}
		String ORDER_STATE = data.get("ORDER_STATE");
		holder.tv_detailclass.setText(data.get("NAME"));
		holder.tv_detailaddr.setText(data.get("CLUB_NAME"));
		// Both counts must be integer strings; a missing or non-numeric value throws
		// NumberFormatException while the row binds.
		int ORDERED_NUM = Integer.valueOf(data.get("ORDERED_NUM"));
		int LIMIT_NUM = Integer.valueOf(data.get("LIMIT_NUM"));
		holder.tv_course_others.setText("已预约 " + ORDERED_NUM + "/额定 "
				+ LIMIT_NUM);
		// A RECYCLE_STATE of "1" replaces the count text with the cancelled label; otherwise, a
		// full class (e.g. 10 booked of 10) gets the notify colour with triangle 2, and one with
		// room (e.g. 7 of 10) gets the ok colour with triangle 1.
		if ("1".equals(data.get("RECYCLE_STATE"))) {
			holder.tv_course_others.setText("已取消");
			holder.tv_course_others.setBackgroundResource(R.color.course_type_cancel);
			holder.img_course_others
					.setBackgroundResource(R.drawable.bg_flag_triangle_3);
		} else if (ORDERED_NUM >= LIMIT_NUM) {
			holder.tv_course_others.setBackgroundResource(R.color.course_type_notify);
			holder.img_course_others
					.setBackgroundResource(R.drawable.bg_flag_triangle_2);
		} else if (ORDERED_NUM < LIMIT_NUM) {
			holder.tv_course_others.setBackgroundResource(R.color.course_type_ok);
			holder.img_course_others
					.setBackgroundResource(R.drawable.bg_flag_triangle_1);
		}
		
		holder.img_course_type.setBackgroundResource(R.drawable.icon_lessons_pt_s);

		// ORDER_STATE "1" means this member holds a booking; the flag is set from the loaded row
		// data on every bind.
		if ("1".equals(ORDER_STATE)) {
			holder.tv_course_order.setBackgroundResource(R.drawable.btn_book_on);
			mIsOrdered[position] = true;
		} else {
			holder.tv_course_order
					.setBackgroundResource(R.drawable.btn_book_off);
			mIsOrdered[position] = false;
		}

		holder.tv_course_order.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Private classes (type 0) first fetch pay cards; the row position travels as a
				// string in the last parameter and is parsed back in doInBackground.
				if (mOrderType == 0) {
					mClassGuid = data.get("GUID");
					new GetPayCardsAsyncTask()
							.execute(new String[] { mClassGuid, mTrainerGuid,
									Constant.GUID, Constant.UTOKEN,
									"" + position });
				} else if (mOrderType == 1) {
					// Group classes (type 1) go through a confirm dialog: a booked row leads to a
					// cancel request, an unbooked row leads to a booking request with sinaSend
					// "1".
					if (mIsOrdered[position]) {
						String msg = "您确定要取消预约这节课程吗?";
						DialogUtils.showCommonDialog(mContext, "", msg, "",
								"算了", new DialogUtils.CommonDialogListener() {

									@Override
									public void onConfirm() {
										if (mOrderType == 1) {
											new CancelGroupClassOrderAsyncTask()
													.execute(new String[] {
															data.get("GUID"),
															Constant.GUID,
															Constant.UTOKEN,
															"" + position });
										}
									}

									@Override
									public void onCancel() {
									}
								});
					} else {
						String msg = "您确定要取消预约这节课程吗?";
						DialogUtils.showCommonDialog(mContext, "", msg, "",
								"算了", new DialogUtils.CommonDialogListener() {

									@Override
									public void onConfirm() {
										mClassGuid = data.get("GUID");
										new OrderGroupClassAsyncTask()
												.execute(new String[] {
														mClubGuId,
														mClassGuid,
														"1",
														Constant.GUID,
														Constant.UTOKEN
														,"" + position });
									}

									@Override
									public void onCancel() {
									}
								});
					}
				}
			}
		});

		// Tapping the row area opens the course detail screen with the class GUID and a course
		// type extra, group for type 1 and private for any other type.
		holder.layout_order.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mIntent = new Intent(mContext, MineCourseDetailActivity.class);
				mIntent.putExtra("classGuid", data.get("GUID"));
				if (mOrderType == 1) {
					mIntent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_G);
				} else {
					mIntent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_P);
				}
				mContext.startActivity(mIntent);
			}
		});

		return convertView;
	}

	/**
	 * 改变预约以及取消预约的状态
	 * 
	 * @param position
	 *            条目索引
	 * @param isOrder
	 *            true：做预约，false：取消预约
	 */
	private void changeOrderStatus(int position, boolean isOrder) {
		// Both counts are read from the row as it was loaded, not from what the views currently
		// show.
		HashMap<String, String> data = mDetails.get(position);

		String orderState = data.get("ORDER_STATE");
		int ordered = Integer.valueOf(data.get("ORDERED_NUM"));

		// Booked selects btn_book_on, triangle 2 and the notify colour; not booked selects
		// btn_book_off, triangle 1 and the ok colour. Both cases show the count text and never the
		// cancelled label.
		int imgOrderRes = isOrder ? R.drawable.btn_book_on
				: R.drawable.btn_book_off;
		int leftColor = isOrder ? R.drawable.bg_flag_triangle_2 : R.drawable.bg_flag_triangle_1;
		int tvOrderRes = isOrder ? R.color.course_type_notify : R.color.course_type_ok;
		if (isOrder) {
			ordered++;
		}

		// ORDERED_NUM is never rewritten, so the count is rebuilt from the loaded value on every
		// call. When the row loaded as booked ("1"), that value already includes this member.
		// Booking then nets zero (5 → 6 → 5). A cancel subtracts one (5 → 4). A row loaded
		// as "0" gains one on booking (5 → 6) and stays at 5 on cancel.
		if ("1".equals(orderState)) {
			ordered--;
			mIsFirst = false;
		}

		// The three lists share indices; only entries whose order button is tagged with this row
		// are changed.
		for (int i = 0; i < mImageViews.size(); i++) {
			if (!Integer.valueOf(position).equals(mImageViews.get(i).getTag())) {
				continue;
			}
			mImageViews.get(i).setBackgroundResource(imgOrderRes);
			mTextViews.get(i).setText(
					"已预约 " + ordered + "/额定 " + data.get("LIMIT_NUM"));
			mTextViews.get(i).setBackgroundResource(tvOrderRes);
			mLeftImages.get(i).setBackgroundResource(leftColor);
		}
	}

	// 获取网络图片
	public Bitmap returnBitMap(String url) {
		// Opens an HTTP connection to url and decodes the body into a Bitmap. Any exception, such
		// as a malformed or null url or an IO error, is printed and null is returned. The stream
		// and connection are released in every case. It does network IO, so Android requires it to
		// run off the main thread.
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			URL myFileUrl = new URL(url);
			conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			CommonUtil.closeQuietly(is);
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}

	/**
	 * 微信分享
	 * 
	 * @param shareUrl
	 *            分享地址
	 * @param title
	 *            分享标题
	 * @param content
	 *            分享内容
	 * @param bitmap
	 *            分享图标
	 */
	private void wechatShare(String shareUrl, String title, String content,
			Bitmap bitmap) {

		// A new API object is created and registered on every share.
		mWXApi = WXAPIFactory.createWXAPI(mContext, Constant.WX_APP_ID, true);

		// Each of the three checks shows a crouton and stops the share, unless Constant.isDebug is
		// set, in which case the share goes on regardless.
		if (!mWXApi.isWXAppInstalled()) {
			CroutonUtil.showCrouton(mContext, "没有安装微信，无法分享，请安装微信!",
					3);
			if (!Constant.isDebug) {
				return;
			}
		}

		// 判断版本号
		if (mWXApi.getWXAppSupportAPI() < 0x21020001) {
			CroutonUtil.showCrouton(mContext, "微信版本过低，无法分享，请升级您的微信!",
					3);
			if (!Constant.isDebug) {
				return;
			}
		}

		if (!mWXApi.registerApp(Constant.WX_APP_ID)) {
			CroutonUtil.showCrouton(mContext, "注册到微信失败，请稍后重试!",
					2);
			if (!Constant.isDebug) {
				return;
			}
		}

		// The prize key request is started before the message is built and uses the mClassGuid and
		// mPrizeKey values left by the latest order.
		new AddPrizeKeyAysnTask().execute(new String[] { mClassGuid,
				mPrizeKey, Constant.GUID, Constant.UTOKEN });

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = content;

		// A failed or missing download falls back to the app icon as the thumbnail.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.icon);
		}

		msg.thumbData = CommonUtil.bitmapToBytes(bitmap);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Tags the request with a time-based id so each share is distinguishable.
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// WXSceneTimeline posts to the user's timeline instead of a chat.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;

		mWXApi.sendReq(req);
		if (mWXDialog != null) {
			if (mWXDialog.isShowing()) {
				mWXDialog.dismiss();
			}
		}
	}

	/**
	 * Builds a transaction id from type plus the current millisecond time, e.g. "webpage" followed
	 * by the timestamp digits; a null type gives the digits alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * 获取WebService的数据结果（第二版本），子列表数据存入dataLists
	 * 
	 * @param interfaceName
	 *            接口名
	 * @return 主体字段组成的HashMap
	 */
	public static HashMap<String, String> getSoapResultDif(
			String interfaceName, String[] properties, String[] values,
			String[] properties1, String[] properties2, String[] properties3) {
		// Sends a SOAP request. Property 0 of the reply is a list of items, and each item holds
		// the plain fields named in properties1 followed by one child list for each name in
		// properties2. Plain fields from all items are merged into the returned map, so later
		// items overwrite earlier ones. The children of each named list, from every item, are
		// collected into maps keyed by properties3 and stored in the static dataLists, replacing
		// any list stored earlier under that name and shared by all instances. Any parse exception
		// is printed, and whatever has been gathered by then is returned.
		HashMap<String, String> datas = new HashMap<String, String>();
		String result = null;
		SoapObject detail = ServerRequestApi.doSoapRequest(interfaceName,
				properties, values);
		if (detail != null) {
			try {

				SoapObject soapChilds1 = null;
				SoapObject sopSoapObject = null;
				SoapObject sopSoapObjectDetail2 = null;
				SoapObject sopSoapObjectDetail3 = null;
				SoapObject sopSoapObjectDetail4 = null;
				soapChilds1 = (SoapObject) detail.getProperty(0);
				for (int i = 0; i < soapChilds1.getPropertyCount(); i++) {
					sopSoapObject = (SoapObject) soapChilds1.getProperty(i);
					// The plain field count is the item's property count minus the number of child
					// lists. For GetWeixinContent that is 12 − 1 = 11 keys. An item with more
					// properties than properties1 plus properties2 runs past the array, and the
					// exception ends parsing.
					for (int j = 0; j < sopSoapObject.getPropertyCount()
							- properties2.length; j++) {
						result = sopSoapObject.getProperty(properties1[j])
								.toString();
						datas.put(properties1[j], result);
					}
				}

				ArrayList<HashMap<String, String>> data2 = null;
				// Each named child list is rebuilt from scratch and gathers entries from every
				// item; e.g. "TRAINERS" yields one map per trainer with TRAINER_NAME and
				// TRAINER_WEIBO.
				for (int n = 0; n < properties2.length; n++) {
					data2 = new ArrayList<HashMap<String, String>>();
					for (int k = 0; k < soapChilds1.getPropertyCount(); k++) {
						sopSoapObjectDetail2 = (SoapObject) soapChilds1
								.getProperty(k);
						sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2
								.getProperty(properties2[n]);
						for (int i = 0; i < sopSoapObjectDetail3
								.getPropertyCount(); i++) {
							sopSoapObjectDetail4 = (SoapObject) sopSoapObjectDetail3
									.getProperty(i);
							HashMap<String, String> data3 = new HashMap<String, String>();
							for (int j = 0; j < properties3.length; j++) {
								result = sopSoapObjectDetail4
										.getProperty(properties3[j])
										.toString();
								data3.put(properties3[j], result);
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
		return datas;
	}

	/**
	 * 微信分享提示按钮
	 */
	private void showWeixinDialog() {
		// A new dialog is built on every call and can be dismissed by touching outside it; only a
		// tap on the WeChat image starts the share flow, using the current mClassGuid.
		mWXDialog = new Dialog(mContext, R.style.edit_AlertDialog_style);
		view = LayoutInflater.from(mContext).inflate(
				R.layout.mine_dialog_order_weixin, null);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mWXDialog.setContentView(view, lp);
		mWXDialog.setCanceledOnTouchOutside(true);
		ImageView img_weixin = (ImageView) view.findViewById(R.id.img_weixin);
		
		img_weixin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new GetWeixinContentAysnTask().execute(new String[] {
						mClassGuid, Constant.GUID, Constant.UTOKEN });
			}
		});
		mWXDialog.show();
	}

	/**
	 * 列表项视图缓存
	 */
	class CourseViewHolder {

		/** 开始时间 */
		TextView tv_start_time;

		/** 结束时间 */
		TextView tv_end_time;

		/** 教练名字 */
		TextView tv_trainerName;

		/** 课程类型 */
		ImageView img_course_type;

		/** 课程名称 */
		TextView tv_detailclass;

		/** 上课地址 */
		TextView tv_detailaddr;

		/** 预约人数左侧标记 */
		ImageView img_course_others;

		/** 预约人数 */
		TextView tv_course_others;

		/** 预约按钮 */
		ImageView tv_course_order;
		
		/**
		 * Row area whose tap opens the course detail screen.
		 */
		RelativeLayout layout_order;
	}

	/**
	 * 添加抽奖Asyn
	 * 
	 */
	class AddPrizeKeyAysnTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String[] properties = { "classGuid", "prizeKey", "memberGuid",
					"token" };
			String[] values = { params[0], params[1], params[2], params[3] };
			String[] keys = { "VALUE" };
			HashMap<String, String> data = AndroidTools.getSoapResult(
					"AddPrizeKey", properties, values, keys, 1);
			// Success only when a response was parsed and VALUE is "0".
			return data != null && "0".equals(data.get("VALUE")) ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(mContext, "抽奖请求已发送到服务器，请等待抽奖!",
						2);
			} else {
				CroutonUtil.showCrouton(mContext, "抽奖请求发送失败，请稍后重试!",
						3);
			}
		}
	}

	/**
	 * 團體課做預約
	 * 
	 */
	class OrderGroupClassAsyncTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask runs the two in that order.
		 */
		int position;

		@Override
		protected Boolean doInBackground(String... params) {
			String[] properties = { "clubGuid", "classGuid", "sinaSend",
					"memberGuid", "token" };
			String[] values = { params[0], params[1], params[2], params[3],
					params[4] };
			position = Integer.valueOf(params[5]);
			String[] keys = { "VALUE", "PRIZE_KEY", "ORDER_GUID" };
			mPrivateOrderData = AndroidTools.getSoapResult("OrderGroupClass",
					properties, values, keys, 1);
			// The prize key is stored whenever the response has data, even when VALUE is not "0".
			if (mPrivateOrderData != null && mPrivateOrderData.size() > 0) {
				mPrizeKey = mPrivateOrderData.get("PRIZE_KEY");
				return "0".equals(mPrivateOrderData.get("VALUE")) ? true
						: false;
			} else {
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(mContext);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the row is redrawn as booked and the share prompt opens; wechatShare
			// later uses mPrizeKey from this response.
			if (result) {
				changeOrderStatus(position,true);
				mIsOrdered[position] = true;
				showWeixinDialog();
			} else {
				// VALUE codes 1 to 4 each have a specific message; any other code, or no response,
				// shows nothing.
				String msg = mPrivateOrderData != null ? mPrivateOrderData
						.get("VALUE") : null;
				if ("1".equals(msg)) {
					CroutonUtil.showCrouton(mContext, "预约失败，健身豆不足!",
							3);
				} else if ("2".equals(msg)) {
					CroutonUtil.showCrouton(mContext, "预约失败，已超过预约时间!",
							2);
				} else if ("3".equals(msg)) {
					CroutonUtil.showCrouton(mContext, "预约失败，已预约过该团体课!",
							2);
				} else if ("4".equals(msg)) {
					CroutonUtil.showCrouton(mContext, "预约失败，会员不属于该俱乐部!",
							2);
				}
			}
			AndroidTools.cancleProgressDialog(mContext);
		}
	}

	/**
	 * 取消預約
	 * 
	 */
	class CancelGroupClassOrderAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		int position;

		@Override
		protected Boolean doInBackground(String... params) {
			String[] properties = { "classGuid", "memberGuid", "token" };
			String[] values = { params[0], params[1], params[2] };
			position = Integer.valueOf(params[3]);
			String[] keys = { "VALUE" };
			HashMap<String, String> data = AndroidTools.getSoapResult(
					"CancelGroupClassOrder", properties, values, keys, 1);
			// True only for a non-empty response whose VALUE is "0"; a null or empty response
			// counts as failure.
			return data != null && data.size() > 0 ? "0".equals(data
					.get("VALUE")) ? true : false : false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(mContext);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// The flag is cleared after the views change, so a later tap on this row goes the
				// booking way.
				changeOrderStatus(position,false);
				CroutonUtil.showCrouton(mContext, "取消成功!",
						1);
				mIsOrdered[position] = false;
			} else {
				CroutonUtil.showCrouton(mContext,"取消失败，请重试!",
						2);
			}
			AndroidTools.cancleProgressDialog(mContext);
		}

	}

	/**
	 * 取消预约私课的Aysn
	 */
	class CancelPrivateClassOrderAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		int position;

		@Override
		protected Boolean doInBackground(String... params) {

			String[] properties = { "classGuid", "memberGuid", "token" };
			String[] values = { params[0], params[1], params[2] };
			position = Integer.valueOf(params[3]);
			String[] keys = { "VALUE" };
			HashMap<String, String> data = AndroidTools.getSoapResult(
					"CancelPrivateClassOrder", properties, values, keys, 1);
			return data != null && data.size() > 0 ? "0".equals(data
					.get("VALUE")) ? true : false : false;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(mContext);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				changeOrderStatus(position,false);
				CroutonUtil.showCrouton(mContext, "取消成功!",
						1);
				mIsOrdered[position] = false;
			} else {
				CroutonUtil.showCrouton(mContext, "未获取到可以用于结算的课程卡数据!",
						3);
			}
			AndroidTools.cancleProgressDialog(mContext);
		}

	}

	/**
	 * 私课做预约的Asyn
	 * 
	 */
	class OrderPrivateClassAsyncTask extends AsyncTask<String, Void, Boolean> {

		int position;

		@Override
		protected Boolean doInBackground(String... params) {

			String[] properties = { "trainerGuid", "classGuid", "cardGuid",
					"sinaSend", "memberGuid", "token" };
			String[] values = { params[0], params[1], params[2], params[3],
					params[4], params[5] };
			position = Integer.valueOf(params[6]);
			String[] keys = { "VALUE", "PRIZE_KEY", "ORDER_GUID" };
			HashMap<String, String> data = AndroidTools.getSoapResult(
					"OrderPrivateClass", properties, values, keys, 1);
			// mOrderResult and mPrizeKey are only assigned when the response has data.
			if (data != null && data.size() > 0) {
				mPrizeKey = data.get("PRIZE_KEY");
				mOrderResult = data.get("VALUE");
				return "0".equals(data.get("VALUE")) ? true : false;
			} else {
				return false;
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(mContext);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Success updates the row in place and opens the share prompt; failure maps VALUE
			// codes 1 to 4 to specific messages and shows a generic retry message for anything
			// else.
			if (result) {
				changeOrderStatus(position,true);
				mIsOrdered[position] = true;
				showWeixinDialog();
			} else {
				if ("1".equals(mOrderResult)) {
					CroutonUtil.showCrouton(mContext, "预约失败，该私教课已约满!",
							2);
				} else if ("2".equals(mOrderResult)) {
					CroutonUtil.showCrouton(mContext, "预约失败，已超过预约时间!",
							2);
				} else if ("3".equals(mOrderResult)) {
					CroutonUtil.showCrouton(mContext, "预约失败，已经预约过该私教课!",
							2);
				} else if ("4".equals(mOrderResult)) {
					CroutonUtil.showCrouton(mContext, "预约失败，剩余课时或剩余预约数不足!",
							3);
				} else {
					CroutonUtil.showCrouton(mContext, "预约失败，请稍后重试!",
							2);
				}
			}
			AndroidTools.cancleProgressDialog(mContext);
		}
	}

	/**
	 * 获取微信的Aysn
	 * 
	 */
	class GetWeixinContentAysnTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Main fields of the share content; the TRAINERS sub-list goes into the static dataLists
		 * and is not read here.
		 */
		private HashMap<String, String> datas;

		@Override
		protected Boolean doInBackground(String... params) {
			String[] properties = { "classGuid", "memberGuid", "token" };
			String[] values = { params[0], params[1], params[2] };
			// 主体字段
			String[] keys = { "CLASS_NAME", "CLASS_PLACE", "CLASS_START_TIME",
					"CLASS_END_TIME", "CLUB_NAME", "CLUB_SITE", "CLUB_WEIBO",
					"SHAREURL", "SHARE_TITLE", "SHARE_DESCRIPTION",
					"SHARE_PHOTO" };

			// 子列表名字
			String[] keyLists = { "TRAINERS" };

			// 子列表中每项的字段
			String[] keyDetails = { "TRAINER_NAME", "TRAINER_WEIBO" };

			datas = BookPersonalAdapter2.getSoapResultDif(
					"GetWeixinContent", properties, values, keys, keyLists,
					keyDetails);
			// Success means at least one main field was parsed.
			return datas != null && datas.size() > 0 ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// The image download and share run on a separate thread because returnBitMap does
				// network IO; SHARE_PHOTO is used as the image URL.
				new Thread(new Runnable() {

					@Override
					public void run() {
						Looper.prepare();
						String photo = datas.get("SHARE_PHOTO");
						String shareUrl = datas.get("SHAREURL");
						String title = datas.get("SHARE_TITLE");
						String description = datas.get("SHARE_DESCRIPTION");
						Bitmap bitmap = returnBitMap(photo);
						wechatShare(shareUrl, title, description, bitmap);
					}
				}).start();
			} else {
				CroutonUtil.showCrouton(mContext, "抽奖请求发送失败，请稍后重试!",
						2);
			}
		}
	}

	class GetPayCardsAsyncTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Row data for mPosition, captured in doInBackground and used for the class GUID in the
		 * dialogs below.
		 */
		HashMap<String, String> data;
		private int mPosition;
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A booked row goes on even with no cards, because a cancel needs no card; an unbooked
			// row goes on only when cards were returned.
			if (result || mIsOrdered[mPosition]) {
				if (mCardsDatas != null && mCardsDatas.size() > 0) {
					mSpinnerObs = new String[mCardsDatas.size()];
					mSpinnerObsData = new String[mCardsDatas.size()];

					// Each card gives one encoded entry and one label at the same index, e.g. GUID
					// g1, NAME Gold, CLASS_REMAIN_NUM 10 and ORDER_REMAIN_NUM 3 give
					// "g1:Gold:10:3" and "Gold 3/10".
					for (int i = 0; i < mCardsDatas.size(); i++) {
						mSpinnerObs[i] = mCardsDatas.get(i).get("GUID")
								+ ":" + mCardsDatas.get(i).get("NAME") + ":"
								+ mCardsDatas.get(i).get("CLASS_REMAIN_NUM")
								+ ":"
								+ mCardsDatas.get(i).get("ORDER_REMAIN_NUM");

						mSpinnerObsData[i] = mCardsDatas.get(i).get("NAME")
								+ " "
								+ mCardsDatas.get(i).get("ORDER_REMAIN_NUM")
								+ "/"
								+ mCardsDatas.get(i).get("CLASS_REMAIN_NUM");
					}
				}

				// A booked row is offered a cancel, sent to the private or group cancel task by
				// mOrderType.
				if (mIsOrdered[mPosition]) {
					String msg = "您确定要取消预约这节课程吗?";
					DialogUtils.showCommonDialog(mContext, "", msg, "",
							"算了", new DialogUtils.CommonDialogListener() {

								@Override
								public void onConfirm() {
									if (mOrderType == 0) {
										new CancelPrivateClassOrderAsyncTask()
												.execute(new String[] {
														data.get("GUID"),
														Constant.GUID,
														Constant.UTOKEN,
														"" + mPosition });
									} else if (mOrderType == 1) {
										new CancelGroupClassOrderAsyncTask()
												.execute(new String[] {
														data.get("GUID"),
														Constant.GUID,
														Constant.UTOKEN,
														"" + mPosition });
									}
								}

								@Override
								public void onCancel() {
								}
							});
				} else {
					// For private classes, the picked index selects the card; its GUID is the text
					// before the first ':' of the encoded entry, so it relies on the GUID
					// containing no ':'. sinaSend is sent as "0".
					if (mOrderType == 0) {
						String title = mContext.getResources().getString(
								R.string.coach_detail11);
						DialogUtils.showDialogList(mContext, title,
								mSpinnerObsData, null, true,
								new DialogUtils.DialogItemClickLister() {

									@Override
									public void onItemClick(int position) {
										mIsSendWeibo = 0;
										mCardGuid = mSpinnerObs[position]
												.split(":")[0];
										mClassGuid = data.get("GUID");
										new OrderPrivateClassAsyncTask()
												.execute(new String[] {
														mTrainerGuid,
														mClassGuid,
														mCardGuid,
														"" + mIsSendWeibo,
														Constant.GUID,
														Constant.UTOKEN,
														"" + mPosition });
									}
								});
					} else if (mOrderType == 1) {
						CroutonUtil.showCrouton(mContext, "处理团体课的预约，该预约不需要课程卡!",
								1);
						new OrderGroupClassAsyncTask()
								.execute(new String[] { mClubGuId,
										data.get("GUID"), "1", Constant.GUID,
										Constant.UTOKEN, "" + mPosition });
					}
				}
			} else {
				// Reached when no card came back and the row is not booked.
				CroutonUtil.showCrouton(mContext, "您没有可用于结算的课程卡!",
						3);
			}
			AndroidTools.cancleProgressDialog(mContext);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(mContext);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] properties = { "classGuid", "trainerGuid", "memberGuid",
					"token" };
			String[] values = { params[0], params[1], params[2], params[3] };
			// The row position and data are taken from the last parameter before the request, so
			// onPostExecute and the dialogs use the same row.
			mPosition = Integer.valueOf(params[4]);
			data = mDetails.get(mPosition);
			String[] keys = { "GUID", "NAME", "CLASS_REMAIN_NUM",
					"ORDER_REMAIN_NUM" };
			mCardsDatas = AndroidTools.getSoapResultLists("GetPayCardsByClub",
					properties, values, keys, 2);
			// Success means at least one card row came back; mCardsDatas keeps the result for
			// onPostExecute.
			return mCardsDatas != null && mCardsDatas.size() > 0 ? true : false;
		}
	}

}
