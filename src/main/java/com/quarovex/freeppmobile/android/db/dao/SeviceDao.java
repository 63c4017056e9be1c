/*
 * Persists SpecialService records in mms_service, using number as the key for updates and lookups.
 * Records are written from ContentValues that hold only the fields that are set. Reads map each
 * row back by fixed column positions in buildSpecialService.
 */
package com.quarovex.freeppmobile.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.db.FreeppDb;
import com.quarovex.freeppmobile.android.entity.SpecialService;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.HashMap;

public class SeviceDao {
	private static final String TAG = SeviceDao.class.getSimpleName();
	private SQLiteDatabase mDb;

	public SeviceDao() {
		this.mDb = FreeppDb.getInstance().getSqlDateBase();
	}

	public long addSpecialService(SpecialService mmsSevice) {
		long sqlRet = -1;
		try {
			// Only non-empty fields become columns, so unset fields are left to the table's
			// defaults.
			sqlRet = mDb.insert("mms_service", null, setSpecialService(mmsSevice));
		} catch (Exception e) {
			Print.e(TAG, "add draft occur error:", e);
		}
		return sqlRet;
	}
	
	public long updateSpecialService(SpecialService mmsSevice) {
		long sqlRet = -1;
		String whereClause = String.format("%s = ? ", "number");
		// The record's own number selects the row to update.
		String[] whereArgs = { mmsSevice.number };
		try {
			// Only set fields are written, so other stored columns keep their values. The number
			// column is rewritten with the same value.
			sqlRet = mDb.update("mms_service", setSpecialService(mmsSevice), whereClause, whereArgs);
		} catch (Exception e) {
			Print.e(TAG, "update occur error:", e);
		}
		return sqlRet;
	}

	public HashMap<String, SpecialService> queryAllSpecialServices() {
		// Never null. It stays empty when the table has no rows or the query fails.
		HashMap<String, SpecialService> results = new HashMap<String, SpecialService>();
		Cursor cursor = null;
		try {
			cursor = mDb.query("mms_service", null, null, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					SpecialService specialService = buildSpecialService(cursor);
					if(specialService != null) {
						// Keyed by number, so if two rows share a number, the later row read
						// replaces the earlier one.
						results.put(specialService.number, specialService);
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Print.e(TAG, "queryServiceNumber error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return results;
	}

	public SpecialService querySpecialService(String number){
		Cursor cursor = null;
		SpecialService specialService = null;
		String whereClause = String.format("%s = ? ", "number");
		String[] whereArgs = { number };
		try {
			cursor = mDb.query("mms_service", null, whereClause, whereArgs, null, null, null);
			// Only the first matching row is used. The result is null when nothing matches.
			if (cursor.moveToFirst()) {
				specialService = buildSpecialService(cursor);
			}
		} catch (Exception e) {
			Print.e(TAG, "queryServiceNumber error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return specialService;
	}

	private ContentValues setSpecialService(SpecialService mmsSevice){
		ContentValues cv = new ContentValues();
		// Null and empty strings are both skipped, so this cannot clear a text column. A receipt
		// of -1 means "not set".
		if(!TextUtils.isEmpty(mmsSevice.image)) {
			cv.put("image", mmsSevice.image);
		}
		if(!TextUtils.isEmpty(mmsSevice.number)) {
			cv.put("number", mmsSevice.number);
		}
		if(!TextUtils.isEmpty(mmsSevice.freeppNumber)){
			cv.put("freepp_number", mmsSevice.freeppNumber);
		}
		if(!TextUtils.isEmpty(mmsSevice.name)) {
			cv.put("name", mmsSevice.name);
		}
		if (mmsSevice.receipt != -1) {
			cv.put("receipt", mmsSevice.receipt);
		}
		return cv;
	}

	private SpecialService buildSpecialService(Cursor cursor) {
		SpecialService specialService = new SpecialService();
		// Positions 0 to 4 are read as number, freepp_number, name, receipt and image. With the
		// null projection, this relies on the table's column order.
		specialService.number = cursor.getString(0);
		specialService.freeppNumber = cursor.getString(1);
		specialService.name = cursor.getString(2);
		specialService.receipt = cursor.getInt(3);
		specialService.image = cursor.getString(4);
		return specialService;
	}
}
