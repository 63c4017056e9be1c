/*
 * Persists AI bot profiles in the SQLite table "AiBotProfile", using the database obtained from
 * the FreeppDb singleton. Writes go through insertAiBotProfile, which checks for a row with the
 * same bid and then either updates it or inserts a new one; setContentValues maps the bean onto
 * columns. Reads run a query, take the first row and turn it into a bean with build. Cleanup
 * either empties the table or deletes every bot whose bid is not in a given list.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.AiBotProfileTable;
import com.elvefen.faces.android.entity.nim.AiBotProfile;
import com.elvefen.faces.android.utility.Print;

import java.util.List;

public class AiBotProfileDao implements AiBotProfileTable
{
    private static final String TAG = "AiBotProfileDao";

    /**
     * Each call asks the FreeppDb singleton for the database rather than caching it.
     */
    private SQLiteDatabase getHolaDB()
    {
        return FreeppDb.getInstance().getSqlDateBase();
    }

    /**
     * Upserts keyed by bid; returns false only for a null bean, and the results of update or
     * insert are not examined.
     */
    public boolean insertAiBotProfile(AiBotProfile bean)
    {
        if (bean == null)
        {
            Print.e(TAG, "insert table error");
            return false;
        }

        ContentValues contentValues = new ContentValues();
        setContentValues(contentValues, bean);

        // A null or empty bid makes the existence check return false, so such a bean always goes
        // to insert.
        if (isAiBotProfileExist(bean))
        {
            // Because setContentValues skips null fields, an update leaves those columns with
            // their stored values instead of clearing them.
            String selection = String.format("%s=?", "bid");
            String[] selectionArgs = new String[]
                { bean.getBid() };
            getHolaDB().update("AiBotProfile", contentValues, selection, selectionArgs);
        }
        else
        {
            getHolaDB().insert("AiBotProfile", null, contentValues);
        }

        return true;
    }

    /**
     * Returns the first row whose pid matches, or null when nothing matches or the query throws.
     */
    public AiBotProfile queryAiBotProfile(String pid)
    {
        AiBotProfile bean = null;
        String selection = String.format("%s = ?", "pid");
        String[] selectionArgs = new String[]
            { pid };

        Cursor ruleCursor = null;
        try
        {
            ruleCursor = getHolaDB().query("AiBotProfile", null, selection, selectionArgs, null, null, null);
            if (ruleCursor.moveToFirst())
            {
                bean = build(ruleCursor);
            }
        }
        catch (Exception e)
        {
            Print.w(TAG, "queryRule : DB Exception", e);
        }
        finally
        {
            if (ruleCursor != null)
            {
                ruleCursor.close();
            }
        }
        return bean;
    }

    /**
     * Despite the name, this builds only the first row the cursor yields; with no ORDER BY, which
     * row that is is up to SQLite, and null comes back for an empty table or on error.
     */
    public AiBotProfile queryAllAiBotProfile()
    {
        AiBotProfile bean = null;

        Cursor ruleCursor = null;
        try
        {
            ruleCursor = getHolaDB().query("AiBotProfile", null, null, null, null, null, null);
            if (ruleCursor.moveToFirst())
            {
                bean = build(ruleCursor);
            }
        }
        catch (Exception e)
        {
            Print.w(TAG, "queryRule : DB Exception", e);
        }
        finally
        {
            if (ruleCursor != null)
            {
                ruleCursor.close();
            }
        }
        return bean;
    }

    /**
     * Returns false and writes nothing only if either argument is null; otherwise every non-null
     * field is copied.
     */
    private boolean setContentValues(ContentValues value, AiBotProfile bean)
    {
        if (value == null || bean == null)
        {
            return false;
        }

        if (bean.getBid() != null)
        {
            value.put("bid", bean.getBid());
        }
        if (bean.getPid() != null)
        {
            value.put("pid", bean.getPid());
        }
        if (bean.getNickname() != null)
        {
            value.put("nick_name", bean.getNickname());
        }
        if (bean.getSex() != null)
        {
            value.put("sex", bean.getSex());
        }
        if (bean.getLocalAvatarPath() != null)
        {
            value.put("avatar_local_path", bean.getLocalAvatarPath());
        }
        if (bean.getAvatar() != null)
        {
            // When the avatar object is present, all five avatar columns are written, including
            // any that are null, unlike the top-level fields.
            value.put("avatar_s", bean.getAvatar().getS());
            value.put("avatar_m", bean.getAvatar().getM());
            value.put("avatar_l", bean.getAvatar().getL());
            value.put("avatar_xl", bean.getAvatar().getXl());
            value.put("avatar_ver", bean.getAvatar().getVer());
        }
        // Written unconditionally, so an update always overwrites the auto-reply flag; the boolean
        // is stored as 1 or 0, which build reads back with a greater-than-zero test.
        value.put("is_auto_reply", bean.isIsAutoReply());
        if (bean.getReplyContent() != null)
        {
            value.put("reply_content", bean.getReplyContent());
        }
        if (bean.getReplyScene() != null)
        {
            // The four scene flags are written only together, and only when a reply scene object
            // exists.
            value.put("receive_msg_reply", bean.getReplyScene().isReceivemsg());
            value.put("receive_voip_reply", bean.getReplyScene().isReceivevoip());
            value.put("receive_video_reply", bean.getReplyScene().isReceivevideo());
            value.put("receive_group_focus_reply", bean.getReplyScene().isReceivegroupfocus());
        }
        if (bean.getCreateTime() != null)
        {
            // The creation time is stored in the column named "birthdy", which build reads back
            // into createTime.
            value.put("birthdy", bean.getCreateTime());
        }

        return true;
    }

    /**
     * Tests for a row with the same bid; an exception while querying is logged and reported as not
     * existing.
     */
    public boolean isAiBotProfileExist(AiBotProfile rule)
    {
        boolean versionExist = false;

        if (rule == null || TextUtils.isEmpty(rule.getBid()))
        {
            Print.e(TAG, "rule is null");
            return false;
        }
        String selection = String.format("%s = ?", "bid");
        String[] selectionArgs = new String[]
            { rule.getBid() };

        Cursor ruleCursor = null;
        try
        {
            ruleCursor = getHolaDB().query("AiBotProfile", null, selection, selectionArgs, null, null, null);
            if (ruleCursor != null && ruleCursor.getCount() > 0)
            {
                versionExist = true;
            }
        }
        catch (Exception e)
        {
            Print.w(TAG, "queryRule : DB Exception", e);
        }
        finally
        {
            if (ruleCursor != null)
            {
                ruleCursor.close();
            }
        }
        return versionExist;
    }

    /*
     * clear all bot profiles in the AiBotProfile table
     */
    public void deleteAllAibotProfile()
    {
        getHolaDB().delete("AiBotProfile", null, null);
    }

    /**
     * Deletes every row whose bid is absent from the list; a null or empty list returns false and
     * deletes nothing, so it cannot be used to empty the table.
     */
    public boolean deleteNotExistAibot(List<String> updateList)
    {
        boolean result = false;
        if (updateList == null || updateList.size() == 0)
        {
            return result;
        }

        // The bids are inlined as quoted literals rather than bound, because the delete below
        // passes no selection arguments.
        String selection = String.format("%s NOT IN (", "bid");
        for (int i = 0; i < updateList.size(); i++)
        {
            // escape single quotes so a bid cannot break out of the SQL literal
            selection += "'" + String.valueOf(updateList.get(i)).replace("'", "''") + "'";
            // The last element closes the parenthesis and the others add a comma, so the list has
            // no trailing separator.
            if (i == (updateList.size() - 1))
            {
                selection += ")";
            }
            else
            {
                selection += ",";
            }
        }
        try
        {
            getHolaDB().delete("AiBotProfile", selection, null);
            // True means only that delete did not throw; the number of deleted rows is not
            // checked.
            result = true;
        }
        catch (Exception ex)
        {
            Print.w(TAG, "deleteNotExistGroup -- exception, info=" + ex.getMessage());
        }
        return result;
    }

    /**
     * Reads the cursor's current row, so the caller must have positioned it first, as both query
     * methods do with moveToFirst.
     */
    private AiBotProfile build(Cursor cursor)
    {
        // The id and uid columns are read but their values are discarded.
        cursor.getString(cursor.getColumnIndex("id"));
        cursor.getString(cursor.getColumnIndex("uid"));
        String pid = cursor.getString(cursor.getColumnIndex("pid"));
        String bid = cursor.getString(cursor.getColumnIndex("bid"));
        String nickName = cursor.getString(cursor.getColumnIndex("nick_name"));
        String sex = cursor.getString(cursor.getColumnIndex("sex"));
        String replyContent = cursor.getString(cursor.getColumnIndex("reply_content"));

        String avatarSmall = cursor.getString(cursor.getColumnIndex("avatar_s"));
        String avatarMidium = cursor.getString(cursor.getColumnIndex("avatar_m"));
        String avatarLarge = cursor.getString(cursor.getColumnIndex("avatar_l"));
        String avatarExtra = cursor.getString(cursor.getColumnIndex("avatar_xl"));
        String avatarVer = cursor.getString(cursor.getColumnIndex("avatar_ver"));
        String avatarLocalPath = cursor.getString(cursor.getColumnIndex("avatar_local_path"));

        // Integer columns become booleans with a greater-than-zero test, so 0 or a NULL column
        // (read as 0) gives false.
        int isAutoReply = cursor.getInt(cursor.getColumnIndex("is_auto_reply"));

        int replyScence_message = cursor.getInt(cursor.getColumnIndex("receive_msg_reply"));
        int replyScence_voip = cursor.getInt(cursor.getColumnIndex("receive_voip_reply"));
        int replyScence_video = cursor.getInt(cursor.getColumnIndex("receive_video_reply"));
        int replyScence_groupfocus = cursor.getInt(cursor.getColumnIndex("receive_group_focus_reply"));
        String createTime = cursor.getString(cursor.getColumnIndex("birthdy"));

        AiBotProfile rule = new AiBotProfile();
        rule.setBid(bid);
        rule.setPid(pid);
        rule.setNickname(nickName);
        rule.setSex(sex);
        rule.setReplyContent(replyContent);

        // An avatar object is always attached, even when every avatar column is NULL, so callers
        // get a non-null avatar whose fields may be null.
        AiBotProfile.AvatarBean avatar = new AiBotProfile.AvatarBean();
        avatar.setS(avatarSmall);
        avatar.setM(avatarMidium);
        avatar.setL(avatarLarge);
        avatar.setXl(avatarExtra);
        avatar.setVer(avatarVer);
        rule.setLocalAvatarPath(avatarLocalPath);
        rule.setAvatar(avatar);

        // A reply scene object is likewise always attached, with each flag derived from its own
        // integer column.
        AiBotProfile.ReplySceneBean replySence = new AiBotProfile.ReplySceneBean();
        replySence.setReceivemsg(replyScence_message > 0);
        replySence.setReceivevoip(replyScence_voip > 0);
        replySence.setReceivevideo(replyScence_video > 0);
        replySence.setReceivegroupfocus(replyScence_groupfocus > 0);
        rule.setReplyScene(replySence);

        rule.setIsAutoReply(isAutoReply > 0);
        rule.setCreateTime(createTime);

        return rule;
    }
}
