/*
 * Names the two columns of the device_robot_mapping table, which pairs a did with a rid, and
 * provides statements to create and drop it.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface DeviceRobotMappingTable extends BaseTable {

	public static final String TABLE_NAME = "device_robot_mapping";
	public static final String DEVICE_ID = "did";
	public static final String ROBOT_ID = "rid";
	/**
	 * With no key or unique constraint, one did may map to many rids, and a pair can repeat.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME                               //device_robot_mapping
			+ "("
			+ DEVICE_ID + " TEXT NOT NULL, "
			+ ROBOT_ID + " TEXT NOT NULL, "
			+ "excol_1 TEXT,"
			+ "excol_2 TEXT,"
			+ "excol_3 TEXT"
			+ ");";
	
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

}
