/*
 * Shares the _id name and the three spare-column names, which interfaces extending this one
 * inherit and append to their tables.
 */
package com.elvefen.faces.android.db.table;

public interface BaseTable {
	public static final String _ID = "_id";
	public static final String EXCOL_1 = "excol_1";
	public static final String EXCOL_2 = "excol_2";
	public static final String EXCOL_3 = "excol_3";
}
