/*
 * Every call goes through db(), which builds one shared SQLiteOpenHelper on first use from
 * Freepp.context's application context. That context must therefore be set before the first insert
 * or query. queryAll returns every row in id order.
 */
package com.elvefen.faces.android.ui.mms.makefriend.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvefen.faces.android.system.Freepp;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the people met in random video calls in their own small database: RxSignal adds one on
 * each RandomRinging push, PeopleMetActivity reads them all.
 */
public class RandomCallInfoManage {
    private static final String DB_NAME = "random_call_info.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "random_call_info";
    /**
     * Order matters: queryAll reads the cursor by index, 0 to 6, in this order.
     */
    private static final String[] COLUMNS = {"_id", "pid", "name", "country", "gender", "url", "date_time"};

    /**
     * Built once and kept for the process; this class never closes it or its database.
     */
    private static Helper sHelper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, pid TEXT, name TEXT,"
                    + " country TEXT, gender TEXT, url TEXT, date_time TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * synchronized so that two threads on first use make only one helper; getWritableDatabase
     * opens the database once and then returns that same database.
     */
    private static synchronized SQLiteDatabase db() {
        if (sHelper == null) {
            sHelper = new Helper(Freepp.context.getApplicationContext());
        }
        return sHelper.getWritableDatabase();
    }

    public static void insertCallInfo(RandomCallInfoDao info) {
        ContentValues values = new ContentValues();
        values.put("pid", info.getPid());
        values.put("name", info.getName());
        values.put("country", info.getCountry());
        values.put("gender", info.getGender());
        values.put("url", info.getUrl());
        values.put("date_time", info.getDateTime());
        // insert returns the new _id, or -1 on failure, and that value is written back into the
        // caller's object.
        info.setId(db().insert(TABLE, null, values));
    }

    public static List<RandomCallInfoDao> queryAll() {
        List<RandomCallInfoDao> result = new ArrayList<RandomCallInfoDao>();
        // Sorted by _id, which AUTOINCREMENT never reuses, so rows come back in insertion order;
        // an empty table gives an empty list.
        Cursor cursor = db().query(TABLE, COLUMNS, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                RandomCallInfoDao info = new RandomCallInfoDao();
                info.setId(cursor.getLong(0));
                info.setPid(cursor.getString(1));
                info.setName(cursor.getString(2));
                info.setCountry(cursor.getString(3));
                info.setGender(cursor.getString(4));
                info.setUrl(cursor.getString(5));
                info.setDateTime(cursor.getString(6));
                result.add(info);
            }
        } finally {
            // Closed in finally so that a failing row read does not leave the cursor open.
            cursor.close();
        }
        return result;
    }
}
