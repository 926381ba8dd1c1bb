/*
 * Shows and manages the comments on one photo, named by the "photoGuid" extra, through SOAP calls
 * made in AsyncTasks. The list reloads on every onResume, and again after a comment is sent or
 * deleted successfully. Deleting starts with a long press and a confirm dialog. The tasks share
 * activity fields: background work writes mStrReturn and mIsTokenInvalid, and onPostExecute reads
 * them to pick an error message and to call tokenInvaidToOtherAct. The list task also replaces
 * mCommentDatas, which the adapter reads directly.
 */
package com.melrafen.mine.friends;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.base.AnimateFirstDisplayListener;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class MinePhotoMessageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener{
	private ListView mMsgList;
	private TextView mTvChatName;
	private EditText mEtMessage;
	
	private PhotoMessageAdapter mAdapter;
	/**
	 * Each row is keyed by SOAP property name. This stays null until the first list load finishes;
	 * after that it is never null, because a failed load stores an empty list.
	 */
	private ArrayList<HashMap<String, String>> mCommentDatas;
	private String mPhotoGuid;
	//record whether token valid/invalid
	private boolean mIsTokenInvalid = false;
	/**
	 * This holds the last "VALUE" code from a send or delete: "0" is success, "1" and "2" pick
	 * specific messages, and null means no reply data came back.
	 */
	private String mStrReturn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message_photo);
		
		changeSkin(findViewById(R.id.title));	
		
		mPhotoGuid = getIntent().getStringExtra("photoGuid");
		
		initWidget();
		
		// The keyboard stays hidden on entry, and the window resizes when it opens so the input
		// row stays in view.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN 
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	private void initWidget(){
		mMsgList = (ListView) findViewById(R.id.msg_list);
		mEtMessage = (EditText) findViewById(R.id.et_message);
		mTvChatName = (TextView) findViewById(R.id.tv_chat_name);
		mTvChatName.setText("评论");
		findViewById(R.id.btn_about).setVisibility(View.GONE);
		
		findViewById(R.id.btn_send).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_about).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		Constant.initServerData(getApplicationContext());
		// reset GUID & Token if it's null
		if(AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
		
		// This runs on every resume, so coming back from a commenter's profile refreshes the list
		// too.
		new GetSnsCommentListAsyncTask().execute(mPhotoGuid, Constant.GUID, Constant.UTOKEN);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * This is only called after a successful load, so the list is non-empty. A new adapter is
	 * built that reads mCommentDatas live instead of holding a copy.
	 */
	private void showDataDetails() {
		if(mCommentDatas != null && mCommentDatas.size()>0) {
			mAdapter = new PhotoMessageAdapter();
			mMsgList.setAdapter(mAdapter);
			mMsgList.setOnItemClickListener(this);
			mMsgList.setOnItemLongClickListener(this);
			
		}else {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Row count and contents come straight from the outer mCommentDatas, so replacing that field
	 * and calling notifyDataSetChanged refreshes the rows.
	 */
	public class PhotoMessageAdapter extends BaseAdapter {
		
		class ViewHolder{
			ImageView img_header;
			TextView tv_content;
			TextView tv_date;
			TextView tv_reply;
		}
		
		DisplayImageOptions options;
		ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		ImageLoader imageLoader;
		
		public PhotoMessageAdapter(){
			imageLoader = ImageLoader.getInstance();
		}
		
		@Override
		public int getCount() {
			return mCommentDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mCommentDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			HashMap<String, String> data = mCommentDatas.get(position);
			if(data != null){
				// A new row view is inflated on every call, and the holder only groups that row's
				// child views locally.
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MinePhotoMessageActivity.this).inflate(
						R.layout.photo_message_template, null);
				holder.img_header = (ImageView) convertView.findViewById(R.id.img_header);
				holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				holder.tv_reply = (TextView) convertView.findViewById(R.id.tv_reply);
			}
			//头像地址
			String avatar = data.get("AVATAR");
			// A non-empty AVATAR is a path appended to Constant.IMAGEURL. Otherwise an empty URI
			// is passed to the loader for this view.
			if(!AndroidTools.isEmpty(avatar)){
				String imageUrl = Constant.IMAGEURL + avatar;
				imageLoader.displayImage(imageUrl, holder.img_header, options, animateFirstListener);
			}else{
				imageLoader.displayImage("", holder.img_header, options, animateFirstListener);
			}
			
			// 心路内容
			String content = data.get("CONTENT");
			if(AndroidTools.checkIfNULL(content)){
			}
			// tv_content shows the commenter's name, tv_date the raw COMMENT_TIME string, and
			// tv_reply the comment text.
			holder.tv_content.setText(data.get("MEMBER_NAME"));
			holder.tv_date.setText(data.get("COMMENT_TIME"));
			holder.tv_reply.setText(data.get("COMMENT"));
			
			return convertView;
		}
		
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_send:
			String content = mEtMessage.getText().toString();
			// Only non-empty text is sent. Nothing here picks a reply target, so replyCommentGuid
			// is always the literal "NULL".
			if(!TextUtils.isEmpty(content)){
				//photoGuid, comment, replyCommentGuid, memberGuid, token
				new SnsCommentAsyncTask().execute(mPhotoGuid, content, "NULL", Constant.GUID, Constant.UTOKEN);
			} else {
				CroutonUtil.showCrouton(this, "输入不要为空!", 2);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * 获取数据集 LISTS
	 * @param methodName : SOAP方法名
	 * @param keys : 参数NAME集合
	 * @param values : 参数VALUE集合
	 * @param properties : 返回属性名集合
	 * @param layer : 返回数据所包含层数
	 * @return
	 */
	public static ArrayList<HashMap<String, String>> getSoapResultLists(String methodName, String[] keys, String[] values, 
			String[] properties, int layer) {
		// The parser expects detail → property 0 → property 0 to hold one child per row, and it
		// copies each named property of a row as a string. A null response gives an empty list. An
		// exception stops parsing and returns only the rows built so far. For example, 3 rows and
		// 8 names give 3 maps of 8 entries each.
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

		SoapObject detail = ServerRequestApi.doSoapRequest(methodName, keys, values);

		if (detail != null) {
			try {
				if(detail.getProperty(0) != null){
					SoapObject sopSoapObject = (SoapObject) ((SoapObject)detail.getProperty(0)).getProperty(0);
					
					for(int k=0;k<sopSoapObject.getPropertyCount();k++){
						SoapObject sopSoapObject2 = (SoapObject)sopSoapObject.getProperty(k);
						HashMap<String, String> map = new HashMap<String, String>();
						
						for(int j=0;j<properties.length;j++){
							String property = properties[j];
							map.put(property, sopSoapObject2.getProperty(property).toString());
						}
						result.add(map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		} else {
			return result;
		}
	}
	
	class GetSnsCommentListAsyncTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * This is filled on the background thread and read in onPostExecute, which runs after
		 * doInBackground returns.
		 */
		private ArrayList<HashMap<String, String>> mLoadedDatas;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// It is assigned before branching, so a failed load also installs the empty list, and
			// the notify call below clears the old rows.
			mCommentDatas = mLoadedDatas;
			if (result) {
				showDataDetails();
			} else {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				CroutonUtil.showCrouton(MinePhotoMessageActivity.this, "暂无最新评论!", 1);
				
				
			}
			// The dialog opened in onPreExecute is closed on both paths.
			AndroidTools.cancleProgressDialog(MinePhotoMessageActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MinePhotoMessageActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			//photoGuid, memberGuid, token
			final String[] keys = { "photoGuid", "memberGuid", "token" };
			// The order must match each execute call: photoGuid, memberGuid, token.
			final String[] values = { params[0], params[1], params[2] };
			final String[] properties = {"COMMENT_GUID", "MEMBER_GUID", "MEMBER_NAME",
					"AVATAR_SHOW_STATE", "AVATAR", "AVATAR_VERSION", "COMMENT", "COMMENT_TIME"};
			// After this step mLoadedDatas is never null. An empty result becomes an empty list.
			mLoadedDatas = getSoapResultLists("GetSnsCommentList", keys, values, properties, 2);
			if (mLoadedDatas == null || mLoadedDatas.size() == 0) {
				mLoadedDatas = new ArrayList<HashMap<String, String>>();
			}
			if (mLoadedDatas != null && mLoadedDatas.size() > 0) {
				return true;
			} else {
				// This second request runs only when no rows came back. This task never reads the
				// result; the send and delete tasks pass it on their failure path.
				mIsTokenInvalid = AndroidTools.checkIsTokenValid("GetSnsCommentList", keys, values, 2);
				return false;
			}
		}
	}
	
	class SnsCommentAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// On success the input is cleared and the list is fetched again, so the new
				// comment shows up.
				mEtMessage.setText("");
				//photoGuid, memberGuid, token
				new GetSnsCommentListAsyncTask().execute(mPhotoGuid, Constant.GUID, Constant.UTOKEN);
				
			} else {
				// The same codes drive both the message and, for "1", the token-expired text. Any
				// other value, including null, gets the generic message.
				if ("1".equals(mStrReturn)) {
					CroutonUtil.showCrouton(MinePhotoMessageActivity.this, "TOKEN过期!", 2);
				} else if ("2".equals(mStrReturn)) {
					CroutonUtil.showCrouton(MinePhotoMessageActivity.this, "发送失败：其他错误!", 2);
				} else {
					CroutonUtil.showCrouton(MinePhotoMessageActivity.this, "发送失败!", 2);
				}
				
				// This runs on every failure with the current mIsTokenInvalid. This task sets it
				// only when no reply data came back; otherwise it keeps the value from an earlier
				// task.
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MinePhotoMessageActivity.this);
			}
			AndroidTools.cancleProgressDialog(MinePhotoMessageActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MinePhotoMessageActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			//photoGuid, comment, replyCommentGuid, memberGuid, token
			final String[] keys = { "photoId", "comment", "replyCommentGuid", "memberGuid", "token" };
			final String[] values = { params[0], params[1], params[2], params[3], params[4] };
			final String[] properties = { "VALUE" };
			HashMap<String, String> data = AndroidTools.getSoapResult("SnsComment", keys, values, properties, 1);
			if (data != null && data.size() > 0) {
				mStrReturn = data.get("VALUE");
				// Only "0" counts as success; any other code, null included, returns false.
				if ("0".equals(mStrReturn)) {
					return true;
				} else {
					return false;
				}
			} else {
				mStrReturn = null;
				mIsTokenInvalid = AndroidTools.checkIsTokenValid("SnsComment", keys, values, 1);
				return false;
			}
		}
	}
	
	class DeleteSnsCommentAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				CroutonUtil.showCrouton(MinePhotoMessageActivity.this, "删除成功!", 1);
				//photoGuid, memberGuid, token
				new GetSnsCommentListAsyncTask().execute(mPhotoGuid, Constant.GUID, Constant.UTOKEN);
				
			} else {
				if ("1".equals(mStrReturn)) {
					CroutonUtil.showCrouton(MinePhotoMessageActivity.this, "TOKEN过期!", 2);
				} else if ("2".equals(mStrReturn)) {
					// For a delete, "2" means no permission, unlike the send task, where it means
					// some other error.
					CroutonUtil.showCrouton(MinePhotoMessageActivity.this, "没有删除权限!", 2);
				} else {
					CroutonUtil.showCrouton(MinePhotoMessageActivity.this, "其他错误!", 2);
				}
				
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MinePhotoMessageActivity.this);
			}
			AndroidTools.cancleProgressDialog(MinePhotoMessageActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MinePhotoMessageActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			//commentGuid, photoGuid, memberGuid, token
			final String[] keys = { "commentGuid", "photoGuid", "memberGuid", "token" };
			final String[] values = { params[0], params[1], params[2], params[3] };
			final String[] properties = { "VALUE" };
			HashMap<String, String> data = AndroidTools.getSoapResult("DeleteSnsComment", keys, values, properties, 1);
			if (data != null && data.size() > 0) {
				mStrReturn = data.get("VALUE");
				if ("0".equals(mStrReturn)) {
					return true;
				} else {
					return false;
				}
			} else {
				mStrReturn = null;
				mIsTokenInvalid = AndroidTools.checkIsTokenValid("DeleteSnsComment", keys, values, 1);
				return false;
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
		final HashMap<String, String> dataHashMap = mCommentDatas.get(position);
		// Rows that are null or have no entries get no dialog, but the press is still consumed.
		if (dataHashMap != null && dataHashMap.size() > 0){
			String msg = "确定要删除这条评论吗？";
			DialogUtils.showCommonDialog(this, "", msg, "", "",
					new DialogUtils.CommonDialogListener() {
						// dataHashMap is captured final, so the confirmed delete uses the
						// long-pressed comment's COMMENT_GUID even if the list reloads meanwhile.
						@Override
						public void onConfirm() {
							//commentGuid, photoGuid, memberGuid, token
							new DeleteSnsCommentAsyncTask().execute(dataHashMap.get("COMMENT_GUID"), mPhotoGuid, Constant.GUID, Constant.UTOKEN);
						}

						@Override
						public void onCancel() {

						}
					});
		}
		// Returning true consumes the long press, so onItemClick does not also open the
		// commenter's profile.
		return true;
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 点击评论者查看其账户
		Intent mIntent = new Intent(MinePhotoMessageActivity.this, MineSNSFriendAccount.class);
		mIntent.putExtra("MEMBER_GUID", mCommentDatas.get(position).get("MEMBER_GUID"));
		// The profile screen gets the commenter's MEMBER_GUID and a fixed "0" DISTANCE.
		mIntent.putExtra("DISTANCE", "0");
		startActivity(mIntent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
