/*
 * Defines the NIMIdentity table, keyed by the identity string, with an integer isVerified column
 * and the extra columns from BaseTable.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface NIMIdentityTable extends BaseTable {
	public static final String IDENTITY = "identity";
	public static final String IS_VERIFIED = "isVerified";
	
	static final String TABLE_NAME = "NIMIdentity";
	/**
	 * identity is the primary key, so each identity has one row. isVerified has no default and
	 * stays NULL until set.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + IDENTITY + " TEXT NOT NULL PRIMARY KEY,"
			+ IS_VERIFIED + " INTEGER," + EXCOL_1
			+ " TEXT," + EXCOL_2 + " TEXT," + EXCOL_3 + " TEXT);";
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
}
