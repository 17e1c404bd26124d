/*
 * Thin wrapper over one SQLite database of push messages. open must be called before insert,
 * delete or query, because those use mDb directly. close releases the helper and clears mDb.
 * OpenHelper creates the table the first time the database is opened.
 */
package com.zm.push.datebase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored push messages: table pmsg (id, msg_hashcode, msg_content).
 */
public class DBHelper {
	private static final String DB_NAME = "pushmsg.db";
	private static final String TABLE = "pmsg";

	private final OpenHelper mHelper;
	private SQLiteDatabase mDb = null;

	public DBHelper(Context context) {
		mHelper = new OpenHelper(context);
	}

	public void open() {
		// The first call creates the database file and runs OpenHelper.onCreate.
		mDb = mHelper.getWritableDatabase();
	}

	public void close() {
		mHelper.close();
		// After close, open must be called again before any data call.
		mDb = null;
	}

	public long insert(ContentValues values) {
		return mDb.insert(TABLE, null, values);
	}

	public int delete(String where, String[] args) {
		return mDb.delete(TABLE, where, args);
	}

	/**
	 * Takes full SQL, so the caller names the pmsg table and columns itself.
	 */
	public Cursor query(String sql, String[] args) {
		return mDb.rawQuery(sql, args);
	}

	private static class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			// Schema version 1. Raising it runs onUpgrade, which currently leaves the table as it
			// is.
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT ids are never reused, even after rows are deleted.
			db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "msg_hashcode INTEGER, msg_content TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
