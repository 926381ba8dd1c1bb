/*
 * Caches one text result in a local SQLite table under a fixed id, so the table holds at most one
 * row. updateProgressResult overwrites that row and getProgressResult reads it back. Each call
 * opens the database through the shared helper and closes it before returning.
 */
package com.melrafen.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地缓存：最近一次的进度（照片）结果
 */
public class DBUtil {

	private static final String DB_NAME = "melrafen_cache.db";
	private static final String TABLE_PROGRESS = "progress";
	private static final int PROGRESS_ID = 1;

	private final SQLiteOpenHelper mHelper;

	public DBUtil(Context context) {
		// The application context keeps the helper from holding the caller's context. With version
		// 1 and an empty onUpgrade, raising the version leaves the old table unchanged.
		mHelper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE_PROGRESS
						+ " (id INTEGER PRIMARY KEY, result TEXT, update_time TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * 保存结果和保存时间（毫秒字符串）
	 */
	public void updateProgressResult(String result, String time) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", PROGRESS_ID);
		values.put("result", result);
		values.put("update_time", time);
		// replace removes any row with the same primary key before inserting, so repeated saves
		// keep a single row.
		db.replace(TABLE_PROGRESS, null, values);
		db.close();
	}

	/**
	 * 上次保存的结果，没有时为null
	 */
	public String getProgressResult() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String result = null;
		Cursor cursor = db.query(TABLE_PROGRESS, new String[] { "result" }, "id = ?",
				new String[] { String.valueOf(PROGRESS_ID) }, null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getString(0);
		}
		cursor.close();
		db.close();
		return result;
	}
}
