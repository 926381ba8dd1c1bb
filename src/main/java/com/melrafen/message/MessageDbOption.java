/*
 * Stores chat messages in the local "message" table through a DatabaseHelper that is opened lazily
 * on first use. Inserts skip any message whose mguid already exists, list inserts run in one
 * transaction, and reads page backward in time by send_time. Every method goes through
 * getDbInstance, so one writable database is reused for the object's lifetime.
 */
package com.melrafen.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageDbOption {
	SQLiteDatabase db=null;
	DatabaseHelper database;
	String TABLE_MESSAGE = "message";
	private Context context; 
	public MessageDbOption(Context cx){
		this.context=cx;
	}
	//初始化数据库连接
	public SQLiteDatabase getDbInstance(){
		// The helper and the database are each created once and reused on later calls.
		if(database==null){
			database=new DatabaseHelper(context);
		}
		if(db==null){
			db=database.getWritableDatabase();
		}
		return db;
	}

	/**
	 * 插入消息
	 */
	public long insertMessage(String mguid, String content, String send_time, int is_sender_self, String avatar, String avatar_version, String otherguid, String memguid){
		db=getDbInstance();
		// A duplicate mguid returns 0 without inserting; insertMessageLists does not treat that as
		// a failure, since it only stops on a negative result.
		if(isRecordHas(mguid))return 0;
		ContentValues cv=new ContentValues();
		cv.put("mguid", mguid);
		cv.put("content", content);
		cv.put("send_time", send_time);
		cv.put("is_sender_self", is_sender_self);
		cv.put("avatar", avatar);
		cv.put("avatar_version", avatar_version);
		cv.put("otherguid", otherguid);
		cv.put("memguid", memguid);
		// SQLiteDatabase.insert returns the new row id, or -1 on error.
		return db.insert(TABLE_MESSAGE, null, cv);
	}
	
	/**
	 * 清空消息
	 */
	public int destroyMsgDb(String memguid){
		db=getDbInstance();
		// Deletes every row whose mid is above 0 and returns the number of rows removed.
		return db.delete(TABLE_MESSAGE, "mid > ?", new String[]{"0"}); 
	}
	
	/**
	 * 插入消息列表
	 */
	public void insertMessageLists(ArrayList<HashMap<String, String>> messages, String otherguid, String memguid){
		db=getDbInstance();
		boolean insertResult = true;
		// All inserts share one transaction. If any insert returns a negative id, the loop stops
		// and endTransaction runs without setTransactionSuccessful, which rolls back the rows
		// inserted so far.
		db.beginTransaction();
		
		for(int i = 0;i < messages.size(); i++) {
			HashMap<String, String> msg = messages.get(i);
			// Map keys match those getMessagesByPage produces, including "SNED_TIME";
			// IS_SENDER_SELF must parse as an integer.
			long ret =insertMessage(msg.get("GUID"), msg.get("CONTENT"), 
					msg.get("SNED_TIME"), Integer.valueOf(msg.get("IS_SENDER_SELF")), 
					msg.get("AVATAR"), msg.get("AVATAR_VERSION"), otherguid, memguid
					);
			
			if(ret < 0){
				insertResult = false;
				break;
			}
		}
		
		if(insertResult) {
			db.setTransactionSuccessful();
		} 
		db.endTransaction();
	}
	
	/**
	 * 分页取出消息列表
	 */
	public ArrayList<HashMap<String, String>>  getMessagesByPage(String otherguid, String memguid, int page, int pageSize, String maxTime){
		db=getDbInstance();
		ArrayList<HashMap<String, String>> messages= null;
		// Takes rows strictly older than maxTime, newest first, up to pageSize rows; the following
		// page is reached by passing the oldest send_time of this page as maxTime.
		String sql="select * from message where otherguid = ? and memguid = ? and send_time < ? order by send_time desc limit ?";
		Cursor cursor = db.rawQuery(sql, new String[]{otherguid,memguid,maxTime, String.valueOf(pageSize)});
		// Returns null only when rawQuery gives no cursor; otherwise it returns a list, which is
		// empty when nothing matches.
		if(cursor!=null){
			messages= new ArrayList<HashMap<String, String>>();
			while (cursor.moveToNext()) {
				String mguid = cursor.getString(cursor.getColumnIndex("mguid"));
				String content = cursor.getString(cursor.getColumnIndex("content"));
				String send_time = cursor.getString(cursor.getColumnIndex("send_time"));
				String is_sender_self = cursor.getString(cursor.getColumnIndex("is_sender_self"));
				String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
				String avatar_version = cursor.getString(cursor.getColumnIndex("avatar_version"));
				
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("GUID", mguid);
				map.put("CONTENT", content);
				map.put("SNED_TIME", send_time);
				map.put("IS_SENDER_SELF", is_sender_self);
				map.put("AVATAR", avatar);
				map.put("AVATAR_VERSION", avatar_version);
				messages.add(map);
			}
		}
		 if (cursor != null) {
			 cursor.close();  
        }
		return messages;
	}
	
	/**
	 * 数据库中是否含有这条消息的记录
	 * @param mguid
	 * @return
	 */
	public boolean isRecordHas(String mguid){
		boolean hasRecord = false; 
		db=getDbInstance();
    	String sql="select count(*) from "+TABLE_MESSAGE+" where mguid = ?";
    	Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mguid)});
    	while (cursor.moveToNext()) {
        	// count(*) yields a single row; a count of at least 1 means the mguid is already
        	// stored.
        	if(cursor.getInt(0) >= 1){
        		hasRecord = true;
        	}
        }
    	if (cursor != null) {
            cursor.close();  
        }
        return hasRecord;
	}
}
