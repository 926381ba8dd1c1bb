/*
 * Lists the coach's clubs. onResume ensures the GUID and token are set, then starts
 * GetAllTrainerClubAsyncTask to fetch the club rows off the UI thread. On success, onPostExecute
 * stores them in datas and showWidgetsDatas attaches a MineCoachWorkAdapter that reads datas
 * directly. Tapping a row opens ClubDetailActivity with that club's GUID. The task's progress
 * dialog opens in onPreExecute and closes in onPostExecute, and onDestroy cancels the task.
 */
package com.melrafen.mine;

import android.content.Intent;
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @function 显示我的工作单位
 */

public class MineCoachWorkPlaceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ListView groupList;
	private ImageButton btn_back, btn_add;

	private TextView tv_title;
	/**
	 * Set by the background task when the fetch returns nothing, then read in onPostExecute to
	 * handle an invalid token.
	 */
	boolean isTokenInvalid = false;
	/**
	 * Stays null until the first successful fetch; the adapter and onItemClick index into it, and
	 * the adapter is only attached after it is set.
	 */
	ArrayList<HashMap<String, String>> datas;
	private GetAllTrainerClubAsyncTask mAllTrainerClubTask;
	
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(R.layout.activity_book_group);
        changeSkin(findViewById(R.id.title));
        groupList = (ListView) findViewById(R.id.bookGroupList);
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_add = (ImageButton) findViewById(R.id.btn_add);
        btn_add.setVisibility(View.GONE);
        
        btn_back.setOnClickListener(this);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("工作单位");
	}
	@Override
	protected void onResume() {
		super.onResume();
		Constant.initServerData(getApplicationContext());
		// If Constant holds empty values, the saved ones from shared preferences are used, before
		// the task reads them below.
		if(AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)){
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(), Constant.UTOKEN_SP, "");
		}
		
        mAllTrainerClubTask = new GetAllTrainerClubAsyncTask();
        // Runs on every resume, so returning from a club detail reloads the list; the thread pool
        // lets it run alongside other AsyncTasks.
        mAllTrainerClubTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Constant.GUID, Constant.UTOKEN});
	}
	
	private void showWidgetsDatas() {
		// A new adapter is set after each fetch because datas now refers to a new list.
		MineCoachWorkAdapter adapter = new MineCoachWorkAdapter();
		groupList.setAdapter(adapter);
		groupList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, String> data = datas.get(position);
		intent = new Intent(MineCoachWorkPlaceActivity.this, ClubDetailActivity.class);
		// ClubDetailActivity receives the club's GUID field under the clubGuId key.
		intent.putExtra("clubGuId", data.get("GUID"));
 		startActivity(intent);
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

	public class MineCoachWorkAdapter extends BaseAdapter {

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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(MineCoachWorkPlaceActivity.this).inflate(R.layout.book_group_template, null);
				holder.clubPortrait = (ImageView) convertView.findViewById(R.id.ivItemPortrait);
				holder.clubName = (TextView) convertView.findViewById(R.id.clubName);
				holder.clubAddr = (TextView) convertView.findViewById(R.id.clubAddr);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> data = datas.get(position);
			holder.clubName.setText(data.get("NAME"));
			
			String num = null;
			// An empty staff number shows "暂无" instead.
			if (AndroidTools.checkIfNULL(data.get("TRAINER_VIP_ID"))) {
				num = "暂无";
			} else {
				num = data.get("TRAINER_VIP_ID");
			}
			holder.clubAddr.setText("员工编号：" + num);
			
			String avatar = data.get("LOGO");
			if (avatar != null && !avatar.equals("")) {
				String imageUrl = Constant.CLUB_IMAGEURL + avatar;
				ImageLoader.getInstance().displayImage(imageUrl, holder.clubPortrait, MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());

			} else {
				// The loader is still called with an empty URI and the default options, so a
				// recycled image view goes through the loader instead of keeping the previous
				// club's logo.
				ImageLoader.getInstance().displayImage("", holder.clubPortrait, MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());
			}

			return convertView;
		}

		class ViewHolder {
			ImageView clubPortrait;
			TextView clubName;
			TextView clubAddr;

		}
	}
	
	
	 private void cancelTask() {
	        // Wrapped in an array because CommonUtil.cancelTask takes several tasks at once.
	        AsyncTask<String, Void, Boolean> task1 = mAllTrainerClubTask;
	        AsyncTask[] asyncTasks = {task1};
	        CommonUtil.cancelTask(asyncTasks);
	    }

	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        cancelTask();
	    }


	 class GetAllTrainerClubAsyncTask extends AsyncTask<String, Void, Boolean> {
		private ArrayList<HashMap<String, String>> fetched;

		@Override
		protected Boolean doInBackground(String... params) {
			// Names pair with values by index: trainerGuid gets params[0] (Constant.GUID) and
			// token gets params[1]. properties lists the fields read into each row map.
			String[] names = { "trainerGuid", "token" };
            String[] values = { params[0], params[1] };
            String[] properties = { "GUID", "NAME", "LOGO","LOGO_VERSION", "TRAINER_VIP_ID" };
            // The result is kept in fetched; datas is only replaced on the UI thread when
            // onPostExecute sets a new adapter.
            fetched = AndroidTools.getSoapResultLists("GetAllTrainerClub", names, values, properties, 2);
            // A null or empty list counts as failure; a second service call then checks whether
            // the token caused it.
            if (fetched != null && fetched.size() > 0) {
                return true;
            } else {
                isTokenInvalid = AndroidTools.checkIsTokenValid("GetAllTrainerClub", names, values, 2);
                return false;
            }
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
            	// datas changes only on success, so a failed reload keeps the previous list on
            	// screen.
            	datas = fetched;
            	showWidgetsDatas();
            } else {
            	if (Constant.isDebug) {
                    CroutonUtil.showCrouton(MineCoachWorkPlaceActivity.this, "数据读取错误，请重试!", 2);
                }
            	// Receives the flag from doInBackground so that a token found invalid can be
            	// handled.
            	AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineCoachWorkPlaceActivity.this);
            }
            // Closed on both paths, matching the dialog opened in onPreExecute.
            AndroidTools.cancleProgressDialog(MineCoachWorkPlaceActivity.this);
		}

		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            AndroidTools.showProgressDialog(MineCoachWorkPlaceActivity.this);
        }
	
	}

}
