// Stand-in for the Umeng feedback SDK's com.umeng.fb.FeedbackAgent: there is no feedback service to sync with.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {
	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}
}
