/*
 * Reads and writes pairs of device id and robot id in the device_robot_mapping table, stored in
 * its did and rid columns. A device can map to several robots, so one lookup returns a list of
 * robot ids, while the reverse lookup returns a single device id. insert checks isExist first, so
 * a pair that is already present is updated rather than added again.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.DeviceRobotMappingTable;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.List;

public class DeviceRobotMappingDao implements DeviceRobotMappingTable {

    private static final String TAG = "DeviceRobotMappingDao";


    private SQLiteDatabase getHolaDB() {
        return FreeppDb.getInstance().getSqlDateBase();
    }

    /**
     * Collects the rid of every row whose did matches, in cursor order. No match or a database
     * error gives an empty list.
     */
    public List<String> queryRobotIdsByDeviceId(String deviceId) {
        String selection = String.format("%s = ?", "did");
        String[] selectionArgs = new String[]{deviceId};
        List<String> rId = new ArrayList<String>();
        Cursor cursor = null;
        String rid;
        try {
            cursor = getHolaDB().query("device_robot_mapping", null, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    rid = cursor.getString(cursor.getColumnIndex("rid"));
                    rId.add(rid);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Print.w(TAG, "queryRobotIdsByDeviceId : DB Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rId;
    }

    /**
     * Each matching row overwrites deviceId, so when a robot id appears in several rows the did of
     * the last row visited is returned. It returns "" when nothing matches or the query fails.
     */
    public String getMappingDeviceIdByRobotId(String robotId) {
        String selection = String.format("%s = ?", "rid");
        String[] selectionArgs = new String[]{robotId};

        Cursor cursor = null;
        String deviceId = "";
        try {
            cursor = getHolaDB().query("device_robot_mapping", null, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    deviceId = cursor.getString(cursor.getColumnIndex("did"));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Print.w(TAG, "getMappingDeviceIdByRobotId : DB Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return deviceId;
    }

    /**
     * Both columns are part of the lookup, so the update branch writes the same values back, and
     * the pair ends up stored once either way. Always returns true, and unlike delete it does not
     * catch database exceptions.
     */
    public boolean insert(String deviceId, String robotId) {
        ContentValues values = new ContentValues();
        values.put("did", deviceId);
        values.put("rid", robotId);
        if (isExist(deviceId, robotId)) {
            String where = String.format("%s=? AND %s=?", "did"
                    , "rid");
            String[] whereValues = {deviceId, robotId};
            getHolaDB().update("device_robot_mapping", values, where, whereValues);
        } else {
            getHolaDB().insert("device_robot_mapping", null, values);
        }
        return true;
    }

    /**
     * Removes only the row matching both ids. Returns true even when no row matched, and false
     * only if the delete throws.
     */
    public boolean delete(String deviceId, String robotId) {
        String where = String.format("%s=? AND %s=?", "did"
                , "rid");
        String[] whereValues = {deviceId, robotId};
        boolean result = false;
        try {
            getHolaDB().delete("device_robot_mapping", where, whereValues);
            result = true;
        } catch (Exception e) {
            Print.w(TAG, "deleteDevice -- exception, info=" + e.getMessage());
        }
        return result;
    }

    /**
     * Matches on both columns together, so a device id paired with a different robot id counts as
     * absent. A query error is logged and gives false.
     */
    public boolean isExist(String deviceId, String robotId) {
        String selection = String.format("%s = ? AND %s = ?", "did"
                , "rid");
        String[] selectionArgs = new String[]{deviceId, robotId};
        Cursor cursor = null;
        boolean isExist = false;

        try {
            cursor = getHolaDB().query("device_robot_mapping", null,
                    selection, selectionArgs, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    isExist = true;
                }
            }
        } catch (Exception e) {
            Print.w(TAG, "isExist : DB Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExist;
    }
}
