// Stand-in for the Umeng update SDK's com.umeng.update.UmengDownloadListener.
package com.umeng.update;

public interface UmengDownloadListener {
	void OnDownloadEnd(int result);
}
