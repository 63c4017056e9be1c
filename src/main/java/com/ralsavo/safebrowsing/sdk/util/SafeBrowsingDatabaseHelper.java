package com.ralsavo.safebrowsing.sdk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ralsavo.utility.LCLog;
import com.ralsavo.utility.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

/**
 * SafeBrowsingDatabaseHelper stores the mapping from category IDs to group IDs
 */
public class SafeBrowsingDatabaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_CATEGORY_LIST = "safebrowsing_category_list";
    public static final String COLUMN_CATEGORY_ID = "safebrowsing_category_id";
    public static final String COLUMN_GROUP_ID = "safebrowsing_group_id";

    public static final String DB_FILE = "ralsavo_safebrowsing.db";
    public static final int DB_VERSION = 1;
    public static final String DB_SOURCE = "uf_category_8groups.tab";

    private Context context;

    /**
     * Constructor
     *
     * @param context        Context that allows SafeBrowsingDatabaseHelper to manipulate database
     */
    public SafeBrowsingDatabaseHelper(Context context) {
        super(context, DB_FILE, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The category ID is the primary key, so each category has at most one row. This matches
        // the single-row check in queryGroupID.
        String DATABASE_CREATE = String.format("CREATE TABLE IF NOT EXISTS %s ( %s INTEGER NOT NULL, %s INTEGER NOT NULL, PRIMARY KEY(%s));",
                TABLE_CATEGORY_LIST, // Create table
                COLUMN_CATEGORY_ID, // ID
                COLUMN_GROUP_ID, // Group ID
                COLUMN_CATEGORY_ID); // Primary Key
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade deletes every mapping. load refills the table only when it is empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY_LIST);
        onCreate(db);
    }

    /**
     * Returns the group ID of the given category ID, or 0 if there is none
     */
    public int queryGroupID(int categoryID) {
        int groupID = 0;
        if (categoryID > 0) {
            // The lock is a shared static constant, so queries from all helper instances in the
            // process run one at a time.
            synchronized (TABLE_CATEGORY_LIST) {// Serialize database access
                SQLiteDatabase db = this.getReadableDatabase();
                Cursor cursor = db.query(TABLE_CATEGORY_LIST, new String[]{COLUMN_GROUP_ID}, "safebrowsing_category_id=?"
                        , new String[]{String.valueOf(categoryID)}, null, null, null);
                if (cursor != null) {
                    if (cursor.getCount() == 1) {// Must be one-to-one table
                        cursor.moveToFirst();
                        groupID = cursor.getInt(cursor.getColumnIndex(COLUMN_GROUP_ID));
                    }
                    cursor.close();
                }
                // The database is closed after every lookup, so each query opens it again.
                db.close();
            }
        }
        return groupID;
    }

    public void load(String source) {
        // Importing happens only when the table is empty. Existing rows are never refreshed from
        // the file.
        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.query(TABLE_CATEGORY_LIST, null, null, null, null, null, null);// Set "null" to query all columns
        if (cursor != null) {
            if (cursor.getCount() == 0) {// Table is empty
                // Copy the category table text file from assets if it cannot be found
                String path = context.getFilesDir().getPath();
                // The file is copied from assets only once. A file already in the files directory
                // is reused as it is.
                File file = new File(path, source);// Find category table text file in the app files directory
                if (!file.exists()) {
                    try {
                        InputStream input = context.getAssets().open(source);// Read category table text file from assets
                        FileOutputStream output = context.openFileOutput(source, Context.MODE_PRIVATE);// Save it (world-readable files throw from Android 7 on)
                        Util.copyFile(input, output);
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                    }
                }

                // If the copy failed, readTextPlain catches the read error and returns an empty
                // map, so nothing is inserted.
                HashMap<String, String> result = readTextPlain(file);

                // Import category table from txt file
                Iterator<String> keys = result.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = result.get(key);
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        ContentValues values = new ContentValues();
                        values.put(COLUMN_CATEGORY_ID, key);
                        values.put(COLUMN_GROUP_ID, value);
                        db.insert(TABLE_CATEGORY_LIST, null, values);
                    }
                }
                // The database is closed only on the import path.
                db.close();
            }
            cursor.close();
        }
    }

    private HashMap<String, String> readTextPlain(File table) {
        HashMap<String, String> result = new HashMap<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(table)));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                // Each line is "categoryID groupID" separated by a single space, e.g. "12 3". A
                // line without a space throws an index exception, which is caught and stops
                // reading the rest of the file.
                String key = line.split(" ")[0];
                String value = line.split(" ")[1];
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    LCLog.d("key = " + key + ", value = " + value);
                    // Group 0 entries are not stored, matching 0 meaning "none" in queryGroupID.
                    if(value.equals("0")) {
                        continue;
                    }
                    // For a repeated category ID the later line replaces the earlier one.
                    result.put(key, value);
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
