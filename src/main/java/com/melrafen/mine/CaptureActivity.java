/*
 * Scans QR codes from the camera preview with ZBar and accepts only text wrapped in UFBEGIN…UFEND
 * markers. The payload is then routed by the "activityFrom" extra: a SOAP call scoring a private
 * course, a SOAP call adding a follow relation, a hand-off to SignGroupCourseActivity, or by
 * default a SOAP call binding a subject. The camera is opened in onCreate, reopened in onResume
 * whenever onPause has released and nulled it, and released in onPause. On a hit the preview
 * callback stops the camera, and only continuePreview restarts it. The three AsyncTasks share the
 * static retCode: each one writes it in doInBackground and reads it in onPostExecute.
 */
package com.melrafen.mine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.melrafen.MyApplication;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.bean.SoapResult;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.mine.zbar.CameraPreview;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.DialogUtils;
import com.melrafen.utils.DialogUtils.CommonDialogListener;
import com.melrafen.utils.DialogUtils.DialogListener;
import com.melrafen.utils.LogUtils;
import com.melrafen.utils.SoapUtil;

import java.util.ArrayList;
import java.util.HashMap;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.ksoap2.serialization.SoapObject;

/**
 * Handles the back button itself; every other view interaction goes through the camera callbacks,
 * the dialogs and the tasks.
 */
public class CaptureActivity extends BaseActivity implements OnClickListener {
	private ImageScanner scanner;

	/**
	 * Set once a decoded frame has been handled, whether its text was valid or not.
	 * continuePreview restarts the camera only while this is true, so a confirm tap cannot restart
	 * a preview that is already running.
	 */
	private boolean barcodeScanned = false;
	/**
	 * Read by doAutoFocus, so the one-second focus loop stops issuing autoFocus calls once the
	 * preview has been halted.
	 */
	private boolean previewing = true;

	private CameraPreview mPreview;
	private FrameLayout preview;
	private Camera mCamera;
	private Handler autoFocusHandler;
	private ImageButton btn_back;
	private TextView tv_title;

	private Intent intent;
	private String activityFrom;
	private String classGuid;
	private String evaluation;
	private int score;
	private TextView tv_club_name;
	/**
	 * 是否验证失败
	 */
	private boolean isTokenInvalid = false;
	
	/**
	 * Written on the task threads and read in onPostExecute. It holds the last server return code,
	 * where "0" means success, and stays null when the request itself fails.
	 */
	private static String retCode;// 返回值
	/**
	 * Assigned in onCreate and handed out by getInstance. It still refers to this activity after
	 * it finishes.
	 */
	private static CaptureActivity instance = null;
	
	private SharedPreferences spPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		changeSkin(findViewById(R.id.title));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		spPreferences = this.getSharedPreferences(Constant.SHAREDPREFERENCE,
				Context.MODE_PRIVATE);
		
		autoFocusHandler = new Handler();
		mCamera = getCameraInstance();

		/* Instance barcode scanner */
		scanner = new ImageScanner();
		// The density values make ZBar sample every third pixel column and row, which speeds up
		// scanning of each frame.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		// getCameraInstance may return null after calling finish when the camera cannot be opened.
		// That null camera is passed to CameraPreview as is.
		mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
		preview = (FrameLayout) findViewById(R.id.capture_preview);
		preview.addView(mPreview);

		instance = this;
		
		// The extras must be read before findViews, because findViews chooses the prompt texts
		// from activityFrom.
		activityFrom = getIntent().getStringExtra("activityFrom");
		classGuid = getIntent().getStringExtra("classGuid");
		evaluation = getIntent().getStringExtra("evaluation");
		score = getIntent().getIntExtra("score", 0);
		findViews();

		MyApplication.getInstance().addActivity(this);
	}
	public static CaptureActivity getInstance() {
		return instance;
	}
	private void findViews() {
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		tv_club_name = (TextView) findViewById(R.id.tv_club_name);
		tv_title = (TextView) findViewById(R.id.tv_title);
		
		if("MineCourseRankActivity".equals(activityFrom)) {
			tv_club_name.setText("请扫描会员的移动应用中生成的二维码");
			tv_title.setText("扫描会员动态二维码");
		}else if("ProgressActivity".equals(activityFrom)) {
			tv_club_name.setText("请扫描您喜欢的人的二维码");
		}else if("CoachGroupCourseDetailActivity".equals(activityFrom)) {
			// groupClassGuid is filled only for this caller. onPreviewFrame forwards it to
			// SignGroupCourseActivity.
			groupClassGuid = getIntent().getStringExtra("groupClassGuid");
			tv_title.setText("扫描会员动态二维码");
			tv_club_name.setText("请扫描会员移动应用中生成的二维码");
		}

		btn_back.setOnClickListener(this);
	}
	
	/**
	 * The focus loop: autoFocusCB posts this runnable, and the runnable calls autoFocus again
	 * while previewing is true.
	 */
	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	/**
	 * The data buffer is read as Y800 (8-bit grayscale) of width×height bytes. With the default
	 * NV21 preview format, this is exactly the luminance plane at the front of the buffer.
	 */
	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Size size = parameters.getPreviewSize();

			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			int result = scanner.scanImage(barcode);

			// scanImage returns the number of symbols found, so a non-zero value means at least
			// one decode. Clearing the callback and stopping the preview here keeps further frames
			// from starting duplicate requests while the dialog or request is pending.
			if (result != 0) {
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				SymbolSet syms = scanner.getResults();
				// Each decoded symbol is dispatched in turn. The loop exits on the first invalid
				// one, so with a valid symbol followed by an invalid one, one request is sent and
				// the invalid-code dialog appears as well.
				for (Symbol sym : syms) {
					String syStr = processScanResult(sym.getData());
					if(syStr == null) {//条码无效
						barcodeScanned = true;
						return;
					}
					if("MineCourseRankActivity".equals(activityFrom)) {
						new TrainerUpdatePrivateServiceScoreByScanAsyncTask().execute(classGuid, score+"", evaluation, Constant.GUID, Constant.UTOKEN, syStr);
					}else if("ProgressActivity".equals(activityFrom)) {
						new SnsRelationByScanAsyncTask().execute(syStr, Constant.GUID, Constant.UTOKEN);
					}else if("CoachGroupCourseDetailActivity".equals(activityFrom)) {
						Intent intent = new Intent(CaptureActivity.this, SignGroupCourseActivity.class);
						intent.putExtra("groupClassGuid", groupClassGuid);
						intent.putExtra("trainerGuid", Constant.GUID);
						intent.putExtra("token", Constant.UTOKEN);
						intent.putExtra("scanResult", syStr);
						intent.putExtra("activityFrom", "CaptureActivity");
						startActivity(intent);
					}else {
						new BindSubjectByScanNewAsyncTask().execute(syStr, Constant.GUID, Constant.UTOKEN);
					}
					// Setting this flag lets a later dialog confirm call continuePreview and
					// resume scanning.
					barcodeScanned = true;
				}
			}
		}
	};
	private String groupClassGuid;
	private ArrayList<HashMap<String, String>> BindSubjectByScanNew_arrayList;

	// Mimic continuous auto-focusing
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};
	
	
	/**
	 * Reattaches previewCb before startPreview so that new frames are scanned again, then restarts
	 * the focus loop.
	 */
	private void continuePreview() {
		if (barcodeScanned) {
			barcodeScanned = false;
			if (null != mCamera) {
				mCamera.setPreviewCallback(previewCb);
				mCamera.startPreview();
				previewing = true;
				mCamera.autoFocus(autoFocusCB);
			}
		}
	}

	/**
	 * Returns the payload with the markers removed, for example "UFBEGINab12UFEND" gives "ab12".
	 * replace removes every occurrence, including any inside the payload. For a non-empty string
	 * without both markers, it shows the invalid-code dialog and returns null. Null or empty input
	 * returns null with no dialog.
	 */
	private String processScanResult(String scanResult) {
		String result = null;
		if(!TextUtils.isEmpty(scanResult)) {
			if(scanResult.startsWith("UFBEGIN") && scanResult.endsWith("UFEND")) {
				result = scanResult.replace("UFBEGIN", "").replace("UFEND", "");
			}else {
				String title = "";
				String message = "该二维码无效，请核实!";
				String confirmBtnText = "继续扫描";
				String cancelBtnText = "退出";
				Boolean isHasCancel = false;
				Boolean canCancel = false;
				
				// Confirm resumes scanning through continuePreview. Cancel finishes the activity.
				DialogUtils.showCommonDialog(this, title, message, confirmBtnText, cancelBtnText, isHasCancel, canCancel, new CommonDialogListener() {		
					@Override
					public void onConfirm() {
						continuePreview();
					}
					
					@Override
					public void onCancel() {
						finish();
					}
				});
			}
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		com.melrafen.utils.Constant.initServerData(getApplicationContext());
		// On the first resume after onCreate, mCamera is already open and this block is skipped.
		// After an onPause it rebuilds the camera, scanner and preview. The local preview finds
		// the same FrameLayout as the field, so onPause can still remove the view through the
		// field.
		if (null == mCamera) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			previewing = true;
			autoFocusHandler = new Handler();
			mCamera = getCameraInstance();

			/* Instance barcode scanner */
			scanner = new ImageScanner();
			scanner.setConfig(0, Config.X_DENSITY, 3);
			scanner.setConfig(0, Config.Y_DENSITY, 3);

			mPreview = new CameraPreview(this, mCamera, previewCb,
					autoFocusCB);
			FrameLayout preview = (FrameLayout) findViewById(R.id.capture_preview);
			preview.addView(mPreview);
		}
	}

	@Override
	protected void onPause() {
		// The preview is stopped and the callback cleared before release, so no frame reaches
		// previewCb after the camera is released. mPreview is removed from the layout so that
		// onResume can add a fresh one. Any exception is printed and swallowed.
		try {
			super.onPause();
			MobclickAgent.onPause(this);
			if (null != mCamera) {
				previewing = false;
				mCamera.stopPreview();
				preview.removeView(mPreview);
				mCamera.setPreviewCallback(null);
				mCamera.release();
				mCamera = null;
				mPreview = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Camera getCameraInstance() {
		Camera c = null;
		try {
			// Camera.open() with no argument opens the first back-facing camera. It throws when
			// the camera is busy or unavailable, which lands in the catch block.
			c = Camera.open();
		} catch (Exception e) {
			finish();
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Runs from onDestroy. It does nothing when onPause has already released and nulled the
	 * camera.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseCamera();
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
	/**
	 * 调用WebService，读取返回码
	 * 
	 * @param methodName
	 * @param name
	 * @param value
	 */
	public static HashMap<String, String> getSoapResultForTrainerUpdatePrivateServiceScoreByScan(String methodName, String[] name,
			String[] value) {
		// The returned map is always empty; callers read the outcome only from retCode. retCode is
		// cleared first, so it stays null when the request returns null or parsing throws.
		HashMap<String, String> map = new HashMap<String, String>();
		retCode = null;

		// 1、调用WebService返回SoapObject类型的result
		SoapObject result = ServerRequestApi.doSoapRequest(methodName, name,
				value);

		SoapObject soapChilds;
		if (result != null) {
			try {
				String retCodeKey = "VALUE";
				/*
				 * 设置返回码
				 */
				soapChilds = (SoapObject) result.getProperty(0);
				retCode = soapChilds.getProperty(retCodeKey).toString();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	/**
	 * 教练扫码评课：TrainerUpdatePrivateServiceScoreByScan
	 */
	class TrainerUpdatePrivateServiceScoreByScanAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(CaptureActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// flag simply mirrors result. On failure, codes 1–5 each get a specific message, and
			// any other code, including null, shows none.
			Boolean flag = true;
			if (result) {
				flag = true;
			}else {
				flag = false;
				if("1".equals(retCode)) {//教练不存在
					CroutonUtil.showCrouton(CaptureActivity.this, "教练不存在！", 2);
				}else if("2".equals(retCode)) {//其它错误
					CroutonUtil.showCrouton(CaptureActivity.this, "其它错误！", 2);
				}else if("3".equals(retCode)) {//用户二维码已过期
					CroutonUtil.showCrouton(CaptureActivity.this, "用户二维码已过期！", 1);
				}else if("4".equals(retCode)) {//该用户没有预约这节私教课
					CroutonUtil.showCrouton(CaptureActivity.this, "该用户没有预约这节私教课！", 1);
				}else if("5".equals(retCode)) {//课程卡剩余次数不足
					CroutonUtil.showCrouton(CaptureActivity.this, "课程卡剩余次数不足！", 3);
				}
			}
				
			
				// The result screen opens on both outcomes. This activity finishes only on
				// success, so after a failure the user returns here to a stopped preview.
				intent = new Intent(CaptureActivity.this, MineCourseUploadResultActivity.class);
				intent.putExtra("isSuccess", flag);
				startActivity(intent);
				if(flag) {
					CaptureActivity.this.finish();
				}
				AndroidTools.cancleProgressDialog(CaptureActivity.this);
			
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String classGuid = "classGuid"; // 课程GUID
			String score = "score"; // 打分
			String evaluation = "evaluation";// 评价
			String trainerGuid = "trainerGuid";// 教练Guid
			String token = "token";
			String scanResult = "scanResult";// 二维码

			String[] name = new String[] { classGuid, score, evaluation,
					trainerGuid, token, scanResult };
			// The order of params must match name: classGuid, score, evaluation, trainerGuid,
			// token, scan text. This is the order in which the preview callback calls execute,
			// with score passed as a string, for example 4 becomes "4".
			String[] value = new String[] { params[0], params[1], params[2],
					params[3], params[4], params[5] };

			getSoapResultForTrainerUpdatePrivateServiceScoreByScan("TrainerUpdatePrivateServiceScoreByScan", name, value);
			if ("0".equals(retCode)) {
				return true;
			} else {
				// The token check runs only on the failure path, with the same method name and
				// parameters that were just sent.
				isTokenInvalid = AndroidTools.checkIsTokenValid("TrainerUpdatePrivateServiceScoreByScan", name,
						value, 2);
				return false;
			}
		}
	}
	/**
	 * 扫码添加关注：SnsRelationByScan
	 */
	class SnsRelationByScanAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(CaptureActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			Boolean flag = true;
			if (result) {
				flag = true;
			}else {
				flag = false;
				if("1".equals(retCode)) {//用户验证失败
					CroutonUtil.showCrouton(CaptureActivity.this, "用户验证失败！", 2);
				}else if("2".equals(retCode)) {//其它错误
					CroutonUtil.showCrouton(CaptureActivity.this, "其它错误！", 2);
				}else if("3".equals(retCode)) {//二维码过期
					CroutonUtil.showCrouton(CaptureActivity.this, "二维码过期！", 1);
				}
			}
			String title = "添加结果";
			// The message depends only on flag. The specific failure reason has already been shown
			// in the crouton above.
			String message = flag?"添加成功":"添加失败，请重试!";
			String confirmBtnText = "";
			String cancelBtnText = "";
			Boolean isHasCancel = true;
			Boolean canCancel = false;
			final boolean isSuccess = flag;
			DialogUtils.showCommonDialog(CaptureActivity.this, title, message, confirmBtnText, cancelBtnText, isHasCancel, canCancel, new CommonDialogListener() {
				
				@Override
				public void onConfirm() {
					// isSuccess is captured as final so the listener can use it. On success the
					// activity closes; on failure scanning resumes for another try.
					if(isSuccess) {
						CaptureActivity.this.finish();
					}else {
						continuePreview();
					}
				}
				
				@Override
				public void onCancel() {
				}
			});
			AndroidTools.cancleProgressDialog(CaptureActivity.this);
			
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String scanResult = "scanResult";// 二维码
			String memberGuid = "memberGuid";// 会员Guid
			String token = "token";
			

			String[] name = new String[] { scanResult, memberGuid, token };
			// memberGuid receives Constant.GUID, which is the second argument passed to execute.
			String[] value = new String[] { params[0], params[1], params[2]};

			// The helper is reused for this method because only retCode matters here; the returned
			// map is ignored.
			getSoapResultForTrainerUpdatePrivateServiceScoreByScan("SnsRelationByScan", name, value);
			if ("0".equals(retCode)) {
				return true;
			} else {
				isTokenInvalid = AndroidTools.checkIsTokenValid("SnsRelationByScan", name,
						value, 2);
				return false;
			}
		}
	}
	/**
	 * 扫码绑定主体：BindSubjectByScanNew
	 */
	private class BindSubjectByScanNewAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(CaptureActivity.this);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			String scanResult = "scanResult";// 二维码
			String memberGuid = "memberGuid";// 会员Guid
			String memberToken = "memberToken";
			String[] name = new String[] { scanResult, memberGuid, memberToken};
			String[] value = new String[] { params[0], params[1], params[2]};
			// These columns are requested for each returned row and end up as keys in the maps
			// inside soapResult.getDatas().
			String[] properties = new String[] {"SUB_NAME", "SUB_GUID",	"SUB_AVATARURL", "CLUB_NAME", "CLUB_GUID", "CLUB_LOGOURL"};
			SoapResult soapResult = SoapUtil.getSoapResult_order("BindSubjectByScanNew", name, value, properties);
			
			if (soapResult == null) {
				return false;
			} else {
				// retCode is updated only when a result came back. When soapResult is null,
				// onPostExecute reads whatever retCode already held.
				retCode = soapResult.getRetCode();
				if(BindSubjectByScanNew_arrayList != null){
					BindSubjectByScanNew_arrayList.clear();
				}else{
					BindSubjectByScanNew_arrayList = new ArrayList<HashMap<String, String>>();
				}
				// The list is replaced with a fresh copy of the returned rows. As an ArrayList of
				// HashMaps, it is Serializable and can be passed as the "datas" extra below.
				BindSubjectByScanNew_arrayList = new ArrayList<HashMap<String, String>>(soapResult.getDatas());
				if ("0".equals(retCode)) {
					return true;
				} else {
					isTokenInvalid = AndroidTools.checkIsTokenValid("BindSubjectByScanNew", name,
							value, 2);
					return false;
				}
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				//跳转
				intent = new Intent(CaptureActivity.this,BindCodeActivity.class);
				intent.putExtra("datas",BindSubjectByScanNew_arrayList);
				LogUtils.i("BindSubjectByScanNew_arrayList:" + BindSubjectByScanNew_arrayList.toString());
				startActivity(intent);
				CaptureActivity.this.finish();
			}else {
				// This message is the default for any code other than 1, 2 or 3, including a null
				// result.
				String message = "其他错误";
				if("1".equals(retCode)) {//该主体已经绑定其他用户
					message  = "该主体已经绑定其他用户";
				}else if("2".equals(retCode)) {//主体不存在
					message  = "主体不存在";
				}else if("3".equals(retCode)) {//其它错误
					message  = "其它错误";
				}
			
				DialogUtils.signoutPopwindow(CaptureActivity.this, message, new DialogListener() {
					
					@Override
					public void dialogConfirm(Object... object) {
						// Confirm resumes scanning. Cancel leaves the preview stopped.
						continuePreview();
					}
					
					@Override
					public void dialogCancel() {
					}
				});
			}
			// The progress dialog is dismissed on both branches, after the next screen or dialog
			// has been requested.
			AndroidTools.cancleProgressDialog(CaptureActivity.this);
		}
	}
}
