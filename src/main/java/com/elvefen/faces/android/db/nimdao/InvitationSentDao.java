/*
 * Stores and reads invitation records in the invitation_sent table, keyed by the pair of
 * myProfileId and friendProfileId. insertInvitation asks isExistInvitation whether the pair
 * already has a row, then updates or inserts it, all inside one transaction on the database
 * obtained from FreeppDb. The reads turn each cursor row into an InvitationSentSetting through
 * build, and each query closes its cursor in a finally block. Database errors are caught inside
 * the methods rather than passed on to callers.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.InvitationSentTable;
import com.elvefen.faces.android.entity.nim.InvitationSentSetting;
import com.elvefen.faces.android.utility.Print;

import java.util.LinkedList;
import java.util.List;

public class InvitationSentDao implements InvitationSentTable {

	private static final String TAG = "InvitationSentDao";
	/**
	 * Looked up on every call rather than cached, so each statement runs on whatever database
	 * FreeppDb returns at that moment.
	 */
	protected SQLiteDatabase getHolaDB() {
		return FreeppDb.getInstance().getSqlDateBase();
	}

	public boolean insertInvitation(InvitationSentSetting setting) {
		ContentValues values = new ContentValues();
		setContentValues(values, setting);
		
		// The existence check and the write share one transaction, so the update-or-insert choice
		// is made against the same state the write lands on. Only setTransactionSuccessful before
		// endTransaction commits, so a caught exception rolls the work back.
		getHolaDB().beginTransaction();
		try {
			if (isExistInvitation(setting.getMyProfileId(), setting.getFriendProfileId())) {
				String whereClause = String.format("%s = ? AND %s = ?", "myProfileId", "friendProfileId");
				String[] whereArgs = {setting.getMyProfileId(), setting.getFriendProfileId()};
				getHolaDB().update("invitation_sent", values, whereClause, whereArgs);
			} else {
				getHolaDB().insert("invitation_sent", null, values);
			}
			getHolaDB().setTransactionSuccessful();
		} catch (Exception exception) {
			Print.w(TAG, "insertInvitation : DB Exception", exception);
		} finally {
			getHolaDB().endTransaction();
		}
		// True is returned on every path, including after a caught and logged exception.
		return true;
	}

	/**
	 * Copies the three columns from setting; returns false and leaves values untouched when either
	 * argument is null.
	 */
	private boolean setContentValues(ContentValues values, InvitationSentSetting setting) {
		if (values == null || setting == null) {
			return false;
		}
		values.put("myProfileId", setting.getMyProfileId());
		values.put("friendProfileId", setting.getFriendProfileId());
		values.put("status", setting.getStatus());

		return true;
	}

	/**
	 * A row counts as existing only when both ids match. A SQLiteException is printed and reported
	 * as false, which sends insertInvitation down the insert branch.
	 */
	private boolean isExistInvitation(String myProfileId, String friendProfileId) {
		boolean result = false;
		String whereClause = String.format("%s = ? AND %s = ?", "myProfileId", "friendProfileId");
		String[] whereArgs = {myProfileId, friendProfileId};
		Cursor cursor = null;
		try {
			cursor = getHolaDB().query("invitation_sent", null, whereClause, whereArgs, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				result = true;
			}

		} catch (SQLiteException e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Collects every invitation sent from profileId, in cursor order. The list is empty when there
	 * are no rows or when the query throws.
	 */
	public List<InvitationSentSetting> getInvitationSettingByMyPid(
			String profileId) {
		List<InvitationSentSetting> list = new LinkedList<InvitationSentSetting>();
		String whereClause = String.format("%s = ?", "myProfileId");
		String[] whereArgs = { profileId };
		Cursor cursor = null;
		try {
			cursor = getHolaDB().query("invitation_sent", null, whereClause, whereArgs,
					null, null, null);
			if (cursor.moveToFirst()) {
				do {
					list.add(build(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception dbE) {
			Print.w(TAG, "getFriendSettingsByMyPid : DB Exception", dbE);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Columns are found by name, so the null projection's column order does not matter as long as
	 * these three columns exist.
	 */
	private InvitationSentSetting build(Cursor cursor) {
		String myProfileId = cursor.getString(cursor
				.getColumnIndex("myProfileId"));
		String friendProfileId = cursor.getString(cursor
				.getColumnIndex("friendProfileId"));
		String status = cursor.getString(cursor.getColumnIndex("status"));
		return new InvitationSentSetting(myProfileId, friendProfileId, status);
	}

	/**
	 * Matches on friendProfileId alone, so an invitation to profileId from any sender counts.
	 */
	public boolean isExist(String profileId) {
		boolean result = false;
		String whereClause = String.format("%s = ?", "friendProfileId");
		String[] whereArgs = {profileId};
		Cursor cursor = null;
		try {
			cursor = getHolaDB().query("invitation_sent", null, whereClause, whereArgs, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				result = true;
			}

		} catch (SQLiteException e) {
			e.printStackTrace();

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * isSuccess means only that delete did not throw; it is also true when no row matched.
	 */
	public boolean deleteInvitationById(String myProfileId,
			String friendProfileId) {
		boolean isSuccess = false;
		String whereClause = String
				.format("%s = ? AND %s = ?", "myProfileId", "friendProfileId");
		String[] whereArgs = { myProfileId, friendProfileId };
		try {
			getHolaDB().delete("invitation_sent", whereClause, whereArgs);
			isSuccess = true;

		} catch (Exception e) {
			String errorStr = "deleteProfileById -- exception, info="
					+ e.getMessage();
			Print.w(TAG, errorStr);
		}
		return isSuccess;
	}

}
