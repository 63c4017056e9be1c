/*
 * Names the columns and builds the DDL for a userinvitation_received table. Each row pairs
 * myProfileId with friendProfileId and carries a message, an isChecked flag, an ignoreExpiration
 * value, a receive time and profile text fields such as gender, birthday and company.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface UserInvitationReceivedTable extends BaseTable {
	public final static String TABLE_NAME = "userinvitation_received";
	public static final String MY_PROFILE_ID = "myProfileId";
	public static final String FRIEND_PROFILE_ID = "friendProfileId";
	public static final String MSG = "msg";
	public static final String RECEIVE_TIME = "receive_time";
	public static final String IS_CHECKED = "isChecked";
	public static final String IGNORE_EXPIRATION = "ignoreExpiration";
	public static final String GENDER = "gender";
	public static final String BIRTHDAY = "birthday";
	public static final String INTEREST = "interest";
	public static final String EDUCATION = "education";
	public static final String LOCALE = "locale";
	public static final String MARRIAGE = "marriage";
	public static final String COMPANY = "company";
	public static final String KEY = "key";
	
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * No primary key or unique constraint is declared, so inserting the same myProfileId and
	 * friendProfileId twice gives two rows. isChecked, ignoreExpiration and receive_time read 0
	 * when not supplied. receive_time sits after key in the table even though its name is declared
	 * earlier.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
			+ MY_PROFILE_ID + " TEXT NOT NULL,"
			+ FRIEND_PROFILE_ID + " TEXT NOT NULL,"
			+ MSG + " TEXT,"
			+ IS_CHECKED + " INTEGER DEFAULT 0,"
			+ IGNORE_EXPIRATION + " LONG DEFAULT 0,"
			+ GENDER + " TEXT,"
			+ BIRTHDAY + " TEXT,"
			+ INTEREST + " TEXT,"
			+ EDUCATION + " TEXT,"
			+ LOCALE + " TEXT,"
			+ MARRIAGE + " TEXT,"
			+ COMPANY + " TEXT,"
			+ KEY + " TEXT,"
			+ RECEIVE_TIME + " LONG DEFAULT 0,"
			+ EXCOL_1 + " TEXT,"
			+ EXCOL_2 + " TEXT,"
			+ EXCOL_3 + " TEXT"
			+ ");";
	
}
