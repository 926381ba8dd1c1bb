/*
 * Shows the comments on photos as a list: onCreate starts a background SOAP request for one page
 * of up to 100 comments, and when it returns rows the adapter draws each one as avatar, photo
 * thumbnail, nickname, text and time, otherwise a no-data layout is shown. Tapping an avatar opens
 * that commenter's account screen with their MEMBER_GUID. Tapping a photo runs a second request
 * for that photo's details and passes them as extras to the photo screen. Both tasks write
 * activity fields that the UI thread then reads, and both show a progress dialog while they run.
 */
package com.melrafen.mine.friends;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class MineSNSPhotoCommentActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Rows of the comment list, each a map from the requested property names to their string
	 * values. The background task replaces the whole list, and the adapter reads it for both the
	 * count and the rows.
	 */
	private ArrayList<HashMap<String, String>> mDatArrayList = new ArrayList<HashMap<String, String>>();
	private ListView mCommentList;
	/**
	 * Created on the first successful load; later loads only notify it.
	 */
	private PhotoGalleryAdapter mAdapter;
	
	private RelativeLayout mNoDataLayout;
	
	private Intent mIntent;
	/**
	 * Details of the photo last tapped. The photo-detail task fills it in the background and reads
	 * it in its onPostExecute.
	 */
	private HashMap<String, String> mPhotoData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_comment);
		changeSkin(findViewById(R.id.title));
		findViews();
		
		// Page "1" and row count "100" become pageNum and rowNum, so at most 100 comments are
		// loaded; nothing in this activity asks for later pages.
		new GetAllSnsPhotoCommentAsyncTask().execute("1", "100", Constant.GUID, Constant.UTOKEN);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	void findViews(){
		mCommentList=(ListView) findViewById(R.id.comment_list);
		mNoDataLayout=(RelativeLayout) findViewById(R.id.bingclub_layout);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
				finish();
				break;
		default:
				break;
		}
	}
	

	/** 获取到用户最新照片的评论显示 */
	class GetAllSnsPhotoCommentAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// An empty list counts as failure just like a failed request, so zero comments also
			// shows the no-data layout.
			if (result) {
				showPhotoDetails();
				mNoDataLayout.setVisibility(View.GONE);
			} else {
				// The toast appears only when Constant.isDebug is set; otherwise only the no-data
				// layout tells the user anything.
				if (Constant.isDebug) {
					CroutonUtil.showCrouton(MineSNSPhotoCommentActivity.this,"\u672a\u83b7\u53d6\u5230\u6570\u636e\uff0c\u8bf7\u91cd\u8bd5!", 2);
				}
				mNoDataLayout.setVisibility(View.VISIBLE);
			}
			// The dialog is dismissed on both branches.
			AndroidTools.cancleProgressDialog(MineSNSPhotoCommentActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineSNSPhotoCommentActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "pageNum", "rowNum", "memberGuid","token"};
			// Parameters map to the keys above by position, so the caller must pass exactly four
			// values in this order.
			String[] values = {params[0], params[1], params[2], params[3]};
			// Each listed property becomes a key in every row map, and the adapter looks rows up
			// by these exact names.
			String[] properties = { "GUID", "DETAIL",
									"MEMBER_GUID", "MEMBER_NICK_NAME","MEMBER_AVATAR_SHOW_STATE", "MEMBER_AVATAR_URL","MEMBER_AVATAR_VERSION",
									"ADD_TIME",
									"PHOTO_GUID", "PHOTO_NAME"};
			
			mDatArrayList = getSoapResultLists("GetAllSnsPhotoComment", keys, values, properties, 1);
			return (mDatArrayList != null && mDatArrayList.size() > 0) ? true : false;
		}
	}
	
	/** 显示评论列表 */
	private void showPhotoDetails(){
		if(mAdapter==null){
			mAdapter=new PhotoGalleryAdapter();
			mCommentList.setAdapter(mAdapter);
		}else{
			mAdapter.notifyDataSetChanged();
		}
		
	}
	
	class ViewHolder {
		ImageView img_header;
		ImageView img_header2;
		TextView tv_user;
		TextView tv_content;
		TextView tv_date;
	}
	
	class PhotoGalleryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mDatArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDatArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			final ViewHolder holder;
			// Only a newly inflated row builds a holder; a recycled row reuses the one stored in
			// its tag.
			if (contentView == null) {
				contentView = LayoutInflater.from(MineSNSPhotoCommentActivity.this).inflate(R.layout.photo_comment_template, null);
				holder = new ViewHolder();
				holder.img_header = (ImageView) contentView.findViewById(R.id.img_header);
				holder.img_header2 = (ImageView) contentView.findViewById(R.id.img_header2);
				holder.tv_user = (TextView) contentView.findViewById(R.id.tv_user);
				holder.tv_content = (TextView) contentView.findViewById(R.id.tv_content);
				holder.tv_date = (TextView) contentView.findViewById(R.id.tv_date);
				contentView.setTag(holder);
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			final HashMap<String, String> data = mDatArrayList.get(position);
			//头像显示
			String MEMBER_AVATAR_URL = data.get("MEMBER_AVATAR_URL");
			// A recycled row may still have a pending load for an earlier row's avatar. That load
			// is cancelled before the placeholder is set, so an old image cannot land on this row
			// later.
			if (AndroidTools.checkIfNULL(MEMBER_AVATAR_URL)) {
				ImageLoader.getInstance().cancelDisplayTask(holder.img_header);
				holder.img_header.setImageDrawable(null);
				holder.img_header.setBackgroundResource(R.drawable.avatar_class_no_photo);
			} else {
				ImageLoader.getInstance().displayImage(Constant.IMAGEURL + MEMBER_AVATAR_URL, holder.img_header, MyApplication.getDefImageOptions(),
														MyApplication.getLoadingListener());
			}
			//照片显示
			String PHOTO_NAME = data.get("PHOTO_NAME");
			if (AndroidTools.checkIfNULL(PHOTO_NAME)) {
				ImageLoader.getInstance().cancelDisplayTask(holder.img_header2);
				holder.img_header2.setImageDrawable(null);
				holder.img_header2.setBackgroundResource(R.drawable.avatar_class_no_photo);
			} else {
				// The address is the resource root, then "/sns_photo/", then the file name: a
				// PHOTO_NAME of "a.jpg" gives NAMESPACE_RES + "/sns_photo/a.jpg".
				String imageUrl = Constant.NAMESPACE_RES + "/" + "sns_photo" + "/" + PHOTO_NAME;
				ImageLoader.getInstance().displayImage(imageUrl, holder.img_header2, MyApplication.getDefImageOptions(),
														MyApplication.getLoadingListener());
			}
			//评论内容显示
			String DETAIL = data.get("DETAIL");
			// Empty comment text falls back to a fixed placeholder string, and an empty nickname
			// falls back to another one below.
			if(AndroidTools.checkIfNULL(DETAIL)){
				holder.tv_content.setText("\u6682\u65e0\u8bc4\u8bba");
			}else{
				holder.tv_content.setText(DETAIL);
			}
			String MEMBER_NICK_NAME = data.get("MEMBER_NICK_NAME");
			if(AndroidTools.checkIfNULL(MEMBER_NICK_NAME)){
				holder.tv_user.setText("\u4f5a\u540d");
			}else{
				holder.tv_user.setText(MEMBER_NICK_NAME);
			}
			String ADD_TIME = data.get("ADD_TIME");
			// The time string is shown exactly as received, with no formatting.
			holder.tv_date.setText(ADD_TIME);
			//照片
			holder.img_header2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends the photo's GUID with the member's GUID and token; the result arrives
					// in mPhotoData.
					new GetSnsPhotoDetailAsyncTask().execute(data.get("PHOTO_GUID"), Constant.GUID, Constant.UTOKEN);
				}
			});
			//头像
			holder.img_header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIntent = new Intent(MineSNSPhotoCommentActivity.this,MineSNSFriendAccount.class);
					mIntent.putExtra("MEMBER_GUID", data.get("MEMBER_GUID"));
					startActivity(mIntent);
				}
			});
			return contentView;
		}
	}
	
	//---------------图片的详细内容--------------
	/** 获取到用户照片的详细情况 */
	class GetSnsPhotoDetailAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// Runs only when the detail request returned a non-empty map; each extra is copied
				// from it by key.
				mIntent = new Intent(MineSNSPhotoCommentActivity.this, MineSNSPhotoActivity.class);
				mIntent.putExtra("ADD_TIME", mPhotoData.get("ADD_TIME"));
				mIntent.putExtra("DESCRIBE", mPhotoData.get("DESCRIBE"));
				mIntent.putExtra("GOOD_NUM", mPhotoData.get("GOOD_NUM"));
				mIntent.putExtra("BAD_NUM", mPhotoData.get("BAD_NUM"));
				mIntent.putExtra("NAME", mPhotoData.get("NAME"));
				mIntent.putExtra("GUID", mPhotoData.get("GUID"));
				mIntent.putExtra("SHOT_PART", mPhotoData.get("SHOT_PART"));
				mIntent.putExtra("COMMENT_NUM", mPhotoData.get("COMMENT_NUM"));
				// The comments listed are all on the member's own photos, so the owner is Constant.GUID.
				mIntent.putExtra("MEMBER_GUID", Constant.GUID);
				mIntent.putExtra("IS_HIDE", mPhotoData.get("IS_HIDE"));
				startActivity(mIntent);
			} else {
				if (Constant.isDebug) {
					CroutonUtil.showCrouton(MineSNSPhotoCommentActivity.this,"\u672a\u83b7\u53d6\u5230\u6570\u636e\uff0c\u8bf7\u91cd\u8bd5!", 2);
				}
			}
			AndroidTools.cancleProgressDialog(MineSNSPhotoCommentActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineSNSPhotoCommentActivity.this);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "photoGuid", "memberGuid", "token"};
			String[] values = { params[0], params[1], params[2]};
			String[] properties = {
					"GUID", "NAME", "DESCRIBE", "ADD_TIME", "SHOT_TIME", "SHOT_PART", 
					"COMMENT_NUM", "GOOD_NUM", "BAD_NUM", "IS_GOOD", "IS_HIDE" };
			// The result replaces mPhotoData. A null or empty map makes the task report failure,
			// and then no screen is opened.
			mPhotoData = AndroidTools.getSoapResult("GetSnsPhotoDetail", keys, values,properties, 2);
			return (mPhotoData != null && mPhotoData.size() > 0) ? true : false;
		}
	}
	

	//-----------------------JAVA解析XML通用的方法-------------------------

	/** JAVA接口解析XML列表的通用方法 */
	public static ArrayList<HashMap<String, String>> getSoapResultLists(
			String method, String[] keys, String[] values, String[] properties,
			int layer) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		// The response is walked as property 0, then its property 0, whose children are the rows;
		// three children give three maps.
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		if (detail != null) {
			try {
				if (detail.getProperty(0) != null) {
					SoapObject soapChilds1 = (SoapObject) ((SoapObject) detail.getProperty(0)).getProperty(0);
					for (int k = 0; k < soapChilds1.getPropertyCount(); k++) {
						SoapObject sopSoapObject = (SoapObject) soapChilds1.getProperty(k);
						HashMap<String, String> map = new HashMap<String, String>();
						for (int j = 0; j < properties.length; j++) {
							String property = properties[j];
							// A missing or unreadable property throws here. The catch keeps the
							// rows already added, so a failure partway through returns a partial
							// list, not an empty one.
							map.put(property, sopSoapObject.getProperty(property).toString());
						}
						result.add(map);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Never null: a null response or a parsing error gives an empty or partial list.
		return result;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
