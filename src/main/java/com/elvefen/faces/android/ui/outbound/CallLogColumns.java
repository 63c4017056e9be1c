/*
 * Defines the SQLite schema of the local call log table: the column names, the SQL that drops and
 * creates the table, and fixed cursor positions for reading rows. The INDEX_* values only hold
 * while the column order in SQL_TABLE_CREATE stays as written, so adding, removing or reordering a
 * column means updating the matching indexes.
 */
package com.elvefen.faces.android.ui.outbound;

import android.provider.BaseColumns;

public interface CallLogColumns extends BaseColumns
{
	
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
	
	public static final String RAW_ID ="raw_id";
	
	public static final String EXCOL_1 = "excol_1";

	public static final String EXCOL_2 = "excol_2";

	public static final String EXCOL_3 = "excol_3";
	
	
	/**
	 * Positions follow the CREATE TABLE order, starting with _ID at 0.
	 */
	public static final int INDEX_ID = 0;

	public static final int INDEX_NUMBER = 1;

	public static final int INDEX_FREEPP_ID = 2;

	public static final int INDEX_NAME = 3;

	public static final int INDEX_TYPE = 4;

	public static final int INDEX_START_TIME = 5;

	public static final int INDEX_START_DATE = 6;

	public static final int INDEX_DURATION = 7;

	public static final int INDEX_FROM = 8;
	
	public static final int INDEX_CALL_ID = 9;
	
	/**
	 * Index 10 is the RAW_ID column, the eleventh in the CREATE statement.
	 */
	public static final int INDEX_SYSID = 10;

	/**
	 * EXCOL_2 and EXCOL_3 sit at 12 and 13, right after EXCOL_1 at 11.
	 */
	public static final int INDEX_EXCOL_2 = 12;

	public static final int INDEX_EXCOL_3 = 13;
	
	
	/**
	 * IF EXISTS lets the drop run even when the table was never created.
	 */
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

	/**
	 * Column order here fixes the INDEX_* positions above; START_TIME and START_DATE are INTEGER,
	 * while DURATION is stored as TEXT.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ NUMBER + " TEXT," 
			+ FREEPP_ID + " TEXT,"
			+ NAME + " TEXT," 
			+ TYPE + " INTEGER," 
			+ START_TIME + " INTEGER ," 
			+ START_DATE + " INTEGER," 
			+ DURATION + " TEXT," 
			+ FROM_TYPE + " TEXT," 
			+ CALL_ID + " TEXT,"
			+ RAW_ID + " TEXT,"
			+ EXCOL_1 + " TEXT," 
			+ EXCOL_2 + " TEXT," 
			+ EXCOL_3 + " TEXT" 
			+ ");";

}
