/*
 * Names the freepp_card table's columns and builds its DDL. For each number it stores a photo
 * path, photo BLOB data, a photo version, a save type and a freepp_id. Positions 0 to 8 follow the
 * CREATE order.
 */
package com.elvefen.faces.android.db.table;

public interface FreeppCardColumns {

	public static final String TABLE_NAME = "freepp_card";

	public static final String NUMBER = "number";
	
	public static final String PHOTOPATH = "photo_path";
	
	public static final String PHOTODATA = "photo_data";
	
	public static final String PHOTOVERSION = "photo_version";
	
	public static final String PHOTOSAVETYPE = "photo_savetype";
	
	public static final String FREEPP_ID = "freepp_id";
	
	public static final String EXCOL_1                                 =   "excol_1";
	public static final String EXCOL_2                                 =   "excol_2";
	public static final String EXCOL_3                                 =   "excol_3";
	
	/**
	 * These positions are not in ascending declaration order. INDEX_FREEPPID is 5 and
	 * INDEX_PHOTOSAVETYPE is 4, which matches the CREATE order where photo_savetype comes first.
	 */
	public static final int INDEX_NUMBER		                               =   0x00;
	public static final int INDEX_PHOTOPATH		                               =   0x01;
	public static final int INDEX_PHOTODATA		                               =   0x02;
	public static final int INDEX_PHOTOVERSION		                               =   0x03;
	public static final int INDEX_FREEPPID		                               =   0x05;
	public static final int INDEX_PHOTOSAVETYPE                                =   0x04;
	
	/**
	 * The spare columns follow freepp_id at 5 and take positions 6 to 8.
	 */
	public static final int INDEX_EXCOL_1		                               =   0x06;
	public static final int INDEX_EXCOL_2		                               =   0x07;
	public static final int INDEX_EXCOL_3		                               =   0x08;
	
	/**
	 * The photo_savetype column defaults to 0, the same value as this constant, so a row inserted
	 * without a save type reads as TYPE_SAVE_PATH.
	 */
	public static final int TYPE_SAVE_PATH = 0;

	public final static String SQL_TABLE_DROP                                          =   String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

	/**
	 * number is the NOT NULL primary key, so each number has at most one card row, and a second
	 * insert for the same number conflicts.
	 */
	public final static String SQL_TABLE_CREATE                                        =   new StringBuilder()
			.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
			.append("(")
			.append(NUMBER).append(" TEXT NOT NULL PRIMARY KEY,")
			.append(PHOTOPATH).append(" TEXT,")
			.append(PHOTODATA).append(" BLOB,")
			.append(PHOTOVERSION).append(" INTEGER,")
		.append(PHOTOSAVETYPE).append(" INTEGER DEFAULT 0,")
		.append(FREEPP_ID).append(" TEXT,")
		           .append(EXCOL_1).append(" TEXT,")
		           .append(EXCOL_2).append(" TEXT,")
		           .append(EXCOL_3).append(" TEXT")
			.append(");")
			.toString();
}
