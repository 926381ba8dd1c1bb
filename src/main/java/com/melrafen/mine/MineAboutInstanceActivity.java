/*
 * Shows the subjects linked to the current member as a list, loaded from a SOAP call each time the
 * screen resumes. onResume cancels any running load and starts a background task with the member's
 * GUID and token. On success the task stores the returned rows in datas and builds a new
 * InstanceAdapter over them. On failure it shows a toast instead. Each row's button opens
 * MineAmountChangeActivity for that row's subject, and the add button opens CaptureActivity.
 */
package com.melrafen.mine;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.huanxin.ToastUtils;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.ResultInstance;

import java.util.ArrayList;
import java.util.HashMap;

public class MineAboutInstanceActivity extends BaseActivity implements
		View.OnClickListener {
	ListView aboutList;
	InstanceAdapter adapter;
	ImageButton btn_add;
	ImageButton btn_back;
	/**
	 * Rows from the last successful load, keyed by the property names the task requests; the
	 * adapter reads this field directly rather than holding its own copy.
	 */
	ArrayList<HashMap<String, String>> datas;
	GetSubjectListForMemberAsyncTask mSubjectListTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_instance);
		changeSkin(findViewById(R.id.title));
		findViews();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		changeSkin(findViewById(R.id.title));
	}

	void findViews() {
		aboutList = (ListView) findViewById(R.id.aboutList);
		btn_add = (ImageButton) findViewById(R.id.btn_add);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_add.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Server data is re-initialised before the task reads Constant.GUID and Constant.UTOKEN,
		// so the request uses the current values.
		Constant.initServerData(this);
		// A previous load still running is cancelled first, so only the newest task can go on to
		// replace datas and the adapter.
		cancelTask();
		mSubjectListTask = new GetSubjectListForMemberAsyncTask();
		mSubjectListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				Constant.GUID, Constant.UTOKEN);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * A fresh adapter is set after each load rather than notifying the old one, so the list
	 * redraws from the new datas.
	 */
	void showDetails() {
		adapter = new InstanceAdapter();
		aboutList.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_add:
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private class GetSubjectListForMemberAsyncTask extends
			AsyncTask<String, Void, Boolean> {
		ResultInstance instance;

		@Override
		protected Boolean doInBackground(String... params) {
			// keys and values pair up by index, so params must carry the GUID first and the token
			// second.
			String[] keys = new String[] { "memberGuid", "token" };
			String[] values = new String[] { params[0], params[1] };
			// These names are passed to getSoapResultLists, and each returned row map is keyed by
			// them; getView and the row button read the same keys.
			String[] properties1 = new String[] { "SUB_NAME", "SUB_GUID",
					"SUB_UNIQUE_ID", "SUB_PHOTOURL", "BALANCE", "CLUB_NAME",
					"CLUB_ID", "SUB_ADDTIME" };
			instance = AndroidTools.getSoapResultLists(
					"GetSubjectListForMember", keys, values,
					properties1);
			if (instance == null) {
				return false;
			} else {
				// Only a response whose VALUE is "0" counts as success; a null result or any other
				// VALUE returns false.
				if ("0".equals(instance.VALUE)) {
					return true;
				} else {
					return false;
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(MineAboutInstanceActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			AndroidTools.cancleProgressDialog(MineAboutInstanceActivity.this);
			// result is true only when instance was non-null, so reading arrayLists here cannot
			// hit a null instance.
			if (result) {
				datas = instance.arrayLists;
				showDetails();
			} else {
				String message = "";
				// A null instance gets a fixed failure message; otherwise the server's
				// ERRORMESSAGE is shown.
				if (instance == null) {
					message = "获取数据失败";
				} else {
					message = instance.ERRORMESSAGE;
				}
				ToastUtils.show(getApplicationContext(), message);
			}
		}
	}

	public class InstanceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The count comes from datas as it stands at call time, so a later load that reassigns
			// datas changes what this adapter reports.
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
			// Inflated rows keep their ViewHolder as a tag, so a recycled row skips the
			// findViewById lookups.
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(
						MineAboutInstanceActivity.this).inflate(
						R.layout.about_instance_template, null);
				holder.tv_data1 = (TextView) convertView
						.findViewById(R.id.tv_data1);
				holder.tv_data2 = (TextView) convertView
						.findViewById(R.id.tv_data2);
				holder.tv_data3 = (TextView) convertView
						.findViewById(R.id.tv_data3);
				holder.tv_data4 = (TextView) convertView
						.findViewById(R.id.tv_data4);
				holder.tv_data5 = (TextView) convertView
						.findViewById(R.id.tv_data5);
				holder.btn_look = (Button) convertView
						.findViewById(R.id.btn_look);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final HashMap<String, String> data = datas.get(position);
			holder.tv_data1.setText(data.get("SUB_NAME"));
			holder.tv_data2.setText("主体ID：" + data.get("SUB_UNIQUE_ID"));
			holder.tv_data3.setText("关联时间：" + data.get("SUB_ADDTIME"));
			holder.tv_data4.setText("储值余额：" + data.get("BALANCE") + "元");
			holder.tv_data5.setText("所属单位：" + data.get("CLUB_NAME"));
			// A new listener is set on every bind and captures this position's map, so a recycled
			// row opens the subject it is now showing.
			holder.btn_look.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MineAboutInstanceActivity.this,
							MineAmountChangeActivity.class);
					intent.putExtra("SUB_GUID", data.get("SUB_GUID"));
					intent.putExtra("CLUB_ID", data.get("CLUB_ID"));
					startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView tv_data1;
			TextView tv_data2;
			TextView tv_data3;
			TextView tv_data4;
			TextView tv_data5;
			Button btn_look;
		}
	}

	private void cancelTask() {
		// Goes through the shared helper with the current task, which is null before the first
		// onResume.
		CommonUtil.cancelTask(new AsyncTask[] { mSubjectListTask });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the load when the screen is destroyed, so its post-execute step does not update
		// a finished activity.
		cancelTask();
	}

}
