/*
 * Static data access for the three app-lock tables. Each method builds a new
 * PrivacyManagerDatabaseHelper, opens the database, runs a single insert, update, delete or query,
 * and closes the cursor, database and helper at the end. Work on a table is serialised by
 * synchronising on that table's name constant, and the write methods return one of the RESULT_
 * codes. The dump methods replace a static list with a fresh snapshot that the matching getter
 * returns, so a dump must run before the getter is read. queryAppLockAvailable relies on
 * dumpAppLockAvailable to decide whether the current local time falls inside an enabled window for
 * a package.
 */
package com.ralsavo.privacymanager.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.Time;

import com.ralsavo.utility.LCLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Privacy Manager SDK Manager
 */
public class SDKManager {

    /**
     * Result Code
     */
    public static final int     RESULT_OK                   = 0;
    /**
     * Returned for a null context, empty or out-of-range arguments, or a failed insert, and also
     * by deleteAppLockList when the package is not stored.
     */
    public static final int     RESULT_FAIL                 = 1;
    /**
     * Returned only by insertAppLockList, when the package name is already in the list table.
     */
    public static final int     RESULT_DUPLICATED           = 2;
    /**
     * Returned when a delete or update reports zero affected rows.
     */
    public static final int     RESULT_MISS                 = 3;

    /**
     * App Lock List
     */
    private static List<String> appLockList;

    /**
     * App Lock Available List
     */
    private static List<AppLockAvailableItem> appLockAvailableList;

    /**
     * App Lock Record List
     */
    private static List<AppLockRecordItem> appLockRecordList;

    /**
     * Get App Lock List
     * 
     * @return Returns the App Lock List.
     */
    public static List<String> getAppLockList () {
        // The list built by the last dumpAppLock call; null if dumpAppLock has never run, and
        // empty after a null context or an empty table.
        return appLockList;
    }

    /**
     * Get App Lock Available List
     * 
     * @return Returns the App Lock Available List.
     */
    public static List<AppLockAvailableItem> getAppLockAvailableList () {
        // Holds only the rows for the package passed to the last dumpAppLockAvailable call,
        // including calls made from inside queryAppLockAvailable.
        return appLockAvailableList;
    }

    /**
     * Get App Lock Record List
     * 
     * @return Returns the App Lock Record List.
     */
    public static List<AppLockRecordItem> getAppLockRecordList () {
        // Newest first by stored timestamp, as built by the last dumpAppLockRecord call; null
        // before the first dump.
        return appLockRecordList;
    }

    /**
     * Insert App Lock List
     * @param context
     * @param packageName
     * @return Return Result Code.
     */
    public static int insertAppLockList (Context context, String packageName) {

        // Stays RESULT_FAIL when the context is null or the package name is null or empty.
        int result = RESULT_FAIL;

        if (context != null && !TextUtils.isEmpty(packageName)) {
            // Checking first lets a repeated package return RESULT_DUPLICATED instead of failing
            // on the primary key during the insert.
            if (queryAppLockList(context, packageName) == false) {
                // The table-name constant is the same String object in every method, so all work
                // on the list table shares this one monitor.
                synchronized (PrivacyManagerDatabaseHelper.TABLE_APPLOCK_LIST) {
                    PrivacyManagerDatabaseHelper privacyManagerDatabaseHelper = new PrivacyManagerDatabaseHelper(context);
                    // getWritableDatabase opens the file and, on first use, creates the tables
                    // through the helper's onCreate.
                    SQLiteDatabase db = privacyManagerDatabaseHelper.getWritableDatabase();
                    ContentValues cv = new ContentValues();
                    /**
                     * Values
                     */
                    cv.put(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_PACKAGENAME, packageName);
                    /**
                     * Insert
                     */
                    long id = db.insert(PrivacyManagerDatabaseHelper.TABLE_APPLOCK_LIST, null, cv);
                    /**
                     * Success ?
                     */
                    if (id != -1) {
                        // insert returns the new row id, or -1 when the row could not be written.
                        result = RESULT_OK;
                    }
                    else {
                        result = RESULT_FAIL;
                    }
                    /**
                     * Close
                     */
                    db.close();
                    privacyManagerDatabaseHelper.close();
                }
            }
            else {
                result = RESULT_DUPLICATED;
            }
        }
        return result;
    }

    /**
     * Delete App Lock List
     * @param context
     * @param packageName
     * @return Return Result Code.
     */
    public static int deleteAppLockList (Context context, String packageName) {

        int result = RESULT_FAIL;

        if (context != null && !TextUtils.isEmpty(packageName)) {
            // A package that is not stored gives RESULT_FAIL, not RESULT_MISS; RESULT_MISS is
            // returned only if the delete below then matches no row.
            if (queryAppLockList(context, packageName) == true) {
                synchronized (PrivacyManagerDatabaseHelper.TABLE_APPLOCK_LIST) {
                    PrivacyManagerDatabaseHelper privacyManagerDatabaseHelper = new PrivacyManagerDatabaseHelper(context);
                    SQLiteDatabase db = privacyManagerDatabaseHelper.getWritableDatabase();
                    /**
                     * Delete
                     */
                    int delete =
                        db.delete(PrivacyManagerDatabaseHelper.TABLE_APPLOCK_LIST, PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_PACKAGENAME
                                + " = ?", new String[] { packageName });
                    /**
                     * Success ?
                     */
                    if (delete != 0) {
                        // The package name is bound to the ? placeholder, so any characters in it
                        // are matched literally.
                        result = RESULT_OK;
                    }
                    else {
                        result = RESULT_MISS;
                    }
                    /**
                     * Close
                     */
                    db.close();
                    privacyManagerDatabaseHelper.close();
                }
            }
            else {
                result = RESULT_FAIL;
            }
        }
        return result;
    }

    /**
     * Query App Lock List
     * @param context
     * @param packageName
     * @return Return Result, true or false.
     */
    public static boolean queryAppLockList (Context context, String packageName) {

        // Returns false for a null context or an empty name without opening the database.
        boolean result = false;

        if (context != null && !TextUtils.isEmpty(packageName)) {
            synchronized (PrivacyManagerDatabaseHelper.TABLE_APPLOCK_LIST) {
                PrivacyManagerDatabaseHelper privacyManagerDatabaseHelper = new PrivacyManagerDatabaseHelper(context);
                SQLiteDatabase db = privacyManagerDatabaseHelper.getReadableDatabase();
                Cursor cursor = db.query(PrivacyManagerDatabaseHelper.TABLE_APPLOCK_LIST, null,
                    PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_PACKAGENAME + "=?", new String[] { packageName }, null, null, null);
                if (cursor != null) {
                    // The package column is the primary key, so a stored name gives exactly one
                    // row; any other count reads as not present.
                    if (cursor.getCount() == 1) {
                        result = true;
                    }
                    cursor.close();
                }
                db.close();
                privacyManagerDatabaseHelper.close();
            }
        }
        return result;
    }

    /**
     * Dump App Lock List
     * @param context
     * @post Set to App Lock List.
     */
    public static void dumpAppLock (Context context) {

        // The list is replaced before the context check, so a null context leaves an empty list
        // rather than the previous snapshot.
        appLockList = new ArrayList<String>();

        if (context != null) {
            synchronized (PrivacyManagerDatabaseHelper.TABLE_APPLOCK_LIST) {
                PrivacyManagerDatabaseHelper privacyManagerDatabaseHelper = new PrivacyManagerDatabaseHelper(context);
                SQLiteDatabase db = privacyManagerDatabaseHelper.getReadableDatabase();

                // Every row is read with no ORDER BY, so the list follows the order SQLite
                // returns.
                Cursor cursor = db.query(PrivacyManagerDatabaseHelper.TABLE_APPLOCK_LIST, null, null, null, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        // moveToFirst runs only after getCount() > 0, so the do-while body always
                        // starts on a valid row and moveToNext ends the loop after the last one.
                        cursor.moveToFirst();
                        int columnIndex_packageName =
                            cursor.getColumnIndex(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_PACKAGENAME);
                        do {
                            String packageName = null;
                            packageName = cursor.getString(columnIndex_packageName);
                            // Null or empty names are skipped, and each kept name is logged.
                            if (!TextUtils.isEmpty(packageName)) {
                                LCLog.d(packageName);
                                appLockList.add(packageName);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                db.close();
                privacyManagerDatabaseHelper.close();
            }
        }
    }

    /**
     * Insert App Lock Available
     * @param context
     * @param packageName
     * @param startTime
     * @param endTime
     * @param week
     * @return Return Result Code.
     */
    public static int insertAppLockAvailable (Context context, String packageName, String startTime, String endTime,
        String week) {

        int result = RESULT_FAIL;

        // All four strings must be non-empty; their formats are not checked here, though
        // queryAppLockAvailable later expects hour:minute times and a comma-separated week.
        if (context != null && !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)
                && !TextUtils.isEmpty(week)) {

            // This table has no uniqueness on the package name, so one package can hold several
            // windows and no duplicate check is made.
            synchronized (PrivacyManagerDatabaseHelper.TABLE_APPLOCK_AVAILABLE) {
                PrivacyManagerDatabaseHelper privacyManagerDatabaseHelper = new PrivacyManagerDatabaseHelper(context);
                SQLiteDatabase db = privacyManagerDatabaseHelper.getWritableDatabase();
                // Neither id nor enable is put: AUTOINCREMENT assigns the id and the schema
                // default of 1 leaves each new window enabled.
                ContentValues cv = new ContentValues();
                /**
                 * Values
                 */
                cv.put(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_PACKAGENAME, packageName);
                cv.put(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_STARTTIME, startTime);
                cv.put(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_ENDTIME, endTime);
                cv.put(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_WEEK, week);
                /**
                 * Insert
                 */
                long id = db.insert(PrivacyManagerDatabaseHelper.TABLE_APPLOCK_AVAILABLE, null, cv);
                /**
                 * Success ?
                 */
                if (id != -1) {
                    result = RESULT_OK;
                }
                else {
                    result = RESULT_FAIL;
                }
                /**
                 * Close
                 */
                db.close();
                privacyManagerDatabaseHelper.close();
            }
        }
        return result;
    }

    /**
     * Delete App Lock Available (All or Individual)
     * @param context
     * @param id
     * @return Return Result Code.
     */
    public static int deleteAppLockAvailable (Context context, int id) {

        int result = RESULT_FAIL;

        // An id of 0 deletes every window, a positive id deletes that single row, and a negative
        // id returns RESULT_FAIL without opening the database.
        if (context != null && id >= 0) {

            synchronized (PrivacyManagerDatabaseHelper.TABLE_APPLOCK_AVAILABLE) {
                PrivacyManagerDatabaseHelper privacyManagerDatabaseHelper = new PrivacyManagerDatabaseHelper(context);
                SQLiteDatabase db = privacyManagerDatabaseHelper.getWritableDatabase();
                /**
                 * Delete Individual
                 */
                int delete = 0;
                // For id 5 the clause is applock_id = '5'; the column's INTEGER affinity makes
                // SQLite compare the quoted text as the number 5.
                if (id > 0) {
                    delete =
                        db.delete(PrivacyManagerDatabaseHelper.TABLE_APPLOCK_AVAILABLE, PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_ID
                                + " = '" + id + "'", null);
                }
                /**
                 * Delete All
                 */
                else {
                    delete = db.delete(PrivacyManagerDatabaseHelper.TABLE_APPLOCK_AVAILABLE, null, null);
                }
                /**
                 * Success ?
                 */
                if (delete != 0) {
                    result = RESULT_OK;
                }
                else {
                    result = RESULT_MISS;
                }
                /**
                 * Close
                 */
                db.close();
                privacyManagerDatabaseHelper.close();
            }
        }
        return result;
    }

    /**
     * Update App Lock Available
     * @param context
     * @param id
     * @param startTime
     * @param endTime
     * @param week
     * @return Return Result Code.
     */
    public static int updateAppLockAvailable (Context context, int id, String startTime, String endTime, String week) {

        int result = RESULT_FAIL;

        // The id must be positive here; unlike deleteAppLockAvailable, 0 does not mean all rows.
        if (context != null && id > 0 && !TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime) && !TextUtils.isEmpty(week)) {

            synchronized (PrivacyManagerDatabaseHelper.TABLE_APPLOCK_AVAILABLE) {
                PrivacyManagerDatabaseHelper privacyManagerDatabaseHelper = new PrivacyManagerDatabaseHelper(context);
                SQLiteDatabase db = privacyManagerDatabaseHelper.getWritableDatabase();
                // Only the times and the week are rewritten; the package name and the enable flag
                // keep their stored values.
                ContentValues cv = new ContentValues();
                /**
                 * Values
                 */
                cv.put(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_STARTTIME, startTime);
                cv.put(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_ENDTIME, endTime);
                cv.put(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_WEEK, week);
                /**
                 * Update
                 */
                int update =
                    db.update(PrivacyManagerDatabaseHelper.TABLE_APPLOCK_AVAILABLE, cv,
                        PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_ID + " = '" + id + "'", null);
                /**
                 * Success ?
                 */
                if (update != 0) {
                    result = RESULT_OK;
                }
                else {
                    result = RESULT_MISS;
                }
                /**
                 * Close
                 */
                db.close();
                privacyManagerDatabaseHelper.close();
            }
        }
        return result;
    }

    /**
     * Query App Lock Available
     * @param context
     * @param packageName
     * @return Return Result, true or false.
     */
    public static boolean queryAppLockAvailable (Context context, String packageName) {

        // Stays false for a null context or an empty package name.
        boolean isAvailable = false;

        if (context != null && !TextUtils.isEmpty(packageName)) {
            // setToNow fills the Time fields with the current moment in the default time zone.
            Time time = new Time();
            time.setToNow();
            /**
             * Today
             */
            int weekDay = time.weekDay;
            int year = time.year;
            int month = time.month;
            int day = time.monthDay;
            /**
             * Start & End
             */
            Time timeStart = new Time();
            Time timeEnd = new Time();

            List<AppLockAvailableItem> availableList;
            // Locking SDKManager.class, the monitor that the synchronized dumpAppLockAvailable
            // also holds, stops another thread from replacing appLockAvailableList between the
            // dump and this read; the captured reference is then iterated outside the lock.
            synchronized (SDKManager.class) {
                dumpAppLockAvailable(context, packageName);
                availableList = appLockAvailableList;
            }

            // A package with no rows, or with only disabled ones, returns false.
            if (availableList.size() > 0) {
                for (AppLockAvailableItem item : availableList) {
                    if (item.isEnable()) {
                        // With a week of "0,1,1,1,1,1,0" on a Monday (weekDay 1), week[1] is "1"
                        // and the window is checked; on a Sunday week[0] is "0" and it is skipped.
                        String[] week = item.getWeek().split(",");
                        if (week[weekDay].equals("1")) {
                            // Time.set takes second, minute, hour, day, month and year, so a start
                            // of "08:30" splits into hour 8 and minute 30 and becomes today at
                            // 08:30:00.
                            timeStart.set(0, Integer.parseInt(item.getStartTime().split(":")[1]), Integer.parseInt(item.getStartTime().split(
                                ":")[0]), day, month, year);
                            timeEnd.set(0, Integer.parseInt(item.getEndTime().split(":")[1]), Integer.parseInt(item.getEndTime().split(
                                ":")[0]), day, month, year);
                            // Both ends are inclusive and lie on the same day: a window from
                            // "09:00" to "17:00" matches from 09:00:00 through 17:00:00, and a
                            // window whose end is earlier than its start never matches.
                            if (Time.compare(time, timeStart) >= 0 && Time.compare(time, timeEnd) <= 0) {
                                isAvailable = true;
                                // The first matching enabled window settles the result, so the
                                // remaining items are not checked.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return isAvailable;
    }

    /**
     * Dump App Lock Available List
     * @param context
     * @param packageName
     * @post Set to App Lock Available List.
     */
    public static synchronized void dumpAppLockAvailable (Context context, String packageName) {

        // Replaced up front, so a null context or an empty package leaves an empty list.
        appLockAvailableList = new ArrayList<AppLockAvailableItem>();

        if (context != null && !TextUtils.isEmpty(packageName)) {

            // The class monitor from the synchronized modifier is held before this table lock is
            // taken, while the other methods on this table take the table lock alone.
            synchronized (PrivacyManagerDatabaseHelper.TABLE_APPLOCK_AVAILABLE) {
                PrivacyManagerDatabaseHelper AppLockDatabaseHelper = new PrivacyManagerDatabaseHelper(context);
                SQLiteDatabase db = AppLockDatabaseHelper.getReadableDatabase();

                Cursor cursor =
                    db.query(PrivacyManagerDatabaseHelper.TABLE_APPLOCK_AVAILABLE, null,
                        PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_PACKAGENAME + "=?", new String[] { packageName }, null, null, null);
                if (cursor != null) {
                    // getCount() > 0 guards the do-while, which would otherwise read columns from
                    // a cursor with no rows.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        /**
                         * Index
                         */
                        int columnIndex_id = cursor.getColumnIndex(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_ID);
                        int columnIndex_startTime = cursor.getColumnIndex(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_STARTTIME);
                        int columnIndex_endTime = cursor.getColumnIndex(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_ENDTIME);
                        int columnIndex_week = cursor.getColumnIndex(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_WEEK);
                        int columnIndex_enable = cursor.getColumnIndex(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_ENABLE);
                        do {
                            /**
                             * Columns
                             */
                            int id = -1;
                            String startTime = null, endTime = null, week = null;
                            boolean isEnable = false;

                            // The package name is not read from the cursor; each item takes the
                            // argument, which the query's filter already matches.
                            id = cursor.getInt(columnIndex_id);
                            startTime = cursor.getString(columnIndex_startTime);
                            endTime = cursor.getString(columnIndex_endTime);
                            week = cursor.getString(columnIndex_week);
                            // Any non-zero enable value reads as enabled; only 0 disables a
                            // window.
                            isEnable = (cursor.getInt(columnIndex_enable) == 0) ? false : true;
                            /**
                             * Create
                             */
                            AppLockAvailableItem item =
                                new AppLockAvailableItem(id, packageName, startTime, endTime, week, isEnable);
                            /**
                             * Debug
                             */
                            LCLog.d(item.toString());
                            /**
                             * Add
                             */
                            appLockAvailableList.add(item);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                db.close();
                AppLockDatabaseHelper.close();
            }
        }
    }

    /**
     * Insert App Lock Record
     * @param context
     * @param packageName
     * @param pictureName
     * @return Return Result Code.
     */
    public static int insertAppLockRecord (Context context, String packageName, String pictureName) {

        int result = RESULT_FAIL;

        // Only the package name is required; pictureName may be null or empty, matching the
        // nullable picture column.
        if (context != null && !TextUtils.isEmpty(packageName)) {

            synchronized (PrivacyManagerDatabaseHelper.TABLE_APPLOCK_RECORD) {
                PrivacyManagerDatabaseHelper appLockDatabaseHelper = new PrivacyManagerDatabaseHelper(context);
                SQLiteDatabase db = appLockDatabaseHelper.getWritableDatabase();
                // The timestamp column is left out so its CURRENT_TIMESTAMP default stamps the
                // record with the insert time in UTC.
                ContentValues cv = new ContentValues();
                /**
                 * Values
                 */
                cv.put(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_PACKAGENAME, packageName);
                cv.put(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_PICTURENAME, pictureName);
                /**
                 * Insert
                 */
                long id = db.insert(PrivacyManagerDatabaseHelper.TABLE_APPLOCK_RECORD, null, cv);
                /**
                 * Success ?
                 */
                if (id != -1) {
                    result = RESULT_OK;
                }
                else {
                    result = RESULT_FAIL;
                }
                /**
                 * Close
                 */
                db.close();
                appLockDatabaseHelper.close();
            }
        }
        return result;
    }

    /**
     * Delete App Lock Record (All)
     * @param context
     * @return Return Result Code.
     */
    public static int deleteAppLockRecord (Context context) {

        int result = RESULT_FAIL;

        // Removes every record at once; there is no delete for a single record.
        if (context != null) {

            synchronized (PrivacyManagerDatabaseHelper.TABLE_APPLOCK_RECORD) {
                PrivacyManagerDatabaseHelper appLockDatabaseHelper = new PrivacyManagerDatabaseHelper(context);
                SQLiteDatabase db = appLockDatabaseHelper.getWritableDatabase();
                /**
                 * Delete
                 */
                int delete = db.delete(PrivacyManagerDatabaseHelper.TABLE_APPLOCK_RECORD, null, null);
                /**
                 * Success ?
                 */
                if (delete > 0) {
                    // RESULT_OK requires the delete to report at least one row; otherwise
                    // RESULT_MISS is returned.
                    result = RESULT_OK;
                }
                else {
                    result = RESULT_MISS;
                }
                /**
                 * Close
                 */
                db.close();
                appLockDatabaseHelper.close();

                /**
                 * Debug
                 */
                LCLog.d("Delete Result: " + delete);
            }
        }
        return result;
    }

    /**
     * Query App Lock Record Count
     * @param context
     * @return Return Count.
     */
    public static int queryAppLockRecord (Context context) {

        // Stays 0 for a null context.
        int count = 0;

        if (context != null) {
            synchronized (PrivacyManagerDatabaseHelper.TABLE_APPLOCK_RECORD) {
                PrivacyManagerDatabaseHelper appLockDatabaseHelper = new PrivacyManagerDatabaseHelper(context);
                SQLiteDatabase db = appLockDatabaseHelper.getReadableDatabase();
                /**
                 * Query
                 */
                Cursor cursor = db.query(PrivacyManagerDatabaseHelper.TABLE_APPLOCK_RECORD, null, null, null, null, null, null);
                if (cursor != null) {
                    // The count comes from a full query of every record, read through the cursor's
                    // row count.
                    count = cursor.getCount();
                    cursor.close();
                }

                /**
                 * Close
                 */
                db.close();
                appLockDatabaseHelper.close();
            }
        }
        return count;
    }

    /**
     * Dump App Lock Record
     * @param context
     * @post Set to App Lock Record List.
     */
    public static void dumpAppLockRecord (Context context) {

        // Replaced before the context check, so a null context leaves an empty list.
        appLockRecordList = new ArrayList<AppLockRecordItem>();

        if (context != null) {

            synchronized (PrivacyManagerDatabaseHelper.TABLE_APPLOCK_RECORD) {
                PrivacyManagerDatabaseHelper appLockDatabaseHelper = new PrivacyManagerDatabaseHelper(context);
                // The query below turns the stored UTC text into local time with datetime(...,
                // 'localtime') and orders rows newest first; no arguments are bound because every
                // name in it is a constant.
                SQLiteDatabase db = appLockDatabaseHelper.getReadableDatabase();
                /**
                 * Query
                 */
                Cursor cursor =
                    db.rawQuery(String.format(Locale.getDefault(), "SELECT %s, %s, %s, datetime(%s, 'localtime') FROM %s ORDER BY %s DESC;",
                        PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_ID, PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_PACKAGENAME,
                        PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_PICTURENAME, PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_TIMESTAMP,
                        PrivacyManagerDatabaseHelper.TABLE_APPLOCK_RECORD, PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_TIMESTAMP), null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        /**
                         * Debug
                         */
                        LCLog.d("Record Count = " + cursor.getCount());
                        /**
                         * Index Columns
                         */
                        int columnIndex_id = cursor.getColumnIndex(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_ID);
                        int columnIndex_package = cursor.getColumnIndex(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_PACKAGENAME);
                        int columnIndex_picture = cursor.getColumnIndex(PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_PICTURENAME);
                        // The converted column has no alias, so its result name is the expression
                        // text itself, and this lookup rebuilds exactly that string to find it.
                        int columnIndex_timestamp =
                            cursor.getColumnIndex(String.format(Locale.getDefault(), "datetime(%s, 'localtime')",
                                PrivacyManagerDatabaseHelper.COLUMN_APPLOCK_TIMESTAMP));

                        cursor.moveToFirst();
                        do {
                            int id = -1;
                            String packageName = null, pictureName = null, timestamp = null;
                            id = cursor.getInt(columnIndex_id);
                            packageName = cursor.getString(columnIndex_package);
                            pictureName = cursor.getString(columnIndex_picture);
                            timestamp = cursor.getString(columnIndex_timestamp);

                            /**
                             * Convert Timestamp which Type is String to Type is long.
                             */
                            if (id > 0 && packageName != null && timestamp != null) {
                                // Rows with a non-positive id, a null package or a null timestamp
                                // are skipped; for the rest, this pattern matches the yyyy-MM-dd
                                // HH:mm:ss text from datetime() and parses it in the default time
                                // zone into epoch milliseconds.
                                SimpleDateFormat simpleDateFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                try {
                                    AppLockRecordItem item =
                                        new AppLockRecordItem(id, packageName, pictureName, simpleDateFormate.parse(timestamp).getTime());
                                    appLockRecordList.add(item);
                                } catch (ParseException e) {
                                    // An unparsable timestamp only prints a stack trace, and that
                                    // row is left out of the list.
                                    e.printStackTrace();
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                /**
                 * Close
                 */
                db.close();
                appLockDatabaseHelper.close();
            }
        }
    }
}
