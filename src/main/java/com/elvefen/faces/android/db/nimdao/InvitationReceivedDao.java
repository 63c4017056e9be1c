/*
 * Keeps received invitations in the "invitation_received" table, with one row per pair of
 * myProfileId and friendProfileId. insertInvitation and updateInvitationIsChecked each run an
 * existence check and then an update or insert inside one transaction on the shared database. On
 * the insert path, insertInvitation sets isChecked to 0, so new invitations start unread. Reads
 * rebuild InvitationReceivedSetting objects through build, and getUnReadInvitationCount counts
 * rows where both isChecked and ignoreExpiration are 0.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.InvitationReceivedTable;
import com.elvefen.faces.android.entity.nim.InvitationReceivedSetting;
import com.elvefen.faces.android.utility.Print;

import java.util.LinkedList;
import java.util.List;

public class InvitationReceivedDao implements InvitationReceivedTable {

	private static final String TAG = InvitationReceivedDao.class.getSimpleName();

	protected SQLiteDatabase getHolaDB() {
		return FreeppDb.getInstance().getSqlDateBase();
	}

	/**
	 * Returns true even when the write failed, because exceptions inside the transaction are only
	 * logged.
	 */
	public boolean insertInvitation(InvitationReceivedSetting setting) {
		ContentValues values = new ContentValues();
		setContentValues(values, setting);
		// The existence check and the write share one transaction. If either throws,
		// setTransactionSuccessful is skipped and endTransaction rolls the work back.
		getHolaDB().beginTransaction();
		try {
			if (isExistInvitation(setting.getMyProfileId(), setting.getFriendProfileId())) {
				String where = String.format("%s = ? AND %s = ?",
						"myProfileId",
						"friendProfileId");
				String[] whereValue = new String[] { setting.getMyProfileId(),
						setting.getFriendProfileId() };
				getHolaDB().update("invitation_received", values, where, whereValue);
			} else {
				// This runs after setContentValues, so a new row always gets isChecked 0. For
				// example, a setting with ignoreExpiration 500 and isChecked 1 is inserted with
				// isChecked 0, while the update path keeps the value it copied.
				values.put("isChecked", 0);
				getHolaDB().insert("invitation_received", null, values);
			}
			getHolaDB().setTransactionSuccessful();
		} catch (Exception e) {
			Print.w(TAG, "insertInvitation : DB Exception", e);
		} finally {
			getHolaDB().endTransaction();
		}
		return true;
	}

	/**
	 * For an existing pair, only isChecked changes. For a missing pair, a full row is inserted
	 * that keeps the setting's isChecked.
	 */
	public boolean updateInvitationIsChecked(InvitationReceivedSetting setting) {
		ContentValues values = new ContentValues();
		values.put("isChecked", setting.getIsChecked());
		getHolaDB().beginTransaction();
		try {
			if (isExistInvitation(setting.getMyProfileId(), setting.getFriendProfileId())) {
				String where = String.format("%s = ? AND %s = ?",
						"myProfileId",
						"friendProfileId");
				String[] whereValue = new String[] { setting.getMyProfileId(),
						setting.getFriendProfileId() };
				getHolaDB().update("invitation_received", values, where, whereValue);
			} else {
				// values already holds isChecked, and setContentValues adds the remaining columns
				// (it may put isChecked again with the same value).
				setContentValues(values, setting);
				getHolaDB().insert("invitation_received", null, values);
			}
			getHolaDB().setTransactionSuccessful();
		} catch (Exception e) {
			Print.w(TAG, "insertInvitation : DB Exception", e);
		} finally {
			getHolaDB().endTransaction();
		}
		return true;
	}

	/**
	 * receive_time and ignoreExpiration are written only when they are nonzero, so a 0 leaves the
	 * stored value untouched on update. isChecked is copied here only together with a nonzero
	 * ignoreExpiration.
	 */
	private boolean setContentValues(ContentValues values, InvitationReceivedSetting setting) {
		if (values == null || setting == null) {
			return false;
		}

		values.put("myProfileId", setting.getMyProfileId());

		values.put("friendProfileId",
				setting.getFriendProfileId());

		values.put("msg", setting.getMsg());

		values.put("sourceType", setting.getSourceType());

		if (setting.getReceiveTime() != 0) {
			values.put("receive_time", setting.getReceiveTime());
		}

		long ignoreExpiretime = setting.getIgnoreExpiration();
		if (ignoreExpiretime != 0) {
			values.put("ignoreExpiration", ignoreExpiretime);
			values.put("isChecked", setting.getIsChecked());
		}

		return true;
	}

	/**
	 * Only SQLiteException is caught, and it turns into false; any other exception propagates to
	 * the caller.
	 */
	public boolean isExistInvitation(String myProfileId, String friendProfileId) {
		String where = String.format("%s = ? AND %s = ?",
				"myProfileId",
				"friendProfileId");
		String[] whereValue = new String[] { myProfileId, friendProfileId };
		Cursor cursor = null;
		boolean isExist = false;
		try {
			cursor = getHolaDB().query("invitation_received", null, where, whereValue, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				isExist = true;
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isExist;
	}

	/**
	 * Returns rows in query order, or an empty list when nothing matches or the query throws.
	 */
	public List<InvitationReceivedSetting> getInvitationSettingByMyPid(String myPid) {
		List<InvitationReceivedSetting> invitationSettingList = new LinkedList<InvitationReceivedSetting>();
		String where = String.format("%s = ?", "myProfileId");
		String[] whereValue = new String[] { myPid };
		Cursor cursor = null;
		try {
			cursor = getHolaDB().query("invitation_received", null, where, whereValue, null,
					null, null);
			if (cursor.moveToFirst()) {
				do {
					InvitationReceivedSetting invitationSetting = build(cursor);
					invitationSetting.getIgnoreExpiration();
					invitationSettingList.add(invitationSetting);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "getFriendSettingsByMyPid : DB Exception", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return invitationSettingList;
	}

	/**
	 * The constructor takes its arguments in the order receive_time, isChecked, the
	 * ignoreExpiration value (held in update_time), then sourceType, which differs from the order
	 * the columns are read.
	 */
	private InvitationReceivedSetting build(Cursor cursor) {
		String myProfileId = cursor.getString(cursor
				.getColumnIndex("myProfileId"));
		String friendProfileId = cursor.getString(cursor
				.getColumnIndex("friendProfileId"));
		String msg = cursor.getString(cursor.getColumnIndex("msg"));
		String sourceType = cursor.getString(cursor
				.getColumnIndex("sourceType"));
		int isChecked = cursor.getInt(cursor
				.getColumnIndex("isChecked"));
		long update_time = cursor.getLong(cursor
				.getColumnIndex("ignoreExpiration"));
		long receive_time = cursor.getLong(cursor
				.getColumnIndex("receive_time"));
		return new InvitationReceivedSetting(myProfileId, friendProfileId, msg, receive_time,
				isChecked, update_time, sourceType);
	}

	/**
	 * Matches friendProfileId alone, across every myProfileId, unlike isExistInvitation.
	 */
	public boolean isExist(String friendProfileId) {
		String where = String.format("%s = ?",
				"friendProfileId");
		String[] whereValue = new String[] { friendProfileId };
		Cursor cursor = null;
		boolean isExist = false;
		try {
			cursor = getHolaDB().query("invitation_received", null, where, whereValue, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				isExist = true;
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isExist;
	}

	/**
	 * Returns true when delete does not throw, whether or not a row was removed.
	 */
	public boolean deleteInvitationById(String myProfileId, String friendProfileId) {
		boolean result = false;
		String where = String.format("%s = ? AND %s = ?",
				"myProfileId",
				"friendProfileId");
		String[] whereValue = { myProfileId, friendProfileId };
		try {
			getHolaDB().delete("invitation_received", where, whereValue);
			result = true;
		} catch (Exception e) {
			Print.w(TAG, "deleteProfileById -- exception, info=" + e.getMessage());
		}
		return result;
	}

	/**
	 * A row counts as unread only if isChecked is 0 and ignoreExpiration is 0, with both bound as
	 * the string "0". For example, rows with (isChecked 0, ignoreExpiration 0), (0, 500) and (1,
	 * 0) give a count of 1. No exception is caught here.
	 */
	public int getUnReadInvitationCount(String myPid) {
		String where = String.format("%s = ? AND %s = ? AND %s = ?",
				"myProfileId",
				"isChecked",
				"ignoreExpiration");
		String[] whereValue = new String[] { myPid, "0", "0" };
		Cursor cursor = null;
		cursor = getHolaDB().query("invitation_received", null, where, whereValue, null, null,
				null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
}
