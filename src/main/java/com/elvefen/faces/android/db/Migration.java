/*
 * Provides shared groundwork for schema migrations. Concrete subclasses implement the abstract
 * step methods, one per version pair, while static helpers inspect the schema through
 * sqlite_master, add indexes, and move robot and component rows between the database and entity
 * objects. Robots are read into a map keyed by rid and written back as upserts on the robot table.
 * Component rows for one robot are grouped by comps_type into collection objects, and each row
 * becomes one component chosen by its comp_control text. The query helpers log and swallow
 * exceptions, returning false or the map held so far.
 */
package com.elvefen.faces.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.entity.component.BaseComponent;
import com.elvefen.faces.android.entity.component.BaseComponents;
import com.elvefen.faces.android.entity.component.ButtonComponent;
import com.elvefen.faces.android.entity.component.CameraComponents;
import com.elvefen.faces.android.entity.component.SwitchComponent;
import com.elvefen.faces.android.entity.nim.BaseRobot;
import com.elvefen.faces.android.entity.nim.ZmerRobot;
import com.elvefen.faces.android.utility.Print;

import java.util.HashMap;
import java.util.Map;

abstract class Migration {

    private static final String TAG = Migration.class.getSimpleName();
    /**
     * Static, but assigned through the instance method setContext, so one call changes it for
     * every subclass instance.
     */
    public static Context mContext;

    public abstract void migrationV9ToV10(SQLiteDatabase db);

    public abstract void migrationV10ToV11(SQLiteDatabase db);

    public abstract void migrationV11ToV12(SQLiteDatabase db);

    public abstract void migrationV12ToV13(SQLiteDatabase db);

    public abstract void migrationV15ToV16(SQLiteDatabase db);

    public abstract void migrationV18ToV19(SQLiteDatabase db);

    public abstract void migrationV19ToV20(SQLiteDatabase db);

    /**
     * Counts sqlite_master entries of type table whose name equals the trimmed argument. An empty
     * or null name, or a query error, gives false.
     */
    protected static boolean validateTable(SQLiteDatabase db, String tableName) {
        boolean tableExisted = false;

        if (TextUtils.isEmpty(tableName)) {
            return false;
        }

        // count(1) always yields exactly one row, so moveToFirst succeeds and the count alone
        // decides the answer.
        String query = "select count(1) as c from sqlite_master where type ='table' and name = ?";
        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[]{tableName.trim()});
            if (c != null && c.moveToFirst()) {
                tableExisted = c.getInt(0) > 0;
            }
        } catch (Exception e) {
            Print.e(TAG, "check table exists." + e.getMessage());
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return tableExisted;
    }

    /**
     * Tests whether the column name appears as a substring anywhere in the stored CREATE text of
     * the object with that name, using LIKE with % on both sides. Any error gives false.
     */
    protected static boolean checkColumnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?",
                    new String[]{tableName, "%" + columnName + "%"});
            if (cursor == null) {
                return false;
            }
            // moveToFirst is true only when at least one sqlite_master row matched both
            // conditions.
            result = cursor.moveToFirst();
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

    /**
     * IF NOT EXISTS lets this run on every migration without failing when the indexes already
     * exist. reg_number and conv_id lead their indexes, so lookups on those columns alone can use
     * them.
     */
    protected static void createIndex(SQLiteDatabase db) {
        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS conv_index ON %s(%s, %s)",
                "mms_conv", "reg_number",
                "last_msg_id"));

        db.execSQL(String.format("CREATE INDEX IF NOT EXISTS msg_index ON %s(%s, %s, %s)",
                "mms_conv_messages", "conv_id",
                "status", "create_time"));
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Reads every row of the robot table. A later row with the same rid replaces an earlier one in
     * the map, and an exception midway returns the robots built before it.
     */
    public static Map<String, BaseRobot> queryAllRobots(SQLiteDatabase db) {
        Cursor c = null;
        Map<String, BaseRobot> robotList = new HashMap<>();
        try {
            c = db.query("robot", null, null, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    BaseRobot robot = build(c);
                    robotList.put(robot.getRid(), robot);
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            Print.w(TAG, "queryAllRobots : DB Exception", ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return robotList;
    }

    /**
     * Every row becomes a ZmerRobot, whatever its type column holds, and the type is only kept
     * through setType. All eight columns named here must exist in the robot table.
     */
    private static BaseRobot build(Cursor cursor) {
        String rid = cursor.getString(cursor.getColumnIndex("rid"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        String nick = cursor.getString(cursor.getColumnIndex("nick"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
        String avatarVer = cursor.getString(cursor.getColumnIndex("avatar_version"));
        String coverUrl =  cursor.getString(cursor.getColumnIndex("cover_url"));
        String pid =  cursor.getString(cursor.getColumnIndex("pid"));

        BaseRobot robot = new ZmerRobot(rid);
        robot.setType(type);
        robot.setNick(nick);
        robot.setName(name);
        robot.setAvatar(avatarUrl);
        robot.setAvatarVer(avatarVer);
        robot.setCover(coverUrl);
        robot.setPid(pid);
        return robot;
    }

    /**
     * Upsert keyed by rid: it updates the row when isRobotExist finds one and otherwise inserts.
     * Returns true for any non-null robot; the update count and insert row id are not examined.
     */
    public static boolean insertRobot(SQLiteDatabase db, BaseRobot robot) {
        if (robot == null) {
            Print.e(TAG, "insert table error");
            return false;
        }

        ContentValues values = new ContentValues();
        setContentValues(values, robot);
        // An empty rid makes isRobotExist return false, so such a robot always takes the insert
        // path.
        if (isRobotExist(db, robot.getRid())) {
            String selection = String.format("%s=?", "rid");
            String[] selectionArgs = {robot.getRid()};
            db.update("robot", values, selection, selectionArgs);
        }else {
            db.insert("robot", null, values);
        }
        return true;
    }

    /**
     * Writes the same eight column names that build reads, so a robot written here and read back
     * keeps all its fields.
     */
    private static boolean setContentValues(ContentValues values, BaseRobot robot) {
        if (values == null || robot == null) {
            return false;
        }

        values.put("rid", robot.getRid());
        values.put("type", robot.getType());
        values.put("nick", robot.getNick());
        values.put("name", robot.getName());
        values.put("avatar_url", robot.getAvatar());
        values.put("avatar_version", robot.getAvatarVer());
        values.put("cover_url", robot.getCover());
        values.put("pid", robot.getPid());

        return true;
    }

    private static boolean isRobotExist(SQLiteDatabase db, String rid) {
        boolean ret = false;

        if (TextUtils.isEmpty(rid)) {
            Print.w(TAG, "query rid is null");
            return false;
        }

        String[] columns = {"rid"};
        String selection = String.format("%s = ?", "rid");
        String[] selectionArgs = {rid};

        Cursor c = null;
        try {
            c = db.query("robot", columns, selection, selectionArgs, null, null, null);

            // Only the rid column is fetched, because the row count alone decides existence.
            if (c != null && c.getCount() > 0) {
                ret = true;
            }
        } catch (Exception ex) {
            Print.w(TAG, "query Robot ID : DB Exception", ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Returns an empty map when the robot has no component rows or the query throws. The grouped
     * map replaces it only after buildComponentsMap finishes.
     */
    public static Map<String, BaseComponents> queryAllComponents(SQLiteDatabase db, String robotId) {
        Cursor c = null;
        Map<String, BaseComponents> componentsMap = new HashMap<>();
        String selection = String.format("%s = ?",
                "robot_id");
        String[] selectionArgs = {robotId};
        try {
            c = db.query("component", null, selection,
                    selectionArgs, null, null, null);
            // buildComponentsMap expects the cursor to be on its first row already, which
            // moveToFirst provides here.
            if (c.moveToFirst()) {
                componentsMap = buildComponentsMap(c);
            }
        } catch (Exception ex) {
            Print.w(TAG, "queryAllComponents : DB Exception", ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return componentsMap;
    }

    private static Map<String, BaseComponents> buildComponentsMap(Cursor cursor) {
        Map<String, BaseComponents> map = new HashMap<>();
        // Read once from the first row. The query filtered on robot_id, so every row carries the
        // same value.
        String robotId =  cursor.getString(cursor.getColumnIndex("robot_id"));
        do {
            int compsId = cursor.getInt(cursor.getColumnIndex("comps_id"));
            String compsType =  cursor.getString(cursor.getColumnIndex("comps_type"));
            int majorVer = cursor.getInt(cursor.getColumnIndex("comps_ver_major"));
            int minorVer= cursor.getInt(cursor.getColumnIndex("comps_ver_minor"));
            String compName = cursor.getString(cursor.getColumnIndex("comp_name"));
            String compType = cursor.getString(cursor.getColumnIndex("comp_type"));
            String compValue = cursor.getString(cursor.getColumnIndex("comp_value"));
            String compControl = cursor.getString(cursor.getColumnIndex("comp_control"));
            String compDefinition = cursor.getString(cursor.getColumnIndex("comp_definition"));

            // The first row of each comps_type fixes that group's id and version numbers; later
            // rows of the same type only add a component. For example, two rows of type Camera
            // produce one Camera entry holding two components.
            if (map.containsKey(compsType)) {
                map.get(compsType).addComponent(getComponent(compName, compType,
                        compValue, compControl, compDefinition));
            } else {
                BaseComponents comps = getComponents(robotId, majorVer, minorVer, compsId, compsType);
                comps.addComponent(getComponent(compName, compType,
                        compValue, compControl, compDefinition));
                map.put(compsType, comps);
            }
        } while (cursor.moveToNext());
        return map;
    }

    private static BaseComponents getComponents(String robotId, int majorVer, int minorVer,
                                                int compsId, String compsType) {
        BaseComponents components;
        // default shares the Camera branch, so any comps_type, known or not, builds a
        // CameraComponents.
        switch (compsType) {
            default:
            case "Camera":
                components = new CameraComponents(robotId, majorVer,
                        minorVer, compsId, compsType);
                break;
        }

        return components;
    }

    private static BaseComponent getComponent(String compName, String compType,
                                              String compValue, String compControl, String compDefinition) {
        BaseComponent component;
        // Only the text Switch yields a SwitchComponent. Button and every other value fall through
        // to ButtonComponent.
        switch (compControl) {
            default:
            case "Button":
                component = new ButtonComponent(compName, compType,
                        compValue, compControl);
                break;
            case "Switch":
                component = new SwitchComponent(compName, compType,
                        compValue, compControl);
                break;
        }
        return component;
    }
}
