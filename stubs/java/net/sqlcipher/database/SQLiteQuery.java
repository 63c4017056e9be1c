// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteQuery: collects the statement's bind
// arguments, which SQLiteDatabase binds to the android.database.sqlite query that runs it.
package net.sqlcipher.database;

import java.util.TreeMap;

public class SQLiteQuery {
    private final String sql;
    private final TreeMap<Integer, Object> bindArgs = new TreeMap<Integer, Object>();

    SQLiteQuery(String sql, String[] selectionArgs) {
        this.sql = sql;
        if (selectionArgs != null) {
            for (int i = 0; i < selectionArgs.length; i++) {
                bindArgs.put(i + 1, selectionArgs[i]);
            }
        }
    }

    String getSql() {
        return sql;
    }

    /** Binds a byte array to the 1-based parameter index. */
    public void bindBlob(int index, byte[] value) {
        bindArgs.put(index, value);
    }

    void bindTo(android.database.sqlite.SQLiteQuery query) {
        for (java.util.Map.Entry<Integer, Object> arg : bindArgs.entrySet()) {
            Object value = arg.getValue();
            if (value == null) {
                query.bindNull(arg.getKey());
            } else if (value instanceof byte[]) {
                query.bindBlob(arg.getKey(), (byte[]) value);
            } else {
                query.bindString(arg.getKey(), value.toString());
            }
        }
    }
}
