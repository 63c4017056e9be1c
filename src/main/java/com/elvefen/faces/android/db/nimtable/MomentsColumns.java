/*
 * Describes the moments table: its column names, zero-based column positions and the create and
 * drop SQL. It does not extend BaseTable and declares only excol_2 and excol_3 of the extra
 * columns itself. Reading code can fetch a column either by name or by its INDEX_ constant, so the
 * name list, the index list and the statement must stay in step.
 */
package com.elvefen.faces.android.db.nimtable;

public interface MomentsColumns {
	
	public static final String ID = "id";
	public static final String MOMENT_ID = "moment_id";
	public static final String ORIGIN_ID = "origin";
	public static final String OWNER_ID = "owner";
	public static final String AUTHOR = "author";
	public static final String CREATE_TIME = "create_time";
	public static final String MSG_TEXT = "msg";
	/**
	 * This is declared next to MSG_TEXT but stored as the last column, which is why its index is
	 * 21 rather than 7.
	 */
	public static final String MSG_TEXT_TRANSLATE = "msgTranslate";
	public static final String RELATED_PIDS = "related_pids";
	public static final String IS_VALID = "is_valid";
	public static final String IS_PRIVATE = "is_private";
	public static final String HAS_ATTACH = "has_attach";
	public static final String HAS_COMMENT = "has_comment";
	public static final String HAS_REMARK = "has_remark";
	public static final String IS_REMARKED = "is_remarked";
	public static final String MOMENT_STATUS = "moment_status";
	public static final String LAST_MODIFY = "last_modify";
	public static final String EXCOL_2 = "excol_2";
	public static final String EXCOL_3 = "excol_3";
	public static final String AUTHORNAME = "author_name";
	public static final String PUBLICTYPE = "public_type";
	public static final String IS_FRIEND = "is_friend";
	
	public static final String TABLE_NAME = "moments";
	
	/**
	 * Positions follow SQL_TABLE_CREATE, not the order of the name constants above. For example,
	 * msgTranslate is 21 because it is appended after is_friend at 20. A new column belongs at the
	 * end with index 22. Existing tables gain it only through ALTER TABLE, since CREATE with IF
	 * NOT EXISTS leaves them unchanged.
	 */
	public static final int INDEX_ID = 0;
	public static final int INDEX_MOMENT_ID = 1;
	public static final int INDEX_ORIGIN_ID = 2;
	public static final int INDEX_OWNER_ID = 3;
	public static final int INDEX_AUTHOR = 4;
	public static final int INDEX_CREATE_TIME = 5;
	public static final int INDEX_TEXT = 6;
	public static final int INDEX_RELATED_IDS = 7;
	public static final int INDEX_IS_VALID = 8;
	public static final int INDEX_IS_PRIVATE = 9;
	public static final int INDEX_HAS_ATTACH = 10;
	public static final int INDEX_HAS_COMMENT = 11;
	public static final int INDEX_HAS_REMARK = 12;
	public static final int INDEX_IS_REMARKED = 13;
	public static final int INDEX_MOMENT_STATUS = 14;
	public static final int INDEX_LAST_MODIFY = 15;
	public static final int INDEX_EXCOL_2 = 16;
	public static final int INDEX_EXCOL_3 = 17;
	public static final int INDEX_AUTHORNAME = 18;
	public static final int INDEX_PUBLICTYPE = 19;
	public static final int INDEX_IS_FRIEND = 20;
	public static final int INDEX_TEXT_TRANSLATE = 21;

	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * moment_id is UNIQUE and NOT NULL, so inserting a moment id that already exists fails unless
	 * the insert resolves the conflict. origin, owner and author are also required, and SQLite
	 * does not enforce the CHAR(36) length. Defaults are the current UTC timestamp for
	 * create_time, -1 for moment_status, 1 for is_friend and 0 for the has_ columns.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + 
		TABLE_NAME + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + MOMENT_ID + " CHAR(36) " +
		"UNIQUE NOT NULL," + ORIGIN_ID + " CHAR(36) NOT NULL," + OWNER_ID + " CHAR(36) NOT NULL," 
		+ AUTHOR + " CHAR(36) NOT NULL,"
		+ CREATE_TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP," + MSG_TEXT + " TEXT," + RELATED_PIDS + " TEXT," +
		IS_VALID + " BOOLEAN DEFAULT TRUE," + IS_PRIVATE
		+ " BOOLEAN DEFAULT FALSE," + HAS_ATTACH + " INTEGER DEFAULT 0," 
		+ HAS_COMMENT + " INTEGER DEFAULT 0," + HAS_REMARK + " INTEGER DEFAULT 0," + IS_REMARKED + " BOOLEAN DEFAULT FALSE,"
		+ MOMENT_STATUS + " INTEGER DEFAULT -1," + LAST_MODIFY + " DATETIME," + EXCOL_2 + " TEXT,"
		+EXCOL_3 + " TEXT,"+AUTHORNAME + " TEXT," + PUBLICTYPE + " TEXT," + IS_FRIEND + " INTEGER DEFAULT 1,"
		+ MSG_TEXT_TRANSLATE + " TEXT" + ");";
}
