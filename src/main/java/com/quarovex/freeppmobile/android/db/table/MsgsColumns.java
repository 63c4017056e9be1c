/*
 * Defines the message table, the SQL to drop and create it, and cursor positions chained from _id
 * at 0 to excol_5 at 25 in create order. Each message has an autoincrement _id and a unique
 * msg_serial_num. It also carries a conv_id matching the conversation table's key, though no
 * foreign key enforces the link. Text, file, thumbnail, sender and forward details share one row.
 * Since the create uses IF NOT EXISTS, a new column reaches existing databases only if the table
 * is dropped and recreated or altered.
 */
package com.quarovex.freeppmobile.android.db.table;

import android.provider.BaseColumns;

/**
 * Message table. 
 *
 */
public interface MsgsColumns extends BaseColumns {
	public static final String TABLE_NAME = "mms_conv_messages";
	public static final String MSG_SERIAL_NUM = "msg_serial_num";
	public static final String CONV_ID = "conv_id";
	public static final String MIME = "mime";
	public static final String DIRECTION = "direction";
	public static final String STATUS = "status";
	public static final String CONTENT = "content";
	public static final String FILE_SIZE = "file_size";
	
	public static final String DURATION = "duration";  // resource time.
	public static final String FILE_NAME = "file_name";
	public static final String MSG_TIME = "msg_time";
	public static final String CREATE_TIME = "create_time";
	public static final String FILE_PATH = "file_path";
	public static final String THUMBNAIL_PATH = "thumbnail_path";
	public static final String TYPE = "type";
	public static final String SERVER = "server";
	public static final String SENDER_NUMBER = "sender_number";
	// reserved
	public static final String SENDER_FREEPP_ID = "sender_freeppid";
	
	/**
	 * save INTEGER data to 0 or 1. 0 for false; 1 for true.
	 */
	public static final String IS_DOODLE = "is_doodle";
	/**
	 * Read status and alarm are stored in the generic columns excol_1 and excol_2. SQL built from
	 * these constants touches those columns, and their indexes are 19 and 20.
	 */
	public static final String READ_STATUS = "excol_1";
	public static final String ALARM = "excol_2";
	public static final String EXCOL_3 = "excol_3";
	
	public static final String FORWARD = "forward";
	public static final String FORWARD_ID = "forward_id";
	public static final String EXCOL_4 = "excol_4";
	public static final String EXCOL_5 = "excol_5";
	
	public static final String SQL_TABLE_DROP = String.format(
			"DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * msg_serial_num is UNIQUE NOT NULL, so storing the same serial twice fails with a constraint
	 * error unless the insert picks a conflict strategy. mime, direction, status, msg_time,
	 * create_time and type are also required, while conv_id may be null.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + "(" + _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ MSG_SERIAL_NUM + " TEXT UNIQUE NOT NULL," + CONV_ID + " TEXT,"
			+ MIME + " TEXT NOT NULL," + DIRECTION
			+ " INTEGER NOT NULL," + STATUS
			+ " INTEGER NOT NULL," + CONTENT + " TEXT,"
			+ FILE_SIZE + " INTEGER," + DURATION
			+ " INTEGER," + FILE_NAME + " TEXT," + MSG_TIME
			+ " INTEGER NOT NULL," + CREATE_TIME
			+ " INTEGER NOT NULL," + FILE_PATH
			+ " TEXT," + THUMBNAIL_PATH + " TEXT,"
			+ TYPE + " INTEGER NOT NULL," + SERVER
			+ " TEXT," + SENDER_NUMBER + " TEXT,"
			+ SENDER_FREEPP_ID + " TEXT," + IS_DOODLE + " INTEGER," + READ_STATUS
			+ " TEXT," + ALARM + " TEXT," + EXCOL_3
			+ " TEXT," + FORWARD + " TEXT,"
			+ FORWARD_ID + " TEXT,"
			+ EXCOL_4 + " TEXT,"
			+ EXCOL_5 + " TEXT"
			+ ");";
	
	/* Index of columns */
	public final static int INDEX_ID = 0;
	public final static int INDEX_MSG_SERIAL_NUM = INDEX_ID + 1;
	public final static int INDEX_CONV_ID = INDEX_MSG_SERIAL_NUM + 1;
	public final static int INDEX_MIME = INDEX_CONV_ID + 1;
	public final static int INDEX_DIRECTION = INDEX_MIME + 1;
	public final static int INDEX_STATUS = INDEX_DIRECTION + 1;
	public final static int INDEX_CONTENT = INDEX_STATUS + 1;
	public final static int INDEX_FILE_SIZE = INDEX_CONTENT + 1;
	public final static int INDEX_DURATION = INDEX_FILE_SIZE + 1;
	public final static int INDEX_FILE_NAME = INDEX_DURATION + 1;
	public final static int INDEX_MSG_TIME = INDEX_FILE_NAME + 1;
	public final static int INDEX_CREATE_TIME = INDEX_MSG_TIME + 1;
	public final static int INDEX_FILE_PATH = INDEX_CREATE_TIME + 1;
	public final static int INDEX_THUMBNAIL_PATH = INDEX_FILE_PATH + 1;
	public final static int INDEX_TYPE = INDEX_THUMBNAIL_PATH + 1;
	public final static int INDEX_SERVER = INDEX_TYPE + 1;
	public final static int INDEX_SENDER_NUMBER = INDEX_SERVER + 1;
	public final static int INDEX_SENDER_FREEPP_ID = INDEX_SENDER_NUMBER + 1;
	public final static int INDEX_IS_DOODLE = INDEX_SENDER_FREEPP_ID + 1;
	public final static int INDEX_READ_STATUS = INDEX_IS_DOODLE + 1;
	
	public final static int INDEX_ALARM = INDEX_READ_STATUS + 1;
	public final static int INDEX_EXCOL_3 = INDEX_ALARM + 1;
	
	/**
	 * The forward columns come after excol_3 in both the create statement and this chain, so the
	 * chained positions still match a SELECT * cursor.
	 */
	public final static int INDEX_FORWARD = INDEX_EXCOL_3 + 1;
	public final static int INDEX_FORWARD_ID = INDEX_FORWARD + 1;
	
	public final static int INDEX_EXCOL_4 = INDEX_FORWARD_ID + 1;
	public final static int INDEX_EXCOL_5 = INDEX_EXCOL_4 + 1;
}
