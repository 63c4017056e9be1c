/*
 * Defines the NIM_account table, keyed by uid. It holds a password, a profile id, an allprofileid
 * value, an identity and seven profile detail fields, plus the extra columns from BaseTable.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface NIMAccountTable extends BaseTable {
	public static final String USER_ID = "uid";
	public static final String PASSWORD = "password";
	public static final String PROFILE_ID = "profileid";
	
	public static final String ALL_PROFILE_ID = "allprofileid";
	
	public static final String IDENTITY = "identity";
	
	public static final String GENDER = "gender";
	public static final String BIRTHDAY = "birthday";
	public static final String INTEREST = "interest";
	public static final String EDUCATION = "education";
	public static final String LOCALE = "locale";
	public static final String MARRIAGE = "marriage";
	public static final String COMPANY = "company";
	
	static final String TABLE_NAME = "NIM_account";
	/**
	 * uid is the primary key and must not be NULL, so each uid has one row and a repeat insert
	 * fails on the constraint. Every other column is plain TEXT with no default. The detail
	 * columns, gender through company, use the same names as in the profiles and
	 * invitation_received tables.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
			+ "(" + USER_ID + " TEXT NOT NULL PRIMARY KEY," + PASSWORD + " TEXT," + PROFILE_ID + " TEXT," 
			+ ALL_PROFILE_ID + " TEXT," + IDENTITY + " TEXT,"
			+ GENDER + " TEXT,"+ BIRTHDAY + " TEXT," + INTEREST + " TEXT,"
			+ EDUCATION + " TEXT," + LOCALE + " TEXT," + MARRIAGE + " TEXT,"
			+ COMPANY + " TEXT,"
					+ EXCOL_1 + " TEXT,"
					+ EXCOL_2 + " TEXT,"
					+ EXCOL_3 + " TEXT"
					+ ");";
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
}
