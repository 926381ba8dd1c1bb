package com.melrafen.message;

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
 * 与会所或教练的对话（同意见反馈一样经服务器收发消息）
 */
public class ChatingActivity extends BaseActivity implements View.OnClickListener, PtrHandler {

	private String mChatMemberGuid;
	private String mType; // 0-会所 1-用户
	private String mMemberName;
	private String mRealName;
	private ListViewWithLoad mMessageListView;
	private EditText mEtMessage;
	private PtrClassicFrameLayout mPtrFrameLayout;
	private MessageDbOption mDateBase;
	private ChatAdapter mMessageAdapter;
	private ArrayList<HashMap<String, String>> mMessageDatas;
	private GetAllChatingMessageTask mChatingMessageTask;
	private SendMessageAsyncTask mSendMessageTask;
	private boolean mIsLoadMore;
	private final int mPageSize = 30;
	/**
	 * One-based page for the server; the database query gets mCurrentPage - 1.
	 */
	private int mCurrentPage = 1;
	private static final String[] MESSAGE_KEYS = new String[] {"GUID","CONTENT","SNED_TIME","READ_STATE","IS_SENDER_SELF","AVATAR", "AVATAR_VERSION"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_chat);
		changeSkin(findViewById(R.id.title));

		mChatMemberGuid = getIntent().getStringExtra(MessageActivity.EXTRA_CHAT_GUID);
		mType = getIntent().getStringExtra(MessageActivity.EXTRA_CHAT_TYPE);
		mMemberName = getIntent().getStringExtra(MessageActivity.EXTRA_CHAT_NAME);
		mRealName = getIntent().getStringExtra(MessageActivity.EXTRA_CHAT_REAL_NAME);

		initWidget();
		initRequestData();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	private void initWidget() {
		mPtrFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.chat_ptr_frame);
		mMessageListView = (ListViewWithLoad) findViewById(R.id.msg_list);
		ImageButton btnFriend = (ImageButton) findViewById(R.id.btn_friend);
		mEtMessage = (EditText) findViewById(R.id.et_message);
		TextView tvChatName = (TextView) findViewById(R.id.tv_chat_name);

		mPtrFrameLayout.setPtrHandler(this);
		btnFriend.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_about).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);

		if ("0".equals(mType)) {
			// A club has no SNS profile.
			tvChatName.setText(mRealName);
			btnFriend.setVisibility(View.GONE);
		} else if (Constant.IsTrainer == 1) {
			tvChatName.setText(mRealName + "(" + mMemberName + ")");
		} else {
			tvChatName.setText(mMemberName);
		}
	}

	private void initRequestData() {
		mDateBase = new MessageDbOption(this);
		Constant.initServerData(getApplicationContext());
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
		loadPage();
	}

	private void loadPage() {
		mChatingMessageTask = new GetAllChatingMessageTask();
		mChatingMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(mCurrentPage),
				String.valueOf(mPageSize), mChatMemberGuid, Constant.GUID, Constant.UTOKEN);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_about:
			if ("0".equals(mType)) {
				intent = new Intent(this, ClubDetailActivity.class);
				intent.putExtra("clubGuId", mChatMemberGuid);
			} else {
				intent = new Intent(this, MineMemberAccountActivity.class);
				intent.putExtra("memberGuid", mChatMemberGuid);
				intent.putExtra(Constant.ACTIVITY_FROM, "ChatingActivity");
			}
			startActivity(intent);
			break;
		case R.id.btn_send:
			String content = mEtMessage.getText().toString();
			if (!AndroidTools.checkIfNULL(content)) {
				mSendMessageTask = new SendMessageAsyncTask();
				mSendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, content, mChatMemberGuid, Constant.GUID, Constant.UTOKEN);
			} else {
				CroutonUtil.showCrouton(this, "输入不要为空!", 2);
			}
			break;
		case R.id.btn_friend:
			intent = new Intent(this, MineSNSFriendAccount.class);
			intent.putExtra("MEMBER_GUID", mChatMemberGuid);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Puts the page just stored in the database ahead of the rows already shown.
	 */
	private void setDataToView() {
		String maxTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		if (mMessageDatas != null && mMessageDatas.size() > 0) {
			maxTime = mMessageDatas.get(0).get("SNED_TIME");
		}
		ArrayList<HashMap<String, String>> newData = mDateBase.getMessagesByPage(mChatMemberGuid, Constant.GUID, mCurrentPage - 1, mPageSize, maxTime);
		if (newData != null && !newData.isEmpty()) {
			Collections.reverse(newData);
			if (mMessageDatas == null) {
				mMessageDatas = new ArrayList<HashMap<String, String>>();
			}
			mMessageDatas.addAll(0, newData);
			if (mMessageAdapter == null) {
				mMessageAdapter = new ChatAdapter(this, mMessageDatas, mType);
				mMessageListView.setAdapter(mMessageAdapter);
				mMessageListView.setSelection(mMessageDatas.size() - 1);
			} else {
				mMessageAdapter.notifyDataSetChanged();
				mMessageListView.setSelection(newData.size());
			}
		} else {
			mCurrentPage--;
		}
	}

	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
		return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
	}

	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		// A pull-down asks for the next older page.
		mIsLoadMore = true;
		mCurrentPage++;
		loadPage();
	}

	/**
	 * Rows of RETURN/MESSAGES; empty when there are none or the call failed.
	 */
	private ArrayList<HashMap<String, String>> getMessageList(String[] parameters, String[] values) {
		ArrayList<HashMap<String, String>> listResult = new ArrayList<HashMap<String, String>>();
		SoapObject soapChild = ServerRequestApi.doSoapRequest("GetAllMessagesByTimeStampNew", parameters, values);
		if (soapChild != null) {
			try {
				SoapObject soapAllData = (SoapObject) soapChild.getProperty(0);
				SoapObject messages = (SoapObject) soapAllData.getProperty("MESSAGES");
				if (messages != null && !AndroidTools.checkIfNULL(messages.toString())) {
					for (int i = 0; i < messages.getPropertyCount(); i++) {
						SoapObject message = (SoapObject) messages.getProperty(i);
						HashMap<String, String> data = new HashMap<String, String>();
						for (String key : MESSAGE_KEYS) {
							data.put(key, message.getProperty(key).toString());
						}
						listResult.add(data);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return listResult;
	}

	private class GetAllChatingMessageTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			if (!mIsLoadMore) {
				AndroidTools.showProgressDialog(ChatingActivity.this);
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {
			String[] parameters = new String[] {"pageNum","rowNum","chatMemberGuid","memberGuid", "token"};
			String[] values = new String[] {args[0], args[1], args[2], args[3], args[4]};
			ArrayList<HashMap<String, String>> newData = getMessageList(parameters, values);
			if (newData.isEmpty() || isCancelled()) {
				return false;
			}
			mDateBase.insertMessageLists(newData, mChatMemberGuid, Constant.GUID);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mPtrFrameLayout.refreshComplete();
			if (result) {
				setDataToView();
			} else if (mIsLoadMore) {
				mCurrentPage--;
			} else {
				CroutonUtil.showCrouton(ChatingActivity.this, "暂无最新消息!", 1);
			}
			if (!mIsLoadMore) {
				AndroidTools.cancleProgressDialog(ChatingActivity.this);
			}
		}
	}

	private class SendMessageAsyncTask extends AsyncTask<String, Void, Boolean> {
		private HashMap<String, String> mNewMessage;
		private String mValue;
		private boolean isTokenInvalid;

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(ChatingActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			String[] parameters = new String[] {"content","chatMemberGuid","memberGuid", "token"};
			String[] values = new String[] {args[0], args[1], args[2], args[3]};
			SoapObject soapChild = ServerRequestApi.doSoapRequest("SendMessage", parameters, values);
			try {
				// RETURN holds VALUE, then the stored MESSAGE.
				SoapObject root = (SoapObject) soapChild.getProperty(0);
				mValue = root.getProperty(0).toString();
				if ("0".equals(mValue)) {
					SoapObject message = (SoapObject) root.getProperty("MESSAGE");
					mNewMessage = new HashMap<String, String>();
					for (String key : MESSAGE_KEYS) {
						mNewMessage.put(key, message.getProperty(key).toString());
					}
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mValue == null) {
				isTokenInvalid = AndroidTools.checkIsTokenValid("SendMessage", parameters, values, 1);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			AndroidTools.cancleProgressDialog(ChatingActivity.this);
			if (success) {
				mEtMessage.setText("");
				mCurrentPage = 1;
				if (mMessageDatas == null) {
					mMessageDatas = new ArrayList<HashMap<String, String>>();
				}
				mMessageDatas.add(mNewMessage);
				if (mMessageAdapter == null) {
					mMessageAdapter = new ChatAdapter(ChatingActivity.this, mMessageDatas, mType);
					mMessageListView.setAdapter(mMessageAdapter);
				} else {
					mMessageAdapter.notifyDataSetChanged();
				}
				mMessageListView.setSelection(mMessageDatas.size() - 1);
			} else {
				CroutonUtil.showCrouton(ChatingActivity.this, "发送失败!", 3);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, ChatingActivity.this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CommonUtil.cancelTask(new AsyncTask[] {mChatingMessageTask, mSendMessageTask});
	}
}
