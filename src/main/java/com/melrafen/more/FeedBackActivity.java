/*
 * Shows the feedback conversation as a chat screen. onCreate fixes the conversation target, wires
 * the views and starts GetAllChatingMessageTask. That task fetches a page of messages over SOAP
 * and stores it through MessageDbOption, and setDataToView then reads the page back from the
 * database and puts it in front of the list. Pull-to-refresh raises mCurrentPage and repeats that
 * fetch for older pages. The send button runs SendMessageAsyncTask, which adds the returned
 * message to the end of the same list, and both tasks are cancelled in onDestroy.
 */
package com.melrafen.more;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.message.ChatAdapter;
import com.melrafen.message.MessageDbOption;
import com.melrafen.mine.ClubDetailActivity;
import com.melrafen.mine.MineMemberAccountActivity;
import com.melrafen.mine.friends.MineSNSFriendAccount;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.view.ListViewWithLoad;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * 意见反馈跟踪
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener, PtrHandler {

	private ImageButton mBtnFriend; // 点击进去频道成员详情
	protected String mChatMemberGuid;
	protected String mType; // 是用戶还是会所@String(0-会所 1-用户)
	private ListViewWithLoad mMessageListView;
	private EditText mEtMessage; //message send edit
	private MessageDbOption mDateBase;
	private SendMessageAsyncTask mSendMessageTask;
	private GetAllChatingMessageTask mChatingMessageTask;
	private PtrClassicFrameLayout mPtrFrameLayout;
	/**
	 * Set true by onRefreshBegin; while true, fetches show no progress dialog, and an empty result
	 * rolls mCurrentPage back instead of showing a notice.
	 */
	private boolean mIsLoadMore;
	private final int mPageSize = 30;  //page size
	/**
	 * Page number sent to the server, starting at 1; setDataToView passes mCurrentPage - 1 to the
	 * database, and a successful send resets it to 1.
	 */
	private int mCurrentPage = 1;
	private ChatAdapter mMessageAdapter;
	/**
	 * Messages in display order, with index 0 the oldest; the adapter holds this same list object,
	 * so it is changed in place and then notified.
	 */
	private ArrayList<HashMap<String, String>> mMessageDatas;
	private TextView mTvChatName; // 显示聊天对象的名字
	protected String mRealName; // 私聊时用户真实姓名
	protected String mMemberName; // 用户帐号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_chat);
		changeSkin(findViewById(R.id.title));

		// initBundleData must run first because initWidget sets the title and the friend button
		// from mType and mRealName.
		initBundleData();
		initWidget();
		// Runs after initWidget because the fetch ends in setDataToView, which needs the list
		// view.
		initRequestData();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	protected void initBundleData() {
		// 意见反馈使用固定的会话对象
        mChatMemberGuid = "00000000-0000-0000-0000-000000000000";
        mType = "0";
        mMemberName = "";
        mRealName = "意见反馈";

	}

	private void initWidget() {
		mPtrFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.chat_ptr_frame);
		mMessageListView = (ListViewWithLoad) findViewById(R.id.msg_list);
		mBtnFriend = (ImageButton)findViewById(R.id.btn_friend);
		mEtMessage = (EditText) findViewById(R.id.et_message);
		mTvChatName = (TextView)findViewById(R.id.tv_chat_name);

		mPtrFrameLayout.setPtrHandler(this);
		mBtnFriend.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_about).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);

		// With mType set to "0" by initBundleData, the check below overrides either title, so the
		// header shows mRealName and the friend button is hidden.
		if(Constant.IsTrainer == 1){
			StringBuilder builder = new StringBuilder(mRealName);
			builder.append("(").append(mMemberName).append(")");
			mTvChatName.setText(builder.toString());
		}else{
			mTvChatName.setText(mMemberName);
		}

		if("0".equals(mType)){
			mTvChatName.setText(mRealName);
			mBtnFriend.setVisibility(View.GONE);
		}
	}

	private void initRequestData() {
		mDateBase = new MessageDbOption(this);
		Constant.initServerData(getApplicationContext());
		// Both values are sent with every request, so they are reloaded from shared preferences
		// when the static copies are empty.
		if(AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)){
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP,"");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP,"");
		}

		mChatingMessageTask = new GetAllChatingMessageTask();
		// The argument order must match the indexes read in
		// GetAllChatingMessageTask.doInBackground: page, rows, chat member, member, token.
		mChatingMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(mCurrentPage),
				String.valueOf(mPageSize),mChatMemberGuid,Constant.GUID,Constant.UTOKEN});
	}

	private void onStopLoadData() {
		mPtrFrameLayout.refreshComplete();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_about:
				goToDetail();
				break;
			case R.id.btn_send:
				sendMessage();
				break;
			case R.id.btn_friend: //点击聊天对象头像，进入用户档案
				goToProgress();
				break;
			default:
				break;
		}

	}

	/**
	 * Reads the current page from the local database, passing the SNED_TIME of the oldest shown
	 * message (or the current time when the list is empty) as the time bound. It then places that
	 * page ahead of the existing messages. For example, with 30 messages shown and page 2 loaded,
	 * 30 rows are prepended, and the selection shifts by 30. An empty page undoes the page
	 * increment.
	 */
	private void setDataToView() {
		ArrayList<HashMap<String, String>> tempData = new ArrayList<HashMap<String,String>>();
		String maxTime = getCurrentDate();
		if(mMessageDatas != null && mMessageDatas.size() > 0){
			maxTime = mMessageDatas.get(0).get("SNED_TIME");
		}
		ArrayList<HashMap<String, String>> newData = mDateBase.getMessagesByPage(mChatMemberGuid,Constant.GUID,mCurrentPage - 1 ,mPageSize,maxTime);
		if(newData!=null && !newData.isEmpty()){
			// Reversed before being placed ahead of the existing messages, whose first entry
			// supplies the next time bound.
			Collections.reverse(newData);//data revert
			if(mMessageDatas == null){
				mMessageDatas = new ArrayList<HashMap<String, String>>();
			}else{
				// The old messages are copied aside because the same list object is cleared and
				// refilled, which keeps the adapter's reference valid.
				tempData.addAll(mMessageDatas);
			}
			mMessageDatas.clear();
			mMessageDatas.addAll(newData);
			if(!tempData.isEmpty()){
				mMessageDatas.addAll(tempData);
			}
			if(mMessageAdapter == null){
				mMessageAdapter = new ChatAdapter(this,mMessageDatas,mType);
				mMessageListView.setAdapter(mMessageAdapter);
				// On the first load the list jumps to its end, where the newest messages are.
				mMessageListView.setSelection(mMessageListView.getBottom());
			}else{
				int selection = mMessageListView.getSelectedItemPosition();
				mMessageAdapter.notifyDataSetChanged();
				// Offsets the selection by the number of prepended rows so the view stays on the
				// same message.
				mMessageListView.setSelection(newData.size() + selection);
			}
		}else{
			// No rows for this page: step back so the next pull asks for the same page again.
			mCurrentPage--;
		}

	}

	/**
	 * Formats the current time as yyyy-MM-dd HH:mm:ss text, used as the time bound when no
	 * messages are shown yet.
	 */
	private String getCurrentDate(){
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = formatter.format(currentTime);
		return dateString;
	}

	/**
	 * Picks the detail screen by mType: "0" opens the club view keyed by clubGuId, and any other
	 * value opens the member account view with an ACTIVITY_FROM marker.
	 */
	private void goToDetail() {
		Intent intent = null;
		if("0".equals(mType)){//club
			intent = new Intent(this, ClubDetailActivity.class);
			intent.putExtra("clubGuId",mChatMemberGuid);
		}else{//member
			intent = new Intent(this, MineMemberAccountActivity.class);
			intent.putExtra("memberGuid", mChatMemberGuid);
			intent.putExtra(Constant.ACTIVITY_FROM,"ChatingActivity");
		}
		startActivity(intent);
	}

	private void goToProgress() {
		Intent intent = new Intent(this,MineSNSFriendAccount.class);
		intent.putExtra("MEMBER_GUID",mChatMemberGuid);
		startActivity(intent);

	}

	private void sendMessage(){
		String content = mEtMessage.getText().toString();
		if(!AndroidTools.checkIfNULL(content)){
			mSendMessageTask = new SendMessageAsyncTask();
			// The order must match doInBackground: content, chat member, member, token.
			mSendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{content,mChatMemberGuid,Constant.GUID, Constant.UTOKEN});
		}else{
			// When AndroidTools.checkIfNULL rejects the text, a notice is shown and nothing is
			// sent.
			CroutonUtil.showCrouton(this, "输入不要为空!", 2);
		}
	}

	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
		// Allows a pull only when the list cannot scroll further up.
		return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		// The flag is set before the page increment so that onPreExecute skips the progress
		// dialog.
		mIsLoadMore = true;
		mCurrentPage++;
		mChatingMessageTask = new GetAllChatingMessageTask();
		mChatingMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(mCurrentPage),
				String.valueOf(mPageSize),mChatMemberGuid, Constant.GUID,Constant.UTOKEN});
	}

	/**
	 * Calls a SOAP method and turns each child of the MESSAGES property of the first result
	 * property into a map from each listkeys entry to its string value. It returns null when the
	 * first property is null. It returns an empty list when the call returns null or MESSAGES is
	 * null or blank. An exception is only printed, so the rows built before it are returned.
	 */
	private ArrayList<HashMap<String,String>> getCommentsList(String methodName,String[] parameters,String[] values,String[] listkeys){
		ArrayList<HashMap<String, String>> listResult = new ArrayList<HashMap<String, String>>();
		SoapObject soapChild = ServerRequestApi.doSoapRequest(methodName, parameters, values);
		if(soapChild != null){
			try {
				if(soapChild.getProperty(0) == null){
					listResult = null;
				}else{
					SoapObject soapAllData = (SoapObject)soapChild.getProperty(0);
					SoapObject messages = (SoapObject) soapAllData.getProperty("MESSAGES");
					if(messages != null && !AndroidTools.checkIfNULL(messages.toString())){
						for(int i = 0 ; i < messages.getPropertyCount() ; i ++){
							SoapObject message = (SoapObject) messages.getProperty(i);
							HashMap<String, String> data = new HashMap<String, String>();
							for(int j = 0; j < listkeys.length ; j++){
								// Every key must exist in each message; otherwise the exception
								// ends the loop early.
								data.put(listkeys[j], message.getProperty(listkeys[j]).toString());//list data
							}
							listResult.add(data);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return listResult;
	}

	/**
	 * Builds one map per parentList entry from the first result property. The first entry maps its
	 * own key to the string of child 0. Each later entry reads the child named by its key and
	 * copies the listkeys values from it. For SendMessage this gives {"VALUE": {"VALUE": code},
	 * "MESSAGE": {GUID, CONTENT, ...}}. The map stays empty if the call returns null or the first
	 * property is null.
	 */
	private HashMap<String,HashMap<String, String>> getCommentResult(String methodName,String[] parameters,String[] values,
																	 String[] parentList,String[] listkeys){
		HashMap<String, HashMap<String, String>> listResult = new HashMap<String, HashMap<String, String>>();
		SoapObject soapChild = ServerRequestApi.doSoapRequest(methodName, parameters, values);
		if(soapChild != null){
			try {
				if(soapChild.getProperty(0) != null && !"NULL".equals(soapChild.getProperty(0)) && soapChild.getProperty(0) != null){
					SoapObject soapChilds = (SoapObject)soapChild.getProperty(0);
					for(int i = 0 ; i < parentList.length ; i ++){
						HashMap<String, String> list = new HashMap<String, String>();
						String parentkey = parentList[i];
						if(i == 0){
							list.put(parentkey, soapChilds.getProperty(i).toString());
						}else{
							for(int j = 0 ; j < listkeys.length ; j++){
								String childrenkey = listkeys[j];
								list.put(childrenkey, ((SoapObject)soapChilds.getProperty(parentkey)).getProperty(childrenkey).toString());
							}
						}
						listResult.put(parentkey, list);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return listResult;
	}

	private class GetAllChatingMessageTask extends AsyncTask<String, Void, Boolean>{
		/**
		 * Rows from the last fetch, written by doInBackground before the database insert.
		 */
		private ArrayList<HashMap<String, String>> mNewData;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The blocking dialog appears only on loads that are not pull-to-refresh.
			if(!mIsLoadMore){
				AndroidTools.showProgressDialog(FeedBackActivity.this);
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {
			String[] parameters = new String[] {"pageNum","rowNum","chatMemberGuid","memberGuid", "token"};
			String[] values = new String[] {args[0],args[1],args[2] ,args[3],args[4]};
			// These keys must match the server's property names and must be unique, because each
			// becomes a map key.
			String[] listkeys = new String[] {"GUID","CONTENT","SNED_TIME","READ_STATE","IS_SENDER_SELF","AVATAR", "AVATAR_VERSION"};//key 不能重复

			mNewData = getCommentsList("GetAllMessagesByTimeStampNew", parameters, values, listkeys);
			if(mNewData==null || mNewData.isEmpty()){
				return false;
			}else{
				// A cancelled task skips the database write, so setDataToView is not asked to show
				// its rows.
				if(isCancelled()){
					return false;
				}else{
					//save to database
					mDateBase.insertMessageLists(mNewData,mChatMemberGuid,Constant.GUID);
				}
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// refreshComplete runs on both success and failure, so the pull header always closes.
			onStopLoadData();
			if(result){
				setDataToView();
			}else{
				if(!mIsLoadMore){
					CroutonUtil.showCrouton(FeedBackActivity.this, "暂无最新消息!", 1);
				}else{
					// Undo the increment from onRefreshBegin so that the same page is requested
					// again.
					mCurrentPage--;
				}
			}
			if(!mIsLoadMore){
				AndroidTools.cancleProgressDialog(FeedBackActivity.this);
			}
		}

	}

	private class SendMessageAsyncTask extends AsyncTask<String, Void,Boolean>{

		/**
		 * Parsed reply from getCommentResult, read again in onPostExecute for the new message.
		 */
		private HashMap<String, HashMap<String, String>> data;
		private String strSendMessage;
		private boolean isTokenInvalid;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(FeedBackActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			String[] parameters = new String[] {"content","chatMemberGuid","memberGuid", "token"};
			String[] values = new String[] {args[0],args[1],args[2],args[3]};
			String[] parentList = new String[] {"VALUE", "MESSAGE"};//返回2个对象
			String[] listkeys = new String[] {"GUID","CONTENT","SNED_TIME","READ_STATE","IS_SENDER_SELF","AVATAR", "AVATAR_VERSION"};//key 不能重复
			data = getCommentResult("SendMessage",parameters,values,parentList,listkeys);//message data
			if(data==null || data.size()==0){
				// An empty reply is checked against the token, and onPostExecute passes the flag
				// to AndroidTools.tokenInvaidToOtherAct.
				isTokenInvalid = AndroidTools.checkIsTokenValid("SendMessage", parameters, values, 1);
				return false;
			}else{
				// The VALUE map stores its code under its own key; only "0" counts as sent.
				strSendMessage = data.get(parentList[0]).get(parentList[0]);
				if("0".equals(strSendMessage)){
					return true;
				}
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if(success){
				mEtMessage.setText("");
				// Paging restarts, so the next pull requests page 2 again.
				mCurrentPage = 1;
				HashMap<String, String> newMessage = data.get("MESSAGE");//get last message
				if(mMessageDatas == null){
					mMessageDatas = new ArrayList<HashMap<String, String>>();
				}
				// The new message is appended at the end, where the newest messages are shown.
				mMessageDatas.add(newMessage);//add message
				if(mMessageAdapter != null){
					mMessageAdapter.notifyDataSetChanged();
					mMessageListView.setSelection(mMessageListView.getBottom());
				}else{
					mMessageAdapter = new ChatAdapter(FeedBackActivity.this,mMessageDatas,mType);
					mMessageListView.setAdapter(mMessageAdapter);
				}
			}else{
				// The codes "1" and "2" show the same notice; any other code shows none.
				if("1".equals(strSendMessage)){//0-成功，1-失败
					CroutonUtil.showCrouton(FeedBackActivity.this, "发送失败!", 3);
				}else if("2".equals(strSendMessage)){
					CroutonUtil.showCrouton(FeedBackActivity.this, "发送失败!", 3);
				}
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,FeedBackActivity.this);
			}
			AndroidTools.cancleProgressDialog(FeedBackActivity.this);
		}
	}

	private void cancelTasks(){
		// An entry is null when that task has never been started.
		AsyncTask<String, Void, Boolean>[] array = new AsyncTask[]{mChatingMessageTask,mSendMessageTask};
		CommonUtil.cancelTask(array);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any running fetch or send when the screen is destroyed.
		cancelTasks();
	}

}
