// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper: opens the named database of
// the app through android.database.sqlite. The stand-in cannot decrypt, so only the empty password
// (SQLCipher's plain, unkeyed database) opens; any other password fails as a wrong key would.
package net.sqlcipher.database;

import android.content.Context;
import android.text.TextUtils;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The factory argument is dropped, and null goes to the platform helper, so this
        // database's cursors never come from it; SQLCipher's helper opens the database with that
        // factory.
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        checkPassword(password);
        try {
            return new SQLiteDatabase(helper.getWritableDatabase());
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public synchronized void close() {
        helper.close();
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    private static void checkPassword(String password) {
        if (!TextUtils.isEmpty(password)) {
            throw new SQLiteException("file is encrypted or is not a database");
        }
    }
}
