/*
 * Keeps per-conversation message drafts in the mms_conv_draft_messages table of the shared
 * FreeppDb database. Single drafts are read by conversation and sending profile, added, or deleted
 * for a whole conversation. getDrafts parses a comma-separated, optionally quoted list of
 * conversation ids and loads their drafts in batches into a map keyed by conversation id. Rows are
 * read by column position, so the methods rely on the table holding conv id, text, create time and
 * profile id in columns 1 to 4.
 */
package com.elvefen.faces.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.entity.Draft;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DraftsDao {
    private static final String TAG = "DraftsDao";

    /**
     * 999 is SQLite's long-standing default limit on bound parameters per statement, so getDrafts
     * binds at most this many ids per query.
     */
    private static final int MAX_SQL_ARGS = 999;

    private SQLiteDatabase mDb;

    public DraftsDao() {
        mDb = FreeppDb.getInstance().getSqlDateBase();
    }

    /**
     * Returns the first draft matching both conversation and sending profile, or null when none
     * matches or any exception is thrown (logged).
     */
    public Draft queryMmsDraft(String convId, String sendedProfileId) {
        String selection = String.format("%s = ? AND %s = ?", "conv_id", "sended_profile_id");
        String[] selectionArgs = new String[] { convId, sendedProfileId };

        Draft draft = null;
        Cursor cursor = null;

        try {
            cursor = mDb.query("mms_conv_draft_messages", null, selection, selectionArgs, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                draft = new Draft();
                // Reads by position: index 0 is skipped, and 1 to 4 are conv id, text, create time
                // and profile id.
                draft.convId = cursor.getString(1);
                draft.text = cursor.getString(2);
                draft.createTime = cursor.getInt(3);
                draft.profileId = cursor.getString(4);
            }
        } catch (Exception ex) {
            Print.e(TAG, "query draft; occur error", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return draft;
    }

    /**
     * Returns the new row id, or -1 if the insert fails or throws.
     */
    public long addMmsDraft(Draft draft) {
        ContentValues values = new ContentValues();
        values.put("conv_id", draft.convId);
        values.put("text", draft.text);
        values.put("sended_profile_id", draft.profileId);
        // -1 marks an unset time, so create_time is left out and the column keeps whatever default
        // the table gives it.
        if (draft.createTime != -1) {
            values.put("create_time", draft.createTime);
        }
        long result = -1;
        try {
            result = mDb.insert("mms_conv_draft_messages", null, values);
        } catch (Exception ex) {
            Print.e(TAG, "addMmsDrafts occur error:", ex);
        }
        return result;
    }

    /**
     * Removes every draft of the conversation whatever its profile, and returns the rows removed
     * or -1 on an exception.
     */
    public long deleMmsDraft(String id) {
        String whereClause = String.format("%s = ? ", "conv_id");
        String[] whereArgs = new String[] { id };
        long delCount = -1;
        try {
            delCount = mDb.delete("mms_conv_draft_messages", whereClause, whereArgs);
        } catch (Exception ex) {
            Print.e(TAG, "deleMmsDraft error id =" + id);
        }
        return delCount;
    }

    /**
     * Returns drafts keyed by conv id. Null or blank input gives an empty map, because the batch
     * loop never runs.
     */
    public Map<String, Draft> getDrafts(String convs) {
        Map<String, Draft> drafts = new HashMap<>();
        List<String> convIds = splitConvIds(convs);
        // Example: 2500 ids run three queries, with 999, 999 and 502 placeholders.
        for (int start = 0; start < convIds.size(); start += MAX_SQL_ARGS) {
            List<String> batch = convIds.subList(start, Math.min(start + MAX_SQL_ARGS, convIds.size()));
            Cursor cursor = null;
            StringBuffer sql = new StringBuffer();
            // Emits one ? per id, e.g. IN(?,?,?) for three ids, so the ids are bound as arguments.
            sql.append("SELECT * FROM ").append("mms_conv_draft_messages").append(" WHERE ").append("conv_id").append(" IN(");
            for (int i = 0; i < batch.size(); i++) {
                if (i > 0) {
                    sql.append(",");
                }
                sql.append("?");
            }
            sql.append(");");
            try {
                cursor = mDb.rawQuery(sql.toString(), batch.toArray(new String[0]));
                if (null != cursor && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        Draft draft = new Draft();
                        draft.convId = cursor.getString(1);
                        draft.text = cursor.getString(2);
                        draft.profileId = cursor.getString(4);
                        draft.createTime = cursor.getInt(3);
                        // When one conversation has several rows, for example from different
                        // profiles, only the last one read stays in the map.
                        drafts.put(draft.convId, draft);
                    }
                }
            } catch (Exception ex) {
                Print.e(TAG, "query draft; occur error", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return drafts;
    }

    /**
     * Splits on commas outside single quotes, drops whitespace outside quotes, and reads a doubled
     * quote inside quotes as one literal quote; e.g. 'a', 'b''c',d yields a, b'c and d.
     */
    private static List<String> splitConvIds(String convs) {
        List<String> values = new ArrayList<>();
        if (convs == null) {
            return values;
        }
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        // Records that the current item has content or quotes, so '' still yields one empty id
        // while empty input yields none.
        boolean seen = false;
        for (int i = 0; i < convs.length(); i++) {
            char c = convs.charAt(i);
            if (c == '\'') {
                seen = true;
                // Inside quotes, a doubled quote appends one quote and skips the second; any other
                // quote opens or closes the quoted part.
                if (quoted && i + 1 < convs.length() && convs.charAt(i + 1) == '\'') {
                    current.append(c);
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                values.add(current.toString());
                current.setLength(0);
                seen = false;
            } else if (quoted || !Character.isWhitespace(c)) {
                current.append(c);
                seen = true;
            }
        }
        // Adds the last item. A trailing comma, as in a, gives a and an empty id, because values
        // is already non-empty.
        if (seen || !values.isEmpty()) {
            values.add(current.toString());
        }
        return values;
    }
}
