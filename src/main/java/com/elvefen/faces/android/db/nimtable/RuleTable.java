/*
 * Holds the column names and DDL for a Rule table that links a trigger id to an action id with a
 * description, plus BaseTable's three spare columns.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface RuleTable extends BaseTable {

	public static final String TABLE_NAME = "Rule";

	public static final String ID = "id";
	public static final String TRIGGER_ID = "trigger_id";
	public static final String ACTION_ID = "action_id";
	public static final String DESCRIPTION = "description";
	
	
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;",
			TABLE_NAME);

	/**
	 * No primary key is declared. The UNIQUE NOT NULL constraint on id rejects a second row with
	 * the same id, and it also rejects a row with no id.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ "("
			+ ID
			+ " TEXT UNIQUE NOT NULL,"
			+ TRIGGER_ID
			+ " TEXT,"
			+ ACTION_ID
			+ " TEXT,"
			+ DESCRIPTION
			+ " TEXT,"
			+ EXCOL_1
			+ " TEXT,"
			+ EXCOL_2
			+ " TEXT,"
			+ EXCOL_3 + " TEXT" // Do Not append a coma.
			+ ");";

}
