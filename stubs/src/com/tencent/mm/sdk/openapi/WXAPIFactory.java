// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory. It stands for an installed
// WeChat that shares and pays: installed, API level 0x22000001, registerApp and sendReq true. A
// share goes nowhere. A pay request is answered as a payment the user cancels: the app's
// <package>.wxapi.WXPayEntryActivity is started, and its handleIntent hands it errCode -2 through
// onResp, so no payment is ever made.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
	/** Extra of the intent that carries WeChat's answer to the app. */
	private static final String ERR_CODE = "wxapi_errcode";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public int getWXAppSupportAPI() {
				return 0x22000001;
			}

			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (req instanceof PayReq) { // -2: the user cancelled the payment
					context.startActivity(new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
							.putExtra(ERR_CODE, -2).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
				return true;
			}

			/** Hands WeChat's answer on to the handler; false for an intent that does not carry one. */
			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(ERR_CODE)) {
					return false;
				}
				BaseResp resp = new BaseResp() {
				};
				resp.errCode = intent.getIntExtra(ERR_CODE, 0);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
