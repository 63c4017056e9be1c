/*
 * Reads and writes rows of the freepp_familiar table through one SQLiteDatabase handle, which is
 * taken from the FreeppDb singleton when the object is built. Familiar objects go in one at a time
 * through insertOrUpdateFamiliar, or as a batch of REPLACE statements in one transaction through
 * addFamiliars. They come back out through the query methods, each of which turns cursor rows into
 * Familiar objects with bulidFamiliar. Bulk status and mark changes build a single UPDATE with an
 * IN list, while updateFamiliar and delFamiliar act on one freeppid. Failures are logged and
 * reported through the return value instead of being thrown.
 */
package com.elvefen.faces.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.table.FreeppFamiliarColumns;
import com.elvefen.faces.android.entity.Familiar;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FamiliarDao implements FreeppFamiliarColumns
{
	/**
	 * Returned by updateFamiliar when the given freeppid is empty.
	 */
	public static final long QUERY_DATABASE_EXCEPTION = -2;
	
	public static final long ILLEGAL_ARGUMENT = -1;
	
	public final static String TAG = FamiliarDao.class.getSimpleName();
	
	/**
	 * Fetched once in the constructor and used by every method; a null value is only logged, not
	 * replaced.
	 */
	private SQLiteDatabase m_sqlLiteDb;

	public FamiliarDao()
	{
		m_sqlLiteDb = FreeppDb.getInstance().getSqlDateBase();
		if (m_sqlLiteDb == null) {
			Print.w(TAG, " FamiliarDao : mSqlLiteDb is null");
		}
	}

	/**
	 * Updates the row with this freeppid if one exists and inserts one otherwise. Returns false
	 * for an empty freeppid, or when a database step throws; in that case the transaction ends
	 * without being marked successful and is rolled back.
	 */
	public boolean insertOrUpdateFamiliar(Familiar familiar)
	{
		Print.d(TAG, "insertOrUpdateFamiliar");
		if(TextUtils.isEmpty(familiar.getFreeppId()))
		{
			Print.w(TAG, "insertOrUpdateFamiliar : Illegal argument freeppId is null");
			return false;
		}
		m_sqlLiteDb.beginTransaction();
		boolean result = false;
		try
		{
			String selection = "freeppid=?";
			String id = familiar.getFreeppId();
			String[] selectionArgs = new String[]
					{ id };
			Cursor cursor = m_sqlLiteDb.query("freepp_familiar", null, selection, selectionArgs, null, null,
					null);
			// Only whether a matching row exists is needed, so the cursor is closed straight away.
			boolean isExist = cursor.moveToFirst();
			cursor.close();
			ContentValues values = new ContentValues();
			values.put("freeppid", familiar.getFreeppId());
			values.put("number", familiar.getNumber());
			values.put("mark", familiar.isMark()?1:0);
			values.put("entery", familiar.getSourceEntery());
			// time, source and status are put only when set: time and status above zero, source
			// non-zero. When a column is left out, an update keeps its stored value, so a Familiar
			// with status 0 changes number, mark and entery but leaves the row's status as it was.
			if (familiar.getTime() > 0L)
			{
				values.put("time", familiar.getTime());
			}
			if (familiar.getSource() != 0)
			{
				values.put("source", familiar.getSource());
			}
			if (familiar.getStatus() > 0)
			{
				values.put("status", familiar.getStatus());
			}
			if (isExist)
			{
				m_sqlLiteDb.update("freepp_familiar", values, selection, new String[]
						{ id });
			}
			else
			{
				m_sqlLiteDb.insert("freepp_familiar", null, values);
			}
			m_sqlLiteDb.setTransactionSuccessful();
			result = true;
		}
		catch (Exception e)
		{
			Print.e(TAG, "insertOrUpdateFamiliar occur error:", e);
		}
		finally
		{
			m_sqlLiteDb.endTransaction();
		}
		return result;
	}

	/**
	 * Writes every Familiar in the set with one compiled REPLACE statement inside a single
	 * transaction; REPLACE removes any row that collides on a unique constraint before inserting.
	 * Unlike insertOrUpdateFamiliar, all seven columns are always bound, so zero values are
	 * written too. Returns false for a null or empty set, or when any row fails, which rolls back
	 * the whole batch.
	 */
	public boolean addFamiliars(Set<Familiar> list)
	{
		Print.d(TAG, "addFamiliars");
		if (list == null || list.isEmpty())
		{
			return false;
		}
		boolean result = false;
		String sql = "replace into " + "freepp_familiar" + "(" + "freeppid" + ","
				+ "number" + "," + "time" + ","
				+ "source" + "," + "entery" + ","
				+ "mark" + "," + "status" + " )values(?,?,?,?,?,?,?)";
		SQLiteStatement statment = null;
		m_sqlLiteDb.beginTransaction();
		try
		{
			statment = m_sqlLiteDb.compileStatement(sql);
			for (Familiar familiar : list)
			{
				// The statement is reused for every element, so the index restarts at 1 and all
				// seven placeholders are rebound before each execute. bindString throws on a null
				// value, which aborts the batch.
				int indexFreeppId = 1;
				statment.bindString(indexFreeppId++, familiar.getFreeppId());
				statment.bindString(indexFreeppId++, familiar.getNumber());
				statment.bindLong(indexFreeppId++, familiar.getTime());
				statment.bindLong(indexFreeppId++, familiar.getSource());
				statment.bindLong(indexFreeppId++, familiar.getSourceEntery());
				statment.bindLong(indexFreeppId++, familiar.isMark() ? 1 : 0);
				statment.bindLong(indexFreeppId++, familiar.getStatus());
				statment.execute();
			}
			m_sqlLiteDb.setTransactionSuccessful();
			result = true;
		}
		catch (Exception e)
		{
			Print.e(TAG, "addFamiliars error", e);
		}
		finally
		{
			if (statment != null)
			{
				statment.close();
			}
			m_sqlLiteDb.endTransaction();
		}
		return result;
	}
	
	/**
	 * Sets status to the given value for every row whose freeppid is in the set.
	 */
	public boolean updateFamiliarsByStatus(Set<String> sets, long status)
	{
		Print.d(TAG, "updateFamiliarsByStatus");
		if (sets == null || sets.isEmpty())
		{
			return false;
		}
		boolean result = false;
		// The ids go into the SQL text as quoted literals, not as bound arguments. For the set {a,
		// b'c} with status 2 the result is UPDATE freepp_familiar SET status=2 WHERE freeppid
		// IN('a','b''c');
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE ").append("freepp_familiar").append(" SET ").append("status")
		.append("=").append(status).append(" WHERE ").append("freeppid").append(" IN(");
		
		// A null id makes StringBuffer append the text null, so it becomes the literal 'null'.
		for (String id : sets)
		{
			// quotes inside the id are doubled so they stay within the SQL string literal
			sb.append("'").append(id == null ? null : id.replace("'", "''")).append("',");
		}
		// Drops the comma left after the last id; the set was checked to be non-empty, so at least
		// one id was appended.
		sb.deleteCharAt(sb.length() - 1);
		sb.append(");");
		String sql = sb.toString();
		Print.d(TAG, "updateFamiliarsByStatus -- sql=" + sql);
		// No transaction is used, and true means only that the statement ran, even if no freeppid
		// matched.
		try
		{
			m_sqlLiteDb.execSQL(sql);
			result = true;
		}
		catch (Exception e)
		{
			Print.w(TAG, "updateFamiliarsByStatus --  db execute failed. info=" + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Works like updateFamiliarsByStatus but sets mark to 1 for true and 0 for false on every
	 * listed freeppid, building the same quoted IN list.
	 */
	public boolean updateFamiliarsByMark(Set<String> lists, boolean status)
	{
		Print.d(TAG, "updateFamiliarsByMark");
		if (lists == null || lists.isEmpty())
		{
			return false;
		}
		boolean result = false;
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE ").append("freepp_familiar").append(" SET ").append("mark")
		.append("=").append(status ? 1 : 0).append(" WHERE ").append("freeppid").append(" IN(");
		
		for (String id : lists)
		{
			// quotes inside the id are doubled so they stay within the SQL string literal
			sb.append("'").append(id == null ? null : id.replace("'", "''")).append("',");
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(");");
		String sql = sb.toString();
		Print.d(TAG, "updateFamiliarsByMark -- sql=" + sql);
		try
		{
			m_sqlLiteDb.execSQL(sql);
			result = true;
		}
		catch (Exception e)
		{
			Print.w(TAG, "updateFamiliarsByMark --  db execute failed. info=" + e.getMessage());
		}
		return result;
	}

	/**
	 * Sets status on the row with this freeppid. Returns the number of rows changed (0 when none
	 * matches), -1 if the update throws, or QUERY_DATABASE_EXCEPTION (-2) for an empty id.
	 */
	public long updateFamiliar(String freepId, long status)
	{
		Print.d(TAG, "updateFamiliar");
		if(TextUtils.isEmpty(freepId))
		{
			Print.w(TAG, "updateFamiliar : Illegal argument freeppId is null");
			return QUERY_DATABASE_EXCEPTION;
		}
		int id = -1;
		String selection = String.format("%s = ? ", "freeppid");
		String[] selectionArgs = new String[]
				{ freepId };
		try
		{
			ContentValues values = new ContentValues();
			values.put("status", status);
			id = m_sqlLiteDb.update("freepp_familiar", values, selection, selectionArgs);
		}
		catch (Exception e)
		{
			Print.e(TAG, "updateFamiliar occur error:", e);
		}
		return id;
	}

	/**
	 * Returns the first row whose freeppid matches, or null when the id is empty, nothing matches
	 * or the query throws.
	 */
	public Familiar queryFamiliar(String freepId)
	{
		Print.d(TAG, "queryFamiliar");
		if (TextUtils.isEmpty(freepId))
		{
			Print.e(TAG,  "freeppId is empty");
			return null;
		}
		Familiar familiar = null;
		Cursor cursor = null;
		String selection = String.format("%s = ? ", "freeppid");
		String[] selectionArgs = new String[]
				{ freepId };
		try
		{
			cursor = m_sqlLiteDb.query("freepp_familiar", null, selection, selectionArgs, null, null, null);
			if (cursor.moveToFirst())
			{
				familiar = bulidFamiliar(cursor);
			}
		}
		catch (Exception e)
		{
			Print.e(TAG, "query error", e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return familiar;
	}
	/**
	 * Loads every row into a map keyed by freeppid; when two rows share a freeppid, the later one
	 * in cursor order replaces the earlier. On a query error the rows read so far are returned.
	 */
	public HashMap<String, Familiar> queryFamiliarsForAddList()
	{
		Print.d(TAG, "queryFamiliarsForAddList");
		HashMap<String, Familiar> map = new HashMap<String, Familiar>();
		Familiar familiar = null;
		Cursor cursor = null;
		try
		{
			cursor = m_sqlLiteDb.query("freepp_familiar", null, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					familiar = bulidFamiliar(cursor);
					if (familiar != null)
					{
						map.put(familiar.getFreeppId(), familiar);
					}
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			Print.e(TAG, "query error", e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return map;
	}
	
	/**
	 * Returns every row whose status is 2, or an empty list when none match or the query throws.
	 */
	public List<Familiar> queryFamiliars()
	{
		Print.d(TAG, "queryFamiliars");
		List<Familiar> list = new ArrayList<Familiar>();
		Familiar familiar = null;
		Cursor cursor = null;
		String selection = String.format("%s = ? ", "status");
		String[] selectionArgs = new String[]
				{ String.valueOf(2) };
		try
		{
			cursor = m_sqlLiteDb.query("freepp_familiar", null, selection, selectionArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					familiar = bulidFamiliar(cursor);
					if (familiar != null)
					{
						list.add(familiar);
					}
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			Print.e(TAG, "query error", e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Narrows queryFamiliars to rows whose mark is also 1, which is how the writers store true.
	 */
	public List<Familiar> queryUnReadFamiliars()
	{
		Print.d(TAG, "queryUnReadFamiliars");
		List<Familiar> list = new ArrayList<Familiar>();
		Cursor cursor = null;
		Familiar familiar = null;
		String selection = String.format("%s = ? and %s = ?", "status","mark");
		String[] selectionArgs = new String[]
		{ String.valueOf(2), String.valueOf(1)} ;
		try
		{
			cursor = m_sqlLiteDb.query("freepp_familiar", null, selection, selectionArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					familiar = bulidFamiliar(cursor);
					if (familiar != null)
					{
						list.add(familiar);
					}
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			Print.e(TAG, "query error", e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return list;
	}
	/**
	 * Like queryUnReadFamiliars, but also leaves out rows whose source is 2. Under SQL comparison
	 * rules a row with a NULL source fails the != test and is left out as well.
	 */
	public List<Familiar> queryUnReadFamiliarsNotCommunication()
	{
		Print.d(TAG, "queryUnReadFamiliarsNotCommunication");
		List<Familiar> list = new ArrayList<Familiar>();
		Cursor cursor = null;
		Familiar familiar = null;
		String selection = String.format("%s != ? and %s = ? and %s = ?", "source","status","mark");
		String[] selectionArgs = new String[]
		{ String.valueOf(2),String.valueOf(2), String.valueOf(1)} ;
		try
		{
			cursor = m_sqlLiteDb.query("freepp_familiar", null, selection, selectionArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					familiar = bulidFamiliar(cursor);
					if (familiar != null)
					{
						list.add(familiar);
					}
				}
				while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			Print.e(TAG, "query error", e);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * Copies the cursor's current row into a new Familiar, looking each column up by name so the
	 * table's column order does not matter. mark becomes true for any non-zero value.
	 */
	private Familiar bulidFamiliar(Cursor cursor)
	{
		Print.d(TAG, "bulidFamiliar");
		if (cursor == null)
		{
			return null;
		}
		Familiar familiar = new Familiar();
		int columnNumber = cursor.getColumnIndex("number");
		int columnFreeppId = cursor.getColumnIndex("freeppid");
		int columnTime = cursor.getColumnIndex("time");
		int columnSource = cursor.getColumnIndex("source");
		int columnEntery = cursor.getColumnIndex("entery");		
		int columnMark = cursor.getColumnIndex("mark");
		int columnStatus = cursor.getColumnIndex("status");

		familiar.setFreeppId(cursor.getString(columnFreeppId));
		familiar.setNumber(cursor.getString(columnNumber));
		familiar.setTime(cursor.getLong(columnTime));
		familiar.setSource(cursor.getInt(columnSource));
		familiar.setSourceEntery(cursor.getInt(columnEntery));
		familiar.setMark(cursor.getLong(columnMark) == 0 ? false : true);
		familiar.setStatus(cursor.getInt(columnStatus));

		return familiar;
	}

	/**
	 * Returns true only when at least one row was deleted; returns false for an empty id, when
	 * nothing matches or on an error.
	 */
	public boolean delFamiliar(String freepId)
	{
		Print.d(TAG, "delFamiliar");
		if (TextUtils.isEmpty(freepId))
		{
			Print.e(TAG,  "freeppId is empty");
			return false;
		}
		boolean result = false;
		String selection = String.format("%s = ? ", "freeppid");
		String[] selectionArgs = new String[]
				{ freepId };
		try
		{
			int value = m_sqlLiteDb.delete("freepp_familiar", selection, selectionArgs);
			if(value > 0)
			{
				result = true;
			}
		}
		catch (Exception e)
		{
			Print.e(TAG, "query error", e);
		}
		return result;
	}
}
