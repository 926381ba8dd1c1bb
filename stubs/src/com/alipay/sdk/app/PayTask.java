// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask. No payment can be made here: pay()
// answers in the SDK's result format with a non-success status (6001, not paid).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={支付未完成};result={}";
	}
}
