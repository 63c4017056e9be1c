/*
 * Describes the mms_conv_messages table, one row per message, through its name, column constants,
 * cursor positions and drop and create SQL. It extends BaseColumns to reuse its _ID name for the
 * auto-incrementing primary key. msg_serial_num gives each message a second key, supplied by the
 * caller and unique. The INDEX_ values run from 0 to 25 in the column order of SQL_TABLE_CREATE.
 */
package com.elvefen.faces.android.db.table;

import android.provider.BaseColumns;

/**
 * MsgsColumns
 * 
 * @see BaseColumns
 */
public interface MsgsColumns extends BaseColumns {
	String TABLE_NAME = "mms_conv_messages";

	// columns nane
	String MSG_SERIAL_NUM = "msg_serial_num";
	String CONV_ID = "conv_id";
	String MIME = "mime";
	String DIRECTION = "direction";
	String STATUS = "status";
	String CONTENT = "content";
	String FILE_SIZE = "file_size";
	String DURATION = "duration";
	String FILE_NAME = "file_name";
	String MSG_TIME = "msg_time";
	String CREATE_TIME = "create_time";
	String FILE_PATH = "file_path";
	String THUMBNAIL_PATH = "thumbnail_path";
	String TYPE = "type";
	String SERVER = "server";
	String SENDER_NUMBER = "sender_number";
	String SENDER_FREEPP_ID = "sender_freeppid";
	String IS_DOODLE = "is_doodle";
	String READ_STATUS = "read_status";
	String ALARM = "alarm";
	String FORWARD = "forward";
	String FORWARD_ID = "forward_id";

	String EXCOL_1 = "excol_1";
	String EXCOL_2 = "excol_2";
	String EXCOL_3 = "excol_3";

	/**
	 * Index 0 is the inherited _ID column, so a projection read with these positions must start
	 * with _ID and keep the CREATE order. For example, content sits at 6 only when it is the
	 * seventh column selected.
	 */
	int INDEX_ID = 0;
	int INDEX_MSG_SERIAL_NUM = 1;
	int INDEX_CONV_ID = 2;
	int INDEX_MIME = 3;
	int INDEX_DIRECTION = 4;
	int INDEX_STATUS = 5;
	int INDEX_CONTENT = 6;
	int INDEX_FILE_SIZE = 7;
	int INDEX_DURATION = 8;
	int INDEX_FILE_NAME = 9;
	int INDEX_MSG_TIME = 10;
	int INDEX_CREATE_TIME = 11;
	int INDEX_FILE_PATH = 12;
	int INDEX_THUMBNAIL_PATH = 13;
	int INDEX_TYPE = 14;
	int INDEX_SERVER = 15;
	int INDEX_SENDER_NUMBER = 16;
	int INDEX_SENDER_FREEPP_ID = 17;
	int INDEX_IS_DOODLE = 18;
	int INDEX_READ_STATUS = 19;
	int INDEX_ALARM = 20;
	int INDEX_FORWARD = 21;
	int INDEX_FORWARD_ID = 22;

	int INDEX_EXCOL_1 = 23;
	int INDEX_EXCOL_2 = 24;
	int INDEX_EXCOL_3 = 25;

	public static final String SQL_TABLE_DROP = String.format(
			"DROP TABLE IF EXISTS %s;", TABLE_NAME);

	/**
	 * Because msg_serial_num is UNIQUE NOT NULL, inserting a second row with an existing serial
	 * number breaks the constraint and fails, unless the insert names a conflict algorithm such as
	 * replace or ignore. The NOT NULL columns (mime, direction, status, msg_time, create_time and
	 * type) must be set on every insert.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ "("
			+ _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ MSG_SERIAL_NUM
			+ " TEXT UNIQUE NOT NULL,"
			+ CONV_ID
			+ " TEXT,"
			+ MIME
			+ " TEXT NOT NULL,"
			+ DIRECTION
			+ " INTEGER NOT NULL,"
			+ STATUS
			+ " INTEGER NOT NULL,"
			+ CONTENT
			+ " TEXT,"
			+ FILE_SIZE
			+ " INTEGER,"
			+ DURATION
			+ " INTEGER,"
			+ FILE_NAME
			+ " TEXT,"
			+ MSG_TIME
			+ " INTEGER NOT NULL,"
			+ CREATE_TIME
			+ " INTEGER NOT NULL,"
			+ FILE_PATH
			+ " TEXT,"
			+ THUMBNAIL_PATH
			+ " TEXT,"
			+ TYPE
			+ " INTEGER NOT NULL,"
			+ SERVER
			+ " TEXT,"
			+ SENDER_NUMBER
			+ " TEXT,"
			+ SENDER_FREEPP_ID
			+ " TEXT,"
			+ IS_DOODLE
			+ " INTEGER,"
			+ READ_STATUS
			+ " TEXT,"
			+ ALARM
			+ " TEXT,"
			+ FORWARD
			+ " TEXT,"
			+ FORWARD_ID
			+ " TEXT,"
			+ EXCOL_1
			+ " TEXT,"
			+ EXCOL_2
			+ " TEXT,"
			+ EXCOL_3
			+ " TEXT"
			+ ");";
}
