/*
 * Names the columns of the invitation_received table and holds the SQL that creates and drops it.
 * The three extra columns come from BaseTable, which this interface extends. Each row pairs two
 * required profile ids with a message, a source type, flags, a receive time and a copy of profile
 * details.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface InvitationReceivedTable extends BaseTable {
	public static final String FRIEND_PROFILE_ID = "friendProfileId";
	public static final String MY_PROFILE_ID = "myProfileId";
	public static final String MSG = "msg";
	public static final String SOURCETYPE = "sourceType";
	public static final String IS_CHECKED = "isChecked";
	public static final String IGNORE_EXPIRATION = "ignoreExpiration";
	public static final String GENDER = "gender";
	public static final String BIRTHDAY = "birthday";
	public static final String INTEREST = "interest";
	public static final String EDUCATION = "education";
	public static final String LOCALE = "locale";
	public static final String MARRIAGE = "marriage";
	public static final String COMPANY = "company";
	public static final String RECEIVE_TIME = "receive_time";
	
	static final String TABLE_NAME = "invitation_received";
	/**
	 * Only the two profile ids are NOT NULL and no key is declared, so the schema accepts several
	 * rows for the same pair. isChecked, ignoreExpiration and receive_time become 0 when an insert
	 * leaves them out. Because of IF NOT EXISTS, an existing table keeps its old columns, so a
	 * column added here reaches only newly created databases.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + MY_PROFILE_ID + " TEXT NOT NULL," + FRIEND_PROFILE_ID
			+ " TEXT NOT NULL," + MSG + " TEXT," + SOURCETYPE + " TEXT,"
			+ IS_CHECKED + " INTEGER DEFAULT 0," + IGNORE_EXPIRATION + " LONG DEFAULT 0," + GENDER + " TEXT," 
			+ BIRTHDAY + " TEXT," + INTEREST + " TEXT," + EDUCATION + " TEXT," + LOCALE + " TEXT," + MARRIAGE + " TEXT," + COMPANY + " TEXT,"
			+ RECEIVE_TIME + " LONG DEFAULT 0," + EXCOL_1 + " TEXT," + EXCOL_2 + " TEXT," + EXCOL_3 + " TEXT);";
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
}
