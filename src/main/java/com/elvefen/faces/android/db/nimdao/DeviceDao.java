/*
 * Stores device records in the local SQLite "device" table, keyed by the did column. Each read
 * goes through build, which turns a row into a ZmerDevice and sets its config name and toggle.
 * Each write goes through setContentValues, which fills the same seven columns. insertDevice uses
 * isDeviceExist to choose between update and insert, so each did keeps one row.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.DeviceTable;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.ZmerDevice;
import com.elvefen.faces.android.utility.Print;

import java.util.HashMap;
import java.util.Map;

public class DeviceDao implements DeviceTable {
	private static final String TAG = "DeviceDao";
	
	private SQLiteDatabase getHolaDB() {
		return FreeppDb.getInstance().getSqlDateBase();
	}
	
	public DeviceDao() { }
	
	/**
	 * Returns null when no row matches or the query throws.
	 */
	public BaseDevice queryDevice(String did) {
		BaseDevice device = null;
		Cursor cursor = null;
		
		String selection = String.format("%s = ?", "did");
		String[] selectionargs = new String[] { did };
		try {
			cursor = getHolaDB().query("device", null, selection, selectionargs
					, null, null, null);
			if (cursor.moveToFirst()) {
				device = build(cursor);
			}
		} catch (Exception e) {
			Print.w(TAG, "queryDevice : DB Exception", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return device;
	}
	
	/**
	 * Keyed by did, so a later row with the same did replaces an earlier one in the map. Errors
	 * yield whatever was read so far.
	 */
	public Map<String, BaseDevice> queryAllDevices() {
		Map<String, BaseDevice> devices = new HashMap<>();
		Cursor cursor = null;
		
		try {
			cursor = getHolaDB().query("device", null, null, null
					, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					BaseDevice db = build(cursor);
					devices.put(db.getDid(), db);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryAllDevices : DB Exception", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return devices;
	}
	
	/**
	 * Rejects a null device or an empty did before touching the database. Update and insert are
	 * outside any try block, so their exceptions reach the caller. A true result means the write
	 * was issued; the returned row id or count is not checked.
	 */
	public boolean insertDevice(BaseDevice device) {
		if (device == null || TextUtils.isEmpty(device.getDid())) {
			Print.e(TAG, "insert table error");
			return false;
		}
		
		ContentValues cv = new ContentValues();
		setContentValues(cv, device);
		
		if (isDeviceExist(device)) {
			String strClause = String.format("%s=?", "did");
			String[] strArgs = new String[] { device.getDid() };
			getHolaDB().update(
					"device", cv, strClause, strArgs);
		} else
			getHolaDB().insert("device", null, cv);
		
		return true;
	}
	
	public boolean deleteDevice(String did) {
		boolean ret = true;
		String strClause = String.format("%s=?", "did");
		String[] strArgs = new String[] { did };
		try {
			getHolaDB().delete("device", strClause, strArgs);
		} catch (Exception e) {
			ret = false;
			Print.w(TAG, "deleteDevice -- exception, info=" + e.getMessage());
		}
		return ret;
	}
	
	/**
	 * A null device or empty did reports false without querying. A query error also reports false,
	 * which leads insertDevice to insert.
	 */
	public boolean isDeviceExist(BaseDevice device) {
		boolean isExist = false;
		if (device == null || TextUtils.isEmpty(device.getDid())) {
			Print.e(TAG, "query device is null");
			return isExist;
		}
		
		Cursor cursor = null;
		String strClause = String.format("%s = ?", "did");
		String[] strArgs = new String[] { device.getDid() };
		try {
			cursor = getHolaDB().query("device", null, strClause, strArgs, null, null, null);
			if (cursor != null && cursor.getCount() > 0)
					isExist = true;
		} catch (Exception e) {
			Print.w(TAG, "queryDevice : DB Exception", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return isExist;
	}
	
	/**
	 * The value stored in column "id" is passed to ZmerDevice as its fourth constructor argument.
	 * The config name and toggle are set afterwards, on the device's config object.
	 */
	private BaseDevice build(Cursor cursor) {
		String did = cursor.getString(cursor.getColumnIndex("did"));
		String group = cursor.getString(cursor.getColumnIndex("group_name"));
		String model = cursor.getString(cursor.getColumnIndex("model"));
		String mac = cursor.getString(cursor.getColumnIndex("id"));
		String alias = cursor.getString(cursor.getColumnIndex("alias"));
		String configName = cursor.getString(cursor.getColumnIndex("config_name"));
		String toggle1 = cursor.getString(cursor.getColumnIndex("toggle_status"));
		
		BaseDevice device = new ZmerDevice(did, group, model, mac, alias);
		device.getDeviceConfig().setName(configName);
		device.getDeviceConfig().setToggle1(toggle1);
		return device;
	}
	
	/**
	 * Writes the same columns build reads, so a saved device reads back with the same values. It
	 * returns false without writing anything if either argument is null.
	 */
	private boolean setContentValues(ContentValues cv, BaseDevice device) {
		if (cv == null || device == null) {
			return false;
		}
		
		cv.put("did", device.getDid());
		cv.put("group_name", device.getGroup());
		cv.put("model", device.getModel());
		cv.put("id", device.getId());
		cv.put("alias", device.getAlias());
		cv.put("config_name", device.getDeviceConfig().getName());
		cv.put("toggle_status", device.getDeviceConfig().getToggle1());

		return true;
	}
}
