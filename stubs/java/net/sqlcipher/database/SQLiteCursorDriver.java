// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteCursorDriver: the query a cursor comes from
// (passed through to the cursor factory only).
package net.sqlcipher.database;

public interface SQLiteCursorDriver {
}
