/*
 * Shows the user's chat conversations, newest first, and lets the user open, delete or filter
 * them. Each resume checks that the chat SDK is connected, logging in with the MD5 of
 * Constant.GUID and Constant.UTOKEN if it is not. It then loads the non-empty conversations and
 * starts GetEaseMobUserInfoAsyncTask to fetch GUID, nickname, avatar and type rows for the
 * one-to-one partners. Only when that task reports success does initWidgets build the adapter from
 * the conversation list and the fetched rows; otherwise the empty-state layout is shown.
 */
package com.melrafen.huanxin;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContact;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.melrafen.MainActivity;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseNoTitleActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.ResultInstance;
import com.melrafen.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ChatAllHistoryActivity extends BaseNoTitleActivity {
	/**
	 * Set to the newest instance in onCreate; checkEMLogin uses it as the context for its toasts.
	 */
	public static ChatAllHistoryActivity instanceActivity;
	private InputMethodManager mInputMethodManager;
	private ListView mListView;
	private ChatAllHistoryAdapter mAdapter;
	/**
	 * The adapter is built on this same list object, so refresh changes it in place rather than
	 * replacing it, and the adapter sees the new rows.
	 */
	private List<EMConversation> mConversationDataList;
	/**
	 * Written by the task's background thread and read later by onPostExecute and by item clicks
	 * to find a partner's details.
	 */
	private ResultInstance mResultInstance;
	private RelativeLayout mErrorItem;
	private RelativeLayout mNoMessageLayout;

    private List<EMGroup> groups;
    private EditText mEtQuery;
    private ImageButton mBtnClearSearch;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		instanceActivity=this;
		setContentView(R.layout.fragment_conversation_history);
	}
	
	/**
	 * The login it starts finishes asynchronously, so the debug toast below reports the connection
	 * state from before that login.
	 */
	void checkEMLogin(){
		boolean isConnect = EMChatManager.getInstance().isConnected();
		if(!isConnect){
			if(Constant.isDebug) ToastUtils.show(instanceActivity, "聊天系统没有登录，正在自动登录，请稍后！");
			loginEmChat();
		}
		if(Constant.isDebug) ToastUtils.show(instanceActivity, "结果为："+isConnect);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		changeSkin(findViewById(R.id.title));
		// Runs before checkEMLogin and getEaseMobUserInfo, both of which read Constant.GUID and
		// Constant.UTOKEN.
		Constant.initServerData(this);
		checkEMLogin();
		mConversationDataList = loadConversationsWithRecentChat();
		// Looked up on every resume because both branches below, and the task, rely on it before
		// initWidgets has ever run.
		mNoMessageLayout=(RelativeLayout) findViewById(R.id.no_message_layout);
		if(mConversationDataList!=null && mConversationDataList.size()>0) {
			getEaseMobUserInfo();
		}else{
			// mListView stays null until initWidgets or a failed task first assigns it.
			if(mListView!=null) mListView.setAdapter(null);
			mNoMessageLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fetches the details (name, GUID, avatar) of the partners in mConversationDataList; the list
	 * is built again when they come.
	 */
	private void getEaseMobUserInfo(){
		// Collects one-to-one partner names joined by commas; for conversations "a", a group, and
		// "b", the result is "a,b" once the trailing comma is removed. If every conversation is a
		// group, an empty string is sent.
		StringBuilder sbBuilder=new StringBuilder();
		for (int i = 0; i < mConversationDataList.size(); i++) {
			EMConversation conversation=mConversationDataList.get(i);
			if(!conversation.isGroup()){
				sbBuilder.append(conversation.getUserName()).append(",");
			}				
		}
		if(sbBuilder.length()>0) sbBuilder.deleteCharAt(sbBuilder.length()-1);
		// A new task is created on every call; the field keeps only the latest one, and that is
		// the one onPause can cancel.
		mUserInfoTask=new GetEaseMobUserInfoAsyncTask();
		mUserInfoTask.execute(sbBuilder.toString(),Constant.GUID,Constant.UTOKEN);
	}

	private void initWidgets(){
		mNoMessageLayout.setVisibility(View.GONE);
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mErrorItem = (RelativeLayout) findViewById(R.id.rl_error_item);
		mListView = (ListView) findViewById(R.id.list);
        // Passes the shared conversation list and the rows just fetched; it runs again after each
        // successful fetch, which replaces the adapter.
        mAdapter = new ChatAllHistoryAdapter(ChatAllHistoryActivity.this, 1,mConversationDataList,mResultInstance);
		mListView.setAdapter(mAdapter);
		groups=EMGroupManager.getInstance().getAllGroups();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position refers to the adapter's rows, which can be a filtered subset of the
				// conversation list.
				EMConversation conversation = mAdapter.getItem(position);
				String username = conversation.getUserName();
				if (username.equals(MyApplication.getInstance().getUserName()))
					CroutonUtil.showCrouton(ChatAllHistoryActivity.this, "不能和自己聊天",1);
				else {
                    Intent clearMessage=new Intent();
                    clearMessage.setAction("android.intentFilter.clearMessage");
                    sendBroadcast(clearMessage);

                    Intent intent=new Intent(ChatAllHistoryActivity.this, ChatActivity.class);
                    EMContact emGroup=null;
                    // Groups are read again at click time; a group conversation's user name is the
                    // group id, and a match opens the chat as chatType 2.
                    groups=EMGroupManager.getInstance().getAllGroups();
                    for (EMGroup emGroup1 : groups) {
                        if(emGroup1.getGroupId().equals(username)) {
                        	emGroup=emGroup1;
                        	break;
                        }
                    }
                    if(emGroup!=null && emGroup instanceof EMGroup){

                        intent.putExtra("chatType", 2);
                        intent.putExtra("groupId", ((EMGroup)emGroup).getGroupId());
                    } else {
                        // For a one-to-one chat the partner's row is copied into the extras. With
                        // no matching row, or before any fetch, the chat opens without these
                        // extras.
                        if(mResultInstance!=null){
                            ArrayList<HashMap<String,String>> dataArrayList=mResultInstance.arrayLists;
                            // The server row is the one of this conversation's peer (user name = MD5 of its GUID).
                            for(HashMap<String, String> data : dataArrayList){
                                if(data.get("GUID")!=null && username.equals(AndroidTools.getMD5(data.get("GUID").getBytes()))){
                                    intent.putExtra("userId", data.get("GUID"));
                                    intent.putExtra("userName", data.get("NICKNAME"));
                                    intent.putExtra("AVATAR", data.get("AVATAR"));
                                    intent.putExtra("TYPE", data.get("TYPE"));
                                }
                            }
                        }
                    }
					startActivity(intent);
				}

			}
		});
		registerForContextMenu(mListView);
		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the list still handle scrolling and clicks after the
				// keyboard is hidden.
				hideSoftKeyboard();
				return false;
			}
		});
		mEtQuery = (EditText)findViewById(R.id.query);
		mBtnClearSearch = (ImageButton)findViewById(R.id.search_clear);
		mEtQuery.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each text change filters the adapter again, and the clear button is shown only
				// while there is text.
				mAdapter.getFilter().filter(s);
				if (s.length() > 0) {
					mBtnClearSearch.setVisibility(View.VISIBLE);
				} else {
					mBtnClearSearch.setVisibility(View.INVISIBLE);
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		});
		mBtnClearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEtQuery.getText().clear();
				hideSoftKeyboard();
			}
		});		
	}
	
    void hideSoftKeyboard() {
    	// The keyboard is hidden only when the window is not already set to hide it and some view
    	// has focus, since a window token is needed.
    	if(getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
        if(getCurrentFocus() != null)
        	mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    }

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.delete_message,
				menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete_message) {
				AdapterView.AdapterContextMenuInfo deleteMenuInfo = (AdapterView.AdapterContextMenuInfo) item
						.getMenuInfo();
				EMConversation tobeDeleteCons = mAdapter
						.getItem(deleteMenuInfo.position);
				// The conversation is deleted from the SDK first, and then its row is removed from
				// the adapter.
				EMChatManager.getInstance().deleteConversation(
						tobeDeleteCons.getUserName(),
						tobeDeleteCons.isGroup());

				// 删除此会话
				mAdapter.remove(tobeDeleteCons);
				mAdapter.notifyDataSetChanged();
				// The main screen's unread badge is updated; any exception from it, such as no
				// main instance, is printed rather than failing the delete.
				try {
					MainActivity.mInstace.updateUnreadLabel();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * 刷新页面
	 */
	public void refresh() {
		// Does nothing until initWidgets has created the adapter; clear and addAll keep the list
		// identity that the adapter holds.
		if(mConversationDataList!=null&&mAdapter!=null){
			mConversationDataList.clear();
			mConversationDataList.addAll(loadConversationsWithRecentChat());
			mAdapter.notifyDataSetChanged();
			// A partner new to the list needs its details, as on the first load.
			getEaseMobUserInfo();
		}
	}

	/**
	 * 获取所有会话
	 *
	 */
	private List<EMConversation> loadConversationsWithRecentChat() {
		// 获取所有会话，包括陌生人
		Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
		List<EMConversation> list = new ArrayList<EMConversation>();
		// 过滤掉messages size为0的conversation
		for (EMConversation conversation : conversations.values()) {
			// Conversations with no messages are dropped, which also ensures that every sorted
			// entry has a last message to compare.
			if (conversation.getAllMessages().size() != 0)
				list.add(conversation);
		}
		// 排序
		sortConversationByLastChatTime(list);
		return list;
	}

	/**
	 * 根据最后一条消息的时间排序
	 *
	 */
	private void sortConversationByLastChatTime(List<EMConversation> conversationList) {
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(final EMConversation con1, final EMConversation con2) {
				EMMessage con2LastMessage = con2.getLastMessage();
				EMMessage con1LastMessage = con1.getLastMessage();
				// Sorts in descending order of last message time: with con1 at 100 and con2 at 200
				// this returns 1, so the conversation at 200 comes first.
				if (con2LastMessage.getMsgTime() == con1LastMessage.getMsgTime()) {
					return 0;
				} else if (con2LastMessage.getMsgTime() > con1LastMessage.getMsgTime()) {
					return 1;
				} else {
					return -1;
				}
			}

		});
	}

	public void loginEmChat(){
		try {
			AndroidTools.showProgressDialog(this, "正在重新登录...", false);
			// The chat account name is the MD5 of the GUID and its password is the token, the same
			// MD5 form that item clicks use to match server rows.
			EMChatManager.getInstance().login(AndroidTools.getMD5(Constant.GUID.getBytes()), Constant.UTOKEN, new EMCallBack() {//回调
				@Override
				public void onSuccess() {
					// UI calls are posted with runOnUiThread, while the group and contact loading
					// below runs on the callback's own thread.
					runOnUiThread(new Runnable() {
						public void run() {
					CroutonUtil.showCrouton(ChatAllHistoryActivity.this, "登录成功！",2);
					AndroidTools.showProgressDialog(ChatAllHistoryActivity.this, "正在获取好友和群聊列表", false);
						}
					});
					try {
						// 加载所有本地群和会话
						EMGroupManager.getInstance().loadAllGroups();
						EMChatManager.getInstance().loadAllConversations();
						// 处理好友和群组
						List<String> usernames = EMContactManager.getInstance().getContactUserNames();
						// Contacts are keyed by user name, plus two fixed entries for the
						// notification and group-chat items; the map goes into memory and into the
						// database.
						Map<String, User> userlist = new HashMap<String, User>();
						for (String username : usernames) {
							User user = new User();
							user.setUsername(username);
							userlist.put(username, user);
						}

						// 添加"申请与通知"
						User newFriends = new User();
						newFriends.setUsername("item_new_friends");
						newFriends.setNick("申请与通知");
						newFriends.setHeader("");
						userlist.put("item_new_friends", newFriends);
						// 添加"群聊"
						User groupUser = new User();
						groupUser.setUsername("item_groups");
						groupUser.setNick("群聊");
						groupUser.setHeader("");
						userlist.put("item_groups", groupUser);

						// 存入内存
						MyApplication.getInstance().setContactList(userlist);
						// 存入db
						UserDao dao = new UserDao(ChatAllHistoryActivity.this);
						List<User> users = new ArrayList<User>(userlist.values());
						dao.saveContactList(users);
						EMGroupManager.getInstance().getGroupsFromServer();
					} catch (Exception e) {
						e.printStackTrace();
				    	runOnUiThread(new Runnable() {
					         public void run() {
					        	AndroidTools.hideProgressDialog(ChatAllHistoryActivity.this);
								CroutonUtil.showCrouton(ChatAllHistoryActivity.this, "登录失败: 获取好友或群聊失败",3);
					         }
					    });
						// Returning here skips reloading the conversations, so the list keeps what
						// was loaded before the login.
						return;
					}
					AndroidTools.hideProgressDialog(ChatAllHistoryActivity.this);
					runOnUiThread(new Runnable() {
						public void run() {
							// The list is reloaded only after loadAllConversations, and partner
							// details are fetched only if any conversation is non-empty.
							mConversationDataList = loadConversationsWithRecentChat();
							if(mConversationDataList.size()>0) getEaseMobUserInfo();
						}
					});
				}

				@Override
				public void onProgress(int progress, String status) {

				}

				@Override
				public void onError(int code, final String message) {
					runOnUiThread(new Runnable() {
				         public void run() {
				        	 AndroidTools.hideProgressDialog(ChatAllHistoryActivity.this);
							 CroutonUtil.showCrouton(ChatAllHistoryActivity.this,"登录失败："+message,3);
				         }
				    });
				}
			});
		} catch (Exception e) {
            e.printStackTrace();
        }

	}

	@Override
	public void onExistApp() {
		finish();
	}

    public GetEaseMobUserInfoAsyncTask mUserInfoTask;
	class GetEaseMobUserInfoAsyncTask extends AsyncTask<String,Void,Boolean>{
        
        @Override
        protected Boolean doInBackground(String... params) {
            // Keys pair by position with the execute arguments: the partner names, the member GUID
            // and the token.
            String [] keys={"MD5","memberGuid","token"};
            String [] values={params[0],params[1],params[2]};
            String [] properties={"GUID","NICKNAME","AVATAR","TYPE"};
            // Each result row keeps only these four fields; a null result means the call or the
            // parsing failed.
            mResultInstance=AndroidTools.getSoapResultLists("GetEaseMobUserInfo",keys,values,properties);
            if(mResultInstance==null) return false;
            else{
                // The service signals success with VALUE "0"; any other value counts as failure,
                // and its ERRORMESSAGE may be shown.
                if("0".equals(mResultInstance.VALUE)){
                    return true;
                }else{
                    return false;
                }
            }
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(ChatAllHistoryActivity.this);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            AndroidTools.cancleProgressDialog(ChatAllHistoryActivity.this);
            // A failed call shows the empty state and an error, and the list view is looked up
            // here if initWidgets never ran.
            if(mResultInstance==null){
                if(mListView==null) mListView = (ListView) findViewById(R.id.list);
                mListView.setAdapter(null);
                mNoMessageLayout.setVisibility(View.VISIBLE);
                CroutonUtil.showCrouton(ChatAllHistoryActivity.this,"获取聊天信息失败！", 3);
            }else{    
                if(result){
                    if(Constant.isDebug) CroutonUtil.showCrouton(ChatAllHistoryActivity.this,"获取成功！", 1);
                    // The list is built only after a successful fetch, so click handling always
                    // has the current mResultInstance.
                    initWidgets();
                }else{
                	if(mListView==null) mListView = (ListView) findViewById(R.id.list);
                    mListView.setAdapter(null);
                    mNoMessageLayout.setVisibility(View.VISIBLE);
                    if(!StringUtil.isEmpty(mResultInstance.ERRORMESSAGE)) CroutonUtil.showCrouton(ChatAllHistoryActivity.this,mResultInstance.ERRORMESSAGE, 2);
                }
            }
        }
    }
	
	@Override
	protected void onPause() {
		super.onPause();
        // Only a running task is cancelled; cancel(true) may interrupt it, and because
        // onPostExecute is then not called, the progress dialog is dismissed here.
        if(mUserInfoTask!=null && mUserInfoTask.getStatus()== AsyncTask.Status.RUNNING) {
            mUserInfoTask.cancel(true);
            AndroidTools.cancleProgressDialog(this);
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
