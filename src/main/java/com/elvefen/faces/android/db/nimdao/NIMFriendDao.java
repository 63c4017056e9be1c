/*
 * Stores per-friend settings in the friendSetting table, with one row per pair of owner profile id
 * (myProfileId) and friend profile id. Writes go through insertFriendSetting, which checks for the
 * pair with isFriendSettingExist and then updates or inserts, all inside one transaction. Reads
 * turn each cursor row into a FriendSetting through build. Each method fetches the database from
 * the FreeppDb singleton when it runs, so the DAO holds no connection of its own. Most methods
 * catch database exceptions, log or print them, and return a fallback value instead of throwing;
 * updateAddTime has no handler, so its errors reach the caller.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.NIMFriendTable;
import com.elvefen.faces.android.entity.nim.FriendSetting;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class NIMFriendDao implements NIMFriendTable
{
    private static final String TAG = NIMFriendDao.class.getSimpleName();

    /**
     * Looks the database up on every call instead of caching it, so each method uses whatever
     * instance FreeppDb holds at that moment.
     */
    private SQLiteDatabase getHolaDB()
    {
        return FreeppDb.getInstance().getSqlDateBase();
    }

    public NIMFriendDao()
    {

    }

    /**
     * Upserts one setting keyed by the (myProfileId, friendProfileId) pair and always returns
     * true, so a failed write shows up only in the log, never in the result.
     */
    public boolean insertFriendSetting(FriendSetting friendSetting)
    {
        ContentValues values = new ContentValues();
        // The return value of setContentValues is ignored, and the same values serve both the
        // update branch and the insert branch.
        setContentValues(values, friendSetting);

        /**
         * If the data already exist, update it to new information.
         */
        getHolaDB().beginTransaction();
        // The existence check runs inside the transaction opened above, so the check and the write
        // commit or roll back together.
        try
        {
            /**
             * If data already exit. update data.
             */
            if (isFriendSettingExist(friendSetting.getMyProfileId(), friendSetting.getFriendProfileId()))
            {
                String where = String.format("%s = ? AND %s = ?", "myProfileId", "friendProfileId");
                String[] whereValue = { friendSetting.getMyProfileId(), friendSetting.getFriendProfileId() };
                // An update leaves addTime untouched, because values never holds it on this
                // branch; an existing row keeps its original add time.
                getHolaDB().update("friendSetting", values, where, whereValue);
            }
            else /**  If data not exist. insert data. */
            {
                long addTime = friendSetting.getAddTime();
                // An add time of 0 counts as unset: the column is left out of the insert, so the
                // row gets whatever default the table defines for addTime.
                if (addTime != 0L)
                    values.put("addTime", addTime);
                getHolaDB().insert("friendSetting", null, values);
            }
            // Reached only when both the check and the write finish without throwing; otherwise
            // endTransaction in the finally block ends the transaction without marking it
            // successful, so nothing is committed.
            getHolaDB().setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Print.w(TAG, "insertFriendSetting : DB Exception", e);
        }
        finally
        {
            getHolaDB().endTransaction();
        }
        return true;
    }

    /**
     * Sets the isBlack flag for one pair with raw SQL. Returns 1 on success, or -2 when execSQL
     * throws an SQLException. isBlack is written into the statement text as an integer, while the
     * two ids are bound as arguments. A pair with no row still returns 1, because the affected row
     * count is never read.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public long updateBlackValue(String myProfileId, String friendProfileId, int isBlack)
    {
        long ret = 1L;
        @SuppressWarnings("StringBufferReplaceableByString")
        StringBuilder sql = new StringBuilder().append("UPDATE ")
                .append("friendSetting")
                .append(" SET ").append("isBlack").append("=").append(isBlack)
                .append(" WHERE ").append("myProfileId").append("=").append("?")
                .append(" AND ").append("friendProfileId").append("=").append("?");
        String[] selectionArg = { myProfileId, friendProfileId };

        try {
            getHolaDB().execSQL(sql.toString(), selectionArg);
        } catch (SQLException e) {
            Print.w(TAG, "updateBlackValue -- db execute failed. info=" + e.getMessage());
            ret = -2;
        }
        return ret;
    }

    /**
     * Upserts each element through insertFriendSetting, each in its own transaction. Returns false
     * only for a null or empty set, and true otherwise, even when single writes failed.
     */
    public boolean insertFriendSettings(Set<FriendSetting> friendSettings)
    {
        if (friendSettings == null || friendSettings.isEmpty())
            return false;

        for(FriendSetting df : friendSettings)
            insertFriendSetting(df);

        return true;
    }

    /**
     * Update the add time of the specific fridnSetting.
     * @param myProfileId The baseProfile Id
     * @param friendProfileId The friend Profile Id
     * @param addTime The updated add time of the base profile & friend profile.
     * @return The number of modified row
     */
    public int updateAddTime(String myProfileId, String friendProfileId, long addTime)
    {
        // Matches exactly one pair. The result is the update count, which is 0 when the pair has
        // no row; a database error is not caught here and reaches the caller.
        String where = String.format(Locale.getDefault(), "%s=? AND %s=?",
                "myProfileId", "friendProfileId");
        ContentValues values = new ContentValues();
        values.put("addTime", addTime);
        String[] whereValue = { myProfileId, friendProfileId };

        return getHolaDB().update("friendSetting", values, where, whereValue);
    }

    /**
     * Reads every row regardless of owner profile. Returns an empty list when the table is empty
     * or the query fails; rows built before a failure stay in the list.
     */
    public List<FriendSetting> queryAllFriendSetting()
    {
        List<FriendSetting> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getHolaDB().query("friendSetting", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    FriendSetting setting = build(cursor);
                    list.add(setting);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Print.w(TAG, "getFriendSetting : DB Exception", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Returns the setting for one pair, or null when no row matches or the query fails. If several
     * rows match, only the first is built.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public FriendSetting getFriendSetting(String myProfileId, String friendProfileId)
    {
        String where = String.format("%s = ? AND %s = ?", "myProfileId", "friendProfileId");
        String[] whereValue = { myProfileId, friendProfileId };
        FriendSetting friendSetting = null;
        Cursor cursor = null;
        try
        {
            cursor = getHolaDB().query("friendSetting", null, where, whereValue, null, null, null);
            if (cursor.moveToFirst())
                friendSetting = build(cursor);
        }
        catch (Exception e)
        {
            Print.w(TAG, "getFriendSetting : DB Exception", e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return friendSetting;
    }

    /**
     * Lists every friend setting owned by one profile, or an empty list when there is no match or
     * an error occurs.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public List<FriendSetting> getFriendSettingsByMyPid(String myProfileId)
    {
        List<FriendSetting> list = new LinkedList<>();
        String where = String.format("%s = ?", "myProfileId");
        String[] whereValue = { myProfileId };
        Cursor cursor = null;
        try
        {
            cursor = getHolaDB().query("friendSetting", null, where, whereValue, null, null, null);
            if (cursor.moveToFirst())
            {
                do
                {
                    FriendSetting friendSetting = build(cursor);
                    list.add(friendSetting);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            Print.w(TAG, "getFriendSettingsByMyPid : DB Exception", e);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return list;
    }

    /**
     * Fills the columns shared by insert and update. addTime is not set here; insertFriendSetting
     * adds it only when inserting. Returns false without touching values when either argument is
     * null.
     */
    private boolean setContentValues(ContentValues values, FriendSetting friendSetting)
    {
        if (values == null || friendSetting == null)
            return false;

        values.put("myProfileId", friendSetting.getMyProfileId());
        values.put("friendProfileId", friendSetting.getFriendProfileId());
        values.put("alias", friendSetting.getAlias());
        values.put("moment", friendSetting.getMmtPushAvailable());
        values.put("message", friendSetting.getMmsSendAvailable());
        values.put("info", friendSetting.getInfoAvailable());
        values.put("isBlack", friendSetting.getInBlackList());
        return true;
    }

    /**
     * Maps the row the cursor currently points at, so the cursor must already sit on a row. Every
     * caller queries with a null projection, which returns all columns, so each column read here
     * is present.
     */
    private FriendSetting build(Cursor cursor)
    {
        String myProfileId = cursor.getString(cursor.getColumnIndex("myProfileId"));
        String friendProfileId = cursor.getString(cursor.getColumnIndex("friendProfileId"));
        String alias = cursor.getString(cursor.getColumnIndex("alias"));
        long addTime = cursor.getLong(cursor.getColumnIndex("addTime"));
        int momentSetting = cursor.getInt(cursor.getColumnIndex("moment"));
        int messageSetting = cursor.getInt(cursor.getColumnIndex("message"));
        int infoSetting = cursor.getInt(cursor.getColumnIndex("info"));
        int itBlack = cursor.getInt(cursor.getColumnIndex("isBlack"));

        return new FriendSetting(myProfileId,
                friendProfileId,
                alias,
                addTime,
                momentSetting,
                messageSetting,
                infoSetting,
                itBlack
        );
    }

    /**
     * True when at least one row matches the pair. An SQLiteException is printed and yields false,
     * which makes insertFriendSetting take the insert branch; other exception types propagate.
     */
    public boolean isFriendSettingExist(String myProfileId, String friendProfileId) {
        Cursor cursor = null;
        String whereString = String.format("%s = ? AND %s = ?", "myProfileId", "friendProfileId");
        String[] whereValue = new String[] { myProfileId, friendProfileId };
        boolean ret = false;
        try {
            cursor = getHolaDB().query("friendSetting", null, whereString, whereValue, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                ret = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Matches on friendProfileId alone, so a row under any owner profile counts.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public boolean isFriendExist(String friendProfileId)
    {
        Cursor cursor = null;
        String whereString = String.format("%s = ?", "friendProfileId");
        String[] whereValue = new String[] { friendProfileId };
        boolean ret = false;
        try
        {
            cursor = getHolaDB().query("friendSetting", null, whereString, whereValue, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
                ret = true;
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return ret;
    }

    /**
     * Deletes the row for one pair. Returns true unless delete throws; a pair with no row also
     * gives true, because the deleted count is not checked.
     */
    public boolean deleteFriendById(String baseProfileId, String friendProfileId)
    {
        String whereClause = String.format("%s = ? AND %s = ?", "myProfileId", "friendProfileId");
        String[] whereValue = new String[] { baseProfileId, friendProfileId };
        boolean ret = true;
        try
        {
            getHolaDB().delete("friendSetting", whereClause, whereValue);
        }
        catch (Exception e)
        {
            Print.w(TAG, "deleteProfileById -- exception, info=" + e.getMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * Unlike the two-argument overload, removes this friend's rows under every owner profile.
     */
    public boolean deleteFriendById(String friendProfileId)
    {
        String whereClause = String.format("%s = ?", "friendProfileId");
        String[] whereValue = new String[] { friendProfileId };
        boolean ret = true;
        try
        {
            getHolaDB().delete("friendSetting", whereClause, whereValue);
        }
        catch (Exception e)
        {
            Print.w(TAG, "deleteProfileById -- exception, info=" + e.getMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * Empties friendSetting but keeps the table. Returns true unless execSQL throws.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public boolean deleteAllData()
    {
        @SuppressWarnings("StringBufferReplaceableByString")
        StringBuilder deleteAllSql = new StringBuilder().append("delete from ").append("friendSetting");
        boolean ret = true;

        try
        {
            getHolaDB().execSQL(deleteAllSql.toString());
        }
        catch (Exception e)
        {
            Print.w(TAG, "deleteAllData -- exception, info=" + e.getMessage());
            ret = false;
        }
        return ret;
    }
}
