/*
 * Defines the table mapping a phone number to its freeppid, nickname, profile version, device type
 * and capability. It also gives the drop and create SQL and literal cursor positions in create
 * order.
 */
package com.quarovex.freeppmobile.android.db.table;

/**
 * 
 * freepp_number table
 *
 */
public interface FreeppNumberColumns {
	//table name
	public static final String TABLE_NAME = "freepp_number";
	
	public static final String NUMBER = "number";
	public static final String FREEPP_ID = "freeppid";
	public static final String RESEVERED = "resevered";
	public static final String NICKNAME = "nickname";
	public static final String PROFILE_VERSION = "profile_version";
	public static final String DEVICES_TYPE = "devices_type";
	public static final String CAPABILITY = "capability";
	public static final String EXCOL_1 = "excol_1";// 联系人开启/关闭匿名聊天
	public static final String EXCOL_2 = "excol_2";
	public static final String EXCOL_3 = "excol_3";
	
	/*index of columns*/
	public final static int INDEX_NUMBER = 0;
	public final static int INDEX_FREEPP_ID = 1;
	public final static int INDEX_RESEVERED = 2;
	public final static int INDEX_NICKNAME = 3;
	public final static int INDEX_PR0FILE_VERSION= 4;
	/**
	 * Position 5 is the devices_type column.
	 */
	public final static int INDEX_TYPE = 5;
	public final static int INDEX_CAPABILITY = 6;
	public final static int INDEX_EXCOL_1 = 7;
	public final static int INDEX_EXCOL_2 = 8;
	public final static int INDEX_EXCOL_3 = 9;
	
public static final String SQL_TABLE_DROP = String.format(
	"DROP TABLE IF EXISTS %s;", TABLE_NAME);
/**
 * number is the primary key, so each number has one row. Inserts that omit them get
 * profile_version 0, and devices_type and capability -1, so a row shows -1 in those two columns
 * until a value is written.
 */
public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
	+ TABLE_NAME + "(" 
	+ NUMBER + " TEXT NOT NULL PRIMARY KEY,"
	+ FREEPP_ID + " TEXT,"
	+ RESEVERED + " TEXT,"
	+ NICKNAME + " TEXT,"
	+ PROFILE_VERSION + " INTEGER DEFAULT 0,"
	+ DEVICES_TYPE + " INTEGER DEFAULT -1,"
	+ CAPABILITY + " INTEGER DEFAULT -1,"
	+ EXCOL_1 + " TEXT," + EXCOL_2 + " TEXT,"
	+ EXCOL_3 + " TEXT"
	+ ");";
}
