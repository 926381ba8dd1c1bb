/*
 * Shows the result of a trainer signing a member into a group class. initData reads the intent
 * extras, and "activityFrom" picks one of two SOAP calls. From CaptureActivity it sends the class
 * GUID, scanned result, trainer GUID and token to TrainerSignforMemberScan. From
 * CoachGroupCourseDetailActivity it sends the class-member GUID, trainer GUID and token to
 * TrainerSignforMember. On the worker thread, getSoapResult fills the static mRetValue and
 * mErroMessage and returns the member's name and avatar. onPostExecute shows either the success
 * layout with those fields or the error layout with the server message.
 */
package com.melrafen.mine;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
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
import com.melrafen.utils.SharedPreferenceUtils;
import com.melrafen.view.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

@SuppressLint("NewApi")
public class SignGroupCourseActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * "0" means success. It is reset to null before each request and again if parsing throws.
	 */
	private static String mRetValue;
	/**
	 * Assigned only when the response's first child parses, and never reset, so it can still hold
	 * an earlier message.
	 */
	private static String mErroMessage;
	/**
	 * Read by both initData and doInBackground to pick the same branch. It is set before execute
	 * is called. If it matches neither name, no task starts.
	 */
	private String mActivityFrom;

	/**
	 * Written on the worker thread and read in onPostExecute only when result is true; in that
	 * case the list holds exactly one map.
	 */
	private ArrayList<HashMap<String, String>> mData;

	private RelativeLayout mSucessLayout;
	private RelativeLayout mErrorLayout;

	private ImageView mAvatarView;
	private TextView mTvName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signgroup_course_result);
		changeSkin(findViewById(R.id.title));
		initWidget();
		initData();
	}

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		// Assumes the intent carries extras; getExtras() null would throw here.
		mActivityFrom = bundle.getString("activityFrom");
		if ("CaptureActivity".equals(mActivityFrom)) {
			String classGuid = bundle.getString("groupClassGuid");
			String coachGuid = bundle.getString("trainerGuid");
			String memberGuid = bundle.getString("scanResult");
			// The argument order matches keyArr in doInBackground: params[0]..params[3].
			new MyAsyncTask().execute(classGuid, memberGuid, coachGuid, Constant.UTOKEN);
		} else if ("CoachGroupCourseDetailActivity".equals(mActivityFrom)) {
			String groupClassMemberGuid = bundle.getString("groupClassMemberGuid");
			String trainerGuid = bundle.getString("trainerGuid");
			// Three arguments here, matching the three keys of the TrainerSignforMember branch.
			new MyAsyncTask().execute(groupClassMemberGuid, trainerGuid, Constant.UTOKEN);
		}
	}

	private void initWidget() {
		mSucessLayout = (RelativeLayout) findViewById(R.id.success_result);
		mErrorLayout = (RelativeLayout) findViewById(R.id.rl_layout);
		// The view is a RoundedImageView but is kept as an ImageView, since only displayImage uses
		// it.
		mAvatarView = (RoundedImageView) findViewById(R.id.iv_avater);
		mTvName = (TextView) findViewById(R.id.tv_name);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.bt_return).setOnClickListener(this);
		findViewById(R.id.bt_go_on).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// All three buttons simply finish the activity.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.bt_return:
			finish();
			break;
		case R.id.bt_go_on:
			finish();
			break;

		default:
			break;
		}
	}

	class MyAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(SignGroupCourseActivity.this);
		};

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The dialog is dismissed before either layout is shown.
			AndroidTools.cancleProgressDialog(SignGroupCourseActivity.this);
			if (result) {

				// Indexing mData at 0 holds up because result true means VALUE was "0" and no
				// exception occurred. A thrown exception would have reset mRetValue to null before
				// the map was added.
				mSucessLayout.setVisibility(View.VISIBLE);
				mErrorLayout.setVisibility(View.GONE);

				// 填充界面数据
				ImageLoader.getInstance().displayImage(Constant.IMAGEURL + mData.get(0).get("MEMBER_AVATAR"),
						mAvatarView, MyApplication.getDefImageOptions(), MyApplication.getLoadingListener());
				mTvName.setText(mData.get(0).get("MEMBER_REALNAME"));
			} else {
				mSucessLayout.setVisibility(View.GONE);
				mErrorLayout.setVisibility(View.VISIBLE);
				TextView erroTextView = (TextView) findViewById(R.id.tv_error);
				erroTextView.setText(mErroMessage);
				// Called on every failure, including ones caused by a network error or a parse
				// error.
				AndroidTools.tokenInvaidToOtherAct(false, SignGroupCourseActivity.this);
			}
		};

		@Override
		protected Boolean doInBackground(String... params) {

			if ("CaptureActivity".equals(mActivityFrom)) {
				String methodName = "TrainerSignforMemberScan";
				String keyArr[] = { "groupClassGuid", "scanResult", "trainerGuid", "token" };
				String valueArr[] = { params[0], params[1], params[2], params[3] };
				String[] properties = { "MEMBER_REALNAME", "MEMBER_AVATAR" };

				mData = SignGroupCourseActivity.getSoapResult(methodName, keyArr, valueArr, properties, 1);

			} else if ("CoachGroupCourseDetailActivity".equals(mActivityFrom)) {
				String methodName = "TrainerSignforMember";
				String keyArr[] = { "groupClassMemberGuid", "trainerGuid", "token" };
				String valueArr[] = { params[0], params[1], params[2] };
				String[] properties = { "MEMBER_REALNAME", "MEMBER_AVATAR" };

				mData = SignGroupCourseActivity.getSoapResult(methodName, keyArr, valueArr, properties, 1);
			}

			// Success is decided only by VALUE; an empty ERRORMESSAGE does not matter.
			return ("0").equals(mRetValue) ? true : false;
		}

	}

	public static ArrayList<HashMap<String, String>> getSoapResult(String methodName, String[] keyArr, String[] valueArr,
			String[] properties, int num) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		// Cleared first so a value from a previous request cannot be mistaken for success.
		mRetValue = null;
		SoapObject detail = ServerRequestApi.doSoapRequest(methodName, keyArr, valueArr);
		if (null != detail) {
			try {
				SoapObject ss = (SoapObject) detail.getProperty(0);
				// A missing VALUE or ERRORMESSAGE throws, and the catch below turns that into
				// failure.
				mRetValue = ss.getPropertyAsString("VALUE");
				mErroMessage = ss.getPropertyAsString("ERRORMESSAGE");
				if (mRetValue.equals("0")) {
					// Each requested property is copied from the MEMBER child via toString(). If
					// one is missing, the exception skips list.add, so a half-filled map is never
					// returned.
					SoapObject so = (SoapObject) ss.getProperty("MEMBER");
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < properties.length; i++) {
						String propertie = properties[i];
						map.put(propertie, so.getProperty(propertie).toString());
					}

					list.add(map);

				}

			} catch (Exception e) {
				// Forces onPostExecute onto the error branch for any cast or lookup failure.
				mRetValue = null;
				e.printStackTrace();
			}
		}

		return list;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		// This fallback runs after onCreate has already passed Constant.UTOKEN to the task, so it
		// only affects later requests.
		if (AndroidTools.checkIfNULL(Constant.GUID) || AndroidTools.checkIfNULL(Constant.UTOKEN)) {
			Constant.GUID = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),
					Constant.GUID_SP, "");
			Constant.UTOKEN = (String) SharedPreferenceUtils.get(MyApplication.getGoalSharedPreferences(),
					Constant.UTOKEN_SP, "");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
