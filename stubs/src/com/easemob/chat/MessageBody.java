// Stand-in for the EaseMob chat SDK's com.easemob.chat.MessageBody: the base of the message bodies.
package com.easemob.chat;

public abstract class MessageBody {
}
