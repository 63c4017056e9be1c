/*
 * Describes the comments table, whose rows each belong to a moment_id. It holds column names,
 * zero-based column positions and the create and drop SQL. All three extra columns are declared
 * here rather than inherited.
 */
package com.elvefen.faces.android.db.nimtable;

public interface MomentsCommentColumns {
	public static final String ID = "id";
	public static final String MOMENT_ID = "moment_id";
	public static final String COMMENT_ID = "comment_id";
	/**
	 * The constant is CREATE_TIME, but the stored column is named time.
	 */
	public static final String CREATE_TIME = "time";
	public static final String AUTHOR = "author";
	public static final String REPLY_TO = "reply_to";
	public static final String MSG_TEXT = "msg";
	public static final String IS_PRIVATE = "is_private";
	public static final String COMMENT_STATUS = "comment_status";
	public static final String EXCOL_1 = "excol_1";
	public static final String EXCOL_2 = "excol_2";
	public static final String EXCOL_3 = "excol_3";
	
	public static final String TABLE_NAME = "comments";
	
	/**
	 * Indexes match the column order of SQL_TABLE_CREATE, from id at 0 to excol_3 at 11.
	 * Positional reads of a full-row cursor depend on that order staying fixed, so new columns go
	 * at the end with index 12.
	 */
	public static final int INDEX_ID = 0;
	public static final int INDEX_MOMENT_ID = 1;
	public static final int INDEX_COMMENT_ID = 2;
	public static final int INDEX_CREATE_TIME = 3;
	public static final int INDEX_AUTHOR = 4;
	public static final int INDEX_REPLY_TO = 5;
	public static final int INDEX_MSG_TEXT = 6;
	public static final int INDEX_IS_PRIVATE = 7;
	public static final int INDEX_COMMENT_STATUS = 8;	
	public static final int INDEX_EXCOL_1 = 9;
	public static final int INDEX_EXCOL_2 = 10;
	public static final int INDEX_EXCOL_3 = 11;
	
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * moment_id and author are required, while comment_id and reply_to may be NULL. When an insert
	 * omits them, time becomes the current UTC timestamp, is_private becomes false and
	 * comment_status becomes -1.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + 
	TABLE_NAME + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + MOMENT_ID + " CHAR(36) " +
	" NOT NULL," + COMMENT_ID + " CHAR(36)," + CREATE_TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP," + 
	AUTHOR + " CHAR(36) NOT NULL," + REPLY_TO + " CHAR(36)," +
	MSG_TEXT + " TEXT," + IS_PRIVATE + " BOOLEAN DEFAULT FALSE," + COMMENT_STATUS + " INTEGER DEFAULT -1," +
	EXCOL_1 + " TEXT," + EXCOL_2 + " TEXT," + EXCOL_3 + " TEXT" + ");";
}
