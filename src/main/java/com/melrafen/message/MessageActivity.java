/*
 * Shows the signed-in member's chat list. Each resume and each pull-to-refresh resets paging and
 * starts GetAllMessageSenderAsyncTask at page 0, and reaching the end of the list asks for the
 * next page. The background task calls getSoapResultMessage, which returns one map per sender and
 * appends last-message maps to dataLists under "LAST_MESSAGE". onPostExecute adds the senders to
 * datas and rebuilds MessageAdapter with both lists, which it reads by the same position. Tapping
 * a row starts SetAllMessageReadAysncTask for that sender and opens ChatingActivity with the
 * sender's fields as extras; the stored tasks are cancelled in onDestroy.
 */
package com.melrafen.message;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MainActivity;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.view.ListViewWithLoad;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class MessageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PtrHandler, ListViewWithLoad.OnLoadMoreListener{
	
	private Intent mIntent;
	private ListViewWithLoad mMessageListView;
	private MessageAdapter mAdapter;
	private RelativeLayout mNomMssageLayout;
	private PtrClassicFrameLayout mPtrFrameLayout;
	/**
	 * Zero-based page number sent as pageNum; onLoad increments it, onResume and onRefreshBegin
	 * reset it to 0.
	 */
	private int mCountPageNum = 0;
	/**
	 * Rows requested per page, sent as rowNum.
	 */
	private final int mPageSize = 30;
	/**
	 * Senders shown in the list, in load order; the adapter reads this same list, so appending and
	 * then refreshing or rebuilding the adapter updates the view.
	 */
	private ArrayList<HashMap<String, String>> datas= new ArrayList<HashMap<String, String>>();
	/**
	 * Result of the latest background fetch, written in doInBackground and appended to datas in
	 * onPostExecute.
	 */
	private ArrayList<HashMap<String, String>> mTempDatas= new ArrayList<HashMap<String, String>>();
	/**
	 * Second-level data keyed by property name; "LAST_MESSAGE" holds one map per sender across all
	 * loaded pages, in the same order as datas.
	 */
	private HashMap<String, ArrayList<HashMap<String, String>>> dataLists = new HashMap<String, ArrayList<HashMap<String, String>>>();
	private GetAllMessageSenderAsyncTask mAllMessageTask;
	private SetAllMessageReadAysncTask mAllMessageReadTask;
	public static final String EXTRA_CHAT_GUID = "chat_member_guid";
	public static final String EXTRA_CHAT_TYPE = "type";
	public static final String EXTRA_CHAT_NAME = "name";
	public static final String EXTRA_CHAT_REAL_NAME = "real_name";
	/**
	 * Set by SetAllMessageReadAysncTask when the mark-read call returns nothing, and passed on in
	 * its onPostExecute.
	 */
	private boolean isTokenInvalid = false;
	/**
	 * True until the first fetch after onResume completes; it gates both the progress dialog and
	 * the empty-state layout.
	 */
	private boolean isFirst = true;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_message);
        changeSkin(findViewById(R.id.title));
        findViews();
    }
    
    private void findViews() {
    	mPtrFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.message_ptr_frame);
		mMessageListView = (ListViewWithLoad) findViewById(R.id.messageList);
		mNomMssageLayout = (RelativeLayout) findViewById(R.id.no_message_layout);
		findViewById(R.id.btn_back).setOnClickListener(this);
		mPtrFrameLayout.setPtrHandler(this);
		mMessageListView.setOnLoadMoreListener(this);
    }
    
    /**
     * With type 0 this builds a new adapter over datas and the LAST_MESSAGE list and attaches it;
     * any other type only refreshes the existing adapter, and does nothing if none has been built
     * yet.
     */
    private void showClassDetails(int type) {

    	ArrayList<HashMap<String, String>> mTempMdatas = null;
    	if(dataLists != null && dataLists.size() > 0){
    		mTempMdatas = dataLists.get("LAST_MESSAGE");
    	}
    	if(type == 0) {
    		mAdapter = new MessageAdapter(MessageActivity.this,datas,mTempMdatas);
    	} else {
    		if(mAdapter == null)  return;
    		mAdapter.notifyDataSetChanged();
    		return;
    	}
    	mMessageListView.setDividerHeight(1);
		mMessageListView.setAdapter(mAdapter);
		mMessageListView.setOnItemClickListener(this);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
		
		Constant.initServerData(getApplicationContext());
		Constant.activityName = "";
		
		// Identity is reloaded from shared preferences when either value is missing, since both
		// are sent with every request.
		if(AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)){
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
		
		isFirst = true;
		// A fresh list replaces the old one so the adapter still holding it is not changed under
		// the view; showClassDetails(0) binds the new list once page 0 arrives.
		if(datas != null && !datas.isEmpty()) {
			datas = new ArrayList<HashMap<String, String>>();
		}
		// Paging and the last-message lists are reset so the page-0 fetch rebuilds the whole list.
		dataLists.clear();
		mCountPageNum = 0;
		mAllMessageTask = new GetAllMessageSenderAsyncTask();
	    mAllMessageTask.execute(String.valueOf(mCountPageNum), String.valueOf(mPageSize), Constant.GUID, Constant.UTOKEN);
	}
    
    @Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores positions beyond the loaded data.
		if(datas.size() > position) {
			
			// Mark-read runs in the background and is not awaited; the chat screen opens at once.
			mAllMessageReadTask = new SetAllMessageReadAysncTask();
		    mAllMessageReadTask.execute(datas.get(position).get("GUID"), Constant.GUID, Constant.UTOKEN);
			
			mIntent = new Intent(MessageActivity.this, ChatingActivity.class);
			mIntent.putExtra(EXTRA_CHAT_GUID, datas.get(position).get("GUID"));
			mIntent.putExtra(EXTRA_CHAT_TYPE, datas.get(position).get("TYPE"));
			mIntent.putExtra(EXTRA_CHAT_NAME, datas.get(position).get("NAME"));
			mIntent.putExtra(EXTRA_CHAT_REAL_NAME, datas.get(position).get("REAL_NAME"));
			startActivity(mIntent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// When MainActivity.mInstace is null, MainActivity is started before this screen
			// finishes.
			if(MainActivity.mInstace != null){
				finish();
			} else {
				mIntent = new Intent(this, MainActivity.class);
				startActivity(mIntent);
				finish();
			}
			break;

		default:
			break;
		}
	}
	
    //下拉刷新和加载更多监听
  	private void onStopLoad() {
		// Ends both the load-more footer and the pull-to-refresh header, whichever one started the
		// fetch.
		mMessageListView.completeLoad();
		mPtrFrameLayout.refreshComplete();
	}

	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
		return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		// Loaded senders and last messages are cleared and the adapter is refreshed, so the list
		// shows empty while page 0 loads again.
		if(datas != null || !datas.isEmpty()) {
			datas.clear();
		}
		dataLists.clear();
		showClassDetails(1);
		mCountPageNum = 0;
		new GetAllMessageSenderAsyncTask().execute(String.valueOf(mCountPageNum), String.valueOf(mPageSize), Constant.GUID, Constant.UTOKEN);
	}

	@Override
	public void onLoad() {
		// Asks for the next page; onPostExecute rolls the counter back if that page comes back
		// empty.
		mCountPageNum++;
		new GetAllMessageSenderAsyncTask().execute(String.valueOf(mCountPageNum), String.valueOf(mPageSize), Constant.GUID, Constant.UTOKEN);
	}

	//获取聊天列表信息
	private class GetAllMessageSenderAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(isFirst){
				AndroidTools.showProgressDialog(MessageActivity.this);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] values = null;
			String[] properties1 = null;
			String[] properties2 = null;
			String[] secProperties = null;
			
			// SOAP method name; the four values are sent in this order: page number, page size,
			// member GUID, token.
			String TABLE_NAME_NOTICE = "GetAllMessageSenderNew";
			String[] mInsParams = new String[] { "pageNum", "rowNum", "memberGuid", "token" };
			values = new String[] { params[0], params[1], params[2], params[3] };
			// Field names read from each sender, in the order the response lists them.
			properties1 = new String[] { "GUID", "NAME", "TYPE", "AVATAR", "AVATAR_VERSION", "UNREAD_MESSAGE_NUM", "REAL_NAME", "IS_TRAINER" };
			properties2 = new String[] { "LAST_MESSAGE" };
			secProperties = new String[] { "CONTENT", "SEND_TIME", "IS_READ" };
			
			mTempDatas = getSoapResultMessage(TABLE_NAME_NOTICE, mInsParams, values, properties1, properties2, secProperties, dataLists);
			// True only when at least one sender came back; an empty or failed page counts as
			// false.
			return mTempDatas != null && mTempDatas.size() > 0 ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// 关闭进度框
			AndroidTools.cancleProgressDialog(MessageActivity.this);
			onStopLoad();
			// An empty page does not advance paging. For example, with mCountPageNum 2 and no rows
			// it drops to 1, so the next onLoad asks for page 2 again.
			if (!result && mCountPageNum > 0) {
				mCountPageNum--;
			}
			if (result) {
				datas.addAll(mTempDatas);
				if(mPtrFrameLayout.getVisibility() == View.GONE){
					mNomMssageLayout.setVisibility(View.GONE);
					mPtrFrameLayout.setVisibility(View.VISIBLE);
				}
				// Saves the first visible row and its pixel offset so the list can be scrolled
				// back to the same place after the adapter is rebuilt.
				int position = mMessageListView.getFirstVisiblePosition();
				View first = mMessageListView.getChildAt(0);
				int top = first == null ? 0 : first.getTop();
				showClassDetails(0);
				mMessageListView.setSelectionFromTop(position, top);
			} else if(isFirst){
				mNomMssageLayout.setVisibility(View.VISIBLE);
				mPtrFrameLayout.setVisibility(View.GONE);
			}
			isFirst = false;
		}
	}
	
	//标记读取操作
    private class SetAllMessageReadAysncTask extends AsyncTask<String, Void, Boolean> {
	    @Override
	      protected Boolean doInBackground(String... params) {			
				// Sent as chatMemberGuid, memberGuid and token.
				String[] values = new String[] { params[0], params[1], params[2] };
				String[] properties = new String[] { "VALUE" };
				HashMap<String, String> anResult = AndroidTools.getSoapResult("SetAllMessageRead", new String[] {"chatMemberGuid", "memberGuid", "token" }, values, properties, 1);
				
				if(anResult != null && anResult.size() > 0) {
					// A VALUE of "0" counts as success; any other value fails without a token
					// check.
					return "0".equals(anResult.get("VALUE"))  ?  true : false;
				} else {
					// When there is no result, a second call checks the token and keeps the
					// outcome for onPostExecute.
					isTokenInvalid = AndroidTools.checkIsTokenValid("SetAllMessageRead", new String[] { "chatMemberGuid", "memberGuid", "token" }, values, 1);
				}
			return false;
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				Log.v(Constant.DEBUG, "all msg is marked readed.");
			} else {
				Log.v(Constant.DEBUG, "fail to mark the msgs.");
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid,MessageActivity.this);
			}
		}
	}
	
	//获取请求得到的消息内容
    private static ArrayList<HashMap<String, String>> getSoapResultMessage(String method, String[] keys, String[] values,
			String[] properties1, String[] properties2, String[] properties3, HashMap<String, ArrayList<HashMap<String, String>>> dataLists) {
		
		// Returns one map per sender and, as a side effect, appends to dataLists; on a null
		// response or a parse exception it returns the rows built so far, which may be none.
		ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
		
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);

		if (detail != null) {
			try {
				
                //获取从服务器端返回的数据
				HashMap<String, String> data;
				// The sender array is the third property of the first property of the response.
				SoapObject rootSoapObject = (SoapObject) detail.getProperty(0);
				SoapObject rootSoapObject1 = (SoapObject)rootSoapObject .getProperty(2);
				
				for (int i = 0; i < rootSoapObject1.getPropertyCount(); i++) {
					SoapObject sopSoapObject = (SoapObject) rootSoapObject1.getProperty(i);
					data = new HashMap<String, String>();
					// Each sender lists its fields first, then the nested objects named in
					// properties2, so the field count is the total minus properties2.length. For
					// example, 9 properties and one nested object give j from 0 to 7, which covers
					// the eight names in properties1, each read by name.
					for (int j = 0; j < (sopSoapObject.getPropertyCount() - properties2.length); j++) {
						final String property = properties1[j];
						data.put(property, sopSoapObject.getProperty(property).toString());
					}
					datas.add(data);
				}

				//获取从服务器端返回的二级数据
				for (int j = 0; j < properties2.length; j++) {
					ArrayList<HashMap<String, String>> tempData = new ArrayList<HashMap<String, String>>();
					// Existing entries are kept first, so last messages from earlier pages stay at
					// the same positions as their senders in datas.
					ArrayList<HashMap<String, String>> tempData1 = dataLists == null ? null : dataLists.get(properties2[j]);
					if(tempData1 != null) {
						tempData.addAll(tempData1);
					}
					for (int i = 0; i < rootSoapObject1.getPropertyCount(); i++) {
						SoapObject sopSoapObjectDetail2 = (SoapObject) rootSoapObject1.getProperty(i);
						SoapObject sopSoapObjectDetail3 = (SoapObject) sopSoapObjectDetail2.getProperty(properties2[j]);
						HashMap<String, String> map = new HashMap<String, String>();
						for (int z = 0; z < properties3.length; z++) {
							map.put(properties3[z], sopSoapObjectDetail3.getProperty(properties3[z]).toString());
						}
						tempData.add(map);
					}
					// Replaces the stored list with the earlier entries plus this page's entries.
					dataLists.put(properties2[j], tempData);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return datas;
	}
    
  //取消异步任务
  	private void cancelTasks(){
  		// Collects the two stored tasks for CommonUtil.cancelTask; either one may be null if it
  		// was never started.
  		AsyncTask<String, Void, Boolean>[] task = new AsyncTask[2];
  		task[0] = mAllMessageReadTask;
  		task[1] = mAllMessageTask;
  		CommonUtil.cancelTask(task);
  	}
  	
  	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	cancelTasks();
    }
		
}
