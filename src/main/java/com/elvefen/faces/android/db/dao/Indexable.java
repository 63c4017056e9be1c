/*
 * Supplies the key under which IndexedList maps each element.
 */
package com.elvefen.faces.android.db.dao;

public interface Indexable
{
	public String getKey();
}
