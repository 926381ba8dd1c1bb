/*
 * Shows a sign-in QR code for a class order, reusing the member-code layout with a new title.
 * onCreate reads "isGroupClass" and "classGuid" from the intent and starts SignQRCodeTask. The
 * task calls GetGroupClassSignQrCode or GetPrivateClassSignQrCode with the order GUID,
 * Constant.GUID and Constant.UTOKEN, then parses the JSON reply into a SignQrCodeBean.
 * onPostExecute encodes the bean's qrcode string as a bitmap, or shows a failure crouton when
 * parsing produced no bean.
 */
package com.melrafen.mine;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.melrafen.R;
import com.melrafen.activity.BaseActivity;
import com.melrafen.bean.SignQrCodeBean;
import com.melrafen.http.ServerRequestApi;
import com.melrafen.utils.AndroidTools;
import com.melrafen.utils.Constant;
import com.melrafen.utils.CroutonUtil;
import com.melrafen.utils.EncodingHandler;
import com.melrafen.utils.JacksonUtils;

public class SignQRCodeActivty extends BaseActivity implements View.OnClickListener {

	private ImageView mIvQRCode;
	private boolean mIsGroupClass;
	private String mClassGuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycode);
		changeSkin(findViewById(R.id.title));
		initWidget();
		// Defaults to false, which selects the private-class request.
		mIsGroupClass = getIntent().getBooleanExtra("isGroupClass", false);
		mClassGuid = getIntent().getStringExtra("classGuid");

		// The task is not stored, so nothing cancels it when the screen closes.
		new SignQRCodeTask().execute(mClassGuid, Constant.GUID, Constant.UTOKEN);
	};

	private void initWidget() {
		((TextView) findViewById(R.id.tv_title)).setText("签到二维码");
		mIvQRCode = (ImageView) findViewById(R.id.img_code);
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

	private class SignQRCodeTask extends AsyncTask<String, Void, Void> {

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the worker's write
		 * visible on the UI thread. It stays null when parsing throws.
		 */
		private SignQrCodeBean mCodeBean;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			AndroidTools.showProgressDialog(SignQRCodeActivty.this);
		}

		@Override
		protected Void doInBackground(String... params) {

			String methodName;
			String keyArr[];
			// Both branches send the same three values; only the method name and the first key
			// differ.
			String[] valueArr = new String[] { params[0], params[1], params[2] };

			if (mIsGroupClass) {
				methodName = "GetGroupClassSignQrCode";
				keyArr = new String[] { "groupClassOrderGuid", "memberGuid", "token" };
			} else {
				methodName = "GetPrivateClassSignQrCode";
				keyArr = new String[] { "privateClassOrderGuid", "memberGuid", "token" };
			}

			String jsonString = ServerRequestApi.doSoapRequestToJson(methodName, keyArr, valueArr);

			try {
				mCodeBean = JacksonUtils.json2pojo(jsonString, SignQrCodeBean.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the result is checked, so it closes on both outcomes.
			AndroidTools.cancleProgressDialog(SignQRCodeActivty.this);
			if (mCodeBean != null) {
				String qrcode = mCodeBean.getResult().getQrcode();
				try {
					// A WriterException is printed and leaves the image empty, with no crouton
					// shown.
					Bitmap qrCodeBitmap = EncodingHandler.createQRCode(qrcode, 350);
					mIvQRCode.setImageBitmap(qrCodeBitmap);
				} catch (WriterException e) {
					e.printStackTrace();
				}
			} else {
				CroutonUtil.showCrouton(SignQRCodeActivty.this, "获取二维码失败", 1);
			}

		}

	}

}
