/*
 * Defines the mms_conv table: name, column names, positions and DDL. _id comes from BaseColumns as
 * an autoincrementing key, and conv_id is a separate unique text id. Positions run from 0 for _id
 * to 17 for excol_3 and follow the CREATE order, not the order in which the names are declared.
 */
package com.elvefen.faces.android.db.table;

import android.provider.BaseColumns;

public interface ConvsColumns extends BaseColumns {

	public static final String TABLE_NAME = "mms_conv";

	public static final String CONV_ID = "conv_id";

	public static final String REG_NUMBER = "reg_number";

	public static final String REG_FREEPP_ID = "reg_freeppid";

	public static final String CONV_NAME = "conv_name";

	public static final String CONV_TYPE = "conv_type";

	public static final String IS_REMIND = "is_remind";

	public static final String LAST_MSG_ID = "last_msg_id";

	public static final String LAST_TIME = "last_time";

	public static final String CREATER_NUMBER = "creater_number";

	/**
	 * This column is declared here but placed after max_users_cnt in the table. That is why
	 * INDEX_LAST_QUIT_TIME is 13 while INDEX_CREATE_TIME is 10.
	 */
	public static final String LAST_QUIT_TIME = "last_quit_time";

	public static final String CREATE_TIME = "create_time";

	public static final String SERVER = "server";

	public static final String MAX_USERS_CNT = "max_users_cnt";
	
	public static final String CONV_BGIMG = "conv_background_img";
	
	public static final String EXCOL_1 = "excol_1";
	public static final String EXCOL_2 = "excol_2";
	public static final String EXCOL_3 = "excol_3";

	/**
	 * A column inserted into the CREATE list shifts every position after it. For example, adding
	 * one after conv_background_img would move the spare columns from 15 to 17 up to 16 to 18.
	 */
	public static final int INDEX_ID = 0x00;
	public static final int INDEX_CONV_ID = 0x01;
	public static final int INDEX_REG_NUMBER = 0x02;
	public static final int INDEX_REG_FREEPPID = 0x03;
	public static final int INDEX_CONV_NAME = 0x04;
	public static final int INDEX_CONV_TYPE = 0x05;
	public static final int INDEX_IS_REMIND = 0x06;
	public static final int INDEX_LAST_MSG_ID = 0x07;
	public static final int INDEX_LAST_TIME = 0x08;
	public static final int INDEX_CREATER_NUMBER = 0x09;
	public static final int INDEX_CREATE_TIME = 0x0A;
	public static final int INDEX_SERVER = 0x0B;
	public static final int INDEX_MAX_USERS_CNT = 0x0C;
	public static final int INDEX_LAST_QUIT_TIME = 0x0D;
	public static final int INDEX_CONV_BGIMG = 0x0E;
	public static final int INDEX_EXCOL_1 = 0x0F;
	public static final int INDEX_EXCOL_2 = 0x10;
	public static final int INDEX_EXCOL_3 = 0x11;

	public final static String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

	/**
	 * conv_id UNIQUE rejects a second row for the same conversation, and reg_number and conv_type
	 * must be supplied. max_users_cnt and last_quit_time read 0 when omitted.
	 */
	public final static String SQL_TABLE_CREATE = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(")
			.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
			.append(CONV_ID).append(" TEXT UNIQUE NOT NULL,")
			.append(REG_NUMBER).append(" TEXT NOT NULL,")
			.append(REG_FREEPP_ID).append(" TEXT,")
			.append(CONV_NAME).append(" TEXT,")
			.append(CONV_TYPE).append(" INTEGER NOT NULL,")
			.append(IS_REMIND).append(" INTEGER,")
			.append(LAST_MSG_ID).append(" INTEGER,")
			.append(LAST_TIME).append(" INTEGER,")
			.append(CREATER_NUMBER).append(" TEXT,")
			.append(CREATE_TIME).append(" INTEGER,")
			.append(SERVER).append(" TEXT,")
			.append(MAX_USERS_CNT).append(" INTEGER DEFAULT 0,")
			.append(LAST_QUIT_TIME).append(" INTEGER DEFAULT 0,")
			.append(CONV_BGIMG).append(" TEXT,")
			.append(EXCOL_1).append(" TEXT,")
			.append(EXCOL_2).append(" TEXT,")
			.append(EXCOL_3).append(" TEXT")
			.append(");")
			.toString();
	

}
