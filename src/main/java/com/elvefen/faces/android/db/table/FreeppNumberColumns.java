/*
 * Holds the freepp_number table's names, positions and DDL. Each number is the primary key and
 * maps to a freeppid plus nickname, profile version, device type, capability, user name and sex.
 * Positions 0 to 11 follow the CREATE order.
 */
package com.elvefen.faces.android.db.table;

public interface FreeppNumberColumns {

	public static final String TABLE_NAME = "freepp_number";

	public static final String NUMBER = "number";

	public static final String FREEPP_ID = "freeppid";
	
	public static final String RESEVERED = "resevered";
	
	public static final String NICKNAME = "nickname";
	
	public static final String PROFILE_VERSION = "profile_version";
	
	public static final String DEVICES_TYPE = "devices_type";
	
	public static final String CAPABILITY = "capability";
	
	public static final String USER_NAME = "user_name";
	
	public static final String SEX = "sex";
	
	public static final String EXCOL_1 = "excol_1";
	public static final String EXCOL_2 = "excol_2";
	public static final String EXCOL_3 = "excol_3";

	public static final int INDEX_NUMBER = 0x00;
	public static final int INDEX_FREEPP_ID = 0x01;
	public static final int INDEX_RESEVERED = 0x02;
	public static final int INDEX_NICKNAME = 0x03;
	public static final int INDEX_PR0FILE_VERSION = 0x04;
	/**
	 * INDEX_TYPE addresses the devices_type column at position 5.
	 */
	public static final int INDEX_TYPE = 0x05;
	public static final int INDEX_CAPABILITY = 0X06;
	public static final int INDEX_USER_NAME = 0x07;
	public static final int INDEX_SEX = 0x08;
	/**
	 * The spare columns take positions 9 to 11, after sex at 8.
	 */
	public static final int INDEX_EXCOL_1 = 0x09;
	public static final int INDEX_EXCOL_2 = 0x0a;
	public static final int INDEX_EXCOL_3 = 0x0b;

	public final static String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	
	/**
	 * profile_version reads 0 when omitted, and devices_type and capability read -1. A row
	 * inserted with only a number therefore still has all three integer fields set.
	 */
	public final static String SQL_TABLE_CREATE = new StringBuilder()
			.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
			.append("(")
			.append(NUMBER).append(" TEXT NOT NULL PRIMARY KEY,")
			.append(FREEPP_ID).append(" TEXT,")
			.append(RESEVERED).append(" TEXT,")
			.append(NICKNAME).append(" TEXT,")
			.append(PROFILE_VERSION).append(" INTEGER DEFAULT 0,")
			.append(DEVICES_TYPE).append(" INTEGER DEFAULT -1,")
			.append(CAPABILITY).append(" INTEGER DEFAULT -1,")
			.append(USER_NAME).append(" TEXT,")
			.append(SEX).append(" TEXT DEFAULT unknown,")
			.append(EXCOL_1).append(" TEXT,")
			.append(EXCOL_2).append(" TEXT,")
			.append(EXCOL_3).append(" TEXT")
			.append(");")
			.toString();
}
