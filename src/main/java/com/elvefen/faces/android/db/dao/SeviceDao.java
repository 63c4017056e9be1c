/*
 * Stores SpecialService records in the mms_service table, keyed by the number column. Entity
 * fields become columns through setSpecialService on writes, and rows become entities through
 * buildSpecialService on reads, which read columns by position. Every call shares the FreeppDb
 * handle and turns exceptions into a log entry plus -1, null or an empty map.
 */
package com.elvefen.faces.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.entity.SpecialService;
import com.elvefen.faces.android.utility.Print;

import java.util.HashMap;

public class SeviceDao {
    private static final String TAG = SeviceDao.class.getSimpleName();
    private SQLiteDatabase mDb = FreeppDb.getInstance().getSqlDateBase();

    public long addSpecialService(SpecialService service) {
        long result = -1;

        try {
            // Returns the new row id, or -1 on failure.
            result = mDb.insert("mms_service", null, setSpecialService(service));
        } catch (Exception e) {
            Print.e(TAG, "add draft occur error:", e);
        }

        return result;
    }

    public long updateSpecialService(SpecialService service) {
        long result = -1;
        String whereClause = String.format("%s = ? ", new Object[] {"number"});
        // The service's own number picks the row; setSpecialService writes that same number back,
        // so the key does not change.
        String[] whereArgs = new String[] {service.number};

        try {
            // Fields left empty, or a receipt of -1, are not written, so those columns keep their
            // old values; the result is the count of rows changed.
            result =
                    mDb.update("mms_service", setSpecialService(service), whereClause,
                            whereArgs);
        } catch (Exception e) {
            Print.e(TAG, "update occur error:", e);
        }

        return result;
    }

    public HashMap<String, SpecialService> queryAllSpecialServices() {
        Cursor cursor = null;
        // Keyed by number, so if two rows share a number the one read later replaces the earlier.
        HashMap<String, SpecialService> draftMap = new HashMap<String, SpecialService>();

        try {
            cursor =
                    mDb.query("mms_service", null, null, null, null, null,
                            null);

            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    SpecialService service = buildSpecialService(cursor);

                    if (null != service) {
                    	draftMap.put(service.number, service);
                    }

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Print.e(TAG, "queryServiceNumber error", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return draftMap;
    }

    public SpecialService querySpecialService(String number) {
        SpecialService service = null;

        Cursor cursor = null;
        String whereClause = String.format("%s = ? ", new Object[] {"number"});
        String[] whereArgs = new String[] { number };

        try {
            cursor = mDb.query("mms_service", null, whereClause, whereArgs, null, null, null);

            // moveToFirst is false on an empty result, leaving null; with several matches only the
            // first is used.
            if (cursor.moveToFirst()) {
                service = buildSpecialService(cursor);
            }
        } catch (Exception e) {
            Print.e(TAG, "queryServiceNumber error", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return service;
    }
    
    /**
     * Only non-empty strings and a receipt other than -1 are put, so an insert leaves the other
     * columns to the table's defaults.
     */
    private ContentValues setSpecialService(SpecialService service) {
        ContentValues contentvalues = new ContentValues();

        if (!TextUtils.isEmpty(service.image)) {
            contentvalues.put("image", service.image);
        }

        if (!TextUtils.isEmpty(service.number)) {
            contentvalues.put("number", service.number);
        }

        if (!TextUtils.isEmpty(service.freeppNumber)) {
            contentvalues.put("freepp_number", service.freeppNumber);
        }

        if (!TextUtils.isEmpty(service.name)) {
            contentvalues.put("name", service.name);
        }

        if (-1 != service.receipt) {
            contentvalues.put("receipt", service.receipt);
        }

        return contentvalues;
    }
    
    /**
     * Reads by position from an all-column query, assuming the order number, freepp_number, name,
     * receipt, image.
     */
    private SpecialService buildSpecialService(Cursor cursor) {
        SpecialService result = new SpecialService();
        result.number = cursor.getString(0);
        result.freeppNumber = cursor.getString(1);
        result.name = cursor.getString(2);
        result.receipt = cursor.getInt(3);
        result.image = cursor.getString(4);

        return result;
    }
}
