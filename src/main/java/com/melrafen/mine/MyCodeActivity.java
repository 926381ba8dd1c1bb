/*
 * Shows the member's own code as a QR image. On creation it turns auto brightness off if it is on,
 * sets brightness to 255 and starts GetMemberQRCodeAsyncTask with Constant.GUID and
 * Constant.UTOKEN. The task's worker thread calls getSoapResult, which stores the response's VALUE
 * in the static mRetString. onPostExecute then encodes that string as a QR bitmap, or shows an
 * error crouton. The back button, back press and destroy each call startAutoBrightness; only the
 * back button also cancels the task.
 */
package com.melrafen.mine;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.EncodingHandler;
import com.melrafen.utils.ScreenUtils;
import com.melrafen.utils.SharedPreferenceUtils;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;

public class MyCodeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Kept only so cancelTasks can cancel the fetch when the back button is pressed.
	 */
	private GetMemberQRCodeAsyncTask mQRCodeTask;
	/**
	 * This is static, so every instance shares it. It is written on the worker thread in
	 * getSoapResult and read in onPostExecute. It is cleared before each fetch and only assigned
	 * when the response parses.
	 */
	private static String mRetString;

	private ImageView mImgCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Brightness is changed before the layout is set; each exit path later calls
		// ScreenUtils.startAutoBrightness.
		setBrightness();
		setContentView(R.layout.activity_mycode);
		changeSkin(findViewById(R.id.title));
		findViews();
	}

	private void findViews() {

		mImgCode = (ImageView) findViewById(R.id.img_code);

		findViewById(R.id.btn_back).setOnClickListener(this);

		mQRCodeTask = new GetMemberQRCodeAsyncTask();
		// THREAD_POOL_EXECUTOR runs the fetch in parallel instead of queuing it behind other
		// AsyncTasks on the default serial executor. The two arguments become params[0] and
		// params[1] in doInBackground. This runs in onCreate, before onResume's preference
		// fallback, so it uses whatever Constant holds at that moment.
		mQRCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Constant.GUID, Constant.UTOKEN);

	}

	private void setBrightness() {
		// Auto brightness is stopped only when it is on; the manual level of 255 is then applied
		// either way.
		boolean auto = ScreenUtils.isAutoBrightness(this);
		if (auto) {
			ScreenUtils.stopAutoBrightness(this);
		}
		ScreenUtils.setBrightness(this, 255);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Constant.initServerData(getApplicationContext());
		// If AndroidTools.checkIfNULL flags either value, both are reloaded from the stored
		// preferences, with "" as the default.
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
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_back:
			// Auto brightness is restored and the task cancelled before finishing, so
			// onPostExecute does not update a closing screen.
			ScreenUtils.startAutoBrightness(this);
			cancelTasks();
			finish();
			break;

		default:
			break;
		}
	}

	class GetMemberQRCodeAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(MyCodeActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// result is true only when mRetString was non-empty after the request.
			if (result) {

				try {
					// A WriterException from encoding is printed and leaves the ImageView
					// unchanged.
					Bitmap qrCodeBitmap = EncodingHandler.createQRCode(mRetString, 350);
					mImgCode.setImageBitmap(qrCodeBitmap);
				} catch (WriterException e) {
					e.printStackTrace();
				}

			} else {

				CroutonUtil.showCrouton(MyCodeActivity.this, "获取数据为空！", 1);
			}
			// The progress dialog is dismissed on both the success and the failure branch.
			AndroidTools.cancleProgressDialog(MyCodeActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String methodName = "GetMemberQRCode";
			String[] keyArr = { "memberGuid", "memberToken" };
			String[] valueArr = { params[0], params[1] };
			// Clearing the shared static first means a value left by an earlier fetch, from this
			// or another instance, cannot count as success.
			mRetString = null;
			MyCodeActivity.getSoapResult(methodName, keyArr, valueArr, 2);

			// TextUtils.isEmpty treats both null and "" as failure.
			return !TextUtils.isEmpty(mRetString) ? true : false;
		}

	}

	/**
	 * Sends the SOAP request and reads property "VALUE" of the response's first child into
	 * mRetString. A failed cast or missing property is caught and printed, and mRetString keeps
	 * its prior value (null when called from doInBackground). The returned map is the freshly
	 * created empty HashMap; num is not read.
	 */
	public static HashMap<String, String> getSoapResult(String methodName, String[] keyArr, String[] valueArr, int num) {

		HashMap<String, String> map = new HashMap<String, String>();
		SoapObject detail = ServerRequestApi.doSoapRequest(methodName, keyArr, valueArr);

		if (null != detail) {
			try {
				SoapObject ss = (SoapObject) detail.getProperty(0);
				mRetString = ss.getProperty("VALUE").toString();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	private void cancelTasks() {
		// Wraps the single task in the array form that CommonUtil.cancelTask takes.
		AsyncTask<?, ?, ?>[] tasks = { mQRCodeTask };
		CommonUtil.cancelTask(tasks);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ScreenUtils.startAutoBrightness(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenUtils.startAutoBrightness(this);
	}

}
