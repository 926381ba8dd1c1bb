// Stand-in for the EaseMob chat SDK's com.easemob.chat.EMGroup: a chat group known by its id.
package com.easemob.chat;

public class EMGroup extends EMContact {
	private String groupId;

	public EMGroup(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}
}
