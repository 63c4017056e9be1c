/*
 * Manages the group_member table, whose rows are (group_id, member_profileid) pairs linking groups
 * to member profiles. insertGroupMemberSetting writes a pair after checking isGroupMemberExist
 * inside a transaction. The readers return a group's members keyed by profile id, the group ids a
 * member belongs to, or every group mapped to a comma-joined member list built with group_concat.
 * build turns a cursor row into a GroupMemberSetting, and each method fetches the database afresh
 * through getHolaDB.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.GroupMemberTable;
import com.elvefen.faces.android.entity.nim.GroupMemberSetting;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class GroupMemberDao implements GroupMemberTable {

    private static final String TAG = "GroupMemberDao";

    /**
     * Fetched on every call rather than cached, so each method uses whatever database
     * FreeppDb.getInstance() currently returns.
     */
    private SQLiteDatabase getHolaDB() {
        return FreeppDb.getInstance().getSqlDateBase();
    }

    /**
     * Returns true on every path; when a step throws, the error goes only to Print.w, and
     * endTransaction rolls the write back because the transaction was never marked successful.
     */
    public boolean insertGroupMemberSetting(GroupMemberSetting groupMember) {
        ContentValues cvInsert = new ContentValues();

        setContentValues(cvInsert, groupMember);

        getHolaDB().beginTransaction();

        try {

            // Only the two key columns are written, so updating an existing pair writes back the
            // values it already holds.
            if (isGroupMemberExist(groupMember.getGroupId(), groupMember.getMemberProfileId())) {
                String whereFormat = String.format("%s = ? AND %s = ?", "group_id", "member_profileid");
                String[] whereArgs = new String[] { groupMember.getGroupId(), groupMember.getMemberProfileId() };
                getHolaDB().update("group_member", cvInsert, whereFormat, whereArgs);
            } else {
                getHolaDB().insert("group_member", null, cvInsert);
            }
            getHolaDB().setTransactionSuccessful();

        } catch (Exception e) {
            Print.w(TAG, "insertGroup : DB Exception", e);
        } finally {
            getHolaDB().endTransaction();
        }

        return true;
    }

    /**
     * Returns false and leaves cv empty when either argument is null.
     */
    private boolean setContentValues(ContentValues cv, GroupMemberSetting groupMember) {
        if (cv == null || groupMember == null) {
            return false;
        }

        cv.put("group_id", groupMember.getGroupId());
        cv.put("member_profileid", groupMember.getMemberProfileId());

        return true;
    }

    /**
     * A query error is caught and reported as false, which makes insertGroupMemberSetting insert.
     */
    public boolean isGroupMemberExist(String groupid, String memberProfileId) {

        String selection = String.format("%s = ? AND %s = ?", "group_id", "member_profileid");
        String[] selectionArgs = new String[] { groupid, memberProfileId };

        boolean returnValue = false;
        Cursor c = null;
        try {
            c = getHolaDB().query("group_member", null, selection, selectionArgs, null, null, null);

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
     * Keyed by member profile id, so a pair stored twice leaves one entry. ConcurrentHashMap
     * rejects null keys, so a row with a null member_profileid throws; the exception is caught,
     * and the rows read before it are returned. Nothing found or a failed query gives an empty
     * map.
     */
    public ConcurrentHashMap<String, GroupMemberSetting> getGroupMembersByMyGid(String groupId) {

        ConcurrentHashMap<String, GroupMemberSetting> groupMemberSettings = new ConcurrentHashMap<String, GroupMemberSetting>();

        String selection = String.format("%s = ?", "group_id");
        String[] selectionArgs = { groupId };
        Cursor cursor = null;

        try {
            cursor = getHolaDB().query("group_member", null, selection, selectionArgs, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    GroupMemberSetting groupMemberSetting = build(cursor);
                    String pid = groupMemberSetting.getMemberProfileId();
                    groupMemberSettings.put(pid, groupMemberSetting);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Print.w(TAG, "getGroupMembersByMyGid : DB Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return groupMemberSettings;
    }

    /**
     * Group ids are listed in cursor order, and a pair stored twice appears twice.
     */
    public List<String> getGroupsByPid(String memberPid) {
        List<String> groups = new ArrayList<String>();

        String selection = String.format("%s = ?", "member_profileid");
        String[] selectionArgs = { memberPid };
        Cursor cursor = null;

        try {
            cursor = getHolaDB().query("group_member", null, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    String groupId = build(cursor).getGroupId();
                    groups.add(groupId);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Print.w(TAG, "getGroupMembersByMyGid : DB Exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return groups;
    }

    /**
     * Builds "SELECT group_id, group_concat(member_profileid) FROM group_member GROUP BY
     * group_id;". SQLite joins the values with commas, so group g1 with members p1 and p2 maps to
     * "p1,p2", in an order SQLite does not fix.
     */
    public HashMap<String, String> queryGroupMembers() {
        HashMap<String, String> groupMembers = new HashMap<String, String>();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append("group_id");
        sb.append(", group_concat(").append("member_profileid").append(")");
        sb.append(" FROM ").append("group_member");
        sb.append(" GROUP BY ").append("group_id");
        sb.append(";");

        Cursor c = null;

        try {
            c = getHolaDB().rawQuery(sb.toString(), null);

            if (c != null && c.moveToFirst()) {
                do {
                    // Columns are read by position, 0 for group_id and 1 for the concatenated
                    // members, which follows the order of the SELECT list.
                    String group = c.getString(0);
                    String members = c.getString(1);
                    groupMembers.put(group, members);
                } while (c.moveToNext());
            }

        } catch (Exception e) {
            Print.w(TAG, "queryConvUsers --  db execute failed. info=" + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return groupMembers;
    }

    /**
     * Both columns are looked up by name, so this works for any query that selects all columns of
     * group_member.
     */
    private GroupMemberSetting build(Cursor c) {
        String memberProfileId = c.getString(c
                .getColumnIndex("member_profileid"));
        String groupId = c.getString(c.getColumnIndex("group_id"));
        return new GroupMemberSetting(memberProfileId, groupId);
    }

    /**
     * Counts this member's rows in every group, the current one included, so a row still held in
     * the current group also gives true.
     */
    public boolean isMemberExistInOtherGroup(String memberProfileId) {

        boolean returnValue = false;

        String selection = String.format("%s = ?", "member_profileid");
        String[] selectionArgs = new String[] { memberProfileId };

        Cursor c = null;
        try {
            c = getHolaDB().query("group_member", null, selection, selectionArgs, null, null, null);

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
     * True means the delete ran without throwing, even if no row matched.
     */
    public boolean deleteGroupMember(String groupid, String MemberProfileId) {

        String whereFormat = String.format("%s = ? AND %s = ?", "group_id", "member_profileid");
        String[] whereArgs = new String[] { groupid, MemberProfileId };
        boolean returnValue = false;
        try {
            getHolaDB().delete("group_member", whereFormat, whereArgs);
            returnValue = true;
        } catch (Exception ex) {
            Print.w(TAG, "deleteGroupMember -- exception, info=" + ex.getMessage());
        }

        return returnValue;
    }

}
