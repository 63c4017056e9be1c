/*
 * Defines the settings table, which stores key and value strings under an auto-assigned id.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface NIMSettingTable extends BaseTable {
	public static final String ID = "id";
	public static final String KEY = "key";
	public static final String VALUE = "value";

	static final String TABLE_NAME = "settings";
	/**
	 * key is not UNIQUE, so the same key can appear in several rows. Both columns are required,
	 * and SQLite does not enforce VARCHAR(128) as a length limit. No extra columns are added to
	 * this table.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY
			+ " VARCHAR(128) NOT NULL," + VALUE + " VARCHAR(128) NOT NULL);";
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
}
