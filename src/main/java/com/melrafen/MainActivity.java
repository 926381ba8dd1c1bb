package com.melrafen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.util.EMLog;
import com.easemob.util.EasyUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.melrafen.huanxin.ChatActivity;
import com.melrafen.huanxin.ChatAllHistoryActivity;
import com.melrafen.huanxin.CommonUtils;
import com.melrafen.huanxin.SettingActivity;
import com.melrafen.huanxin.User;
import com.melrafen.huanxin.UserDao;
import com.melrafen.mine.Mine2Activity;
import com.melrafen.mine.friends.ProgressActivity;
import com.melrafen.more.MoreActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.ScreenUtils;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.utils.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Hosts four tab activities behind a bottom RadioGroup and owns chat, push, update and status-bar
 * broadcast handling for as long as it is alive.
 */
public class MainActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener{

	private TextView mUnreadLabel;
    private RadioGroup mRadioGroup;
    private TabHost mTabHost; 
    private RelativeLayout mNavigationLayout ;
    
    private NewMessageBroadcastReceiver msgReceiver;
    private MyConnectionListener connectionListener;
    private int mTabIndex = 0;
    /**
     * Set in onCreate and read by mStatusReceiver; it points at the most recently created
     * instance.
     */
    public static MainActivity mInstace = null;
    public static final String STATUS_ACTION = "android.intentFilter.statusColor";
    public static final String CLEAR_MESSAGE_ACTION = "android.intentFilter.clearMessage";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidTools.setNoTitle(this);
		setContentView(R.layout.main_tabs);
		mInstace = this;
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The id has to be loaded before the JPush call below, which uses it as both the alias and
		// the single tag.
		Constant.ID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), "ID", "");
		// 极光推送设置别名   
		LinkedHashSet<String> set = new LinkedHashSet<String>() ;
		set.add(""+Constant.ID);
		JPushInterface.setAliasAndTags(this, Constant.ID+"", set);
		mTabHost = getTabHost();
		// Tab order fixes the indices 0 to 3 that mTabIndex mirrors, and the tags must match those
		// used in onCheckedChanged.
		mTabHost.addTab(mTabHost.newTabSpec("Mine2Activity").setIndicator("Mine2Activity").setContent(new Intent(this, Mine2Activity.class)));
		mTabHost.addTab(mTabHost.newTabSpec("ProgressActivity").setIndicator("ProgressActivity").setContent(new Intent(this,ProgressActivity.class)));
        mTabHost.addTab(mTabHost.newTabSpec("ChatAllHistoryActivity").setIndicator("ChatAllHistoryActivity").setContent(new Intent(this, ChatAllHistoryActivity.class)));
        mTabHost.addTab(mTabHost.newTabSpec("MoreActivity").setIndicator("MoreActivity").setContent(new Intent(this, MoreActivity.class)));
        mTabHost.setCurrentTab(0);
        mRadioGroup = (RadioGroup) findViewById(R.id.main_tab);
        mRadioGroup.setOnCheckedChangeListener(this);
        mNavigationLayout = (RelativeLayout)findViewById(R.id.bottom_navigation);
        initBroadCastReceiver();
        //注册一个监听连接状态的listener
        connectionListener = new MyConnectionListener();
        EMChatManager.getInstance().addConnectionListener(connectionListener);
        // Called only after the receivers and the connection listener are registered, so events
        // raised from here on find them in place.
        EMChat.getInstance().setAppInited();
        
        initUmengUpdate();
	}
	
	/**
	 * Needs mNavigationLayout, so it only works after onCreate has found it; it is created lazily
	 * from updateUnreadLabel.
	 */
	private void initUnreadView(){
		mUnreadLabel = new TextView(this);
		mUnreadLabel.setTextColor(Color.WHITE);
		mUnreadLabel.setTextSize(10);
		mUnreadLabel.setGravity(Gravity.CENTER);
		mUnreadLabel.setBackgroundResource(R.drawable.unread_count_bg);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		mUnreadLabel.setLayoutParams(lp);
		ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) mUnreadLabel.getLayoutParams();
		int radioButtonWidth = ScreenUtils.getScreenWidth(this)/4;//先决条件条件是四个tab按钮的宽度一样
		// The badge sits 2.6 tab widths from the left, inside the third tab (the chat history
		// tab). For example, on a 1080 px wide screen each tab is 270 px, so the left margin is
		// 702 px, which falls within 540 to 810.
		mp.setMargins((int) (radioButtonWidth*2.6), AndroidTools.dip2px(this, 5), 0, 0);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(mp);
		mNavigationLayout.addView(mUnreadLabel, lp2);
	}
	/**
	 * 通知消息
	 */
	protected NotificationManager mNotificationManager;
	private static final int NOTIFY_ID = 11;
	/**
	 * 注册各个广播接收者
	 */
	private void initBroadCastReceiver(){
		// 注册一个接收消息的BroadcastReceiver
        msgReceiver = new NewMessageBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
        // These are ordered broadcasts, so this priority decides whether abortBroadcast in our
        // receivers can stop lower-priority ones.
        intentFilter.setPriority(3);//设置优先级
        registerReceiver(msgReceiver, intentFilter);
        
        //注册一个ack回执消息的BroadcastReceiver
        IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager.getInstance().getAckMessageBroadcastAction());
        ackMessageIntentFilter.setPriority(3);//设置优先级
        registerReceiver(ackMessageReceiver, ackMessageIntentFilter);
        
        //注册一个透传消息的BroadcastReceiver
        IntentFilter cmdMessageIntentFilter = new IntentFilter(EMChatManager.getInstance().getCmdMessageBroadcastAction());
        cmdMessageIntentFilter.setPriority(3);//设置优先级
        registerReceiver(cmdMessageReceiver, cmdMessageIntentFilter);
        
        // 注册一个广播，用来清空
        IntentFilter clearMessageFilter = new IntentFilter(CLEAR_MESSAGE_ACTION);
        registerReceiver(mClearMessageNumber, clearMessageFilter);
        
        // 注册一个广播，用来更改状态栏
        IntentFilter statusFliter = new IntentFilter(STATUS_ACTION);
        registerReceiver(mStatusReceiver, statusFliter);
	}


	/**
	 * Called by other code but currently does nothing.
	 */
	public void switchBookActivity(){
		
	}
	
	
	/**
     * 新消息广播接收者
     */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        //消息id
	        String msgId = intent.getStringExtra("msgid");
	        String from = intent.getStringExtra("from");
	        EMMessage message = EMChatManager.getInstance().getMessage(msgId);
	        // 不在与该会话对象的聊天界面时才提示
	        if(ChatActivity.activityInstance == null || !ChatActivity.activityInstance.isInFront()
	        		|| (message.getChatType() == EMMessage.ChatType.GroupChat?!message.getTo().equals(ChatActivity.activityInstance.getToChatUsername()):!from.equals(ChatActivity.activityInstance.getToChatUsername()))
	        ){
	        	abortBroadcast();//终止广播
	            notifyNewMessage(message);//通知栏更新ui
	            updateUnreadLabel();
	            // 更新最新的会话界面--交谈
	            if(mTabIndex == 2 && ChatAllHistoryActivity.instanceActivity!=null){
	            	ChatAllHistoryActivity.instanceActivity.refresh();
	            }
	        }
	    }
	    
	}
	


	/**
     * 消息回执BroadcastReceiver
     */
    private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // Aborted every time, so no lower-priority receiver ever sees an ack.
            abortBroadcast();
            
            String msgid = intent.getStringExtra("msgid");
            String from = intent.getStringExtra("from");
            
            EMConversation conversation = EMChatManager.getInstance().getConversation(from);
            if(conversation != null){
                //把message设为已读
                EMMessage msg = conversation.getMessage(msgid);
                
                if(msg != null){
                    // The message is marked acked unless it is a single chat whose chat screen is
                    // open right now.
                    if(ChatActivity.activityInstance == null || msg.getChatType() != EMMessage.ChatType.Chat || !from.equals(ChatActivity.activityInstance.getToChatUsername())){
                        msg.isAcked = true;
                    }
                }
            }
            
        }
    };
	
    /**
     * 透传消息BroadcastReceiver
     */
    private BroadcastReceiver cmdMessageReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // The command is only logged and shown as a short banner; it is not acted on.
            abortBroadcast();
            
            EMLog.d(Constant.DEBUG, "收到透传消息");
            //获取cmd message对象
            String msgId = intent.getStringExtra("msgid");
            EMMessage message = intent.getParcelableExtra("message");
            //获取消息body
            CmdMessageBody cmdMsgBody = (CmdMessageBody)message.getBody();
            final String action = cmdMsgBody.action;//获取自定义action
            
            EMLog.d(Constant.DEBUG, String.format("透传消息：action:%s,message:%s", action,message.toString()));
            CroutonUtil.showCrouton(MainActivity.this, "收到透传：action："+action, 1);
        }
    };
    /**
     * 清空BroadcastReceiver
     */
    private BroadcastReceiver mClearMessageNumber = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
           if(CLEAR_MESSAGE_ACTION.equals(action)){
        	   updateUnreadLabel();
           }
        }
    };

    /**
     * 系统通知栏变色
     */
    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
           if(STATUS_ACTION.equals(action)){
        	   boolean isTrainer = intent.getBooleanExtra("isTrainer", false);
        	   if(isTrainer){
        		   // Trainers get the trainer colour and everyone else the member colour; a
        		   // missing extra counts as a member.
        		   SystemUtil.setSystemBarTint(mInstace, R.color.color_trainer,Color.BLUE);
        	   }else{
        		   SystemUtil.setSystemBarTint(mInstace, R.color.color_member,Color.RED);
        	   }  
           }
        }
    };
	
	
    @Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume so Umeng can measure the session correctly.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The count may have changed while the activity was in the background.
		updateUnreadLabel();
		MobclickAgent.onResume(this);
	}
	/**
	 * 获取消息总数
	 * @return
	 */
	public int getUnreadMsgCountTotal() {
		return EMChatManager.getInstance().getUnreadMsgsCount();
	}
	/**
	 * 刷新消息数
	 */
	public void updateUnreadLabel() {
		int count = getUnreadMsgCountTotal();
		// Creates the badge on first use, whether that comes from onResume or from a receiver.
		if(mUnreadLabel == null){
			initUnreadView();
		}
		// A zero count hides the badge rather than showing "0".
		if (count > 0) {
			mUnreadLabel.setText(String.valueOf(count));
			mUnreadLabel.setVisibility(View.VISIBLE);
		} else {
			mUnreadLabel.setVisibility(View.GONE);
		}
	}



	
	/**
	 * 底部 tab中RadioGroup的监听事件
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		 // mTabIndex must stay in step with the current tab, because the new-message receiver
		 // checks for index 2.
		 switch (checkedId) {
		 
		 case R.id.radio_button0:
			    mTabHost.setCurrentTabByTag("Mine2Activity");
			    mTabIndex = 0;
			    
			    break;
		 case R.id.radio_button1:
			    mTabHost.setCurrentTabByTag("ProgressActivity");
			    mTabIndex = 1;
			    break;
		    
		 case R.id.radio_button2:
			    mTabHost.setCurrentTabByTag("ChatAllHistoryActivity");
			    mTabIndex = 2;
			    break;
			    
		 case R.id.radio_button3:
			    mTabHost.setCurrentTabByTag("MoreActivity");
			    mTabIndex = 3;
			    break;
		default:
			break;
		}
	}
	
	
	/**
	 * 帐号在其他设备登录时显示下线通知
	 */
	private void showConflictDialog() {
	    // The user is logged out before the dialog appears, so cancelling leaves them logged out.
	    MyApplication.getInstance().logout(null);
	    // A dialog cannot be attached to a finishing activity.
	    if(!isFinishing()){
	    	String st = "下线通知";
	        String st4 = getResources().getString(R.string.connect_conflict);
	        String st5 = "重新登录";
	        DialogUtils.showCommonDialog(this, st, st4, st5, "", true, false, new DialogUtils.CommonDialogListener() {
				
				@Override
				public void onConfirm() {
					loginEmChat();
				}
				
				@Override
				public void onCancel() {
					
				}
			});
	    }

	}
	/**
	 * 重新登录
	 */
	public void loginEmChat() {
		try {
			AndroidTools.showProgressDialog(this, "正在重新登录...", false);
				// Logs in with the MD5 of the GUID as the user name and the stored token. The
				// callbacks can run off the UI thread, which is why dialog work is posted through
				// runOnUiThread.
				EMChatManager.getInstance().login(AndroidTools.getMD5(Constant.GUID.getBytes()),Constant.UTOKEN,new EMCallBack() {

				@Override
				public void onSuccess() {
					runOnUiThread(new Runnable() {
						public void run() {
							CroutonUtil.showCrouton(MainActivity.this, "登录成功！", 2);
							AndroidTools.showProgressDialog(MainActivity.this,"正在获取好友和群聊列表",false);
						}
					});
					try {
						// ** 第一次登录或者之前logout后，要加载所有的群和会话到内存
						 EMGroupManager.getInstance().loadAllGroups();
						 EMChatManager.getInstance().loadAllConversations();
						// 获取到环信好友列表
						List<String> usernames = EMContactManager.getInstance().getContactUserNames();
						// Contacts are keyed by user name. The two fixed entries added below would
						// replace any contact that has the same name.
						Map<String, User> userlist = new HashMap<String, User>();
						for (String username : usernames) {
							User user = new User();
							user.setUsername(username);;
							userlist.put(username, user);
						}
						// 添加申请与通知、群聊两个条目
						User newFriends = new User();
						newFriends.setUsername("item_new_friends");
						newFriends.setNick("申请与通知");
						newFriends.setHeader("");
						userlist.put("item_new_friends", newFriends);
						User groupUser = new User();
						groupUser.setUsername("item_groups");
						groupUser.setNick("群聊");
						groupUser.setHeader("");
						userlist.put("item_groups", groupUser);
						// 存入内存和db
						MyApplication.getInstance().setContactList(userlist);
						UserDao dao = new UserDao(MainActivity.this);
						List<User> users = new ArrayList<User>(userlist.values());
						dao.saveContactList(users);
						// If this throws, the user is told the login failed even though the
						// contacts were already saved.
						EMGroupManager.getInstance().getGroupsFromServer();//从服务器获取自己加入的和创建的群聊
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								AndroidTools.hideProgressDialog(MainActivity.this);
								CroutonUtil.showCrouton(MainActivity.this, "登录失败: 获取好友或群聊失败", 3);
							}
						});
						// Returns early so the failure path does not also reach the final
						// hideProgressDialog call.
						return;
					}
					AndroidTools.hideProgressDialog(MainActivity.this);
				}
				
				@Override
				public void onProgress(int progress, String status) {
					Log.w("tag------>", "log in "+progress);
				}

				@Override
				public void onError(int code, final String message) {
					runOnUiThread(new Runnable() {
						public void run() {
							AndroidTools.hideProgressDialog(MainActivity.this);
							CroutonUtil.showCrouton(MainActivity.this, "登录失败："+message, 3);
						}
					});
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    EMChatManager.getInstance().removeConnectionListener(connectionListener);
	    // Each receiver is unregistered in its own try block, so one failure (for example, a
	    // receiver that was never registered) does not leave the others registered.
	    try {
	        unregisterReceiver(msgReceiver);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    try {
	        unregisterReceiver(ackMessageReceiver);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	    try {
	        unregisterReceiver(cmdMessageReceiver);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    try {
	        unregisterReceiver(mClearMessageNumber);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    try {
	        unregisterReceiver(mStatusReceiver);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	/**
	 * 定义EaseMob的链接状态事件
	 *
	 */
	private class MyConnectionListener implements EMConnectionListener {

        @Override
        public void onConnected() {
        	System.out.println("connected.");
        }

        @Override
        public void onDisconnected(final int error) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                	
                    // -1014：帐号在其他设备登录
                    if (error == -1014) {
                        //显示帐号在其他设备登陆dialog
                        showConflictDialog();
                    }
                }

            });
        }
    }
	
	/**
	 * 通知栏
	 * @param message
	 */
	protected void notifyNewMessage(EMMessage message) {
	    //仅在应用处于前台、且聊天消息设置开启新消息通知时提示
		if (EasyUtils.isAppRunningForeground(this) && (Boolean) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), SettingActivity.CHAT_MSG_NOTIFY, true)) {
				NotificationCompat.Builder mBuilder =
				        new NotificationCompat.Builder(this)
				        .setSmallIcon(R.drawable.icon)
				        .setWhen(System.currentTimeMillis())
				        .setAutoCancel(true);
				// 声音、震动按聊天消息设置
				int defaults = 0;
				if ((Boolean) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), SettingActivity.CHAT_MSG_SOUND, true)) defaults |= Notification.DEFAULT_SOUND;
				if ((Boolean) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), SettingActivity.CHAT_MSG_VIBRATE, true)) defaults |= Notification.DEFAULT_VIBRATE;
				mBuilder.setDefaults(defaults);
				String ticker = CommonUtils.getMessageDigest(message, this);
				if(message.getType() == EMMessage.Type.TXT)
				    ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");
				mBuilder.setTicker("收到一条消息");
				Intent intent = new Intent(this, MainActivity.class);
				// Needed because the intent is started from the notification, outside any task of
				// this app.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Uses NOTIFY_ID as the request code. FLAG_ONE_SHOT means the intent can be fired
				// only once.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFY_ID, intent, PendingIntent.FLAG_ONE_SHOT);  
				mBuilder.setContentIntent(pendingIntent);  
				Notification notification = mBuilder.build();
                mNotificationManager.notify(NOTIFY_ID, notification);
                mNotificationManager.cancel(NOTIFY_ID);

		}
	}
	
	private void initUmengUpdate() {
		UmengUpdateAgent.setUpdateOnlyWifi(false); // 非Wi-Fi下也检查更新
		UmengUpdateAgent.setOnDownloadListener(null);
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				switch (updateStatus) {
				case 0: // has update
					UmengUpdateAgent.showUpdateDialog(MainActivity.this, updateInfo);
					break;
				case 1: // has no update
					Log.w(Constant.DEBUG, "no update");
					break;
				case 2: // none wifi
					Log.w(Constant.DEBUG, "no wifi");
					break;
				case 3: // time out
					Log.w(Constant.DEBUG, "time out");
					break;
				}
			}
		});
		// This replaces the null listener that was set at the start of the method.
		UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {
			@Override
			public void OnDownloadEnd(int result) {
				CroutonUtil.showCrouton(MainActivity.this, "download result : " + result, 3);
			}
		});
		FeedbackAgent agent = new FeedbackAgent(this);
		// Syncs the feedback conversation with the server on every start.
		agent.sync();
	}

}
