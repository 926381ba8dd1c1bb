// Stand-in for the JPush SDK's cn.jpush.android.api.JPushInterface. There is no push service here,
// so nothing is registered; the callback is told the alias and tags were set (code 0).
package cn.jpush.android.api;

import java.util.Set;

import android.content.Context;

public class JPushInterface {
	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		callback.gotResult(0, alias, tags);
	}
}
