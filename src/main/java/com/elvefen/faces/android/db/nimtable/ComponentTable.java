/*
 * Names the columns of the component table and provides statements to create and drop it.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface ComponentTable extends BaseTable {
	public static final String TABLE_NAME = "component";
	public static final String ROBOT_ID = "robot_id";
	public static final String COMPONENTS_ID = "comps_id";
	public static final String COMPONENTS_TYPE = "comps_type";
	public static final String COMPONENTS_VERSION_MAJOR = "comps_ver_major";
	public static final String COMPONENTS_VERSION_MINOR = "comps_ver_minor";
	public static final String COMPONENT_NAME = "comp_name";
	public static final String COMPONENT_TYPE = "comp_type";
	public static final String COMPONENT_VALUE = "comp_value";
	public static final String COMPONENT_CONTROL = "comp_control";
	public static final String COMPONENT_DEFINITION = "comp_definition";
	
	
	/**
	 * Only robot_id is required, and nothing besides _id is unique, so any number of rows may
	 * share a robot_id or comps_id. The version is split into two INTEGER columns, major and
	 * minor, and the three excol columns have no constants here.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
		+ TABLE_NAME
		+ "("
		+ "_id"
		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ ROBOT_ID + " TEXT NOT NULL, "
		+ COMPONENTS_ID + " INTEGER,"
		+ COMPONENTS_TYPE + " TEXT,"
		+ COMPONENTS_VERSION_MAJOR + " INTEGER,"
		+ COMPONENTS_VERSION_MINOR + " INTEGER,"
		+ COMPONENT_NAME + " TEXT,"
		+ COMPONENT_TYPE + " TEXT,"
		+ COMPONENT_VALUE + " TEXT,"
		+ COMPONENT_CONTROL + " TEXT,"
		+ COMPONENT_DEFINITION + " TEXT,"
		+ "excol_1 TEXT,"
		+ "excol_2 TEXT,"
		+ "excol_3 TEXT"
		+ ");";
	
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	
}
