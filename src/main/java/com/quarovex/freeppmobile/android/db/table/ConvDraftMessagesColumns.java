/*
 * Describes the draft table that keeps draft text per conversation id, with its column names, drop
 * and create SQL, and cursor positions in create order.
 */
package com.quarovex.freeppmobile.android.db.table;

import android.provider.BaseColumns;

public interface ConvDraftMessagesColumns extends BaseColumns {
	public static final String TABLE_NAME = "mms_conv_draft_messages";
	public static final String CONV_ID = "conv_id";
	public static final String CONTENT = "text";
	/**
	 * create config as save draft message.
	 */
	public static final String CREATE_TIME = "create_time";
	
	public static final String SQL_TABLE_DROP = String.format(
			"DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * conv_id and create_time are NOT NULL, so an insert lacking either fails, while the text may
	 * be null. conv_id is not unique, so one conversation can hold several draft rows.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + "(" + _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + CONV_ID + " TEXT NOT NULL,"
			+ CONTENT + " TEXT," + CREATE_TIME + " INTEGER NOT NULL" + ");";

	/* Index of columns */
	public static final int INDEX_ID = 0;
	public static final int INDEX_CONV_ID = INDEX_ID + 1;
	public static final int INDEX_CONTENT = INDEX_CONV_ID+1;
	public static final int INDEX_CREATE_TIME = INDEX_CONTENT+1;
	
	
}
