/*
 * Defines the model_agent_mapping table, which maps each model string to one agid.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface ModelAgentMappingTable extends BaseTable
{
	public static final String	MODEL			= "model";
	public static final String	AGENT_ID		= "agid";

	static final String			TABLE_NAME		= "model_agent_mapping";
	/**
	 * model is the primary key, so there is at most one row per model. A second insert for the
	 * same model fails on the constraint unless the insert asks to replace.
	 */
	public static final String	SQL_TABLE_CREATE	= "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + MODEL + " TEXT NOT NULL PRIMARY KEY, "
														+ AGENT_ID + " TEXT NOT NULL, " + EXCOL_1 + " TEXT," + EXCOL_2 + " TEXT," + EXCOL_3 + " TEXT);";
	public static final String	SQL_TABLE_DROP	= String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
}
