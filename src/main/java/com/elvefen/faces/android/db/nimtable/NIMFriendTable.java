/*
 * Defines the friendSetting table, whose rows pair two required profile ids with an alias, an add
 * time and four integer flags, plus the extra columns from BaseTable.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface NIMFriendTable extends BaseTable {
	public static final String MY_PROFILE_ID = "myProfileId";
	public static final String FRIEND_PROFILE_ID = "friendProfileId";
	public static final String ALIAS = "alias";
	public static final String ADD_TIME = "addTime";
	/**
	 * Several stored names differ from their constants: MMT_PUSH_AVAILABLE is stored as moment,
	 * MMS_SEND_AVAILABLE as message, INFO_AVAILABLE as info and IN_BALCKLIST as isBlack. Raw SQL
	 * must use these strings.
	 */
	public static final String MMT_PUSH_AVAILABLE = "moment";
	public static final String MMS_SEND_AVAILABLE = "message";
	public static final String INFO_AVAILABLE = "info";
	public static final String IN_BALCKLIST = "isBlack";
	static final String TABLE_NAME = "friendSetting";
	/**
	 * The four flag columns have no default and are NULL when omitted, while addTime defaults to
	 * 0. No key is declared, so duplicate profile pairs are not rejected.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + 
			"(" + MY_PROFILE_ID + " TEXT NOT NULL," + FRIEND_PROFILE_ID + " TEXT NOT NULL,"
			+ ALIAS + " TEXT," + ADD_TIME + " LONG DEFAULT 0,"
			+ MMT_PUSH_AVAILABLE + " INTEGER," + MMS_SEND_AVAILABLE + " INTEGER," 
			+ INFO_AVAILABLE + " INTEGER," + IN_BALCKLIST + " INTEGER," 
					+ EXCOL_1 + " TEXT,"
					+ EXCOL_2 + " TEXT,"
					+ EXCOL_3 + " TEXT"
			+ ");";
			public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
}
