/*
 * Keeps a use counter per resource in the mms_res_stat table, where each row's resource id doubles
 * as the path of a file on storage. Every method uses the one database handle taken from FreeppDb
 * and turns any exception into a log entry plus a failure value (-1 or an empty list), so callers
 * check results rather than catch. A row starts at count 1 through addResStatFile, is read and
 * rewritten through queryResStatCnt and updateResStatCnt, and is finally removed by
 * deleteResStatFile or clearAllResStatFiles, which also delete the matching files.
 */
package com.elvefen.faces.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResStatDao {
    private static final String TAG = ResStatDao.class.getSimpleName();
    /**
     * Fetched once per instance; if it is null, each call below throws inside its try block and
     * falls back to its failure value.
     */
    private SQLiteDatabase mDb = FreeppDb.getInstance().getSqlDateBase();

    public ResStatDao() {
        if (null == mDb) {
            Print.e(TAG, "init SQLiteDatabase failed");
        }
    }

    public long addResStatFile(String resid) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("resid", resid);
        // A new row always starts at count 1; callers raise it later with updateResStatCnt.
        contentvalues.put("count", "1");
        long result = -1;

        try {
            // Returns the new row id, or -1 when the insert fails or throws.
            result = mDb.insert("mms_res_stat", null, contentvalues);
        } catch (Exception e) {
            Print.e(TAG, "addResStatFile  insert error", e);
        }

        return result;
    }

    public long updateResStatCnt(String resid, int cnt) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("count", Integer.valueOf(cnt));
        String whereClause = String.format("%s = ? ", new Object[] {"resid"});
        String[] whereArgs = new String[] {resid};
        long result = -1;

        try {
            // Returns the number of rows changed: 0 when no row has this resid, -1 only when the
            // call throws.
            result = mDb.update("mms_res_stat", contentvalues, whereClause, whereArgs);
        } catch (Exception e) {
            Print.e(TAG, "updateResStatCnt  insert error", e);
        }

        return result;
    }

    public int queryResStatCnt(String resid) {
        String whereClause = String.format("%s = ? ", new Object[] {"resid"});
        String[] whereArgs = new String[] {resid};
        Cursor cursor = null;
        int result = -1;

        try {
            cursor = mDb.query("mms_res_stat", null, whereClause, whereArgs, null, null,
                    null);

            // Only exactly one matching row yields a count, so -1 covers a missing row, several
            // matching rows and an error alike.
            if (null != cursor && cursor.getCount() == 1) {
                cursor.moveToFirst();
                // The query selects all columns, so index 1 is the second table column, read as
                // the count.
                result = cursor.getInt(1);
            }
        } catch (Exception e) {
            Print.e(TAG, "qureyResStatCnt  insert error", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return result;
    }

    public List<String> queryAllRes() {
        Cursor cursor = null;
        List<String> list = null;

        try {
            cursor = mDb.query("mms_res_stat", null, null, null, null, null, null);

            if (null != cursor && cursor.getCount() > 0) {
                list = new ArrayList<String>(cursor.getCount());

                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // Column 0 of each row is the value later handed to delFile as a file path.
                    list.add(cursor.getString(0));
                }
            }
        } catch (Exception e) {
            Print.e(TAG, "qureyResStatCnt  insert error", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        // Never returns null; no rows or an error both give an empty list.
        return (null == list) ? (new ArrayList<String>()) : list;
    }

    public long deleteResStatFile(String resid) {
        String whereClause = String.format("%s = ? ", new Object[] {"resid"});
        String[] whereArgs = new String[] {resid};
        long result = -1;

        try {
            result = mDb.delete("mms_res_stat", whereClause, whereArgs);
        } catch (Exception e) {
            Print.e(TAG, "deleteResStatFile  insert error", e);
        }

        // The file is removed only when a row was actually deleted; no match or an error leaves it
        // on disk.
        if (result > 0) {
            delFile(resid);
        }

        return result;
    }

    public void clearAllResStatFiles() {
        // Paths are read before the delete, since afterwards the table no longer holds them.
        List<String> filelist = queryAllRes();
        long result = -1;

        try {
            result = mDb.delete("mms_res_stat", null, null);
        } catch (Exception e) {
            Print.e(TAG, "clareAllResStatFile  insert error", e);
        }

        if (result > 0) {
            // The rows are already gone, so the files are removed directly.
            for (String path : filelist) {
                if (null != path) {
                    delFile(path);
                }
            }
        }
    }

    private void delFile(String path) {
        // Only paths under SDCardUtil.ROOT_PATH are deleted; any other value is ignored without
        // notice.
        if (path.startsWith(SDCardUtil.ROOT_PATH)) {
            File file = new File(path);

            if (file.exists()) {
                Print.d(TAG, "delFile() : " + file.delete());
            }
        }
    }
}
