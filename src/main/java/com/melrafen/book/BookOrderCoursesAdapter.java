/*
 * Adapter that renders course rows and lets the user book or cancel a private class (orderType 0)
 * or a group class (orderType 1) through SOAP calls run in AsyncTasks. Tapping a row's booking
 * button either runs a pay-card lookup first (private) or goes straight to a confirm dialog
 * (group); the resulting task updates the button image through imageViews by tag and flips
 * isOrdered. A successful booking opens a share dialog, whose icon fetches share content,
 * downloads a photo on a worker thread and posts to the WeChat timeline, which also submits the
 * prize key. Tasks pass results through adapter fields such as classGuid, prizeKey, datas_cards
 * and orderResult, so each reads whatever the most recent writer left there.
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
import com.tencent.mm.sdk.modelmsg.WXTextObject;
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
import java.util.Calendar;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * 课程list适配器
 *
 */
public class BookOrderCoursesAdapter extends BaseAdapter {

	/**
	 * Used for inflating rows and dialogs, showing messages, starting the detail screen and
	 * creating the WeChat API.
	 */
	private Activity context;
	/**
	 * Row data. Each map needs START_TIME and END_TIME as a date part and a time part separated by
	 * whitespace, and numeric ORDERED_NUM and LIMIT_NUM, or getView throws.
	 */
	private ArrayList<HashMap<String, String>> details;

	/**
	 * Written by GetPayCardsByClubAsyncTask.doInBackground and read in its onPostExecute to build
	 * the card choice list.
	 */
	private ArrayList<HashMap<String, String>> datas_cards;
	/**
	 * Created by showWeixinDialog; wechatShare dismisses it after sending, and sendResp dismisses
	 * it first, so it must already exist there.
	 */
	Dialog wx_dialog ;
	View view;
	/**
	 * Per-row booked flag indexed by list position. It decides whether a tap cancels or books, and
	 * it is only allocated when details is non-empty.
	 */
	boolean[] isOrdered;
	
	/**
	 * Reset to 0 before a private booking and sent as the sinaSend request value.
	 */
	int isSendWeibo = 0;

	/**
	 * classGuid is written by the click handlers before a task starts and is reused later by
	 * sharing and the prize-key request. ORDER_GUID is stored from booking responses.
	 */
	String date,trainerGuid,classGuid,clubGuId,cardGuid,ORDER_GUID;
	/**
	 * Last OrderGroupClass response; the UI-thread callback reads its VALUE to pick the failure
	 * message.
	 */
	HashMap<String, String> groupOrderData;
	Intent intent ;
	/**
	 * 0：私教；1：团课；
	 */
	int orderType = 0;
	/**
	 * startTime and endTime are overwritten on every bind. spinnerObs and spinnerObsData are
	 * parallel arrays: the same index holds a card's encoded record and its display label.
	 */
	String[] startTime, endTime, spinnerObs,spinnerObsData;
	
	/**
	 * prizeKey comes from the latest booking response. The other three hold the VALUE code of the
	 * last cancel or booking response.
	 */
	String prizeKey,retCancelPStrCode,retCancelGStrCode,orderResult;
	/**
	 * Filled once in the constructor from the current date; month is zero-based, as Calendar
	 * returns it.
	 */
	int year, month, day;
	Calendar c;

	/**
	 * A single holder shared by all rows, reassigned on every getView call.
	 */
	CourseViewHolder holder = null;
	ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	/**
	 * Static, so it is shared by every adapter instance. getSoapResultDif stores nested lists
	 * here, keyed by the nested property name.
	 */
	static HashMap<String, ArrayList<HashMap<String, String>>> dataLists = new HashMap<String, ArrayList<HashMap<String, String>>>();

	/**
	 * Both lists grow by one entry on every bind, including re-binds of the same row, so indexes
	 * here do not track list positions.
	 */
	ArrayList<String> COURSE_CLUB = new ArrayList<String>();
	ArrayList<String> CLUB_LOGO = new ArrayList<String>();
	
	/**
	 * Set to the row position once share content has arrived.
	 */
	int positionShare = 0;

	IWXAPI api;

	/**
	 * Needs non-null details for getCount and getView to work.
	 */
	public BookOrderCoursesAdapter(ArrayList<HashMap<String, String>> details,
			String date, String trainerGuid, Activity context, int orderType,
			String clubGuid) {
		this.details = details;

		this.context = context;
		this.date = date;
		this.trainerGuid = trainerGuid;
		this.orderType = orderType;
		// isOrdered gets one slot per row, all false, until getView reads each row's ORDER_STATE.
		if (details != null && details.size() > 0) {
			isOrdered = new boolean[details.size()];
			for (int i = 0; i < details.size(); i++) {
				isOrdered[i] = false;
			}
		}
		// 初始化当前日期
		c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		this.clubGuId = clubGuid;
		if (imageViews != null) {
			imageViews.clear();
		}
	}

	/**
	 * The count follows the current size of the list that was passed in.
	 */
	public int getCount() {
		return details.size();
	}

	public Object getItem(int position) {
		return details.get(position);
	}

	/**
	 * The row position doubles as the id, so ids are not stable when rows are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches a row's views so findViewById runs only when a row is first inflated.
	 */
	class CourseViewHolder {
		TextView tv_course_date;
		TextView tv_course_day;
		TextView tv_course_month;
		ImageView img_course_type;
		TextView tv_detailtime;
		TextView tv_detailclass;
		TextView tv_detailaddr;
		ImageView img_course_others;
		TextView tv_course_others;
		ImageView tv_course_order;
		RelativeLayout layout_order;

		ImageView img_course_video;
	}

	/**
	 * Binds one row. The listeners are re-created on every bind so they capture this row's final
	 * position and map.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new CourseViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.mine_course_order_template, null);
			holder.tv_course_date = (TextView) convertView
					.findViewById(R.id.tv_course_date);

			holder.tv_course_day = (TextView) convertView
					.findViewById(R.id.tv_course_day);
			holder.tv_course_month = (TextView) convertView
					.findViewById(R.id.tv_course_month);
			holder.tv_detailtime = (TextView) convertView
					.findViewById(R.id.tv_detailtime);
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

			// Added only when a row view is first inflated, not when a view is recycled. The tasks
			// later find entries here by the row position kept in each button's tag.
			imageViews.add(holder.tv_course_order);

			holder.img_course_video = (ImageView) convertView
					.findViewById(R.id.img_course_video);

			convertView.setTag(holder);
		} else {
			holder = (CourseViewHolder) convertView.getTag();
		}
		// The tag is reset on every bind, so a recycled button carries the position it now shows.
		holder.tv_course_order.setTag(position);
		final HashMap<String, String> data = details.get(position);
		// A START_TIME shaped like yyyy-MM-dd HH:mm:ss splits into the date part and the time
		// part. Splitting the date part on '-' gives the day at index 2 and the month at index 1.
		startTime = data.get("START_TIME").split("\\s+");
		endTime = data.get("END_TIME").split("\\s+");

		holder.tv_course_day.setText(startTime[0].split("-")[2]);
		holder.tv_course_month.setText(startTime[0].split("-")[1] + "月");

		// 带秒的时间去掉秒部分
		if (startTime[1].length() == 8) {
			holder.tv_detailtime.setText(startTime[1].replaceFirst(

			":\\d{2}$", "") + " - " + endTime[1].replaceFirst(":\\d{2}$", ""));
		} else {
			holder.tv_detailtime.setText(startTime[1] + " - " + endTime[1]);
		}

		// 0：未预约 1：已预约
		String ORDER_STATE = data.get("ORDER_STATE");
		holder.tv_detailclass.setText(data.get("NAME"));
		holder.tv_detailaddr.setText(data.get("CLUB_NAME"));

		// 是否有录像
		if ("1".equals(data.get("HASVIDEO"))) {
			holder.img_course_video.setVisibility(View.VISIBLE);
		} else {
			holder.img_course_video.setVisibility(View.GONE);
		}

		// Appended on every bind, not once per row.
		COURSE_CLUB.add(data.get("NAME") + "-" + data.get("CLUB_NAME"));
		CLUB_LOGO.add(data.get("CLUB_LOGO"));
		// Integer.valueOf throws NumberFormatException when a value is missing or not numeric.
		int ORDERED_NUM = Integer.valueOf(data.get("ORDERED_NUM"));
		int LIMIT_NUM = Integer.valueOf(data.get("LIMIT_NUM"));
		// With 3 booked out of 10, the label reads 已预约 3/额定 10.
		holder.tv_course_others.setText("已预约 " + ORDERED_NUM + "/额定 " + LIMIT_NUM);

		// A recycled course (RECYCLE_STATE "1") replaces the count label with the cancelled text.
		// Otherwise 10/10 gets the full style and 3/10 the available style.
		if ("1".equals(data.get("RECYCLE_STATE"))) {
			holder.tv_course_others.setText("已取消");
			holder.tv_course_others.setBackgroundResource(R.color.course_type_cancel);
			holder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_3);
		} else {
			if (ORDERED_NUM >= LIMIT_NUM) {
				holder.tv_course_others.setBackgroundResource(R.color.course_type_notify);
				holder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_2);
			} else if (ORDERED_NUM < LIMIT_NUM) {
				holder.tv_course_others.setBackgroundResource(R.color.course_type_ok);
				holder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_1);
			}
		}

		// The type icon is the same for every row, whatever the order type.
		int course_type_id = R.drawable.icon_lessons_pt_s;
		holder.img_course_type.setBackgroundResource(course_type_id);

		// 是否预约
		if ("1".equals(ORDER_STATE)) {
			holder.tv_course_order.setBackgroundResource(R.drawable.btn_book_on);
			isOrdered[position] = true;
		} else {
			holder.tv_course_order.setBackgroundResource(R.drawable.btn_book_off);
			isOrdered[position] = false;
		}

		holder.tv_course_order.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				/**
				 * 0：私教 1：团课
				 */
				if (orderType == 0) {// 私教的预约	
					// A private class always starts with the card lookup, even when it is already
					// booked. That task's onPostExecute then decides between cancelling and
					// booking.
					classGuid = data.get("GUID");	
					new GetPayCardsByClubAsyncTask().execute(classGuid,
							trainerGuid, Constant.GUID, Constant.UTOKEN,
							"" + position);

				} else if (orderType == 1) {// 团课取消、预约
					// A group class decides here from isOrdered and asks for confirmation; 算了 is
					// the dismiss button's label.
					if (isOrdered[position]) {// 取消预约
						String msg = "您确定要取消预约这节课程吗?";
						DialogUtils.showCommonDialog(context, "", msg, "", "算了",
								new DialogUtils.CommonDialogListener() {
									@Override
									public void onConfirm() {
										if (orderType == 1) {
											new CancelGroupClassOrderAsyncTask().execute(data.get("GUID"),
															Constant.GUID, Constant.UTOKEN,
															"" + position);
											
										}
									}

									@Override
									public void onCancel() {

									}
								});
					
					} else {
						String msg = "您确定要预约这节课程吗?";
						DialogUtils.showCommonDialog(context, "", msg, "", "算了", new DialogUtils.CommonDialogListener() {
									@Override
									public void onConfirm() {
										classGuid = data.get("GUID");
										// The group booking always sends "1" as sinaSend and
										// passes the row position as the sixth argument.
										new OrderGroupClassAsyncTask().execute(clubGuId, classGuid,
														"1", Constant.GUID, Constant.UTOKEN, ""+ position);
									}

									@Override
									public void onCancel() {
									}
								});

					}
				}

			}

		});

		// Tapping the row body opens the detail screen with the class GUID and a course type that
		// follows orderType.
		holder.layout_order.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				intent = new Intent(context,
						MineCourseDetailActivity.class);
				intent.putExtra("classGuid", data.get("GUID"));
				if (orderType == 1) {
					intent.putExtra(Constant.COURSE_TYPE,Constant.COURSE_TYPE_G);
				} else {
					intent.putExtra(Constant.COURSE_TYPE,Constant.COURSE_TYPE_P);
				}
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * 微信分享
	 * 
	 * @param shareUrl
	 * @param title
	 * @param content
	 * @param bitmap
	 */
	private void wechatShare(String shareUrl, String title,
			String content, Bitmap bitmap) {
		// 判断是否装了微信客户端
		api = WXAPIFactory.createWXAPI(context, Constant.WX_APP_ID, true);

		// This runs on a worker thread started by GetWeixinContentAysnTask. Each of the three
		// checks shows a message and returns, unless Constant.isDebug is true, in which case
		// sending continues.
		if (!api.isWXAppInstalled()) {
			CroutonUtil.showCrouton(context, "没有安装微信，无法分享，请安装微信!",
					3);
			if (!Constant.isDebug) {
				return;
			}
		}
		// The installed client's supported API level is compared against the fixed threshold used
		// throughout this class.
		if (api.getWXAppSupportAPI() < 553779201) {
			CroutonUtil.showCrouton(context, "微信版本过低，无法分享，请升级您的微信!",
					3);
			if (!Constant.isDebug) {
				return;
			}
		}
		if (!api.registerApp(Constant.WX_APP_ID)) {
			CroutonUtil.showCrouton(context, "注册到微信失败，请稍后重试!",
					2);
			if (!Constant.isDebug) {
				return;
			}
		}
		// The prize key is submitted before the message is sent, whatever the send outcome, using
		// the classGuid and prizeKey fields left by the last booking.
		new AddPrizeKeyAysnTask().execute(classGuid, prizeKey, Constant.GUID, Constant.UTOKEN);

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = content;

		// When returnBitMap got no image, the app icon is used as the thumbnail.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.icon);
		}
		msg.thumbData = CommonUtil.bitmapToBytes(bitmap);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// A transaction id such as "webpage" followed by the current milliseconds keeps each
		// request distinct.
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// The timeline scene posts to the user's moments, not to a chat.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;

		api.sendReq(req);
		// The share dialog closes only after the request has been handed to the client.
		if (wx_dialog != null && wx_dialog.isShowing()) {
			wx_dialog.dismiss();
		}
	}

	/**
	 * Does blocking network I/O, so callers must run off the main thread. Any failure, including a
	 * null or malformed URL, is printed and yields null. The connection is always disconnected,
	 * and the stream is closed once opened.
	 */
	public Bitmap returnBitMap(String url) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		try {
			URL myFileUrl = new URL(url);
			conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return bitmap;
	}

	/**
	 * With type null the id is just the current milliseconds. Otherwise the type is prefixed,
	 * giving webpage followed by the digits.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * 分享文字
	 * 
	 * @param content
	 */
	void sendResp(String content) {
		// Dismisses wx_dialog before anything else, so the share dialog must have been created. It
		// sends a text-only message, and submits the prize key only when all checks pass.
		wx_dialog.dismiss();

		// 判断是否装了微信客户端
		api = WXAPIFactory.createWXAPI(context, Constant.WX_APP_ID, true);
		api.registerApp(Constant.WX_APP_ID);

		if (!api.isWXAppInstalled()) {
			CroutonUtil.showCrouton(context, "没有安装微信，无法分享，请安装微信!",
					3);
		} else if (api.getWXAppSupportAPI() < 553779201) {
			CroutonUtil.showCrouton(context, "微信版本过低，无法分享，请升级您的微信!",
					3);
		} else if (!api.registerApp(Constant.WX_APP_ID)) {
			CroutonUtil.showCrouton(context, "注册到微信失败，请稍后重试!",
					2);
		} else {

			WXTextObject textObj = new WXTextObject();
			textObj.text = content;

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = content;

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);

			new AddPrizeKeyAysnTask().execute(classGuid, prizeKey, Constant.GUID, Constant.UTOKEN);

		}

	}
	
	/**
	 * Parses a nested SOAP reply and returns its flat fields as one map; the nested lists go to
	 * dataLists. A null reply gives an empty map.
	 */
	public static HashMap<String, String> getSoapResultDif(String methodStr,
			String[] pKeys, String[] pValues, String[] properties1,
			String[] properties2, String[] properties3) {
		// 要返回的值
		HashMap<String, String> datas = new HashMap<String, String>();
		SoapObject detail = ServerRequestApi.doSoapRequest(methodStr, pKeys,
				pValues);

		if (detail != null) {
			try {
				// Property 0 holds the item list. Each item has flat fields followed by nested
				// ones, so only count minus properties2.length names are read, in properties1
				// order.
				SoapObject soapChilds1 = (SoapObject) detail.getProperty(0);

				for (int i = 0; i < soapChilds1.getPropertyCount(); i++) {
					SoapObject sopSoapObject = (SoapObject) soapChilds1
							.getProperty(i);
					for (int k = 0; k < sopSoapObject.getPropertyCount()
							- properties2.length; k++) {
						// Flat names are assigned by position. For GetWeixinContent, 11 flat plus
						// 1 nested field makes 12 properties, so k runs from 0 to 10. A later item
						// overwrites keys set by an earlier one.
						String property = properties1[k];// 除去multiple属性的其他正常属性
						
						datas.put(property, sopSoapObject.getProperty(property)
								.toString());
					}
				}

				// For each nested name, the children from every item are collected into one list
				// of maps keyed by properties3.
				for (int j = 0; j < properties2.length; j++) {
					ArrayList<HashMap<String, String>> data2 = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < soapChilds1.getPropertyCount(); i++) {
						SoapObject sopSoapObjectDetail2 = (SoapObject) soapChilds1
								.getProperty(i);

						SoapObject sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2
								.getProperty(properties2[j]);

						for (int t = 0; t < sopSoapObjectDetail3
								.getPropertyCount(); t++) {
							SoapObject sopSoapObjectDetail4 = (SoapObject) sopSoapObjectDetail3
									.getProperty(t);

							HashMap<String, String> data3 = new HashMap<String, String>();

							for (int g = 0; g < properties3.length; g++) {
								data3.put(properties3[g],

								sopSoapObjectDetail4
										.getProperty(properties3[g]).toString());
							}

							data2.add(data3);

						}

					}
					
					dataLists.put(properties2[j], data2);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return datas;

	}
	
	/**
	 * 显示微信分享窗口
	 */
	private void showWeixinDialog(final int position) {
		// A new dialog is built on every call and replaces the wx_dialog and view fields.
		wx_dialog = new Dialog(context, R.style.edit_AlertDialog_style);
		view = LayoutInflater.from(context).inflate(
				R.layout.mine_dialog_order_weixin, null);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		wx_dialog.setContentView(view, lp);
		wx_dialog.setCanceledOnTouchOutside(true);

		ImageView img_weixin = (ImageView) view.findViewById(R.id.img_weixin);
		img_weixin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the row position and the current classGuid field, which is the class most
				// recently booked through a click handler.
				new GetWeixinContentAysnTask().execute(""+position,classGuid,
						Constant.GUID, Constant.UTOKEN );

			}
		});
		if (wx_dialog != null && !wx_dialog.isShowing()) {
			wx_dialog.show();
		}
		
		
		
	}
	
	/**
	 * 私教预约
	 * 
	 */
	class GetPayCardsByClubAsyncTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * position and data are set in doInBackground and read in onPostExecute, which AsyncTask
		 * runs after it.
		 */
		int position;
		HashMap<String, String> data; 
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Cards were found, or the course is already booked, in which case the cancel flow
			// runs without needing a card.
			if (result || isOrdered[position]) {
				if (datas_cards != null && datas_cards.size() > 0) {
					// A card with GUID g1, NAME Card, CLASS_REMAIN_NUM 5 and ORDER_REMAIN_NUM 2
					// gives the record g1:Card:5:2 and the label Card 2/5.
					spinnerObs = new String[datas_cards.size()];
					spinnerObsData = new String[datas_cards.size()];
					for (int i = 0; i < datas_cards.size(); i++) {
						spinnerObs[i] = datas_cards.get(i).get("GUID") + ":"
								+ datas_cards.get(i).get("NAME") + ":"
								+ datas_cards.get(i).get("CLASS_REMAIN_NUM")
								+ ":"
								+ datas_cards.get(i).get("ORDER_REMAIN_NUM");

						spinnerObsData[i] = 
								datas_cards.get(i).get("NAME") + " "
										+ datas_cards.get(i).get("ORDER_REMAIN_NUM")
										+ "/"
										+ datas_cards.get(i).get("CLASS_REMAIN_NUM");
								
					}
				}

				// This branch is reached when the card lookup returned at least one card or the
				// course is already booked; otherwise the no-card message below is shown.
				if (isOrdered[position]) {// 取消预约
					String msg = "您确定要取消预约这节课程吗?";
					// Cancelling goes through a confirm dialog and picks the cancel task by
					// orderType.
					DialogUtils.showCommonDialog(context, "", msg, "", "算了",
							new DialogUtils.CommonDialogListener() {
								@Override
								public void onConfirm() {
									if (orderType == 0) {// 私教
										new CancelPrivateClassOrderAsyncTask()
												.execute(data.get("GUID"), Constant.GUID,
														Constant.UTOKEN, "" + position);
									} else if (orderType == 1) {// 团课
										new CancelGroupClassOrderAsyncTask()
												.execute(data.get("GUID"), Constant.GUID,
														Constant.UTOKEN, "" + position);

									} else {
										if(Constant.isDebug){
											CroutonUtil.showCrouton(
													context,
													"取消预约的类型传递错误!",
													3);
										}
									}
								}

								@Override
								public void onCancel() {

								}
							});
				
				} else {// 私教预约

					// Shows the card list. In the item callback, position is the chosen card's
					// index, and the card GUID is taken as the text before the first ':' of its
					// record.
					if (orderType == 0) {
						String title = context.getResources().getString(
								R.string.coach_detail11);
						DialogUtils.showDialogList(context, title,
								spinnerObsData, null, true,
								new DialogUtils.DialogItemClickLister() {

									@Override
									public void onItemClick(int position) {
										isSendWeibo = 0;
										cardGuid = spinnerObs[position]
												.split(":")[0];
										classGuid = data.get("GUID");
										// 传课程所在行的位置，而不是所选卡的位置
										new OrderPrivateClassAsyncTask()
												.execute(trainerGuid,
														classGuid, cardGuid,
														"" + isSendWeibo, Constant.GUID,
														Constant.UTOKEN, "" + GetPayCardsByClubAsyncTask.this.position);

									}
								});
					} else if (orderType == 1) {
						CroutonUtil.showCrouton(context,"处理团体课的预约，该预约不需要课程卡!",2);
						if(Constant.BING_WEIBO){
							new OrderGroupClassAsyncTask().execute(clubGuId, data.get("GUID"),"1", Constant.GUID, Constant.UTOKEN);
						}else{
							new OrderGroupClassAsyncTask().execute(clubGuId, data.get("GUID"),"0", Constant.GUID, Constant.UTOKEN);
						}

					}
				}
			} else {
				// Reached when there are no cards and the course is not booked.
				CroutonUtil.showCrouton(context, "您没有可用于结算的课程卡!",
						3);
			}	

			// The progress dialog closes on every path.
			AndroidTools.cancleProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(context);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Sends the class, trainer, member and token; the row position comes in as the fifth
			// argument.
			String[] pKeys = { "classGuid", "trainerGuid", "memberGuid",
					"token" };
			String[] pValues = { params[0], params[1], params[2], params[3] };
			position = Integer.valueOf(params[4]);
			data = details.get(position);
			String[] properties = { "GUID", "NAME", "CLASS_REMAIN_NUM",
					"ORDER_REMAIN_NUM" };
			datas_cards = AndroidTools.getSoapResultLists("GetPayCardsByClub", pKeys, pValues,
					properties, 2);
			return datas_cards != null && datas_cards.size() > 0 ? true : false;
		}
	}
	
	/**
	 * 取消私教预约
	 */
	class CancelPrivateClassOrderAsyncTask extends
			AsyncTask<String, Void, Boolean> {

		int position;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// Resets the button image for this row position and clears its booked flag.
				CommonUtil.setBackgroundByTag(imageViews, position, R.drawable.btn_book_off);
				CroutonUtil.showCrouton(context, "取消成功!",1);
				isOrdered[position] = false;
			} else {
				if ("4".equals(retCancelPStrCode)) {
					CroutonUtil.showCrouton(context, "取消预约失败，该私教课已签到或已评分!",2);
				} else {
					CroutonUtil.showCrouton(context, "未获取到可以用于结算的课程卡数据!", 2);
				}
			}

			AndroidTools.cancleProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(context);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] pKeys = { "classGuid", "memberGuid", "token" };
			String[] pValues = { params[0], params[1], params[2] };
			position = Integer.valueOf(params[3]);
			String[] properties = { "VALUE" };
			HashMap<String, String> data = AndroidTools.getSoapResult("CancelPrivateClassOrder", pKeys, pValues,
					properties, 1);

			
			// Succeeds only when VALUE is "0". VALUE is kept in retCancelPStrCode so the callback
			// can show the "4" (already signed in or rated) message.
			return data != null && data.size() > 0 ? 
					("0".equals(retCancelPStrCode = data.get("VALUE"))?true:false)
					: false;
			
			
		}
	}

	/**
	 * 预约私教
	 */
	class OrderPrivateClassAsyncTask extends AsyncTask<String, Void, Boolean> {
		int position;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the button switches on, the flag is set and the share dialog opens.
			// Otherwise orderResult codes 1 to 4 pick a specific message, and any other code a
			// generic one.
			if (result) {

				CommonUtil.setBackgroundByTag(imageViews, position, R.drawable.btn_book_on);
				isOrdered[position] = true;
				// 预约成功后弹出微信分享dialog
				showWeixinDialog(position);

			} else if ("1".equals(orderResult)) {
				CroutonUtil.showCrouton(context, "预约失败，该私教课已约满!", 2);
			} else if ("2".equals(orderResult)) {
				CroutonUtil.showCrouton(context, "预约失败，已超过预约时间!",
						2);
			} else if ("3".equals(orderResult)) {
				CroutonUtil.showCrouton(context, "预约失败，已经预约过该私教课!",
						2);
			} else if ("4".equals(orderResult)) {
				CroutonUtil.showCrouton(context, "预约失败，剩余课时或剩余预约数不足!",
						3);
			} else {
				CroutonUtil.showCrouton(context, "预约失败，请稍后重试!",
						2);
			}

			AndroidTools.cancleProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(context);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] pKeys = { "trainerGuid", "classGuid", "cardGuid",
					"sinaSend", "memberGuid", "token" };
			String[] pValues = { params[0], params[1], params[2], params[3],
					params[4], params[5] };
			// The seventh argument is the course row position, not the card index.
			position = Integer.valueOf(params[6]);
			String[] properties = { "VALUE","PRIZE_KEY","ORDER_GUID" };
			HashMap<String, String> registeData = AndroidTools.getSoapResult(
					"OrderPrivateClass", pKeys, pValues, properties, 1);

			// PRIZE_KEY and ORDER_GUID are saved for later sharing, and VALUE is saved for the
			// failure message.
			if (registeData != null && registeData.size() > 0) {
				prizeKey = registeData.get("PRIZE_KEY");
				orderResult = registeData.get("VALUE");
				ORDER_GUID = registeData.get("ORDER_GUID");
				return "0".equals(registeData.get("VALUE")) ? true : false;
			} else {
				return false;
			}
		}
	}

	/**
	 * 取消团课预约
	 * 
	 * 0：取消成功 4：该团体课已签到或已评分
	 * 
	 */
	class CancelGroupClassOrderAsyncTask extends AsyncTask<String, Void, Boolean> {

		int position;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Same flow as the private cancel, but driven by retCancelGStrCode.
			if (result) {
				CommonUtil.setBackgroundByTag(imageViews, position, R.drawable.btn_book_off);
				CroutonUtil.showCrouton(context, "取消成功!",1);
				isOrdered[position] = false;
			} else {
				if ("4".equals(retCancelGStrCode)) {
					CroutonUtil.showCrouton(context, "取消预约失败，该团体课已签到或已评分!",
							2);
				} else {
					CroutonUtil.showCrouton(context, "取消失败，请重试!",
							3);
				}

			}

			AndroidTools.cancleProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(context);

		}

		@Override
		protected Boolean doInBackground(String... params) {

			String[] pKeys = { "classGuid", "memberGuid", "token" };
			String[] pValues = { params[0], params[1], params[2] };
			position = Integer.valueOf(params[3]);
			String[] properties = { "VALUE" };
			HashMap<String, String> data = AndroidTools.getSoapResult("CancelGroupClassOrder", pKeys, pValues,
					properties, 1);

			// Succeeds only when VALUE is "0"; VALUE is stored in retCancelGStrCode first.
			return data != null && data.size() > 0 ? 
					("0".equals(retCancelGStrCode = data.get("VALUE"))?true:false)
					: false;	
			}
		}

	/**
	 * 预约团课
	 */
	class OrderGroupClassAsyncTask extends AsyncTask<String, Void, Boolean> {

		int position;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CommonUtil.setBackgroundByTag(imageViews, position, R.drawable.btn_book_on);

				isOrdered[position] = true;
				showWeixinDialog(position);
			} else {
				//"0"预约成功，"1"健身豆不足，"2"已超过预约时间，"3"重复预约，"4"会员不属于该俱乐部
				String msg = groupOrderData != null ? groupOrderData.get("VALUE") : null;
				if ("1".equals(msg)) {
					CroutonUtil.showCrouton(context, "预约失败，健身豆不足!",
							3);
				} else if ("2".equals(msg)) {
					CroutonUtil.showCrouton(context, "预约失败，已超过预约时间!",
							2);
				} else if ("3".equals(msg)) {
					CroutonUtil.showCrouton(context, "预约失败，已预约过该团体课!",
							2);
				} else if ("4".equals(msg)) {
					CroutonUtil.showCrouton(context, "预约失败，会员不属于该俱乐部!",
							2);
				}

			}

			AndroidTools.cancleProgressDialog(context);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(context);

		}

		@Override
		protected Boolean doInBackground(String... params) {

			String[] pKeys = { "clubGuid", "classGuid", "sinaSend", "memberGuid", "token" };
			String[] pValues = { params[0], params[1], params[2], params[3],
					params[4] };
			// The sixth argument must hold the row position.
			position = Integer.valueOf(params[5]);
			String[] properties = { "VALUE","PRIZE_KEY","ORDER_GUID" };
			groupOrderData = AndroidTools.getSoapResult("OrderGroupClass", 
					pKeys, pValues, properties, 1);

			Boolean b = false;
			// PRIZE_KEY and ORDER_GUID are stored only when the response has data; success
			// requires VALUE "0".
			if (groupOrderData != null && groupOrderData.size() > 0) {
				prizeKey = groupOrderData.get("PRIZE_KEY");
				ORDER_GUID = groupOrderData.get("ORDER_GUID");
				
				b = ("0".equals(groupOrderData.get("VALUE")))?true:false;
			
			}

			return b;

		}
	}

	/**
	 * 递交抽奖请求
	 */
	class AddPrizeKeyAysnTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {

			// Reports the class and its prize key for the member. Success needs VALUE "0".
			String[] pKeys = { "classGuid", "prizeKey", "memberGuid", "token" };
			String[] pValues = { params[0], params[1], params[2],
					params[3] };
			String[] properties = { "VALUE" };
			HashMap<String, String> registeData = AndroidTools.getSoapResult("AddPrizeKey", pKeys,
					pValues, properties, 1);
			// 数据返回
			return registeData != null && "0".equals(registeData.get("VALUE")) ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(context, "抽奖请求已发送到服务器，请等待抽奖!",
						1);
			} else {
				CroutonUtil.showCrouton(context, "抽奖请求发送失败，请稍后重试!",
						2);
			}

		}

	}
	
	/**
	 * 获取微信分享内容
	 *
	 */
	class GetWeixinContentAysnTask extends AsyncTask<String, Void, Boolean> {
		private HashMap<String, String> datas;
		int position = 0;
		@Override
		protected Boolean doInBackground(String... params) {
			// The first argument is the row position; the rest fill the request.
			position = Integer.valueOf(params[0]);
			String[] pKeys = { "classGuid", "memberGuid", "token" };
			String[] pValues = { params[1], params[2], params[3] };

			String[] properties1 = { "CLASS_NAME",
					"CLASS_PLACE",
					"CLASS_START_TIME",
					"CLASS_END_TIME",
					"CLUB_NAME",
					"CLUB_SITE",
					"CLUB_WEIBO",
					"SHAREURL",
					"SHARE_TITLE",
					"SHARE_DESCRIPTION",
					"SHARE_PHOTO"
					};
			String[] properties2 = { "TRAINERS" };

			String[] properties3 = { "TRAINER_NAME", "TRAINER_WEIBO" };

			// Eleven flat share fields plus a nested TRAINERS list with name and weibo per
			// trainer.
			datas = getSoapResultDif("GetWeixinContent", 
					pKeys, pValues,
					properties1, properties2, properties3);
	
			// Succeeds when at least one flat field was parsed.
			return datas != null && datas.size() > 0 ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				positionShare = position;
				// The photo download is network I/O, so it and the share run on a new thread
				// rather than the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Gives the worker a Looper so calls that need one on the current thread
						// can run; loop() is not called.
						Looper.prepare();

						String photo = datas.get("SHARE_PHOTO");
						String shareUrl = datas.get("SHAREURL");
						String title = datas.get("SHARE_TITLE");
						String description = datas.get("SHARE_DESCRIPTION");

						Bitmap bitmap = null;

						bitmap = returnBitMap(photo);

						wechatShare(shareUrl, title, description,
									bitmap);
						
					}
					}).start();
			
			}else{
				// A missing share reply shows the same text as a failed prize-key request.
				CroutonUtil.showCrouton(context, "抽奖请求发送失败，请稍后重试!",2);
			}

		}
	}


}
