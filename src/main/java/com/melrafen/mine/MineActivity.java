/*
 * Shows the signed-in member's home screen: a profile header, a five-item function menu and a list
 * of recent classes. onCreate copies the stored member GUID and token from SharedPreferences into
 * Constant, and onResume sends them to two SOAP calls on background tasks. The member-info result
 * fills memData, which drives the header, the shared Constant member fields and the menu. The
 * class result fills classData for the course list. Trainers can flip isChangeType to switch
 * between trainer and member menus, and the Weibo button binds an account through SSO and a server
 * call or, after confirmation, unbinds it.
 */
package com.melrafen.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrafen.MainActivity;
import com.melrafen.R;
import com.melrafen.base.NormalFunctionAdapter;
import com.melrafen.book.BookGroupActivity;
import com.melrafen.book.BookPTActivity;
import com.melrafen.more.BeansActivity;
import com.melrafen.more.MyAccountActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.URLConnectionUtil;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class MineActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Button img_weibo;
	private ImageView img_mine_head;
	private ImageView imgbtn_config;
	private Button img_usertype;
	private ListView functionList,courseList;
	private Intent intent;
	/**
	 * Selects which menu a trainer sees: false shows the member menu and true shows the trainer
	 * menu. Only the img_usertype click flips it, and both bindAdapters and onItemClick read it
	 * only when Constant.IsTrainer is 1.
	 */
	private boolean isChangeType = false;
	private TextView tv_username, tv_userqq;
    private RelativeLayout layout_bg;
    
    /**
     * Member fields keyed by the names requested in getMemberInfo. It stays null until the first
     * successful load, and a failed load leaves the previous map in place.
     */
    HashMap<String, String> memData;
    /**
     * Recent classes in list order. The course click listener reads it at click time, so a row
     * position indexes whatever list was loaded last.
     */
    ArrayList<HashMap<String, String>> classData;
    SharedPreferences sp;
    RelativeLayout no_course_layout;
    
    private MineCoursesAdapter coursesAdapter;
    private NormalFunctionAdapter functionAdapter;
    private Weibo mWeibo;
    
    private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL = "http://www.fitness.example/member/callback.aspx";
	
	SsoHandler mSsoHandler;
	/**
	 * Static, so the last token obtained through AuthDialogListener.onComplete outlives this
	 * activity instance.
	 */
	public static Oauth2AccessToken accessToken;
	
	/**
	 * Only the no-avatar branch of showWidgetsDatas uses it. The avatar task keeps its own bitmap
	 * field.
	 */
	private Bitmap bitmap;
    String avatar_name;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidTools.setNoTitle(this);
		setContentView(R.layout.activity_mine);
		
		sp = getSharedPreferences(Constant.SHAREDPREFERENCE, Context.MODE_PRIVATE);
		
		// An empty string is the fallback when nothing is stored. Both values are passed unchanged
		// as the memberGuid and token SOAP parameters.
		Constant.GUID = sp.getString(Constant.GUID_SP, "");
		Constant.UTOKEN = sp.getString(Constant.UTOKEN_SP, "");
		
		findViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Both loads run again each time the activity returns to the foreground, so the header,
		// bean count and course list reflect changes made on other screens. The two tasks run
		// independently, and each one shows and cancels the progress dialog.
		new getMemberInfo().execute(Constant.GUID,Constant.UTOKEN);
		new GetLatelyClassAsyncTask().execute(Constant.GUID,Constant.UTOKEN);
	}
	
	
	private void showWidgetsDatas() {
		
		// The service marks an absent field with the literal text "NULL". Only that text falls
		// back to the bundled placeholder avatar; any other value is treated as a file name to
		// load.
		avatar_name = memData.get("AVATAR");
		if(!avatar_name.equals("NULL"))
		{
			new ImageHeaderSetAysncTask().execute(avatar_name);
		}else
		{
			bitmap=BitmapFactory.decodeResource(this.getResources(), R.drawable.avatar_class_no_photo);
			img_mine_head.setBackgroundDrawable(new BitmapDrawable(AndroidTools.toRoundBitmap(bitmap)));
		}
		

		// Only the exact string "0" means a plain member. Any other value, including a missing key
		// (since "0".equals(null) is false), sets IsTrainer to 1 and shows the toggle button.
		if("0".equals(memData.get("IS_TRAINER")))
		{
			img_usertype.setVisibility(View.GONE);
			Constant.IsTrainer = 0;
		}else
		{
			Constant.IsTrainer = 1;
			img_usertype.setVisibility(View.VISIBLE);
			img_usertype.setBackgroundResource(R.drawable.btn_switch_home_m);
			img_usertype.setOnClickListener(this);
		}
		
		// mWeibo is assigned only here, after member info has loaded. The bind path in onClick
		// hands it to SsoHandler.
		mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
		// BING_WEIBO is a shared static flag that UpdateSinaWeiboTokenAsynTask keeps in step with
		// the "BING" preference. Here it only picks the button image.
		if(Constant.BING_WEIBO)
		{
			img_weibo.setBackgroundResource(R.drawable.weibo_linked_button);
		}else{
			img_weibo.setBackgroundResource(R.drawable.weibo_unlinked_button);
		}
		
		String NickName = memData.get("REAL_NAME");
		// A "NULL" real name is shown as N/A; the email is shown as received.
		if(NickName.equals("NULL"))
		{
			NickName = "N/A";
		}
		tv_username.setText(NickName);
		tv_userqq.setText(memData.get("EMAIL"));
		
		// These values are copied into shared static fields. UNIQUE_ID is stored before the BEAN
		// parse, so it is set even if that parse fails.
		Constant.MEM_UNIQUE_ID = memData.get("UNIQUE_ID");
		// BEAN must be a decimal integer. A non-numeric value returns here before
		// bindAdapters runs, so the function list stays empty.
		try {
			Constant.MEM_BEAN = Integer.valueOf(memData.get("BEAN"));
		} catch (NumberFormatException e) {
			return;
		}
		Constant.MEM_MOBILE = memData.get("MOBILE");
		Constant.MEM_NICK_NAME = memData.get("NICK_NAME");
		
		bindAdapters();
	}

	private void showClassDetails() {
		// A new adapter replaces the old one on every successful load. The anonymous listener is
		// also replaced each time.
		coursesAdapter = new MineCoursesAdapter(this);
		coursesAdapter.setDetails(classData, Constant.COURSES_MINE);
		courseList.setAdapter(coursesAdapter);
		 courseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				
				intent = new Intent(MineActivity.this, MineCourseDetailActivity.class);
				
				// A TYPE of "0" opens the detail screen as a group course. Any other value,
				// including a missing one, opens it as a private course.
				if("0".equals(classData.get(position).get("TYPE")))
				{
					intent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_G);
				}else
				{
					intent.putExtra(Constant.COURSE_TYPE, Constant.COURSE_TYPE_P);
				}
				// The class GUID is passed so the detail screen can identify the class.
				intent.putExtra("classGuid", classData.get(position).get("GUID"));
				startActivity(intent);
			}
		});
		
		
	}

	private void findViews() {
		img_mine_head = (ImageView) findViewById(R.id.img_mine_head);
		imgbtn_config = (ImageView) findViewById(R.id.imgbtn_config);
		img_weibo = (Button) findViewById(R.id.img_weibo);
		img_usertype = (Button) findViewById(R.id.img_usertype);

		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_userqq = (TextView) findViewById(R.id.tv_userqq);
		layout_bg = (RelativeLayout) findViewById(R.id.layout_bg);
		no_course_layout = (RelativeLayout) findViewById(R.id.no_course_layout);

		imgbtn_config.setOnClickListener(this);
		img_weibo.setOnClickListener(this);
		img_mine_head.setOnClickListener(this);

		functionList = (ListView) findViewById(R.id.functionList);
		courseList = (ListView) findViewById(R.id.courseList);
	}	

	// Fills the function menu for either the trainer or the member view
	private void bindAdapters() {

		// Three menus are possible: a trainer in trainer view, a trainer in member view, and a
		// plain member. Each has five labels, and their order must match the position cases in
		// onItemClick.
		if(Constant.IsTrainer==1)
		{
			if(isChangeType==true)
			{
				img_usertype.setBackgroundResource(R.drawable.btn_switch_home_t);
				layout_bg.setBackgroundResource(R.drawable.home_t_banner_bg);
				
				String[] indexs = new String[] { getString(R.string.mine_info_train1), getString(R.string.mine_info_train2),
						getString(R.string.mine_info_train3), getString(R.string.mine_info_train4),
						getString(R.string.mine_info_train5)};
				int[] images = new int[] { R.drawable.icon_nav_t_1, R.drawable.icon_nav_t_2,
						R.drawable.icon_nav_t_3, R.drawable.icon_nav_t_4,
						R.drawable.icon_nav_t_5};
				functionAdapter = new NormalFunctionAdapter(indexs, images, this);
				functionList.setAdapter(functionAdapter);
			}else
			{	
				img_usertype.setBackgroundResource(R.drawable.btn_switch_home_m);
				layout_bg.setBackgroundResource(R.drawable.home_m_banner_bg);
				
				// The trainer's member-view label appends the raw BEAN text, while the
				// plain-member branch appends the parsed MEM_BEAN. For BEAN "12" both produce the
				// mine_info32 text followed by 12 and the 粒 unit. For "012" this branch shows 012
				// and the other shows 12.
				String[] indexs = new String[] { getString(R.string.mine_info1), getString(R.string.mine_info2),
						getString(R.string.mine_info3), getString(R.string.mine_info31),
						getString(R.string.mine_info32) + memData.get("BEAN") + "粒"};
				int[] images = new int[] { R.drawable.icon_nav_m_1, R.drawable.icon_nav_m_2,
						R.drawable.icon_nav_m_3, R.drawable.icon_nav_m_4,
						R.drawable.icon_nav_m_5};
				functionAdapter = new NormalFunctionAdapter(indexs, images, this);
				functionList.setAdapter(functionAdapter);
			}
		}else
		{
			// This hides the toggle again, because a plain member has no trainer view to switch
			// to.
			img_usertype.setVisibility(View.GONE);
			String[] indexs = new String[] { getString(R.string.mine_info1), getString(R.string.mine_info2),
					getString(R.string.mine_info3), getString(R.string.mine_info31),
					getString(R.string.mine_info32) + Constant.MEM_BEAN + "粒"};
			int[] images = new int[] { R.drawable.icon_nav_m_1, R.drawable.icon_nav_m_2,
					R.drawable.icon_nav_m_3, R.drawable.icon_nav_m_4,
					R.drawable.icon_nav_m_5};
			functionAdapter = new NormalFunctionAdapter(indexs, images, this);
			functionList.setAdapter(functionAdapter);
		}
		// The listener is reattached on every bind. It maps positions using the same IsTrainer and
		// isChangeType values that built the current menu.
		functionList.setOnItemClickListener(this);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The avatar and the config icon both open the account screen.
		case R.id.img_mine_head:
			intent = new Intent(this, MyAccountActivity.class);
			startActivity(intent);
        	break;
		case R.id.imgbtn_config:
			intent = new Intent(this, MyAccountActivity.class);
			startActivity(intent);
			break;
		case R.id.img_usertype:
			// The flag is flipped before bindAdapters runs, because bindAdapters reads it to
			// choose the new menu and banner.
			if (!isChangeType) {
				img_usertype.setBackgroundResource(R.drawable.btn_switch_home_t);
				Toast.makeText(getApplicationContext(), "切换到教练界面!",
						Toast.LENGTH_SHORT).show();
				isChangeType = !isChangeType;
				bindAdapters();
			} else {
				img_usertype.setBackgroundResource(R.drawable.btn_switch_home_m);
				Toast.makeText(getApplicationContext(), "切换到会员界面!",
						Toast.LENGTH_SHORT).show();
				isChangeType = !isChangeType;
				bindAdapters();
			}
			break;
		case R.id.img_weibo:
			// When unbound, the SSO result comes back through onActivityResult, which forwards it
			// to mSsoHandler, and on to AuthDialogListener. When bound, a confirmation dialog
			// guards the unbind.
			if(!Constant.BING_WEIBO)
			{
			mSsoHandler = new SsoHandler(this, mWeibo); 
			mSsoHandler.authorize(new AuthDialogListener());
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setMessage("取消已绑定的新浪账号？");  
	    		builder.setTitle("是否取消绑定");
	    		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {  
	    		dialog.dismiss();
	    		// After an empty token is sent, onPostExecute decides between the bind and unbind
	    		// branches from the current BING_WEIBO value, not from the token. Here the flag is
	    		// true, so success clears it.
	    		new UpdateSinaWeiboTokenAsynTask().execute(Constant.GUID,"");
	    		}  
	    		});  
	    		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {  
	    			dialog.dismiss();  
	    		}  
	    		});  
	    		builder.create().show();  
			}
			break;	
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions 0 to 4 match the five labels built in bindAdapters for the same role and view.
		// Any other position falls to a default that does nothing.
		if(Constant.IsTrainer==1)
		{
			if(isChangeType)
			{
				switch (position) {
				case 0:
					// The trainer view's five entries open the schedule, members, workflow,
					// performance and workplace screens, in menu order.
					intent = new Intent(this, MineCoachScheduleActivity.class);
					startActivity(intent);
					break;
				case 1:
					intent = new Intent(this, MineCoachMemberActivity.class);
					startActivity(intent);
					break;
				case 2:
					intent = new Intent(this, MineCoachWorkFlowActivity.class);
					startActivity(intent);
					break;
				case 3:
					intent = new Intent(getApplicationContext(), MinePerformaceActivity.class);
					startActivity(intent);
					break;
				case 4:
					intent = new Intent(this, MineCoachWorkPlaceActivity.class);
					startActivity(intent);
					break;
				default:
					break;
				}
			}else
			{
				switch (position) {
				case 0:
					intent = new Intent(this, BookGroupActivity.class);
					// The group-booking screen is told it was opened from here and for a student
					// member; the plain-member branch below passes the same extras.
					intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_MINEACTIVITY);
					intent.putExtra(Constant.ACTIVITY_FROM_TYPE, Constant.MEMBER_TYPE_STUDENT);
					startActivity(intent);
					break;
				case 1:
					intent = new Intent(this, BookPTActivity.class);
					intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_MINEACTIVITY);
					startActivity(intent);
					break;
				case 2:
					intent = new Intent(this, MineStudentBookCoursesActivity.class);
					intent.putExtra(Constant.ACTIVITY_FROM, "MineActivity");
					startActivity(intent);
					break;
				case 3:
					intent = new Intent(this, MineStudentCouseCardActivity.class);
					startActivity(intent);
					break;
				case 4:
					intent = new Intent(this, BeansActivity.class);
					intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_MINEACTIVITY);
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		}else
		{
			switch (position) {
			case 0:
				intent = new Intent(this, BookGroupActivity.class);
				intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_MINEACTIVITY);
				intent.putExtra(Constant.ACTIVITY_FROM_TYPE, Constant.MEMBER_TYPE_STUDENT);
				startActivity(intent);
				break;
			case 1:
				intent = new Intent(this, BookPTActivity.class);
				intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_MINEACTIVITY);
				startActivity(intent);
				break;
			case 2:
				intent = new Intent(this, MineStudentBookCoursesActivity.class);
				intent.putExtra(Constant.ACTIVITY_FROM, "MineActivity");
				startActivity(intent);
				break;
			case 3:
				intent = new Intent(this, MineStudentCouseCardActivity.class);
				startActivity(intent);
				break;
			case 4:
				intent = new Intent(this, BeansActivity.class);
				intent.putExtra(Constant.ACTIVITY_FROM, Constant.ACTIVITY_MINEACTIVITY);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Fetches the member's recent classes as a list of maps with the eight named fields.
	 */
	class GetLatelyClassAsyncTask extends AsyncTask<String, Void, Boolean>
	{
		private ArrayList<HashMap<String, String>> loaded;
		

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// An empty list is handled like a failed call. The toast and empty-state layout
			// appear, and classData and the course adapter keep their previous contents.
			if(result)
			{
				classData = loaded;
				showClassDetails();
				no_course_layout.setVisibility(View.GONE);
				AndroidTools.cancleProgressDialog(MineActivity.this);
			}else
			{
				Toast.makeText(getApplicationContext(), "未获取到最近的课程数据，可能是没有最近课程或连接出现错误，请重试!", Toast.LENGTH_SHORT).show();
				no_course_layout.setVisibility(View.VISIBLE);
				AndroidTools.cancleProgressDialog(MineActivity.this);
			}
		}
		
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineActivity.this);
		}



		@Override
		protected Boolean doInBackground(String... arg0) {
			String[] ParaNames = {"memberGuid","token"};
			String[] ParaVals = {arg0[0],arg0[1]};
			
			String[] NeedDatas = {"GUID","NAME","START_TIME","END_TIME","CLUB","LIMIT_NUM","ORDERED_NUM","TYPE"};
			// getSoapResultLists may return null. The null check below covers that case as well as
			// an empty list.
			loaded = AndroidTools.getSoapResultLists("GetLatelyClass", ParaNames, ParaVals, NeedDatas, 2);
			if(loaded!=null&&loaded.size()>0)
			{	
				return true;
			}else {
				return false;
			}
		}
		
	}
	
	/**
	 * Fetches the member profile as a single map. A successful result hands control to
	 * showWidgetsDatas.
	 */
	class getMemberInfo extends AsyncTask<String, Void, Boolean>
	{
		private HashMap<String, String> loaded;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On failure only a toast is shown, and the header keeps whatever an earlier load put
			// there.
			if(result)
			{
				memData = loaded;
				showWidgetsDatas();
				AndroidTools.cancleProgressDialog(MineActivity.this);
			}else
			{
				Toast.makeText(getApplicationContext(), "数据读取错误，请重试!", Toast.LENGTH_SHORT).show();
				AndroidTools.cancleProgressDialog(MineActivity.this);
			}
		}
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			
			String[] ParaNames = {"memberGuid","token"};
			String[] ParaVals = {arg0[0],arg0[1]};
			
			String[] NeedDatas = {"UNIQUE_ID","NICK_NAME","REAL_NAME","BIRTHDAY","EMAIL"
					,"MOBILE","SEX","AVATAR","AVATAR_VERSION","BEAN","IS_TRAINER"};
			loaded = AndroidTools.getSoapResult("GetMemberInfo", ParaNames, ParaVals, NeedDatas, 2);
			// The result is written on the background thread and copied to memData in onPostExecute.
			// AsyncTask makes that write visible on the UI thread.
			if(loaded!=null&&loaded.size()>0)
			{
				return true;
			}else 
			{
				return false;
			}
		}
		
		
	}
	
	// Binds or unbinds the Sina Weibo token; an empty token unbinds
	class UpdateSinaWeiboTokenAsynTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Holds the token sent to the server so that onPostExecute can store it in Constant.token
		 * on a successful bind.
		 */
		private String token;
		
		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(MineActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			token = arg0[1];
			String[] ParaNames = {"memberGuid","token"};
			String[] ParaVals = {arg0[0],arg0[1]};
			
			String[] NeedDatas = {"VALUE"};
			HashMap<String, String> result = AndroidTools.getSoapResult("UpdateSinaWeiboToken", ParaNames, ParaVals, NeedDatas, 1);
			// A VALUE of "0" from the service means success. Any other value, or no VALUE key at
			// all, counts as failure.
			String ReturnVal = result.get("VALUE");
			if("0".equals(ReturnVal))
			{
				return true;
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			AndroidTools.cancleProgressDialog(MineActivity.this);
			if(result)
			{
					// Success toggles the binding state. When unbound, the token is kept and the
					// flag is set; when bound, both are cleared. The new flag is committed under
					// the "BING" preference key so it survives restarts.
					if(!Constant.BING_WEIBO)
					{
						Constant.token = token;
						Constant.BING_WEIBO = true;
						sp.edit().putBoolean("BING", Constant.BING_WEIBO).commit();
						img_weibo.setBackgroundResource(R.drawable.weibo_linked_button);
						Toast.makeText(MineActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
					}else
					{
						Constant.token = null;
						Constant.BING_WEIBO = false;
						sp.edit().putBoolean("BING", Constant.BING_WEIBO).commit();
						img_weibo.setBackgroundResource(R.drawable.weibo_unlinked_button);
						Toast.makeText(MineActivity.this, "取消授权成功", 0).show();
					}
			}else{
				// Failure leaves the flag, stored token and button image unchanged for both bind
				// and unbind.
				Toast.makeText(MineActivity.this, "授权失败", 0).show();
			}
		}
	}
	
	class SendAsynTask extends AsyncTask<String, Void, Boolean>{

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(MineActivity.this);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			int send = 1;
			if(Constant.BING_WEIBO){
				send=0;
			 }
			  return UpdateSinaSend(send);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			AndroidTools.cancleProgressDialog(MineActivity.this);
			if(Constant.BING_WEIBO){
				Constant.BING_WEIBO = false;
				sp.edit().putBoolean("SEND", Constant.BING_WEIBO).commit();
			 }else{
				 Constant.BING_WEIBO = true;
				 sp.edit().putBoolean("SEND", Constant.BING_WEIBO).commit();
				 }
		}
		
	}
	
	
	/**
	 * Receives the outcome of the SSO authorization started from the Weibo button.
	 */
	class AuthDialogListener implements WeiboAuthListener {
		
		@Override
		public void onComplete(Bundle values) {
			// The SDK returns both values as strings. Oauth2AccessToken turns expires_in into an
			// absolute expiry time, which is printed below.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			accessToken = new Oauth2AccessToken(token, expires_in);
			// A token that is not session-valid ends the flow silently, with no toast and no
			// server call.
			if (accessToken.isSessionValid()) {
				String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
						.format(new Date(accessToken.getExpiresTime()));
				System.out.println("认证成功: \r\n"
						+ "expires_in: " + expires_in + "\r\n有效期："
						+ date);
				final String t = token;
				// The follow request runs on a plain thread alongside the token update task, and
				// nothing waits for it. Its response is only printed.
				Thread thread = new Thread(){
					public void run(){
						creatWeiBo(t+"");
					}
				};
				thread.start();
				new UpdateSinaWeiboTokenAsynTask().execute(Constant.GUID,token);
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(getApplicationContext(), "Auth cancel",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 with RESULT_OK asks the hosting MainActivity to switch to its booking
		// screen. getParent() returns the activity this one is embedded in, so the cast needs that
		// host to be MainActivity.
		if (requestCode == 1 && resultCode == RESULT_OK) {				
			((MainActivity)getParent()).switchBookActivity();
		}
		// Every result is forwarded once an SSO handler exists, because the SDK finishes its
		// single sign-on flow from this callback.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	
	// Loads the avatar from local storage, downloading and caching it if missing
	class ImageHeaderSetAysncTask extends AsyncTask<String, Void, Boolean>
	{
		private Bitmap bitmap;
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			
			// The avatar name is used both as the URL suffix and as the cache file name, so a
			// later load finds the downloaded copy under the same name.
			String imageUrl = Constant.IMAGEURL+arg0[0];
			String imagePath = Constant.MEM_FILE_STORAGE+arg0[0];
			File file = new File(imagePath);
			// A cached file is used as is, with no download.
			if(file.exists())
			{
				bitmap=BitmapFactory.decodeFile(imagePath);
			}else
			{
				bitmap = AndroidTools.getRemoteImage(imageUrl);
				if(bitmap!=null)
				{
					// Only a successful download is cached. A failed one leaves bitmap null, and
					// onPostExecute then keeps the current header image.
					AndroidTools.saveFile(bitmap, Constant.MEM_FILE_STORAGE, arg0[0]);
				}
			}
			
			// The Boolean result is not used; onPostExecute checks this task's own bitmap field
			// instead.
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(bitmap != null)
				img_mine_head.setImageBitmap(AndroidTools.toRoundBitmap(bitmap));
		}
	}
	
	 public boolean onKeyDown(int keyCode, KeyEvent event)
	 {
	        if(keyCode==KeyEvent.KEYCODE_BACK)
	        {
	                // The back key always opens an exit confirmation and returns true, so the
	                // default back handling never runs. Confirming finishes the activity and then
	                // ends the whole process with System.exit.
	                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("确定退出程序").setPositiveButton("确定", new DialogInterface.OnClickListener() 
	                {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) 
	                        {
	                                finish();
	                                System.exit(0);
	                        }
	                }).setNegativeButton("取消", null);
	                AlertDialog dialog = builder.create();
	                dialog.show();
	                return true;
	        }
	        return super.onKeyDown(keyCode, event);
	 }

	 // Follows the given Weibo account with the user's access token
	 public void creatWeiBo(String access_token ){
		 
		 // The fixed account id and the caller's access token are the only two form fields posted.
		 String uid = "YOUR_WEIBO_UID";
		 Map<String, Object> creatmap = new HashMap<String, Object>(); 
		 creatmap.put("uid", uid); 
		 creatmap.put("access_token", access_token); 
		 // Calls the Weibo friendships/create endpoint, which makes the token's owner follow the
		 // account given by uid. The response is only printed, so a failure does not affect
		 // binding.
		 String creatres = URLConnectionUtil.doPost("https://api.weibo.com/2/friendships/create.json", creatmap); 
		 
		 System.out.println("creatweibo:"+creatres);
	 }
	 
		public Boolean UpdateSinaSend(int sina)
		{
			final String GetUserName = "UpdateSinaSend";
			final String SOAP_ACTION = Constant.NAMESPACE + GetUserName;
			
			SoapObject request = new SoapObject(Constant.NAMESPACE, GetUserName);
			request.addProperty("memberId", Constant.GUID);
			request.addProperty("sinaSend", sina);

	        Element[] header = new Element[1];
	        header[0] = new Element().createElement(Constant.NAMESPACE, "MySoapHeader");

	        Element username = new Element().createElement(Constant.NAMESPACE, "UserName");
	        username.addChild(Node.TEXT, Constant.SOAP_HEADER_NAME);
	        header[0].addChild(Node.ELEMENT, username);

	        Element pass = new Element().createElement(Constant.NAMESPACE, "PassWord");
	        pass.addChild(Node.TEXT, Constant.SOAP_HEADER_PWD);
	        header[0].addChild(Node.ELEMENT, pass);
	        
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
			soapEnvelope.headerOut = header;

			soapEnvelope.bodyOut = request;
			System.out.println(soapEnvelope.bodyOut);
			soapEnvelope.dotNet = true;
			soapEnvelope.setOutputSoapObject(request);
			soapEnvelope.encodingStyle = "UTF-8";
			HttpTransportSE htse = new HttpTransportSE(Constant.SERVICEURL);
			
			try {
				htse.call(SOAP_ACTION, soapEnvelope);
				
				System.out.println(soapEnvelope.getResponse());
				if(soapEnvelope.getResponse()!=null)
				{
					int ReturnRight = Integer.parseInt(soapEnvelope.getResponse().toString());
					if(ReturnRight==0)
					{
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
}
