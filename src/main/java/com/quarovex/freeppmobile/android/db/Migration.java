/*
 * Base for the per-area upgrade steps. Each subclass implements the four version hooks. The static
 * helpers let both subclasses and `FreeppDbProvider` query `sqlite_master` for tables and columns,
 * add the two indexes, and quote text for hand-built SQL.
 */
package com.quarovex.freeppmobile.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.utility.Print;

import java.util.Locale;

abstract class Migration {
	private static final String TAG = Migration.class.getSimpleName();
	/**
	 * Static, so one context is shared by every `Migration` instance and subclass, whichever
	 * instance set it.
	 */
	public static Context mContext;
	
	public abstract void migrationV9ToV10(SQLiteDatabase db);
	
	public abstract void migrationV10ToV11(SQLiteDatabase db);
	
	public abstract void migrationV11ToV12(SQLiteDatabase db);

    public abstract void migrationV12ToV13(SQLiteDatabase db);

	/**
	 * Check table is exists
	 */
	protected static boolean validateTable(SQLiteDatabase db, String tbName) {
		// Counts rows of type table in `sqlite_master` whose name equals the trimmed argument. A
		// null or empty name, or any query error, returns false, and the error is only logged.
		boolean retValidate = false;
		if (TextUtils.isEmpty(tbName)){
			return false;
		}
		Cursor cursor = null;
		try {
			String sql = String
					.format(Locale.US,
							"select count(1) as c from sqlite_master where type ='table' and name ='%s'",
							tbName.trim());
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					retValidate = true;
				}
			}
		} catch (Exception e) {
			Print.e(TAG, "check table exists." + e.getMessage());
			e.printStackTrace();
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return retValidate;
	}
	
	protected static boolean checkColumnExists(SQLiteDatabase db,
			String tableName, String columnName) {
		// Looks up the `sqlite_master` row with this name whose stored CREATE text contains the
		// column name, using LIKE `%name%`. It is a substring match on that text, not a parse of
		// the column list. Errors are logged and give false.
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = db
					.rawQuery(
							"select * from sqlite_master where name = ? and sql like ?",
							new String[] { tableName, "%" + columnName + "%" });
			if (cursor != null && cursor.moveToFirst()) {
				result = true;
			}
		} catch (Exception e) {
			Print.e(TAG, "check table column exists." + e.getMessage());
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}
	
	protected static void createIndex(SQLiteDatabase db) {
		// `IF NOT EXISTS` lets this run again on a database that already has the indexes.
		final String indexConv = "CREATE INDEX IF NOT EXISTS conv_index ON %s(%s, %s)";
		final String indexMsg = "CREATE INDEX IF NOT EXISTS msg_index ON %s(%s, %s, %s)";
	    String sql = String.format(indexConv, "mms_conv", "reg_number", "last_msg_id");
        db.execSQL(sql);
        sql = String.format(indexMsg, "mms_conv_messages", "conv_id", "status", "create_time");
        db.execSQL(sql);
	}

	/** Doubles single quotes so a value can be placed inside a SQL string literal. */
	protected static String escapeSql(String value) {
		// A null value passes through as null, so callers that need the SQL NULL keyword must
		// check for it first, as `sqlText` does.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * This is an instance method, but it overwrites the static field shared by all migrations.
	 */
	public void setContext(Context context) {
		mContext = context;
	}
}
