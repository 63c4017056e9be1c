/*
 * Defines the profiles table, keyed by pid. It holds names, avatar and cover data, a service
 * token, seven detail columns and a matching _switch column for each detail, plus the extra
 * columns from BaseTable.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface NIMProfilesTable extends BaseTable 
{
	public static final String PROFILE_ID = "pid";
	public static final String U_ID = "u_id";
	
	public static final String IDENTITY = "identity";
	public static final String NAME = "name";
	public static final String FRIENDTYPE = "friendType";
	public static final String NICKNAME = "nick";
	public static final String AVATAR_URL = "avatar_url";
	public static final String AVATAR_VERSION = "avatar_version";
	public static final String MOMENT_COVER_URL = "moment_cover_url";
	public static final String SERVICE_TOKEN = "service_token";
	public static final String CREATE_TIME = "create_time";
	public static final String COLOR_INDEX = "color_index";
	public static final String GENDER = "gender";
	public static final String BIRTHDAY = "birthday";
	public static final String INTEREST = "interest";
	public static final String EDUCATION = "education";
	public static final String LOCALE = "locale";
	public static final String MARRIAGE = "marriage";
	public static final String COMPANY = "company";
	
	/**
	 * Each _SWITCH column pairs with the detail column of the same prefix; for example,
	 * GENDER_SWITCH goes with GENDER.
	 */
	public static final String GENDER_SWITCH = "gender_switch";
	public static final String BIRTHDAY_SWITCH = "birthday_switch";
	public static final String INTEREST_SWITCH = "interest_switch";
	public static final String EDUCATION_SWITCH = "education_switch";
	public static final String LOCALE_SWITCH = "locale_switch";
	public static final String MARRIAGE_SWITCH = "marriage_switch";
	public static final String COMPANY_SWITCH = "company_switch";
	
	static final String TABLE_NAME = "profiles";
	/**
	 * pid is the primary key and required, so a profile appears once, and every other column may
	 * be NULL. When an insert omits them, color_index becomes -1 and each of the seven _switch
	 * columns becomes 1. avatar_version has no default. create_time is declared LONG, which SQLite
	 * gives NUMERIC affinity, so whole numbers are still stored as integers.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + PROFILE_ID + " TEXT " +
		"NOT NULL PRIMARY KEY, " + U_ID + " TEXT," + IDENTITY + " TEXT," + NAME + " TEXT," + FRIENDTYPE + " TEXT,"+ NICKNAME + " TEXT," 
		+ AVATAR_URL + " TEXT," + AVATAR_VERSION + " INTEGER," + MOMENT_COVER_URL + " TEXT," + CREATE_TIME + " LONG," +
		COLOR_INDEX + " INTEGER DEFAULT -1," + SERVICE_TOKEN + " TEXT,"
					+GENDER + " TEXT,"+ BIRTHDAY + " TEXT," + INTEREST + " TEXT,"
					+EDUCATION + " TEXT," + LOCALE + " TEXT," + MARRIAGE + " TEXT,"
					+ COMPANY + " TEXT," + GENDER_SWITCH + " INTEGER DEFAULT 1,"
					+BIRTHDAY_SWITCH + " INTEGER DEFAULT 1," + INTEREST_SWITCH + " INTEGER DEFAULT 1,"
					+EDUCATION_SWITCH + " INTEGER DEFAULT 1," + LOCALE_SWITCH + " INTEGER DEFAULT 1,"
					+MARRIAGE_SWITCH + " INTEGER DEFAULT 1," + COMPANY_SWITCH + " INTEGER DEFAULT 1,"
					+EXCOL_1 + " TEXT,"
					+EXCOL_2 + " TEXT,"
					+EXCOL_3 + " TEXT" + ");";
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
}
