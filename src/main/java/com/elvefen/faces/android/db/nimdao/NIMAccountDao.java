/*
 * Stores and reads the signed-in user's account in a local SQLite database through the shared
 * handle from FreeppDb. One query reads the first row of the "account" table into an Account. The
 * other methods read and change the "NIM_account" table through NIMAccount objects or single
 * uid-keyed columns. Saving a NIMAccount is an upsert: it checks whether the uid exists and then
 * chooses update or insert. The read and delete methods turn a SQLiteException into a null or
 * false result. The update methods report it as -2, and updateAllProfileId lets it propagate.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.NIMAccountTable;
import com.elvefen.faces.android.entity.Account;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.utility.Print;

import java.util.Locale;

public class NIMAccountDao implements NIMAccountTable {

	private static final String	TAG	= "NIMAccountDao";

	/**
	 * Fetched once, when the object is constructed, from the FreeppDb singleton; every method of
	 * this instance uses this handle.
	 */
	private SQLiteDatabase		mDb	= FreeppDb.getInstance().getSqlDateBase();

	public NIMAccountDao() {
		// A null handle is only logged here; the object is still built.
		if (mDb == null) {
			Print.e(TAG, "init SQLiteDatabase failed");
		}
	}

	/**
	 * Returns null for a null or empty number, when no row matches, or when the query throws
	 * SQLiteException. Otherwise it fills an Account from the first matching row only.
	 */
	public Account queryAccount(String number) {
		if (TextUtils.isEmpty(number)) {
			Print.w(TAG, "queryAccount : parameter is null");
			return null;
		}

		String selection = String.format(Locale.US, "%s=?", "number");
		Cursor cursor = null;
		Account account = null;

		try {
			// The number is passed as a bound argument to the "number=?" selection, not spliced
			// into the SQL text.
			cursor = mDb.query("account", null, selection, new String[] { number }, null, null, null);
			Print.e(TAG, "測試cursor :" + cursor);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int idColumn = cursor.getColumnIndex("freeppid");
					int passwordColumn = cursor.getColumnIndex("password");
					int numberColumn = cursor.getColumnIndex("number");
					int countryCodeColumn = cursor.getColumnIndex("ccode");
					int emailColumn = cursor.getColumnIndex("email");
					int authColumn = cursor.getColumnIndex("auth");
					int userPasswordIndex = cursor.getColumnIndex("user_pwd");
					int registerCountryCodeIndex = cursor.getColumnIndex("register_ccode");

					Print.e(TAG, "測試idColumn :" + idColumn);
					Print.e(TAG, "測試passwordColumn :" + passwordColumn);
					Print.e(TAG, "測試numberColumn :" + numberColumn);
					Print.e(TAG, "測試countryCodeColumn :" + countryCodeColumn);
					Print.e(TAG, "測試emailColumn :" + emailColumn);
					Print.e(TAG, "測試authColumn :" + authColumn);
					Print.e(TAG, "測試userPasswordIndex :" + userPasswordIndex);
					Print.e(TAG, "測試registerCountryCodeIndex :" + registerCountryCodeIndex);
					account = new Account();
					Print.e(TAG, "測試拿到account :" + account);
					account.freeppId = cursor.getString(idColumn);
					Print.e(TAG, "測試拿到freeppId :" + account.freeppId);
					account.password = cursor.getString(passwordColumn);
					// only whether a password is present is logged
					Print.e(TAG, "測試拿到account.password :" + (account.password == null ? "null" : "****"));
					account.number = cursor.getString(numberColumn);
					Print.e(TAG, "測試拿到account.number :" + account.number);
					account.countryCode = cursor.getString(countryCodeColumn);
					Print.e(TAG, "測試拿到account.countryCode :" + account.countryCode);
					account.userEmail = cursor.getString(emailColumn);
					account.userEmailAuth = cursor.getString(authColumn);
					// the user password is read from its named column
					account.userPassword = cursor.getString(userPasswordIndex);
					account.registerCountryCode = cursor.getString(registerCountryCodeIndex);
				}
			}

		} catch (SQLiteException e) {
			Print.e(TAG, "no account table");
		} finally {
			// The cursor is closed on every path, including after a caught exception.
			if (cursor != null)
				cursor.close();
		}
		Print.e(TAG, "測試最后account :" + account);
		return account;
	}

	/**
	 * Has no selection, so when the table holds several rows only the first row the cursor returns
	 * is used. Returns null when the table is empty or missing.
	 */
	public NIMAccount queryAccount() {
		Cursor cursor = null;
		NIMAccount nimAccount = null;

		try {

			cursor = mDb.query("NIM_account", null, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					nimAccount = new NIMAccount();

					nimAccount.setUid(cursor.getString(cursor.getColumnIndex("uid")));

					nimAccount.setPassword(cursor.getString(cursor.getColumnIndex("password")));

					nimAccount.setProfileId(cursor.getString(cursor.getColumnIndex("profileid")));

					nimAccount.setAllProfileId(cursor.getString(cursor.getColumnIndex(("allprofileid"))));

					nimAccount.setIdentity(cursor.getString(cursor.getColumnIndex(("identity"))));

					nimAccount.setGender(cursor.getString(cursor.getColumnIndex(("gender"))));

					nimAccount.setBirthday(cursor.getString(cursor.getColumnIndex(("birthday"))));

					nimAccount.setInterest(cursor.getString(cursor.getColumnIndex(("interest"))));

					nimAccount.setEducation(cursor.getString(cursor.getColumnIndex(("education"))));

					nimAccount.setLocale(cursor.getString(cursor.getColumnIndex(("locale"))));

					nimAccount.setMarriage(cursor.getString(cursor.getColumnIndex(("marriage"))));

					nimAccount.setCompany(cursor.getString((cursor.getColumnIndex(("company")))));

				}
			}

		} catch (SQLiteException e) {
			Print.e(TAG, "no NIMAccount table");
		} finally {
			if (cursor != null)
				cursor.close();
		}

		Print.e(TAG, "FreePP  NIMAccount  ：  " + nimAccount);

		return nimAccount;
	}

	/**
	 * A null argument returns false without touching the database; anything else goes through the
	 * upsert.
	 */
	public boolean addAccount(NIMAccount nimAccount) {
		if (nimAccount == null) {
			Print.w(TAG, "queryNIMAccount : NIMAccount is null");
			return false;
		}

		return updateAddAccount(nimAccount);
	}

	/**
	 * Returns the number of rows changed, which is 0 when no row has this uid. Returns -2 when the
	 * update throws any exception.
	 */
	public int updateUserPassword(String userId, String newPassword) {
		String WHERE_CLROM = String.format(Locale.US, "%s=?", "uid");
		int rowAffected = -1;

		try {
			ContentValues values = new ContentValues();
			values.put("password", newPassword);
			rowAffected = mDb.update("NIM_account", values, WHERE_CLROM, new String[] { userId });
		} catch (Exception e) {
			Print.w(TAG, "updateUserPassword -- Update account in db is failed. info=" + e.getMessage());
			rowAffected = -2;
		}

		return rowAffected;
	}

	/**
	 * Unlike the upsert, every column is written even when its argument is null, so a null here
	 * stores NULL over the existing value. The return codes match updateUserPassword.
	 */
	public int updateUserProperties(String uid, String gender, String birthday, String interest, String education, String locale, String marriage, String company) {

		String WHERE_CLAUSE = String.format(Locale.US, "%s=?", "uid");
		int rowAffected = -1;

		try {
			ContentValues values = new ContentValues();
			values.put("gender", gender);
			values.put("birthday", birthday);
			values.put("interest", interest);
			values.put("education", education);
			values.put("locale", locale);
			values.put("marriage", marriage);
			values.put("company", company);
			rowAffected = mDb.update("NIM_account", values, WHERE_CLAUSE, new String[] { uid });

		} catch (Exception e) {
			Print.w(TAG, "updateUserProperties -- Update account in db is failed. info=" + e.getMessage());
			rowAffected = -2;
		}

		return rowAffected;
	}

	/**
	 * 判斷是否存在
	 */
	private boolean isExistAccount(String Uid) {
		boolean isExist = false;
		// Builds the same "uid=?" clause as the other methods, here without an explicit Locale.
		String WHERE_CLAUSE = String.format("%s=?", "uid");
		Cursor cursor = null;
		try {

			cursor = mDb.query("NIM_account", null, WHERE_CLAUSE, new String[] { Uid }, null, null, null);
			// Only the row count matters; any match, even several rows with the same uid, counts
			// as existing.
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
	 * Returns true when no SQLiteException was thrown; the row counts from update and insert are
	 * not checked.
	 */
	private boolean updateAddAccount(NIMAccount nimAccount) {
		ContentValues values = new ContentValues();

		Print.e(TAG, "获取数据成功，准备保存数据6" + nimAccount);
		try {
			// Fields that are null or empty are left out of the values. For example, saving uid
			// "u1" with an empty gender over an existing row keeps the stored gender and changes
			// only the non-empty columns.
			if (!TextUtils.isEmpty(nimAccount.getUid())) {
				values.put("uid", nimAccount.getUid());
			}

			if (!TextUtils.isEmpty(nimAccount.getPassword())) {
				values.put("password", nimAccount.getPassword());
			}

			if (!TextUtils.isEmpty(nimAccount.getProfileId())) {
				values.put("profileid", nimAccount.getProfileId());
			}

			if (!TextUtils.isEmpty(nimAccount.getAllProfileId())) {
				values.put("allprofileid", nimAccount.getAllProfileId());
			}

			if (!TextUtils.isEmpty(nimAccount.getIdentity())) {
				values.put("identity", nimAccount.getIdentity());
			}

			if (!TextUtils.isEmpty(nimAccount.getGender())) {
				values.put("gender", nimAccount.getGender());
			}

			if (!TextUtils.isEmpty(nimAccount.getBirthday())) {
				values.put("birthday", nimAccount.getBirthday());
			}

			if (!TextUtils.isEmpty(nimAccount.getInterest())) {
				values.put("interest", nimAccount.getInterest());
			}

			if (!TextUtils.isEmpty(nimAccount.getEducation())) {
				values.put("education", nimAccount.getEducation());
			}

			if (!TextUtils.isEmpty(nimAccount.getLocale())) {
				values.put("locale", nimAccount.getLocale());
			}

			if (!TextUtils.isEmpty(nimAccount.getMarriage())) {
				values.put("marriage", nimAccount.getMarriage());
			}

			if (!TextUtils.isEmpty(nimAccount.getCompany())) {
				values.put("company", nimAccount.getCompany());
			}

			// The existence check runs after the values are built, so an existing uid gets a
			// partial update and a new one gets an insert of just the non-empty fields.
			if (isExistAccount(nimAccount.getUid())) {
				mDb.update("NIM_account", values, String.format(Locale.US, "%s=?", new Object[] { "uid" }), new String[] { nimAccount.getUid() });
				Print.e(TAG, "获取数据成功，准备保存数据4");
			} else {
				mDb.insert("NIM_account", null, values);
				Print.e(TAG, "获取数据成功，准备保存数据5");
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Has no try block, so a SQLiteException reaches the caller. Otherwise it returns the number
	 * of rows whose allprofileid was replaced.
	 */
	public int updateAllProfileId(String uid, String allProfileId) {
		String whereClause = String.format(Locale.US, "%s=?", "uid");
		ContentValues values = new ContentValues();
		values.put("allprofileid", allProfileId);
		return mDb.update("NIM_account", values, whereClause, new String[] { uid });
	}

	/**
	 * Returns true whenever delete does not throw, including when no row had this uid.
	 */
	public boolean deleteAccountByUid(String uid) {

		String whereClause = String.format(Locale.US, "%s=?", "uid");

		String[] whereArgs = { uid };

		try {
			mDb.delete("NIM_account", whereClause, whereArgs);
			return true;
		} catch (SQLiteException e) {
			Print.w(TAG, "deleteAccountByUid -- exception, info=" + e.getMessage());
		}

		return false;
	}

	/**
	 * Runs a raw "delete from NIM_account", which removes every row but keeps the table. Any
	 * exception is logged and yields false.
	 */
	public boolean deleteAllData() {
		boolean deleted = false;
		StringBuilder stringBuilder = new StringBuilder("delete from ").append("NIM_account");
		try {
			mDb.execSQL(stringBuilder.toString());
			deleted = true;
		} catch (Exception e) {
			Print.w(TAG, "deleteAccountTable -- exception, info=" + e.getMessage());
		}
		return deleted;
	}
}
