/*
 * Holds the column names and the create and drop SQL for the moment_comment table. This is a
 * separate table from the comments table that MomentsCommentColumns describes.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface MmtCommentTable extends BaseTable {
	public static final String ID = "id";
	public static final String COMMENT_ID = "comment_id";
	/**
	 * The stored name is moment_ID. SQLite matches column names without regard to case, so it also
	 * answers to moment_id.
	 */
	public static final String MOMENT_ID = "moment_ID";
	public static final String FROM_PROFILE_ID = "from_profile_id";
	public static final String TO_PROFILE_ID = "to_profile_id";
	public static final String CONTENT = "content";

	static final String TABLE_NAME = "moment_comment";
	/**
	 * id is assigned automatically. moment_ID and from_profile_id are required, while comment_id,
	 * to_profile_id and content may be NULL.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
			+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COMMENT_ID + " TEXT," + MOMENT_ID + " TEXT NOT NULL,"
			+ FROM_PROFILE_ID + " TEXT NOT NULL," + TO_PROFILE_ID + " TEXT," + CONTENT + " TEXT,"+EXCOL_1
			+ " TEXT," + EXCOL_2 + " TEXT," + EXCOL_3 + " TEXT);";
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
}
