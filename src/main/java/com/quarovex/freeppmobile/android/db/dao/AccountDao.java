/*
 * Reads and deletes rows of the account table matched on the number column, using the connection
 * FreeppDb held when the DAO was built.
 */
package com.quarovex.freeppmobile.android.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.db.Account;
import com.quarovex.freeppmobile.android.db.FreeppDb;
import com.quarovex.freeppmobile.android.db.table.AccountColumns;
import com.elvefen.faces.android.utility.Print;

import java.util.Locale;

public class AccountDao implements AccountColumns {
	private static final String TAG = AccountDao.class.getSimpleName();
	/**
	 * Taken once, when the DAO is created; a null or later-closed connection is not refreshed.
	 */
	private SQLiteDatabase mDb = FreeppDb.getInstance().getSqlDateBase();

	/**
	 * AccountDao Constructor.
	 * Get SQLiteDatabase instance to initial database connection.
	 */
	public AccountDao() {
		// A null connection is only logged; the DAO is still created.
		if (mDb == null) {
			Print.e(TAG, "init SQLiteDatabase failed");
		}
	}

	/**
	 * Query A-Parties Account. Read account information from Database.
	 * 
	 * @param a_party_number E164 Number
	 * @return An Account information, or null if none was read.
	 */
	public Account queryAccount(String a_party_number) {
		if (TextUtils.isEmpty(a_party_number)) {
			Print.w(TAG, "queryAccount : parameter is null");
			return null;
		}
		Account account = null;
		Cursor cursor = null;

		// The number is bound as a selection argument, so its text never becomes part of the SQL.
		final String selection = String.format(Locale.US, "%s=?",
				"number");
		final String[] selectionArgs = new String[] { a_party_number };

		try {
			cursor = mDb.query("account", null, selection,
					selectionArgs, null, null, null);
			if (cursor != null) {
				// Only the first matching row is read, and only userPassword is filled. Every
				// other Account field stays null.
				if (cursor.moveToFirst()) {
					int userPasswordIndex = cursor
							.getColumnIndex("excol_2");
					Print.e(TAG, "測試userPasswordIndex :" + userPasswordIndex);

					account = new Account();
					account.userPassword = cursor.getString(userPasswordIndex);
					Print.e(TAG, "測試拿到account.password :" + (account.userPassword != null ? "***" : null));

				}
			}
		} catch (SQLiteException e) {
			// A missing table or other SQLite error returns null, the same as no matching row.
			Print.e(TAG, "no account table");
		} finally {
			if (cursor != null) {

				cursor.close();
			}
		}
		return account;
	}

	/**
	 * Returns the number of rows removed: 0 when none match, and -1 when SQLite throws.
	 */
	public int deleAccount(String a_party_number) {
		String where = String.format(Locale.US, "%s=?",
				"number");
		String[] args = new String[] { a_party_number };
		int account = 0;

		try {

			account = mDb.delete("account", where, args);
		} catch (SQLiteException e) {

			return -1;
		}

		return account;
	}
}
