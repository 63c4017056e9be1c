/*
 * Declares the moments_attach table: its column names, a zero-based position for each column and
 * the create and drop SQL. Unlike most tables here, it does not extend BaseTable and defines only
 * one extra column, excol_3, itself.
 */
package com.elvefen.faces.android.db.nimtable;

public interface MomentsAttachColumns {
	public static final String ID = "id";
	public static final String MOMENT_ID = "moment_id";
	public static final String ATTACH_ID = "attach_id";
	public static final String MINE = "mine";
	public static final String PATH = "path";
	public static final String THUMBNAIL_IMAGE_PATH = "thumbnail_image_path";
	public static final String DURATION = "duration";
	public static final String CREATE_TIME = "create_time";
	public static final String LOCAL_PATH = "local_path";
	public static final String LOCAL_THUMB = "local_thumbnail";
public static final String EXCOL_3 = "excol_3";
	public static final String TABLE_NAME = "moments_attach";

	/**
	 * Each INDEX_ value equals the column's position in SQL_TABLE_CREATE, from id at 0 to excol_3
	 * at 10, so a cursor over all columns in table order can be read by position. A new column
	 * must be appended to the statement and given index 11.
	 */
	public static final int INDEX_ID = 0;
	public static final int INDEX_MOMENT_ID = 1;
	public static final int INDEX_ATTACH_ID = 2;
	public static final int INDEX_MINE = 3;
	public static final int INDEX_PATH = 4;
	public static final int INDEX_THUMBNAIL_IMAGE_PATH = 5;
	public static final int INDEX_DURATION = 6;
	public static final int INDEX_CREATE_TIME = 7;
	public static final int INDEX_LOCAL_PATH = 8;
	public static final int INDEX_LOCAL_THUMB = 9;
	public static final int INDEX_EXCOL_3 = 10;

	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * moment_id, attach_id and mine are required, and attach_id is INTEGER while moment_id is
	 * TEXT. When omitted, create_time fills itself with CURRENT_TIMESTAMP, which SQLite writes as
	 * UTC text.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +
	TABLE_NAME + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
	MOMENT_ID + " TEXT  NOT NULL," + 
	ATTACH_ID + " INTEGER NOT NULL," +
	MINE + " TEXT NOT NULL," +
	PATH + " TEXT," + THUMBNAIL_IMAGE_PATH + " TEXT," +
	DURATION + " INTEGER," +
	CREATE_TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP," +
	LOCAL_PATH + " TEXT," +
	LOCAL_THUMB + " TEXT," +EXCOL_3 + " TEXT" + ");";
}
