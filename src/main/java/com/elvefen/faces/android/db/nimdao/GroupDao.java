/*
 * Stores and reads Group rows in the nim_group table, where a row is identified by the pair of
 * group_id and my_profile_id, so one group can have a separate row for each local profile.
 * insertGroup works as an upsert: setContentValues fills the columns, then isGroupExist decides
 * between update and insert inside one transaction. The readers query by profile, by both keys, or
 * by group id alone, and turn each cursor row into a Group through build. The deletes remove a
 * single row, or prune a profile's groups whose ids are missing from a given list. No state is
 * held: every method fetches the database again through getHolaDB.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.GroupTable;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.utility.Print;

import java.util.LinkedList;
import java.util.List;

public class GroupDao implements GroupTable {

    private static final String TAG = "GroupDao";

    /**
     * Fetched on every call rather than cached, so each method works on whatever database
     * FreeppDb.getInstance() currently returns.
     */
    private SQLiteDatabase getHolaDB() {
        return FreeppDb.getInstance().getSqlDateBase();
    }

    /**
     * Returns false only when an exception escapes the existence check or the write; the column
     * values are built before the transaction begins.
     */
    public boolean insertGroup(Group group) {
        ContentValues cvInsert = new ContentValues();

        // The result is ignored; with a null group the values stay empty, and group.getGroupId()
        // below throws inside the try, so the call returns false and finally still ends the
        // transaction.
        setContentValues(cvInsert, group);

        getHolaDB().beginTransaction();

        try {
            // Running the check inside the same transaction keeps the lookup and the write
            // together; a matching row gets every column overwritten, the two key columns with the
            // same values.
            if (isGroupExist(group.getGroupId(), group.getMyPid())) {
                String whereFormat = String.format("%s = ? AND %s = ?", "group_id", "my_profile_id");
                String[] whereArgs = new String[] { group.getGroupId(), group.getMyPid() };
                getHolaDB().update("nim_group", cvInsert, whereFormat, whereArgs);
            } else {
                getHolaDB().insert("nim_group", null, cvInsert);
            }
            // Without this mark, endTransaction rolls the write back; the return in the catch
            // still passes through finally, so the transaction is closed on both paths.
            getHolaDB().setTransactionSuccessful();

        } catch (Exception e) {
            Print.w(TAG, "insertGroup : DB Exception", e);
            return false;
        } finally {
            getHolaDB().endTransaction();
        }

        return true;
    }

    /**
     * Returns false and leaves cv untouched when either argument is null.
     */
    private boolean setContentValues(ContentValues cv, Group group) {
        if (cv == null || group == null) {
            return false;
        }

        cv.put("group_id", group.getGroupId());
        cv.put("my_profile_id", group.getMyPid());
        cv.put("admin_profile_id", group.getAdminPid());
        cv.put("group_name", group.getGroupName());
        cv.put("groupType", group.getGroupType());
        cv.put("groupTags", group.getGroupTags());
        cv.put("gtid", group.getGtid());

        // The flag is stored as the text "true" or "false", and build compares the stored text
        // against "true" to read it back.
        if (group.isPublic()) {
            cv.put("public", Boolean.TRUE.toString());
        } else {
            cv.put("public", Boolean.FALSE.toString());
        }

        cv.put("member_number", group.getMemberNumber());

        return true;
    }

    /**
     * A query error is caught and reported as false, so a failed lookup looks like a missing row
     * and makes insertGroup choose insert.
     */
    public boolean isGroupExist(String groupid, String myPid) {

        String selection = String.format("%s = ? AND %s = ?", "group_id", "my_profile_id");
        String[] selectionArgs = new String[] { groupid, myPid };

        boolean returnValue = false;
        Cursor c = null;

        try {
            c = getHolaDB().query("nim_group", null, selection, selectionArgs, null, null, null);

            if (c != null) {
                if (c.getCount() > 0) {
                    returnValue = true;
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return returnValue;
    }

    /**
     * Returns an empty list when nothing matches or the query fails; otherwise the groups come in
     * the order the cursor yields them.
     */
    public List<Group> getGroupsByMyPid(String myPid) {
        List<Group> groups = new LinkedList<Group>();

        String selection = String.format("%s = ?", "my_profile_id");
        String[] selectionArgs = { myPid };
        Cursor c = null;

        try {
            c = getHolaDB().query("nim_group", null, selection, selectionArgs, null, null, null);

            // moveToFirst is false on an empty cursor, so the do-while body runs only when there
            // is at least one row.
            if (c.moveToFirst()) {
                do {
                    Group group = build(c);
                    groups.add(group);
                } while (c.moveToNext());
            }

        } catch (Exception e) {
            Print.w(TAG, "getGroupsByMyPid : DB Exception", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return groups;
    }

    /**
     * Returns null when no row matches or the query fails; if several rows match, only the first
     * is used.
     */
    public Group getGroup(String myPid, String groupId) {
        Group group = null;

        String selection = String.format("%s = ? AND %s = ?", "my_profile_id", "group_id");
        String[] selectionArgs = new String[] { myPid, groupId };
        Cursor c = null;

        try {

            c = getHolaDB().query("nim_group", null, selection, selectionArgs, null, null, null);

            if (c.moveToFirst()) {
                group = build(c);
            }

        } catch (Exception e) {
            Print.w(TAG, "getGroup : DB Exception", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return group;
    }

    /**
     * Filters on group_id alone, so when several profiles hold the same group this returns the
     * first row the query yields, whichever profile that row belongs to.
     */
    public Group getGroup(String groupId) {
        Group group = null;

        String selection = String.format("%s = ?", "group_id");
        String[] selectionArgs = new String[] { groupId };
        Cursor c = null;

        try {
            c = getHolaDB().query("nim_group", null, selection, selectionArgs, null, null, null);

            if (c.moveToFirst()) {
                group = build(c);
            }

        } catch (Exception e) {
            Print.w(TAG, "getGroup : DB Exception", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return group;
    }

    /**
     * Reads columns by name; only groupType and groupTags are checked for -1 from getColumnIndex,
     * so a table without those two columns still yields a Group with null for them.
     */
    private Group build(Cursor c) {
        String gid = c.getString(c.getColumnIndex("group_id"));
        String myPid = c.getString(c.getColumnIndex("my_profile_id"));
        String adminPid = c.getString(c.getColumnIndex("admin_profile_id"));
        String groupName = c.getString(c.getColumnIndex("group_name"));
        String groupType = null;
        String groupTags = null;

        int index = c.getColumnIndex("groupType");
        if (index != -1) {
            groupType = c.getString(index);
        }

        index = c.getColumnIndex("groupTags");
        if (index != -1) {
            groupTags = c.getString(index);
        }

        String gtid = c.getString(c.getColumnIndex("gtid"));
        // Any stored text other than "true", such as "false" or "1", gives false.
        boolean isPublic = c.getString(c.getColumnIndex("public")).equals(Boolean.TRUE.toString());
        int number = c.getInt(c.getColumnIndex("member_number"));

        Group group = new Group(gid, myPid, adminPid, groupName, groupType, groupTags, isPublic, number, gtid);

        return group;
    }

    /**
     * True means the delete ran without throwing, even if no row matched.
     */
    public boolean deleteGroup(String groupid, String myPid) {

        String whereFormat = String.format("%s = ? AND %s = ?", "group_id", "my_profile_id");
        String[] whereArgs = new String[] { groupid, myPid };
        boolean returnValue = false;
        try {
            getHolaDB().delete("nim_group", whereFormat, whereArgs);
            returnValue = true;
        } catch (Exception ex) {
            Print.w(TAG, "deleteGroup -- exception, info=" + ex.getMessage());
        }
        return returnValue;
    }

    /**
     * A null or empty list returns false without deleting anything, so this never clears all of a
     * profile's groups. The ids are written into the SQL as quoted literals, and only myPid is
     * passed as a bound argument.
     */
    public boolean deleteNotExistGroup(String myPid, List<String> groupIdList) {

        if (groupIdList == null || groupIdList.size() == 0) {
            return false;
        }

        String[] whereArgs = new String[] { myPid };

        // Example: ids ["a", "b'c"] build "group_id NOT IN ('a','b''c')", and the profile
        // condition is appended afterwards.
        String whereFormat = String.format("%s NOT IN (", "group_id");
        for (int i = 0; i < groupIdList.size(); i++) {

            // quotes inside an id are doubled so the id stays a single SQL literal
            whereFormat = whereFormat + "'" + String.valueOf(groupIdList.get(i)).replace("'", "''") + "'";

            // The last id closes the parenthesis; every earlier id is followed by a comma.
            if (i == groupIdList.size() - 1) {
                whereFormat = whereFormat + ")";
            } else {
                whereFormat = whereFormat + ",";
            }
        }

        // This is the only placeholder in the clause, matching whereArgs, which holds just myPid.
        whereFormat = whereFormat + String.format(" AND %s = ?", "my_profile_id");

        boolean returnValue = false;
        try {
            getHolaDB().delete("nim_group", whereFormat, whereArgs);
            returnValue = true;
        } catch (Exception ex) {
            Print.w(TAG, "deleteNotExistGroup -- exception, info=" + ex.getMessage());
        }

        return returnValue;
    }
}
