// Stand-in for the EaseMob chat SDK's com.easemob.chat.EMContact.
package com.easemob.chat;

public class EMContact {
}
