/*
 * Holds one message list item: an id, a title, a time, a sender name, a portrait drawable and a
 * read flag. It has an empty constructor and one that sets the four strings, plus a getter and
 * setter for each field. getIs_read/GetIsRead and setIs_read/SetIsRead are two pairs of accessors
 * over the same is_read field.
 */
package com.melrafen.message;

import android.graphics.drawable.Drawable;

public class MessageItemAttr {
	String ID,messageTitle,messageTime,messageSender;
	Drawable message_potrait;
	int is_read;
	
	public int getIs_read() {
		return is_read;
	}
	public void setIs_read(int is_read) {
		this.is_read = is_read;
	}
	public Drawable getMessage_potrait() {
		return message_potrait;
	}
	public void setMessage_potrait(Drawable message_potrait) {
		this.message_potrait = message_potrait;
	}
	public MessageItemAttr() {
		
	}
	public MessageItemAttr(String iD, String messageTitle, String messageTime,
			String messageSender) {
		// The portrait and the read flag keep their default values, null and 0.
		super();
		ID = iD;
		this.messageTitle = messageTitle;
		this.messageTime = messageTime;
		this.messageSender = messageSender;
	}
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		ID = iD;
	}
	public String getMessageTitle() {
		return messageTitle;
	}
	
	public int GetIsRead() {
		return is_read;
	}
	public void setMessageTitle(String messageTitle) {
		this.messageTitle = messageTitle;
	}
	public String getMessageTime() {
		return messageTime;
	}
	public void setMessageTime(String messageTime) {
		this.messageTime = messageTime;
	}
	public String getMessageSender() {
		return messageSender;
	}
	public void setMessageSender(String messageSender) {
		this.messageSender = messageSender;
	}
	
	public void SetIsRead(int is_read){
		this.is_read = is_read;
	}
	
}
