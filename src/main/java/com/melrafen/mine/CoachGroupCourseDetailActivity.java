/*
 * Shows one class to a coach, either a group class with trainers, a member roster and a photo
 * pager, or a private class, and lets the user book, cancel and share it. onResume picks one of
 * three detail tasks by course type and memberGuid. Each task parses a SOAP reply into the static
 * datas and dataLists, and showClassDetails then fills the views, status steps, booking button and
 * adapters from them. Booking opens a share dialog whose image fetches share content, downloads
 * the picture on a worker thread, then sends a prize-key request and a timeline message; closing
 * that dialog finishes the activity.
 */
package com.melrafen.mine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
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
import com.melrafen.utils.DialogUtils.CommonDialogListener;
import com.melrafen.utils.DialogUtils.DialogItemClickLister;
import com.melrafen.utils.ImageThreadPool;
import com.melrafen.utils.NetUtils;
import com.melrafen.utils.SharedPreferenceUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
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

/** 教练查看团体课、私教课详情及会员签到界面 */
public class CoachGroupCourseDetailActivity extends BaseActivity implements OnClickListener,OnItemClickListener{
	/**
	 * Intent extras read in onCreate. An empty or absent memberGuid sends the private detail
	 * request with Constant.GUID as the member, and course_type chooses group or private handling
	 * throughout.
	 */
	String classGuid,memberGuid,course_type;
	private ImageButton btn_back;			//返回
	private ImageView img_type, img_step1, img_step2, img_step3;//课程类型、状态提示等图标
	ImageView img_video;
	private TextView tv_eding, tv_yibao, tv_time, tv_type_2, tv_status_yuyue, tv_status_qiandao,
			tv_status_pingjia, tv_status_wancheng, tv_status_yuyue_time, 
			tv_status_qiandao_time, tv_status_pingjia_time, tv_status_wancheng_time, 
			tv_couse_club, tv_couse_place, tv_couse_coach,tv_couse_coach1,tv_couse_card;//课馆，地点，上课时间，课程名，教练名；状态，时间等
	Button btn_mark,btnCancelCourse;//扫一扫,取消预约
	RelativeLayout layout_club, layout_card, layout_group, layout_coach, layout_video;
	ListView listView;
	VideoView view_video;
	
	ScrollView scrollView;
	Intent intent;
	/**
	 * Scalar fields of the loaded class, keyed by SOAP property name. The parsers write it on
	 * AsyncTask worker threads, and showClassDetails and onClick read it on the UI thread; being
	 * static, every instance of this activity shares it.
	 */
	static HashMap<String, String> datas = new HashMap<String, String>();		//课程详情数据
	/**
	 * Lists of the loaded class under TRAINERS, MEMBERS or PHOTOS, each row a map of field name to
	 * text. The group parser can store null under a key, so readers check the value as well as the
	 * key.
	 */
	static  HashMap<String, ArrayList<HashMap<String, String>>> dataLists = new HashMap<String, ArrayList<HashMap<String, String>>>();//教练、会员、图片等列表信息
	View view; //分享对话框的视图
	ViewPager viewPager;		//用于展示团体课图片的View
	/**
	 * Shared by both adapters so that an image URI fades in only on its first completed load.
	 */
	ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Taken from dataLists MEMBERS in showClassDetails. MemberAdapter reads it for its count, its
	 * rows and the sign-in target, so it must be non-null once that adapter is attached.
	 */
	static  ArrayList<HashMap<String, String>> memberLists;
	DisplayImageOptions options;
	/**
	 * Set in a task's doInBackground when a request returns nothing and checkIsTokenValid is
	 * consulted; the same task's onPostExecute passes it to tokenInvaidToOtherAct.
	 */
	boolean isTokenInvalid=false;
	TextView beanYuyue,beanQiandao,beanShoufei,beanQuxiao;
	String clubGuId;
	/**
	 * Course cards returned by GetPayCardsByClub for a private booking; when null or empty, the
	 * card arrays are not rebuilt.
	 */
	ArrayList<HashMap<String, String>>datas_cards;
	/**
	 * Parallel arrays with one entry per card: spinnerObs holds
	 * GUID:NAME:CLASS_REMAIN_NUM:ORDER_REMAIN_NUM and spinnerObsData holds the dialog label, so
	 * one dialog position indexes both.
	 */
	String[] spinnerObs,spinnerObsData;
	/**
	 * prizeKey comes from an order reply and is sent by AddPrizeKeyAysnTask when sharing.
	 * orderResult keeps the VALUE code of the last private order for its failure message, and
	 * cardGuid is the card picked for that order.
	 */
	String prizeKey,orderResult,cardGuid;//用于抽奖的钥匙;
	/**
	 * Whole reply of OrderGroupClass, which its onPostExecute reads for the failure code.
	 */
	HashMap<String, String> groupOrderData;
	 Dialog wx_dialog;//分享对话框
	 /**
	  * CLUB_LOGO and trainerGuid are copied from datas in showClassDetails, and trainerGuid is
	  * needed by both private booking requests. ORDER_GUID is set by either order task.
	  */
	 String CLUB_LOGO,ORDER_GUID,trainerGuid;
	 private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

			/**
			 * URIs that have already faded in, kept for the life of the process; entries are only
			 * ever added.
			 */
			static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage != null) {
					ImageView imageView = (ImageView) view;
					// A later completion for the same URI, for example when a reused row shows the
					// same avatar, sets the bitmap without the 500 ms fade.
					boolean firstDisplay = !displayedImages.contains(imageUri);
					if (firstDisplay) {
						FadeInBitmapDisplayer.animate(imageView, 500);
						displayedImages.add(imageUri);
					}
				}
			}
		}
	 
	 /**
	  * Host names whose links may open as video. The thread started in onCreate fills it from
	  * config_app.xml, or the first video click that finds it empty adds built-in hosts; nothing
	  * here ever empties it again.
	  */
	 ArrayList<String> urlArrayList = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_group_course_detail);
		changeSkin(findViewById(R.id.title));
		classGuid = this.getIntent().getStringExtra("classGuid");
		memberGuid = this.getIntent().getStringExtra("memberGuid");
		course_type = this.getIntent().getStringExtra(Constant.COURSE_TYPE);
		// datas and dataLists are shared across instances, so the details and lists of a previously
		// opened class would otherwise be shown for this one, also when this class fails to load.
		datas.clear();
		if (dataLists != null && dataLists.size() > 0) {
			dataLists.clear(); //清空数据，防止重复显示
		}
		findViews();	//找到控件对象
		// Must follow findViews, which assigns the text views this blanks.
		clearWidgets();
		// Registers this activity as the click listener; showClassDetails later replaces the
		// booking button's listener and may add one to the rating status.
		setOnClickListeners();
		// One set of options for avatars and pager photos. The class banner drawable stands in
		// while loading, for an empty URI and on failure, which is why MemberAdapter passes an
		// empty URI for hidden avatars.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.images_class_banner)
		.showImageForEmptyUri(R.drawable.images_class_banner)
		.showImageOnFail(R.drawable.images_class_banner)
		.cacheInMemory(true).cacheOnDisk(true)
		.considerExifParams(true)
		.build();//显示图片的参数;
		
		//从服务器配置中读取可直接作为视频播放的域名列表
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
			// Runs off the UI thread because it is a blocking network read. On failure
			// getDataFromWeb returns the exception text or "", normally without domain tags, so
			// the list stays empty and the click handler falls back to its built-in hosts.
			String result = getDataFromWeb(Constant.SERVICE_NS + "/config_app.xml");
			// Group 1 is the text between the tags. Since . does not cross line breaks, one domain
			// tag per line yields one entry; for example, <domain>v.example</domain> adds
			// v.example.
			Pattern p=Pattern.compile("<domain>(.*)?</domain>");
			Matcher m=p.matcher(result);
			while(m.find()){
			urlArrayList.add(m.group(1));
			}
				
			}
			}).start();	
	}
	
	/**
	 * Blanks the texts that showClassDetails sets later, so they show nothing while the request
	 * runs or if it fails.
	 */
	private void clearWidgets() {
		tv_eding.setText("");
		tv_yibao.setText("");
		tv_type_2.setText("");
		tv_status_yuyue_time.setText("");
		tv_status_qiandao_time.setText("");
		tv_status_pingjia_time.setText("");
		tv_status_wancheng_time.setText("");
		tv_time.setText("");
	}

	/**
	 * Runs on every return to this screen, so the detail request is repeated after each activity
	 * started from here and the views are redrawn from the new reply.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		// The static GUID and token can be empty at this point; they are restored from shared
		// preferences, defaulting to empty text, before being sent with the detail request.
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) { //当获取不到Guid&Utoken时
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
		//获取课程详情
		if (Constant.COURSE_TYPE_G.equals(course_type)) { //如果是团体课
			// Group classes use a separate task that also reads trainers, members and photos.
			new GetGroupClassDetailAndVideoAsyncTask().execute(classGuid, Constant.GUID, Constant.UTOKEN);
		} else {
			((LinearLayout)findViewById(R.id.ll_layout)).setVisibility(View.GONE);
			// Without memberGuid the class is loaded for Constant.GUID. Otherwise it is the
			// coach's view of that member's private class, with Constant.GUID sent as trainerGuid.
			if ( memberGuid==null||"".equals(memberGuid)) {
				new GetPrivateClassDetailAsyncTask().execute(classGuid, Constant.GUID, Constant.UTOKEN);
			} else { //教练查看指定会员的私教课
				new TrainerGetPrivateClassDetailAsyncTask().execute(classGuid, memberGuid, Constant.GUID, Constant.UTOKEN);
				if (Constant.isDebug)
					CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "进来了", 1);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * tv_status_pingjia is not wired here; showClassDetails attaches it only when the class is
	 * booked and unrated.
	 */
	private void setOnClickListeners() {
		btn_mark.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		layout_club.setOnClickListener(this);
		layout_card.setOnClickListener(this);
		btnCancelCourse.setOnClickListener(this);

	}

	private void findViews() {
		img_type = (ImageView) findViewById(R.id.img_type);
		tv_eding = (TextView) findViewById(R.id.tv_eding);
		tv_yibao = (TextView) findViewById(R.id.tv_yibao);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_type_2 = (TextView) findViewById(R.id.tv_type_2);
		tv_status_yuyue = (TextView) findViewById(R.id.tv_status_yuyue);
		tv_status_qiandao = (TextView) findViewById(R.id.tv_status_qiandao);
		tv_status_pingjia = (TextView) findViewById(R.id.tv_status_pingjia);
		tv_status_wancheng = (TextView) findViewById(R.id.tv_status_wancheng);
		img_step1 = (ImageView) findViewById(R.id.img_step1);
		img_step2 = (ImageView) findViewById(R.id.img_step2);
		img_step3 = (ImageView) findViewById(R.id.img_step3);
		tv_status_yuyue_time = (TextView) findViewById(R.id.tv_status_yuyue_time);
		tv_status_qiandao_time = (TextView) findViewById(R.id.tv_status_qiandao_time);
		tv_status_pingjia_time = (TextView) findViewById(R.id.tv_status_pingjia_time);
		tv_status_wancheng_time = (TextView) findViewById(R.id.tv_status_wancheng_time);
		tv_couse_club = (TextView) findViewById(R.id.tv_couse_club);
		tv_couse_place = (TextView) findViewById(R.id.tv_couse_place);
		tv_couse_coach = (TextView) findViewById(R.id.tv_couse_coach);
		tv_couse_coach1 = (TextView) findViewById(R.id.tv_couse_coach1);
		tv_couse_card = (TextView) findViewById(R.id.tv_couse_card);
		
		
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_mark = (Button) findViewById(R.id.btn_mark);

		layout_club = (RelativeLayout) findViewById(R.id.layout_club);
		layout_card = (RelativeLayout) findViewById(R.id.layout_card);
		layout_group = (RelativeLayout) findViewById(R.id.layout_group);
		layout_coach = (RelativeLayout) findViewById(R.id.layout_coach);
		btnCancelCourse=(Button) findViewById(R.id.btnCancelCourse);
		layout_video = (RelativeLayout) findViewById(R.id.layout_video);
		img_video = (ImageView) findViewById(R.id.img_video);
		view_video = (VideoView)findViewById(R.id.view_video);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		viewPager=(ViewPager) findViewById(R.id.viewpager);
		beanYuyue=(TextView) findViewById(R.id.bean_yuyue);
		beanQiandao=(TextView) findViewById(R.id.bean_qiandao);
		beanShoufei=(TextView) findViewById(R.id.bean_shoufei);
		beanQuxiao=(TextView) findViewById(R.id.bean_quxiao);

		listView=(ListView) findViewById(R.id.lv_member);
	}

	/**
	 * Renders datas and dataLists on the UI thread after a detail task succeeds. It assumes
	 * LIMIT_NUM and ORDERED_NUM are integer text and END_TIME has a whitespace-separated time
	 * part; otherwise it throws before the status steps are set.
	 */
	private void showClassDetails() {
		if (Constant.COURSE_TYPE_G.equals(course_type)) { //如果是团课
			layout_group.setVisibility(View.VISIBLE);
			layout_coach.setBackgroundResource(R.drawable.all_sudoku_center_bg_selector);
			img_type.setBackgroundResource(R.drawable.icon_nav_lessons_group_l);
			ArrayList<HashMap<String, String>> data = dataLists.get("TRAINERS"); //获取教练名
			{
				String coach = "";
				if (data!= null) {
					for (int i = 0; i < data.size(); i++) {
						// Joins names as "A | B | " and then drops the last two characters, so A
						// and B give "A | B " with a trailing space. An empty list leaves coach
						// empty, which shows the no-trainer placeholder.
						coach += data.get(i).get("NAME")+" | ";
					}
					if (coach.length() > 0) 
						coach = coach.substring(0, coach.length()-2);
					if ("".equals(coach) || coach == null || "NULL".equals(coach)) {
						tv_couse_coach.setText("暂无");
					} else {
						tv_couse_coach.setText(coach.replace("\\s+|\\s+$", ""));
					}
				} else {
					tv_couse_coach.setText("暂无");
				}
				
			}
			// clubGuId is the club sent with a group booking.
			tv_couse_place.setText(datas.get("PLACE_NAME"));
			clubGuId=datas.get("CLUB_ID");
			
			String detail=datas.get("DETAIL");
			// Empty SOAP elements arrive as text containing anyType, so they count as no
			// description, like null or empty text.
			if (detail == null || "".equals(detail) || "anyType{}".equals(detail)||detail.contains("anyType")) {
				detail = "暂无";
			}
 			tv_couse_coach1.setText(detail); //课程内容 
			
			// Final so that the click listener below can use it.
			final  String VIDEO_URL=datas.get("VIDEO_URL");
			// When checkIfNULL reports no URL, the video row is hidden and no click listener is
			// set.
			if (AndroidTools.checkIfNULL(VIDEO_URL)) {
				layout_video.setVisibility(View.GONE);
			} else {
				layout_video.setVisibility(View.VISIBLE);
				img_video.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// If the config download has not filled the list, because it failed or is
						// still running, the built-in hosts are added and then stay for later
						// clicks.
						if (urlArrayList == null || urlArrayList.size() == 0) {
							urlArrayList.add("video.vod-host.example");

							urlArrayList.add("media.vod-host.example");

							urlArrayList.add("audio.vod-host.example");

							urlArrayList.add("bcs.duapp.com");

							urlArrayList.add("files.blob-host.example");

						}
						
						
						Intent intent = new Intent("android.intent.action.VIEW");
						// Only a URL that passes checkURL is opened; any other gets a message
						// telling the user to contact the club.
						if(NetUtils.checkURL(VIDEO_URL)){
						boolean checkSystem = isSystemUrlExist(VIDEO_URL, urlArrayList);
						if (checkSystem)  {
							intent.setDataAndType(Uri.parse(VIDEO_URL), "video/*");
						} else {
						intent.setData(Uri.parse(VIDEO_URL));
						}
					    startActivity(intent);
						}else {
							CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this,"视频地址无效，请联系俱乐部！",1);
						}
					
					}
				});
			}
			
		} else { //如果是私教课
			// Private classes hide the group row and take the coach name and trainerGuid from the
			// private fields; the place text is fixed.
			layout_group.setVisibility(View.GONE);
			img_type.setBackgroundResource(R.drawable.icon_nav_lessons_pt_l);
			tv_couse_coach.setText(datas.get("TRAINER_NAME"));
			tv_couse_place.setText("由私人教练安排场地");
			// Null after TrainerGetPrivateClassDetailAsyncTask, which does not request
			// TRAINER_GUID.
			trainerGuid=datas.get("TRAINER_GUID");
		}
		
		CLUB_LOGO=datas.get("CLUB_LOGO");//课馆头像
		tv_type_2.setText(datas.get("NAME"));
		
		// Both values must be integer text, or parseInt throws. For example, LIMIT_NUM 20 and
		// ORDERED_NUM 7 show 13 places left and 7 booked.
		int eding=Integer.parseInt(datas.get("LIMIT_NUM"));
		int yibao=Integer.parseInt(datas.get("ORDERED_NUM"));		
		int ding=(eding-yibao);
		tv_eding.setText("剩余可预约："+ding+"人");
		tv_yibao.setText("已预约："+yibao+"人");
		
		String startTime = datas.get("START_TIME");
		String endTime = datas.get("END_TIME");
		// Only the time of END_TIME is shown. "day 10:00" splits on whitespace into day and 10:00,
		// giving START_TIME-10:00; a value with no whitespace has no second element and throws.
		String[] tempTime = endTime.split("\\s+");
		tv_time.setText(startTime+"-"+tempTime[1]);
		tv_couse_club.setText(datas.get("CLUB_NAME"));
		
		// Each state is "0" for not done. The three branches below treat any other value, null
		// included, as done, while the completion icon needs SCORE_STATE to be exactly "1".
		String ORDER_STATE = datas.get("ORDER_STATE");
		String SIGN_STATE = datas.get("SIGN_STATE");
		String SCORE_STATE = datas.get("SCORE_STATE");
		
	/* 根据课程详情中提供的约课、签到、评分等状态及相应的时间信息，进行相应的设置*/
		beanYuyue.setText(datas.get("BEAN_ORDER"));
		beanQiandao.setText("+"+datas.get("BEAN_SIGN"));
		beanShoufei.setText(datas.get("PRICE"));
		// For example, CANCELLIMIT 120 and BEAN_CANCELORDER 2 read as: cancel more than 120
		// minutes before start and get 2 beans back.
		String quxiao="距开课时间大于"+datas.get("CANCELLIMIT")+"分钟可取消预约并返还"+datas.get("BEAN_CANCELORDER")+"颗健身豆";
		beanQuxiao.setText(quxiao);
		
		// When the class is not booked, the cancel button becomes the booking button.
		if ("0".equals(ORDER_STATE)) { //未预约
			tv_status_yuyue.setText("未预约");
			tv_status_yuyue.setBackgroundResource(R.drawable.bg_icon_notify_todo);
			tv_status_yuyue_time.setText("");
			img_step1.setBackgroundResource(R.drawable.icon_notify_arrow_waiting);
			tv_status_pingjia.setClickable(false);
			btnCancelCourse.setText("预约");
			// Replaces the listener set in setOnClickListeners, so this button's clicks no longer
			// reach onClick. Group classes book directly, while private classes first fetch the
			// member's usable cards and book once one is picked.
			btnCancelCourse.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

					try {
						if (Constant.COURSE_TYPE_G.equals(course_type)) {
							// Arguments follow the task's key order: club, class, sinaSend "1",
							// member, token.
							new OrderGroupClassAsyncTask().execute(clubGuId,classGuid,"1",
									Constant.GUID, Constant.UTOKEN);
						} else {
							new GetPayCardsByClubAsyncTask().execute(classGuid, trainerGuid, Constant.GUID, Constant.UTOKEN);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else { //已预约
			tv_status_yuyue.setText("已预约");
			tv_status_yuyue.setBackgroundResource(R.drawable.bg_icon_notify_already);
			// Shown as date and time on two lines; a non-empty value needs whitespace, or time[1]
			// throws.
			String ORDER_TIME = datas.get("ORDER_TIME");
			if ("".equals(ORDER_TIME) || "NULL".equals(ORDER_TIME) || ORDER_TIME == null) {
				tv_status_yuyue_time.setText("");
			} else {
				String[] time = ORDER_TIME.split("\\s+");
				tv_status_yuyue_time.setText(time[0]+"\n"+time[1]);
			}
			img_step1.setBackgroundResource(R.drawable.icon_notify_arrow);
			tv_status_pingjia.setClickable(true);
			//////取消预约//////
			
			try {
				btnCancelCourse.setText("取消预约");
				btnCancelCourse.setBackgroundResource(R.drawable.more_logout_button);
				// Cancelling asks for confirmation first. onConfirm picks the group or private
				// cancel task, and a successful cancel closes the screen.
				btnCancelCourse.setOnClickListener(new OnClickListener() {
					 public void onClick(View v) {
							String msg = "您确定要取消课程吗？";
							DialogUtils.showCommonDialog(CoachGroupCourseDetailActivity.this, "", msg, "", "算了", new CommonDialogListener() {

								@Override
								public void onConfirm() {
									if (course_type.equals(Constant.COURSE_TYPE_G)) {
										if (Constant.isDebug)
											CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "取消团体课预约!", 1);
										new CancelGroupClassOrderAsyncTask().execute(classGuid, Constant.GUID, Constant.UTOKEN);
									} else {
										if (Constant.isDebug)
											CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "取消私教课预约!", 1);
										new CancelPrivateClassOrderAsyncTask().execute(classGuid, Constant.GUID, Constant.UTOKEN);
									}
								}
								
								@Override
								public void onCancel() {
									
								}
							});
						}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if ("0".equals(SIGN_STATE)) {
			tv_status_qiandao.setText("未签到");
			tv_status_qiandao.setBackgroundResource(R.drawable.bg_icon_notify_todo);
			tv_status_qiandao_time.setText("");
			img_step2.setBackgroundResource(R.drawable.icon_notify_arrow_waiting);
		} else {
			tv_status_qiandao.setText("已签到");
			tv_status_qiandao.setBackgroundResource(R.drawable.bg_icon_notify_already);
			String SIGN_TIME = datas.get("SIGN_TIME");
			if ("".equals(SIGN_TIME) || "NULL".equals(SIGN_TIME) || SIGN_TIME==null) {
				tv_status_qiandao_time.setText("");
			} else {
				String time[] = datas.get("SIGN_TIME").split("\\s+");
				tv_status_qiandao_time.setText(time[0]+"\n"+time[1]);
			}
			img_step2.setBackgroundResource(R.drawable.icon_notify_arrow);
		}

		if ("0".equals(SCORE_STATE)) {
			tv_status_pingjia.setText("未评分");
			tv_status_pingjia.setBackgroundResource(R.drawable.bg_icon_notify_todo);
			tv_status_pingjia_time.setText("");
			img_step3.setBackgroundResource(R.drawable.icon_notify_arrow_waiting);
			// The rating page opens only when ORDER_STATE is exactly "1"; setOnClickListener also
			// makes the view clickable.
			if ("1".equals(ORDER_STATE)) {
				tv_status_pingjia.setOnClickListener(this);
			}
		} else {
			tv_status_pingjia.setText("已评分");
			tv_status_pingjia.setClickable(false);
			tv_status_pingjia.setBackgroundResource(R.drawable.bg_icon_notify_already);
			String SCORE_TIME = datas.get("SCORE_TIME");
			if ("".equals(SCORE_TIME) || "NULL".equals(SCORE_TIME)  || SCORE_TIME == null) {
				tv_status_pingjia_time.setText("");
			} else {
				String time[] = datas.get("SCORE_TIME").split("\\s+");
				tv_status_pingjia_time.setText(time[0]+"\n"+time[1]);
			}
			img_step3.setBackgroundResource(R.drawable.icon_notify_arrow);
			
		}

		// The completion icon depends on SCORE_STATE alone.
		if ("1".equals(SCORE_STATE)) {
			tv_status_wancheng.setBackgroundResource(R.drawable.icon_notify_ok);
			tv_status_wancheng_time.setText("");
		} else {
			tv_status_wancheng.setBackgroundResource(R.drawable.icon_notify_ok_waiting);
			tv_status_wancheng_time.setText("");
		}
		
		// The private parsers store at most MEMBERS, and the group parser stores TRAINERS, MEMBERS
		// and PHOTOS. The pager shows PHOTOS, or one default banner page, in either case.
		if (dataLists != null && dataLists.size() >0) {
			viewPager.setAdapter(new MyAdapter());
			viewPager.setCurrentItem(0);
			memberLists = dataLists.get("MEMBERS");
			if (memberLists != null && memberLists.size() > 0) {
				MemberAdapter adapter = new MemberAdapter();
				listView.setAdapter(adapter);
				// Must run after setAdapter, because it measures rows through the attached
				// adapter. The list sits inside a ScrollView, so it is given the full height of
				// all rows.
				setLvHeight(listView);
				listView.setOnItemClickListener(this);
			}
			
		}
		// Returns to the top once the content heights have changed.
		scrollView.smoothScrollTo(0, 0);
	}

	/**
	 * True on the first listed host found anywhere in the URL, path and query included; an empty
	 * list gives false.
	 */
	private boolean isSystemUrlExist(String url, ArrayList<String> urlArrayList) {
		boolean result = false;
		for (int i = 0; i < urlArrayList.size(); i++) {
			if (url.contains(urlArrayList.get(i))) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Blocking GET of the whole body decoded as UTF-8, so it must run off the UI thread. It reads
	 * byte by byte through a buffered stream into a buffer that starts at 50 bytes and grows.
	 * Errors come back as their message text, or empty text, instead of being thrown.
	 */
	private String getDataFromWeb(String path) {

		try{
			java.net.URL myURL = new java.net.URL(path);
			URLConnection ucon = myURL.openConnection();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			while((current = bis.read()) != -1){
			baf.append((byte)current);
			}
			/* Convert the Bytes read to a String. */
			return EncodingUtils.getString(baf.toByteArray(), "UTF-8");
			}catch (Exception e) {
			return e.getMessage() != null ? e.getMessage() : "";
			}
	}
	
	/**
	 * Parses a private class reply into the static maps. In each row, the first (child count minus
	 * properties2.length) children are stored by position under properties1, so the server must
	 * send scalars first, in that order, and lists last. Later rows overwrite earlier values, and
	 * each list in properties2 gathers the properties3 fields of its items across all rows into
	 * one dataLists entry.
	 */
	public static void getSoapResultDif(String method, String[] keys,
			String[] values, String[] properties1, String[] properties2,
			String[] properties3) {
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		SoapObject soapChilds1 = null;
		SoapObject sopSoapObjectDetail2 = null;
		SoapObject sopSoapObjectDetail3 = null;
		if (detail != null) {
			try {
				soapChilds1 = (SoapObject) detail.getProperty(0);
				for (int k = 0; k < soapChilds1.getPropertyCount(); k++) {
					SoapObject sopSoapObject = (SoapObject) soapChilds1.getProperty(k);
					// For example, a row with 15 children and one list name stores children 0 to
					// 13 as properties1[0..13]. More children than names throws
					// ArrayIndexOutOfBoundsException, which is caught below, and the fields stored
					// before it stay.
					for (int n = 0; n < sopSoapObject.getPropertyCount()-properties2.length; n++) {
						String property = properties1[n];
						datas.put(property, sopSoapObject.getProperty(n).toString());
					}
				}

				for (int n = 0; n < properties2.length; n++) {
					// A list that is missing, or has an item lacking a field, is skipped and its
					// key is left unwritten, while the other lists still parse.
					try {
						ArrayList<HashMap<String, String>> data2 = new ArrayList<HashMap<String, String>>();
						for (int k = 0; k < soapChilds1.getPropertyCount(); k++) {
							sopSoapObjectDetail2 = (SoapObject) soapChilds1.getProperty(k);
							sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2.getProperty(properties2[n]);
							for (int i = 0; i < sopSoapObjectDetail3.getPropertyCount(); i++) {
								SoapObject sopSoapObjectDetail4 = (SoapObject) sopSoapObjectDetail3.getProperty(i);
								HashMap<String, String> data3 = new HashMap<String, String>();
								for (int propertyIndex = 0; propertyIndex < properties3.length; propertyIndex++) {
									data3.put(properties3[propertyIndex],
											sopSoapObjectDetail4.getProperty(properties3[propertyIndex]).toString());
								}
								data2.add(data3);
							}							
						}
						dataLists.put(properties2[n], data2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Group class variant: scalars are read by name, and properties3 holds one field list per list
	 * name at the same index. Indexes 0 and 1 are lists of objects read by field name. Index 2
	 * holds plain values, each stored as a one-entry map under its only field name, so two photos
	 * give {PHOTO: first} and {PHOTO: second}.
	 */
	public static void getSoapResultDif2(String method, String[] keys,
			String[] values, String[] properties1, String[] properties2,
			ArrayList<String[]> properties3) {
		
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		if (detail != null) {
			try {
				SoapObject soapChilds1 = (SoapObject) detail.getProperty(0);
				SoapObject sopSoapObject = null;
				for (int k = 0; k < soapChilds1.getPropertyCount(); k++) {
					sopSoapObject = (SoapObject) soapChilds1.getProperty(k);
					// Only as many names are read as the row has children beyond its lists, so a
					// row with fewer scalars than properties1 leaves the trailing names unread.
					for (int n = 0; n < sopSoapObject.getPropertyCount()-properties2.length; n++) {
						String property = properties1[n];
						datas.put(property, sopSoapObject.getProperty(property).toString());
					}
				}
				ArrayList<HashMap<String, String>> data2;
				// A failure anywhere in this block stops all remaining lists and rows, but the
				// scalars stored above stay.
				try {
					SoapObject sopSoapObjectDetail2;
					SoapObject sopSoapObjectDetail3;
					String[] propers;
					// Every list is stored again for each row, so with several rows the last row's
					// lists remain in dataLists.
					for (int k = 0; k < soapChilds1.getPropertyCount(); k++) {
						SoapObject property = (SoapObject) soapChilds1.getProperty(k);
						for (int n = 0; n < properties2.length; n++) {
							sopSoapObjectDetail2 =  (SoapObject) soapChilds1.getProperty(k);
							data2 = null;
							// The NULL test reads sopSoapObject, which is the last row left by the
							// loop above, while the items come from row k; with a single row these
							// are the same.
							if (!("NULL".equals(sopSoapObject.getProperty(properties2[n]).toString()) || sopSoapObject.getProperty(properties2[n]).toString() == null)) {
								data2=new ArrayList<HashMap<String, String>>();
								sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2.getProperty(properties2[n]);
								propers = properties3.get(n);
								for (int i = 0; i < sopSoapObjectDetail3.getPropertyCount(); i++) {
									HashMap<String, String> data3 = null;
									if (n == 0 || n == 1) {
										SoapObject sopSoapObjectDetail4 = (SoapObject) sopSoapObjectDetail3.getProperty(i);
										data3 = new HashMap<String, String>();
										for (int propertyIndex = 0; propertyIndex < propers.length; propertyIndex++) {
											data3.put(propers[propertyIndex],
													sopSoapObjectDetail4.getProperty(propers[propertyIndex]).toString());
										}
										
									} else if (n == 2) {
										data3 = new HashMap<String, String>();
										data3.put(propers[0], sopSoapObjectDetail3.getProperty(i).toString());
									}
									data2.add(data3);
								}		
							}
							dataLists.put(properties2[n], data2); //列表为"NULL"时存入null
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Handles the views registered in setOnClickListeners plus the rating status. Once
	 * showClassDetails has run, the booking or cancel button never arrives here.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_mark:	//扫一扫
			// The scanner is told the caller and the group class id; the other extras are sent
			// empty.
			intent =new Intent(CoachGroupCourseDetailActivity.this,CaptureActivity.class);
			intent.putExtra("activityFrom", "CoachGroupCourseDetailActivity");
			intent.putExtra("classGuid","");
			intent.putExtra("evaluation","");
			intent.putExtra("score","");
			intent.putExtra("groupClassGuid",classGuid); //团体课Guid
			startActivity(intent);
			break;
		case R.id.tv_status_pingjia:		// 训练评价页面
			intent=new Intent(CoachGroupCourseDetailActivity.this,MineCourseRankActivity.class);
			intent.putExtra("classGuid", classGuid);
			intent.putExtra("course_type", course_type);
			startActivity(intent);
			break;
		case R.id.layout_club: //传入俱乐部的Guid
			// Re-read from datas, so the club opened is the one of the class currently loaded.
			clubGuId=datas.get("CLUB_ID");
			
			intent = new Intent(CoachGroupCourseDetailActivity.this, ClubDetailActivity.class);
			intent.putExtra("clubGuId", clubGuId);
			startActivity(intent);
			break;
		case R.id.layout_card:
			intent = new Intent(CoachGroupCourseDetailActivity.this, CourseCardDetailActivity.class);
			intent.putExtra("cardGuid", datas.get(""));
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * First step of a private booking: loads the member's course cards and shows them as a list.
	 * Picking one starts OrderPrivateClassAsyncTask with that card.
	 */
	class GetPayCardsByClubAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				if (datas_cards != null && datas_cards.size() >0) {
					spinnerObs = new String[datas_cards.size()];
					spinnerObsData = new String[datas_cards.size()];
					for(int i=0; i<datas_cards.size(); i++) {
						// For example, GUID g1, NAME Gold, CLASS_REMAIN_NUM 10 and
						// ORDER_REMAIN_NUM 3 give g1:Gold:10:3 here and the label "Gold 3/10".
						spinnerObs[i] = datas_cards.get(i).get("GUID")+":"+
						datas_cards.get(i).get("NAME")+":"+
						datas_cards.get(i).get("CLASS_REMAIN_NUM")+":"+ //剩余课时数
						datas_cards.get(i).get("ORDER_REMAIN_NUM"); //剩余可预约课
						
						spinnerObsData[i] = datas_cards.get(i).get("NAME")+" "+//剩余可预约数/剩余课时数
						datas_cards.get(i).get("ORDER_REMAIN_NUM")+"/"+datas_cards.get(i).get("CLASS_REMAIN_NUM");
					}
				}
				// Only reached with a non-empty card list, because doInBackground returns true
				// only then.
				String title=getResources().getString(R.string.coach_detail11);
				DialogUtils.showDialogList(CoachGroupCourseDetailActivity.this, title, spinnerObsData, null, true, new DialogItemClickLister() {
					
					@Override
					public void onItemClick(int position) {
						// isSendWeibo starts at 1 but is set to 0 here, so private bookings send
						// sinaSend 0.
						isSendWeibo = 0; //默认不发。
						// split takes the text before the first colon, which is the card GUID.
						cardGuid = spinnerObs[position].split(":")[0]; //剪掉Guid以方便传值
						new OrderPrivateClassAsyncTask().execute(trainerGuid, classGuid, cardGuid, isSendWeibo + "", Constant.GUID, Constant.UTOKEN);
					}
				});
			} else {
				if (Constant.isDebug)
					CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "未获取到可以用于结算的课程卡数据，可能是没有最近课程卡或连接出现错误，请重试!" ,2);
				// Shown on every failure; debug builds also show the longer text.
				CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "您没有可用于结算的课程卡!", 3);
			}
			AndroidTools.cancleProgressDialog(CoachGroupCourseDetailActivity.this);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(CoachGroupCourseDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// params are classGuid, trainerGuid, member GUID and token, in that order.
			String[] keys = {"classGuid", "trainerGuid", "memberGuid", "token"};
			String[] values = {params[0], params[1], params[2], params[3]};
			String[] properties = {"GUID", "NAME", "CLASS_REMAIN_NUM", "ORDER_REMAIN_NUM"};
			datas_cards = AndroidTools.getSoapResultLists("GetPayCardsByClub", keys, values, properties, 2);
			return (datas_cards != null && datas_cards.size() > 0)? true : false;
		}
	}
	
	/**
	 * Registered on the member list but empty; row actions come from the avatar and sign-button
	 * listeners in MemberAdapter.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	int isSendWeibo = 1;
	/**
	 * Second step of a private booking: orders the class with the chosen card. VALUE 0 means
	 * success and opens the share dialog; codes 1 to 4 map to specific messages, and anything else
	 * gets a generic retry message.
	 */
	class OrderPrivateClassAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "预约成功!", 1);
				showWeixinDialog();
			} else {
				if ("1".equals(orderResult)) {
					CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "预约失败，该私教课已约满!", 2);
				} else if("2".equals(orderResult)) {
					CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "预约失败，已超过预约时间!", 2);
				} else if ("3".equals(orderResult)) {
					CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "预约失败，已经预约过该私教课!", 2);
				} else if("4".equals(orderResult)) {
					CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "预约失败，剩余课时或剩余预约数不足!", 3);
				} else {
					CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "预约失败，请稍后重试!", 2);
				}
			}
			AndroidTools.cancleProgressDialog(CoachGroupCourseDetailActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(CoachGroupCourseDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {"trainerGuid", "classGuid", "cardGuid", "sinaSend", "memberGuid", "token"};
			String[] values = {params[0], params[1], params[2], params[3], params[4], params[5]};
			String[] properties = {"VALUE", "PRIZE_KEY", "ORDER_GUID"};
			HashMap<String, String> data = AndroidTools.getSoapResult("OrderPrivateClass", keys, values, properties, 1);
			Boolean result=false;
			// An empty reply leaves orderResult unchanged and returns false, so the message then
			// depends on its previous value, which is null at first.
			if (data != null && data.size() > 0) {
				prizeKey = data.get("PRIZE_KEY"); //订课返回表中信息包括用户预约信息;
				orderResult = data.get("VALUE");
				ORDER_GUID = data.get("ORDER_GUID");
				if ("0".equals(data.get("VALUE"))) {
					result=true;
				} else {
					result=false;
				}
			}
			return result;
		}
	}
	
	/**
	 * Sends the prize key saved from the booking reply. wechatShare starts it before the share
	 * message goes out, and VALUE 0 counts as success.
	 */
	class AddPrizeKeyAysnTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {"classGuid", "prizeKey", "memberGuid", "token"};
			String[] values = {params[0], params[1], params[2], params[3]};
			String[] properties = {"VALUE"};
			HashMap<String, String> data = AndroidTools.getSoapResult("AddPrizeKey", keys, values, properties, 1);
			return "0".equals(data.get("VALUE"))?true:false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "抽奖请求已发送到服务器，请等待抽奖!", 1);
			} else {
				CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "抽奖请求发送失败，请稍后重试!", 2);
			}
		}
	}
	
	/** 预约成功后弹窗，用户可在此分享 */
	private void showWeixinDialog() {
		wx_dialog = new Dialog(this, R.style.edit_AlertDialog_style);
		view = LayoutInflater.from(this).inflate(R.layout.mine_dialog_order_weixin, null);
		int w= this.getResources().getDisplayMetrics().widthPixels;
		// -1 is MATCH_PARENT, for both width and height.
		ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(-1, -1);
		wx_dialog.setContentView(view, lp);
		wx_dialog.setCanceledOnTouchOutside(true);
		ImageView img_weixin = (ImageView) view.findViewById(R.id.img_weixin);
		//在对话框关闭时，关闭当前页面
		wx_dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (Constant.isDebug) {
					CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "关闭页面", 1);
				}
				finish();
			}
		});
		
		//点击分享给朋友的图标
		img_weixin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Share content is fetched again on every tap.
				new GetWeixinContentAysnTask().execute(classGuid, Constant.GUID, Constant.UTOKEN);
			}
		});
		
		wx_dialog.show();
	}
	
	/**
	 * Runs on the worker thread started by GetWeixinContentAysnTask. Each failed check shows a
	 * message and returns in release builds, but debug builds carry on. The prize request goes out
	 * before the message and does not depend on the send's result.
	 */
	private void wechatShare(String shareUrl, String title, String content, Bitmap bitmap) {
		
		 IWXAPI api = WXAPIFactory.createWXAPI(this, Constant.WX_APP_ID, true);
		  if(!api.isWXAppInstalled()){
			  CroutonUtil.showCrouton(this, "没有安装微信，无法分享，请安装微信!", 3);
				  if(!Constant.isDebug)
				  return;
		  }
		  if (api.getWXAppSupportAPI() < 0x21020001) {//最低支持的微信朋友圈版本
			  CroutonUtil.showCrouton(this, "微信版本过低，无法分享，请升级您的微信!", 3);
			  if(!Constant.isDebug)
					  return;
		  }
		  if (!api.registerApp(Constant.WX_APP_ID)) {
			  CroutonUtil.showCrouton(this, "注册到微信失败，请稍后重试!", 3);
			  if(!Constant.isDebug)
				  return;
		  }
		  new AddPrizeKeyAysnTask().execute(classGuid, prizeKey, Constant.GUID, Constant.UTOKEN);
	        WXWebpageObject webpage = new WXWebpageObject();
	        webpage.webpageUrl = shareUrl;
	        WXMediaMessage msg = new WXMediaMessage(webpage);
	        msg.title = title;
	        msg.description = content;
	        // Without a downloaded picture, the app icon becomes the thumbnail.
	        if (bitmap == null) { //获取分享的图片
	        	bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
	        }
	        byte[] thumb = CommonUtil.bitmapToBytes(bitmap);
	        msg.thumbData = thumb;
	        SendMessageToWX.Req req = new SendMessageToWX.Req();
	        req.transaction = buildTransaction("webpage");
	        req.message = msg;
	        // Timeline scene, so the page is posted to the feed rather than into a chat.
	        req.scene = SendMessageToWX.Req.WXSceneTimeline;
	        api.sendReq(req);
	        
	        // Closing the dialog also finishes this activity through its dismiss listener.
	        if (wx_dialog != null && wx_dialog.isShowing()) {
				wx_dialog.dismiss();
			}
	}
	
	/**
	 * Tags the request with the type followed by the current milliseconds; a null type gives only
	 * the milliseconds.
	 */
	private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
	
	/**
	 * Loads the title, text, link and picture for sharing. Its own datas field hides the
	 * activity's static one, so the class details are untouched, but the parser still writes
	 * TRAINERS into the shared dataLists.
	 */
	class GetWeixinContentAysnTask extends AsyncTask<String, Void, Boolean> {
		private HashMap<String, String> datas;
		
		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {"classGuid", "memberGuid", "token"};
			String[] values = {params[0], params[1], params[2]};
			String[] properties1 = {"CLASS_NAME", "CLASS_PLACE", "CLASS_START_TIME", "CLASS_END_TIME", "CLUB_NAME",
							"CLUB_SITE","CLUB_WEIBO","SHAREURL", "SHARE_TITLE", "SHARE_DESCRIPTION", "SHARE_PHOTO"};
			String[] properties2 = {"TRAINERS"};
			String[] properties3 =  {"TRAINER_NAME", "TRAINER_WEIBO"};
			// Resolves to the String[] overload, which returns a new map.
			datas = getSoapResultDif2("GetWeixinContent", keys, values, properties1, properties2, properties3);
			if (datas != null && datas.size() > 0) {
				return true;
			} else {
				isTokenInvalid=AndroidTools.checkIsTokenValid("GetWeixinContent", keys, values, 0);
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// Downloading the picture blocks, so the rest runs on a new thread. Looper.prepare
				// gives that thread a looper for Handler-based calls made from it; Looper.loop is
				// not called.
				new Thread(new Runnable() {
					@Override
					public void run() {
						        Looper.prepare();  
								String photo =  datas.get("SHARE_PHOTO");
								String shareUrl = datas.get("SHAREURL");
								String title = datas.get("SHARE_TITLE");
								String description =datas.get("SHARE_DESCRIPTION");
								Bitmap bitmap = returnBitMap(photo);
								wechatShare(shareUrl, title, description, bitmap);
					}
				}).start();
			} else {
				CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "抽奖请求发送失败，请稍后重试!", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, CoachGroupCourseDetailActivity.this);
			}
		}
	}

	/**
	 * Blocking download decoded with BitmapFactory. It returns null on any error, a bad or null
	 * URL included, or when the data is not an image; the stream and connection are released in
	 * finally.
	 */
	public Bitmap returnBitMap(String url) {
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
	  * Share-content variant: returns a new map of scalars read by name, and reads every list as
	  * objects with the same properties3 fields into the static dataLists. Any error stops
	  * parsing, and the map gathered so far is returned, empty if the request failed.
	  */
	 public static HashMap<String, String> getSoapResultDif2 (String method, String[] keys,
				String[] values, String[] properties1, String[] properties2,
				String[] properties3) {
			HashMap<String, String> datas = new HashMap<String, String>();
			SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
			SoapObject soapChilds1 = null;
			SoapObject sopSoapObjectDetail2 = null;
			SoapObject sopSoapObjectDetail3 = null;
			if (detail != null) {
				try {
					soapChilds1 = (SoapObject) detail.getProperty(0);
					for (int k = 0; k < soapChilds1.getPropertyCount(); k++) {
						SoapObject sopSoapObject = (SoapObject) soapChilds1.getProperty(k);
						for (int n = 0; n < sopSoapObject.getPropertyCount()-properties2.length; n++) {
							String property = properties1[n];
							datas.put(property, sopSoapObject.getProperty(property).toString());
						}
					}

					for (int n = 0; n < properties2.length; n++) {
						ArrayList<HashMap<String, String>> data2 = new ArrayList<HashMap<String, String>>();
						for (int k = 0; k < soapChilds1.getPropertyCount(); k++) {
							sopSoapObjectDetail2 = (SoapObject) soapChilds1.getProperty(k);
							sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2.getProperty(properties2[n]);
							for (int i = 0; i < sopSoapObjectDetail3.getPropertyCount(); i++) {
								SoapObject sopSoapObjectDetail4 = (SoapObject) sopSoapObjectDetail3.getProperty(i);
								HashMap<String, String> data3 = new HashMap<String, String>();
								for (int propertyIndex = 0; propertyIndex < properties3.length; propertyIndex++) {
									data3.put(properties3[propertyIndex],
											sopSoapObjectDetail4.getProperty(properties3[propertyIndex]).toString());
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
	   * Sizes a ListView inside a ScrollView so that all rows show. Each row is built and measured
	   * without limits, the heights are summed and a divider is added between rows. For example,
	   * three rows of 120 px with a 2 px divider give 360 + 2 × 2 = 364 px.
	   */
	  private void setLvHeight(ListView lv){
          //获取ListView对应的Adapter
          ListAdapter listAdapter = lv.getAdapter();
          if (listAdapter == null) {
              return;
          }
          int totalHeight = 0;
          for (int i = 0, len = listAdapter.getCount(); i < len; i++) {//listAdapter.getCount()返回数据项的数目
              View listItem = listAdapter.getView(i, null, lv);
              if(listItem != null) {
            	  // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural size.
            	  listItem.measure(0, 0); //计算子项View的宽度和高度
              totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度
              }
             
          }
          ViewGroup.LayoutParams params = lv.getLayoutParams();
          params.height = totalHeight + (lv.getDividerHeight() * (listAdapter.getCount() - 1));
              //listView.getDividerHeight()获取子项间分隔符占用的高度
              //params.height最后得到整个ListView完整显示需要的高度
          
          ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) params;
	      p.setMargins(10, 10, 10, 10);//LeftMargin,TopMargin,RightMargin,BottomMargin
          lv.setLayoutParams(params);
      }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/** 取消此次私教课预约 */
	 class CancelPrivateClassOrderAsyncTask extends AsyncTask<String, Void, Boolean> {
		 int position;
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "取消成功!", 1);
				finish();
			} else {
				CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "取消失败!", 1);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, CoachGroupCourseDetailActivity.this);
			}
			AndroidTools.cancleProgressDialog(CoachGroupCourseDetailActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(CoachGroupCourseDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {"classGuid", "memberGuid", "token"};
			String[] values = {params[0], params[1], params[2]};
			String[] properties = {"VALUE"};
			HashMap<String, String> data = AndroidTools.getSoapResult("CancelPrivateClassOrder", keys, values, properties, 1);
			if (data != null && data.size() > 0) {
				return "0".equals(data.get("VALUE")) ? true : false;
			} else {
				isTokenInvalid=AndroidTools.checkIsTokenValid("CancelPrivateClassOrder", keys, values, 1);
				return false;
			}
		}
	 }
	 
	/** 取消此次团体课预约 */
	 class CancelGroupClassOrderAsyncTask extends AsyncTask<String, Void, Boolean> {
		 int position;
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "取消成功!", 1);
				finish();
				} else {
				CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "取消失败，请重试!", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, CoachGroupCourseDetailActivity.this);
			}
			AndroidTools.cancleProgressDialog(CoachGroupCourseDetailActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(CoachGroupCourseDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {"classGuid", "memberGuid", "token"};
			String[] values = {params[0], params[1], params[2]};
			String[] properties = {"VALUE"};
			HashMap<String, String> data = AndroidTools.getSoapResult("CancelGroupClassOrder", keys, values, properties, 1);
			if (data != null && data.size() > 0) {
				return "0".equals(data.get("VALUE")) ? true : false;
			} else {
				isTokenInvalid=AndroidTools.checkIsTokenValid("CancelGroupClassOrder", keys, values, 1);
				return false;
			}
		}
	 }

	 /**
	  * Books the group class. On VALUE 0 it shows the share dialog and relabels the button; codes
	  * 1 to 4 show their messages, and other codes show none.
	  */
	 class OrderGroupClassAsyncTask extends AsyncTask<String, Void, Boolean> {

		 @Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "预约成功！", 1);
				showWeixinDialog();
				btnCancelCourse.setText("已预约");
			} else {
				String msg = groupOrderData.get("VALUE");
				if ("1".equals(msg)) {
					CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "预约失败，健身豆不足!", 3);
				} else if ("2".equals(msg)) {
					CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "预约失败，已超过预约时间!", 2);
				} else if ("3".equals(msg)) {
					CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "预约失败，已预约过该团体课!", 2);
				} else if ("4".equals(msg)) {
					CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "预约失败，会员不属于该俱乐部!", 3);
				}
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, CoachGroupCourseDetailActivity.this);
			}
			AndroidTools.cancleProgressDialog(CoachGroupCourseDetailActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(CoachGroupCourseDetailActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {"clubGuid","classGuid", "sinaSend","memberGuid", "token"};
			String[] values = {params[0],params[1],params[2], params[3], params[4]};
			String[] properties = {"VALUE", "PRIZE_KEY","ORDER_GUID"};
			groupOrderData = AndroidTools.getSoapResult("OrderGroupClass", keys, values, properties, 1);
			
			if (groupOrderData != null && groupOrderData.size() > 0) {
				prizeKey = groupOrderData.get("PRIZE_KEY"); //订课返回表中信息包括用户预约信息;
				ORDER_GUID= groupOrderData.get("ORDER_GUID");
				return "0".equals(groupOrderData.get("VALUE")) ? true : false;
			} else {
				isTokenInvalid=AndroidTools.checkIsTokenValid("OrderGroupClass", keys, values, 1);
				return false;
			}
		}
	}

	/**
	 * Sets a loaded bitmap on the ImageView found by tag inside the given view. If nothing there
	 * carries the tag any more, for example after the row was reused, or the bitmap is null,
	 * nothing is set.
	 */
	private class ImageCallBack implements ImageThreadPool.DoneLoadingCallback {
		String tag;
		View converView;

		public ImageCallBack(String tag, View convertView) {
			this.tag = tag;
			converView = convertView;
		}

		@Override
		public void doneLoading(Bitmap bitmap) {
			ImageView imageView = (ImageView) converView.findViewWithTag(tag);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

/**
 * Row views cached in the row's tag, so reused rows skip findViewById.
 */
class ViewHolder {
	ImageView layout_bg;
	TextView nameView,postionView,scoreStatusView;
	Button signFlag;
}

/**
 * Rows of booked members showing avatar, name, locker number, rating state and a sign-in button;
 * all data comes from the static memberLists.
 */
class MemberAdapter extends BaseAdapter {

	@Override
	public int getCount() {
		return memberLists.size();
	}

	@Override
	public Object getItem(int position) {
		return memberLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if (convertView==null) {
			holder =new ViewHolder();
			convertView = LayoutInflater.from(CoachGroupCourseDetailActivity.this).inflate(R.layout.mine_group_course_tegether_template, null);
			holder.layout_bg =(ImageView) convertView.findViewById(R.id.layout_bg);
			holder.nameView=(TextView) convertView.findViewById(R.id.tv_name);
			holder.postionView=(TextView) convertView.findViewById(R.id.tv_postion_number);
			holder.scoreStatusView=(TextView) convertView.findViewById(R.id.tv_score_status);
			holder.signFlag=(Button) convertView.findViewById(R.id.bt_sign);
			convertView.setTag(holder);
		}else {
			holder=(ViewHolder) convertView.getTag();
		}
		final HashMap<String, String> data = memberLists.get(position);
		String avatar=data.get("AVATAR");
		
		// An avatar is shown only when AVATAR_SHOW_STATE is 1 and AVATAR is non-blank. Every other
		// case loads an empty URI, which the options turn into the banner drawable.
		if ("1".equals(data.get("AVATAR_SHOW_STATE"))) {
			if (avatar == null || "".equals(avatar)|| "NULL".equals(avatar)) {
				imageLoader.displayImage("",holder.layout_bg,options,animateFirstListener);;
			}else {
				// AVATAR is a path appended to Constant.IMAGEURL.
				String imageUrl=Constant.IMAGEURL+data.get("AVATAR");
				
				imageLoader.displayImage(imageUrl,holder.layout_bg,options,animateFirstListener);;;
			}
		} else {
			imageLoader.displayImage("",holder.layout_bg,options,animateFirstListener);;;
		}
		
		
		holder.nameView.setText(data.get("REALNAME"));
		String positionStr=data.get("LOCKERNUM");
		// "anyType{}" means no locker number, as does no value: the private class parsers read
		// neither the locker number nor the statuses.
		holder.postionView.setText("位置号："+(positionStr == null || positionStr.equals("anyType{}") ? "N/A" : positionStr));
		
		// Both statuses must be numeric when present, and count as 0 when absent. 0 means not
		// done; any other value shows as done, but the signed background is used only for 1.
		int scoreStatus=data.get("SCORE_STATUS") == null ? 0 : Integer.parseInt(data.get("SCORE_STATUS"));
		holder.scoreStatusView.setText((scoreStatus == 0 ? "未评分" : "已评分") );
		
		int signStatus=data.get("SIGN_STATUS") == null ? 0 : Integer.parseInt(data.get("SIGN_STATUS"));
		holder.signFlag.setText(signStatus == 0 ? "标记签到" : "已签到");
		holder.signFlag.setBackgroundResource((signStatus == 1 ? R.drawable.chat_press_speak_btn_normal
				:R.drawable.all_bottom_button_order_bg));
		// Opens the member's account page with the row's GUID.
		holder.layout_bg.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				intent=new Intent(CoachGroupCourseDetailActivity.this, MineSNSFriendAccount.class);
				intent.putExtra("MEMBER_GUID", data.get("GUID"));
				startActivity(intent);
			}
		});
		// Opens sign-in for this member's booking, passing its ORDERGUID together with the coach's
		// own GUID and token.
		holder.signFlag.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CoachGroupCourseDetailActivity.this, SignGroupCourseActivity.class);
				intent.putExtra("groupClassMemberGuid", memberLists.get(position).get("ORDERGUID"));
				intent.putExtra("trainerGuid", Constant.GUID);
				intent.putExtra("token", Constant.UTOKEN);
				intent.putExtra("activityFrom","CoachGroupCourseDetailActivity");
				startActivity(intent);
			}
		});
		return convertView;
	}
	
}

/**
 * Photo pager over dataLists PHOTOS; with no photos it shows one banner page.
 */
class MyAdapter extends PagerAdapter {
	
	/**
	 * Updated only in getCount and read by instantiateItem, so page creation relies on getCount
	 * having run first.
	 */
	int size; //图片数量
	@Override
	public int getCount() {
		if (dataLists != null && dataLists.get("PHOTOS") != null) {
			size = dataLists.get("PHOTOS").size();
		} 
		// No PHOTOS, or an empty list, yields one page for the default image, while three photos
		// give three pages.
		return ((size == 0) ? 1 : size);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
    	return view == object;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		
	}
	
    @Override  
    public Object instantiateItem(View container, int position) {  
        //根据position动态创建View并添加到container中
    	ImageView imageView = new ImageView(CoachGroupCourseDetailActivity.this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        
        //下面添加图片加载逻辑，优先级去服务器取
        if (size == 0) { //没有获取到相关图片时使用默认图
        	imageView.setBackgroundResource((R.drawable.images_class_banner));
        } else {
        	// PHOTO is used as a full URL, unlike avatars, which are prefixed with
        	// Constant.IMAGEURL.
        	String imageUrl = dataLists.get("PHOTOS").get(position).get("PHOTO");
			if (imageUrl != null) {
				imageLoader.displayImage(imageUrl, imageView ,options,animateFirstListener);
				
			} else { //没有获取到图片时使用默认图
				imageView.setBackgroundResource((R.drawable.images_class_banner)); //添加默认图背景
			}
        }
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ((ViewPager)container).addView(imageView, 0);
        return imageView;  
    }  
}

	/**
	 * Loads a group class with trainers, members and photos. Success means the static datas is
	 * non-empty after parsing; it is cleared only in onCreate, so values left by an earlier resume
	 * also count.
	 */
	class GetGroupClassDetailAndVideoAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				showClassDetails();
			} else {
				if (Constant.isDebug)
					CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "未获取到该团体课的详细的数据，可能是没有上传或连接出现错误，请重试!", 2);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, CoachGroupCourseDetailActivity.this);
			}
			AndroidTools.cancleProgressDialog(CoachGroupCourseDetailActivity.this);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(CoachGroupCourseDetailActivity.this);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {"classGuid", "memberGuid", "token"};
			String[] values = {params[0], params[1], params[2]};
			String[] properties1 = {"NAME", "START_TIME", "END_TIME", "LIMIT_NUM", "ORDERED_NUM", "DETAIL", "CLUB_ID",
						 "VIDEO_URL", "CLUB_LOGO","CLUB_NAME","PLACE_NAME","ORDER_STATE","ORDER_TIME", "SIGN_STATE", "SIGN_TIME",
						"SCORE_STATE", "SCORE_TIME","BEAN_ORDER", "BEAN_CANCELORDER","BEAN_SIGN","PRICE","CANCELLIMIT","ORDER_GUID"};
			String[] properties2 = {"TRAINERS","MEMBERS","PHOTOS"};
			// The order must match properties2, because the parser reads indexes 0 and 1 as object
			// lists and index 2 as plain values.
			ArrayList<String[]> properties3= new ArrayList<String[]>();
			String[] properties3_1={"GUID","NAME"};
			String[] properties3_2={"GUID", "AVATAR", "AVATAR_VERSION", "AVATAR_SHOW_STATE","LOCKERNUM","SIGN_STATUS","SCORE_STATUS","REALNAME","ORDERGUID"};
			String[] properties3_3={"PHOTO"};
			properties3.add(properties3_1);
			properties3.add(properties3_2);
			properties3.add(properties3_3);
			getSoapResultDif2("GetGroupClassDetailAndVideoNew", keys, values, properties1, properties2, properties3);
			if (datas != null && datas.size() > 0) {
				
				return true;
			} else {
				isTokenInvalid=AndroidTools.checkIsTokenValid("GetGroupClassDetailAndVideoNew", keys, values, 0);
				return false;
			}
		}
	}
	
	/**
	 * Coach's view of one member's private class; params are class, member, trainer (the logged-in
	 * GUID) and token. Fields are read by position, so properties1 must match the server's order.
	 * On failure only a debug message is shown, with no token check.
	 */
	class TrainerGetPrivateClassDetailAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				showClassDetails();
			} else {
				if (Constant.isDebug)
					CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "未获取到该教练的数据，可能是没有上传或连接出现错误，请重试!" ,2);
			}
			AndroidTools.cancleProgressDialog(CoachGroupCourseDetailActivity.this);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(CoachGroupCourseDetailActivity.this);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {"classGuid", "memberGuid", "trainerGuid", "token"};
			String[] values = {params[0], params[1], params[2], params[3]};
			String[] properties1 = {"NAME", "START_TIME","END_TIME", "LIMIT_NUM", "ORDERED_NUM", "CLUB_ID",
										"CLUB_NAME", "TRAINER_NAME","ORDER_STATE", "ORDER_TIME", "SIGN_STATE", "SIGN_TIME",
										"SCORE_STATE", "SCORE_TIME"};
			String[] properties2 = {"MEMBERS"};
			// Member rows carry only these four fields, so MemberAdapter uses its fallbacks for
			// the rest.
			String[] properties3 = {"GUID", "AVATAR", "AVATAR_VERSION", "AVATAR_SHOW_STATE"};
			getSoapResultDif("TrainerGetPrivateClassDetail", keys, values, properties1, properties2, properties3);
			return (datas != null && datas.size() > 0) ? true : false;
		}
	}
	
	/**
	 * Private class loaded for the member GUID. Unlike the trainer variant, it also reads
	 * CLUB_LOGO and TRAINER_GUID, which the private booking needs as trainerGuid.
	 */
	class GetPrivateClassDetailAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				showClassDetails();
			} else {
				if (Constant.isDebug)
					CroutonUtil.showCrouton(CoachGroupCourseDetailActivity.this, "未获取到该教练的数据，可能是没有上传或连接出现错误，请重试!" ,2);
			}
			AndroidTools.cancleProgressDialog(CoachGroupCourseDetailActivity.this);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(CoachGroupCourseDetailActivity.this);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = {"classGuid", "memberGuid", "token"};
			String[] values = {params[0], params[1], params[2]};
			String[] properties1 = {"NAME", "START_TIME","END_TIME", "LIMIT_NUM", "ORDERED_NUM", "CLUB_ID",
										"CLUB_NAME", "TRAINER_NAME","ORDER_STATE", "ORDER_TIME", "SIGN_STATE", "SIGN_TIME",
										"SCORE_STATE", "SCORE_TIME","CLUB_LOGO","TRAINER_GUID"};
			//CLUB_LOGO 课馆Logo，TRAINER_GUID 教练Guid
			String[] properties2 = {"MEMBERS"};
			String[] properties3 = {"GUID", "AVATAR", "AVATAR_VERSION", "AVATAR_SHOW_STATE"};
			getSoapResultDif("GetPrivateClassDetail", keys, values, properties1, properties2, properties3);
			return (datas != null && datas.size() > 0) ? true : false;
			
		}
	}

}
