/*
 * Saves and loads broadcaster records (a name and an avatar) in the "broadcaster" SQLite table of
 * the shared FreeppDb database, using the name as the lookup key. addBroadcaster works as an
 * upsert: it checks isBroadcasterExist and then either inserts a row or calls updateBroadcaster.
 * Each database call catches any exception, logs a warning and returns a default (-2, false or
 * null) instead of throwing.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.BroadcasterTable;
import com.elvefen.faces.android.entity.nim.Broadcaster;
import com.elvefen.faces.android.utility.Print;

public class BroadcasterDao implements BroadcasterTable {
	
	private final static String TAG = "BroadcasterDao";
	
	private SQLiteDatabase getHolaDB() {
		return FreeppDb.getInstance().getSqlDateBase();
	}

	public long addBroadcaster(Broadcaster broadcaster) {
		ContentValues values = convertToCV(broadcaster);
		// -2 remains only if an exception is thrown. insert returns a row id (-1 on failure) and
		// update returns a count of changed rows, so the result means different things on each
		// path.
		long addRsp = -2;
		try {
			if (!isBroadcasterExist(broadcaster.getName())) {
				addRsp = getHolaDB().insert("broadcaster", null, values);
			} else {
				addRsp = updateBroadcaster(broadcaster);
			}
		} catch (Exception e) {
        	Print.w(TAG, "addBroadcaster -- Insert broadcaster to db failed. info="
        			+ e.getMessage());
		}
		return addRsp;
	}

	public long updateBroadcaster(Broadcaster broadcaster) {
		ContentValues values = convertToCV(broadcaster);
		long rsp = -2;
        // Matches on name alone, so every row with this name is overwritten.
        String sql = String.format("%s=?", "name");
        String[] selection = new String[] { broadcaster.getName() };
		try {
			rsp = getHolaDB().update("broadcaster", values, sql, selection);
		} catch (Exception e) {
        	Print.w(TAG, "updateBroadcaster -- Update broadcaster to db failed. info="
        			+ e.getMessage());
		}
		return rsp;
	}

	public boolean isBroadcasterExist(String name) {
		boolean isExist = false;
        String whereClause = String.format("%s=?", "name");
        String[] whereArgs = new String[] { name };
        Cursor cursor = null;
		try {
			cursor = getHolaDB().query("broadcaster", null, whereClause,
					whereArgs, null, null, null);
			// moveToFirst is false for an empty result, so no matching row gives false.
			if (cursor != null && cursor.moveToFirst()) {
				isExist = true;
			}
		} catch (Exception e) {
        	Print.w(TAG, "isBroadcasterExist -- Query from DB failed. info="
        			+ e.getMessage());
		} finally {
			// Closing in finally releases the cursor even when the query throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return isExist;
	}

	public Broadcaster queryBroadcaster(String name) {
		Broadcaster rsp = null;
        String whereClause = String.format("%s=?", "name");
        String[] whereArgs = new String[] { name };
        Cursor cursor = null;
		try {
			cursor = getHolaDB().query("broadcaster", null, whereClause,
					whereArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				rsp = buildBroadcaster(cursor);
			}
		} catch (Exception e) {
        	Print.w(TAG, "queryBroadcaster -- Query broadcaster info from DB failed. info="
        			+ e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rsp;
	}
	
	/**
	 * The queries pass a null projection, which selects all columns, so the name and avatar
	 * columns are both present.
	 */
	private Broadcaster buildBroadcaster(Cursor csr) {
		Broadcaster broadcaster = new Broadcaster();

		broadcaster.setName(csr.getString(csr.getColumnIndex("name")));
		broadcaster.setAvatar(csr.getString(csr.getColumnIndex("avatar")));

		return broadcaster;
	}
	
	private ContentValues convertToCV(Broadcaster broadcaster) {
		ContentValues values = new ContentValues();

        // Null or empty fields are left out, so during an update the stored value of that column
        // is kept rather than cleared.
        if (!TextUtils.isEmpty(broadcaster.getName())) {
            values.put("name", broadcaster.getName());
        }

        if (!TextUtils.isEmpty(broadcaster.getAvatar())) {
            values.put("avatar", broadcaster.getAvatar());
        }
        return values;
	 }
}
