/*
 * Defines the conversation table, the SQL to drop and create it, and cursor positions that follow
 * the create order from _id at 0 to excol_3 at 16. Each row is keyed both by the autoincrement _id
 * and by a unique conv_id string. The message, member and draft tables also store that conv_id in
 * their own conv_id columns. Since creation uses IF NOT EXISTS, adding a column here does not
 * change a table that already exists on the device.
 */
package com.quarovex.freeppmobile.android.db.table;

import android.provider.BaseColumns;

/**
 * Conversatoin table. 
 *
 */
public interface ConvsColumns extends BaseColumns {
	public static final String TABLE_NAME = "mms_conv";
	public static final String CONV_ID = "conv_id";
	public static final String REG_NUMBER = "reg_number";
	public static final String REG_FREEPP_ID = "reg_freeppid";
	public static final String CONV_NAME = "conv_name";
	public static final String CONV_TYPE = "conv_type";
	/**
	 * save INTEGER data to 0 or 1. 0 for false; 1 for true.
	 */
	public static final String IS_REMIND = "is_remind";
	/**
	 * last msg id of this conversation.
	 */
	public static final String LAST_MSG_ID = "last_msg_id";
	/**
	 * the time of last message, Format for MILLISECOND .
	 */
	public static final String LAST_TIME = "last_time";
	public static final String CREATER_NUMBER = "creater_number";
	/**
	 * Format for MILLISECOND. 
	 */
	public static final String CREATE_TIME = "create_time";
	/**
	 * reserved for group info. 
	 */
	public static final String SERVER = "server";
	/**
	 * reserved for group info.
	 */
	public static final String MAX_USERS_CNT = "max_users_cnt";
	
	/**
	 * last time quit group, Format for MILLISECOND.
	 */
	public static final String LAST_QUIT_TIME = "last_quit_time";
	
	/**
	 * The background image value lives in the generic column excol_1. Queries built from this
	 * constant read and write that column, and INDEX_CONV_BGIMG points at position 14.
	 */
	public static final String CONV_BGIMG = "excol_1";
	
	public static final String EXCOL_2 = "excol_2";
	public static final String EXCOL_3 = "excol_3";
	
	public static final String SQL_TABLE_DROP = String.format(
			"DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * conv_id is UNIQUE NOT NULL, so inserting a second row with the same conv_id fails unless the
	 * insert chooses a conflict strategy. reg_number and conv_type are also required, and
	 * max_users_cnt and last_quit_time start at 0 when omitted.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + "(" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ CONV_ID + " TEXT UNIQUE NOT NULL," + REG_NUMBER
			+ " TEXT NOT NULL," + REG_FREEPP_ID + " TEXT," + CONV_NAME
			+ " TEXT," + CONV_TYPE + " INTEGER NOT NULL," + IS_REMIND
			+ " INTEGER," + LAST_MSG_ID + " INTEGER," + LAST_TIME
			+ " INTEGER," + CREATER_NUMBER + " TEXT," + CREATE_TIME 
			+ " INTEGER," + SERVER	+ " TEXT," + MAX_USERS_CNT 
			+ " INTEGER DEFAULT 0,"	+ LAST_QUIT_TIME 
			+ " INTEGER DEFAULT 0," + CONV_BGIMG
			+ " TEXT," + EXCOL_2 + " TEXT," + EXCOL_3 + " TEXT" + ");";

	/* Index of columns */
	public static final int  INDEX_ID = 0;
	
	/**
	 * Each position is the previous one plus one, so inserting a column in the middle of the
	 * create statement shifts every index after it.
	 */
	public static final int INDEX_CONV_ID = INDEX_ID  + 1;
	public static final int INDEX_REG_NUMBER = INDEX_CONV_ID +1;
	public static final int INDEX_REG_FREEPPID = INDEX_REG_NUMBER +1;
	public static final int INDEX_CONV_NAME = INDEX_REG_FREEPPID +1;
	public static final int INDEX_CONV_TYPE = INDEX_CONV_NAME +1;
	public static final int INDEX_IS_REMIND = INDEX_CONV_TYPE +1;
	public static final int INDEX_LAST_MSG_ID = INDEX_IS_REMIND +1;
	public static final int INDEX_LAST_TIME = INDEX_LAST_MSG_ID +1;
	public static final int INDEX_CREATER_NUMBER = INDEX_LAST_TIME +1;
	public static final int INDEX_CREATE_TIME = INDEX_CREATER_NUMBER +1;
	
	public static final int INDEX_SERVER = INDEX_CREATE_TIME +1;
	public static final int INDEX_MAX_USERS_CNT = INDEX_SERVER +1;
	public static final int INDEX_LAST_QUIT_TIME = INDEX_MAX_USERS_CNT +1;
	public static final int INDEX_CONV_BGIMG = INDEX_LAST_QUIT_TIME + 1;
	public static final int INDEX_EXCOL_2 = INDEX_CONV_BGIMG +1;
	public static final int INDEX_EXCOL_3 = INDEX_EXCOL_2 +1;

}
