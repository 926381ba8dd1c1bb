/*
 * Shows a paged list of one member's photo entries, fetched by SOAP request, with pull-down
 * refresh and load-more, and lets the user like a photo or open its comments, its owner or the
 * photo itself. Each request runs in GetSnsSomeOnePhotoListAsyncTask: rows come back as string
 * maps from getSoapResultLists, are appended to mDataList in onPostExecute, and showWidgetsDatas
 * rebinds MineProgressAdapter, which holds that same list object. mPageNum and
 * mIsRefreshOrLoadMore are shared by the refresh, load-more and task code: the page number is
 * bumped before a load and stepped back when it fails, and the flag decides whether a progress
 * dialog is shown. Likes go through GoodSnsPhotoAsyncTask, which reads the activity fields
 * mPhotoGuid and mStrResult set around its run.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.view.ListViewWithLoad;
import com.melrafen.view.SquareImageView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

/**
 * Description : 查看朋友的历程。
 * 
 */
public class FriendProgressActivity extends BaseActivity implements View.OnClickListener,PtrHandler, ListViewWithLoad.OnLoadMoreListener{
	
	/**
	 * 网络请求数据集合
	 */
	private ArrayList<HashMap<String, String>> mDataList;
	/**
	 * 图片显示配置。
	 */
	private DisplayImageOptions mImgOptions;
	/**
	 * 无历程数据时显示的布局
	 */
	private RelativeLayout mNoProgressLayout;
	/**
	 * 请求每页的页面的个数
	 */
	private String pageCount = "30";
	/**
	 * 记录请求的页数
	 */
	private int mPageNum = 1;
	/**
	 * 是否因为刷新和加载更多导致的数据请求。
	 */
	private boolean mIsRefreshOrLoadMore = false;
	/**
	 * 下拉刷新布局
	 */
	private PtrClassicFrameLayout mPtrFrameLayout;
	/**
	 * 异步自定义加载ListView
	 */
	private ListViewWithLoad mProgressList; 
	/**
	 * Adapter
	 */
	private MineProgressAdapter mAdapter;
	/**
	 * 返回TOKEN是否有效
	 */
	private boolean mIsTokenInvalid;
	
	/**
	 * Member whose entries are listed and the name shown in the title, both read from the
	 * launching intent in initData.
	 */
	private String mTargetGuid,mTargetName;
	private TextView mTvTitle;
	/**
	 * mPhotoGuid is the photo of the last like click and mStrResult the server's VALUE for the
	 * last like request; GoodSnsPhotoAsyncTask.onPostExecute reads both when it finishes.
	 */
	private String mPhotoGuid,mStrResult;
	/**
	 * One intent field is reused by every launch from this screen, each handler assigning a new
	 * Intent before starting it.
	 */
	private Intent mIntent;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_someone_progress);
		// initData must run before findViews and before the first request, because it creates
		// mDataList and reads mTargetGuid, which the request and adapter use.
		changeSkin(findViewById(R.id.title));
		
		initData();
		findViews();
		
		// The six arguments line up with the keys in doInBackground: parts "1", targetGuid,
		// pageNum, rowNum (pageCount, 30 rows), memberGuid and token; with mIsRefreshOrLoadMore
		// still false, this first load shows the progress dialog.
		new GetSnsSomeOnePhotoListAsyncTask().execute("1", mTargetGuid, mPageNum + "", pageCount, Constant.GUID, Constant.UTOKEN);
	}
	
	/**
	 * 初始化全局数据。
	 */
	private void initData(){
		mTargetGuid = getIntent().getStringExtra("targetGuid");
		mTargetName = getIntent().getStringExtra("targetName");
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		// The title reads a fixed text when the target is the signed-in member (Constant.GUID),
		// otherwise the target's name.
		if(Constant.GUID.equals(mTargetGuid)){
			mTvTitle.setText("我的历程");
		}else{
			mTvTitle.setText(mTargetName);
		}
		if(mDataList != null){
			mDataList.clear();
		}else{
			mDataList = new ArrayList<HashMap<String,String>>();
		}
		// Placeholder icon for loading, empty URI and failure, with memory and disk caching; used
		// only for the photo, not the avatar.
		mImgOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.icon_no_photo)
		.showImageForEmptyUri(R.drawable.icon_no_photo)
		.showImageOnFail(R.drawable.icon_no_photo)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
	}
	
	/**
	 * 初始化所有的子Views。
	 */
	private void findViews(){
		mNoProgressLayout = (RelativeLayout) findViewById(R.id.no_progress_layout);
		mPtrFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.mine_ptr_frame);
		mProgressList = (ListViewWithLoad) findViewById(R.id.progressList);
		
		// This activity is both the refresh handler and the load-more listener, so onRefreshBegin
		// and onLoad both start a list task.
		mPtrFrameLayout.setPtrHandler(this);
		mProgressList.setOnLoadMoreListener(this);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_add).setOnClickListener(this);
	}
	
	/**
	 * 刷新和加载更多完成之后调用的方法
	 */
	private void onLoadFinish(){
		// Clearing the flag here runs before the check in onPostExecute, so that check sees false
		// after every request and the dialog cancel is called each time.
		mIsRefreshOrLoadMore = false;
		mProgressList.completeLoad();
		mPtrFrameLayout.refreshComplete();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// onResume runs after onCreate, so the credentials loaded here only reach later requests;
		// the first request already used whatever Constant.GUID and Constant.UTOKEN held in
		// onCreate.
		Constant.initServerData(getApplicationContext());
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			// Falls back to the stored GUID and token, with "" as the default, when either is
			// empty.
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	// Override method start
	/**
	 * 判断是否可以下拉刷新
	 */
	@Override
	public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
		// Refresh may begin only when the list content cannot be scrolled further up, so a pull in
		// the middle of the list scrolls instead.
		return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
	}
	/**
	 * 下拉刷新开始，重新请求第一页
	 */
	@Override
	public void onRefreshBegin(PtrFrameLayout frame) {
		mIsRefreshOrLoadMore = true;
		// Refresh always restarts at page 1, whatever page load-more had reached.
		mPageNum = 1;
		// The shared list is emptied before the request, and the adapter is notified at once so
		// the ListView sees the emptied list.
		if(mDataList != null){
			mDataList.clear();
			if(mAdapter != null){
				mAdapter.notifyDataSetChanged();
			}
		}
		new GetSnsSomeOnePhotoListAsyncTask().execute("1", mTargetGuid, mPageNum + "", pageCount, Constant.GUID, Constant.UTOKEN);
	}
	/**
	 * 加载更多的事件执行
	 */
	@Override
	public void onLoad() {
		mIsRefreshOrLoadMore = true;
		// The page is advanced before the request, e.g. 1 to 2; if the request returns no rows,
		// onPostExecute steps it back.
		mPageNum += 1;
		new GetSnsSomeOnePhotoListAsyncTask().execute("1", mTargetGuid, mPageNum + "", pageCount, Constant.GUID, Constant.UTOKEN);
	}
	// Override method end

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
	
	/**
	 * Called after each list request; builds the adapter on the first call and afterwards only
	 * notifies it, since the adapter keeps a reference to mDataList.
	 */
	private void showWidgetsDatas(){
		boolean haveData = false;
		if(mDataList != null && mDataList.size() > 0){
			haveData = true;
		}
		// The pull-to-refresh frame stays visible with no rows, so pull-down refresh can be
		// started from the empty state.
		mNoProgressLayout.setVisibility(haveData ? View.GONE : View.VISIBLE);
		mPtrFrameLayout.setVisibility(View.VISIBLE);
		
		if(mAdapter == null){
			mAdapter = new MineProgressAdapter(mDataList);
			mProgressList.setAdapter(mAdapter);
		}else{
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * @param name 函数名
	 * @param keys key集合
	 * @param values value集合
	 * @param property 需要解析的属性值
	 * @param layer 解析几层
	 * @return 返回的HashMap区域
	 */
	public static ArrayList<HashMap<String, String>> getSoapResultLists (String name, String[] keys, 
			String[] values, String[] property, int layer) {
		
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String,String>>();
		// Returns an empty list, not null, when the request yields nothing, so callers can test
		// size.
		SoapObject detail = ServerRequestApi.doSoapRequest(name, keys, values);
		
		if (detail != null) {
			
			try {
				if(detail.getProperty(0) != null) {
					
					// Rows are read from the PHOTO_LIST child of the first property of the
					// response.
					SoapObject soapChilds1 = (SoapObject) ((SoapObject)detail.getProperty(0)).getProperty("PHOTO_LIST");
					
					SoapObject sopSoapObject;
					for (int k = 0; k < soapChilds1.getPropertyCount(); k++) {
						// With layer 2 each child of PHOTO_LIST becomes one row; with layer 1
						// every pass reads the PHOTO_LIST object itself.
						if (layer == 1) {
							sopSoapObject = soapChilds1;
						} else {
							sopSoapObject = (SoapObject) soapChilds1.getProperty(k);
						}
						
						HashMap<String, String> map = new HashMap<String, String>();
						for (int j = 0; j < property.length; j++) {
							String temp = property[j];
							// A missing property throws here; the catch below then returns only
							// the rows built before it.
							map.put(temp, sopSoapObject.getProperty(temp).toString());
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
  	 *______________________________________________________________ AsyncTask
  	 */
	/**
	 * 请求某人的照片历程列表
	 */
	class GetSnsSomeOnePhotoListAsyncTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
		 * background step finishes.
		 */
		private ArrayList<HashMap<String, String>> mTempDatas;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Refresh and load-more show their own indicators, so the dialog is only for the first
			// load.
			if(!mIsRefreshOrLoadMore){
				AndroidTools.showProgressDialog(FriendProgressActivity.this);
			}
		}
		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;

			String[] keys = new String[]{"parts", "targetGuid", "pageNum", "rowNum", "memberGuid", "token"};
			String[] values = new String[]{params[0], params[1], params[2], params[3], params[4], params[5]};
			String[] property = new String[]{
					"GUID", 
					"NAME", 
					"IS_HIDE", 
					"ADD_TIME", 
					"SHOT_PART", 
					"COMMENT_NUM", 
					"GOOD_NUM", 
					"MEMBER_GUID", 
					"MEMBER_NAME", 
					"MEMBER_PHOTO_URL", 
					"MEMBER_PHOTO_VERSION", 
					"COMMENT"};

			// Layer 2 makes each child of PHOTO_LIST one row holding the twelve listed properties.
			mTempDatas = getSoapResultLists("GetSnsSomeOnePhotoList", keys, values, property, 2);
			if(mTempDatas != null && mTempDatas.size() > 0){
				result = true;
			}else{
				// Only an empty or failed result triggers this second request; its outcome is
				// passed to tokenInvaidToOtherAct in onPostExecute.
				mIsTokenInvalid = AndroidTools.checkIsTokenValid("GetSnsSomeOnePhotoList", keys, values, 2);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				// Rows are appended, so pages pile up in order; refresh empties the list
				// beforehand.
				mDataList.addAll(mTempDatas);
			}else{
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, FriendProgressActivity.this);
				// Stepping back lets the next load-more ask for the same page again, e.g. page 3
				// comes back empty, mPageNum returns to 2 and the next onLoad requests 3 again;
				// page 1 is never lowered.
				if(mPageNum > 1){
					mPageNum -= 1;
				}
			}
			
			onLoadFinish();
			showWidgetsDatas();
			
			if(!mIsRefreshOrLoadMore) {
				AndroidTools.cancleProgressDialog(FriendProgressActivity.this);
			}
		}
	}
	
	/**
	 * AsyncTask赞操作
	 */
	class GoodSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
		private HashMap<String, String> mDatas;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(FriendProgressActivity.this);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			
			String[] keys = new String[]{"photoGuid", "memberGuid", "token"};
			String[] values = new String[]{params[0], params[1], params[2]};
			String[] property = new String[]{"VALUE"};
			
			// Expects a single VALUE property in the reply.
			mDatas = AndroidTools.getSoapResult("GoodSnsPhoto", keys, values, property, 1);
			if(mDatas != null && mDatas.size() > 0){
				mStrResult = mDatas.get("VALUE");
				// "0" means the like was recorded; any other value leaves result false and is
				// sorted out in onPostExecute by its text.
				if("0".equals(mStrResult)){
					result = true;
				}else{
					result = false;
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				CroutonUtil.showCrouton(FriendProgressActivity.this, "已赞!", 1);
				mIntent = new Intent(FriendProgressActivity.this, MineSNSFriendsPraiseActivity.class) ;
			    mIntent.putExtra("photoGuid", mPhotoGuid);  
			    startActivity(mIntent);
			}else if("2".equals(mStrResult)){
				CroutonUtil.showCrouton(FriendProgressActivity.this, "已赞过!", 1);
				mIntent = new Intent(FriendProgressActivity.this, MineSNSFriendsPraiseActivity.class) ;
			    mIntent.putExtra("photoGuid", mPhotoGuid);  
			    startActivity(mIntent);
			}else if("TOKEN_INVALID".equals(mStrResult)){
				CroutonUtil.showCrouton(FriendProgressActivity.this, "TOKEN过期!", 2);
			}else if("NULL".equals(mStrResult)){
				CroutonUtil.showCrouton(FriendProgressActivity.this, "其他错误!", 3);
			}
			if(result){
				// Every row whose GUID matches the liked photo gets its stored count raised, e.g.
				// "12" becomes "13", so later rebinds keep the new count.
				for (HashMap<String, String> row : mDataList) {
					if (row.get("GUID") != null && row.get("GUID").equals(mPhotoGuid)) {
						row.put("GOOD_NUM", "" + (Integer.valueOf(row.get("GOOD_NUM")) + 1));
					}
				}
			}
			// Rebinding after a failed like puts back the stored count over the number the click
			// handler put in the view.
			mAdapter.notifyDataSetChanged();
			AndroidTools.cancleProgressDialog(FriendProgressActivity.this);
		}
	}
	
	
	/**
	 * 
	 * Adapter for the user feed  list.
	 * 
	 * 
	 */
	public class MineProgressAdapter extends BaseAdapter {
		
		/**
		 * The same list object as mDataList, so clear and addAll in the activity show up here
		 * after notifyDataSetChanged.
		 */
		ArrayList<HashMap<String, String>> datas;
		
		public MineProgressAdapter(ArrayList<HashMap<String, String>> datas) {
			this.datas = datas;
		}
		
		public int getCount() {
			return datas.size();
		}

		public Object getItem(int position) {
			return datas.get(position);
		}

		public long getItemId(int position) {
			// Row ids are positions, so they change when the list is cleared and reloaded.
			return position;
		}
		
		class ViewHolder {
			ImageView img_header,sns_photo_lock;
			SquareImageView img_content;
			
			TextView tv_user,tv_date,tv_comment,tv_good,tv_content,tv_shot_part;
			
			View layout_comment,layout_good;
		}
				
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Inflates a row and caches its child views in a ViewHolder tag only when there is no
			// recycled view to reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(FriendProgressActivity.this).inflate(R.layout.friend_progress_template,null);
				
				holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				holder.tv_user = (TextView) convertView.findViewById(R.id.tv_user);
				holder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
				holder.tv_good = (TextView) convertView.findViewById(R.id.tv_good);
				holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				holder.img_header = (ImageView) convertView.findViewById(R.id.img_header);
				holder.img_content = (SquareImageView) convertView.findViewById(R.id.img_content);
				holder.sns_photo_lock = (ImageView) convertView.findViewById(R.id.sns_photo_lock);
				holder.tv_shot_part = (TextView) convertView.findViewById(R.id.tv_shot_part);
				holder.layout_comment = (View) convertView.findViewById(R.id.layout_comment);
				holder.layout_good = (View) convertView.findViewById(R.id.layout_good);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			final HashMap<String, String> data = datas.get(position);
			
			String MEMBER_NAME = data.get("MEMBER_NAME");
			// A blank member name shows a fixed fallback text instead.
			if(AndroidTools.checkIfNULL(MEMBER_NAME)){
				holder.tv_user.setText("佚名");				
			}else{
				holder.tv_user.setText(data.get("MEMBER_NAME"));				
			}
			String COMMENT = data.get("COMMENT");
			// Each visibility is set in both branches, so a recycled row never keeps the comment
			// or lock state of the row it showed before.
			if (AndroidTools.checkIfNULL(COMMENT)) {
				holder.tv_content.setVisibility(View.GONE);
			} else {
				holder.tv_content.setVisibility(View.VISIBLE);
				holder.tv_content.setText(COMMENT);
			}
			
			holder.tv_good.setText(data.get("GOOD_NUM"));	
			holder.tv_comment.setText(data.get("COMMENT_NUM"));	
			holder.tv_shot_part.setText(data.get("SHOT_PART"));	
			holder.tv_date.setText(data.get("ADD_TIME"));
			
			// The lock icon shows only when IS_HIDE is exactly "1".
			if("1".equals(data.get("IS_HIDE"))){
				holder.sns_photo_lock.setVisibility(View.VISIBLE);			
			}else{
				holder.sns_photo_lock.setVisibility(View.GONE);			
			}
			
			// Listeners are replaced on every bind so each one captures the current row's map, not
			// that of a row this view showed earlier.
			holder.layout_comment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIntent = new Intent(FriendProgressActivity.this, MinePhotoMessageActivity.class) ;
				    mIntent.putExtra("photoGuid", data.get("GUID"));  
				    startActivity(mIntent);
				}
			});
			
			
			holder.layout_good.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the view is bumped here, e.g. "12" becomes 13. GoodSnsPhotoAsyncTask
					// updates the row map on success and rebinds, which corrects the view otherwise.
					// Integer.valueOf needs GOOD_NUM to be a decimal integer string.
					int good_num = Integer.valueOf (data.get("GOOD_NUM"));	
					holder.tv_good.setText("" + (good_num + 1));		
					
					// The GUID goes into the activity field before the task starts, because the
					// task's onPostExecute reads mPhotoGuid to open the praise list and update the
					// row.
					mPhotoGuid = data.get("GUID");
					new GoodSnsPhotoAsyncTask().execute(mPhotoGuid, Constant.GUID, Constant.UTOKEN);
				}
			});
			
			// The photo URL is IMAGEURL2 plus the row's NAME, and the avatar URL is IMAGEURL plus
			// MEMBER_PHOTO_URL, each with its own display options.
			ImageLoader.getInstance().displayImage(Constant.IMAGEURL2 + data.get("NAME"),
					holder.img_content, mImgOptions, MyApplication.getLoadingListener());
			
			ImageLoader.getInstance().displayImage(Constant.IMAGEURL + data.get("MEMBER_PHOTO_URL"),
					holder.img_header, MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());
			
			holder.img_header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIntent = new Intent(FriendProgressActivity.this, MineSNSFriendAccount.class) ;
			        // DISTANCE is always sent as "0" from this screen.
			        mIntent.putExtra("MEMBER_GUID", data.get("MEMBER_GUID")); 
			        mIntent.putExtra("DISTANCE", "0");    
				    startActivity(mIntent);
				}
			});

			holder.img_content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Constant.isDebug) {
					CroutonUtil.showCrouton(FriendProgressActivity.this, "点击!", 1);
				}

				// The row's fields are passed as extras; BAD_NUM is not among the requested
				// properties, so that extra is null.
				mIntent = new Intent(FriendProgressActivity.this, MineSNSPhotoActivity.class) ;
			        mIntent.putExtra("ADD_TIME", data.get("ADD_TIME")); 
			        mIntent.putExtra("DESCRIBE", data.get("COMMENT"));
			        mIntent.putExtra("GOOD_NUM", data.get("GOOD_NUM"));
			        mIntent.putExtra("BAD_NUM", data.get("BAD_NUM"));
			        mIntent.putExtra("NAME", data.get("NAME"));
			        mIntent.putExtra("GUID", data.get("GUID"));
			        mIntent.putExtra("SHOT_PART", data.get("SHOT_PART"));
			        mIntent.putExtra("COMMENT_NUM", data.get("COMMENT_NUM"));
			        mIntent.putExtra("MEMBER_GUID", data.get("MEMBER_GUID"));
			        mIntent.putExtra("IS_HIDE", data.get("IS_HIDE"));
				    startActivity(mIntent);
			    }
			});
			
			return convertView;
		}

	}
}
