/*
 * Keeps per-device settings as one JSON object per row of the device_data table, with the row's id
 * column holding the device id and its data_1 column holding the JSON. Callers use KeyEnum
 * constants, and KEY_MAP turns each into its JSON property name on write (changeMap) and back on
 * read (build). Writes are read-modify-write: the stored JSON is parsed, changed in memory and
 * written back whole, so one key can change without dropping the others. Each call fetches the
 * database again through FreeppDb, and the class holds no state of its own.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.DeviceDataTable;
import com.elvefen.faces.android.utility.Print;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDataDao implements DeviceDataTable {

    private static final String TAG = "DeviceDataDao";


    public enum KeyEnum {
        STREAM_NAME,
        STREAM_ADDRESS,
        STREAM_BOUND_ID,
        DEVICE_LOCAL_IP
    }

    /**
     * These strings are the property names stored in the JSON, so renaming one makes values
     * already saved under the old name unreadable.
     */
    private final static String KEY_STREAM_NAME = "key.stream.name";
    private final static String KEY_STREAM_ADDRESS = "key.stream.address";
    private final static String KEY_STREAM_BOUND_ID = "key.stream.bound.id";
    private static final String KEY_DEVICE_LOCAL_IP = "key.device.local.ip";

    /**
     * Built once and wrapped read-only. Every KeyEnum constant must have an entry, because
     * changeMap would otherwise write a null property name and build would never read that key.
     */
    private static final Map<KeyEnum, String> KEY_MAP;

    static {
        Map<KeyEnum, String> aMap = new HashMap<KeyEnum, String>();
        aMap.put(KeyEnum.STREAM_NAME, KEY_STREAM_NAME);
        aMap.put(KeyEnum.STREAM_ADDRESS, KEY_STREAM_ADDRESS);
        aMap.put(KeyEnum.STREAM_BOUND_ID, KEY_STREAM_BOUND_ID);
        aMap.put(KeyEnum.DEVICE_LOCAL_IP, KEY_DEVICE_LOCAL_IP);
        KEY_MAP = Collections.unmodifiableMap(aMap);
    }

    private SQLiteDatabase getHolaDB() {
        return FreeppDb.getInstance().getSqlDateBase();
    }


    /**
     * Merges the given values into the device's stored JSON, creating the row if there is none. A
     * key present both in storage and in values takes the new value, and stored keys missing from
     * values are kept. For example, stored {STREAM_NAME=a} merged with {STREAM_ADDRESS=b} is
     * written back as both keys. Returns false only for an empty id.
     */
    public boolean insertData(String id, Map<KeyEnum, String> values) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        ContentValues cv = new ContentValues();
        if (isDataExist(id)) {
            // queryData returns a fresh HashMap, so it can be changed in place before it is
            // serialized.
            Map<KeyEnum, String> update_values = queryData(id);
            for (Iterator<Map.Entry<KeyEnum, String>> it = values.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<KeyEnum, String> entry = it.next();
                update_values.put(entry.getKey(), entry.getValue());
            }

            Map<String, String> updateValueMap = changeMap(update_values);
            setContentValues(cv, id, new JSONObject(updateValueMap).toString());
            String where = String.format("%s=?", "id");
            String[] whereValues = {id};
            getHolaDB().update("device_data", cv, where, whereValues);
        } else {
            Map<String, String> insertValueMap = changeMap(values);

            setContentValues(cv, id, new JSONObject(insertValueMap).toString());
            getHolaDB().insert("device_data", null, cv);
        }
        return true;
    }

    /**
     * Wraps a single key and value in a map so it goes through the same merge path as the bulk
     * overload.
     */
    public boolean insertData(String id, KeyEnum key, String value) {
        Map<KeyEnum, String> values = new HashMap<KeyEnum, String>();
        values.put(key, value);
        return insertData(id, values);
    }

    /**
     * True when at least one device_data row has this id. A query failure is logged and reported
     * as false, so the caller then takes the insert path.
     */
    private boolean isDataExist(String id) {
        String selection = String.format("%s = ?", "id");
        String[] selectionArgs = new String[]{id};
        Cursor cursor = null;
        boolean isExist = false;
        try {
            cursor = getHolaDB().query("device_data", null,
                    selection, selectionArgs, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    isExist = true;
                }
            }
        } catch (Exception e) {
            Print.w(TAG, "isDataExist : DB Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExist;
    }

    /**
     * Returns the device's values keyed by KeyEnum, built from the first matching row only. An
     * empty id, no row, a database error or unparsable JSON all give an empty map rather than
     * null.
     */
    public Map<KeyEnum, String> queryData(String deviceId) {
        Map<KeyEnum, String> infoMap = new HashMap<KeyEnum, String>();
        if (TextUtils.isEmpty(deviceId)) {
            return infoMap;
        }

        String selection = String.format("%s = ?", "id");

        String[] selectionArgs = new String[]{deviceId};
        Cursor cursor = null;
        try {
            cursor = getHolaDB().query("device_data", null,
                    selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                infoMap = build(cursor);
            }
        } catch (Exception e) {
            Print.w(TAG, "queryData : DB Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return infoMap;
    }

    /**
     * Reads the whole row and picks out one key. It returns "" for an empty id, a missing row or
     * an error. If the row exists but lacks the key, the map lookup returns null instead.
     */
    public String getData(String deviceId, KeyEnum key) {
        String ret = "";
        if (TextUtils.isEmpty(deviceId)) {
            return ret;
        }

        String selection = String.format("%s = ?", "id");

        String[] selectionArgs = new String[]{deviceId};
        Cursor cursor = null;
        try {
            cursor = getHolaDB().query("device_data", null,
                    selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                Map<KeyEnum, String> infoMap = build(cursor);
                ret = infoMap.get(key);
            }
        } catch (Exception e) {
            Print.w(TAG, "queryData : DB Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Removes the device's whole row. Returns true even when no row matched, and false only when
     * the delete throws.
     */
    public boolean deleteData(String deviceId) {
        String where = String.format("%s=?", "id");
        String[] whereValues = {deviceId};
        boolean isSuccess = true;
        try {
            getHolaDB().delete("device_data", where, whereValues);
        } catch (Exception e) {
            Print.w(TAG, "deleteData -- exception, info=" + e.getMessage());
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Rewrites the stored JSON without the given key and leaves the other keys in place. It does
     * nothing when there is no row, and returns true in every case.
     */
    public boolean deleteData(String id, KeyEnum key) {
        ContentValues cv = new ContentValues();
        if (isDataExist(id)) {
            Map<KeyEnum, String> values = queryData(id);
            values.remove(key);
            Map<String, String> deleteValueMap = changeMap(values);
            setContentValues(cv, id, new JSONObject(deleteValueMap).toString());
            String where = String.format("%s=?", "id");
            String[] whereValues = {id};
            getHolaDB().update("device_data", cv, where, whereValues);

        }
        return true;
    }

    /**
     * Expects the cursor to be already positioned on a row. Only properties named in KEY_MAP are
     * copied, so unknown JSON properties are ignored. A JSONException is printed and whatever was
     * gathered so far is returned.
     */
    private Map<KeyEnum, String> build(Cursor cursor) {
        Map<KeyEnum, String> ret = new HashMap<KeyEnum, String>();
        String data = cursor.getString(cursor.getColumnIndex("data_1"));
        JSONObject json = null;

        try {
            json = new JSONObject(data);
            for (KeyEnum ke : KeyEnum.values()) {
                String key = KEY_MAP.get(ke);
                if (json.has(key)) {
                    ret.put(ke, json.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Fills both columns together, so an update also rewrites id with the same value. With an
     * empty id or data it leaves cv untouched and returns false.
     */
    private boolean setContentValues(ContentValues cv, String deviceId, String data) {
        if (cv == null || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(data)) {
            return false;
        }
        cv.put("id", deviceId);
        cv.put("data_1", data);
        return true;
    }

    /**
     * Maps each enum key to its stored property name. For example, STREAM_NAME becomes
     * "key.stream.name", and the values are carried over unchanged.
     */
    private Map<String, String> changeMap(Map<KeyEnum, String> oldMap) {
        Map<String, String> newMap = new HashMap<String, String>();
        for (Iterator<Map.Entry<KeyEnum, String>> it = oldMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<KeyEnum, String> entry = it.next();
            newMap.put(KEY_MAP.get(entry.getKey()), entry.getValue());
        }
        return newMap;
    }

}
