/*
 * Lists the clubs a member can bind to and lets the user bind to one of them. onCreate reads
 * memberVipId and mobile from the intent and wires the views; each onResume fills Constant.GUID
 * and Constant.UTOKEN from shared preferences when AndroidTools.checkIfNULL flags either, then
 * starts GetBindClubsAsyncTask, whose onPostExecute moves its rows into datas and installs a fresh
 * adapter. The adapter draws each row, keeps bound state per position in isOrdered, and starts
 * SelfBindClubAsyncTask when an unbound button is tapped; on success it opens BookGroupActivity
 * and finishes. The fetch and bind tasks share isTokenInvalid, which each sets on an empty result
 * and passes to AndroidTools.tokenInvaidToOtherAct on failure.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MainActivity;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.book.BookGroupActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.ImageThreadPool;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MineClubBindSearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private ImageButton btn_back, btn_home;
	private Intent intent;
	private ListView clubList;
	/**
	 * Rows from the last fetch, keyed by the property names requested in GetBindClubsAsyncTask.
	 * They are assigned only in its onPostExecute, and the adapter reads them by position.
	 */
	ArrayList<HashMap<String, String>> datas;
	String memberVipId;
	String mobile;
	RelativeLayout no_club_layout;
	/**
	 * Written in the background by a task whose call came back empty, and read in that task's
	 * onPostExecute after the work finishes.
	 */
	boolean isTokenInvalid = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_club_bind_search);
		changeSkin(findViewById(R.id.title));
		memberVipId = getIntent().getStringExtra("memberVipId");
		mobile = getIntent().getStringExtra("mobile");
		clubList = (ListView) findViewById(R.id.clubList);
		clubList.setDividerHeight(1);

		btn_home = (ImageButton) findViewById(R.id.btn_home);

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		
		no_club_layout = (RelativeLayout) findViewById(R.id.no_club_layout);
		
		btn_home.setOnClickListener(this);

		btn_back.setOnClickListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// 获取guid和token
		Constant.initServerData(getApplicationContext());
		if (AndroidTools.checkIfNULL(Constant.GUID)
				|| AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(), Constant.GUID_SP,
					"");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(
					MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}
		// The four arguments line up by index with the keys in doInBackground: memberVipId,
		// mobile, memberGuid, token. This runs on every resume, so coming back from
		// ClubDetailActivity reloads the list.
		new GetBindClubsAsyncTask().execute(memberVipId, mobile, Constant.GUID, Constant.UTOKEN);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Loads the member's bindable clubs. It fetches clubs and sets isTokenInvalid in the
	 * background; onPostExecute hands clubs over to datas on the main thread and sets a new adapter.
	 */
	class GetBindClubsAsyncTask extends AsyncTask<String, Void, Boolean>{
		ArrayList<HashMap<String, String>> clubs;

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(MineClubBindSearchActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			AndroidTools.cancleProgressDialog(MineClubBindSearchActivity.this);
			// The list is handed over by reference, so the adapter and this task's field share one
			// list.
			datas = clubs;
			showClassDetails();
			if(result){
				no_club_layout.setVisibility(View.GONE);
			}else{
				CroutonUtil.showCrouton(MineClubBindSearchActivity.this, "获取失败，请重试", 2);
				no_club_layout.setVisibility(View.VISIBLE);
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineClubBindSearchActivity.this);
			}
			AndroidTools.cancleProgressDialog(MineClubBindSearchActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// keys and values are paired by position, so both arrays must keep the same order and
			// length.
			String keys[] = {"memberVipId", "mobile", "memberGuid", "token"};
			String[] values = {params[0], params[1], params[2], params[3]};
			// Each returned row is a map from these names to strings; the adapter reads NAME,
			// PROVINCE, CITY, IS_BIND, BIND_ID, GUID and LOGO.
			String propertyArray[] = {"GUID", "NAME", "LOGO", "LOGO_VERSION", 
					"PROVINCE", "CITY", "IS_BIND", "BIND_ID"};
			clubs = AndroidTools
					.getSoapResultLists("GetBindClubs", keys, values,
							propertyArray, 2); 
			// Only a non-empty list counts as success. On null or empty, the same request goes to
			// AndroidTools.checkIsTokenValid and its answer lands in isTokenInvalid.
			if (clubs != null && clubs.size() > 0){
				return true;
			}else{
				isTokenInvalid = AndroidTools.checkIsTokenValid("GetBindClubs", keys, values, 2);
				return false;
			}			
		}
	}
	
	private void showClassDetails(){
		// A new adapter is built on every fetch, which is what sizes isOrdered from the current
		// datas.
		MineClubBindSearchAdapter adapter = new MineClubBindSearchAdapter();
		if (clubList != null)
			clubList.setAdapter(adapter); 
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}
	@Override
	public void onClick(View v) {
		// Home opens MainActivity and finishes this screen, so pressing back from MainActivity
		// does not come back here.
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_home:
			intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public class MineClubBindSearchAdapter extends BaseAdapter{
		/**
		 * One holder field shared by all getView calls. It is reassigned at the start of each
		 * call, so it only means the row currently being bound.
		 */
		CourseViewHolder holder = null;
		/**
		 * isOrdered is sized from datas when the adapter is built, right after a fetch hands its
		 * list to datas. Each refetch builds a new adapter, so the array length always matches
		 * the list it was made for.
		 */
		boolean[] isOrdered = new boolean[datas.size()];
		ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(final int position, 
				View convertView, ViewGroup parent) {
	    	// A null convertView means a new row: inflate it and cache its child views in a
	    	// holder. Otherwise the row is recycled and its holder comes back from the tag.
	    	if (convertView == null) {
				holder = new CourseViewHolder();
				convertView = LayoutInflater.from(MineClubBindSearchActivity.this).inflate(
						R.layout.mine_club_bind_template, null);

				holder.ivItemPortrait = (ImageView) convertView.findViewById(
						R.id.ivItemPortrait);
				holder.tv_name = (TextView) convertView.findViewById(
						R.id.tv_name);
				holder.tv_place = (TextView) convertView.findViewById(
						R.id.tv_place);
				holder.tv_bind = (ImageView) convertView.findViewById(
						R.id.tv_bind);
				// imageViews gets one entry per inflated row, in inflation order, not one per data
				// position; each button's tag holds the position it shows.
				imageViews.add(holder.tv_bind);
				convertView.setTag(holder);
			} else {
				holder = (CourseViewHolder) convertView.getTag();
			}
	    	// A recycled row can show a different position than before, so the button's tag is
	    	// reset on every bind.
	    	holder.tv_bind.setTag(position);
	    	HashMap<String, String> data = datas.get(position);
	    	//数据绑定
	    	holder.tv_place.setText(data.get("PROVINCE") + " | " + data.get("CITY"));
	    	holder.tv_name.setText(data.get("NAME"));
	    	String IS_BIND = data.get("IS_BIND");
	    	// Only the exact string "1" marks a club as bound; null or any other value leaves the
	    	// unbound drawable and isOrdered false.
	    	if("1".equals(IS_BIND)){
	    		holder.tv_bind.setBackgroundResource(R.drawable.btn_link_on);
	    		isOrdered[position] = true;
	    	}else{
	    		holder.tv_bind.setBackgroundResource(R.drawable.btn_link);
	    		isOrdered[position] = false;
	    	}
	    	// position goes to the task as a string and is parsed back in doInBackground, for
	    	// example 3 becomes "3" and then 3 again. A bound button only shows a message.
	    	holder.tv_bind.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isOrdered[position]){
						CroutonUtil.showCrouton(MineClubBindSearchActivity.this, "一旦绑定将无法取消绑定!", 2);
					}else{
						new SelfBindClubAsyncTask().execute(data.get("BIND_ID"), data.get("GUID"), memberVipId, Constant.GUID,
								Constant.UTOKEN, "" + position);
					}
				}
			});
	    	// Tapping the name opens ClubDetailActivity with this row's GUID under the key
	    	// clubGuId.
	    	holder.tv_name.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					intent = new Intent(MineClubBindSearchActivity.this,
							ClubDetailActivity.class);
					intent.putExtra("clubGuId",
							datas.get(position).get("GUID"));
					startActivity(intent);
				}
			});

			// 图片加载
			String avatar = data.get("LOGO");
			// A LOGO such as "a.png" becomes Constant.CLUB_IMAGEURL + "a.png". Without one, the
			// view is still handed to the loader with an empty URI, and the default options decide
			// what it shows.
			if (avatar != null && !avatar.equals("")) {
				String imageUrl = Constant.CLUB_IMAGEURL + avatar;
				ImageLoader.getInstance().displayImage(
						imageUrl,
						holder.ivItemPortrait,
						MyApplication.getDefImageOptions(),
						MyApplication.getLoadingListener());
			} else {
				ImageLoader.getInstance().displayImage(
						"", 
						holder.ivItemPortrait,
						MyApplication.getDefImageOptions(),
						MyApplication.getLoadingListener());
			}
			return convertView;
	    }
	    /** 异步加载图片 */
	    private class ImageCallBack implements ImageThreadPool.DoneLoadingCallback {  
	        String tag;  
	        View converView;

	        public ImageCallBack(String tag, View convertView) {  
	            this.tag = tag;
	            this.converView = convertView;
	        }

	        @Override
	        public void doneLoading(Bitmap bitmap) {  
	            ImageView imageView = (ImageView) converView.findViewWithTag(tag);
	            if (imageView != null && bitmap != null) {  
	                imageView.setImageBitmap(bitmap);  
	            } 
	        }  
	    }  

		/**
		 * Caches a row's child views so findViewById runs only when the row is inflated.
		 */
		class CourseViewHolder {
			ImageView ivItemPortrait;
			TextView tv_name;
			TextView tv_place;
			ImageView tv_bind;
			boolean isOrdered;
		}
		/**
		 * Parameters are classGuid, memberGuid, token and the row position as a string. A VALUE of
		 * "0" counts as success: the button at that position is switched to btn_book_off and
		 * isOrdered is cleared. A failure message appears only when Constant.isDebug is set.
		 */
		class CancelPrivateClassOrderAsyncTask extends AsyncTask<String, Void, Boolean>{
			int position;
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if(result){
					CommonUtil.setBackgroundByTag(imageViews, position, R.drawable.btn_book_off);
					CroutonUtil.showCrouton(MineClubBindSearchActivity.this, "取消绑定成功!", 1);
					isOrdered[position] = false;
				}else{
					if(Constant.isDebug){
						CroutonUtil.showCrouton(MineClubBindSearchActivity.this, "取消绑定失败，可能是没有最近课程卡或连接出现错误，请重试!", 2);
					}
				}
				AndroidTools.cancleProgressDialog(MineClubBindSearchActivity.this);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				AndroidTools.showProgressDialog(MineClubBindSearchActivity.this);
			}

			@Override
			protected Boolean doInBackground(String... params) {
				String keys[] = {"classGuid", "memberGuid", "token"};
				String values[] = {params[0], params[1], params[2]};
				// position is set in the background and read in onPostExecute; AsyncTask runs
				// onPostExecute after doInBackground, so the value is in place by then.
				position = Integer.valueOf(params[3]);
				String properties[] = {"VALUE"};
				
				HashMap<String, String> data = AndroidTools.getSoapResult("CancelPrivateClassOrder", keys, values, properties, 1);
				if (data != null && data.size() > 0) {
					return "0".equals(data.get("VALUE")) ? true : false;
				} else {
					return false;
				}
			}
		}
		/**
		 * Parameters are bindGuid, clubGuid, memberVipId, memberGuid, token and the row position
		 * as a string. Success means the call returned a VALUE of "0".
		 */
		class SelfBindClubAsyncTask extends AsyncTask<String, Void, Boolean>{
			int position;
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if(result){
					CommonUtil.setBackgroundByTag(imageViews, position, R.drawable.btn_book_on);
					CroutonUtil.showCrouton(MineClubBindSearchActivity.this, "绑定成功!", 1);
					isOrdered[position] = true;
					intent = new Intent(MineClubBindSearchActivity.this, 
							BookGroupActivity.class);
					// These extras tell BookGroupActivity that it was opened from the member
					// screen for a student.
					intent.putExtra(Constant.ACTIVITY_FROM, "MineActivity");
					intent.putExtra(Constant.ACTIVITY_FROM_TYPE,
									Constant.MEMBER_TYPE_STUDENT);
					startActivity(intent);
					// Finishing after a successful bind removes this list from the back stack.
					finish();
				}else{
					if(Constant.isDebug){
						CroutonUtil.showCrouton(MineClubBindSearchActivity.this, "绑定失败，可能是连接出现错误，请重试!", 3);
					}
					AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineClubBindSearchActivity.this);
				}
				AndroidTools.cancleProgressDialog(MineClubBindSearchActivity.this);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				AndroidTools.showProgressDialog(MineClubBindSearchActivity.this);
			}

			@Override
			protected Boolean doInBackground(String... params) {
				String keys[] = {"bindGuid", "clubGuid", "memberVipId", "memberGuid", "token" };
				String values[] = {params[0], params[1], params[2], params[3], params[4]};
				position = Integer.valueOf(params[5]);
				String properties[] = {"VALUE"};
				
				HashMap<String, String> data = AndroidTools.getSoapResult("SelfBindClub", keys, values, properties, 1);
				if (data != null && data.size() > 0) {
					return "0".equals(data.get("VALUE")) ? true : false;
				} else {
					// Only an empty or null response triggers the token check. A response whose
					// VALUE is not "0" leaves isTokenInvalid as it was.
					isTokenInvalid = AndroidTools.checkIsTokenValid("SelfBindClub", keys, values, 1);
					return false;
				}
			}
		}
	}
	/**
	 * Fades an image in over 500 ms only the first time its URI finishes loading. displayedImages
	 * is static, so it remembers URIs across all listener instances for the life of the process,
	 * and it is a synchronized list so contains and add can be called from different threads.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
