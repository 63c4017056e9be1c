/*
 * Keeps one process-wide handle to the app's SQLite database. The handle is opened through a
 * nested SQLiteOpenHelper subclass that creates and upgrades the schema by calling
 * FreeppDbProvider.createProvider with step numbers. getInstance builds the singleton from
 * Freepp.context on first use. The constructor stores that context in a static field before making
 * the helper, because the helper's callbacks read it from there. When the file already exists, the
 * helper reads the stored schema version itself and runs creation or the numbered upgrade steps
 * inside one transaction.
 */
package com.elvefen.faces.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;

import java.io.File;

public class FreeppDb {

    /**
     * Target schema version. The version check in getWritableDatabase and the loop in onUpgrade
     * both run up to this value, so raising it by one adds one more upgrade step number.
     */
    private static final int DATABASE_VERSION = 42;
    private static final String DATABASE_NAME = "freeppdb";

    /**
     * Static so the static nested helper can pass it to the provider. The constructor sets it
     * before the helper is created.
     */
    private static Context mContext = null;

    private DatabaseHelper mDbHelper = null;
    private static FreeppDb mFreeppDb = null;
    private SQLiteDatabase mSqlLiteDb = null;

    private static final String TAG = FreeppDb.class.getSimpleName();

    /**
     * Prefers a writable handle. If opening throws SQLiteException, it logs the message and falls
     * back to a readable handle from the same helper.
     */
    private FreeppDb(Context context) {
        mContext = context;
        try {
            if (mDbHelper == null) {
                mDbHelper = new DatabaseHelper(context);
            }

            if (mSqlLiteDb == null) {
                mSqlLiteDb = mDbHelper.getWritableDatabase();
            }

            if (mSqlLiteDb != null && mSqlLiteDb.isOpen()) {
                return;
            }

        } catch (SQLiteException ex) {
            Print.w(TAG, "get getWritableDatabase error. info=" + ex.getMessage());
            if (mDbHelper != null) {
                mSqlLiteDb = mDbHelper.getReadableDatabase();
            }
        }
    }

    /**
     * Synchronized so that concurrent first callers create only one instance. Freepp.context must
     * already be set, because the helper calls getDatabasePath on it.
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

    /**
     * Closes the database handle first and then the helper. The singleton field is not reset, so
     * getSqlDateBase still returns the closed object afterwards.
     */
    public void close() {
        mSqlLiteDb.close();
        mDbHelper.close();
    }

    @Override
    protected void finalize() throws Throwable {
        Print.i(TAG, "DB CLOSE");
        close();
        super.finalize();
    }

    /**
     * Clears the database through the provider.
     */
    public void clearDataBase() {
        FreeppDbProvider.createProvider(mSqlLiteDb, -1, mContext);
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {

        private File dbFile = null;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            dbFile = context.getDatabasePath(DATABASE_NAME);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            FreeppDbProvider.createProvider(db, 0, mContext);
        }

        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
            SQLiteDatabase db;
            if (dbFile.exists()) {
                db = SQLiteDatabase.openDatabase(dbFile.toString(),
                        null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                int version = db.getVersion();
                Print.d(TAG, String.format("old database version is %s", version));

                // Version 0 means the schema was never set up, so onCreate runs. A version newer
                // than this build's is returned untouched, and an older one runs onUpgrade. The
                // new version is written inside the same transaction, so the steps and the version
                // bump commit together.
                if (version != DATABASE_VERSION) {
                    Print.d(TAG, 1);
                    db.beginTransaction();
                    try {
                        if (version == 0) {
                            Print.d(TAG, 2);
                            onCreate(db);
                        } else {
                            if (version > DATABASE_VERSION) {
                                Print.d(TAG, 3);
                                Print.w(
                                        TAG,
                                        String.format("Can't downgrade read-only database " +
                                                        "from version %s to %s %s",
                                                version, DATABASE_VERSION, db.getPath()));
                                // Nothing was changed, so marking success only ends the
                                // transaction cleanly. The finally block still calls
                                // endTransaction before the return.
                                db.setTransactionSuccessful();
                                return db;
                            } else {
                                onUpgrade(db, version, DATABASE_VERSION);
                                Print.d(TAG, 5);
                            }
                        }
                        db.setVersion(DATABASE_VERSION);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    return db;
                }
            } else {
                Print.d(TAG, 4);
                // No file yet, so the base helper creates it and invokes onCreate itself.
                db = super.getWritableDatabase();
            }
            return db;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Print.d(TAG, "onUpgrade -- oldversion=" + oldVersion + ", newVersion=" + newVersion);

            // Step numbers start at 1 for schema 14, so step = version - 13. For example, from
            // version 40, ver 41 runs step 28 and ver 42 runs step 29. From any version below 14,
            // all 29 steps run in order.
            int upgradeVer = 1;

            // Each schema version from 14 up maps to one provider upgrade step
            for (int ver = 14; ver <= DATABASE_VERSION; ver++, upgradeVer++) {
                if (oldVersion < ver) {
                    Print.d(TAG, 7);
                    FreeppDbProvider.createProvider(db, upgradeVer, mContext);
                }
            }

            // After the loop, upgradeVer is one past the last step (30 for version 42), whether or
            // not any step actually ran.
            Print.d(TAG, upgradeVer + "~~~~    upgradeVer");

        }

    }

}
