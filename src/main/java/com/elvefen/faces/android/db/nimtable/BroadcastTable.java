/*
 * Names the columns of the broadcast table and builds its create statement.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface BroadcastTable extends BaseTable {

	public static final String TABLE_NAME = "broadcast";
	
	public static final String PMID = "pmid";
	public static final String BROADCASTER_NAME = "broadcaster_name";
	public static final String OWNER_ID = "owner_id";
	
	public static final String TYPE = "type";
	public static final String CONTENT = "content";
	public static final String EXTRA = "extra";
	public static final String IS_READ = "is_read";
	public static final String TIME = "time";
	
	
	/**
	 * pmid is UNIQUE NOT NULL, so a second insert with the same pmid fails; is_read starts at 0,
	 * and time takes SQLite's CURRENT_TIMESTAMP, a UTC text time, when an insert omits them.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + "(" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ PMID + " TEXT UNIQUE NOT NULL,"
			+ BROADCASTER_NAME + " TEXT NOT NULL,"
			+ OWNER_ID + " TEXT NOT NULL,"
			+ TYPE + " TEXT NOT NULL,"
			+ CONTENT + " TEXT NOT NULL,"
			+ EXTRA + " TEXT,"
			+ IS_READ + " INTEGER DEFAULT 0,"
			+ TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP"
			+ ");";

}
