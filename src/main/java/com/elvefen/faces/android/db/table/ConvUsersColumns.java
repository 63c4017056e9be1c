/*
 * Holds the names, positions and DDL for the mms_conv_number table, which relates a conversation
 * id to numbers and their freepp_id values.
 */
package com.elvefen.faces.android.db.table;

public interface ConvUsersColumns {

	public static final String TABLE_NAME = "mms_conv_number";

	public static final String CONV_ID = "conv_id";

	public static final String NUMBER = "number";

	/**
	 * Here the column is freepp_id, with an underscore, whereas several other tables use freeppid.
	 */
	public static final String FREEPP_ID = "freepp_id";
	
	public static final String EXCOL_1 = "excol_1";
	public static final String EXCOL_2 = "excol_2";
	public static final String EXCOL_3 = "excol_3";
	
	public static final int INDEX_CONV_ID = 0x00;
	public static final int INDEX_NUMBER = 0x01;
	public static final int INDEX_FREEPP_ID = 0x02;
	public static final int INDEX_EXCOL_1 = 0x03;
	public static final int INDEX_EXCOL_2 = 0x04;
	public static final int INDEX_EXCOL_3 = 0x05;
	
	public final static String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * The composite primary key allows one row per pair of conversation id and number. The key
	 * clause follows the spare columns, so a new column must go before it.
	 */
	public final static String SQL_TABLE_CREATE = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(")
			.append(CONV_ID).append(" TEXT NOT NULL,")
			.append(NUMBER).append(" TEXT NOT NULL,")
			.append(FREEPP_ID).append(" TEXT,")
			.append(EXCOL_1).append(" TEXT,")
			.append(EXCOL_2).append(" TEXT,")
			.append(EXCOL_3).append(" TEXT,")
			.append("PRIMARY KEY(").append(CONV_ID).append(",").append(NUMBER).append(")")
			.append(");")
			.toString();

}
