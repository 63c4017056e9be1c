/*
 * Gathers the account table's name, column names, column positions and DDL in one interface. Each
 * INDEX_ constant equals its column's position in SQL_TABLE_CREATE, so the constants address
 * cursor columns by number only when a query returns every column in that same order. Unlike the
 * nimtable interfaces, it extends nothing and declares its own spare-column names.
 */
package com.elvefen.faces.android.db.table;

public interface AccountColumns {

	public static final String TABLE_NAME                                                  =   "account";
	
	public static final String FREEPP_ID                                              =   "freeppid";

	public static final String PASSWORD                                                =   "password";
	
	public static final String NUMBER                                                      =   "number";
	
	public static final String COUNTRY_CODE                                                =   "ccode";
	
	public static final String REGISTER_COUNTRY_CODE                                       =   "register_ccode";
	
	public static final String USER_PASSWORD                                               =   "user_pwd";
    
	
	public static final String USER_EMAIL                                                  =   "email";
	
	public static final String IMSI                                                        =   "imsi";
	
	public static final String EMAIL_AUTH                                                  =   "auth";
	
	public static final String AVATAR                                                      =   "avatar";
	
	public static final String EXCOL_1                                 =   "excol_1";
	public static final String EXCOL_2                                 =   "excol_2";
	public static final String EXCOL_3                                 =   "excol_3";
	
	/**
	 * Positions follow the CREATE order, not the declaration order. register_ccode and user_pwd
	 * are declared near the top but come after avatar, at 8 and 9. INDEX_EMAIL addresses the
	 * column named by USER_EMAIL.
	 */
	public static final int INDEX_FREEPP_ID		                              =   0x00;
	public static final int INDEX_PASSWORD			                            =   0x01;
	public static final int INDEX_NUMBER		                                   =   0x02;
	public static final int INDEX_COUNTRY_CODE		                               =   0x03;
	public static final int INDEX_EMAIL		                                       =   0x04;
	public static final int INDEX_IMSI		                                       =   0x05;
	public static final int INDEX_AUTH		                                       =   0x06;
	public static final int INDEX_AVATAR		                                       =   0x07;
	public static final int INDEX_REGISTER_CCODE		                               =   0x08;
	public static final int INDEX_USER_PASSWORD		                                   =   0x09;
	
	/**
	 * The three spare columns take positions 10 to 12, right after user_pwd at 9. Inserting a
	 * column before them shifts all three.
	 */
	public static final int INDEX_EXCOL_1		                               =   0x0a;
	public static final int INDEX_EXCOL_2		                               =   0x0b;
	public static final int INDEX_EXCOL_3		                               =   0x0c;
	
	
	public final static String SQL_TABLE_DROP                                          =   String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

	/**
	 * No column is a key or NOT NULL, so the schema itself neither limits the table to one row nor
	 * requires any field. The only columns that are not TEXT are auth, which is INTEGER, and
	 * avatar, which is a BLOB.
	 */
	public final static String SQL_TABLE_CREATE                                        =   new StringBuilder()
			.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME)
			.append("(")
			.append(FREEPP_ID).append(" TEXT,")
			.append(PASSWORD).append(" TEXT,")
			.append(NUMBER).append(" TEXT,")
			.append(COUNTRY_CODE).append(" TEXT,")
			.append(USER_EMAIL).append(" TEXT,")
		           .append(IMSI).append(" TEXT,")
		           .append(EMAIL_AUTH).append(" INTEGER,")
				   .append(AVATAR).append(" BLOB,")
				   .append(REGISTER_COUNTRY_CODE).append(" TEXT,")
				   .append(USER_PASSWORD).append(" TEXT,")
		           .append(EXCOL_1).append(" TEXT,")
		           .append(EXCOL_2).append(" TEXT,")
		           .append(EXCOL_3).append(" TEXT")
			.append(");")
			.toString();
}
