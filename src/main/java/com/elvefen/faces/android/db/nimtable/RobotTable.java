/*
 * Defines the name, column names and DDL strings for a robot table. rid is the text primary key,
 * and the three spare columns inherited from BaseTable come last.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface RobotTable extends BaseTable {

	public static final String TABLE_NAME = "robot";

	public static final String ROBOT_ID = "rid";
	public static final String PROFILE_ID = "pid";
	public static final String TYPE = "type";
	public static final String NAME = "name";
	public static final String NICKNAME = "nick";
	public static final String AVATAR_URL = "avatar_url";
	public static final String AVATAR_VERSION = "avatar_version";
	public static final String COVER_URL = "cover_url";

	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;",
			TABLE_NAME);

	/**
	 * Because of IF NOT EXISTS, a robot table that already exists keeps its old columns. A column
	 * added here only reaches such a database after SQL_TABLE_DROP has run first.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ "("
			+ ROBOT_ID
			+ " TEXT NOT NULL PRIMARY KEY, "
			+ PROFILE_ID
			+ " TEXT, "
			+ TYPE
			+ " TEXT,"
			+ NAME
			+ " TEXT,"
			+ NICKNAME
			+ " TEXT,"
			+ AVATAR_URL
			+ " TEXT,"
			+ AVATAR_VERSION
			+ " INTEGER,"
			+ COVER_URL
			+ " TEXT,"
			+ EXCOL_1
			+ " TEXT,"
			+ EXCOL_2
			+ " TEXT,"
			+ EXCOL_3 + " TEXT" // Do Not append a coma.
			+ ");";

}
