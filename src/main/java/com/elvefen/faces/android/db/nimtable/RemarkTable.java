/*
 * Describes the remark table, whose rows link a moment id to a pid with a type. It holds the
 * column positions and the create and drop SQL, and it defines its own three extra columns instead
 * of extending BaseTable.
 */
package com.elvefen.faces.android.db.nimtable;

public interface RemarkTable {

	public static final String ID = "id";
	public static final String MOMENT_ID = "moment_id";
	public static final String PID = "pid";
	public static final String TYPE = "type";
	public static final String EXCOL_1 = "excol_1";
	public static final String EXCOL_2 = "excol_2";
	public static final String EXCOL_3 = "excol_3";
	
	public static final String TABLE_NAME = "remark";
	
	/**
	 * Positions match SQL_TABLE_CREATE: id is 0, moment_id 1, pid 2, type 3, and excol_1 to
	 * excol_3 are 4 to 6.
	 */
	public static final int INDEX_ID = 0;
	public static final int INDEX_MOMENT_ID = 1;
	public static final int INDEX_PID = 2;
	public static final int INDEX_TYPE = 3;
	
	public static final int INDEX_EXCOL_1 = 4;
	public static final int INDEX_EXCOL_2 = 5;
	public static final int INDEX_EXCOL_3 = 6;
	

	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
	/**
	 * moment_id, pid and type are all required. No uniqueness is declared, so the same pid can be
	 * recorded for a moment more than once.
	 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + 
		TABLE_NAME + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + MOMENT_ID + " CHAR(36) " +
		" NOT NULL," + PID + " CHAR(36) NOT NULL," + TYPE + " CHAR(18) NOT NULL,"
			+EXCOL_1+" TEXT," +EXCOL_2+" TEXT,"+EXCOL_3+" TEXT"+ ");";
}
