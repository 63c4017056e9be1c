/*
 * Keeps a table that maps a model string to an agid, and looks up an agid either by model directly
 * or by robot id through a join with the robot table. insert updates or inserts a row keyed on
 * model and uses isExist to choose the branch; it has no transaction and no error handling. The
 * lookups return an empty string when nothing matches or when the query throws a caught exception,
 * and they close their cursors in finally blocks.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.ModelAgentMappingTable;
import com.elvefen.faces.android.utility.Print;

public class ModelAgentMappingDao implements ModelAgentMappingTable {

	private static final String TAG = "ModelAgentMappingDao";

	private SQLiteDatabase getHolaDB() {
		return FreeppDb.getInstance().getSqlDateBase();
	}

	/**
	 * Updates the row when isExist finds the model and inserts one otherwise. Exceptions from the
	 * write are not caught here and reach the caller, and the method returns true whenever it
	 * returns normally.
	 */
	public boolean insert(String model, String agid) {
		ContentValues values = new ContentValues();
		values.put("model", model);
		values.put("agid", agid);

		if (isExist(model)) {
			String whereClause = null;
			String[] whereArgs = null;

			whereClause = String.format("%s=?", "model");
			whereArgs = new String[]{model};
			getHolaDB().update("model_agent_mapping", values, whereClause, whereArgs);

		} else {
			getHolaDB().insert("model_agent_mapping", null, values);
		}

		return true;
	}

	/**
	 * Any number of matching rows makes this true. An exception is logged and reported as false,
	 * which makes insert take the insert branch.
	 */
	public boolean isExist(String model) {
		boolean result = false;
		String whereClause = String.format("%s = ?", "model");
		String[] whereArgs = { model };
		Cursor cursor = null;
		try {
			cursor = getHolaDB().query("model_agent_mapping", null, whereClause, whereArgs,
					null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				result = true;
			}
		} catch (Exception cursorE) {
			Print.w(TAG, "isExist : DB Exception", cursorE);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Walks every matching row and keeps the agid of the last one, so when a model has duplicate
	 * rows the final row wins. Returns "" when there are no rows.
	 */
	public String getMappingAgidByModel(String model) {
		String whereClause = String.format("%s = ?", "model");
		String[] whereArgs = { model };
		Cursor cursor = null;
		String agid = "";
		try {
			cursor = getHolaDB().query("model_agent_mapping", null, whereClause, whereArgs,
					null, null, null);
			if (cursor.moveToFirst()) {
				do {
					agid = cursor.getString(cursor.getColumnIndex("agid"));
				} while (cursor.moveToNext());
			}
		} catch (Exception cursorE) {
			Print.w(TAG, "getMappingAgidByModel : DB Exception", cursorE);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return agid;
	}

	/**
	 * Builds SELECT agid FROM robot LEFT JOIN model_agent_mapping ON type = model WHERE rid=?,
	 * which links a robot's type column to the mapping's model column.
	 */
	public String getMappingAgidByRid(String rid) {
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT ");
		sqlBuilder.append("agid");
		sqlBuilder.append(" FROM ");
		sqlBuilder.append("robot");
		sqlBuilder.append(" LEFT JOIN ");
		sqlBuilder.append("model_agent_mapping");
		sqlBuilder.append(" ON ");
		sqlBuilder.append("type");
		sqlBuilder.append(" = ");
		sqlBuilder.append("model");
		sqlBuilder.append(" WHERE ");
		sqlBuilder.append("rid");
		sqlBuilder.append("=?");

		// rid is bound as a parameter instead of being spliced into the SQL text.
		String selectionArgs[] = { rid };

		Cursor cursor = null;
		String mappingAgid = "";

		try {
			cursor = getHolaDB().rawQuery(sqlBuilder.toString(), selectionArgs);
			// Only the first row is read. Because this is a LEFT JOIN, a robot whose type has no
			// mapping still returns a row with no agid value. The method returns "" only when no
			// robot has this rid or when the query throws SQLException.
			if (cursor != null && cursor.moveToFirst()) {
				mappingAgid = cursor.getString(cursor.getColumnIndex("agid"));
			}
		} catch (SQLException e) {
			String errorStr = "getMappingAgidByRid -- db execute failed. info=" + e.getMessage();
			Print.w(TAG, errorStr);
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return mappingAgid;
	}
}
