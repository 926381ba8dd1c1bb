/*
 * Performs a subject binding request and shows its outcome. onCreate builds the UI and starts
 * MyAsyncTask on the thread pool with the identifier and password from the launching intent plus
 * the member GUID and token from Constant. The worker calls the static getSoapResult, which stores
 * the server's status in mRetValue and the returned rows in mData. onPostExecute then shows either
 * the list of subject and club rows or a failure message chosen from that status. Tapping a row
 * opens ClubDetailActivity for its CLUB_GUID, and onDestroy passes the task to
 * CommonUtil.cancelTask.
 */
package com.melrafen.mine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MainActivity;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

@SuppressLint("NewApi")
public class MineSubjectBindResultActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
	/**
	 * Static, written by getSoapResult on the worker thread and read in onPostExecute. It is
	 * cleared before each request and set only when a response arrives and VALUE can be read.
	 */
	private static String mRetValue;
	private BindSubjectResultAdapter mAdapter;
	private ArrayList<HashMap<String, String>> mData;
	private ListView mListView;
	private boolean mIsTokenInvalid = false;
	private MyAsyncTask mMyTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bindsubject_result);
		changeSkin(findViewById(R.id.title));
		initWidget();
		initData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		changeSkin(findViewById(R.id.title));
	}

	private void initData() {
		// Requires extras from the launching intent; if there are none, getExtras returns null and
		// the next line throws.
		Bundle bundle = getIntent().getExtras();
		String subjectUnique_Id = bundle.getString("subjectUnique_Id");
		String subjectPsw = bundle.getString("subjectPsw");
		mMyTask = new MyAsyncTask();
		// The GUID and token are taken from Constant at this moment rather than from the
		// memberGuid and memberToken extras; initData runs in onCreate, before this activity's
		// onResume refreshes Constant.
		mMyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { subjectUnique_Id, subjectPsw ,Constant.GUID, Constant.UTOKEN});
	}

	private void initWidget() {
		mListView = (ListView) findViewById(R.id.bookGroupList);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.button:
			Intent intent = new Intent(MineSubjectBindResultActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 请求服务端，返回解析SoapResonse
	 */
	public static ArrayList<HashMap<String, String>> getSoapResult(String method, String[] keys, String[] values,
			String[] properties, int layer) {
		ArrayList<HashMap<String, String>> datalist = new ArrayList<HashMap<String, String>>();
		SoapObject detail = ServerRequestApi.doSoapRequest(method, keys, values);
		if (detail != null) {
			try {
				// The status sits in VALUE of the first child; records are read from index 2
				// onward, so the first two properties of that child never become rows.
				SoapObject objectChild = (SoapObject) detail.getProperty(0);
				// Stored before any row is parsed, so an exception in the loop keeps this status,
				// and the caller may report success with only the rows built before the failure.
				mRetValue = objectChild.getPropertyAsString("VALUE");
				for (int k = 2; k < objectChild.getPropertyCount(); k++) {
					SoapObject sopSoapObject = (SoapObject) objectChild.getProperty(k);
					HashMap<String, String> map = new HashMap<String, String>();
					for (int j = 0; j < properties.length; j++) {
						String property = properties[j];
						// Each record must be a SoapObject holding all six requested names; a
						// missing one throws and stops parsing.
						map.put(property, sopSoapObject.getProperty(property).toString());
					}
					datalist.add(map);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return datalist;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),Constant.UTOKEN_SP, "");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private class MyAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(MineSubjectBindResultActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Dismisses the progress dialog on both paths before the result is shown.
			AndroidTools.cancleProgressDialog(MineSubjectBindResultActivity.this);
			if (result) {// 获取成功
				mListView.setVisibility(View.VISIBLE);
				mAdapter = new BindSubjectResultAdapter(MineSubjectBindResultActivity.this, mData);
				mListView.setAdapter(mAdapter);
				// Must follow setAdapter, since setLvHeight measures the rows through the list's
				// adapter.
				setLvHeight(mListView);
				mListView.setOnItemClickListener(MineSubjectBindResultActivity.this);
				((ImageView) findViewById(R.id.image)).setBackgroundResource(R.drawable.icon_verified);
				((TextView)findViewById(R.id.tv_sign_title)).setText("绑定成功");
			} else {// 获取失败
				((ImageView) findViewById(R.id.image)).setBackgroundResource(R.drawable.icon_warning);
				((TextView)findViewById(R.id.tv_sign_title)).setText("绑定失败");
				mListView.setVisibility(View.GONE);
				// Codes 1 to 4 each get a message; null (no response, or VALUE unreadable) or any
				// other code shows only the failure icon and title.
				if ("1".equals(mRetValue)) {
					CroutonUtil.showCrouton(MineSubjectBindResultActivity.this, "主体不存在；请检查输入是否有误",
							3);
				}else if ("2".equals(mRetValue)) {
					CroutonUtil.showCrouton(MineSubjectBindResultActivity.this, "主体密码错误", 3);
				}else if ("3".equals(mRetValue)) {
					CroutonUtil.showCrouton(MineSubjectBindResultActivity.this, "其它错误", 2);
				}else if ("4".equals(mRetValue)) {
					CroutonUtil.showCrouton(MineSubjectBindResultActivity.this, "该主体已经绑定其他用户", 2);
				}
				AndroidTools.tokenInvaidToOtherAct(mIsTokenInvalid, MineSubjectBindResultActivity.this);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String[] keys = { "subjectUnique_Id", "subjectPsw", "memberGuid", "memberToken" };
			String[] values = { params[0], params[1], params[2], params[3]};
			String[] properties = { "SUB_NAME", "SUB_GUID", "SUB_AVATARURL", "CLUB_NAME", "CLUB_GUID", "CLUB_LOGOURL" };
			mRetValue = null;
			mData = getSoapResult("BindSubjectNew", keys, values, properties, 1);
			// Success requires VALUE to be exactly "0"; null or any other code counts as failure.
			return "0".equals(mRetValue) ? true : false;
		}
	}

	private void setLvHeight(ListView lv) {
		ListAdapter listAdapter = lv.getAdapter();
		if (listAdapter != null) {
			int totalHeight = 0;
			for (int i = 0; i < listAdapter.getCount(); i++) {
				View listItem = listAdapter.getView(i, null, lv);
				if (listItem != null) {
					// Measuring with 0, 0 passes MeasureSpec.UNSPECIFIED for both sides, so each
					// row reports its natural height.
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
			}
			ViewGroup.LayoutParams params = lv.getLayoutParams();
			// Example: 3 rows of 120 px and a 2 px divider give 360 + 2 * 2 = 364 px; with no rows
			// the result is minus one divider height.
			params.height = totalHeight + (lv.getDividerHeight() * (listAdapter.getCount() - 1));
			// The cast requires the list's parent to supply margin-aware layout params; the
			// margins are set in pixels.
			ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) params;
			mp.setMargins(10, 10, 10, 10);// 设置列表左、上、右、下的间距
			lv.setLayoutParams(params);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
		Intent intent = new Intent(MineSubjectBindResultActivity.this, ClubDetailActivity.class);
		// postion indexes mData directly, which matches the adapter rows because the adapter was
		// built from the same list.
		intent.putExtra("clubGuId", mData.get(postion).get("CLUB_GUID"));
		startActivity(intent);
		finish();
	}

	private void cancelTask() {
		// Wraps the single task because CommonUtil.cancelTask takes an array.
		AsyncTask[] tasks = { mMyTask };
		CommonUtil.cancelTask(tasks);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelTask();
	}
}
