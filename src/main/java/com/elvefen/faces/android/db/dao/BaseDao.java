/*
 * Generic DAO contract: list all rows, look up by example, and insert, delete or update entities.
 */
package com.elvefen.faces.android.db.dao;

import java.util.List;

public interface BaseDao<T> {

    public List<T> query();

    public T query(T query);

    public boolean insert(T... insert);

    public boolean delete(T delete);

    public boolean update(T... update);
}
