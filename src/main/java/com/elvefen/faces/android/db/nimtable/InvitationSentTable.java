/*
 * Holds the column names and the create and drop SQL for the invitation_sent table. Its rows hold
 * two required profile ids and a status, plus the extra columns from BaseTable.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface InvitationSentTable extends BaseTable {
	public static final String FRIEND_PROFILE_ID = "friendProfileId";
	public static final String MY_PROFILE_ID = "myProfileId";
	public static final String STATUS = "status";
	static final String TABLE_NAME = "invitation_sent";
	/**
	 * status has no default, so it is NULL when an insert omits it. No key is declared, so
	 * duplicate profile pairs are not rejected.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + MY_PROFILE_ID + " TEXT NOT NULL," + FRIEND_PROFILE_ID
			+ " TEXT NOT NULL," + STATUS + " INTEGER," + EXCOL_1
			+ " TEXT," + EXCOL_2 + " TEXT," + EXCOL_3 + " TEXT);";
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
}
