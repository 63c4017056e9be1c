/*
 * Defines the per-number card table, which holds a photo either as a path or as BLOB data, along
 * with its SQL and fixed cursor positions. The number is the primary key, so there is at most one
 * card per number.
 */
package com.quarovex.freeppmobile.android.db.table;

/**
 *  freepp_card表
 *  
 */
public interface FreeppCardColumns {
	public static final String TABLE_NAME = "freepp_card";
	public static final String NUMBER = "number";
	public static final String PHOTOPATH = "photo_path";
	public static final String PHOTODATA = "photo_data";
	public static final String PHOTOVERSION = "photo_version";//添加版本号判断数据是否过期
	public static final String PHOTOSAVETYPE = "photo_savetype";
	
	public static final String EXCOL_1 = "excol_1";// 存储联系人头像，通过校验码判断是否需要更新
	public static final String EXCOL_2 = "excol_2";
	public static final String EXCOL_3 = "excol_3";
	
	/**
	 * Equals the photo_savetype default of 0 in the create statement, so a row inserted without a
	 * save type reads as TYPE_SAVE_PATH.
	 */
	public static final int TYPE_SAVE_PATH = 0;
	
	/*index of columns*/
	public final static int INDEX_NUMBER = 0;
	public final static int INDEX_PHOTOPATH = 1;
	public final static int INDEX_PHOTODATA = 2;
	public final static int INDEX_PHOTOVERSION = 3;
	public final static int INDEX_PHOTOSAVETYPE = 4;
	
	public final static int INDEX_EXCOL_1 = 5;
	public final static int INDEX_EXCOL_2 = 6;
	public final static int INDEX_EXCOL_3 = 7;
	
	public static final String SQL_TABLE_DROP = String.format(
			"DROP TABLE IF EXISTS %s;", TABLE_NAME);
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + "(" + NUMBER + " TEXT NOT NULL PRIMARY KEY,"
			+ PHOTOPATH + " TEXT,"
			+ PHOTODATA + " BLOB,"
			+ PHOTOVERSION + " INTEGER,"
			+ PHOTOSAVETYPE + " INTEGER DEFAULT 0,"
			+ EXCOL_1 + " TEXT," + EXCOL_2 + " TEXT," + EXCOL_3 + " TEXT"
			+ ");";
}
