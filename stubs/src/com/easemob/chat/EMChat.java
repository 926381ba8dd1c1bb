// Stand-in for the EaseMob chat SDK's com.easemob.chat.EMChat.
package com.easemob.chat;

public class EMChat {
	private static final EMChat INSTANCE = new EMChat();

	public static EMChat getInstance() {
		return INSTANCE;
	}

	/** The app tells the SDK that its receivers are in place; nothing here waits for it. */
	public void setAppInited() {
	}
}
