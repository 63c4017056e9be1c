// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteCursorDriver: the query a cursor comes from.
package net.sqlcipher.database;

public interface SQLiteCursorDriver {
    String getSql();
}
