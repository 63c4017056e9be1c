/*
 * Defines a table keyed by number with a name, a receipt flag, an image and spare columns, plus
 * its drop and create SQL and literal cursor positions.
 */
package com.quarovex.freeppmobile.android.db.table;

/**
 * table mms_service for add friend
 */
public interface ServiceColumns {
	//table name
	public static final String TABLE_NAME = "mms_service";
	
	public static final String NUMBER = "number";
	public static final String FEEPPNUMBER = "freepp_number";
	public static final String NAME = "name";
	public static final String RECEIPT = "receipt";
	public static final String IMAGE = "image";
	
	public static final String EXCOL_1 = "excol_1";// user type 
	public static final String EXCOL_2 = "excol_2";
	public static final String EXCOL_3 = "excol_3";
	
	/*index of columns*/
	public final static int INDEX_NUMBER = 0;
	public final static int INDEX_FEEPPNUMBER = 1;
	public final static int INDEX_NAME = 2;
	/**
	 * Position 3 is the receipt column in create order.
	 */
	public final static int INDEX_ISNEEDMRVMRD = 3;
	public final static int INDEX_IMAGE = 4;
	/**
	 * add friend status.
	 */
	public final static int INDEX_STATUS = 5;
	public final static int INDEX_EXCOL_1 = 5;
	public final static int INDEX_EXCOL_2 = 6;
	public final static int INDEX_EXCOL_3 = 7;
	
	/*
		create service infomation table use DB;
	*/
	public static final String SQL_TABLE_DROP = String.format(
		"DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * number is the primary key, so there is one row per number, and every other column may be
	 * null.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
		+ TABLE_NAME + "(" 
		+ NUMBER + " TEXT NOT NULL PRIMARY KEY,"
		+ FEEPPNUMBER + " TEXT,"
		+ NAME + " TEXT,"
		+ RECEIPT + " INTEGER,"
		+ IMAGE + " TEXT,"
		+ EXCOL_1 + " TEXT,"
		+ EXCOL_2 + " TEXT,"
		+ EXCOL_3 + " TEXT"
		+ ");";
	
}
