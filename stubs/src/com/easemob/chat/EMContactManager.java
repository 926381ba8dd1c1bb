// Stand-in for the EaseMob chat SDK's com.easemob.chat.EMContactManager.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMContactManager {
	private static final EMContactManager INSTANCE = new EMContactManager();

	public static EMContactManager getInstance() {
		return INSTANCE;
	}

	/** This replacement keeps no friend roster (the app adds none), so the list is empty. */
	public List<String> getContactUserNames() {
		return new ArrayList<String>();
	}
}
