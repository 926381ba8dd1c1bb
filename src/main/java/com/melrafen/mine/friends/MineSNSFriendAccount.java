/*
 * Shows the social profile of the member whose id arrives as the MEMBER_GUID extra, with one
 * layout for the caller's own profile and another for other members. Each onResume starts
 * GetSnsDetailAsyncTask, which fills the static mMemberData map through getSoapResultMessage and
 * scans the caller's black list. Its onPostExecute then fills the views through showClassDetails
 * and, when the profile is visible, starts GetSnsPhotoListAsyncTask, which feeds at most ten
 * thumbnails to PhotoAdapter. Block and like clicks set the type field before starting the mark or
 * cancel task, and that task's onPostExecute reads type to decide which view it updates. While
 * isLock is true, another member's feed and photos open an unlock dialog that spends beans.
 */
package com.melrafen.mine.friends;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.huanxin.ChatActivity;
import com.melrafen.more.BeansActivity;
import com.melrafen.pulltozoomview.PullToZoomScrollViewEx;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.ScreenUtils;
import com.melrafen.utils.SharedPreferenceUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * 交友账户
 */
public class MineSNSFriendAccount extends BaseActivity implements View.OnClickListener  {
	
	/**
	 * The header layout height is set to half the screen width in initWidget.
	 */
	private PullToZoomScrollViewEx mScrollView;
	private TextView mTvName,mTvUserLocation,mTvUserSummary,mTvLike,mTvBasicInterest;  //资料
	private TextView mTvAge,mTvHeight,mTvWeight,mTvAddress;
	private TextView mTvDistance,mTvLastLogin,mTvBasicInfo;
	private ImageView mImgHeader;  
	private RelativeLayout mLayoutGallery;
	private ImageButton mBtnOption;  		//头部
	private TextView mTvSex;
	
	private Intent mIntent;
	/**
	 * Id of the profile being shown; comparing it with Constant.GUID decides between the
	 * own-profile and the other-member behaviour throughout the class.
	 */
	private String MEMBER_GUID;
	private TextView mTvChat; //发起会话
	private LinearLayout mLayoutOthers,mLayoutMine;
	
	//相册
	private RecyclerView mPhotoRecycleView;
	private LinearLayoutManager mLinearLayoutManager;
	private PhotoAdapter mAdapter;
	/**
	 * Last page returned by GetSnsPhotoListAsyncTask; the album screen receives this whole list,
	 * while the adapter shows only its first ten entries.
	 */
	private ArrayList<HashMap<String, String> > mPhotoNewData;
	/**
	 * Grows by every page that showPhotoDetails receives.
	 */
	private ArrayList<HashMap<String, String> > mPhotoDataAll=new ArrayList<HashMap<String,String>>();
	/**
	 * Full high-light avatar URL shown in the enlarged header dialog; it stays null until a detail
	 * with an AVATAR value has been displayed.
	 */
	private String mAvatarUrl;
	private String mStrSummary;			//保存个人简介
	/**
	 * Static, so one map is shared by every instance of this screen. It is cleared before each
	 * detail fetch, so values from an earlier profile do not carry over.
	 */
	private static HashMap<String, String> mMemberData=new HashMap<String, String>();          //用户数据
	/**
	 * 0 or 1, mirroring the server's IS_LIKE or the caller's black list, and the last block/like
	 * call. They choose between the mark task and the cancel task.
	 */
	private int mIsLike=0,mIsBlock=0;
	/**
	 * VALUE from the last unlock call; "2" makes onPostExecute open the buy-beans dialog.
	 */
	private String retStr;
	/**
	 * LATEST_SIGN_TIME and LATEST_ONLLINE_TIME must match this pattern; a parse failure throws
	 * into showClassDetails' catch and skips the remaining fields.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Set by a background task when its request brought no usable answer; only the unlock task
	 * passes it on to tokenInvaidToOtherAct.
	 */
	private boolean isTokenInvalid;
	private String mStrInterset;
	/**
	 * Paging sent to GetSnsPhotoList; onActivityResult puts both back to 1 and 100 after a photo
	 * is added.
	 */
	private int pageNum = 1;
	private int rowNum = 100;
	/**
	 * Starts true, so another member's feed and photos stay locked until a detail says otherwise
	 * or an unlock succeeds.
	 */
	private boolean isLock=true;
	private String DISTANCE;
	/**
	 * Read when a relation task finishes rather than when it starts, so a task finishing after
	 * another click updates the block or like view of the latest click.
	 */
	private int type=-1;			//0为屏蔽（或者取消屏蔽）,1为标记喜欢取消标记为喜欢
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Starts at -1 and each finished photo fetch adds one, so 0 marks the first fetch; an empty
	 * first fetch hides the gallery.
	 */
	private int mIntFirstTime=-1;
	/**
	 * Mirrors FRIEND_VISIBLE_STATE == "1"; when false, the detail task shows a dialog instead of
	 * loading photos.
	 */
	private boolean FRIEND_VISIBLE_STATE=false;  			//账户是否让别人访问
	private String targetName;
	
	private DisplayImageOptions mImgOptions;//图片设置  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_sns_friend_account);
		
		changeSkin(findViewById(R.id.title));
		initWidget();
		
		MEMBER_GUID = getIntent().getStringExtra("MEMBER_GUID");
		targetName= getIntent().getStringExtra("MEMBER_NAME");
		
		// The no-photo icon stands in while loading, for an empty URI and on failure; these
		// options are used only for the photo thumbnails.
		mImgOptions = new DisplayImageOptions.Builder()  
        .showImageOnLoading(R.drawable.icon_no_photo)  
        .showImageForEmptyUri(R.drawable.icon_no_photo)  
        .showImageOnFail(R.drawable.icon_no_photo)  
        .cacheInMemory(true)  
        .cacheOnDisk(true)  
        .considerExifParams(true)  
        .build(); 
		
		// Uses Constant.GUID as it stands at creation, before onResume reloads it from
		// preferences; an empty value shows the other-member layout.
		if(!TextUtils.isEmpty(Constant.GUID)&&Constant.GUID.equals(MEMBER_GUID)){
			mLayoutOthers.setVisibility(View.GONE);
			mLayoutMine.setVisibility(View.VISIBLE);
			mBtnOption.setBackgroundResource(R.drawable.top_camera);
		}else {
			mLayoutOthers.setVisibility(View.VISIBLE);
			mLayoutMine.setVisibility(View.GONE);
		}
		
	}



	private void initWidget() {
		// Example: a 1080-pixel-wide screen gives a zoom view and header 540 pixels high.
		int w = ScreenUtils.getScreenWidth(this);
		mScrollView=(PullToZoomScrollViewEx) findViewById(R.id.pull_zoom_layout);
		// The header is given the same width-by-half-width size as the zoom image created below.
		final LinearLayout.LayoutParams localObject = new LinearLayout.LayoutParams(w, w / 2);
		mScrollView.setHeaderLayoutParams(localObject);
		
		// Inflated with no parent, so the scroll view becomes its parent when setScrollContentView
		// attaches it.
		View content = LayoutInflater.from(this).inflate(R.layout.activity_sns_friend_account_content, null, false);	
		mScrollView.setScrollContentView(content);
		//zoomView
		ImageView img_logo = new ImageView(this);
		FrameLayout.LayoutParams logoParams =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, w / 2);
		img_logo.setLayoutParams(logoParams);
		img_logo.setBackgroundResource(R.drawable.bg_glass);
		img_logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mScrollView.setZoomView(img_logo);//前面顶部的布局
		
		//headerView
		View header = LayoutInflater.from(this).inflate(R.layout.activity_sns_friend_account_header, null, false);
		mScrollView.setHeaderView(header);//中间的后面随着动的布局
		
		// mTvName and mBtnOption are looked up on the activity's own layout, and the remaining
		// views on the inflated header and content views.
		mTvName=(TextView) findViewById(R.id.tv_name);
		mBtnOption=(ImageButton) findViewById(R.id.btn_option);
		mTvBasicInfo=(TextView) header.findViewById(R.id.tv_basic_info);
		mLayoutOthers=(LinearLayout)header.findViewById(R.id.layout_others);
		mTvLike=(TextView)header.findViewById(R.id.tv_like);
		mTvChat=(TextView)header.findViewById(R.id.tv_chat);
		mLayoutMine=(LinearLayout)header.findViewById(R.id.layout_mine);
		mImgHeader=(ImageView)header.findViewById(R.id.img_header);
		
		
		mTvUserLocation=(TextView)content.findViewById(R.id.tv_user_location);
		mTvUserSummary=(TextView)content.findViewById(R.id.tv_user_summary);
		mTvBasicInterest=(TextView)content.findViewById(R.id.tv_basic_interest);
		mLayoutGallery=(RelativeLayout)content.findViewById(R.id.layout_gallery);
		mTvSex=(TextView)content.findViewById(R.id.person_sex);
		mTvAge=(TextView)content.findViewById(R.id.person_age);
		mTvHeight=(TextView)content.findViewById(R.id.person_height);
		mTvWeight=(TextView)content.findViewById(R.id.person_weight);
		mTvAddress=(TextView)content.findViewById(R.id.person_address);
		mTvDistance=(TextView)content.findViewById(R.id.person_distance);
		mTvLastLogin=(TextView)content.findViewById(R.id.person_last_login);
		
		mPhotoRecycleView = (RecyclerView) content.findViewById(R.id.photo_recycler_view);
		mLinearLayoutManager=new LinearLayoutManager(this);
		mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mPhotoRecycleView.setLayoutManager(mLinearLayoutManager);
		
		mAdapter=new PhotoAdapter(this);
		mPhotoRecycleView.setAdapter(mAdapter);
		
		mTvChat.setOnClickListener(this);
		mTvLike.setOnClickListener(this);
		mBtnOption.setOnClickListener(this);
		mImgHeader.setOnClickListener(this);
		mTvUserSummary.setOnClickListener(this);
		mTvBasicInterest.setOnClickListener(this);
		
		header.findViewById(R.id.tv_like).setOnClickListener(this);
		header.findViewById(R.id.tv_chat).setOnClickListener(this);
		header.findViewById(R.id.tv_add_photo).setOnClickListener(this);
		header.findViewById(R.id.tv_comment).setOnClickListener(this);
		content.findViewById(R.id.look_more).setOnClickListener(this);
		content.findViewById(R.id.img_right).setOnClickListener(this);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	/**
	 * Runs on every return to this screen, including after onActivityResult, so the profile and
	 * its photos are fetched again each time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// If the id or token is missing after the server data is initialised, both are read back
		// from the shared preferences before the request is built.
		Constant.initServerData(getApplicationContext());
		if(AndroidTools.checkIfNULL(Constant.GUID)||AndroidTools.checkIfNULL(Constant.UTOKEN)){
			Constant.GUID=(String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN=(String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
		// The order is target id, caller id, then token, which is the order doInBackground
		// expects.
		new GetSnsDetailAsyncTask().execute(MEMBER_GUID,Constant.GUID,Constant.UTOKEN); 	
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			// The back button and the hardware back key both record this screen's name before
			// leaving.
			Constant.activityName="MineSNSFriendAccount";
			finish();
			break;
			
		case R.id.img_header:
			DialogUtils.showImageDialog(MineSNSFriendAccount.this, mAvatarUrl,null, true);
			break;
			
		case R.id.btn_option:
			// On another member's profile this button toggles blocking: blocking asks for
			// confirmation and sends relationType "1", while unblocking cancels the relation at
			// once. On the caller's own profile it opens the add-photo screen.
			if(!Constant.GUID.equals(MEMBER_GUID)){//屏蔽
				type=0;
				if (mIsBlock==0) {
					String msg = "您确认要屏蔽吗？";
					DialogUtils.showCommonDialog(MineSNSFriendAccount.this, "", msg, "", "", new DialogUtils.CommonDialogListener() {
						@Override
						public void onConfirm() {
							// The icon changes on confirmation, but mIsBlock turns to 1 only when
							// SnsRelationAysnTask reports success.
							mBtnOption.setBackgroundResource(R.drawable.top_unblock);
							mIsBlock=0;
							new SnsRelationAysnTask().execute(MEMBER_GUID,"1",Constant.GUID,Constant.UTOKEN);
						}
						
						@Override
						public void onCancel() {
							
						}
					});

				}else {
					// type is already 0, so the cancel task's onPostExecute resets the block icon
					// and state.
					new CancelSnsRelationAysnTask().execute(MEMBER_GUID,Constant.GUID,Constant.UTOKEN);
				}
				
			}else {
				// Request code 1001 is the same one the add-photo text uses; onActivityResult
				// looks only at the result code.
				mIntent = new Intent(MineSNSFriendAccount.this,
						MineSNSAddPhotoActivity.class);
				startActivityForResult(mIntent, 1001);
			}
			break;

		case R.id.look_more:
		case R.id.img_right: //查看更多动态
			
			// Another member's locked feed asks for an unlock first. The own profile, or an
			// unlocked one, opens the feed screen with the visibility flag.
			if(isLock&&!Constant.GUID.equals(MEMBER_GUID)){
				showBeanDialog();
			}else {
				mIntent = new Intent(MineSNSFriendAccount.this,FriendProgressActivity.class);
				mIntent.putExtra("targetGuid",MEMBER_GUID);
				mIntent.putExtra("targetName",targetName);
				mIntent.putExtra("FRIEND_VISIBLE_STATE", FRIEND_VISIBLE_STATE);
				startActivity(mIntent);
			}	
			break;
		case R.id.tv_user_summary:
			DialogUtils.showDialogDetail(MineSNSFriendAccount.this, "个人简介", mStrSummary, true);
			break;
		case R.id.tv_basic_interest:
			DialogUtils.showDialogDetail(MineSNSFriendAccount.this, "兴趣爱好", mStrInterset, true);
			break;
		case R.id.tv_add_photo: //添加照片
			mIntent = new Intent(MineSNSFriendAccount.this,
					MineSNSAddPhotoActivity.class);
			startActivityForResult(mIntent, 1001);
			
			break;
		
		case R.id.tv_comment: //评论
			mIntent= new Intent(MineSNSFriendAccount.this, MineSNSPhotoCommentActivity.class);
			startActivity(mIntent);
			break;
		case R.id.tv_chat:
			// A missing id or the literal text "NULL" both count as no id.
			if(MEMBER_GUID==null||"NULL".equals(MEMBER_GUID)){
				CroutonUtil.showCrouton(MineSNSFriendAccount.this, "对方的ID为空", 2);
			}else {
				mIntent=new Intent(MineSNSFriendAccount.this, ChatActivity.class);
				mIntent.putExtra("userId", MEMBER_GUID);
				// The chat name comes from the shared detail map, so it is null until a detail has
				// been stored.
				mIntent.putExtra("userName", mMemberData.get("MEMBER_NAME"));
				startActivity(mIntent);
			}
			break;
		case R.id.tv_like: //标记喜欢
			// Toggles the like: relationType "0" marks the like and the cancel task removes it.
			// mIsLike picks between the two.
			type=1;
			if (mIsLike==0) {
				new SnsRelationAysnTask().execute(MEMBER_GUID,"0",Constant.GUID,Constant.UTOKEN);	
			}else {
				new CancelSnsRelationAysnTask().execute(MEMBER_GUID,Constant.GUID,Constant.UTOKEN);
			}
			
			break;
		}
	}
	
	
//对跳转页面的监听	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the photo-added result matters; it clears the last page and resets paging so that
		// the fetch after onResume starts from the first page.
		if (resultCode==MineSNSAddPhotoActivity.RESULT_PHOTO_ADDED) {
			if(mPhotoNewData!=null){
				mPhotoNewData.clear();
			}
			pageNum = 1;
			rowNum = 100;
			
		}
	}
	
//添加查询的数据进来
	private void showClassDetails() {
		// Any exception here, such as an unparsable number, skips every
		// field after it. isLock is set after the catch, so it is still updated.
		try {
			String name=mMemberData.get("MEMBER_NAME");
			if(AndroidTools.checkIfNULL(name)){
				mTvName.setText("佚名");
			}else {
				mTvName.setText(name);
			}
			
			String signTimes=mMemberData.get("LATEST_SIGN_TIME");
			if(!AndroidTools.checkIfNULL(signTimes)){
				// Parsing with df means a sign time not in "yyyy-MM-dd HH:mm" form throws and
				// skips all later fields.
				Date d=df.parse(signTimes);
				Date now=new Date();
				// Whole hours since the last sign, with the sign dropped for future times.
				// Example: 50 hours gives 50/24 = 2 days ago, and 5 hours gives "5小时前".
				int time=(int)((now.getTime()-d.getTime())/1000/60/60);
				time=time<0?-time:time;
				if (time>=24) {
					mTvBasicInfo.setText((int)time/24+"天前在健身");
				}else {
					mTvBasicInfo.setText(Math.abs(time)+"小时前在健身");
				}	
			}else {
				mTvBasicInfo.setText("尚未开始健身");
			}
			
			String clubName=mMemberData.get("LASEST_CLUB_NAME");
			if(AndroidTools.checkIfNULL(clubName)){
				clubName="暂无";
			}
			mTvUserLocation.setText(clubName);
			
			
			String strSummary=mMemberData.get("SELF_INTRO");
			if(AndroidTools.checkIfNULL(strSummary)){
				strSummary="暂无";
			}
			mStrSummary=strSummary;
			mTvUserSummary.setText(strSummary);
			
			String age="";
			String strBirthday=mMemberData.get("BIRTHDAY");
			// A null, empty or "NULL" birthday counts as missing here. Age is the current year minus the
			// text before the first '-' of the first whitespace-separated token, so the month and
			// day are ignored.
			if (!AndroidTools.checkIfNULL(strBirthday)) {
				age=calendar.get(Calendar.YEAR)-Integer.valueOf(strBirthday.split("\\s+")[0].split("-")[0])+"岁";
			}else{
				age="暂无信息";
			}
			mTvAge.setText(age);
			
			String address=mMemberData.get("LOCATION");
			if(AndroidTools.checkIfNULL(address)){
				address="暂无";
			}
			mTvAddress.setText(address);
			
			String height=mMemberData.get("HEIGHT");
			if(AndroidTools.checkIfNULL(height)){
				height="暂无";
			}else {
				height+="厘米";
			}
			mTvHeight.setText(height);
			
			String weight=mMemberData.get("WEIGHT");
			if(AndroidTools.checkIfNULL(weight)){
				weight="暂无";
			}else {
				weight+="公斤";
			}
			mTvWeight.setText(weight);
			
			// DISTANCE is in metres.
			DISTANCE=mMemberData.get("DISTANCE");
			String distance;
			if (AndroidTools.checkIfNULL(DISTANCE)) {
				distance="距离不详";
			}else {
				// Example: "850" is below 1000 and gives "850.0米". "2500" becomes 2.5 and, through
				// "#.00", "2.50千米". Non-numeric text throws and skips the later fields.
				float fDistance=Float.parseFloat(DISTANCE);
				if (fDistance<1000) {
					distance=fDistance+"米";
				}else {
					fDistance=fDistance/1000;
					DecimalFormat df = new DecimalFormat("#.00");  
					distance=df.format(fDistance)+"千米";
				}
			}
			mTvDistance.setText(distance);
			
			String sex=mMemberData.get("SEX");
			// "0" means undisclosed and "1" male; any other value, null included, is shown as
			// female.
			if ("0".equals(sex)) {
				sex="保密";
			}else if ("1".equals(sex)) {
				sex= "男";
			}else {
				sex="女";
			}
			mTvSex.setText(sex);
			
			String strLoign=mMemberData.get("LATEST_ONLLINE_TIME");
			// Whole minutes since the last time online; a missing time leaves 0, which is shown as
			// not logged in recently.
			long min=0;
			if (!AndroidTools.checkIfNULL(strLoign)) {
				Date now=new Date();
				Date lastDate=df.parse(strLoign);
				min=(now.getTime()-lastDate.getTime())/1000/60;
			}
			// Examples: 45 gives "45分钟前", 60 still gives "60分钟前", 90 gives 90/60 = 1 hour, and
			// 3000 gives 3000/24/60 = 2 days.
			min=min<0?-min:min;
			if (min<=0) {
				strLoign="最近未登录";
			}else if (min<=60) {
				strLoign=min+"分钟前";
			}else if (min/60<24) {
				strLoign=min/60+"小时前";
			}else {
				strLoign=min/24/60+"天前";
			}
			mTvLastLogin.setText(strLoign);
			
			String hobby=mMemberData.get("HOBBY");
			if(AndroidTools.checkIfNULL(hobby)){
				hobby="暂无";
			}
			mStrInterset=hobby;
			mTvBasicInterest.setText(hobby);
			
			// The like state is taken from the server on every detail load, so a toggle made here
			// holds only until the next refresh.
			if("1".equals(mMemberData.get("IS_LIKE"))){
				mIsLike=1;
				mTvLike.setText("已标注喜欢");
			}else {
				mIsLike=0;
				mTvLike.setText("标注喜欢");
			}
		
			//头像
			String avatar=mMemberData.get("AVATAR");
			if(!AndroidTools.checkIfNULL(avatar)){
				// The header shows the high-light version of the avatar. The raw avatar name goes
				// to ImageHeaderSetAysncTask, which keeps a file copy of it.
				mAvatarUrl=Constant.IMAGEURL + AndroidTools.getHighLightAvatar(avatar);
				ImageLoader.getInstance().displayImage(mAvatarUrl, mImgHeader, MyApplication.getDefImageOptions(),MyApplication.getLoadingListener());
				// Runs in the background and does not touch mImgHeader.
				new ImageHeaderSetAysncTask().execute(avatar);
			}else {
				ImageLoader.getInstance().displayImage("", mImgHeader, MyApplication.getDefImageOptions(),MyApplication.getLoadingListener());
			}
			FRIEND_VISIBLE_STATE="1".equals(mMemberData.get("FRIEND_VISIBLE_STATE"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// IS_UNLOCKED "0" means locked; any other value, or no value at all, unlocks the profile.
		isLock="0".equals(mMemberData.get("IS_UNLOCKED"));
	}
	
	
	/**
	 * Sends the request, steps into the first child of the first child, and copies each named
	 * property as a string into the static mMemberData. It always returns a new empty list, so
	 * callers read the map. A missing property throws and stops the copy, while keys already
	 * copied stay in the map.
	 */
	public static  ArrayList<HashMap<String, String>> getSoapResultMessage(String method,
			String[] keys, String[] values,
			String[] properties1) {
		ArrayList<HashMap<String, String> > datas=new ArrayList<HashMap<String,String>>();
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		if(detail!=null){
			try {
				// Both levels are cast to SoapObject; any other shape throws into the catch and
				// nothing is stored.
				SoapObject soapChilds = (SoapObject) detail.getProperty(0);
				SoapObject	soapChilds1 = (SoapObject) soapChilds.getProperty(0);

				for (int j = 0; j < properties1.length; j++) {
					String property1 = properties1[j];
					mMemberData.put(property1,soapChilds1.getProperty(property1).toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}	
		return datas;
	}


//设置照片列表
	public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Filled in by onCreateViewHolder right after construction.
         */
        public ImageView mPhoto,mLock;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
	
	/**
	 * Keeps its own copy of the rows and binds each one to a thumbnail with a lock mark.
	 */
	private class PhotoAdapter extends RecyclerView.Adapter<ViewHolder> {
		   
		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, String>> mData;
	
		public PhotoAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mData=new ArrayList<HashMap<String, String> >();
		}
	
		
		/**
		 * Copies the rows into the adapter's own list; null just empties it. Either way the whole
		 * list is redrawn.
		 */
		public void setData(ArrayList<HashMap<String, String> > data){
			mData.clear();
			if(data!=null){
				mData.addAll(data);
			}
			this.notifyDataSetChanged();
		}
	
		@Override
		public int getItemCount() {
			return mData.size();
		}
	
		@Override
		public ViewHolder onCreateViewHolder(
				ViewGroup parent, int viewType) {
			View view = mInflater.inflate(R.layout.sns_photo_item,parent, false);
			ViewHolder viewHolder = new ViewHolder(view);
			viewHolder.mPhoto = (ImageView) view.findViewById(R.id.sns_photo);
			viewHolder.mLock = (ImageView) view.findViewById(R.id.sns_photo_lock);
			return viewHolder;
		}
	
		@Override
		public void onBindViewHolder(
				ViewHolder holder, final int position) {
			final HashMap<String , String> data=mData.get(position);
			// NAME needs a dot. Example: "abc.jpg" splits to "jpg" and becomes "abc_thumb.jpg".
			// With more dots, the text after the first dot is used.
			String avatar=data.get("NAME");
			String splits=(avatar.split("\\.")[1]);
			avatar=avatar.replace("."+splits, "_thumb."+splits);//加载缩略图
			String imageUrl =Constant.NAMESPACE_RES + "/sns_photo/" + avatar;
			ImageLoader.getInstance().displayImage(imageUrl, holder.mPhoto,mImgOptions,MyApplication.getLoadingListener());
			// IS_HIDE "0" hides the lock mark; any other value shows it.
			if("0".equals(data.get("IS_HIDE"))){
				holder.mLock.setVisibility(View.GONE);
			}else {
				holder.mLock.setVisibility(View.VISIBLE);
			}
			
			holder.mPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position indexes the first-ten list, which matches the start of
					// mPhotoNewData, so the album opens on the tapped photo.
					if(isLock&&!Constant.GUID.equals(MEMBER_GUID)){
						showBeanDialog();
					}else {
						mIntent=new Intent(MineSNSFriendAccount.this, MinePhotoAlbumActivity.class);
						Bundle bundle = new Bundle(); 
						bundle.putSerializable("photo_list", mPhotoNewData);
						bundle.putInt("photo_position",position );	
						bundle.putString("member_guid", MEMBER_GUID);
						mIntent.putExtras(bundle); 
						
						startActivityForResult(mIntent, 1003);
						
					}
				}
			});
		}
	}
	
	//解锁对方资料
	class SnsMemberUnlockAysnTask extends AsyncTask<String, Void, Boolean> {
		  /**
		   * Unlocks another member's profile. The params are target id, caller id and token, and
		   * the call counts as success only when VALUE is "0".
		   */
		  @Override
		protected Boolean doInBackground(String... params) {
			  
			 String[]      propertyNamesRelation={"targetGuid","memberGuid","token"};
			 String[]      propertyValuesRelation={params[0],params[1],params[2]};
			 String[]      propertiesRelation={"VALUE"};
			 
			HashMap<String, String> data = AndroidTools.getSoapResult("SnsMemberUnlock", propertyNamesRelation, propertyValuesRelation,  propertiesRelation,1);
			// With no data, retStr keeps its previous value and the token check runs instead.
			if(data!=null&&data.size()>0){
				retStr= data.get("VALUE");
				return "0".equals(retStr);
			}
			isTokenInvalid = AndroidTools.checkIsTokenValid("SnsMemberUnlock", propertyNamesRelation, propertyValuesRelation, 1);
			return false;
		}
		  @Override
		 protected void onPostExecute(Boolean result) {
			  super.onPostExecute(result);
			  if(result){
				  // Takes effect at once for the feed and photo clicks. The next detail load sets
				  // isLock again from IS_UNLOCKED.
				  isLock=false;
				  CroutonUtil.showCrouton(MineSNSFriendAccount.this, "解锁成功", 1);
			  }else {
				// "2" means too few beans; every other failure gives a generic error, and in
				// either case the token result is then passed on.
				if ("2".equals(retStr)) {
					showBuyBeanDialog();
				}else {
					CroutonUtil.showCrouton(MineSNSFriendAccount.this, "其他错误", 2);
				}
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineSNSFriendAccount.this);
			}
			  AndroidTools.cancleProgressDialog(MineSNSFriendAccount.this);
		}
		  
		  @Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineSNSFriendAccount.this);
		}
	}
	//头像缓存策略
	class ImageHeaderSetAysncTask extends AsyncTask<String, Void, Boolean> {
		
		/**
		 * Holds the decoded avatar between the background step and onPostExecute.
		 */
		private Bitmap bitmap;
		@Override
		protected Boolean doInBackground(String... params) {
			String imageUrl = Constant.IMAGEURL + params[0];
			File file = new File( Constant.MEM_FILE_STORAGE + params[0]);
			// A cached file under MEM_FILE_STORAGE is decoded first. Otherwise the image is
			// downloaded and, if that worked, saved under the same name for next time.
			if (file.exists()){
				bitmap = BitmapFactory.decodeFile(Constant.MEM_FILE_STORAGE+ params[0]);
			} else {
				bitmap = AndroidTools.getRemoteImage(imageUrl);
				if (bitmap != null) {
					AndroidTools.saveFile(bitmap, Constant.MEM_FILE_STORAGE,
							params[0]);
				}
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Falls back to the member banner drawable when neither the file nor the download gave
			// a bitmap.
			if (bitmap == null) {
				bitmap=	BitmapFactory.decodeResource(getResources(), R.drawable.images_member_banner);
			}
		}
	}
	
	//取消关系
	class CancelSnsRelationAysnTask extends AsyncTask<String, Void, Boolean> {
		  /**
		   * Removes the current relation, like or block. The params are target id, caller id and
		   * token, and VALUE "0" means success.
		   */
		  @Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineSNSFriendAccount.this);
		}
		  @Override
		protected Boolean doInBackground(String... params) {
			  
			 String[] 		propertyNamesRelation={"targetGuid","memberGuid","token"};
			 String[] 		propertyValuesRelation={params[0],params[1],params[2]};
			 String[]		propertiesRelation={"VALUE"};
			 
			HashMap<String, String> data = AndroidTools.getSoapResult("CancelSnsRelation", propertyNamesRelation, propertyValuesRelation, propertiesRelation, 1);
			// Checking "0".equals rather than calling a method on the value keeps a missing VALUE
			// a plain failure.
			if("0".equals(data.get("VALUE"))){
				return true;
			}
			isTokenInvalid = AndroidTools.checkIsTokenValid("CancelSnsRelation", propertyNamesRelation, propertyValuesRelation, 1);
			return false;
		}
		  @Override
		 protected void onPostExecute(Boolean result) {
			  super.onPostExecute(result);
			  if(result){
				  // type tells which relation was cancelled: 0 restores the block icon and 1 the
				  // like label.
				  if(type==0){
					CroutonUtil.showCrouton(MineSNSFriendAccount.this, "取消屏蔽成功!", 1);
					mBtnOption.setBackgroundResource(R.drawable.top_block);
					mIsBlock=0;
				  }else if (type==1) {
					CroutonUtil.showCrouton(MineSNSFriendAccount.this, "取消标记为喜欢!", 1);
					mTvLike.setText("标注喜欢");
					mIsLike=0;
				}		
			  }else {
				  CroutonUtil.showCrouton(MineSNSFriendAccount.this, "取消失败，请重试!", 2);
			  }	
			  AndroidTools.cancleProgressDialog(MineSNSFriendAccount.this);
			}
	}

	
	//标记关系（喜欢或屏蔽）
	class SnsRelationAysnTask extends AsyncTask<String, Void, Boolean> {
		  @Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineSNSFriendAccount.this);
		}
		 
		  @Override
		protected Boolean doInBackground(String... params) {
			  
			 // relationType comes from onClick, "0" for like and "1" for block.
			 String[] 	propertyNamesRelation={"targetGuid","relationType","memberGuid","token"};
			 String[] 	propertyValuesRelation={params[0],params[1],params[2],params[3]};
			 String[] 	propertiesRelation={"VALUE"};
			 
			HashMap<String, String> data = AndroidTools.getSoapResult("SnsRelation", propertyNamesRelation, propertyValuesRelation,  propertiesRelation,1);
			if("0".equals(data.get("VALUE"))){
				return true;
			}
			isTokenInvalid = AndroidTools.checkIsTokenValid("SnsRelation", propertyNamesRelation, propertyValuesRelation, 1);
			return false;
		}
		  @Override
		 protected void onPostExecute(Boolean result) {
			  super.onPostExecute(result);
			  if(result){
				  // type decides whether success updates the block button or the like label.
				  if(type==0){
					CroutonUtil.showCrouton(MineSNSFriendAccount.this, "屏蔽成功!", 1);	
					mBtnOption.setBackgroundResource(R.drawable.top_unblock);	
					mIsBlock=1;
				  }else if (type==1) {
					CroutonUtil.showCrouton(MineSNSFriendAccount.this, "标记为喜欢成功!", 1);	
					mTvLike.setText("已标注喜欢");
					mIsLike=1;
				}
			  }else {
				  CroutonUtil.showCrouton(MineSNSFriendAccount.this, "标记失败，请重试!", 2);
			  }
			  AndroidTools.cancleProgressDialog(MineSNSFriendAccount.this);
			}

	}

	
	/**
	 * Loads one page of the member's photos. The params are target id, page, row count, caller id
	 * and token, and the result is true only when at least one photo came back.
	 */
	class  GetSnsPhotoListAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				// The counter advances on success and on failure alike, so only the very first
				// fetch can hide the gallery.
				mIntFirstTime++;
				showPhotoDetails();
			}else {
				if(Constant.isDebug){
					CroutonUtil.showCrouton(MineSNSFriendAccount.this,
							"未获取到图片数据，请重试!", 2);
				}
				mIntFirstTime++;
				// Later failures keep the gallery as it is.
				if (mIntFirstTime==0) {
					mLayoutGallery.setVisibility(View.GONE);
				}
			}
			AndroidTools.cancleProgressDialog(MineSNSFriendAccount.this);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineSNSFriendAccount.this);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			
			String propertyNames[]={"targetGuid","pageNum","rowNum","memberGuid","token"};
			String propertyValues[]={params[0],params[1],params[2],params[3],params[4]};	
			// Every row must carry all of these properties; otherwise getSoapResultLists stops at
			// that row.
			String properties[]={"GUID","NAME","DESCRIBE","ADD_TIME","SHOT_TIME","SHOT_PART","COMMENT_NUM","GOOD_NUM","BAD_NUM","IS_GOOD","IS_HIDE"};
			mPhotoNewData=getSoapResultLists("GetSnsPhotoList", propertyNames, propertyValues, properties, 2);
			return mPhotoNewData!=null&&mPhotoNewData.size()>0;

		}
	}

	
	/**
	 * Loads the profile and the block state for MEMBER_GUID, then decides between loading photos
	 * and showing the not-visible dialog.
	 */
	class GetSnsDetailAsyncTask  extends AsyncTask<String, Void, Boolean> {
		private boolean isBlocked;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the fields are filled first, then the block icon follows isBlocked.
			if(result){
				showClassDetails();
				// A blocked member shows the unblock icon. An unblocked one resets the icon only
				// if it was marked blocked before, so the icon chosen in onCreate otherwise stays.
				if (isBlocked) {
					mBtnOption.setBackgroundResource(R.drawable.top_unblock);
					mIsBlock=1;
				}else if (mIsBlock==1) {
					mBtnOption.setBackgroundResource(R.drawable.top_block);
					mIsBlock=0;
				}
			}else {
				if(Constant.isDebug){
					CroutonUtil.showCrouton(MineSNSFriendAccount.this,
							"未获取到数据，请重试!", 2);
				}
				
			}
			// Read again even after a failed load; the map was cleared then, so the result is
			// false and the dialog appears.
			FRIEND_VISIBLE_STATE="1".equals(mMemberData.get("FRIEND_VISIBLE_STATE"));
			
			if (FRIEND_VISIBLE_STATE) {
				new GetSnsPhotoListAsyncTask().execute(MEMBER_GUID,""+pageNum,""+rowNum,Constant.GUID,Constant.UTOKEN);
			}else {
				String msg="";
				if (Constant.GUID.equals(MEMBER_GUID)) {
					msg="未开启社交功能\n点击‘确定’开启社交功能";
				}else {
					msg="对方暂未打开社交功能";
				}
				
				// On the own profile, confirming opens the privacy settings to turn social
				// features on. On another profile, confirming or cancelling closes this screen.
				DialogUtils.showCommonDialog(MineSNSFriendAccount.this, "", msg, "取消", "", true, true, new DialogUtils.CommonDialogListener() {
					
					@Override
					public void onConfirm() {
						if (Constant.GUID.equals(MEMBER_GUID)) {
							mIntent = new Intent(MineSNSFriendAccount.this,SocialPrivacyActivity.class);
							startActivity(mIntent);
						}else {
							finish();
						}
						
					}
					@Override
					public void onCancel() {
						finish();
					}
				});
			}
			AndroidTools.cancleProgressDialog(MineSNSFriendAccount.this);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineSNSFriendAccount.this);
		}
		@Override
		protected Boolean doInBackground(String... params) {	
				
			String propertyNames[]={"targetGuid","memberGuid","token"};
			String propertyValues[]={params[0],params[1],params[2]};	
			String properties1[]={"MEMBER_GUID","MEMBER_NAME","AVATAR_SHOW_STATE","AVATAR","AVATAR_VERSION","LATEST_ONLLINE_TIME","LATEST_SIGN_TIME","LASEST_CLUB_NAME","BIRTHDAY","HEIGHT","WEIGHT","LOCATION","HOBBY","SELF_INTRO","IS_UNLOCKED","IS_LIKE","DISTANCE","SEX","FRIEND_VISIBLE_STATE"};
			
			// The map is static and shared, so it is emptied here to keep fields from an earlier
			// profile out of this result.
			mMemberData.clear();
			MineSNSFriendAccount.getSoapResultMessage("GetSnsDetail", propertyNames, propertyValues, properties1);
			// The detail has no block flag: another member is blocked when the caller's black
			// list, read page by page as its screen does, names them.
			for (int page = 1; !isBlocked && !params[0].equals(params[1]); page++) {
				ArrayList<HashMap<String, String>> hates = MineSNSFriendsBlackActivity.getSoapResultMessage("GetSnsHateList",
						new String[]{"pageNum","rowNum","memberGuid","token"}, new String[]{""+page,"30",params[1],params[2]}, "LISTS", new String[]{"MEMBER_GUID"});
				for (HashMap<String, String> hate : hates) {
					isBlocked |= params[0].equals(hate.get("MEMBER_GUID"));
				}
				// Example: a black list of 65 entries is read as pages of 30, 30 and 5, and the
				// short page ends the loop. A match ends it earlier, and for the own profile it
				// never runs.
				if (hates.size() < 30) break;
			}
			// mMemberData is cleared above, so this is true only if this call stored some fields.
			return mMemberData!=null&&mMemberData.size()>0;
		
		}

	}
	
	
//通用远程获取字符数据
	public static  ArrayList<HashMap<String, String>> getSoapResultLists(
			String method, String[] keys, String[] values,
			String[] properties, int layer) {
		// Walks detail, then child 0, then child 0, and treats each child k as one row, copying
		// the named properties into a map. On any exception the rows already added are kept and
		// returned. The list is never null, so no result shows up as an empty list.
		ArrayList<HashMap<String, String> > result = new ArrayList<HashMap<String,String>>();
		SoapObject detail = ServerRequestApi.doSoapRequest(method,
				keys, values);
		if (detail != null) {
			try {
				if (detail.getProperty(0)!=null) {
					SoapObject soapChilds = (SoapObject) detail.getProperty(0);
					SoapObject	soapChilds1 = (SoapObject) soapChilds.getProperty(0);
					// 循环获取第一层数据
					for (int k = 0; k < soapChilds1.getPropertyCount(); k++) {
						// Each row must be a SoapObject; a missing property throws and ends the
						// loop.
						SoapObject sopSoapObject = (SoapObject) soapChilds1
								.getProperty(k);
						HashMap<String, String> map = new HashMap<String, String>();

						for (int j = 0; j < properties.length; j++) {
							String property =properties[j];
							String value = sopSoapObject.getProperty(property).toString();
							map.put(property, value);
						}
						result.add(map);
					}
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	
	/**
	 * Appends the new page to the running list and hands the first ten photos to the adapter.
	 */
	private void showPhotoDetails() {
		if (mIntFirstTime==0&&mPhotoNewData==null) {
			mLayoutGallery.setVisibility(View.GONE);
		}
		// An empty page reports no more photos and leaves the adapter's current rows in place.
		if(mPhotoNewData!=null){
			mPhotoDataAll.addAll(mPhotoNewData);
			if(mPhotoNewData!=null&&mPhotoNewData.size()>0){
				ArrayList<HashMap<String, String> > photoData=new ArrayList<HashMap<String,String>>();
				int len=mPhotoNewData.size();
				// Stops at index 10, so indices 0 to 9 are shown. Example: 25 photos give 10
				// thumbnails.
				for (int i = 0; i < len; i++) {
					if(i!=10){
						photoData.add(mPhotoNewData.get(i));
					}else {
						break;
					}
				}
				mAdapter.setData(photoData);
			}else {
				CroutonUtil.showCrouton(MineSNSFriendAccount.this, "没有图片了", 1);
			}
			AndroidTools.cancleProgressDialog(MineSNSFriendAccount.this);
		}else {
			CroutonUtil.showCrouton(MineSNSFriendAccount.this, "没有更多图片!", 1);
		}
	}
	
	
	/**
	 *显示解锁对话框
	 **/
	private void showBeanDialog() {		//解锁对话框
		  // The cost is only a label for the popup. Confirming starts the unlock with target id,
		  // caller id and token.
		  String SCORE="2颗";   					//耗的豆数量
		  DialogUtils.unLockFriendsPop(this, SCORE, new DialogUtils.DialogListener() {
				
				@Override
				public void dialogConfirm(Object... object) {
					new SnsMemberUnlockAysnTask().execute(MEMBER_GUID,Constant.GUID,Constant.UTOKEN);
				}
				
				@Override
				public void dialogCancel() {
				}
			}); 
	}
	/**
	 * Shown when an unlock fails with "2". Confirming opens the beans screen.
	 */
	private void showBuyBeanDialog() {				//购买豆的对话框
		String msg = "您的健身豆不足!";
		DialogUtils.showCommonDialog(MineSNSFriendAccount.this, "", msg, "查看健身豆", "", new DialogUtils.CommonDialogListener() {
			@Override
			public void onConfirm() {
				mIntent = new Intent(MineSNSFriendAccount.this,BeansActivity.class);
				startActivity(mIntent);
			}
			@Override
			public void onCancel() {
				
			}
		});

	}
	
	
	// 监听手机返回功能键按下（物理按键）  
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Matches the back button, which records the same name before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {   
        	 Constant.activityName="MineSNSFriendAccount";   
        } 
        return super.onKeyDown(keyCode, event);
    }
//生命周期	
    @Override
    protected void onDestroy() {
    	// Adds nothing beyond the base class.
    	super.onDestroy();
    }
}
