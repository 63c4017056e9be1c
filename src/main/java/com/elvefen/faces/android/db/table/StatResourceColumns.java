/*
 * Defines mms_res_stat, a two-column table that maps a text resid, its primary key, to a count.
 * INDEX_RESID and INDEX_COUNT give their positions, 0 and 1, in CREATE order.
 */
package com.elvefen.faces.android.db.table;

/**
 * 
 * StatResourceColumns
 */
public interface StatResourceColumns {
    String TABLE_NAME = "mms_res_stat";
    // columns nane
    String RESID = "resid";
    String COUNT = "count";

    int INDEX_RESID = 0;
    int INDEX_COUNT = 1;

    // sql
    String SQL_TABLE_DROP = String.format(
            "DROP TABLE IF EXISTS %s;", TABLE_NAME);

    /**
     * count cannot be null and takes the default 0 when an insert leaves it out.
     */
    String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME
            + "("
            + RESID
            + " TEXT NOT NULL PRIMARY KEY,"
            + COUNT
            + " TEXT NOT NULL DEFAULT 0"
            + ");";
}
