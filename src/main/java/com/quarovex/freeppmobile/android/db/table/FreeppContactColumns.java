package com.quarovex.freeppmobile.android.db.table;

/**
 *  freepp_contact 表
 *  save real user contactid
 */
public interface FreeppContactColumns {
	public static final String TABLE_NAME = "freepp_contact";
	/**
	 * contactid is a user reserved filed. .
	 */
	public static final String CONTACT_ID = "contact_id";
	/**
	 * The column name is spelled "resevered" and queries must use that exact spelling.
	 */
	public static final String RESEVERED = "resevered";
	

	
	/*index of columns*/
	public final static int INDEX_CONTACT_ID = 0;
	public final static int INDEX_RESEVERED = 1;
	
	
	public static final String SQL_TABLE_DROP = String.format(
			"DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * The table has no primary key or uniqueness rule, so the same contact_id can be inserted more
	 * than once. The LONG type name is accepted by SQLite and given integer affinity.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "+ TABLE_NAME + "("
			+ CONTACT_ID + " LONG NOT NULL,"+ RESEVERED + " TEXT"
			+ ");";
}
