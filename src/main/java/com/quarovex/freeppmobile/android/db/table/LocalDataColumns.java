/*
 * Defines a local table of per-contact data rows, each tied to a lookup key and contact id and
 * carrying a mime type plus four generic data fields, along with its SQL and cursor positions.
 */
package com.quarovex.freeppmobile.android.db.table;

public interface LocalDataColumns {
	//table name
	public static final String TABLE_NAME = "local_data";

	public static final String LOOKUPKEY = "lookup_key";
	public static final String CONTACTID = "contactid";
	public static final String MIMETYPE = "mime_type";
	public static final String DATA1 = "data1";
	public static final String DATA2 = "data2";
	public static final String DATA3 = "data3";
	public static final String DATA4 = "data4";

	/*index of columns*/
	public final static int INDEX_LOOKUPKEY = 0;
	public final static int INDEX_CONTACTID = 1;
	public final static int INDEX_DATA1 = 2;
	public final static int INDEX_DATA2 = 3;
	public final static int INDEX_DATA3 = 4;
	public final static int INDEX_DATA4 = 5;
	/**
	 * mime_type is listed last in the create statement, so its position is 6 even though its name
	 * constant is declared before the data fields.
	 */
	public final static int INDEX_MIMETYPE = 6;


	public static final String SQL_TABLE_DROP = String.format(
			"DROP TABLE IF EXISTS %s;", TABLE_NAME);
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + "(" 
			+ LOOKUPKEY + " TEXT NOT NULL," 
			+ CONTACTID + " LONG  NOT NULL,"
			+ DATA1 + " TEXT," 
			+ DATA2 + " TEXT," 
			+ DATA3 + " TEXT," 
			+ DATA4 + " TEXT," 
			+ MIMETYPE + " TEXT"
			+ ");";
}
