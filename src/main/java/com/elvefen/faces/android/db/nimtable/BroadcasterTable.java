/*
 * Names the columns of the broadcaster table and builds its create statement.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface BroadcasterTable extends BaseTable {

	public static final String TABLE_NAME = "broadcaster";
	public static final String NAME = "name";
	public static final String AVATAR = "avatar";
	
	/**
	 * name is UNIQUE NOT NULL, so each name has exactly one row.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + "(" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ NAME + " TEXT UNIQUE NOT NULL,"
			+ AVATAR + " TEXT"
			+ ");";

}
