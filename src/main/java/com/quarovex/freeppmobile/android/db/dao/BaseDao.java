/*
 * Generic CRUD contract for a DAO over entity type T, with varargs batch insert and update.
 */
package com.quarovex.freeppmobile.android.db.dao;

import java.util.List;

public interface BaseDao<T> {
	public List<T> query();
	public T query(T t);
	public boolean insert(T... colspts);
	public boolean update(T... colspts);
	public boolean delete(T colspt);
	
}
