/*
 * Opens or creates the local message.db at version 1 and builds its single message table on first
 * use.
 */
package com.melrafen.message;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地聊天消息库，表 message 由 MessageDbOption 读写
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "message.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite fills mid on insert, is_sender_self is the only other INTEGER column, and the
		// rest, send times included, are stored as TEXT.
		db.execSQL("CREATE TABLE message (mid INTEGER PRIMARY KEY AUTOINCREMENT, mguid TEXT, content TEXT, "
				+ "send_time TEXT, is_sender_self INTEGER, avatar TEXT, avatar_version TEXT, otherguid TEXT, memguid TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
