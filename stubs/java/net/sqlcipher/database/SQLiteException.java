// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException: what the stand-in database
// throws when android.database.sqlite fails under it.
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {
    public SQLiteException(String error) {
        super(error);
    }

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
