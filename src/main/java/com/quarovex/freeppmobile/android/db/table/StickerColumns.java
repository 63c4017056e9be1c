/*
 * Defines the sticker table, its drop and create SQL, and cursor positions chained from _id at 0
 * to excol_3 at 8 in create order.
 */
package com.quarovex.freeppmobile.android.db.table;

import android.provider.BaseColumns;

public interface StickerColumns extends BaseColumns {
	public static final String TABLE_NAME = "mms_sticker";
	/**
	 * sticker pakage name.
	 */
	public static final String PKG_NAME = "pkg_name";
	public static final String STICKER = "sticker";
	public static final String PATH = "path";
	/**
	 * sticker status. /delete
	 */
	public static final String STICKER_STATUS = "sticker_status";
	// sticker res type.
	public static final String MIME = "mime";
	public static final String EXCOL_1 = "excol_1";
	public static final String EXCOL_2 = "excol_2";
	public static final String EXCOL_3 = "excol_3";
	
	public static final String SQL_TABLE_DROP = String.format(
			"DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * sticker is UNIQUE NOT NULL, so the same sticker value cannot appear twice even under a
	 * different pkg_name. Package, path, status and mime are also required, and mime is stored as
	 * INTEGER.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + "(" + _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + PKG_NAME + " TEXT NOT NULL," 
			+ STICKER + " TEXT UNIQUE NOT NULL,"+ PATH + " TEXT NOT NULL," 
			+ STICKER_STATUS + " INTEGER NOT NULL," 
			+ MIME + " INTEGER NOT NULL," 
			+ EXCOL_1 + " TEXT," + EXCOL_2 + " TEXT," + EXCOL_3 + " TEXT"
			+ ");";
	
	/* Index of columns */
	public final static int INDEX_ID = 0;
	public final static int INDEX_PKG_NAME = INDEX_ID+1;
	public final static int INDEX_STICKER = INDEX_PKG_NAME+1;
	public final static int INDEX_PATH = INDEX_STICKER + 1;
	/**
	 * Each position adds one to the previous, so a column inserted mid-statement must be matched
	 * here, or every later index reads the wrong column.
	 */
	public final static int INDEX_STICKER_STATUS = INDEX_PATH + 1;
	public final static int INDEX_MIME = INDEX_STICKER_STATUS + 1;
	public final static int INDEX_EXCOL_1 = INDEX_MIME + 1;
	public final static int INDEX_EXCOL_2 = INDEX_EXCOL_1 + 1;
	public final static int INDEX_EXCOL_3 = INDEX_EXCOL_2 + 1;

}
