/*
 * Stores robot records in the SQLite table "robot", keyed by the rid column, and rebuilds them as
 * robot objects. build and setContentValues map the same eight columns in both directions, and
 * insertRobot uses isRobotExist to choose between update and insert. Queries close their cursor in
 * a finally block and report failures through the log, giving null, false or an empty map instead
 * of throwing. The constructor keeps a database reference in mDb, while the methods shown fetch
 * the database anew through getHolaDB.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.RobotTable;
import com.elvefen.faces.android.entity.nim.BaseRobot;
import com.elvefen.faces.android.entity.nim.ZmerRobot;
import com.elvefen.faces.android.utility.Print;

import java.util.HashMap;
import java.util.Map;

public class RobotDao implements RobotTable
{
    private static final String TAG = RobotDao.class.getSimpleName();
    
    /**
     * Filled once by the constructor; may be null if FreeppDb had no database at that point.
     */
    private SQLiteDatabase mDb;
    
    public RobotDao()
    {
        mDb = getHolaDB();
        // A missing database is only logged; the object is still built.
        if (mDb == null)
        {
            Print.e(TAG, "init SQLiteDatabase failed");
        }
    }
    
    private SQLiteDatabase getHolaDB()
    {
        return FreeppDb.getInstance().getSqlDateBase();
    }
    
    public BaseRobot queryRobot(String rid)
    {
        // Only the first row with this rid is built; the result is null when none matches or the
        // query throws.
        String where = String.format("%s = ?", "rid");
        String[] args = new String[]{rid};
        
        Cursor cursor = null;
        BaseRobot robot = null;
        try
        {
            cursor = getHolaDB().query("robot", null, where, args, null, null, null);
            if(cursor.moveToFirst())
            {
                robot = build(cursor);
            }
        }
        catch (Exception e)
        {
            Print.w(TAG, "queryRobot : DB Exception", e);
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        
        return robot;
    }
    
    public boolean insertRobot(BaseRobot robot)
    {
        if(robot == null)
        {
            Print.e(TAG, "insert table error");
            return false;
        }
        
        ContentValues cv  = new ContentValues();    
        setContentValues(cv, robot);    
        
        // Upsert by rid: the row is updated when it exists, otherwise inserted; a robot with an
        // empty rid makes isRobotExist return false, so it goes to insert.
        boolean update = isRobotExist(robot);
    
        if(update)
        {
            String where = String.format("%s=?", "rid");
            String[] whereArgs = new String[]{robot.getRid()};
            getHolaDB().update("robot", cv, where, whereArgs);
        }
        else
        {
            getHolaDB().insert("robot", null, cv);
        }
        
        // True whenever a non-null robot was written; the result from update or insert is not
        // examined.
        return true;
    }
    
    public boolean deleteRobot(String rid)
    {
        String where = String.format("%s=?", "rid");
        String[] args = new String[]{rid};
        // Stays true when no row matched; only an exception from delete makes it false.
        boolean bRes = true;
        try 
        {
            getHolaDB().delete("robot", where, args);
        }
        catch (Exception ex)
        {
            Print.w(TAG, "deleteRobot -- exception, info=" + ex.getMessage());
            bRes = false;
        }
        return bRes;
    }
    
    public boolean isRobotExist(BaseRobot robot)
    {
        // Null robots and empty rids are turned away here before delegating to the String
        // overload.
        if (robot == null || TextUtils.isEmpty(robot.getRid()))
        {
            Print.w(TAG, "query robot is null");
            return false;
        }
        return isRobotExist(robot.getRid());
    }
    
    public boolean isRobotExist(String rid)
    {
        if (TextUtils.isEmpty(rid))
        {
            Print.w(TAG, "query rid is null");
            return false;
        }
        
        // Just the rid column is read, since only the row count decides the answer.
        String[] columns =
        {
            "rid"
        };
        String selection = String.format("%s = ?", "rid");
        String[] selectionArgs = new String[]
        {
            rid
        };
        
        Cursor cursor = null;
        try
        {
            cursor = getHolaDB().query("robot", columns, selection, selectionArgs, null, null, null);
            if (cursor == null || cursor.getCount() <= 0)
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            Print.w(TAG, "query Robot ID : DB Exception", e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }
    
    public Map<String, BaseRobot> queryAllRobots()
    {
        Cursor cursor = null;
        // Keyed by rid: if two rows share a rid, the later row replaces the earlier one; an empty
        // table gives an empty map.
        Map<String, BaseRobot> list = new HashMap<String, BaseRobot>();
        try
        {
            cursor = getHolaDB().query("robot", null, null, null, null, null, null);
            if(cursor.moveToFirst())
            {
                // A do-while so the first row, already positioned by moveToFirst, is read before
                // moving on; moveToNext returns false after the last row and ends the loop.
                do
                {
                    BaseRobot robot = build(cursor);
                    list.put(robot.getRid(), robot);
                }
                while(cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            Print.w(TAG, "queryAllRobots : DB Exception", e);
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        
        return list;
    }
    
    private BaseRobot build(Cursor cursor)
    {
        String rid = cursor.getString(cursor.getColumnIndex("rid"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        String nick = cursor.getString(cursor.getColumnIndex("nick"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String avartar = cursor.getString(cursor.getColumnIndex("avatar_url"));
        String avartarVer = cursor.getString(cursor.getColumnIndex("avatar_version"));
        String cover = cursor.getString(cursor.getColumnIndex("cover_url"));
        String pid = cursor.getString(cursor.getColumnIndex("pid"));
        
        // Every row becomes a ZmerRobot whatever its type column holds; the type is kept only as a
        // field through setType.
        BaseRobot robot = new ZmerRobot(rid);
        robot.setType(type);
        robot.setNick(nick);
        robot.setName(name);
        robot.setAvatar(avartar);
        robot.setAvatarVer(avartarVer);
        robot.setCover(cover);
        robot.setPid(pid);
        
        return robot;
    }
    
    private boolean setContentValues(ContentValues cv, BaseRobot robot)
    {
        if (cv == null || robot == null)
            return false;
        
        // These column names must match those read in build, or a round trip loses fields; getters
        // returning null are written as SQL NULL.
        cv.put("rid", robot.getRid());
        cv.put("type", robot.getType());
        cv.put("nick", robot.getNick());
        cv.put("name", robot.getName());
        cv.put("avatar_url", robot.getAvatar());
        cv.put("avatar_version", robot.getAvatarVer());
        cv.put("cover_url", robot.getCover());
        cv.put("pid", robot.getPid());
        
        return true;
    }
    
}
