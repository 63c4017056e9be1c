/*
 * Supplies the string key under which IndexedList indexes each element.
 */
package com.quarovex.freeppmobile.android.db.dao;

public interface Indexable {

	String getKey();
}
