/*
 * Lists table names from sqlite_master and dumps a chosen table, row by row, into one string. Both
 * methods catch a failing query, log it and return whatever they gathered, so callers get text
 * rather than an exception from a bad table name.
 */
package com.elvefen.faces.android.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the names and the whole contents of the database's tables as text, for the test screen
 * that shows what the app has stored.
 */
public class TestGetTableContentsDao
{
	private static final String TAG = "TestGetTableContentsDao";

	/**
	 * Fetched on each call rather than held, so the code always uses whatever database the
	 * singleton returns at that moment.
	 */
	private SQLiteDatabase getDb()
	{
		return FreeppDb.getInstance().getSqlDateBase();
	}

	/**
	 * Names of all tables in the database, in name order; an empty array when the query fails.
	 */
	public String[] getAllTables()
	{
		List<String> tables = new ArrayList<String>();
		Cursor cursor = null;
		try
		{
			// sqlite_master also lists SQLite's and Android's own tables, so those appear in the
			// result too.
			cursor = getDb().rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name",
					new String[] { "table" });
			while (cursor.moveToNext())
			{
				tables.add(cursor.getString(0));
			}
		}
		catch (Exception e)
		{
			Print.w(TAG, "getAllTables -- query failed. info=" + e.getMessage());
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		// If the loop fails partway through, the names read so far are still returned.
		return tables.toArray(new String[tables.size()]);
	}

	/**
	 * The table's name, its column names and then one line per row with the values in column
	 * order, separated by " | ".
	 */
	public String getTableInfo(String table)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("TABLE ").append(table).append("\r\n");
		Cursor cursor = null;
		try
		{
			// A table name cannot be a bound parameter; it is quoted as an identifier.
			cursor = getDb().rawQuery("SELECT * FROM \"" + table.replace("\"", "\"\"") + "\"", null);
			String[] columns = cursor.getColumnNames();
			sb.append(join(columns)).append("\r\n");
			// Reused for every row; each row overwrites every slot before it is joined.
			String[] values = new String[columns.length];
			while (cursor.moveToNext())
			{
				for (int i = 0; i < columns.length; i++)
				{
					// A blob is shown as a placeholder, and a null value becomes the text "null"
					// when joined.
					values[i] = cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : cursor.getString(i);
				}
				sb.append(join(values)).append("\r\n");
			}
		}
		catch (Exception e)
		{
			// The header and any rows already appended are still returned after this.
			Print.w(TAG, "getTableInfo -- query failed. info=" + e.getMessage());
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return sb.toString();
	}

	/**
	 * For example, {"a", "b", "c"} gives "a | b | c", and an empty array gives "".
	 */
	private static String join(String[] items)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++)
		{
			if (i > 0)
			{
				sb.append(" | ");
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}
}
