/*
 * Defines the freepp_friends table, keyed by freeppid, with number, markname and sortkey text
 * columns and three spare columns at positions 4 to 6.
 */
package com.elvefen.faces.android.db.table;

public interface FreeppFriendsColumns {

	public static final String TABLE_NAME = "freepp_friends";
	
	public static final String FREEPP_ID = "freeppid";
	
	public static final String NUMBER = "number";
	
	public static final String MARKNAME = "markname";
	
	public static final String SORTKEY = "sortkey";
	
	public static final String EXCOL_1 = "excol_1";
	
	public static final String EXCOL_2 = "excol_2";
	
	public static final String EXCOL_3 = "excol_3";
	
	public static final int INDEX_ID = 0x00;
	
	/**
	 * INDEX_ID and INDEX_FREEPP_ID are both 0, and position 0 in this table is the freeppid
	 * column.
	 */
	public static final int INDEX_FREEPP_ID = 0x00;
	
	public static final int INDEX_NUMBER = 0x01;
	
	public static final int INDEX_MARKNAME = 0x02;
	
	public static final int INDEX_SORTKEY = 0x03;
	
	public static final int INDEX_EXCOL_1 = 0x04;
	
	public static final int INDEX_EXCOL_2 = 0x05;
	
	public static final int INDEX_EXCOL_3 = 0x06;
	
	public final static String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

	/**
	 * The freeppid primary key is NOT NULL, so each friend id has one row, and a repeated insert
	 * conflicts instead of adding a duplicate.
	 */
	public final static String SQL_TABLE_CREATE = new StringBuilder()
		.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
		.append("(")
		.append(FREEPP_ID).append(" TEXT NOT NULL PRIMARY KEY,")
		.append(NUMBER).append(" TEXT,")
		.append(MARKNAME).append(" TEXT,")
		.append(SORTKEY).append(" TEXT,")
		.append(EXCOL_1).append(" TEXT,")
		.append(EXCOL_2).append(" TEXT,")
		.append(EXCOL_3).append(" TEXT")
		.append(");")
		.toString();

}
