/*
 * Binds a list of class rows, each a string map from the server, to booking rows and drives
 * booking, cancelling and sharing for them. getView fills each row and wires its order button. For
 * private classes (orderType 0) a click first fetches payable cards, then shows either a cancel
 * dialog or a card-picking popup; for group classes (orderType 1) it confirms and books or cancels
 * directly. Each server call runs in an AsyncTask that shows a progress dialog, calls a SOAP
 * method, then updates isOrdered and the button found by its position tag. A successful booking
 * stores prizeKey, ORDER_GUID and positionShare and opens a share dialog, whose path fetches share
 * text, downloads the club logo and posts a web page to the WeChat timeline.
 */
package com.melrafen.book;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Log;
import com.tencent.mm.sdk.platformtools.Util;
import com.melrafen.R;
import com.melrafen.mine.MineCourseDetailActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * Rows, dialogs and tasks share the mutable fields below, so values such as classGuid, prizeKey,
 * ORDER_GUID and positionShare always reflect the most recent task that wrote them, and the share
 * flow reads them later.
 */
public class BookGroupAdapter2 extends BaseAdapter {
	String ORDER_GUID;      // 记录预约接口返回的预约guid，用于分享链接
	/**
	 * Set from the first colon-separated field of the chosen spinner entry and passed to
	 * OrderPrivateClassAsyncTask as the cardGuid argument.
	 */
	String cardGuid;
	/**
	 * Set from the row's GUID just before a booking task starts; the share dialog later passes it
	 * to GetWeixinContent and AddPrizeKey.
	 */
	String classGuid;
	
	// getSoapResultDif解析出的集合属性，按属性名称存放
	static HashMap<String, ArrayList<HashMap<String, String>>> dataLists = new HashMap<String, ArrayList<HashMap<String, String>>>();
	
	/**
	 * Recreated and re-registered on every share attempt rather than kept from the previous one.
	 */
	IWXAPI api;
	private ArrayList<HashMap<String, String>> details;
	private ArrayList<HashMap<String, String>> datas_cards;		// 存储可用于预约的课程卡
	private Context context;
	private ArrayAdapter<String> adapter;
	int courseType = 0;
	int interVal = 0;
	PopupWindow popupWindow = null;//pop窗口
	/**
	 * Sent as the "sinaSend" string ("0" or "1") with a private booking; reset to 0 each time a
	 * card popup is opened.
	 */
	int isSendWeibo = 0;
	Intent intent;
	View view;
	Spinner spinner_content;
	Button btn_ok, btn_cancel;
	CheckBox cb_register_agree;
	/**
	 * Reused by getView for whichever row is being bound at the moment, so it only describes the
	 * last bound row.
	 */
	CourseViewHolder holder = null;
	/**
	 * Grows by one entry per inflated row, not per position; a recycled row keeps its entry and
	 * only its tag changes, which is how later lookups by position reach the right button.
	 */
	ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	/**
	 * Keyed by row position and filled as rows are bound, so only positions already shown have
	 * entries; the booked row always has one because its button was clicked.
	 */
	HashMap<Integer, String> COURSE_CLUB = new HashMap<Integer, String>();  // 用于分享
	HashMap<Integer, String> CLUB_LOGO = new HashMap<Integer, String>();  // 用于分享
	/**
	 * Parallel to spinnerObsData by index; each entry packs
	 * "GUID:NAME:CLASS_REMAIN_NUM:ORDER_REMAIN_NUM" so a spinner index can be turned back into a
	 * card GUID.
	 */
	String[] spinnerObs;
	String[] spinnerObsData;
	/**
	 * Taken from the latest booking response; sent to AddPrizeKey and appended to the share text.
	 */
	String prizeKey;
	int positionShare = 0; // 记录预约成功的position，用于分享
	/**
	 * VALUE code of the latest private booking, read on the main thread to pick the failure toast.
	 */
	String orderResult;
	/**
	 * Holds the OrderGroupClass response so onPostExecute can read the failure code.
	 */
	HashMap<String, String> privateOrderData;
	/**
	 * Created anew on each successful booking; weixinShare and sendResp dismiss it.
	 */
	Dialog wx_dialog;

	String date, trainerName;
	String shareConent;
	long time;
	String trainerGuid;
	int year, month, day;    // 用户当前日期的年月日
	/**
	 * Whitespace-split START_TIME and END_TIME of the last bound row; only index 1, the time part,
	 * is used.
	 */
	String[] startTime;
	String[] endTime;
	String clubGuId; // 用于提交团体预约要用的场馆guId
	int orderType; // 用于区分预约类型，0为私教课预约，1为团体课预约
	Calendar c;
	/**
	 * Per-position booked flag, sized to details at construction; getView resyncs it from
	 * ORDER_STATE on each bind and the tasks set it after a server success.
	 */
	boolean[] isOrdered ;
	
	public BookGroupAdapter2(ArrayList<HashMap<String, String>> details, String date, String trainerGuid, 
			Context context, int orderType, String clubGuId, String trainerName) {
		super();
		this.details = details;
		this.trainerName = trainerName;
		this.context = context;
		this.date = date;
		this.trainerGuid = trainerGuid;
		this.orderType = orderType;
		
		// With an empty list the array stays null; getCount then reports zero rows, so nothing
		// indexes it.
		if (details != null && details.size() > 0) {
			isOrdered = new boolean[details.size()];
			for (int i = 0; i < details.size(); i++) {
				isOrdered[i] = false;
			}
		}
		
		// 获取用户当前年月日
		c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		
		this.clubGuId = clubGuId;
	}


	@Override
	public int getCount() {
		// details is kept by reference, not copied, so the caller's later changes show up once the
		// list view is refreshed.
		return details.size();
	}

	@Override
	public Object getItem(int position) {
		return details.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row id is simply the position.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// View holder pattern: a row is inflated and its children looked up once, then cached in
		// the holder stored as the view's tag.
		if (convertView == null) {
			holder = new CourseViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.book_personal_template2, null);
			
			holder.tv_start_time = (TextView) convertView.findViewById(R.id.tv_start_time);
			holder.tv_end_time = (TextView) convertView.findViewById(R.id.tv_end_time);
			
			holder.tv_trainerName = (TextView) convertView.findViewById(R.id.trainerName);
			
			// The trainer name is the same for every row of this adapter, so it is set only when a
			// row is inflated.
			holder.tv_trainerName.setText(trainerName);
			
			holder.img_course_type = (ImageView) convertView.findViewById(R.id.img_course_type);
			holder.tv_detailclass = (TextView) convertView.findViewById(R.id.tv_detailclass);
			holder.tv_detailaddr = (TextView) convertView.findViewById(R.id.tv_detailaddr);
			holder.img_course_others = (ImageView) convertView.findViewById(R.id.img_course_others);
			holder.tv_course_others = (TextView) convertView.findViewById(R.id.tv_course_others);
			
			holder.tv_course_order = (ImageView) convertView.findViewById(R.id.tv_course_order);
			holder.layout_order = (RelativeLayout) convertView.findViewById(R.id.layout_order);
			
			// Only newly inflated rows add their button here. Async tasks later find it by the row
			// position kept in the button's tag.
			imageViews.add(holder.tv_course_order);
			
			convertView.setTag(holder);
		} else {
			holder = (CourseViewHolder) convertView.getTag();
		}
		// Re-tagged on every bind so a recycled button now maps to this position; the click
		// listeners below are also replaced on each bind and capture this position and data.
		holder.tv_course_order.setTag(position);
		
		final HashMap<String, String> data = details.get(position);
				
		// 转换时间格式为小时和分钟两部分
		startTime = data.get("START_TIME").split("\\s+");
		endTime = data.get("END_TIME").split("\\s+");
		
		// Eight characters means HH:mm:ss, and the regex strips the trailing seconds: "09:30:00"
		// becomes "09:30", while "9:30:00" (seven characters) is shown unchanged.
		if (startTime[1].length() == 8) {
			holder.tv_start_time.setText(startTime[1].replaceFirst(":\\d{2}$", ""));
		} else {
			holder.tv_start_time.setText(startTime[1]);
		}
		
		if (endTime[1].length() == 8) {
			holder.tv_end_time.setText(endTime[1].replaceFirst(":\\d{2}$", ""));
		} else {
			holder.tv_end_time.setText(endTime[1]);
		}
		
		// 添加预约成功时分享信息的课程场馆信息
		COURSE_CLUB.put(position, data.get("NAME") + "-" + data.get("CLUB_NAME"));
		CLUB_LOGO.put(position, data.get("CLUB_LOGO")); // 获取场馆LOGO
		
		final String ORDER_STATE = data.get("ORDER_STATE");

		holder.tv_detailclass.setText(data.get("NAME"));
		holder.tv_detailaddr.setText(data.get("CLUB_NAME"));
		
		// 根据预约人数的情况，来设置不同的背景颜色和图片
		int ORDERED_NUM = Integer.valueOf(data.get("ORDERED_NUM"));
		int LIMIT_NUM = Integer.valueOf(data.get("LIMIT_NUM"));
		holder.tv_course_others.setText("已预约 " + ORDERED_NUM + "/额定 " + LIMIT_NUM);
		// A cancelled class ("1") takes precedence over the counts and replaces the count text;
		// otherwise 12 booked of 10 allowed and 10 of 10 both show as full, and 9 of 10 shows as
		// open.
		if ("1".equals(data.get("RECYCLE_STATE"))) {
			holder.tv_course_others.setText("已取消");
			holder.tv_course_others.setBackgroundResource(R.color.course_type_cancel);
			holder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_3);
		}  else if (ORDERED_NUM >= LIMIT_NUM) { // 注意，已预约人数可能大于可预约人数，就需要提示人满
			holder.tv_course_others.setBackgroundResource(R.color.course_type_notify);
			holder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_2);
		} else if(ORDERED_NUM < LIMIT_NUM){
			holder.tv_course_others.setBackgroundResource(R.color.course_type_ok);
			holder.img_course_others.setBackgroundResource(R.drawable.bg_flag_triangle_1);
		}
		
		// Every row gets the same type icon, whatever orderType is.
		holder.img_course_type.setBackgroundResource(R.drawable.icon_lessons_pt_s);
	
		// Only "1" counts as booked; any other value, including a missing one, is treated as not
		// booked.
		if ("1".equals(ORDER_STATE)) {
			holder.tv_course_order.setBackgroundResource(R.drawable.btn_book_on);

			isOrdered[position] = true;
		} else {
			holder.tv_course_order.setBackgroundResource(R.drawable.btn_book_off);

			isOrdered[position] = false;
		}
		
		// 如果是团体课预约，那么直接过去OrderGroupClass，而不是获取可用课时卡
		holder.tv_course_order.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果orderType是0，表示是私教课预约请求，得走GetPayCards获取可用课程卡
				if (orderType == 0) {
					// The card fetch runs even for cancelling; GetPayCardsAsyncTask decides
					// between the cancel dialog and the card popup. The position travels as a
					// string and is parsed back in doInBackground.
					new GetPayCardsAsyncTask().execute(trainerGuid, date, Constant.GUID, Constant.UTOKEN, position + "");
				} else if (orderType == 1){ // 如果是团体课预约，那么就直接调用团体课预约OrderGroupClass接口
					// Decided from the flag at click time, which a finished task may have changed
					// since the row was bound.
					if (isOrdered[position]) { // 如果是已经预约，那么就说明是取消预约
						AlertDialog.Builder aBuilder = new AlertDialog.Builder(context);
						aBuilder.setTitle("温馨提示");
						aBuilder.setMessage("您确定要取消预约这节课程吗?");
						aBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (orderType == 1) { 
									// The row's GUID is the class guid the cancel call expects.
									new CancelGroupClassOrderAsyncTask().execute(data.get("GUID"), 
											Constant.GUID, Constant.UTOKEN, position + "");
								} else if (Constant.isDebug) {
									Toast.makeText(context, "取消预约的类型传递错误!", Toast.LENGTH_SHORT).show();
								}
							}
						});
						aBuilder.setNegativeButton("算了", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						aBuilder.create().show();
					} else { // 如果是没有预约，那么就说明是进行预约
						AlertDialog.Builder aBuilder = new AlertDialog.Builder(context);
						aBuilder.setTitle("温馨提示");
						aBuilder.setMessage("您确定要预约这节课程吗?");
						aBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 如果是团体课预约，并且，不需要选择课程卡，就可以直接预约
								Log.w(Constant.DEBUG, "group order need not cards!");
								// Stored in the shared field so the share dialog opened after
								// success uses this class.
								classGuid = data.get("GUID");
								// Arguments follow the task's key order: club, class, the fixed
								// sinaSend value "1", member guid, token, then the row position.
								new OrderGroupClassAsyncTask().execute(clubGuId, classGuid, "1", Constant.GUID, 
										Constant.UTOKEN, position + "");
							}
						});
						aBuilder.setNegativeButton("算了", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						aBuilder.create().show();
					}
				} else {
					if (Constant.isDebug) {
						Toast.makeText(context, "预约的值传递错误，请重试!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// Tapping the row body rather than the button opens the class detail screen for this row's
		// GUID.
		holder.layout_order.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				intent = new Intent(context, MineCourseDetailActivity.class);
				intent.putExtra("classGuid", data.get("GUID"));
				// Group classes get COURSE_TYPE_G and every other orderType gets COURSE_TYPE_P.
				if (orderType == 1) {
					intent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_G);
				} else {
					intent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_P);
				}
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Caches a row's child views so findViewById runs once per inflated row.
	 */
	class CourseViewHolder {
		TextView tv_start_time, tv_end_time, tv_detailclass, tv_detailaddr, 
				tv_trainerName, tv_course_others;
		
		ImageView img_course_type, img_course_others;
		
		RelativeLayout layout_order;
		
		ImageView tv_course_order;
		
		boolean isOrdered;
	}
	
	/**
	 * 根据url网络图片地址返回Bitmap对象
	 * */
	public Bitmap returnBitMap(String url) {
		  // Blocks on the network, so it has to run off the main thread, as the worker thread in
		  // GetWeixinContentAysnTask does. Any failure (bad URL, IO error, undecodable data) is
		  // caught and yields null, which weixinShare replaces with the app icon.
		  Bitmap bitmap = null;
		  try {
			   URL myFileUrl = new URL(url);
			   HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			   conn.setDoInput(true);
			   conn.connect();
			   InputStream is = conn.getInputStream();
			   bitmap = BitmapFactory.decodeStream(is);
		  } catch (Exception e) {
			   e.printStackTrace();
		  }
		  
		  return bitmap;
	}
	
	/**
	 * 微信分享
	 * @param textContent
	 * @param bitmap 无缓存，可能需要传null
	 */
	private void weixinShare (String textContent, Bitmap bitmap) {
		// The same id is used for createWXAPI and registerApp.
		final String APP_ID = "YOUR_WECHAT_APP_ID";
		
		// 1.create a wx api, registe to wx
		api = WXAPIFactory.createWXAPI(context, APP_ID, true);
		// Each check below stops the share only outside debug mode; in debug builds it shows the
		// toast and carries on.
		if (!api.isWXAppInstalled()) {
			Toast.makeText(context, "没有安装微信，无法分享，请安装微信!", Toast.LENGTH_SHORT).show();
			if (!Constant.isDebug) {
				return;
			}
		}
		
		// 微信不同版本支持能力判断，低于该版本不支持分享到朋友圈
		if (api.getWXAppSupportAPI() < 553779201) {
			Toast.makeText(context, "微信版本过低，无法分享，请升级您的微信!", Toast.LENGTH_SHORT).show();
			if (!Constant.isDebug) {
				return;
			}
		}
		
		// 注册到微信
		if (!api.registerApp(APP_ID)) {
			Toast.makeText(context, "注册到微信失败，请稍后重试!", Toast.LENGTH_SHORT).show();
			if (!Constant.isDebug) {
				return;
			}
		}
		
		// 传递服务器信息并接收返回结果，以便显示是否发送成功
		new AddPrizeKeyAysnTask().execute(classGuid, prizeKey, Constant.GUID, Constant.UTOKEN);
		
		// 初始化一个WXWebpageObject对象
		WXWebpageObject webpage = new WXWebpageObject();
		// The shared page is identified by ORDER_GUID from the latest successful booking.
		webpage.webpageUrl = "http://www.fitness.example/member/CourseDetailApp.aspx?id=" + ORDER_GUID;
		
		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = textContent;
		msg.description = textContent;
		
		// bitmap为null时使用默认图标
		msg.thumbData = Util.bmpToByteArray(bitmap == null
				? BitmapFactory.decodeResource(context.getResources(), R.drawable.icon) : bitmap, true);

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
		req.message = msg;
		// Posts to the timeline scene rather than to a single chat.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		
		// 调用api接口发送数据到微信
		api.sendReq(req);
		
		// Closes the share dialog once the request has been handed to the SDK.
		if (wx_dialog != null && wx_dialog.isShowing()) {
			wx_dialog.dismiss();
		}
	}
	
	// 用于分享的时候，ID唯一标识
	private String buildTransaction(final String type) {
		// Appends the millisecond clock to the type so successive requests differ, e.g. "webpage"
		// plus 1234 gives "webpage1234"; a null type yields the bare clock value.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
	}
	
	/**
	 * Text-only variant of the share: it dismisses wx_dialog first, so showWeixinDialog must have
	 * run before; unlike weixinShare its checks stop on failure in debug mode too, and the prize
	 * key is sent only after sendReq.
	 */
	void sendResp(final String content) {
		wx_dialog.dismiss();
		
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
		api.registerApp("YOUR_WECHAT_APP_ID");
		
		if (!api.isWXAppInstalled()) {
			Toast.makeText(context, "没有安装微信，无法分享，请安装微信!", Toast.LENGTH_SHORT).show();
		} else if (api.getWXAppSupportAPI() < 553779201) {
			Toast.makeText(context, "微信版本过低，无法分享，请升级您的微信!", Toast.LENGTH_SHORT).show();
		} else if (!api.registerApp("YOUR_WECHAT_APP_ID")) {
			Toast.makeText(context, "注册到微信失败，请稍后重试!", Toast.LENGTH_SHORT).show();
		} else {
			// 初始化一个WXTextObject对象
			WXTextObject textObj = new WXTextObject();
			textObj.text = content;
			
			// 用WXTextObject对象初始化一个WXMediaMessage对象
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			
			// 发送文本类型的消息时，title字段不起作用
			msg.description = content;
		    
			// 构造一个Req
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			// Here the transaction id is the bare millisecond clock with no type prefix.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			
			// 调用api接口发送数据到微信
			api.sendReq(req);
			
			// 传递服务器信息并接收返回结果，以便显示是否发送成功
			new AddPrizeKeyAysnTask().execute(classGuid, prizeKey, Constant.GUID, Constant.UTOKEN);
		}
	}
	
	/**
	 * 检索并返回不同属性值类型的数据
	 * @param method 接口方法名
	 * @param keys 接口参数名称
	 * @param params 接口参数对应的值
	 * @param properties1 普通属性的名称
	 * @param properties2_1 集合属性的名称，解析结果存入dataLists
	 * @param properties3_1 对应传入的集合属性的内部键
	 * @return 普通属性的值，参数名称和值数量不一致时返回null
	 */
	public static HashMap<String, String> getSoapResultDif (String method, String[] keys, String[] params, 
			String[] properties1, String[] properties2_1, String[] properties3_1){
		// Returned on every path after the argument check, so callers get an empty map on a null
		// response or any exception, and null only when keys and params differ in length.
		HashMap<String, String> datas = new HashMap<String, String>();
		
		String SOAP_ACTION = Constant.NAMESPACE + method;
		SoapObject request = new SoapObject(Constant.NAMESPACE, method);

		if (keys.length != params.length) {
			Log.e(Constant.DEBUG, "传入参数的属性和值不一致!");
			return null;
		}
		for (int i = 0; i < keys.length; i++) {
			request.addProperty(keys[i], params[i]);
		}

		Element[] header = new Element[1];
		// Builds a MySoapHeader element with UserName and PassWord children filled from Constant;
		// the server reads the credentials from this header.
		header[0] = new Element().createElement(Constant.NAMESPACE, "MySoapHeader");
		Element element = new Element().createElement(Constant.NAMESPACE, "UserName");
		element.addChild(Node.TEXT, Constant.SOAP_HEADER_NAME);
		header[0].addChild(Node.ELEMENT, element);
		Element element2 = new Element().createElement(Constant.NAMESPACE, "PassWord");
		element2.addChild(Node.TEXT, Constant.SOAP_HEADER_PWD);
		header[0].addChild(Node.ELEMENT, element2);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.headerOut = header;
		envelope.bodyOut = request;
		System.out.println(envelope.bodyOut);
		// dotNet switches ksoap2 to the serialization a .NET web service expects.
		envelope.dotNet = true;
		// Sets bodyOut to the same request again, so the body is the request built above.
		envelope.setOutputSoapObject(request);
		envelope.encodingStyle = "UTF-8";

		HttpTransportSE httpTransportSE = new HttpTransportSE(Constant.SERVICEURL);
		try {
			// Blocking call; callers run it from doInBackground.
			httpTransportSE.call(SOAP_ACTION, envelope);
			if (envelope.getResponse() != null) {
				SoapObject sopSoapObject_main = (SoapObject) envelope.getResponse();
				// The response's first property is a container whose children are the individual
				// records.
				SoapObject sopSoapObject = (SoapObject) sopSoapObject_main.getProperty(0);
				
				// 通用属性取值用这里
				for (int i = 0; i < sopSoapObject.getPropertyCount(); i++) {
					SoapObject sopSoapObjectDetail = (SoapObject) sopSoapObject.getProperty(i);
					// Plain properties are assumed to come first in each record and collection
					// properties last, so j stops before the last properties2_1.length children.
					// Example: a record with 8 children and one collection maps children 0 to 6 to
					// the 7 names in properties1 by position. With several records, later ones
					// overwrite earlier values, leaving the last record's values.
					for (int j = 0; j < sopSoapObjectDetail.getPropertyCount() - properties2_1.length; j++) { // 剔除掉集合属性
						String key = properties1[j]; // 对应传入的properties属性的内部键
						datas.put(key, sopSoapObjectDetail.getProperty(j).toString());
					}
				}
			
				// 获取集合属性值 - 先根据属性名称分类，再根据属性进行解析
				for (int m = 0; m < properties2_1.length; m++) {
					ArrayList<HashMap<String, String>> data2 = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < sopSoapObject.getPropertyCount(); i++) {
						SoapObject sopSoapObjectDetail = (SoapObject) sopSoapObject.getProperty(i);
						// Collection properties are read by name, and each of their items by the
						// inner key names in properties3_1.
						SoapObject sopSoapObjectDetail2 = (SoapObject) sopSoapObjectDetail.getProperty(properties2_1[m]);
						for (int k = 0; k < sopSoapObjectDetail2.getPropertyCount(); k++) {
							SoapObject sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2.getProperty(k);
							
							HashMap<String, String> data3 = new HashMap<String, String>();
							for (int j = 0; j < properties3_1.length; j++) {
								data3.put(properties3_1[j], sopSoapObjectDetail3.getProperty(properties3_1[j]).toString()); // 从结果中获取对应的值
							}
							
							// Items from all records end up in one list for this collection name.
							data2.add(data3);
						}
					}
					dataLists.put(properties2_1[m], data2); // 存入Map
				}
				
				return datas;
			} else {
				return datas;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return datas;
		}
	}
	
	/**
	 * 获取课程卡数组
	 */
	class GetPayCardsAsyncTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * The row being booked or cancelled, read from details by the parsed position.
		 */
		HashMap<String, String> data;
		int position;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Shown on the main thread and closed at the end of onPostExecute on every path.
			AndroidTools.showProgressDialog(context);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Matches the click's arguments: trainer guid, date, member guid, token, then the row
			// position in params[4].
			String[] keys = {"trainerGuid", "date", "memberGuid", "token"};
			String[] values = {params[0], params[1], params[2], params[3]};
			position = Integer.parseInt(params[4]); // 为后面点击预约按钮取消预约时，方便传入position

			data = details.get(position);
			
			final String[] properties2 = {"GUID", "NAME", "CLASS_REMAIN_NUM", "ORDER_REMAIN_NUM"};

			// The result lands in the shared datas_cards field so onPostExecute can build the
			// spinner from it.
			datas_cards = AndroidTools.getSoapResultLists("GetPayCards", keys, values, properties2, 2);
			
			if (datas_cards != null && datas_cards.size() > 0) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean isSuc) {
			super.onPostExecute(isSuc);
			
			// Goes on when cards were found or when the row is already booked, because cancelling
			// needs no card.
			if (isSuc || isOrdered[position]) {
				if (datas_cards != null && datas_cards.size() > 0) {
					spinnerObs = new String[datas_cards.size()];
					spinnerObsData = new String[datas_cards.size()];
					
					for (int i = 0; i < datas_cards.size(); i++) {
						// For GUID "g1", NAME "Gold", CLASS_REMAIN_NUM 10 and ORDER_REMAIN_NUM 3
						// this gives "g1:Gold:10:3", and the display text below gives "Gold 3/10",
						// remaining bookings over remaining classes.
						spinnerObs[i] = datas_cards.get(i).get("GUID") + ":" + datas_cards.get(i).get("NAME") + 
							":" + datas_cards.get(i).get("CLASS_REMAIN_NUM") + ":" + datas_cards.get(i).get("ORDER_REMAIN_NUM");
						
						spinnerObsData[i] = datas_cards.get(i).get("NAME") + " " + datas_cards.get(i).get("ORDER_REMAIN_NUM") + "/" + datas_cards.get(i).get("CLASS_REMAIN_NUM");
					}
				}
				
				if (isOrdered[position]) { // 如果是已经预约，那么就说明是取消预约
					AlertDialog.Builder aBuilder = new AlertDialog.Builder(context);
					aBuilder.setTitle("温馨提示");
					aBuilder.setMessage("您确定要取消预约这节课程吗?");
					aBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (orderType == 0) {
								new CancelPrivateClassOrderAsyncTask().execute(data.get("GUID"), 
										Constant.GUID, Constant.UTOKEN, position + "");
							} else if (orderType == 1) {
								new CancelGroupClassOrderAsyncTask().execute(data.get("GUID"), 
										Constant.GUID, Constant.UTOKEN, position + "");
							} else if (Constant.isDebug) {
								Toast.makeText(context, "取消预约的类型传递错误!", Toast.LENGTH_SHORT).show();
							}
						}
					});
					aBuilder.setNegativeButton("算了", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					aBuilder.create().show();
				} else { // 如果是没有预约，那么就说明是进行预约
					if (orderType == 0) { // 如果是私教课预约，才总是弹出显示可用课程卡信息的框
						view = LayoutInflater.from(context).inflate(R.layout.book_order_pop_card, null);
						// Created focusable so it takes touches; setting a background drawable
						// lets a tap outside or the back key dismiss it.
						popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
						popupWindow.setBackgroundDrawable(new BitmapDrawable());
						popupWindow.setAnimationStyle(R.style.popupAnimation);
						
						btn_ok = (Button) view.findViewById(R.id.btn_ok);
						btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
						spinner_content = (Spinner) view.findViewById(R.id.spinner_content);
						cb_register_agree = (CheckBox) view.findViewById(R.id.cb_register_agree);
						// Matches the checkbox, which each new popup shows unchecked.
						isSendWeibo = 0;
						
						if (spinnerObsData != null && spinnerObsData.length > 0) {
							// 1.创建适配器
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerObsData);
							// 2.设置显示的样式
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							// 3.设置适配器
							spinner_content.setAdapter(adapter);
							// 4.设置监听
							spinner_content.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
									// This position parameter shadows the task's row position and
									// is the spinner index into spinnerObs; the GUID is the first
									// colon-separated field.
									cardGuid = spinnerObs[position].split(":")[0]; // 解析出课程卡GUID
								}
								
								@Override
								public void onNothingSelected(AdapterView<?> arg0) {
									// Falls back to the first card when nothing is selected.
									cardGuid = spinnerObs[0].split(":")[0]; // 解析出课程卡GUID
								}
							});
						
							cb_register_agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton arg0, boolean isRegisterAgree) {
									// isSendWeibo follows the box, which each new popup shows unchecked.
									if (isRegisterAgree) {
										isSendWeibo = 1;
									} else {
										isSendWeibo = 0;
									}
								}
							});
							
							btn_ok.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Stored in the shared field so the share dialog after success
									// refers to this class.
									classGuid = data.get("GUID");
									// The popup stays open until the booking succeeds;
									// onPostExecute dismisses it then, and a failure leaves it
									// open for another try.
									new OrderPrivateClassAsyncTask().execute(trainerGuid, classGuid, cardGuid, isSendWeibo + "", 
											Constant.GUID, Constant.UTOKEN, position + "");
								}
							});
							
							btn_cancel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									popupWindow.dismiss();
								}
							});
							
							// The activity's decor view only supplies the window token. Gravity.CENTER
							// places the popup in the middle of the screen.
							popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
						} else { // 当没有课程卡可以预约时
							Toast.makeText(context, "没有用于预约的课程卡!", Toast.LENGTH_SHORT).show();
						}
					} else if (orderType == 1){
						Toast.makeText(context, "处理团体课的预约，该预约不需要课程卡!", Toast.LENGTH_SHORT).show();
						// 如果是团体课预约，那么直接调用团体课预约接口
						new OrderGroupClassAsyncTask().execute(clubGuId, data.get("GUID"), "1", Constant.GUID, Constant.UTOKEN);
					} else if (Constant.isDebug) {
						Toast.makeText(context, "私教课和团体课的类型传递错误!", Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				if (Constant.isDebug) {
					Toast.makeText(context, "未获取到可以用于结算的课程卡数据，可能是没有最近课程卡或连接出现错误，请重试!", Toast.LENGTH_SHORT).show();
				}
				Toast.makeText(context, "您没有可用于结算的课程卡!", Toast.LENGTH_SHORT).show();
			}
			AndroidTools.cancleProgressDialog(context);
		}
	}
	
	/**
	 * 预约私教课处理
	 */
	class OrderPrivateClassAsyncTask extends AsyncTask<String, Void, Boolean> {
		int position;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			AndroidTools.showProgressDialog(context);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Key order matches the arguments from the popup's OK button; the row position follows
			// in params[6].
			String[] keys = {"trainerGuid", "classGuid", "cardGuid", "sinaSend", 
					"memberGuid", "token"};
			String[] values = {params[0], params[1], params[2], params[3], 
					params[4], params[5]};
			position = Integer.parseInt(params[6]);
			
			// The three plain values expected in the response, in this order.
			final String[] properties5 = {"VALUE", "PRIZE_KEY", "ORDER_GUID"}; // 分别为返回值
			HashMap<String, String> data = AndroidTools.getSoapResult("OrderPrivateClass", keys, values, properties5, 1);
			
			if (data == null || data.size() <= 0) { return false; } // 判断数据是否为空
			
			// Prize key and order guid are stored even when VALUE is not "0".
			prizeKey = data.get("PRIZE_KEY");
			ORDER_GUID = data.get("ORDER_GUID");
			orderResult = data.get("VALUE");
			
			// "0" is the only success code; other codes are mapped to messages in onPostExecute.
			if ("0".equals(data.get("VALUE"))) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean isSuc) {
			super.onPostExecute(isSuc);
			
			if (isSuc) {
				// Finds the row's button among imageViews by its position tag and switches it to
				// the booked image.
				CommonUtil.setBackgroundByTag(imageViews, position, R.drawable.btn_book_on);
				// Only the card popup starts this task, so the popup exists here.
				popupWindow.dismiss();

				isOrdered[position] = true;
				
				positionShare = position; // 记录预约成功的position

				// Opens the share dialog, which uses classGuid, prizeKey, ORDER_GUID and
				// positionShare from this booking.
				showWeixinDialog();
			} else { /* 0:成功，1：您所预约的私教课已约满，2：您所预约的时间已经过期，3：您已经预约过此节私教课，4：您的上课时或上课预约数不足 */
				if ("1".equals(orderResult)) {
					Toast.makeText(context, "预约失败，该私教课已约满!", Toast.LENGTH_SHORT).show();
				} else if ("2".equals(orderResult)) {
					Toast.makeText(context, "预约失败，已超过预约时间!", Toast.LENGTH_SHORT).show();
				} else if ("3".equals(orderResult)) {
					Toast.makeText(context, "预约失败，已经预约过该私教课!", Toast.LENGTH_SHORT).show();
				} else if ("4".equals(orderResult)) {
					Toast.makeText(context, "预约失败，剩余课时或剩余预约数不足!", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "预约失败，请稍后重试!", Toast.LENGTH_SHORT).show();
				}
			}
			AndroidTools.cancleProgressDialog(context);
		}
	}
	
	/**
	 * 取消预约
	 */
	class CancelPrivateClassOrderAsyncTask extends AsyncTask<String, Void, Boolean> {
		int position;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			AndroidTools.showProgressDialog(context);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {"classGuid", "memberGuid", "token"};
			String[] values = {params[0], params[1], params[2]};
			// Parsed before the call so onPostExecute can update the row whatever the result.
			position = Integer.parseInt(params[3]);
			
			final String[] properties35 = {"VALUE"}; // 分别为返回值
			HashMap<String, String> data = AndroidTools.getSoapResult("CancelPrivateClassOrder", keys, values, properties35, 1);
			
			if (data == null || data.size() <= 0) { return false; } // 判断数据是否为空
			
			if ("0".equals(data.get("VALUE"))) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean isSuc) {
			super.onPostExecute(isSuc);
			
			if (isSuc) {
				// Switches the row's button back to the unbooked image and clears its flag.
				CommonUtil.setBackgroundByTag(imageViews, position, R.drawable.btn_book_off);
				Toast.makeText(context, "取消成功!", Toast.LENGTH_SHORT).show();
				isOrdered[position] = false;
			} else {
				Toast.makeText(context, "未获取到可以用于结算的课程卡数据!", Toast.LENGTH_SHORT).show();
			}
			AndroidTools.cancleProgressDialog(context);
		}
	}
	
	/**
	 * 取消团体课预约
	 */
	class CancelGroupClassOrderAsyncTask extends AsyncTask<String, Void, Boolean> {
		int position;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			AndroidTools.showProgressDialog(context);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {"classGuid", "memberGuid", "token"};
			String[] values = {params[0], params[1], params[2]};
			// Same flow as the private cancel, against CancelGroupClassOrder.
			position = Integer.parseInt(params[3]);
			
			final String[] properties36 = {"VALUE"}; // 分别为返回值
			HashMap<String, String> data = AndroidTools.getSoapResult("CancelGroupClassOrder", keys, values, properties36, 1);
			
			if (data == null || data.size() <= 0) { return false; } // 判断数据是否为空
			
			if ("0".equals(data.get("VALUE"))) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean isSuc) {
			super.onPostExecute(isSuc);
			
			if (isSuc) {
				CommonUtil.setBackgroundByTag(imageViews, position, R.drawable.btn_book_off);
				Toast.makeText(context, "取消成功!", Toast.LENGTH_SHORT).show();
				isOrdered[position] = false;
			} else {
				Toast.makeText(context, "取消失败，请重试!", Toast.LENGTH_SHORT).show();
			}
			AndroidTools.cancleProgressDialog(context);
		}
	}
	
	/**
	 * 预约团体课
	 */
	class OrderGroupClassAsyncTask extends AsyncTask<String, Void, Boolean> {
		int position;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			AndroidTools.showProgressDialog(context);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {"clubGuid", "classGuid", "sinaSend", "memberGuid", 
					"token"};
			String[] values = {params[0], params[1], params[2], params[3], 
					params[4]};
			// The row position comes last, in params[5], after the five service arguments.
			position = Integer.parseInt(params[5]);
			
			final String[] properties4 = {"VALUE", "PRIZE_KEY", "ORDER_GUID"}; // 分别为返回值
			privateOrderData = AndroidTools.getSoapResult("OrderGroupClass", keys, values, properties4, 1);

			if (privateOrderData == null || privateOrderData.size() <= 0) { return false; } // 判断数据是否为空

			prizeKey = privateOrderData.get("PRIZE_KEY");
			ORDER_GUID = privateOrderData.get("ORDER_GUID");
			
			// "0" is success; the other codes listed below select a failure toast.
			if ("0".equals(privateOrderData.get("VALUE"))) {
				return true;
			} else { /* 0：成功，1：健身豆不足，2：已超过预约时间，3：您已预约过该团体课，4：会员不属于该俱乐部 */
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean isSuc) {
			super.onPostExecute(isSuc);
			
			if (isSuc) {
				CommonUtil.setBackgroundByTag(imageViews, position, R.drawable.btn_book_on);
				// Group bookings usually come from a confirmation dialog, so no popup may exist.
				if (popupWindow != null) {
					popupWindow.dismiss();
				}

				isOrdered[position] = true;
				
				positionShare = position; // 记录预约成功的position
				
				showWeixinDialog();
			} else {
				// An empty response and any code other than 1 to 4 end without a toast.
				String msg = privateOrderData != null ? privateOrderData.get("VALUE") : null;
				if ("1".equals(msg)) {
					Toast.makeText(context, "预约失败，健身豆不足!", Toast.LENGTH_SHORT).show();
				} else if ("2".equals(msg)) {
					Toast.makeText(context, "预约失败，已超过预约时间!", Toast.LENGTH_SHORT).show();
				} else if ("3".equals(msg)) {
					Toast.makeText(context, "预约失败，已预约过该团体课!", Toast.LENGTH_SHORT).show();
				} else if ("4".equals(msg)) {
					Toast.makeText(context, "预约失败，会员不属于该俱乐部!", Toast.LENGTH_SHORT).show();
				}
			}
			AndroidTools.cancleProgressDialog(context);
		}
	}
	
	/**
	 * GetWeixinContent,获取用于分享的信息，获取成功后直接执行微信分享
	 */
	class GetWeixinContentAysnTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {"classGuid", "memberGuid", "token"};
			String[] values = {params[0], params[1], params[2]};
			
			// Seven plain names mapped by position onto each record's leading children; the
			// TRAINERS collection is the last child.
			final String[] properties4_1 = {"CLASS_NAME", "CLASS_PLACE",
					"CLASS_START_TIME", "CLASS_END_TIME", "CLUB_NAME", 
					"CLUB_SITE", "CLUB_WEIBO"};
			
			final String[] properties4_2 = {"TRAINERS"}; // GetWeixinContent接口集合属性
			final String[] properties4_3 = {"TRAINER_NAME", "TRAINER_WEIBO"}; // 集合属性内的键
			
			// Also fills dataLists["TRAINERS"], which is read just below.
			HashMap<String, String> datas = getSoapResultDif("GetWeixinContent", keys, values, properties4_1, properties4_2, properties4_3);
			
			if (datas == null || datas.size() <= 0) {
				return false;
			} else {
				// Expects a dash-separated value whose first three pieces are year, month and day;
				// fewer than three pieces would throw ArrayIndexOutOfBoundsException.
				String[] date = datas.get("CLASS_START_TIME").split("-");

				StringBuilder sb = new StringBuilder();
				String trainers = null;
				
				ArrayList<HashMap<String, String>> datas_trainers = dataLists.get(properties4_2[0]);
				
				if (datas_trainers != null && datas_trainers.size() > 0) {
					for (int i = 0; i < datas_trainers.size(); i++) {
						HashMap<String, String> data_detail = datas_trainers.get(i);
						String weibo;
						// The server sends the literal text "NULL" for a trainer without a weibo.
						// Example: trainer A with weibo "@a" and trainer B with "NULL" build
						// "A(@a)、B、", and the trailing separator is cut off below.
						if ("NULL".equals(data_detail.get("TRAINER_WEIBO"))) {
							weibo = "";
						} else {
							weibo = "(" + data_detail.get("TRAINER_WEIBO") + ")";
						}
						sb.append(data_detail.get("TRAINER_NAME") + weibo + "、");
					}
					
					trainers = sb.toString();
					// When no trainers come back, trainers stays null and the concatenation below
					// inserts the text "null".
					trainers = trainers.substring(0, trainers.length() - 1); // 删除最后一个、
				}
				
				shareConent = "：我预约了" + date[0] + "年" + date[1] + "月" + date[2] + "日在" + datas.get("CLUB_NAME") + "（" + datas.get("CLUB_SITE") + "）"
						+  trainers + "教练指导的" + datas.get("CLASS_NAME") + ",开始健身，享受健康生活！GID: " + prizeKey;
				
				if (orderType == 0) {
					shareConent = "私教课" + shareConent;
				} else {
					shareConent = "团体课" + shareConent;
				}

				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean isSuc) {
			super.onPostExecute(isSuc);

			if (isSuc) { // 获取分享信息成功，则执行微信分享
				// A worker thread is used because the logo download blocks; Looper.prepare gives
				// it a looper so the toasts inside weixinShare can be created there.
				new Thread(new Runnable() { // 需要新建一个线程，因为从网络获取图片需要较长的等待时间
					@Override
					public void run() {
						Looper.prepare();
						
						// The logo and title both come from the row recorded in positionShare by
						// the last successful booking.
						Bitmap bitmap = returnBitMap(Constant.CLUB_IMAGEURL + CLUB_LOGO.get(positionShare));
						
						weixinShare(COURSE_CLUB.get(positionShare), bitmap);
					}
				}).start();
			} else {
				Toast.makeText(context, "抽奖请求发送失败，请稍后重试!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void showWeixinDialog () {
		// A new dialog is built on each successful booking; the view field is reused for its
		// layout.
		wx_dialog = new Dialog(context, R.style.edit_AlertDialog_style);
		view = LayoutInflater.from(context).inflate(R.layout.mine_dialog_order_weixin, null);
		
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT,
		        ViewGroup.LayoutParams.MATCH_PARENT);
		wx_dialog.setContentView(view, lp);
		// A tap outside closes the dialog without sharing.
		wx_dialog.setCanceledOnTouchOutside(true);
		
		ImageView img_weixin = (ImageView) view.findViewById(R.id.img_weixin);
		img_weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses classGuid from the last booking; the share itself only starts after this
				// fetch succeeds.
				new GetWeixinContentAysnTask().execute(classGuid, Constant.GUID, Constant.UTOKEN);
			}
		});
		
		wx_dialog.show();
	}
	
	class AddPrizeKeyAysnTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Reports the booking's prize key for the class; the result only selects a toast.
			String[] keys = {"classGuid", "prizeKey", "memberGuid", "token"};
			String[] values = {params[0], params[1], params[2], params[3]};
			
			final String[] properties8 = {"VALUE"};
			
			HashMap<String, String> datas = AndroidTools.getSoapResult("AddPrizeKey", keys, values, properties8, 1);
			if (datas == null || datas.size() <= 0) {
				return false;
			} else {
				// Only "0" counts as sent; an empty or other response shows the failure toast.
				if ("0".equals(datas.get("VALUE"))) {
					return true;
				} else {
					return false;
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean isSuc) {
			super.onPostExecute(isSuc);

			if (isSuc) {
				Toast.makeText(context, "抽奖请求已发送到服务器，请等待抽奖!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "抽奖请求发送失败，请稍后重试!", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
