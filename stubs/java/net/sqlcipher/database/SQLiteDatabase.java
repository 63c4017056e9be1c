// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (its Java classes need the
// Android-only native library sqlcipher_android): the called members, handing on to
// android.database.sqlite. It opens plain (unkeyed) database files only.
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {

    public interface CursorFactory {
        net.sqlcipher.Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query);
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; android.database.sqlite needs none. */
    public static synchronized void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        return rawQueryWithFactory(null, sql, selectionArgs, null);
    }

    public net.sqlcipher.Cursor rawQueryWithFactory(CursorFactory factory, String sql, String[] selectionArgs, String editTable) {
        SQLiteQuery query = new SQLiteQuery(sql, selectionArgs);
        SQLiteCursorDriver driver = new SQLiteCursorDriver() {
        };
        if (factory == null) {
            return new SQLiteCursor(this, driver, editTable, query);
        }
        return factory.newCursor(this, driver, editTable, query);
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                      String groupBy, String having, String orderBy) {
        try {
            return new SQLiteCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    android.database.Cursor runQuery(final SQLiteQuery query, String editTable) {
        try {
            return db.rawQueryWithFactory(new android.database.sqlite.SQLiteDatabase.CursorFactory() {
                @Override
                public android.database.Cursor newCursor(android.database.sqlite.SQLiteDatabase db,
                                                         android.database.sqlite.SQLiteCursorDriver masterQuery,
                                                         String editTable, android.database.sqlite.SQLiteQuery androidQuery) {
                    query.bindTo(androidQuery);
                    return new android.database.sqlite.SQLiteCursor(masterQuery, editTable, androidQuery);
                }
            }, query.getSql(), null, editTable);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }
}
