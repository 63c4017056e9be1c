/*
 * Names the columns of the nim_group table and provides statements to create and drop it.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface GroupTable extends BaseTable {

	public static final String TABLE_NAME = "nim_group";
	
	public static final String GROUP_ID = "group_id";
	public static final String MY_PROFILE_ID = "my_profile_id";
	public static final String GROUP_NAME = "group_name";
	public static final String GROUP_TYPE = "groupType";
	public static final String GROUP_TAGS = "groupTags";
	public static final String GROUP_GTID = "gtid";
	public static final String MEMBER_NUMBER = "member_number";
	public static final String PUBLIC = "public";
	public static final String ADMIN_PROFILE_ID = "admin_profile_id";

	
	/**
	 * group_id and my_profile_id are required but not unique, so one group may appear for several
	 * local profiles or repeat for one. member_number defaults to 0 when an insert omits it.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ "("
			+ GROUP_ID + " TEXT NOT NULL,"
			+ MY_PROFILE_ID + " TEXT NOT NULL,"
			+ ADMIN_PROFILE_ID + " TEXT,"
			+ GROUP_NAME + " TEXT," 
			+ GROUP_TYPE + " TEXT,"
			+ GROUP_TAGS + " TEXT,"
			+ GROUP_GTID + " TEXT,"
			+ PUBLIC + " TEXT,"
			+ MEMBER_NUMBER + " INTEGER DEFAULT 0," 
			+ "excol_1 TEXT,"
			+ "excol_2 TEXT,"
			+ "excol_3 TEXT"
			+ ");";
	
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

}
