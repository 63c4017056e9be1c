/*
 * Gathers the database name, version, table name, column names and SQL for a single-table contact
 * store, so queries and the schema share one spelling of each column.
 */
package com.quarovex.freeppmobile.android.ui.device.util;

import android.provider.BaseColumns;

public class CamtalkDBConstants implements BaseColumns {
    private static final String TAG = CamtalkDBConstants.class.getSimpleName();

    public static final String CAMTALK_DB_NAME = "camtalkdb";
    public static final int CAMTALK_VERSION = 1;
    public static final String CAMTALK_TABLE_NAME = "contact";

    public static final String FREEPP = "freepp";
    public static final String MOBILE = "mobile";
    public static final String MARKNAME = "markname";
    public static final String DEVICE_TYPE = "device_type";
    public static final String CAPABILITY = "capability";
    public static final String SYNC = "sync";

    /**
     * Projection of _id, from BaseColumns, followed by the six data columns in the order
     * CREATE_SQL declares them.
     */
    public static final String[] FROM = { _ID, FREEPP, MOBILE, MARKNAME, DEVICE_TYPE, CAPABILITY, SYNC };
    /**
     * Selection with one placeholder, to be bound to the row id.
     */
    public static final String WHERE_BY_ID = _ID + "=?";

    /**
     * Each data column is declared CHAR, which SQLite stores with text affinity; _id is an
     * autoincrementing integer key.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + CAMTALK_TABLE_NAME + " (" + _ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FREEPP + " CHAR, " + MOBILE + " CHAR, " + MARKNAME + " CHAR, "
            + DEVICE_TYPE + " CHAR, " + CAPABILITY + " CHAR, " + SYNC + " CHAR);";

    /**
     * IF EXISTS lets the drop run even when the table was never created.
     */
    public static final String DROP_SQL = "DROP TABLE IF EXISTS " + CAMTALK_TABLE_NAME;

}
