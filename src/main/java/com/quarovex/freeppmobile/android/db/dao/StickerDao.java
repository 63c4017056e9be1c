/*
 * Stores stickers in mms_sticker, keyed by the sticker id column and grouped by pkg_name. Add and
 * update first pass checkParamters, which requires an id, a package name and a mime type. Writes
 * go through ContentValues that hold only the set fields. Reads build Sticker objects from fixed
 * column positions, either one sticker by id or all stickers of a package ordered by id.
 */
package com.quarovex.freeppmobile.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.db.FreeppDb;
import com.quarovex.freeppmobile.android.entity.Sticker;
import com.quarovex.freeppmobile.android.utility.Print;

public class StickerDao {
	private static final String TAG = StickerDao.class.getSimpleName();
	private SQLiteDatabase mDb;

	public StickerDao() {
		this.mDb = FreeppDb.getInstance().getSqlDateBase();
		if (mDb == null) {
			Print.e(TAG, "init SQLiteDatabase failed");
		}
	}

	public long updateSticker(Sticker sticker) {
		long returnValue = -1;
		// checkParamters returns -1 or 0. Only -1 stops the update.
		long paramter = checkParamters(sticker);
		if(paramter == -1) {
			return returnValue;
		}
		String whereClause = String.format("%s = ?", "sticker");
		String[] whereArgs = { sticker.stickerId };
		try {
			// Returns the number of rows updated, which is 0 when no sticker has this id.
			returnValue = mDb.update("mms_sticker", setStickerContentValues(sticker), whereClause, whereArgs);
		} catch (Exception e) {
			Print.e(TAG, "update error:", e);
		}
		return returnValue;
	}

	public long addSticker(Sticker sticker) {
		long returnValue = -1;
		long paramter = checkParamters(sticker);
		if(paramter == -1) {
			return returnValue;
		}
		try {
			// Returns the new row id, or -1 on failure.
			returnValue = mDb.insert("mms_sticker", null, setStickerContentValues(sticker));
		} catch (Exception e) {
			Print.e(TAG, "add sticker occur error:", e);
		}
		return returnValue;
	}

	public Sticker querySticker(String stickerId) {
		Sticker sticker = null;
		Cursor cursor = null;
		// An empty id returns null without querying.
		if (TextUtils.isEmpty(stickerId)) {
			Print.e(TAG, "sticker id is empty");
		} else {
			String whereClause = String.format("%s = ? ", "sticker");
			String[] whereArgs = { String.valueOf(stickerId) };
			try {
				cursor = mDb.query("mms_sticker", null, whereClause, whereArgs, null, null, null);
				if (cursor.moveToFirst()) {
					sticker = buildSticker(cursor);
				}
			} catch (Exception e) {
				Print.e(TAG, "query error", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return sticker;
	}

	public IndexedList queryStickerByPkg(String packageName) {
		Cursor cursor = null;
		IndexedList stickerList = null;
		// An empty package name returns null. Otherwise the result is a list, which is empty when
		// nothing matches or the query fails.
		if (TextUtils.isEmpty(packageName)) {
			Print.e(TAG, "packageName is empty");
		} else {
			stickerList = new IndexedList();
			String whereClause = String.format("%s = ? ", "pkg_name");
			String[] whereArgs = { packageName };
			// Orders the package's stickers by the sticker id column, ascending.
			String orderByASC = String.format("%s %s", "sticker", "ASC");
			try {
				cursor = mDb.query("mms_sticker", null, whereClause, whereArgs, null, null, orderByASC);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						Sticker sticker = buildSticker(cursor);
						if (sticker != null) {
							stickerList.add(sticker);
						}
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				Print.e(TAG, "query stickerByPkg occur error", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return stickerList;
	}

	private Sticker buildSticker(Cursor cursor) {
		Sticker sticker = null;
		if (cursor != null) {
			sticker = new Sticker();
			// Column 0 is not read. Positions 1 to 5 are pkg_name, sticker id, path, status and
			// mime, which relies on the table's column order.
			sticker.stickerId = cursor.getString(2);
			sticker.pkgName = cursor.getString(1);
			sticker.stickerMime = cursor.getString(5);
			sticker.stickerPath = cursor.getString(3);
			sticker.stickerStatus = cursor.getInt(4);
		}
		return sticker;
	}

	private ContentValues setStickerContentValues(Sticker sticker) {
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(sticker.pkgName)) {
			cv.put("pkg_name", sticker.pkgName);
		}
		if (!TextUtils.isEmpty(sticker.stickerMime)) {
			cv.put("mime", sticker.stickerMime);
		}
		if (!TextUtils.isEmpty(sticker.stickerPath)) {
			cv.put("path", sticker.stickerPath);
		}
		// A status of -1 means "not set". Empty strings are skipped too, so an update never clears
		// a stored value.
		if (sticker.stickerStatus != -1) {
			cv.put("sticker_status", Integer.valueOf(sticker.stickerStatus));
		}
		if (!TextUtils.isEmpty(sticker.stickerId)) {
			cv.put("sticker", sticker.stickerId);
		}
		return cv;
	}
	
	/**
	 * Returns 0 only for a non-null sticker with a non-empty id, package name and mime; otherwise
	 * it returns -1. Path and status are not required.
	 */
	private long checkParamters(Sticker sticker) {
		long total = -1;
		if(sticker != null) {
			if(!TextUtils.isEmpty(sticker.stickerId)){
				if(!TextUtils.isEmpty(sticker.pkgName)){
					if(!TextUtils.isEmpty(sticker.stickerMime)){
						total = 0;
					}
				}
			}
		}
		return total;
	}
}
