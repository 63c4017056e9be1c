/*
 * Stores received friend invitations in the userinvitation_received table, keyed in practice by
 * the pair myProfileId and friendProfileId. Both write methods check for an existing pair and then
 * update or insert inside one transaction, filling columns through setContentValues. Reads by
 * myProfileId hide invitations whose ignoreExpiration still lies ahead, while the unread count
 * takes only rows that are unchecked and have an ignoreExpiration of 0. Each call fetches the
 * database from the FreeppDb singleton.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.UserInvitationReceivedTable;
import com.elvefen.faces.android.entity.nim.UserInvitationReceivedSetting;
import com.elvefen.faces.android.utility.Print;

import java.util.LinkedList;
import java.util.List;

public class UserInvitationReceivedDao implements UserInvitationReceivedTable {
	private static final String TAG = UserInvitationReceivedDao.class.getSimpleName();

	protected SQLiteDatabase getHolaDB() {
		return FreeppDb.getInstance().getSqlDateBase();
	}

	/**
	 * Writes the whole invitation and returns true in every case; on an exception the transaction
	 * ends unmarked, so SQLite rolls the write back and only a log line remains.
	 */
	public boolean insertUserInvitation(UserInvitationReceivedSetting setting) {
		ContentValues values = new ContentValues();
		setContentValues(values, setting);
		String where;
		String[] whereArgs;
		getHolaDB().beginTransaction();
		try {
			// The existence check shares the write's transaction. On update, isChecked and
			// ignoreExpiration change only when the setting's ignoreExpiration is nonzero, because
			// setContentValues skips both otherwise.
			if (isExistUserInvitation(setting.getMyProfileId(), setting.getFriendProfileId())) {
				where = String.format("%s = ? AND %s = ?", "myProfileId", "friendProfileId");
				whereArgs = new String[] { setting.getMyProfileId(), setting.getFriendProfileId() };
				getHolaDB().update("userinvitation_received", values, where, whereArgs);
			} else {
				// This overrides any isChecked copied by setContentValues, so a setting with
				// isChecked 1 and ignoreExpiration 5000 is still stored as 0.
				values.put("isChecked", 0); // a newly inserted invitation starts unchecked
				getHolaDB().insert("userinvitation_received", null, values);
			}
			getHolaDB().setTransactionSuccessful();
		} catch (Exception e) {
			Print.w(TAG, "insertUserInvitation : DB Exception", e);
		} finally {
			getHolaDB().endTransaction();
		}
		return true;
	}
	
	/**
	 * An existing pair gets only isChecked updated; a missing pair is inserted with all of the
	 * setting's columns. Like insertUserInvitation, it returns true even after a rolled-back
	 * failure.
	 */
	public boolean updateUserInvitationIsChecked(UserInvitationReceivedSetting setting) {
		ContentValues values = new ContentValues();
		values.put("isChecked", setting.getIsChecked());
		String where;
		String[] whereArgs;
		getHolaDB().beginTransaction();
		try {
			if (isExistUserInvitation(setting.getMyProfileId(), setting.getFriendProfileId())) {
				where = String.format("%s = ? AND %s = ?", "myProfileId", "friendProfileId");
				whereArgs = new String[] { setting.getMyProfileId(), setting.getFriendProfileId() };
				getHolaDB().update("userinvitation_received", values, where, whereArgs);
			} else {
				setContentValues(values, setting);
				getHolaDB().insert("userinvitation_received", null, values);
			}
			getHolaDB().setTransactionSuccessful();
		} catch (Exception e) {
			Print.w(TAG, "insertUserInvitation : DB Exception", e);
		} finally {
			getHolaDB().endTransaction();
		}
		return true;
	}

	/**
	 * Returns false only for a null argument, a result both callers ignore. The five basic columns
	 * are always set; ignoreExpiration and isChecked are added only when the expiration is
	 * nonzero, so a setting with 0 yields five entries and one with 5000 yields seven.
	 */
	private boolean setContentValues(ContentValues values, UserInvitationReceivedSetting setting) {
		if (values == null || setting == null) {
			return false;
		}
		values.put("myProfileId", setting.getMyProfileId());
		values.put("friendProfileId", setting.getFriendProfileId());
		values.put("msg", setting.getMsg());
		values.put("key", setting.getKey());
		values.put("receive_time", setting.getReceiveTime());
		long igExpir = setting.getIgnoreExpiration();
		if (igExpir != 0) {
			values.put("ignoreExpiration", igExpir);
			values.put("isChecked", setting.getIsChecked());
		}
		return true;
	}

	/**
	 * A query failure is printed and reported as false, which sends the callers down the insert
	 * path.
	 */
	private boolean isExistUserInvitation(String myProfileId, String friendProfileId) {
		String where = String.format("%s = ? AND %s = ?", "myProfileId", "friendProfileId");
		String[] whereArgs = new String[] { myProfileId, friendProfileId };
		boolean isExist = false;

		Cursor cursor = null;
		try {
			cursor = getHolaDB().query("userinvitation_received", null, where, whereArgs, null, null, null);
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
	 * Returns the visible invitations in query order, or an empty list when none match or any
	 * exception is caught.
	 */
	public List<UserInvitationReceivedSetting> getUserInvitationSettingByMyPid(String myProfileId) {
		List<UserInvitationReceivedSetting> settings = new LinkedList<UserInvitationReceivedSetting>();
		String where = String.format("%s = ?", "myProfileId");
		String[] whereArgs = new String[] { myProfileId };
		Cursor cursor = null;
		try {
			cursor = getHolaDB().query("userinvitation_received", null, where, whereArgs, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					UserInvitationReceivedSetting setting = build(cursor);
					long ignoreTime = setting.getIgnoreExpiration();
					// The value is compared with System.currentTimeMillis. With the clock at 1000,
					// an expiration of 1500 hides the row, while 900 or 0 keeps it.
					if (ignoreTime != 0 && ignoreTime >= System.currentTimeMillis()) {
						
					} else {
						settings.add(setting);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "getUserInvitationSettingByMyPid : DB Exception", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return settings;
	}

	/**
	 * Reads columns by name, so column order does not matter; the caller must already have the
	 * cursor on a row.
	 */
	private UserInvitationReceivedSetting build(Cursor cursor) {

		String myProfileId = cursor.getString(cursor.getColumnIndex("myProfileId"));
		String friendProfileId = cursor.getString(cursor.getColumnIndex("friendProfileId"));
		String msg = cursor.getString(cursor.getColumnIndex("msg"));
		String key = cursor.getString(cursor.getColumnIndex("key"));
		long receiveTime = cursor.getLong(cursor.getColumnIndex("receive_time"));
		int isChecked = cursor.getInt(cursor.getColumnIndex("isChecked"));
		long ignoreExpiration = cursor.getLong(cursor.getColumnIndex("ignoreExpiration"));
        return new UserInvitationReceivedSetting(myProfileId, friendProfileId, msg, key, receiveTime, isChecked, ignoreExpiration);
	}
	
	/**
	 * Matches friendProfileId alone, so an invitation from that friend to any local profile
	 * counts; failures yield false.
	 */
	public boolean isExist(String friendProfileId) {
	    String where = String.format("%s = ?", "friendProfileId");
        String[] whereArgs = new String[] { friendProfileId };
        boolean isExist = false;

        Cursor cursor = null;
        try {
            cursor = getHolaDB().query("userinvitation_received", null, where, whereArgs, null, null, null);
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
	 * True whenever delete throws nothing, including when no row matched.
	 */
	public boolean deleteUserInvitationById(String myProfileId, String friendProfileId) {
		boolean isSuc = false;
		String where = String.format("%s = ? AND %s = ?", "myProfileId", "friendProfileId");
		String[] whereArgs = new String[]{myProfileId, friendProfileId};
		try {
			getHolaDB().delete("userinvitation_received", where, whereArgs);
			isSuc = true;
		} catch (Exception e) {
			Print.w(TAG, "deleteUserProfileById -- exception, info=" + e.getMessage());
		}
		return isSuc;
	}
	
	/**
	 * Rows given any nonzero ignoreExpiration stay excluded even after it passes. With no try
	 * here, a database exception reaches the caller.
	 */
	public int getUnReadUserInvitationCount(String myProfileId) {
		String where = String.format("%s = ? AND %s = ? AND %s = ?", "myProfileId", "isChecked", "ignoreExpiration");
		String[] whereArgs = new String[] { myProfileId, "0", "0" };
		Cursor cursor = getHolaDB().query("userinvitation_received", null, where, whereArgs, null, null, null);
		cursor.moveToFirst();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

}
