// Stand-in for the EaseMob chat SDK's com.easemob.chat.EMGroupManager.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroupManager {
	private static final EMGroupManager INSTANCE = new EMGroupManager();

	public static EMGroupManager getInstance() {
		return INSTANCE;
	}

	/** Nothing is stored on disk here, so there is nothing to load. */
	public void loadAllGroups() {
	}

	/** There is no chat server here to fetch groups from. */
	public void getGroupsFromServer() {
	}

	/** The app creates and joins no groups, so there are none. */
	public List<EMGroup> getAllGroups() {
		return new ArrayList<EMGroup>();
	}
}
