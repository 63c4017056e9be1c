/*
 * Supplies the freepp_familiar table's names, positions and DDL. Each row is keyed by freeppid and
 * holds a number, time, source, entery, mark and status. Positions 0 to 9 follow the CREATE order.
 */
package com.elvefen.faces.android.db.table;

public interface FreeppFamiliarColumns {

	public static final String TABLE_NAME = "freepp_familiar";
	
	public static final String FREEPP_ID = "freeppid";
	
	public static final String NUMBER = "number";
	
	public static final String TIME = "time";
	
	public static final String SOURCE = "source";
    
    public static final String MARK = "mark";	
    
    public static final String STATUS = "status";	
    
    public static final String SOURCE_ENTERY = "entery";
	
	public static final String EXCOL_1 = "excol_1";
	
	public static final String EXCOL_2 = "excol_2";
	
	public static final String EXCOL_3 = "excol_3";
	
	public static final int INDEX_FREEPP_ID = 0x00;
	
	public static final int INDEX_NUMBER = 0x01;
	
	public static final int INDEX_TIME = 0x02;
	
	public static final int INDEX_SOURCE = 0x03;
	
	/**
	 * entery comes before mark and status in the table, although its name is declared after them,
	 * hence position 4.
	 */
	public static final int INDEX_SOURCE_ENTERY = 0x04;
	
	public static final int INDEX_MARK = 0x05;
	
	public static final int INDEX_STATUS = 0x06;
	
	public static final int INDEX_EXCOL_1 = 0x07;
	
	public static final int INDEX_EXCOL_2 = 0x08;
	
	public static final int INDEX_EXCOL_3 = 0x09;
	
	public final static String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

	/**
	 * time, entery and mark read 0 when omitted. status reads -1, so a status that was never
	 * written shows -1 rather than 0.
	 */
	public final static String SQL_TABLE_CREATE = new StringBuilder()
		.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
		.append("(")
		.append(FREEPP_ID).append(" TEXT NOT NULL PRIMARY KEY,")
		.append(NUMBER).append(" TEXT,")
		.append(TIME).append(" INTEGER DEFAULT 0,")
		.append(SOURCE).append(" INTEGER,")
		.append(SOURCE_ENTERY).append(" INTEGER DEFAULT 0,")	
		.append(MARK).append(" INTEGER DEFAULT 0,")
		.append(STATUS).append(" INTEGER DEFAULT -1,")
		.append(EXCOL_1).append(" TEXT,")
		.append(EXCOL_2).append(" TEXT,")
		.append(EXCOL_3).append(" TEXT")
		.append(");")
		.toString();

}
