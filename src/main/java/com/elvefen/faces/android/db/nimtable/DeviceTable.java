/*
 * Names the columns of the device table and provides statements to create and drop it.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface DeviceTable extends BaseTable {
	public static final String TABLE_NAME = "device";
	/**
	 * did is the primary key; the separate id column below is plain TEXT with no uniqueness.
	 */
	public static final String DEVICE_ID = "did";
	public static final String GROUP_NAME = "group_name";
    public static final String MODEL_NAME = "model";
    public static final String ID_NAME = "id";
    public static final String CONFIG_NAME = "config_name";
    public static final String TOGGLE_STATUS = "toggle_status";
    public static final String ALIAS = "alias";
    
    
    
    /**
     * did is NOT NULL PRIMARY KEY, so there is one row per device id and re-inserting one fails
     * without a conflict strategy; every other column, toggle_status included, is nullable TEXT.
     */
    public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " 
    										    + TABLE_NAME
    										    + "(" 
    										    + DEVICE_ID
    									        + " TEXT NOT NULL PRIMARY KEY, " 
    										    + GROUP_NAME + " TEXT," 
    										    + MODEL_NAME + " TEXT,"
    										    + ID_NAME + " TEXT," 
    										    + CONFIG_NAME + " TEXT,"
												+ TOGGLE_STATUS + " TEXT,"
												+ ALIAS + " TEXT,"
    										    + "excol_1 TEXT,"
    										    + "excol_2 TEXT," 
    										    + "excol_3 TEXT"
    										    + ");";
    
    public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

}
