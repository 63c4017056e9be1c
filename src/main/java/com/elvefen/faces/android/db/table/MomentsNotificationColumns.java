/*
 * Declares the moments_notification table: its name, column names, cursor positions that match the
 * CREATE order, and the drop and create statements. Each row gets an id assigned on insert.
 * action, src, srcm, time and fmn_id must be supplied.
 */
package com.elvefen.faces.android.db.table;

/**
 * @className: com.elvefen.faces.android.db.table.MomentsNotificationColumns.java
 * 
 * @classDescription：表示MomentsNotification表创建的一些参数列
 */
public interface MomentsNotificationColumns {
	// table nane
	String TABLE_NAME = "moments_notification";
	// columns nane
	String ID = "id";
	String ACTION = "action";
	String SRC = "src";
	String SRCM = "srcm";
	String MOMENT_ID = "moment_id";
	String COMMENT_ID= "comment_id";
	String TIME = "time";
	String IS_READ = "is_read";
	String FMN_ID = "fmn_id";
	
	String EXCOL_1 = "excol_1";
	String EXCOL_2 = "excol_2";
	String EXCOL_3 = "excol_3";
	
	/**
	 * Index 0 is the column named "id", not the BaseColumns "_id". The rest follow
	 * SQL_TABLE_CREATE order up to 11.
	 */
	int INDEX_ID = 0;
	int INDEX_ACTION = 1;
	int INDEX_SRC = 2;
	int INDEX_SRCM = 3;
	int INDEX_MOMENT_ID = 4;
	int INDEX_COMMENT_ID = 5;
	int INDEX_TIME = 6;
	int INDEX_IS_READ = 7;
	int INDEX_FMN_ID = 8;
	int INDEX_EXCOL_1 = 9;
	int INDEX_EXCOL_2 = 10;
	int INDEX_EXCOL_3 = 11;
	
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * is_read defaults to 0, so a row inserted without it reads as 0. AUTOINCREMENT stops SQLite
	 * from reusing an id freed by deleting the newest row.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ "("
			+ ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ ACTION
			+ " INTEGER NOT NULL,"
			+ SRC
			+ " TEXT NOT NULL," 
			+ SRCM
			+ " TEXT NOT NULL," 
			+ MOMENT_ID
			+ " TEXT," 
			+ COMMENT_ID
			+ " TEXT," 
			+ TIME 
			+ " LONG NOT NULL," 
			+ IS_READ
			+ " INTEGER DEFAULT 0,"
			+ FMN_ID
			+ " TEXT NOT NULL,"
			+ EXCOL_1
			+ " TEXT,"
			+ EXCOL_2
			+ " TEXT,"
			+ EXCOL_3
			+ " TEXT"
			+ ");";
}
