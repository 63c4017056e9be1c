/*
 * Defines a two-column freepp_contact table: a required contact_id and a text resevered field, at
 * positions 0 and 1. No key is declared, so the same contact_id can appear in several rows.
 */
package com.elvefen.faces.android.db.table;

public interface FreeppContactColumns {

	public static final String TABLE_NAME = "freepp_contact";

	public static final String CONTACT_ID = "contact_id";
	
	public static final String RESEVERED = "resevered";

	public static final int INDEX_CONTACT_ID = 0;
	
	public static final int INDEX_RESEVERED = 1;
	
	public final static String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

	public final static String SQL_TABLE_CREATE = new StringBuilder()
		.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
		.append("(")
		.append(CONTACT_ID).append(" LONG NOT NULL,")
		.append(RESEVERED).append(" TEXT")
		.append(");")
		.toString();
}
