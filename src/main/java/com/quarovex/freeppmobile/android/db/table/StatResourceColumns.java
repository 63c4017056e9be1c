/*
 * Defines a per-resource counter table keyed by resid, with its SQL and cursor positions.
 */
package com.quarovex.freeppmobile.android.db.table;

/**
 *  mms_res_stat 表
 *  count for every resource.
 */
public interface StatResourceColumns {
	public static final String TABLE_NAME = "mms_res_stat";
	public static final String RESID = "resid";
	public static final String COUNT = "count";
	
	public final static int INDEX_RESID = 0;
	public final static int INDEX_COUNT = 1;
	
	public static final String SQL_TABLE_DROP = String.format(
			"DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * count has TEXT affinity, so numbers written to it are stored as text, and the default reads
	 * back as the string '0'.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + "(" + RESID + " TEXT NOT NULL PRIMARY KEY,"
			+ COUNT + " TEXT NOT NULL DEFAULT 0"
			+ ");";
		
}
