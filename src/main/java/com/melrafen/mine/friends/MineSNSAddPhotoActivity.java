/*
 * Lets the user pick one picture, preview it, and upload it with a description and a body-part
 * text through the UploadSnsPhoto SOAP call. The picked file is decoded into mPhotoBitmap, and
 * upload turns that bitmap into the task's string arguments. On success the screen returns
 * RESULT_PHOTO_ADDED and closes. On failure it stays open and may send the user to login.
 */
package com.melrafen.mine.friends;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.more.MyAccountActivity;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.CommonUtil;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * 添加进度照片：选一张图片，写上说明和部位后上传
 */
public class MineSNSAddPhotoActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Result code the photo lists read as "a photo was added".
	 */
	static final int RESULT_PHOTO_ADDED = 1002;
	private static final int REQUEST_IMAGE = 100;

	private ImageView mImgPhoto;
	private EditText mEtDescribe;
	private EditText mEtShotPart;
	/**
	 * Stays null until a picked file decodes, and while it is null the upload button only shows a
	 * prompt.
	 */
	private Bitmap mPhotoBitmap;
	private UploadSnsPhotoAsyncTask mUploadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sns_add_photo);
		changeSkin(findViewById(R.id.title));
		mImgPhoto = (ImageView) findViewById(R.id.img_sns_photo);
		mEtDescribe = (EditText) findViewById(R.id.et_photo_describe);
		mEtShotPart = (EditText) findViewById(R.id.et_photo_part);
		mImgPhoto.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_photo_upload).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.img_sns_photo:
			Intent intent = new Intent(this, MultiImageSelectorActivity.class);
			// The selector allows the camera and caps the pick at one picture.
			intent.putExtra("show_camera", true);
			intent.putExtra("max_select_count", 1);
			intent.putExtra("select_count_mode", 0);
			startActivityForResult(intent, REQUEST_IMAGE);
			break;
		case R.id.btn_photo_upload:
			if (mPhotoBitmap == null) {
				CroutonUtil.showCrouton(this, "请先选择照片!", 2);
			} else {
				upload();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
			ArrayList<String> paths = data.getStringArrayListExtra("select_result");
			// Only the first path is used, matching the one-picture cap. A failed decode leaves
			// mPhotoBitmap null, so the user must pick again.
			if (paths != null && !paths.isEmpty()) {
				mPhotoBitmap = CommonUtil.decodeFileToBitmap(paths.get(0));
				if (mPhotoBitmap != null) {
					mImgPhoto.setImageBitmap(mPhotoBitmap);
				}
			}
		}
	}

	/**
	 * The picture travels as JPEG bytes in a hex string, like the avatar upload.
	 */
	private void upload() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		mPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		String hexString = MyAccountActivity.bytesToHexString(baos.toByteArray());
		// The name is built from the current time in the shape IMG_yyyyMMdd_HHmmss.jpg, and the
		// quotes keep IMG literal.
		String fileName = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
		mUploadTask = new UploadSnsPhotoAsyncTask();
		// The argument order must match the keys array in doInBackground: file name, hex bytes,
		// description, shot part, member guid, token.
		mUploadTask.execute(fileName, hexString, mEtDescribe.getText().toString(),
				mEtShotPart.getText().toString(), Constant.GUID, Constant.UTOKEN);
	}

	class UploadSnsPhotoAsyncTask extends AsyncTask<String, Void, Boolean> {
		private boolean isTokenInvalid;

		@Override
		protected void onPreExecute() {
			AndroidTools.showProgressDialog(MineSNSAddPhotoActivity.this);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String methodName = "UploadSnsPhoto";
			String[] keys = new String[] { "fileName", "strHexByte", "describe", "shotPart", "memberGuid", "token" };
			String[] values = new String[] { params[0], params[1], params[2], params[3], params[4], params[5] };
			// Level 1 reads VALUE from the RETURN element. After a failed request the map is empty
			// and VALUE is null.
			HashMap<String, String> map = AndroidTools.getSoapResult(methodName, keys, values, new String[] { "VALUE" }, 1);
			// Only the exact string 0 counts as success, and any other value, or none, is a
			// failure.
			if ("0".equals(map.get("VALUE"))) {
				return true;
			}
			// Checked only on failure, and it sends the same request again to see whether RETURN
			// is the TOKEN_INVALID text.
			isTokenInvalid = AndroidTools.checkIsTokenValid(methodName, keys, values, 1);
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Closed first on both paths, so no dialog stays up behind a finished screen.
			AndroidTools.cancleProgressDialog(MineSNSAddPhotoActivity.this);
			if (result) {
				// The code must be set before finish for the calling list to receive it.
				setResult(RESULT_PHOTO_ADDED);
				finish();
			} else {
				CroutonUtil.showCrouton(MineSNSAddPhotoActivity.this, "照片上传失败，请重试", 3);
				// Does nothing unless the token check above returned true.
				AndroidTools.tokenInvaidToOtherAct(isTokenInvalid, MineSNSAddPhotoActivity.this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mUploadTask is still null when no upload was started.
		CommonUtil.cancelTask(new AsyncTask[] { mUploadTask });
	}
}
