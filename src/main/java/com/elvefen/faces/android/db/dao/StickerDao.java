/*
 * Persists Sticker entities in the mms_sticker table, each identified by its sticker id and
 * grouped by package name. Writes first pass checkParamters, which rejects a null sticker or one
 * lacking id, package name or mime before the database is touched, then map fields to columns in
 * setStickerContentValues. Reads rebuild stickers from rows by column position in buildSticker,
 * either one by id or every sticker of a package sorted by id. Exceptions are logged and end in
 * -1, null or whatever part of the list was read.
 */
package com.elvefen.faces.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.entity.Sticker;
import com.elvefen.faces.android.utility.Print;

public class StickerDao {

    private static final String TAG = StickerDao.class.getSimpleName();
    /**
     * Shared FreeppDb handle; a null value is only logged by the constructor, and later calls fail
     * inside their try blocks.
     */
    private SQLiteDatabase mDb = FreeppDb.getInstance().getSqlDateBase();

    public StickerDao() {
        if (null == mDb) {
            Print.e(TAG, "init SQLiteDatabase failed");
        }
    }

    public long updateSticker(Sticker sticker) {
        // checkParamters gives -1 on bad input or 0 otherwise, so the same variable carries the
        // early return.
        long result = checkParamters(sticker);
        if (result == -1) {
            return result;
        }
        // Reset so that an exception in the update returns -1 instead of the 0 from validation.
        result = -1;
        String clauseWhere = String
                .format("%s = ?", new Object[] { "sticker" });
        String[] arrayOfString = new String[] { sticker.stickerId };

        try {
            // Matches on sticker id and returns rows changed, 0 when no sticker has this id.
            result = mDb.update("mms_sticker",
                    setStickerContentValues(sticker), clauseWhere,
                    arrayOfString);
        } catch (Exception e) {
            Print.e(TAG, "update error:", e);
        }
        return result;
    }

    public long addSticker(Sticker sticker) {
        long result = checkParamters(sticker);
        if (result == -1) {
            return result;
        }
        result = -1;

        try {
            // Returns the new row id, or -1 on failure.
            result = mDb.insert("mms_sticker",
                    null, setStickerContentValues(sticker));
        } catch (Exception e) {
            Print.e(TAG, "add sticker occur error:", e);
        }

        return result;
    }

    public Sticker querySticker(String stickerId) {
        if (TextUtils.isEmpty(stickerId)) {
            Print.e(TAG, "sticker id is empty");
            return null;
        }
        Sticker sticker = null;
        // The format has one %s, so only "sticker" is used and the clause becomes "sticker = ?";
        // the lookup matches on id alone.
        String str = String.format("%s = ?", new Object[] {
                "sticker", "pkg_name" });
        String[] arrayOfString = new String[] { String.valueOf(stickerId) };
        Cursor cursor = null;
        try {
            cursor = mDb.query("mms_sticker", null,
                    str, arrayOfString, null, null, null);
            // Only the first matching row is turned into a Sticker; no match leaves null.
            if (cursor.moveToFirst())
                sticker = buildSticker(cursor);
        } catch (Exception ex) {
            Print.e(TAG, "query error", ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return sticker;
    }

    public IndexedList queryStickerByPkg(String packageName) {

        // An empty package name gives null, while a package with no rows gives an empty list.
        if (TextUtils.isEmpty(packageName)) {
            Print.e(TAG, "packageName is empty");
            return null;
        }
        Sticker sticker = null;
        IndexedList list = new IndexedList();
        String str = String.format("%s = ? ", new Object[] { "pkg_name" });
        String[] arrayOfString = new String[] { packageName };
        // Builds "sticker ASC", so stickers come back ordered by id.
        String orderBy = String.format("%s %s", new Object[] {
                "sticker", "ASC" });
        Cursor cursor = null;

        try {
            cursor = mDb.query("mms_sticker",
                    null, str, arrayOfString, null, null, orderBy);

            if ((null != cursor) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                // If a row throws part way, the list keeps the stickers read up to that point.
                while (!cursor.isAfterLast()) {
                    sticker = buildSticker(cursor);
                    if (null != sticker) {
                        list.add(sticker);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            Print.e(TAG, "query stickerByPkg occur error", ex);
        } finally {
            if (cursor != null)
                cursor.close();

        }
        return list;
    }

    /**
     * Column positions: 1 package, 2 id, 3 path, 4 status, 5 mime; position 0 is not read.
     */
    private Sticker buildSticker(Cursor cursor) {
        if (null == cursor)
            return null;
        Sticker sticker = new Sticker();
        sticker.stickerId = cursor.getString(2);
        sticker.pkgName = cursor.getString(1);
        sticker.stickerMime = cursor.getString(5);
        sticker.stickerPath = cursor.getString(3);
        sticker.stickerStatus = cursor.getInt(4);
        return sticker;
    }

    /**
     * Empty strings and a status of -1 are skipped, so an update leaves those columns as they
     * were.
     */
    private ContentValues setStickerContentValues(Sticker sticker) {
        ContentValues values = new ContentValues();

        if (!TextUtils.isEmpty(sticker.pkgName)) {
            values.put("pkg_name", sticker.pkgName);
        }
        if (!TextUtils.isEmpty(sticker.stickerMime)) {
            values.put("mime", sticker.stickerMime);
        }
        if (!TextUtils.isEmpty(sticker.stickerPath)) {
            values.put("path", sticker.stickerPath);
        }
        if (sticker.stickerStatus != -1) {
            values.put("sticker_status", sticker.stickerStatus);
        }
        if (!TextUtils.isEmpty(sticker.stickerId)) {
            values.put("sticker", sticker.stickerId);
        }
        return values;
    }
    /**
     * Returns 0 when id, package name and mime are all present; path and status are not checked.
     */
    private long checkParamters(Sticker sticker) {
        if (sticker == null || TextUtils.isEmpty(sticker.stickerId)
                || TextUtils.isEmpty(sticker.pkgName)
                || TextUtils.isEmpty(sticker.stickerMime)) {
            return -1;
        }
        return 0;
    }
}
