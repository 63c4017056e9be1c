/*
 * Defines the moment_profile table, which links a profile id to a moment id, plus the extra
 * columns from BaseTable.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface MmtProfileRelationTable extends BaseTable {
	public static final String MY_PROFILE_ID = "my_profile_id";
	public static final String MOMENT_ID = "moment_id";

	static final String TABLE_NAME = "moment_profile";
	/**
	 * Neither column is NOT NULL or a key, so the same profile and moment pair can be stored more
	 * than once.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + MY_PROFILE_ID + " TEXT," + MOMENT_ID + " TEXT,"
			+ EXCOL_1 + " TEXT," + EXCOL_2 + " TEXT," + EXCOL_3 + " TEXT);";
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
}
