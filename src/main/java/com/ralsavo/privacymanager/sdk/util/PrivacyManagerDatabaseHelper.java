/*
 * Defines the SQLite schema behind SDKManager: the table and column name constants, the database
 * file name and version, and the statements that build the list, available-window and record
 * tables. SQLiteOpenHelper runs onCreate when the file is first created and onUpgrade when the
 * stored version is lower than DB_VERSION. SDKManager creates a new helper for each operation and
 * closes it afterwards, so these callbacks run only on the first open after creation or after a
 * version change.
 */
package com.ralsavo.privacymanager.sdk.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PrivacyManagerDatabaseHelper extends SQLiteOpenHelper {

    /**
     * App Lock List Table
     */
    public static final String TABLE_APPLOCK_LIST               = "privacymanager_applock_list";

    /**
     * App Lock Available Table
     */
    public static final String TABLE_APPLOCK_AVAILABLE          = "privacymanager_applock_available";

    /**
     * App Lock Record Table
     */
    public static final String TABLE_APPLOCK_RECORD             = "privacymanager_applock_record";

    /**
     * App Lock List Column
     */
    public static final String COLUMN_APPLOCK_PACKAGENAME       = "applock_packagename";

    /**
     * App Lock Available Column
     */
    public static final String COLUMN_APPLOCK_ID                = "applock_id";
    /**
     * Start and end times are stored as hour:minute text and the week as comma-separated flags;
     * the schema does not check either format.
     */
    public static final String COLUMN_APPLOCK_STARTTIME         = "applock_starttime";
    public static final String COLUMN_APPLOCK_ENDTIME           = "applock_endtime";
    public static final String COLUMN_APPLOCK_WEEK              = "applock_week";
    /**
     * Stored as INTEGER; a row reads as enabled for any value other than 0.
     */
    public static final String COLUMN_APPLOCK_ENABLE            = "applock_enable";

    /**
     * App Lock Record Column
     */
    public static final String COLUMN_APPLOCK_PICTURENAME       = "applock_picturename";
    /**
     * Filled by the CURRENT_TIMESTAMP default, which SQLite writes as UTC text of the form
     * yyyy-MM-dd HH:MM:SS.
     */
    public static final String COLUMN_APPLOCK_TIMESTAMP         = "applock_timestamp";

    /**
     * Database Source
     */
    public static final String DB_SOURCE                        = "ExampleLab_Permission.xls";

    /**
     * Database File
     */
    public static final String DB_FILE                          = "examplelab_privacymanager.db";

    /**
     * Database Version
     */
    public static final int    DB_VERSION                       = 1;

    public PrivacyManagerDatabaseHelper (Context context) {
        // A null CursorFactory selects the default cursor; the file name and DB_VERSION decide
        // which database is opened and whether onCreate or onUpgrade runs.
        super(context, DB_FILE, null, DB_VERSION);
    }

    @Override
    public void onCreate (SQLiteDatabase db) {

        // The list table holds only the package column, made the primary key so a second insert of
        // the same name fails; IF NOT EXISTS lets the statement run again without error.
        db.execSQL(String.format(
            "CREATE TABLE IF NOT EXISTS %s ( " +
                    "%s\tTEXT, " +
                    "PRIMARY KEY(%s));", TABLE_APPLOCK_LIST, COLUMN_APPLOCK_PACKAGENAME, COLUMN_APPLOCK_PACKAGENAME));
        // Window rows get an AUTOINCREMENT id, and the enable column defaults to 1, so rows
        // inserted without it start enabled.
        db.execSQL(String.format(
            "CREATE TABLE IF NOT EXISTS %s ( " +
                    "%s\tINTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "%s TEXT NOT NULL, " +
                    "%s TEXT NOT NULL, " +
                    "%s TEXT NOT NULL, " +
                    "%s TEXT NOT NULL, " +
                    "%s INTEGER DEFAULT 1);", TABLE_APPLOCK_AVAILABLE, COLUMN_APPLOCK_ID, COLUMN_APPLOCK_PACKAGENAME,
            COLUMN_APPLOCK_STARTTIME, COLUMN_APPLOCK_ENDTIME, COLUMN_APPLOCK_WEEK, COLUMN_APPLOCK_ENABLE));
        // The picture column may be null, and the timestamp is filled automatically when an insert
        // leaves it out.
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s ( " +
                "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "%s TEXT NOT NULL, " +
                "%s TEXT, " +
                "%s TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP);", TABLE_APPLOCK_RECORD, COLUMN_APPLOCK_ID,
            COLUMN_APPLOCK_PACKAGENAME, COLUMN_APPLOCK_PICTURENAME, COLUMN_APPLOCK_TIMESTAMP));
    }

    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade throws away all three tables with their data and then rebuilds the current
        // schema through onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPLOCK_LIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPLOCK_AVAILABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPLOCK_RECORD);
        onCreate(db);
    }
}
