/*
 * Receives WeChat Pay results. handleIntent passes each incoming intent on to onResp, which stores
 * the result code in a static field for the pay screen and closes this activity.
 */
package com.melrafen.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.melrafen.utils.Constant;

/**
 * 微信支付结果：保存结果码给支付页读取，然后关闭
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * -4 means no pay result is waiting; otherwise 0 paid, -2 cancelled, other values failed.
	 */
	private static int errCode = -4;

	/**
	 * Created in onCreate and reused by onNewIntent, which can only run after onCreate.
	 */
	private IWXAPI api;

	public static int getErrCode() {
		return errCode;
	}

	public static void setErrCode(int code) {
		errCode = code;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, Constant.WX_APP_ID, true);
		// Nothing from WeChat to hand on: nothing to show either.
		if (!api.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newer intent.
		setIntent(intent);
		if (!api.handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// The field is static, so the value outlives this activity until setErrCode resets it.
		errCode = resp.errCode;
		finish();
	}
}
