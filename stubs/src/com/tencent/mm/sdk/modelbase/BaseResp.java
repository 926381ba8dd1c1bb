// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseResp: the WeChat app's answer to a
// request (0 done, -2 cancelled by the user, other values failed).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;
}
