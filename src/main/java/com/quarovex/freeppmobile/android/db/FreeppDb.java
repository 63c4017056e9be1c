/*
 * Keeps one process-wide SQLite connection to the freeppdb database. getInstance builds it lazily
 * from Freepp.context, the constructor opens it through DatabaseHelper, and callers such as
 * AccountDao fetch it with getSqlDateBase. DatabaseHelper's getWritableDatabase opens an existing
 * file directly and runs creation or upgrade itself, with each step handed to
 * FreeppDbProvider.createProvider as a step code. close releases both the connection and the
 * helper.
 */
package com.quarovex.freeppmobile.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvefen.faces.android.db.FreeppDbProvider;
import com.elvefen.faces.android.system.Freepp;

import java.io.File;

public class FreeppDb {

    private static final String TAG = FreeppDb.class.getSimpleName();
    private static final int DATABASE_VERSION = 13;
    private static final String DATABASE_NAME = "freeppdb";
    private SQLiteDatabase mSqlLiteDb = null;
    private DatabaseHelper mDbHelper = null;
    /**
     * Static so the nested helper's onCreate and onUpgrade can pass it to the provider; it is set
     * by the constructor before the helper opens the database.
     */
    private static Context mContext = null;
    private static FreeppDb mFreeppDb = null;

    private FreeppDb(Context context) {
        mContext = context;
        try {
            if (mDbHelper == null) {
                mDbHelper = new DatabaseHelper(mContext);
            }
            if (mSqlLiteDb == null) {
                mSqlLiteDb = mDbHelper.getWritableDatabase();
            }

            // The return is the normal path. The catch below runs only when the writable open
            // throws.
            if (mSqlLiteDb != null && mSqlLiteDb.isOpen()) {
                return;
            }
        } catch (SQLiteException e) {

            if (mDbHelper != null) {
                // Falls back to a readable connection. If that also throws, the exception escapes
                // getInstance.
                mSqlLiteDb = mDbHelper.getReadableDatabase();
            }
        }
    }

    /**
     * Synchronized so concurrent first calls build a single instance. Freepp.context must already
     * be set.
     */
    public static synchronized FreeppDb getInstance() {
        if (mFreeppDb == null) {
            mFreeppDb = new FreeppDb(Freepp.context);
        }

        return mFreeppDb;
    }

    public SQLiteDatabase getSqlDateBase() {
        return mSqlLiteDb;
    }

    public void close() {
        mSqlLiteDb.close();
        mDbHelper.close();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    public void clearDataBase() {
        // Runs provider step -1 on the live connection, outside any transaction.
        FreeppDbProvider.createProvider(mSqlLiteDb, -1, mContext);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private File m_dbFile;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            m_dbFile = context.getDatabasePath(DATABASE_NAME);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            FreeppDbProvider.createProvider(db, 0, mContext);
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            SQLiteDatabase db;
            if (m_dbFile.exists()) {
                db = SQLiteDatabase.openDatabase(m_dbFile.toString(), null,
                        SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                int version = db.getVersion();
                // Version 0 means the file was never initialized, so the full create runs. A
                // higher version is returned untouched, with no downgrade. A lower one is
                // upgraded. Everything runs in one transaction, so a failing step leaves the
                // stored version unchanged.
                if (version != DATABASE_VERSION) {
                    db.beginTransaction();
                    try {
                        if (version == 0) {
                            onCreate(db);
                        } else {
                            if (version > DATABASE_VERSION) {
                                // Marks the empty transaction successful before returning; the
                                // finally block still ends it.
                                db.setTransactionSuccessful();
                                return db;
                            }
                            onUpgrade(db, version, DATABASE_VERSION);
                        }
                        db.setVersion(DATABASE_VERSION);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } else {
                // With no file, SQLiteOpenHelper creates it, calls onCreate and stamps the
                // version.
                db = super.getWritableDatabase();
            }
            return db;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // newVersion is always 13 here. Example: oldVersion 8 runs only step 3 and returns,
            // while 9 runs steps 2, 1, 4 and 5.
            if (oldVersion < 9 && newVersion == 13) {
                FreeppDbProvider.createProvider(db, 3, mContext);
                return;
            }
            // The later checks are cumulative and run in code order 2, 1, 4, 5. For example,
            // oldVersion 11 runs 4 then 5, and 12 runs only 5.
            if (oldVersion < 10) {
                FreeppDbProvider.createProvider(db, 2, mContext);
            }
            if (oldVersion < 11) {
                FreeppDbProvider.createProvider(db, 1, mContext);
            }
            if (oldVersion < 12) {
                FreeppDbProvider.createProvider(db, 4, mContext);
            }
            if (oldVersion < 13) {
                FreeppDbProvider.createProvider(db, 5, mContext);
            }
        }
    }
}
