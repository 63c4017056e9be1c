/*
 * Stores and reads rows of the local account table, one per phone number, which serves as the key
 * for every query, update and delete here. Each instance takes the shared SQLiteDatabase from
 * FreeppDb once, in its constructor, and uses it for all later calls. Reads copy a row's columns
 * into an Account. addAccount writes all eight fields, updating the row for that number if a query
 * finds one and inserting otherwise. The single-field update methods change one column of the
 * matching row and return the affected row count.
 */
package com.elvefen.faces.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.table.AccountColumns;
import com.elvefen.faces.android.entity.Account;
import com.elvefen.faces.android.utility.Print;

import java.util.Locale;

public class AccountDao implements AccountColumns {

    private static final String TAG = "AccountDao";
    /**
     * Holds whatever FreeppDb returned, including null; the constructor only logs the null case.
     */
    private SQLiteDatabase mDb;

    public AccountDao() {
        mDb = FreeppDb.getInstance().getSqlDateBase();
        if (null == mDb) {
            Print.e(TAG, "init SQLiteDatabase failed");
        }
    }

    /**
     * Builds the account from the first matching row. Returns null when the number is null or
     * empty, when no row matches, or when the query throws SQLiteException, which is logged as a
     * missing table.
     */
    public Account queryAccount(String number) {
        if (TextUtils.isEmpty(number)) {
            Print.w(TAG, "queryAccount : parameter is null");
            return null;
        }
        Account account = null;
        Cursor cursor = null;
        try {
            // A null projection selects all columns, and the number is bound as an argument
            // instead of being written into the SQL text.
            cursor = mDb.query("account", null, String.format(Locale.US, "%s=?", "number"), new String[] { number }, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                // Columns are found by name, so this read does not depend on column order.
                int indexFreeppID = cursor.getColumnIndex("freeppid");
                int indexPassword = cursor.getColumnIndex("password");
                int indexUserNum = cursor.getColumnIndex("number");
                int indexCountryCode = cursor.getColumnIndex("ccode");
                int indexUserEmail = cursor.getColumnIndex("email");
                int indexUserEmailAuth = cursor.getColumnIndex("auth");
                int indexUserPassword = cursor.getColumnIndex("user_pwd");
                int indexRegisterCountryCode = cursor.getColumnIndex("register_ccode");

                account = new Account();
                account.freeppId = cursor.getString(indexFreeppID);
                account.password = cursor.getString(indexPassword);
                account.number = cursor.getString(indexUserNum);
                account.countryCode = cursor.getString(indexCountryCode);
                account.userEmail = cursor.getString(indexUserEmail);
                account.userEmailAuth = cursor.getString(indexUserEmailAuth);
                account.userPassword = cursor.getString(indexUserPassword);
                account.registerCountryCode = cursor.getString(indexRegisterCountryCode);
            }
        } catch (SQLiteException ex) {
            Print.e(TAG, "no account table");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return account;
    }

    /**
     * Inserts the account, or overwrites the row that has the same number. Returns false only for
     * a null account or a thrown SQLiteException; otherwise it returns true without checking the
     * update count or the inserted row id.
     */
    public boolean addAccount(Account account) {
        if (null == account) {
            Print.w(TAG, "queryAccount : account is null");
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("freeppid", account.freeppId);
        values.put("password", account.password);
        values.put("number", account.number);
        values.put("ccode", account.countryCode);
        values.put("email", account.userEmail);
        values.put("auth", account.userEmailAuth);
        values.put("user_pwd", account.userPassword);
        values.put("register_ccode", account.registerCountryCode);
        boolean status = false;
        try {
            // The existence check and the write are two separate statements; when the number
            // matches, every listed column of that row is overwritten.
            if (isExistAccount(account.number)) {
                String whereCase = String.format(Locale.US, "%s=?", "number");
                mDb.update("account", values, whereCase, new String[] { account.number });
                status = true;
            } else {
                mDb.insert("account", null, values);
                status = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * True when at least one row has this number. A query failure is printed and reported as
     * false, which makes addAccount attempt an insert.
     */
    private boolean isExistAccount(String num) {
        boolean isExist = false;
        String whereClause = String.format("%s=?", "number");
        String[] whereArgs = new String[] { num };
        Cursor cursor = null;
        try {
            cursor = mDb.query("account", null, whereClause, whereArgs, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    isExist = true;
                }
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
     * Sets user_pwd on rows whose number equals account and returns how many rows changed, 0 when
     * none match; SQLiteException is not caught here.
     */
    public int updateUserPassword(String account, String password) {
        String whereCase = String.format(Locale.US, "%s=?", "number");
        ContentValues values = new ContentValues();
        values.put("user_pwd", password);
        return mDb.update("account", values, whereCase, new String[] { account });
    }

    public int updateUserEmail(String account, String email) {
        String whereCase = String.format(Locale.US, "%s=?", "number");
        ContentValues values = new ContentValues();
        values.put("email", email);
        return mDb.update("account", values, whereCase, new String[] { account });
    }

    /**
     * Returns the number of deleted rows, or -1 on SQLiteException, so callers can tell a failure
     * from no match (0).
     */
    public int deleAccount(String num) {
        try {
            String whereClause = String.format(Locale.US, "%s=?", "number");
            String[] whereArgs = new String[] { num };
            return mDb.delete("account", whereClause, whereArgs);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Replaces only ccode; register_ccode keeps its stored value.
     */
    public int updateLocalCoutryCode(String account, String ccode) {
        String whereCase = String.format(Locale.US, "%s=?", "number");
        String[] whereArgs = new String[] { account };
        ContentValues values = new ContentValues();
        values.put("ccode", ccode);
        return mDb.update("account", values, whereCase, whereArgs);
    }
}
