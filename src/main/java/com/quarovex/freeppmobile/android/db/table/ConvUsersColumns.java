/*
 * Defines the table linking conversation ids to member numbers, with its SQL and cursor positions.
 */
package com.quarovex.freeppmobile.android.db.table;

/**
 * Does not extend BaseColumns, so the table has no _id column. The composite key on conv_id and
 * number allows one row per pair, so adding the same number to a conversation twice violates the
 * key.
 */
public interface ConvUsersColumns {
	public static final String TABLE_NAME = "mms_conv_number";
	public static final String CONV_ID = "conv_id";
	public static final String NUMBER = "number";
	// reserved
	public static final String FREEPP_ID = "freepp_id";

	public static final String SQL_TABLE_DROP = String.format(
			"DROP TABLE IF EXISTS %s;", TABLE_NAME);
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + "(" + CONV_ID + " TEXT NOT NULL," + NUMBER
			+ " TEXT NOT NULL," + FREEPP_ID + " TEXT," + "PRIMARY KEY("
			+ CONV_ID + "," + NUMBER + ")" + ");";


	/* Index of columns */
	public final static int INDEX_CONV_ID = 0;
	public final static int INDEX_NUMBER = INDEX_CONV_ID+1;
	public final static int INDEX_FREEPP_ID = INDEX_NUMBER+1;
}
