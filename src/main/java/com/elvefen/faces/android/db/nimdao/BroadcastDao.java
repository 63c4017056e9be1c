package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.BroadcastTable;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.MessageOfAnyFile;
import com.elvefen.faces.android.entity.nim.MessageOfAudio;
import com.elvefen.faces.android.entity.nim.MessageOfImage;
import com.elvefen.faces.android.entity.nim.MessageOfSticker;
import com.elvefen.faces.android.entity.nim.MessageOfText;
import com.elvefen.faces.android.entity.nim.MessageOfVideo;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Data access for the "broadcast" table. Each row is one broadcast message, and pmid (the message
 * serial number) is the key used for upserts.
 */
public class BroadcastDao implements BroadcastTable {
	
	private final static String TAG = "BroadcastDao";
	
	private SQLiteDatabase getHolaDB() {
		return FreeppDb.getInstance().getSqlDateBase();
	}

	/**
	 * Upsert keyed by pmid. A new row returns its row id from insert, or -1 if the insert fails.
	 * An existing row returns the number of rows the update touched. Any exception returns -2.
	 */
	public long addBroadcastMsgs(BaseMessage msg) {
		ContentValues values = convertToCV(msg);
		long addRsp = -2;
		try {
			if (!isBroadcastMsgExist(msg.getMsgSerialNum())) {
				addRsp = getHolaDB().insert("broadcast", null, values);
			} else {
				addRsp = updateBroadcastMsg(msg);
			}
		} catch (Exception e) {
        	Print.w(TAG, "addBroadcastMsgs -- Insert broadcast msg to db failed. info="
        			+ e.getMessage());
		}
		return addRsp;
	}

	/**
	 * Rewrites only the columns that convertToCV puts in the values, so empty fields on msg leave
	 * the stored values in place. Returns the affected row count, or -2 on exception.
	 */
	public long updateBroadcastMsg(BaseMessage msg) {
		ContentValues values = convertToCV(msg);
		long rsp = -2;
        String sql = String.format("%s=?", "pmid");
        String[] selection = new String[] { msg.getMsgSerialNum() };
		try {
			rsp = getHolaDB().update("broadcast", values, sql, selection);
		} catch (Exception e) {
        	Print.w(TAG, "updateBroadcastMsg -- Update broadcast msg to db failed. info="
        			+ e.getMessage());
		}
		return rsp;
	}

	/**
	 * Returns false both when no row matches and when the query throws, so callers cannot tell the
	 * two apart.
	 */
	public boolean isBroadcastMsgExist(String serialNum) {
		boolean isExist = false;
        String whereClause = String.format("%s=?", "pmid");
        String[] whereArgs = new String[] { serialNum };
        Cursor cursor = null;
		try {
			cursor = getHolaDB().query("broadcast", null, whereClause,
					whereArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				isExist = true;
			}
		} catch (Exception e) {
        	Print.w(TAG, "isBroadcasterExist -- Query from DB failed. info="
        			+ e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isExist;
	}

	/**
	 * Returns null when no row has this pmid or when the query fails.
	 */
	public BaseMessage queryBroadcastMsg(String serialNum) {
		BaseMessage rsp = null;
        String whereClause = String.format("%s=?", "pmid");
        String[] whereArgs = new String[] { serialNum };
        Cursor cursor = null;
		try {
			cursor = getHolaDB().query("broadcast", null, whereClause,
					whereArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				rsp = buildBroadcastMsg(cursor);
			}
		} catch (Exception e) {
        	Print.w(TAG, "queryBroadcast msg -- Query broadcast msg info from DB failed. info="
        			+ e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rsp;
	}

	/**
	 * Ids go into the SQL text as long values, so no quoting is needed. For example, [3, 7] gives
	 * "... IN(3,7);". Empty or null input returns an empty map without touching the database.
	 */
	public java.util.HashMap<String, BaseMessage> queryLastMsgs(List<Long> ids) {
		HashMap<String, BaseMessage> rsp = new HashMap<String, BaseMessage>();
		if (ids == null || ids.size() == 0) {
			return rsp;
		}

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ");
		sql.append("broadcast");
		sql.append(" WHERE ");
		sql.append("_id");
		sql.append(" IN(");
		Iterator<Long> iterator = ids.iterator();
	    while (iterator.hasNext()) {
	    	// Every id is followed by a comma, and the last one is removed after the loop.
	    	sql.append(iterator.next().longValue());
	    	sql.append(",");
	    }
		sql.deleteCharAt(sql.length() - 1);
		sql.append(");");
		
		Cursor cursor = null;
		try {
			cursor = getHolaDB().rawQuery(sql.toString(), null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					BaseMessage lastMsg = buildBroadcastMsg(cursor);
					if (lastMsg != null) {
						// The map is keyed by broadcaster name. If several rows share a name, the
						// row read last wins.
						rsp.put(lastMsg.getConvId(), lastMsg);
					}
					
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
        	Print.w(TAG, "queryLastMsgs --  db execute failed. info=" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return rsp;
	}

	/**
	 * Returns the time of the newest message from this broadcaster for ownerId or the current
	 * account uid, or 0 when none exists or the query fails.
	 */
	public long queryLastMsgTime(String broadcasterName, String ownerId) {
		long rsp = 0;

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ");
		sql.append("broadcast");
		sql.append(" WHERE ").append("broadcaster_name").append("=?");
		sql.append(" AND (").append("owner_id").append("=?");
		
		sql.append(" OR ").append("owner_id").append("=?) ");
		
		sql.append(" ORDER BY ").append("time").append(" DESC");
		sql.append(" LIMIT 1;");
		
        // The third argument matches rows stored under the logged-in account's uid as well as
        // under ownerId.
        String[] whereArgs = new String[] { broadcasterName, ownerId, NIMAccountManager.getInstance().getAccountDao().queryAccount().getUid() };
        
		Cursor cursor = null;
		try {
			cursor = getHolaDB().rawQuery(sql.toString(), whereArgs);
			if (cursor != null && cursor.moveToFirst()) {
				BaseMessage lastMsg = buildBroadcastMsg(cursor);
				rsp = lastMsg.getMsgTime();
			}
		} catch (Exception e) {
        	Print.w(TAG, "queryLastMsg -- Query last message from DB failed. info="
        			+ e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rsp;
	}

	/**
	 * Returns messages at or after firstChatTime for this broadcaster and owner, oldest first.
	 */
	public List<BaseMessage> queryBroadcastMsgs(String ownerId, String broadcasterName, long firstChatTime) {
		List<BaseMessage> rsp = new ArrayList<BaseMessage>();

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append("broadcast");
		sql.append(" WHERE (").append("owner_id").append("=?");
		sql.append(" OR ").append("owner_id").append("=?) ");
		sql.append(" AND ").append("broadcaster_name").append("=? ");
		sql.append(" AND ").append("time").append(">=?");
		// Rows come back newest first, with pmid breaking ties on equal time. Adding each at index
		// 0 reverses them, so the list ends oldest first.
		sql.append(" ORDER BY ").append("time").append(" DESC, ")
			.append("pmid").append(" DESC;");
		
        String[] whereArgs = new String[] { ownerId, NIMAccountManager.getInstance().getAccountDao().queryAccount().getUid(),
        		broadcasterName, String.valueOf(firstChatTime)};
		
		Cursor cursor = null;
		try {
			cursor = getHolaDB().rawQuery(sql.toString(), whereArgs);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					BaseMessage msg = buildBroadcastMsg(cursor);
					if (msg != null) {
						rsp.add(0, msg);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
        	Print.w(TAG, "queryBroadcastMsgs -- Query queryBroadcastMsgs from DB failed. info="
        			+ e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rsp;
	}

	/**
	 * Pages backwards through history. If beginTime is 0, the newest msgCount messages are
	 * returned. Otherwise the msgCount newest messages at or before beginTime are returned. Either
	 * way the list is oldest first.
	 */
	public List<BaseMessage> queryHistoryMsgs(String broadcasterName,
			String ownerId, long beginTime, int msgCount) {
		List<BaseMessage> rsp = new ArrayList<BaseMessage>();

		StringBuilder sql = new StringBuilder();
		String[] whereArgs = null;
		if (beginTime == 0) {
			sql.append("SELECT * FROM ");
			sql.append("broadcast");
			sql.append(" WHERE ");
			sql.append("broadcaster_name").append("=?");
			sql.append(" AND (").append("owner_id").append("=?");
			sql.append(" OR ").append("owner_id").append("=?) ");
			
			sql.append(" ORDER BY ").append("time").append(" DESC, ")
				.append("pmid").append(" DESC");
			// The limit is bound as a parameter, so msgCount travels as its decimal string.
			sql.append(" LIMIT ?;");
			whereArgs = new String[] { broadcasterName, ownerId, NIMAccountManager.getInstance().getAccountDao().queryAccount().getUid(), String.valueOf(msgCount)};
		} else {
			sql.append("SELECT * FROM ");
			sql.append("broadcast");
			sql.append(" WHERE ");
			sql.append("broadcaster_name").append("=?");
			sql.append(" AND (").append("owner_id").append("=?");
			sql.append(" OR ").append("owner_id").append("=?)");
			// The bound is inclusive, so a message at exactly beginTime can appear again on the
			// next page if the caller passes the oldest time it already has.
			sql.append(" AND ").append("time").append("<=?");
			sql.append(" ORDER BY ").append("time").append(" DESC, ")
			.append("pmid").append(" DESC");
			sql.append(" LIMIT ?;");
			whereArgs = new String[] { broadcasterName, ownerId, NIMAccountManager.getInstance().getAccountDao().queryAccount().getUid(), String.valueOf(beginTime), String.valueOf(msgCount)};
		}
		
		Cursor cursor = null;
		try {
			cursor = getHolaDB().rawQuery(sql.toString(), whereArgs);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					BaseMessage msg = buildBroadcastMsg(cursor);
					if (msg != null) {
						rsp.add(0, msg);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
        	Print.w(TAG, "queryHistoryMsgs -- Query messages from db error. info="
        			+ e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rsp;
	}

	/**
	 * Maps broadcaster name to its number of unread (is_read = 0) messages. Broadcasters with no
	 * unread rows are absent from the map, not zero.
	 */
	public HashMap<String, Integer> queryUnreadCounts(String ownerId) {
		HashMap<String, Integer> rsp = new HashMap<String, Integer>();

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append("broadcaster_name").append(", ");
		sql.append("count(DISTINCT(");
		sql.append("_id").append("))");
		sql.append(" FROM ").append("broadcast");
		sql.append(" WHERE ");
		sql.append("is_read").append("=").append(0);
		// Only the exact ownerId matches here. Unlike the other queries, rows stored under the
		// current account uid are not added in.
		sql.append(" AND ").append("owner_id").append("=?");
		sql.append(" GROUP BY ").append("broadcaster_name").append(";");
		
        String[] whereArgs = new String[] { ownerId };
        
		Cursor cursor = null;
		try {
			cursor = getHolaDB().rawQuery(sql.toString(), whereArgs);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					rsp.put(cursor.getString(0), cursor.getInt(1));
					
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
        	Print.w(TAG, "queryUnreadCounts --  db execute failed. info=" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rsp;
	}
	
	/**
	 * Rebuilds a message from the current cursor row. The stored type text picks the subclass,
	 * mime and numeric type.
	 */
	private BaseMessage buildBroadcastMsg(Cursor csr) {
		String type = csr.getString(csr.getColumnIndex("type"));
		BaseMessage message = null;

		if (type.equalsIgnoreCase("Text")) {
			message = new MessageOfText();
			message.setMime("Text");
			message.setType(7);
		} else if (type.equalsIgnoreCase("Sticker")) {
			message = new MessageOfSticker();
			message.setMime("Sticker");
			message.setType(14);
		} else if (type.equalsIgnoreCase("Audio")) {
			message = new MessageOfAudio();
			message.setMime("Audio");
			message.setType(9);
		} else if (type.equalsIgnoreCase("Image")) {
			message = new MessageOfImage();
			message.setMime("Image");
			message.setType(8);
		} else if (type.equalsIgnoreCase("AnyFile")) {
			message = new MessageOfAnyFile();
			message.setMime("AnyFile");
			message.setType(11);
		} else if (type.equalsIgnoreCase("Video")) {
			message = new MessageOfVideo();
			message.setMime("Video");
			message.setType(12);
		} else {
			message = new MessageOfText();
			message.setMime("Text");
			message.setType(7);
		}
		
		message.setMsgSerialNum(csr.getString(csr.getColumnIndex("pmid")));
		message.setContent(csr.getString(csr.getColumnIndex("content")));
		message.setMsgTime(csr.getLong(csr.getColumnIndex("time")));
		message.setReadStatus(csr.getInt(csr.getColumnIndex("is_read")));
		message.setMyProfileId(csr.getString(csr.getColumnIndex("owner_id")));
		String broadcasterName = csr.getString(csr.getColumnIndex("broadcaster_name"));
		// broadcast messages are always incoming
		message.setDirection(2);
		// Conversation id and peer id are both the broadcaster name, which is why queryLastMsgs
		// can key its result by getConvId().
		message.setConvId(broadcasterName);
		message.setAnotherProfileId(broadcasterName);
		message.setBroadcast(true);
		
		return message;
	}
	
	/**
	 * Empty serial number, owner, mime or content are left out of the values. On update this keeps
	 * the stored column unchanged instead of clearing it.
	 */
	private ContentValues convertToCV(BaseMessage message) {
		ContentValues values = new ContentValues();

        if (!TextUtils.isEmpty(message.getMsgSerialNum())) {
            values.put("pmid", message.getMsgSerialNum());
        }

        if (!TextUtils.isEmpty(message.getMyProfileId())) {
            values.put("owner_id", message.getMyProfileId());
        }

        if (!TextUtils.isEmpty(message.getMime())) {
            values.put("type", message.getMime());
        }

        if (!TextUtils.isEmpty(message.getContent())) {
            values.put("content", message.getContent());
        }
        
        // Broadcaster name and time are always written, even when empty or 0.
        values.put("broadcaster_name", message.getConvId());
        values.put("time", message.getMsgTime());
        
        // Image and audio messages need no extra values.
        if (!message.getMime().equalsIgnoreCase("Image")) {
        	message.getMime().equalsIgnoreCase("Audio");
        }
        

        return values;
	 }
}
