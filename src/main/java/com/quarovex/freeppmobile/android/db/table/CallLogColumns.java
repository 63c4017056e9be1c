/*
 * Names the calllog table, its column keys and the SQL to drop and create it, with cursor
 * positions chained so that each index is the previous one plus one. The chain follows the CREATE
 * column order, so a cursor over SELECT * on this table returns number at 1 and excol_3 at 13.
 * Because the create statement uses IF NOT EXISTS, running it against an older existing table
 * leaves that table's columns unchanged.
 */
package com.quarovex.freeppmobile.android.db.table;

import android.provider.BaseColumns;

/**
 * Inherits _ID ("_id") from BaseColumns, and the create statement makes that column the
 * autoincrement key.
 */
public interface CallLogColumns extends BaseColumns {
	public static final String TABLE_NAME = "calllog";
	public static final String NUMBER = "number";
	public static final String FREEPP_ID = "freeppid";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String START_TIME = "start";
	public static final String START_DATE = "start_date";
	public static final String DURATION = "duration";
	public static final String FROM_TYPE = "from_type";
	public static final String CALL_ID = "call_id";
	// reserved
	/**
	 * unique value to each call log.
	 */
	public static final String RAW_ID = "raw_id";
	public static final String EXCOL_1 = "excol_1";
	public static final String EXCOL_2 = "excol_2";
	public static final String EXCOL_3 = "excol_3";

	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * AUTOINCREMENT stops SQLite from reusing an _id after rows are deleted. start and start_date
	 * are INTEGER but duration is TEXT, so a duration comes back as a string.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + _ID 
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + NUMBER + " TEXT," + FREEPP_ID + " TEXT," 
			+ NAME + " TEXT," + TYPE + " INTEGER," + START_TIME + " INTEGER ," + START_DATE + " INTEGER,"
			+ DURATION + " TEXT," + FROM_TYPE + " TEXT," + CALL_ID + " TEXT," + RAW_ID + " TEXT," 
			+ EXCOL_1 +	" TEXT," + EXCOL_2 +	" TEXT," + EXCOL_3 + " TEXT" + ");";

	public final static int INDEX_ID = 0;
	public final static int INDEX_NUMBER = INDEX_ID + 1;
	public final static int INDEX_FREEPP_ID = INDEX_NUMBER + 1;
	public final static int INDEX_NAME = INDEX_FREEPP_ID + 1;
	public final static int INDEX_TYPE = INDEX_NAME + 1;
	public final static int INDEX_START_TIME = INDEX_TYPE + 1;
	public final static int INDEX_START_DATE = INDEX_START_TIME + 1;
	public final static int INDEX_DURATION = INDEX_START_DATE + 1;
	public final static int INDEX_FROM = INDEX_DURATION + 1;
	public final static int INDEX_CALL_ID = INDEX_FROM + 1;
	/**
	 * Position 10 is the raw_id column, even though no index constant carries the RAW_ID name.
	 */
	public final static int INDEX_SYSID = INDEX_CALL_ID + 1;
	public final static int INDEX_EXCOL_1 = INDEX_SYSID + 1;
	public final static int INDEX_EXCOL_2 = INDEX_EXCOL_1 + 1;
	public final static int INDEX_EXCOL_3 = INDEX_EXCOL_2 + 1;
}
