/*
 * Names the columns of the device_data table and provides statements to create and drop it.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface DeviceDataTable extends BaseTable{
	public static final String TABLE_NAME = "device_data";

    public static final String ID = "id";

    public static final String DATA_1 = "data_1";
    
    public static final String DATA_2 = "data_2";
    
    public static final String DATA_3 = "data_3";
    
    /**
     * The TEXT id is NOT NULL and the primary key, so each id has exactly one row and a plain
     * insert of an existing id fails; every other column is nullable TEXT.
     */
    public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " 
    										    + TABLE_NAME
    										    + "(" 
    										    + ID
    									        + " TEXT NOT NULL PRIMARY KEY, " 
    										    + DATA_1 + " TEXT," 
    										    + DATA_2 + " TEXT,"
    										    + DATA_3 + " TEXT," 
    										    + "excol_1 TEXT,"
    										    + "excol_2 TEXT," 
    										    + "excol_3 TEXT"
    										    + ");";

	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

}
