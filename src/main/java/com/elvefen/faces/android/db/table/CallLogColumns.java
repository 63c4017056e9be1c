/*
 * Describes the calllog table's column names, cursor positions and DDL, with _id taken from
 * Android's BaseColumns as an autoincrementing key. Positions 0 to 10 match the CREATE order from
 * _id to sys_id, so they index a cursor only when a query returns all columns in that order.
 */
package com.elvefen.faces.android.db.table;

import android.provider.BaseColumns;

public interface CallLogColumns extends BaseColumns {

	public static final String TABLE_NAME = "calllog";

	public static final String NUMBER = "number";
	
	public static final String FREEPP_ID = "freeppid";

	public static final String NAME = "name";

	public static final String TYPE = "type";

	public static final String START_TIME = "start";

	public static final String START_DATE = "start_date";

	public static final String DURATION = "duration";

	public static final String FROM_TYPE = "from_type";

	public static final String CALL_ID = "call_id";

	public static final String SYS_ID = "sys_id";
	
	/**
	 * These spare-column names equal BaseTable's, but this interface does not extend BaseTable and
	 * so declares them itself.
	 */
	public static final String EXCOL_1 = "excol_1";
	public static final String EXCOL_2 = "excol_2";
	public static final String EXCOL_3 = "excol_3";

	public static final int INDEX_ID = 0x00;
	public static final int INDEX_NUMBER = 0x01;
	public static final int INDEX_FREEPP_ID = 0x02;
	public static final int INDEX_NAME = 0x03;
	public static final int INDEX_TYPE = 0x04;
	public static final int INDEX_START_TIME = 0x05;
	public static final int INDEX_START_DATE = 0x06;
	public static final int INDEX_DURATION = 0x07;
	/**
	 * INDEX_FROM addresses the from_type column.
	 */
	public static final int INDEX_FROM = 0x08;
	public static final int INDEX_CALL_ID = 0x09;
	public static final int INDEX_SYS_ID = 0x0a;
	
	/**
	 * excol_2 and excol_3 sit at 12 and 13, right after excol_1 at 11.
	 */
	public static final int INDEX_EXCOL_2 = 0x0c;
	public static final int INDEX_EXCOL_3 = 0x0d;


	public final static String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * No column besides _id is constrained, so repeated numbers or call ids are stored as separate
	 * rows. type, start and start_date are INTEGER columns, while duration and from_type are TEXT.
	 */
	public final static String SQL_TABLE_CREATE = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(")
			.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
			.append(NUMBER).append(" TEXT,").append(FREEPP_ID).append(" TEXT,").append(NAME).append(" TEXT,").append(TYPE).append(" INTEGER,").append(START_TIME)
			.append(" INTEGER ,").append(START_DATE).append(" INTEGER,").append(DURATION).append(" TEXT,").append(FROM_TYPE).append(" TEXT,")
			.append(CALL_ID).append(" TEXT,").append(SYS_ID).append(" TEXT,")
			.append(EXCOL_1).append(" TEXT,")
			.append(EXCOL_2).append(" TEXT,")
			.append(EXCOL_3).append(" TEXT")
			.append(");")
			.toString();
}
