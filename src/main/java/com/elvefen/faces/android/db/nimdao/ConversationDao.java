/*
 * Reads and writes conversation rows in the local SQLite database, scoped by a conversation id
 * paired with the owner's profile id. Each call gets the shared database from FreeppDb, and query
 * results are turned into Conversation objects through buildConv. Writes go through convertToCV,
 * which leaves out fields still at their "unset" values, so partial updates only touch the columns
 * that were given. addConv inserts or updates depending on isConvExist, and deleteConv removes a
 * conversation's messages and the conversation itself in one transaction.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.ConversationTable;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConversationDao implements ConversationTable {

	private static final String TAG = "ConversationDao";

	private SQLiteDatabase getHolaDB() {
		return FreeppDb.getInstance().getSqlDateBase();
	}

	public ConversationDao() { }

	/**
	 * Returns the new row id on insert or the number of updated rows on update. If anything
	 * throws, it returns -2. If the existence check fails it reports false, so the conversation is
	 * inserted.
	 */
	public long addConv(Conversation conv) {
		long ret = -2;
		ContentValues cv = convertToCV(conv);

		try {
			// check if conv exists
			if (isConvExist(conv.getConvId(), conv.getMyProfileId()))
				ret = updateConv(conv);
			else
				ret = getHolaDB().insert("conversation", null, cv);
		} catch (Exception e) {
			Print.w(TAG, "addConv -- Insert conv to db failed. info=" + e.getMessage());
		}
		return ret;
	}

	public long updateConv(Conversation conv) {
		long ret = -2;

		ContentValues cv = convertToCV(conv);
		// Rows are keyed on both columns, so the same conv_id can appear once for each profile.
		String whereFields = String.format("%s=? AND %s=?", "conv_id", "my_profileid");
		String[] whereVals = new String[] {conv.getConvId(), conv.getMyProfileId()};
		try {
			ret = getHolaDB().update("conversation", cv, whereFields, whereVals);
		} catch (Exception e) {
			Print.w(TAG, "updateConv -- Update conv to db failed. info=" + e.getMessage());
		}

		return ret;
	}

	/**
	 * Recomputes the last-message fields from the message table in one statement. last_msg_id
	 * becomes the highest message _id with type <= 14, or 0 if there is none. last_msg_time comes
	 * from the newest message of any type and keeps its old value if the conversation has no
	 * messages. For example, messages _id 5 (type 3, time 100) and _id 7 (type 20, time 200) give
	 * last_msg_id 5 and last_msg_time 200. It returns 1 on success and -1 if execSQL throws; no
	 * row count is checked.
	 */
	public long updateConvLastMsgInfo(String convId, String myProfileId) {
		long ret = 1;

		String sqlStr = new StringBuilder()
				.append("UPDATE ")
				.append("conversation")
				.append(" SET ")
				.append("last_msg_id")
				.append("=IFNULL((")
				.append("SELECT ")
				.append("_id")
				.append(" FROM ")
				.append("message")
				.append(" WHERE ")
				.append("conv_id")
				.append("=?")
				.append(" AND ")
				.append("my_profileid")
				.append("=?")
				.append(" AND ")
				.append("type")
				.append("<=")
				.append(14)
				.append(" ORDER BY ")
				.append("_id")
				.append(" DESC LIMIT 0,1), 0), ")
				.append("last_msg_time")
				.append("=IFNULL((")
				.append("SELECT ")
				.append("msg_time")
				.append(" FROM ")
				.append("message")
				.append(" WHERE ")
				.append("conv_id")
				.append("=?")
				.append(" AND ")
				.append("my_profileid")
				.append("=?")
				.append(" ORDER BY ")
				.append("_id")
				.append(" DESC LIMIT 0,1), ")
				.append("last_msg_time")
				.append(") ")
				.append(" WHERE ")
				.append("conv_id")
				.append("=?")
				.append(" AND ")
				.append("my_profileid")
				.append("=?;")
				.toString();

		// Order matches the six placeholders: conv_id and my_profileid for each of the two
		// subqueries, then the outer conv_id and my_profileid.
		String[] sqlArgs = new String[] {
				convId,
				myProfileId,
				convId,
				myProfileId,
				convId,
				myProfileId };
		try {
			getHolaDB().execSQL(sqlStr, sqlArgs);
		} catch (Exception e) {
			ret = -1;
			Print.w(TAG, "updateConvLastMsgInfo -- Update last msg info in db failed. info=" + e.getMessage());
		}

		return ret;
	}

	/**
	 * Builds a Conversation holding only the key and the two last-message values. Fields left
	 * unset are dropped by convertToCV's checks before updateConv runs. Values of 0 or less are
	 * dropped too, so they cannot clear these columns.
	 */
	public long updateConvLastMsgInfo(String convId, String myProfileId, long lastMsgId, long lastMsgTime) {
		long ret = -2;

		Conversation conv = new Conversation();
		conv.setConvId(convId);
		conv.setMyProfileId(myProfileId);
		conv.setLastMsgId(lastMsgId);
		conv.setLastMsgTime(lastMsgTime);

		ret = updateConv(conv);
		return ret;
	}

	/**
	 * Same partial-update pattern as updateConvLastMsgInfo, carrying only the top time.
	 * convertToCV accepts 0 here, unlike the last-message fields.
	 */
	public long updateConvTopConversationTime(String convId, String myProfileId, long topConversationTime) {
		long ret = -2;

		Conversation conv = new Conversation();
		conv.setConvId(convId);
		conv.setMyProfileId(myProfileId);
		conv.setTopConversationTime(topConversationTime);

		ret = updateConv(conv);
		return ret;
	}

	public List<Conversation> queryAllConvs(String myProfileId) {
		List<Conversation> convList = new ArrayList<>();
		Cursor c = null;
		
		// Conversations with no message time yet (0 or less) are left out of the list.
		String selection = String.format("%s=? AND %s>0", "my_profileid", "last_msg_time");
		String[] selectionargs = new String[] {myProfileId };
		// Newest conversation first; ties on time fall back to the newer last message, then the
		// newer row.
		String orderBy = String.format("%s DESC, %s DESC, %s DESC", "last_msg_time", "last_msg_id", "_id");
		// A failed query returns an empty list right away. A failure while reading rows instead
		// returns the conversations read up to that point.
		try {
			c = getHolaDB().query("conversation", null, selection, selectionargs, null, null,
					orderBy);
		} catch (Exception e0) {
			Print.w(TAG, "queryAllConvs -- query from db error, info=" + e0.getMessage());
			return convList;
		}

		try {
			if (c != null && c.moveToFirst()) {
				do {
					Conversation conv = buildConv(c);
					convList.add(conv);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryAllConvs -- query from db error, info=" + e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		return convList;
	}

	public List<Conversation> queryConvsExceptBroadcast(String myProfileId) {
		List<Conversation> convList = new ArrayList<>();
		Cursor c = null;

		String selection = String.format("%s=? AND %s>0 AND %s!=?", "my_profileid", "last_msg_time", "conv_type");
		// 3 is the broadcast conversation type
		String[] selectionargs = new String[] {myProfileId
				, String.valueOf(3)};
		String orderBy = String.format("%s DESC, %s DESC, %s DESC", "last_msg_time", "last_msg_id", "_id");
		try {
			c = getHolaDB().query("conversation", null, selection, selectionargs, null, null,
					orderBy);
		} catch (Exception e0) {
			Print.w(TAG, "queryAllConvs -- query from db error, info=" + e0.getMessage());
			return convList;
		}

		try {
			if (c != null && c.moveToFirst()) {
				do {
					Conversation conv = buildConv(c);
					convList.add(conv);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryAllConvs -- query from db error, info=" + e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		return convList;
	}

	/**
	 * Reads only the first matching row, and returns null when nothing matches or the query
	 * throws.
	 */
	public Conversation querySingleConv(String convId, String myProfileId) {
		Conversation handledConv = null;
		Cursor c = null;

		String selection = String.format("%s=? AND %s=?", "conv_id", "my_profileid");
		String[] selectionargs = new String[] {convId, myProfileId};

		try {
			c = getHolaDB().query("conversation", null, selection, selectionargs, null, null,
					null);
			if (c != null && c.moveToFirst()) {
				handledConv = buildConv(c);
			}
		} catch (Exception e) {
			Print.w(TAG, "querySingleConv -- Query conversation info from DB failed. info=" + e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}
		
		return handledConv;
	}

	/**
	 * Reads only the conv_id column, so buildConv is not used. The HashSet collapses duplicates,
	 * and the set is empty on error.
	 */
	public Set<String> queryAllConvIds(String myProfileId) {
		Set<String> convIdSet = new HashSet<>();
		Cursor cursor = null;

		String sqlStr = "SELECT " + "conv_id" + " FROM " + "conversation" + " WHERE "
				+ "my_profileid" + "=?;";
		String[] sqlArgs = new String[] { myProfileId };
		try {
			cursor = getHolaDB().rawQuery(sqlStr, sqlArgs);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String remoteId = cursor.getString(cursor
							.getColumnIndex("conv_id"));
					convIdSet.add(remoteId);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryAllConvIds -- Query conversation info from DB failed. info=" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return convIdSet;
	}

	/**
	 * Returns 1 even when no rows matched, and -2 only when a delete throws.
	 */
	public long deleteConv(String convId, String myProfileId) {
		long ret = 1;
		String msgWhereSql = String.format("%s=? AND %s=?", "conv_id", "my_profileid");
		String convWhereSql = String.format("%s=? AND %s=?", "conv_id", "my_profileid");
		String[] whereArgs = new String[] {convId, myProfileId};

		// Both deletes share one transaction: if either throws, setTransactionSuccessful is
		// skipped and endTransaction rolls both back. That way messages are never removed while
		// their conversation row stays, or the other way round.
		getHolaDB().beginTransaction();
		try {
			// delete message firstly
			getHolaDB().delete("message", msgWhereSql, whereArgs);
			// delete conversation
			getHolaDB().delete("conversation", convWhereSql, whereArgs);
			getHolaDB().setTransactionSuccessful();
		} catch (Exception e) {
			ret = -2;
			Print.w(TAG, "deleteConv -- delete conversation failed. info=" + e.getMessage());
		} finally {
			getHolaDB().endTransaction();
		}

		return ret;
	}

	/**
	 * Any query error is logged and reported as false, the same as "not found".
	 */
	public boolean isConvExist(String convId, String myProfileId) {
		boolean isExist = false;
		Cursor cursor = null;

		String selection = String.format("%s=? AND %s=?", "conv_id", "my_profileid");
		String[] selectionArgs = new String[]{convId, myProfileId };
		try {
			cursor = getHolaDB().query("conversation", null, selection, selectionArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				isExist = true;
		} catch (Exception e) {
			Print.w(TAG, "isConvExist -- Query from DB failed. info=" + e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return isExist;
	}

	/**
	 * Each column is added only when its value differs from the sentinel the code treats as unset.
	 * Those are an empty string, -1 for type and remind, values of 0 or less for create time and
	 * the last-message fields, and negatives for the top time. Missing keys leave the existing
	 * column untouched on update.
	 */
	private ContentValues convertToCV(Conversation conv) {
		ContentValues cv = new ContentValues();

		if(!TextUtils.isEmpty(conv.getConvId())) {
			cv.put("conv_id", conv.getConvId());
		}

		if (!TextUtils.isEmpty(conv.getMyProfileId())) {
			cv.put("my_profileid", conv.getMyProfileId());
		}
		
		if(conv.getConvType() != -1) {
			cv.put("conv_type", conv.getConvType());
		}
		
		if(!TextUtils.isEmpty(conv.getConvName())) {
			cv.put("conv_name", conv.getConvName());
		}
		
		if(conv.getCreateTime() > 0) {
			cv.put("create_time", conv.getCreateTime());
		}
		
		if(conv.getIsRemind() != -1) {
			cv.put("is_remind", conv.getIsRemind());
		}
		
		if(conv.getLastMsgId() > 0) {
			cv.put("last_msg_id", conv.getLastMsgId());
		}
		
		if(conv.getLastMsgTime() > 0) {
			cv.put("last_msg_time", conv.getLastMsgTime());
		}
		
		if(conv.getTopConversationTime() >= 0) {
			cv.put("top_conversation_time", conv.getTopConversationTime());
		}
		
		return cv;
	}

	/**
	 * Every column is read by name; getColumnIndex returns -1 for a missing column, and the getter
	 * then throws.
	 */
	private Conversation buildConv(Cursor cursor) {

		Conversation conv = new Conversation();
		conv.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		conv.setConvId(cursor.getString(cursor
				.getColumnIndex("conv_id")));
		conv.setConvType(cursor.getInt(cursor
				.getColumnIndex("conv_type")));
		conv.setConvName(cursor.getString(cursor
				.getColumnIndex("conv_name")));
		conv.setCreateTime(cursor.getLong(cursor
				.getColumnIndex("create_time")));
		conv.setIsRemind(cursor.getInt(cursor
				.getColumnIndex("is_remind")));
		conv.setLastMsgId(cursor.getLong(cursor
				.getColumnIndex("last_msg_id")));
		conv.setLastMsgTime(cursor.getLong(cursor
				.getColumnIndex("last_msg_time")));
		conv.setTopConversationTime(cursor.getLong(cursor
				.getColumnIndex("top_conversation_time")));
		conv.setMyProfileId(cursor.getString(cursor
				.getColumnIndex("my_profileid")));

		return conv;
	}
}
