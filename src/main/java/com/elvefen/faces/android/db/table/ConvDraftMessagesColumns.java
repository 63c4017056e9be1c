/*
 * Defines the mms_conv_draft_messages table: an autoincrementing _id from BaseColumns, a
 * conversation id, the draft text, a creation time and a sender profile id. Positions 0 to 7 match
 * the CREATE order.
 */
package com.elvefen.faces.android.db.table;

import android.provider.BaseColumns;

public interface ConvDraftMessagesColumns extends BaseColumns {

	public static final String TABLE_NAME = "mms_conv_draft_messages";

	public static final String CONV_ID = "conv_id";

	/**
	 * The constant is named CONTENT, but the stored column is named text.
	 */
	public static final String CONTENT = "text";

	public static final String CREATE_TIME = "create_time";

	public static final String SENDED_PROFILE_ID = "sended_profile_id";
	
	public static final String EXCOL_1 = "excol_1";
	public static final String EXCOL_2 = "excol_2";
	public static final String EXCOL_3 = "excol_3";

	public static final int INDEX_ID = 0x00;
	public static final int INDEX_CONV_ID = 0x01;
	public static final int INDEX_CONTENT = 0x02;
	public static final int INDEX_CREATE_TIME = 0x03;
	public static final int INDEX_SENDED_PROFILE_ID = 0x04;
	public static final int INDEX_EXCOL_1 = 0x05;
	public static final int INDEX_EXCOL_2 = 0x06;
	public static final int INDEX_EXCOL_3 = 0x07;

	public final static String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * conv_id and create_time are NOT NULL, so an insert missing either one fails. Nothing in the
	 * schema stops several rows from sharing one conv_id.
	 */
	public final static String SQL_TABLE_CREATE = new StringBuilder().append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(")
			.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
			.append(CONV_ID).append(" TEXT NOT NULL,")
			.append(CONTENT).append(" TEXT,")
			.append(CREATE_TIME).append(" INTEGER NOT NULL,")
			.append(SENDED_PROFILE_ID).append(" TEXT,")
			.append(EXCOL_1).append(" TEXT,")
			.append(EXCOL_2).append(" TEXT,")
			.append(EXCOL_3).append(" TEXT")
			.append(");")
			.toString();
}
