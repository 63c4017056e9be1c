/*
 * Names the profile columns of the group_member_info table and provides statements to create and
 * drop it.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface GroupMemberInfoTable extends BaseTable {

	public static final String TABLE_NAME = "group_member_info";
	
	public static final String PROFILE_ID = "pid";
	public static final String NAME = "name";
	public static final String NICKNAME = "nick";
	public static final String AVATAR_URL = "avatar_url";
	public static final String AVATAR_VERSION = "avatar_version";
	public static final String GENDER = "gender";
	public static final String BIRTHDAY = "birthday";
	public static final String INTEREST = "interest";
	public static final String EDUCATION = "education";
	public static final String LOCALE = "locale";
	public static final String MARRIAGE = "marriage";
	public static final String COMPANY = "company";
	
	/**
	 * pid alone is the primary key, so a profile's details are stored once however many groups it
	 * is in, and inserting an existing pid fails unless the insert replaces on conflict.
	 * avatar_version is the only INTEGER column; the rest are TEXT.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ "("
			+ PROFILE_ID + " TEXT NOT NULL PRIMARY KEY, "
			+ NAME + " TEXT,"
			+ NICKNAME + " TEXT,"
			+ AVATAR_URL + " TEXT,"
			+ AVATAR_VERSION + " INTEGER,"
			+ GENDER + " TEXT,"
			+ BIRTHDAY + " TEXT,"
			+ INTEREST + " TEXT,"
			+ EDUCATION + " TEXT,"
			+ LOCALE + " TEXT,"
			+ MARRIAGE + " TEXT,"
			+ COMPANY + " TEXT,"
			+ "excol_1 TEXT,"
			+ "excol_2 TEXT,"
			+ "excol_3 TEXT"
			+ ");";
	
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

}
