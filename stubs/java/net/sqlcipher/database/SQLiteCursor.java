// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteCursor: runs the query through
// android.database.sqlite and reads its rows.
package net.sqlcipher.database;

import android.database.CursorWrapper;

public class SQLiteCursor extends CursorWrapper implements net.sqlcipher.Cursor {

    public SQLiteCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        super(db.runQuery(query, editTable));
    }

    SQLiteCursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
