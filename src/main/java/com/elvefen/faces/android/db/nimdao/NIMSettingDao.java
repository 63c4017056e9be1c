/*
 * Reads and writes key/value rows in the SQLite table "settings", turning each row into a Setting
 * and back through build and setContentValues. Every call fetches the database from the shared
 * FreeppDb instance, so the class keeps no state of its own. Writes go through insertSetting,
 * which first asks isSettingExist and then updates or inserts, while updateSetting makes a similar
 * check through getSetting. Query failures are logged and turn into null, an empty list or false
 * instead of exceptions.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.NIMSettingTable;
import com.elvefen.faces.android.entity.nim.Setting;
import com.elvefen.faces.android.utility.Print;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class NIMSettingDao implements NIMSettingTable
{
	private static final String TAG = NIMSettingDao.class.getSimpleName();
	
	/**
	 * Looked up on each call instead of cached, so every method works against whatever database
	 * FreeppDb holds at that moment.
	 */
	private SQLiteDatabase getHolaDB()
	{
		return FreeppDb.getInstance().getSqlDateBase();
	}
	
	/**
	 * Copies the key and value into cv under the column names that build reads back; returns false
	 * and leaves cv untouched when either argument is null.
	 */
	private boolean setContentValues(ContentValues cv, Setting setting)
	{
		if (cv == null || setting == null)
			return false;
		
		cv.put("key", setting.getKey());
		cv.put("value", setting.getValue());
		return true;
	}
	
	private Setting build(Cursor cursor)
	{
		String key = cursor.getString(cursor.getColumnIndex("key"));
		String value = cursor.getString(cursor.getColumnIndex("value"));
		
		Setting s = new Setting(key, value);
		return s;
	}
	
	public Setting getSetting(String key)
	{
		// Parameter binding keeps the key out of the SQL text; for key "theme" this runs WHERE key
		// = ? with args {"theme"}, and only the first matching row is turned into a Setting.
		String where = String.format("%s = ?", "key");
		String[] args = new String[]{key};

		Cursor cursor = null;
		Setting s = null;
		try
		{
			cursor = getHolaDB().query("settings", null, where, args, null, null, null);
			if(cursor.moveToFirst())
			{
				s = build(cursor);
			}
		}
		catch (Exception e)
		{
			Print.w(TAG, "query Profile ID : DB Exception", e);
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		// Null when no row matched or the query threw.
		return s;
	}
	
	public List<Setting> getAllSettings()
	{
		List<Setting> list = new LinkedList<Setting>();
		
		Cursor cursor = null;
		try
		{			
			cursor = getHolaDB().query("settings", null, null, null, null, null, null);
			// With no rows moveToFirst fails and the empty list is returned.
			if(cursor.moveToFirst())
			{
				// The loop stops on the last row without reading it, so the lines after it add
				// that row: for three rows, rows one and two are added inside the loop and row
				// three below.
				while(!cursor.isLast())
				{
					Setting item = build(cursor);
					list.add(item);
					cursor.moveToNext();
				}				
				Setting item = build(cursor);
				list.add(item);
			}

		}
		catch (Exception e)
		{
			Print.w(TAG, "query Profile ID : DB Exception", e);
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		return list;
	}
	
	public boolean isSettingExist(String key)
	{
		// Null, empty or whitespace-only keys return false without touching the database.
		if (key == null || key.trim().length() < 1)
		{
			Print.w(TAG, "query Setting is null");
			return false;
		}

		// Only one column is fetched because the answer depends on the row count alone.
		String[] columns =
			{
				"value"
			};
		String selection = String.format("%s = ?", "key");
		String[] selectionArgs = new String[]
		{
			key
		};
		Cursor cursor = null;
		try
		{
			cursor = getHolaDB().query("settings", columns, selection, selectionArgs, null, null, null);
			if (cursor == null || cursor.getCount() <= 0)
			{
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			Print.w(TAG, "query Profile ID : DB Exception", e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return false;
	}
	
	public boolean insertSetting(Setting s)
	{
		if(s == null)
		{
			Print.e(TAG, "insert table error");
			return false;
		}
		
		ContentValues cv  = new ContentValues();	
		setContentValues(cv, s);	
	
		// Upsert by key: an existing key is updated in place, otherwise a new row is inserted; the
		// check and the write are separate statements.
		boolean update = isSettingExist(s.getKey());
	
		if(update)
		{
			String where = String.format("%s=?", "key");
			String[] whereArgs = new String[]{s.getKey()};
			getHolaDB().update("settings", cv, where, whereArgs);
		}
		else
		{
			getHolaDB().insert("settings", null, cv);
		}
		
		// True once the statement is issued; the row id or count from the database is not passed
		// back.
		return true;
	}
	
	public boolean insertSettings(Set<Setting> settings)
	{
		if(settings == null || settings.isEmpty())
			return false;
		
		// Each element is upserted on its own; a null element makes insertSetting return false and
		// the loop goes on.
		for(Setting s : settings)
		{
			insertSetting(s);
		}
		
		return true;
	}
	
	public int updateSetting(String key, Setting setting)
	{
		
		// Empty fields are left out of cv, so they keep their stored value on update; for key "a"
		// and a Setting with key "b" and value "", row "a" is renamed to "b" and keeps its old
		// value.
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(setting.getKey()))
			cv.put("key", setting.getKey());
		if (!TextUtils.isEmpty(setting.getValue()))
			cv.put("value", setting.getValue());

		try
		{
			// Returns the number of updated rows when key exists, 0 after inserting a new row, and
			// -2 if the database throws.
			Setting s = getSetting(key);
			if(s != null)
			{
				String where = String.format("%s=?", "key");
				String[] whereArgs = new String[]{key};
				return getHolaDB().update("settings", cv, where, whereArgs);
			}
			else
			{
				getHolaDB().insert("settings", null, cv);
			}
		}
		catch (Exception ex)
		{
			Print.w(TAG, "updateAccount -- Update account in db is failed. info=" + ex.getMessage());
			return  -2;
		}

		return 0;
	}
	
	public boolean deleteSettingByKey(String key)
	{
		String where = String.format("%s=?", "key");
		String[] args = new String[]{key};
		// True also when no row matched; false only when delete throws.
		boolean bRes = true;
		try 
		{
			getHolaDB().delete("settings", where, args);
		}
		catch (Exception ex)
		{
			Print.w(TAG, "deleteProfileByPid -- exception, info=" + ex.getMessage());
			bRes = false;
		}

		return bRes;
	}
	
	public boolean deleteAllData()
	{
		// Removes every row but keeps the table itself.
		String sql = "delete from " + "settings";
		boolean bRes = true;
		try 
		{
			getHolaDB().execSQL(sql);
		}
		catch (Exception e)
		{
			Print.w (TAG, "deleteAllData -- exception, info=" + e.getMessage());
			bRes = false;
		}
		
		return bRes;
	}
}
