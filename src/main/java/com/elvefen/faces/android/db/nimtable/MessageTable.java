/*
 * Names every column of the message table and builds its CREATE and DROP statements, with the
 * three extra columns inherited from BaseTable. Callers refer to columns through these constants.
 * The profile id columns are stored here as my_profileid and another_profileid, not the camelCase
 * names the friend and invitation tables use, so a constant must come from the interface of the
 * table being queried.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface MessageTable extends BaseTable {
public static final String MSG_SERIAL_NUM = "msg_serial_num";
	
	public static final String CONV_ID = "conv_id";
	public static final String MY_PROFILE_ID = "my_profileid";
	public static final String ANOTHER_PROFILE_ID = "another_profileid";
	public static final String MIME = "mime";
	public static final String TYPE = "type";

	public static final String DIRECTION = "direction";

	public static final String SENDER_STATUS = "sender_status";
	public static final String READ_STATUS = "read_status";
	public static final String RECEIVE_STATUS = "receive_status";
	public static final String FILE_DOWNLOADED_STATUS = "file_download_status";
	public static final String THUMBNAIL_DOWNLOADED_STATUS = "thumbnail_download_status";
	
	public static final String CONTENT = "content";
	
	/**
	 * Both times are INTEGER columns with no default, unlike the DATETIME columns of the moments
	 * tables, which fill themselves with the current timestamp.
	 */
	public static final String MSG_TIME = "msg_time";
	public static final String CREATE_TIME = "create_time";
	
	public static final String FILE_PATH = "file_path";
	public static final String THUMBNAIL_PATH = "thumbnail_path";
	public static final String FILE_LOCAL = "file_local";
	public static final String THUMBNAIL_LOCAL = "thumbnail_local";
	
	public static final String DURATION = "duration";
	public static final String LENGTH = "length";
	public static final String FILE_NAME = "file_name";


	public static final String IS_GROUP = "is_group";
	public static final String READ_COUNT = "read_count";
public static final String VIA = "via";
	public static final String CMD_PROVIDER_AGID = "cmd_provider_agid";
	public static final String COMMAND = "command";
	public static final String PARTICIPANTS = "participants";
	public static final String ISBOTAUTOREPLY = "is_bot_auto_reply";
	public static final String IS_TRANSLATE = "is_translate";
	public static final String WITHDRAW_STATUS = "withdraw_status";
	/**
	 * Interface fields are implicitly public, static and final, so TABLE_NAME is visible outside
	 * the package even without the modifier.
	 */
	static final String TABLE_NAME = "message";

	/**
	 * _id is the row key, and AUTOINCREMENT stops SQLite from reusing the id of a deleted row.
	 * When an insert leaves them out, the sender, receive, thumbnail and file status columns
	 * become 1. read_status, read_count, is_group, is_bot_auto_reply and withdraw_status become 0.
	 * is_translate is TEXT despite its name, so read it as a string. The statement puts thumbnail
	 * status before file status, the reverse of the constants, which matters only for positional
	 * reads.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ MSG_SERIAL_NUM + " TEXT," + CONV_ID + " TEXT," + MY_PROFILE_ID
			+ " TEXT," + ANOTHER_PROFILE_ID + " TEXT," + MIME + " TEXT,"
			+ TYPE + " INTEGER," + DIRECTION + " INTEGER," + SENDER_STATUS + " INTEGER DEFAULT 1," +
			READ_STATUS + " INTEGER DEFAULT 0," + RECEIVE_STATUS + " INTEGER DEFAULT 1," 
			+ THUMBNAIL_DOWNLOADED_STATUS + " INTEGER DEFAULT 1," + FILE_DOWNLOADED_STATUS+ " INTEGER DEFAULT 1,"
			+ CONTENT + " TEXT," + MSG_TIME + " INTEGER," + CREATE_TIME + " INTEGER,"
			+ FILE_PATH + " TEXT," + THUMBNAIL_PATH + " TEXT," + FILE_LOCAL + " TEXT," + THUMBNAIL_LOCAL + " TEXT," 
			+ DURATION + " INTEGER," + LENGTH + " LONG,"+FILE_NAME+" TEXT," + IS_GROUP + " INTEGER DEFAULT 0," 
			+ READ_COUNT +" INTEGER DEFAULT 0," + CMD_PROVIDER_AGID + " TEXT," 
			+ COMMAND + " TEXT," + PARTICIPANTS + " TEXT,"+ VIA+" TEXT  DEFAULT \"\"," 
					+ ISBOTAUTOREPLY + " INTEGER DEFAULT 0," 
					+ IS_TRANSLATE 
					+ " TEXT,"+WITHDRAW_STATUS+" INTEGER DEFAULT 0," + EXCOL_1
			+ " TEXT," + EXCOL_2 + " TEXT," + EXCOL_3 + " TEXT);";
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	
}
