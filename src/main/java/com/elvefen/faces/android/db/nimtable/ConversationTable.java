/*
 * Names the columns of the conversation table and provides statements to create and drop it.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface ConversationTable extends BaseTable {
	public static final String TABLE_NAME = "conversation";
	public static final String CONV_ID = "conv_id";
	public static final String MY_PROFILE_ID = "my_profileid";
	public static final String CONV_TYPE = "conv_type";
	public static final String CONV_NAME = "conv_name";
	public static final String CREATE_TIME = "create_time";
	public static final String IS_REMIND = "is_remind";
	public static final String LAST_MSG_ID = "last_msg_id";
	public static final String LAST_MSG_TIME = "last_msg_time";
	public static final String TOP_CONVERSATION_TIME = "top_conversation_time";
	/**
	 * Neither conv_id nor my_profileid is unique, so the table allows several rows for one
	 * conversation and profile. top_conversation_time comes after the three excol columns, at
	 * position 12, and defaults to 0 when an insert omits it.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ "("
			+ "_id"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ CONV_ID + " TEXT NOT NULL,"
			+ MY_PROFILE_ID + " TEXT NOT NULL,"
			+ CONV_TYPE + " INTEGER,"
			+ CONV_NAME + " TEXT,"
			+ CREATE_TIME + " TEXT,"
			+ IS_REMIND + " INTEGER,"
			+ LAST_MSG_ID + " INTEGER,"
			+ LAST_MSG_TIME + " INTEGER,"
			+ "excol_1 TEXT,"
			+ "excol_2 TEXT,"
			+ "excol_3 TEXT,"
			+ TOP_CONVERSATION_TIME + " INTEGER DEFAULT 0"
			+ ");";
	
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	
}
