/*
 * Names the columns of the group_member table, each row pairing a group_id with a
 * member_profileid, and provides statements to create and drop it.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface GroupMemberTable extends BaseTable {

	public static final String TABLE_NAME = "group_member";
	
	public static final String GROUP_ID = "group_id";
	public static final String MEMBER_PROFILE_ID = "member_profileid";

	
	/**
	 * No key or unique constraint exists, so the same pair can be inserted twice.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ "("
			+ GROUP_ID + " TEXT NOT NULL,"
			+ MEMBER_PROFILE_ID + " TEXT NOT NULL,"
			+ "excol_1 TEXT,"
			+ "excol_2 TEXT,"
			+ "excol_3 TEXT"
			+ ");";
	
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

}
