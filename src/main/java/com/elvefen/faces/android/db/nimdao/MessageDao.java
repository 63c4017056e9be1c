/*
 * Stores chat messages in the SQLite message table and reads them back as BaseMessage objects,
 * taking the database handle from FreeppDb on every call. All writes go through convertToCV, which
 * copies only the fields of a BaseMessage that hold non-default values. Every row read goes
 * through buildMsg, which picks the concrete message class from the type column and fills it from
 * the cursor. Most queries are scoped by conv_id and my_profileid and sort by msg_time, then
 * msg_serial_num, descending; several list queries then reverse the rows into oldest-first order.
 * Failures are logged and turned into -2, -1, 0, null or empty results rather than thrown, except
 * where arguments are built outside the try blocks.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.MessageTable;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.MessageOfRule;
import com.elvefen.faces.android.manager.JscManager;
import com.elvefen.faces.android.push.message.Read;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds no instance state: every method reaches the database through getHolaDB, so any instance
 * behaves like any other and the static members need no instance at all.
 */
public class MessageDao implements MessageTable {

	/**
	 * Log tag passed to Print with every failure message written by this class.
	 */
	private static final String TAG = "MessageDao";

	/**
	 * Fetches the database from the FreeppDb singleton on every call instead of caching it, so
	 * each operation uses whatever handle the singleton holds at that moment.
	 */
	private static SQLiteDatabase getHolaDB() {
		return FreeppDb.getInstance().getSqlDateBase();
	}

	/**
	 * Upserts keyed by the pair (msg_serial_num, my_profileid), with isMsgExist choosing between
	 * insert and updateMsg. A null message or an empty serial number returns -2 without touching
	 * the database. On insert the result is the new row id, or -1 as SQLiteDatabase.insert reports
	 * a failed insert; on update it is the number of rows changed; any thrown exception leaves -2.
	 */
	public long addMsg(BaseMessage msg) {
		if (null == msg || TextUtils.isEmpty(msg.getMsgSerialNum())) {
			return -2;
		}

		long rs = -2;
		// Built once before the branch but only used by the insert, because updateMsg converts msg
		// again on its own.
		ContentValues msgCV = convertToCV(msg);

		try {
			// isMsgExist reports false when its own query fails, so a read error here falls
			// through to an insert attempt.
			if (!isMsgExist(msg.getMsgSerialNum(), msg.getMyProfileId())) {
				rs = getHolaDB().insert("message", null, msgCV);
			} else {
				rs = updateMsg(msg);
			}
		} catch (Exception e) {
			Print.w(TAG, "addMsg -- Insert message to db failed. info=" + e.getMessage());
		}
		return rs;
	}


	/**
	 * Overwrites only the columns that convertToCV fills in, so fields left at their unset values
	 * in msg keep what is stored. Returns the number of rows matched by serial number and profile,
	 * normally 0 or 1, or -2 for null input or a thrown exception.
	 */
	public static long updateMsg(BaseMessage msg) {
		if (null == msg) {
			return -2;
		}

		long rs = -2;
		final String whereClause = String.format("%s=? AND %s=?", "msg_serial_num",
				"my_profileid");
		String[] whereArgs = {msg.getMsgSerialNum(), msg.getMyProfileId()};
		ContentValues msgCV = convertToCV(msg);

		try {
			rs = getHolaDB().update("message", msgCV, whereClause, whereArgs);
		} catch (Exception e) {
			Print.w(TAG, "updateMsg -- Update message in db failed. info=" + e.getMessage());
		}

		return rs;
	}


	/**
	 * Finds the row by the old serial number, the message's profile and direction 1, then writes
	 * every set field of msg into it, including msg's current serial number, so the row is
	 * re-keyed in place instead of duplicated. Rows of any other direction are never touched.
	 * Returns the rows changed, or -2 on failure.
	 */
	public long updateMsgSerialNum(BaseMessage msg, String oldMsgSerialNum) {
		final String whereClause = String.format("%s=? AND %s=? AND %s=?", "msg_serial_num",
				"my_profileid", "direction");
		String[] whereArgs = {oldMsgSerialNum, msg.getMyProfileId(), String.valueOf(1)};
		ContentValues msgCV = convertToCV(msg);

		long rs = -2;
		try {
			rs = getHolaDB().update("message", msgCV, whereClause, whereArgs);
		} catch (Exception e) {
			Print.w(TAG, "updateMsg -- Update message in db failed. info=" + e.getMessage());
		}

		return rs;
	}

	/**
	 * Matches on serial number and profile only, in any direction, and copies every set field of
	 * msg into that row. The serial number written is msg's own, which can differ from the
	 * msgSerialNum used to find the row. Returns the rows changed, or -2 on failure.
	 */
	public long updateMsgWithdrawBySerialNum(BaseMessage msg, String msgSerialNum) {
		final String whereClause = String.format("%s=? AND %s=?", "msg_serial_num",
				"my_profileid", "direction");
		String[] whereArgs = {msgSerialNum, msg.getMyProfileId()};
		ContentValues msgCV = convertToCV(msg);

		long rs = -2;
		try {
			rs = getHolaDB().update("message", msgCV, whereClause, whereArgs);
		} catch (Exception e) {
			Print.w(TAG, "updateMsg -- Update message in db failed. info=" + e.getMessage());
		}

		return rs;
	}

	/**
	 * Moves read_status from 0 to 1 for every direction-2 row of one conversation and profile;
	 * rows already at 1 or of another direction stay as they are. The result is 1 whenever execSQL
	 * completes, even when nothing matched, since execSQL reports no row count. Only an
	 * SQLException yields -2; other runtime exceptions reach the caller.
	 */
	public long updateMsgHasRead(String convId, String myProfileId) {
		StringBuilder sqlBuilder = new StringBuilder()
				.append("UPDATE ")
				.append("message").append(" SET ")
				.append("read_status").append("=").append(1)
				.append(" WHERE ")
				.append("conv_id").append("=").append("?")
				.append(" AND ")
				.append("my_profileid").append("=").append("?")
				.append(" AND ")
				.append("direction").append("=").append(2)
				.append(" AND ")
				.append("read_status").append("=").append(0);
        String[] selParams = { convId, myProfileId };

        long result = 1;
        try {
            getHolaDB().execSQL(sqlBuilder.toString(), selParams);
        } catch (SQLException e) {
            Print.w(TAG, "updateMsgHasRead -- db execute failed. info=" + e.getMessage());
            result = -2;
        }
        return result;
    }


    /**
     * Same shape as updateMsgHasRead but aimed at one message: pid is matched against my_profileid
     * and msgSerialNum against msg_serial_num, and receive_status moves from 0 to 1 for
     * direction-2 rows only. Returns 1 whenever execSQL completes and -2 on SQLException.
     */
    public long updateReceivedStatusHasRead(String pid, String msgSerialNum) {
        StringBuilder sqlBuilder = new StringBuilder()
                .append("UPDATE ")
                .append("message").append(" SET ")
                .append("receive_status").append("=").append(1)
                .append(" WHERE ")
                .append("my_profileid").append("=").append("?")
                .append(" AND ")
                .append("msg_serial_num").append("=").append("?")
                .append(" AND ")
                .append("direction").append("=").append(2)
                .append(" AND ")
                .append("receive_status").append("=").append(0);
        String[] selParams = { pid, msgSerialNum };

        long result = 1;
        try {
            getHolaDB().execSQL(sqlBuilder.toString(), selParams);
        } catch (SQLException e) {
            Print.w(TAG, "updateMsgHasRead -- db execute failed. info=" + e.getMessage());
            result = -2;
        }
        return result;
    }


    /**
     * Sets both read_status and receive_status to 1 for direction-2 rows of the conversation whose
     * msg_time is at or before timestamp. Example: with timestamp 5000, unread rows at 4999 and
     * 5000 change and a row at 5001 does not. The filter checks only read_status=0, so a row that
     * is already read keeps its receive_status even when that is still 0.
     */
    public long updateMsgHasReadBeforeTime(String convId, String myProfileId, long timestamp) {
        final StringBuilder sqlBuilder = new StringBuilder()
                .append("UPDATE ")
                .append("message").append(" SET ")
                .append("read_status").append("=").append(1)
                .append(", ")
                .append("receive_status").append("=").append(1)
                .append(" WHERE ")
                .append("conv_id").append("=").append("?")
                .append(" AND ")
                .append("my_profileid").append("=").append("?")
                .append(" AND ")
                .append("msg_time").append("<=").append("?")
                .append(" AND ")
                .append("direction").append("=").append(2)
                .append(" AND ")
                .append("read_status").append("=").append(0);
        final String[] selParams = { convId, myProfileId, String.valueOf(timestamp) };

        long result = 1;
        try {
            getHolaDB().execSQL(sqlBuilder.toString(), selParams);
        } catch (SQLException e) {
            Print.w(TAG, "updateMsgHasRead -- db execute failed. info=" + e.getMessage());
            result = -2;
        }
        return result;
    }


    // MRD(message read):
    public long updateMRDs(List<String> msgSerialNumList) {
        // Sets sender_status 4 and read_status 1 on every row whose serial number is in the list,
        // across all profiles and directions. One placeholder is appended per entry and the
        // trailing comma is trimmed, so three serials give IN(?,?,?). A null list throws before
        // the try block is reached.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("UPDATE ");
        sqlBuilder.append("message");
        sqlBuilder.append(" SET ");
        sqlBuilder.append("sender_status").append("=").append(4);
        sqlBuilder.append(",");
        sqlBuilder.append("read_status").append("=").append(1);
        sqlBuilder.append(" WHERE ");
        sqlBuilder.append("msg_serial_num").append(" IN(");
        for (String serialNum : msgSerialNumList) {
            sqlBuilder.append("?,");
        }
        // With an empty list there is no comma to trim, so this removes the opening parenthesis
        // instead; execSQL then throws and the method returns -1.
        sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
        sqlBuilder.append(");");

        long result = 1;
        try {
            // toArray yields an Object[], which execSQL accepts as bind arguments, bound one per
            // placeholder in list order.
            getHolaDB().execSQL(sqlBuilder.toString(), msgSerialNumList.toArray());
        } catch (Exception e) {
            Print.w(TAG, "updateMRDs --  db execute failed. info=" + e.getMessage());
            result = -1;
        }
        return result;
    }


    /**
     * Sets sender_status 4 and stores readMsg's count in read_count for the one row whose serial
     * number is readMsg.getInfo().getMid() under the profile readMsg.getPid(). Returns 1 whenever
     * execSQL completes and -1 if it throws.
     */
    public long updateMrdWithCount(Read readMsg) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("UPDATE ");
        sqlBuilder.append("message");
        sqlBuilder.append(" SET ");
        sqlBuilder.append("sender_status").append("=").append(4);
        sqlBuilder.append(",");
        sqlBuilder.append("read_count").append("=").append("?");
        sqlBuilder.append(" WHERE ");
        sqlBuilder.append("msg_serial_num").append("=?");
        sqlBuilder.append(" AND ");
        sqlBuilder.append("my_profileid").append("=?");

        // The arguments are built before the try block, so a null readMsg or a null info object
        // throws straight to the caller instead of returning -1. Placeholder order is read_count,
        // then msg_serial_num, then my_profileid.
        String[] selParams = { String.valueOf(readMsg.getCount()), readMsg.getInfo().getMid(), readMsg.getPid() };
        long result = 1;
        try {
            getHolaDB().execSQL(sqlBuilder.toString(), selParams);
        } catch (Exception e) {
            Print.w(TAG, "updateMrdWithCount --  db execute failed. info=" + e.getMessage());
            result = -1;
        }
        return result;
    }


    /**
     * Moves matching rows to sender_status 3 but skips rows already at 4, so a row that updateMRDs
     * or updateMrdWithCount set to 4 is never moved back to 3 by a later call. Matching is by
     * serial number only, across all profiles.
     */
    public long updateMRVs(List<String> msgSerialNumList) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("UPDATE ");
        sqlBuilder.append("message");
        sqlBuilder.append(" SET ");
        sqlBuilder.append("sender_status").append("=").append(3);
        sqlBuilder.append(" WHERE ");
        sqlBuilder.append("sender_status").append("!=").append(4);
        sqlBuilder.append(" AND ");
        sqlBuilder.append("msg_serial_num").append(" IN(");

        for (String serialNum : msgSerialNumList) {
            sqlBuilder.append("?,");
        }
        // Same trimming as in updateMRDs: an empty list removes the parenthesis instead of a
        // comma, execSQL throws and the result is -1.
        sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
        sqlBuilder.append(");");

        long result = 1;
        try {
            getHolaDB().execSQL(sqlBuilder.toString(), msgSerialNumList.toArray());
        } catch (Exception e) {
            Print.w(TAG, "updateMRVs --  db execute failed. info=" + e.getMessage());
            result = -1;
        }
        return result;
    }


    /**
     * Returns the row matching serial number and profile, built by buildMsg, or null when no row
     * matches, buildMsg yields null, or the query throws. The cursor is closed in finally on every
     * path.
     */
    public BaseMessage querySingleMsg(String msgSerialNum, String myProfileId) {
        final String whereClause = String.format("%s=? AND %s=?", "msg_serial_num",
                "my_profileid");
        final String[] whereArgs = {msgSerialNum, myProfileId};

        BaseMessage msg = null;
        Cursor msgCursor = null;
        try {
            msgCursor = getHolaDB().query("message", null, whereClause, whereArgs, null, null, null);

            if (null != msgCursor && msgCursor.moveToFirst()) {
                msg = buildMsg(msgCursor);
            }
        } catch (Exception e) {
            Print.w(TAG, "querySingleMsg -- Query message from DB failed. info=" + e.getMessage());
        } finally {
            if (null != msgCursor) {
                msgCursor.close();
            }
        }
        return msg;
    }

    /**
     * Looks a row up by file_path alone, across all profiles and conversations. With no ORDER BY,
     * SQLite chooses which of several rows sharing a path comes first, and only that one is built.
     */
    public BaseMessage querySingleMsg(String filePath) {
        final String whereClause = String.format("%s=?", "file_path");
        final String[] whereArgs = {filePath};

        BaseMessage msg = null;
        Cursor msgCursor = null;
        try {
            msgCursor = getHolaDB().query("message", null, whereClause, whereArgs, null, null, null);

            if (null != msgCursor && msgCursor.moveToFirst()) {
                msg = buildMsg(msgCursor);
            }
        } catch (Exception e) {
            Print.w(TAG, "querySingleMsg -- Query message from DB failed. info=" + e.getMessage());
        } finally {
            if (null != msgCursor) {
                msgCursor.close();
            }
        }
        return msg;
    }


    /**
     * Returns every message of the conversation at or after the time after, with the given via, as
     * an oldest-first list. An after of 0 returns an empty list at once, so 0 cannot be used to
     * mean from the beginning. The SQL sorts newest first and each row is inserted at index 0,
     * which reverses the order; ties on msg_time fall back to msg_serial_num.
     */
    public List<BaseMessage> queryMsgs(String convId, String myProfileId, long after, String via) {
        final List<BaseMessage> msgList = new ArrayList<BaseMessage>();
		final StringBuilder builder = new StringBuilder();
		Print.d(TAG,"[Last msg Time]"+after);
                if(after == 0)
                    return msgList;
		
		builder.append("SELECT * FROM ")
		.append("message").append(" WHERE ")
		.append("conv_id").append("=").append("?")
		.append(" AND ")
		.append("my_profileid").append("=").append("?")
		.append(" AND ").append("msg_time").append(">=").append("?")
		.append(" AND ").append("via").append("=").append("?")
		.append(" ORDER BY ")
		.append("msg_time").append(" DESC, ")
		.append("msg_serial_num").append(" DESC;");
		
		final String[] selArgs = { convId, myProfileId ,String.valueOf(after),via};
		
		Cursor msgCursor = null;
		try {
			msgCursor = getHolaDB().rawQuery(builder.toString(), selArgs);
			if (null != msgCursor && msgCursor.moveToFirst()) {
				do {
					BaseMessage msg = buildMsg(msgCursor);
					if (null != msg) {
						msgList.add(0, msg);
					}
				} while (msgCursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryMsgs -- Query messages from db error. info=" + e.getMessage());
		} finally {
			if (null != msgCursor) {
				msgCursor.close();
			}
		}
		return msgList;
	}
	/**
	 * Delegates with via set to the empty string, so only rows whose via equals '' match; under
	 * SQL comparison rules a NULL via does not equal '' and is left out.
	 */
	public List<BaseMessage> queryMsgs(String convId, String myProfileId, long after) {
		
		return queryMsgs(convId, myProfileId, after, "");
	}
	
	/**
	 * Loads up to expectedCount messages older than the anchor given by before and beforeMsgId,
	 * for one conversation and via, returned oldest first. Rows at exactly the anchor time whose
	 * serial compares at or above beforeMsgId, ignoring case, are dropped, which removes the
	 * anchor itself. A before of 0 means no anchor, and the newest expectedCount rows are read.
	 * When at least expectedCount rows share the anchor's exact msg_time, the work moves to
	 * queryHistoryMsgsSameMsgTime.
	 */
	public List<BaseMessage> queryHistoryMsgs(String convId, String myProfileId, String beforeMsgId,
			long before, int expectedCount, String via) {
		
		final List<BaseMessage> msgList = new ArrayList<>();
		StringBuilder builder = new StringBuilder();
		// The same-time filter still runs in this branch, comparing against 0, so a stored row
		// whose msg_time is 0 is kept only when beforeMsgId compares above its serial number.
		if (before == 0) {
			builder.append("SELECT * FROM ")
			.append("message").append(" WHERE ")
			.append("conv_id").append("=").append("?")
			.append(" AND ")
			.append("my_profileid").append("=").append("?")
			.append(" AND ")
			.append("via").append("=").append("?")
			.append(" ORDER BY ")
			.append("msg_time").append(" DESC, ")
			.append("msg_serial_num").append(" DESC")
			.append(" LIMIT ?;");
			final String[] selArgs = { convId, myProfileId, via ,String.valueOf(expectedCount)};
			
			Cursor msgCursor = null;
			try {
				msgCursor = getHolaDB().rawQuery(builder.toString(), selArgs);
				if (null != msgCursor && msgCursor.moveToFirst()) {
					do {
						BaseMessage msg = buildMsg(msgCursor);
						if (null != msg) {
							// A row is kept when its time differs from before or its serial sorts
							// below beforeMsgId ignoring case. Example with before 1000 and
							// beforeMsgId m5: a row at 999 stays, a row at 1000 with m3 stays, and
							// rows at 1000 with m5 or m7 are dropped.
							if((msg.getMsgTime()!=before)
									||beforeMsgId.compareToIgnoreCase(msg.getMsgSerialNum())>0)
							msgList.add(0, msg);
						}
					} while (msgCursor.moveToNext());
				}
			} catch (Exception e) {
				Print.w(TAG, "queryHistoryMsgs -- Query messages from db error. info=" + e.getMessage());
			} finally {
				if (null != msgCursor) {
					msgCursor.close();
				}
			}
			return msgList;
		}else{
			// Counts the rows at exactly the anchor time. If they alone can fill a page, a LIMIT
			// applied before the in-memory filter could be used up by rows that the filter then
			// drops, so the unlimited variant is used. Example: expectedCount 20 with 25 rows at
			// time 1000 goes to queryHistoryMsgsSameMsgTime; 3 rows at 1000 stays on the LIMIT
			// query below.
			int msgTimeCount = getSameMsgTimeCount(convId, myProfileId, before, via);
			if(msgTimeCount>=expectedCount){
				//特殊处理
			return queryHistoryMsgsSameMsgTime(convId, myProfileId,beforeMsgId,before,expectedCount,via);
			}else{
				//正常处理
			builder.append("SELECT * FROM ")
			.append("message").append(" WHERE ")
			.append("conv_id").append("=").append("?")
			.append(" AND ")
			.append("my_profileid").append("=").append("?")
			.append(" AND ")
			.append("msg_time").append("<=").append("?")
			.append(" AND ")
			.append("via").append("=").append("?")
			.append(" ORDER BY ")
			.append("msg_time").append(" DESC, ")
			.append("msg_serial_num").append(" DESC")
			.append(" LIMIT ?;");
			
			// Because anchor-time rows are removed after the LIMIT, the list can hold fewer than
			// expectedCount items even when older rows exist. Example: limit 20 with three rows at
			// the anchor time whose serials are at or above beforeMsgId returns those three plus
			// 17 older rows, and 17 remain after filtering.
			final String[] selArgs = { convId, myProfileId, String.valueOf(before) ,via,String.valueOf(expectedCount)};
			Cursor msgCursor = null;
			try {
				msgCursor = getHolaDB().rawQuery(builder.toString(), selArgs);
				if (null != msgCursor && msgCursor.moveToFirst()) {
					do {
						BaseMessage msg = buildMsg(msgCursor);
						if (null != msg) {
							if((msg.getMsgTime()!=before)
									||beforeMsgId.compareToIgnoreCase(msg.getMsgSerialNum())>0)
							msgList.add(0, msg);
						}
					} while (msgCursor.moveToNext());
				}
			} catch (Exception e) {
				Print.w(TAG, "queryHistoryMsgs -- Query messages from db error. info=" + e.getMessage());
			} finally {
				if (null != msgCursor) {
					msgCursor.close();
				}
			}
			return msgList;
		}
		}
		
	}
	 /**
	  * Reads one page by position instead of by anchor. OFFSET is pageIndex*pageSize, so pageIndex
	  * 2 with pageSize 20 skips the 40 newest rows and returns rows 41 to 60, reversed into
	  * oldest-first order. Positions count from the newest row, so rows added between calls shift
	  * every later page.
	  */
	 public List<BaseMessage> queryHistoryMsgs(String convId, String myProfileId,  int pageIndex,int pageSize,
			 String via) {
	    final List<BaseMessage> msgList = new ArrayList<BaseMessage>();
	final StringBuilder builder = new StringBuilder();
	builder.append("SELECT * FROM ")
	    .append("message").append(" WHERE ")
	    .append("conv_id").append("=").append("?")
	    .append(" AND ")
	    .append("my_profileid").append("=").append("?")
	    .append(" AND ")
	    .append("via").append("=").append("?")
	    .append(" ORDER BY ")
	    .append("msg_time").append(" DESC, ")
	    .append("msg_serial_num").append(" DESC")
	    .append(" LIMIT ?")
	    .append(" OFFSET ?;");
	final String[] selArgs = { convId, myProfileId, via ,String.valueOf(pageSize),String.valueOf(pageIndex*pageSize) };
	
	Cursor msgCursor = null;
	try {
	    msgCursor = getHolaDB().rawQuery(builder.toString(), selArgs);
	    if (null != msgCursor && msgCursor.moveToFirst()) {
		do {
		    BaseMessage msg = buildMsg(msgCursor);
		    if (null != msg) {
			msgList.add(0, msg);
		    }
		} while (msgCursor.moveToNext());
	    }
	} catch (Exception e) {
	    Print.w(TAG, "queryHistoryMsgs -- Query messages from db error. info=" + e.getMessage());
	} finally {
	    if (null != msgCursor) {
		msgCursor.close();
	    }
	}
	return msgList;
    }
	 
	 /**
	  * Delegates with via set to the empty string, so the same-time split and the anchor filter
	  * apply only among rows whose via equals ''.
	  */
	 public List<BaseMessage> queryHistoryMsgs(String convId, String myProfileId, String beforeMsgId, long before,
					int expectedCount) {
		return queryHistoryMsgs(convId, myProfileId, beforeMsgId, before, expectedCount, "");
	}

    /**
     * Returns the conversation's rows with read_status 1 and receive_status 0, in any direction.
     * Rows are appended in cursor order, and with no ORDER BY that order is whatever SQLite
     * returns.
     */
    public static List<BaseMessage> querySendReadFailedMsgs(String convId, String myProfileId) {
        final List<BaseMessage> msgList = new ArrayList<>();
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ")
                .append("message").append(" WHERE ")
                .append("conv_id").append("=").append("?")
                .append(" AND ")
                .append("my_profileid").append("=").append("?")
                .append(" AND ")
                .append("read_status").append("=").append(1)
                .append(" AND ")
                .append("receive_status").append("=").append(0);
        final String[] selArgs = { convId, myProfileId };

        Cursor msgCursor = null;
        try {
            msgCursor = getHolaDB().rawQuery(builder.toString(), selArgs);
            if (null != msgCursor && msgCursor.moveToFirst()) {
                do {
                    BaseMessage msg = buildMsg(msgCursor);
                    if (null != msg) {
                        msgList.add(msg);
                    }
                } while (msgCursor.moveToNext());
            }
        } catch (Exception e) {
            Print.w(TAG, "querySendReadFailedMsgs -- Query messages from db error. info=" + e.getMessage());
        } finally {
            if (null != msgCursor) {
                msgCursor.close();
            }
        }
        return msgList;
    }


    /**
     * Wider than querySendReadFailedMsgs: every row of the conversation with receive_status 0 is
     * returned, whatever its read_status or direction, in cursor order.
     */
    public static List<BaseMessage> queryAtSendReadFailedMsgs(String convId, String myProfileId) {
        final List<BaseMessage> msgList = new ArrayList<>();
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ")
                .append("message").append(" WHERE ")
                .append("conv_id").append("=").append("?")
                .append(" AND ")
                .append("my_profileid").append("=").append("?")
                .append(" AND ")
                .append("receive_status").append("=").append(0);

        final String[] selArgs = { convId, myProfileId };

        Cursor msgCursor = null;
        try {
            msgCursor = getHolaDB().rawQuery(builder.toString(), selArgs);
            if (null != msgCursor && msgCursor.moveToFirst()) {
                do {
                    BaseMessage msg = buildMsg(msgCursor);
                    if (null != msg) {
                        msgList.add(msg);
                    }
                } while (msgCursor.moveToNext());
            }
        } catch (Exception e) {
            Print.w(TAG, "querySendReadFailedMsgs -- Query messages from db error. info=" + e.getMessage());
        } finally {
            if (null != msgCursor) {
                msgCursor.close();
            }
        }
        return msgList;
    }


    /**
     * Collects the conv_id values of direction-2 rows for one profile, leaving out ids that begin
     * with a plus sign, which the LIKE pattern matches as a plain leading character. The HashSet
     * drops the duplicates that many rows of one conversation produce, so the result carries no
     * order.
     */
    public Set<String> queryAllMsgConvIds(String myProfileId) {
        final Set<String> convIdSet = new HashSet<String>();
		final StringBuilder builder = new StringBuilder();
		builder.append("SELECT ")
		.append("conv_id")
		.append(" FROM ")
		.append("message").append(" WHERE ")
		.append("direction").append("=").append(2)
		.append(" AND ")
		.append("my_profileid").append("=").append("?")
		.append(" AND ")
		.append("conv_id").append(" NOT LIKE ").append("'+%'");
		
		final String[] selArgs = { myProfileId };
		Cursor msgCursor = null;
		try {
			msgCursor = getHolaDB().rawQuery(builder.toString(), selArgs);
			if (null != msgCursor && msgCursor.moveToFirst()) {
				do {
					String convId = msgCursor.getString(msgCursor.getColumnIndex("conv_id"));
					convIdSet.add(convId);
				} while (msgCursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryAllMsgConvIds -- Query convIds from db error. info=" + e.getMessage());
		} finally {
			if (null != msgCursor) {
				msgCursor.close();
			}
		}
		return convIdSet;
	}


    /**
     * Returns the direction-2 row with the largest msg_time across every profile and conversation,
     * or null if there is none. Only msg_time is sorted, so among rows sharing that time SQLite
     * picks which one comes back.
     */
    public BaseMessage queryLastReceivedMsg() {
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ")
                .append("message").append(" WHERE ")
                .append("direction").append("=").append(2)
                .append(" ORDER BY ")
                .append("msg_time").append(" DESC")
                .append(" LIMIT 1;");
        BaseMessage msg = null;
        Cursor msgCursor = null;
        try {
            msgCursor = getHolaDB().rawQuery(builder.toString(), null);
            if (null != msgCursor && msgCursor.moveToFirst()) {
                msg = buildMsg(msgCursor);
            }
        } catch (Exception e) {
            Print.w(TAG, "queryLastMsg -- Query last message from DB failed. info=" + e.getMessage());
        } finally {
            if (null != msgCursor) {
                msgCursor.close();
            }
        }
        return msg;
    }


    /**
     * Newest row of one conversation for one profile, in any direction; a tie on msg_time is
     * broken by the larger msg_serial_num. Returns null when the conversation has no rows or the
     * read fails.
     */
    public BaseMessage queryLastMsg(String convId, String myProfileId) {
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ")
                .append("message").append(" WHERE ")
                .append("conv_id").append("=").append("?")
                .append(" AND ")
                .append("my_profileid").append("=").append("?")
                .append(" ORDER BY ")
                .append("msg_time").append(" DESC, ")
                .append("msg_serial_num").append(" DESC")
                .append(" LIMIT 1;");
        final String[] selArgs = { convId, myProfileId };

        BaseMessage msg = null;
        Cursor msgCursor = null;
        try {
            msgCursor = getHolaDB().rawQuery(builder.toString(), selArgs);
            if (null != msgCursor && msgCursor.moveToFirst()) {
                msg = buildMsg(msgCursor);
            }
        } catch (Exception e) {
            Print.w(TAG, "queryLastMsg -- Query last message from DB failed. info=" + e.getMessage());
        } finally {
            if (null != msgCursor) {
                msgCursor.close();
            }
        }
        return msg;
    }

	/**
	 * Returns every row with sender_status 1 across all profiles and conversations, newest first;
	 * unlike the chat queries the rows are appended, not reversed.
	 */
	public List<BaseMessage> queryAllSendingMsg() {
		final List<BaseMessage> msgList = new ArrayList<BaseMessage>();
		final StringBuilder builder = new StringBuilder();
		builder.append("SELECT * FROM ")
		.append("message").append(" WHERE ")
		.append("sender_status").append("=").append(1)
		.append(" ORDER BY ")
		.append("msg_time").append(" DESC, ")
		.append("msg_serial_num").append(" DESC;");
		
		Cursor msgCursor = null;
		try {
			msgCursor = getHolaDB().rawQuery(builder.toString(), null);
			if (null != msgCursor && msgCursor.moveToFirst()) {
				do {
					BaseMessage msg = buildMsg(msgCursor);
					if (null != msg) {
						msgList.add(msg);
					}
				} while (msgCursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryLastMsg -- Query last message from DB failed. info=" + e.getMessage());
		} finally {
			if (null != msgCursor) {
				msgCursor.close();
			}
		}
		return msgList;
	}


    /**
     * Deletes every row whose my_profileid is not one of the listed values, across all
     * conversations. A null or empty list returns -2 without touching the database, which also
     * keeps an empty NOT IN () out of the SQL. Otherwise the result is the number of rows deleted,
     * or -2 on failure.
     */
    public long deleteAllDummyMsg(List<String> msgSerialNumIgnoreList) {
        if (null == msgSerialNumIgnoreList || msgSerialNumIgnoreList.size() == 0) {
            return -2;
        }

        String whereClause = String.format("%s NOT IN (", "my_profileid");

        // Appends one placeholder per value and closes with a parenthesis after the last, so two
        // values give my_profileid NOT IN (?,?).
        for (int index = 0; index < msgSerialNumIgnoreList.size(); index++) {
            whereClause += "?";

            if (index == (msgSerialNumIgnoreList.size() - 1)) {
                whereClause += ")";
            } else {
                whereClause += ",";
            }
        }

        long rs = -2;
        try {
            // toArray(new String[0]) produces the String[] that delete takes, with values bound in
            // list order.
            rs = getHolaDB().delete("message", whereClause, msgSerialNumIgnoreList.toArray(new String[0]));
        } catch (Exception e) {
            Print.w(TAG, "delSingleMsg -- Delete message from db failed. info=" + e.getMessage());
        }

        return rs;
    }

	
	/**
	 * Returns the conversation's rows whose mime is exactly 'Image' and whose withdraw_status is
	 * 0, reversed into oldest-first order by inserting each row at the front.
	 */
	public List<BaseMessage> queryAllImageMsg(String convId, String myProfileId) {
        final List<BaseMessage> msgList = new ArrayList<BaseMessage>();
		final StringBuilder builder = new StringBuilder();
		builder.append("SELECT * FROM ")
		.append("message").append(" WHERE ")
		.append("conv_id").append("=").append("?")
		.append(" AND ")
		.append("my_profileid").append("=").append("?")
		.append(" AND ")
		.append("mime").append("=").append("'Image'")
		.append(" AND ")
		.append("withdraw_status").append("=0")
		.append(" ORDER BY ")
		.append("msg_time").append(" DESC, ")
		.append("msg_serial_num").append(" DESC;");
		
		final String[] selArgs = { convId, myProfileId };
		
		Cursor msgCursor = null;
		try {
			msgCursor = getHolaDB().rawQuery(builder.toString(), selArgs);
			if (null != msgCursor && msgCursor.moveToFirst()) {
				do {
					BaseMessage msg = buildMsg(msgCursor);
					if (null != msg) {
						msgList.add(0, msg);
					}
				} while (msgCursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryLastMsg -- Query last message from DB failed. info=" + e.getMessage());
		} finally {
			if (null != msgCursor) {
				msgCursor.close();
			}
		}
		return msgList;
	}

	/**
	 * Loads the rows with the given _id values and maps each by its conv_id. The ids are written
	 * into the SQL as plain numbers, which works because Long values need no quoting. When two ids
	 * belong to one conversation, the row the cursor returns later replaces the earlier one. A
	 * null or empty list returns an empty map without a query.
	 */
	public HashMap<String, BaseMessage> queryLastMsgs(List<Long> ids) {
		final HashMap<String, BaseMessage> msgTable = new HashMap<String, BaseMessage>();
		if (null == ids || ids.size() == 0) {
			return msgTable;
		}

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT * FROM ").append("message")
				.append(" WHERE ").append("_id").append(" IN(");

		for (Long id : ids) {
			sqlBuilder.append(id.longValue()).append(",");
		}
		sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
		sqlBuilder.append(");");

		Cursor msgCursor = null;
		try {
			msgCursor = getHolaDB().rawQuery(sqlBuilder.toString(), null);
			if (null != msgCursor && msgCursor.moveToFirst()) {
				do {
					BaseMessage msg = buildMsg(msgCursor);
					if (null != msg) {
						msgTable.put(msg.getConvId(), msg);
					}
				} while (msgCursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryLastMsgs --  db execute failed. info=" + e.getMessage());
		} finally {
			if (null != msgCursor) {
				msgCursor.close();
			}
		}

		return msgTable;
	}

    /**
     * Returns the msg_time of the newest row in the whole table that has neither sender_status 5
     * nor mime 'CallLog', or 0 when there is none. Under SQL comparison rules a row with a NULL
     * mime fails the != test and is skipped. If buildMsg returns null for the chosen row,
     * getMsgTime throws inside the try and the result stays 0.
     */
    public long queryLastMsgTime() {
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ")
                .append("message").append(" WHERE ")
                .append("sender_status").append("!=").append(5)
                .append(" AND ")
                .append("mime").append("!=").append("'CallLog'")
                .append(" ORDER BY ")
                .append("msg_time").append(" DESC")
                .append(" LIMIT 1;");

        long msgTime = 0;
        Cursor msgCursor = null;
        try {
            msgCursor = getHolaDB().rawQuery(builder.toString(), null);
            if (null != msgCursor && msgCursor.moveToFirst()) {
                msgTime = buildMsg(msgCursor).getMsgTime();
            }
        } catch (Exception e) {
            Print.w(TAG, "queryLastMsg -- Query last message from DB failed. info=" + e.getMessage());
        } finally {
            if (null != msgCursor) {
                msgCursor.close();
            }
        }

        return msgTime;
    }


    /**
     * Counterpart of queryLastMsgTime limited to rows whose mime is 'CallLog', still skipping
     * sender_status 5; returns 0 when no such row exists or the row cannot be built.
     */
    public long queryLastHistoryTime() {
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ")
                .append("message").append(" WHERE ")
                .append("sender_status").append("!=").append(5)
                .append(" AND ")
                .append("mime").append("=").append("'CallLog'")
                .append(" ORDER BY ")
                .append("msg_time").append(" DESC")
                .append(" LIMIT 1;");

        long msgTime = 0;
        Cursor msgCursor = null;
        try {
            msgCursor = getHolaDB().rawQuery(builder.toString(), null);
            if (null != msgCursor && msgCursor.moveToFirst()) {
                msgTime = buildMsg(msgCursor).getMsgTime();
            }
        } catch (Exception e) {
            Print.w(TAG, "queryLastHistoryTime -- Query last history from DB failed. info=" + e.getMessage());
        } finally {
            if (null != msgCursor) {
                msgCursor.close();
            }
        }

        return msgTime;
    }


    /**
     * Newest msg_time in one conversation for one profile, with no status or mime filter; 0 when
     * the conversation is empty or the row cannot be built.
     */
    public long queryLastMsgTime(String convId, String myProfileId) {
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ")
                .append("message").append(" WHERE ")
                .append("conv_id").append("=").append("?")
                .append(" AND ")
                .append("my_profileid").append("=").append("?")
                .append(" ORDER BY ")
                .append("msg_time").append(" DESC")
                .append(" LIMIT 1;");

        final String[] selArgs = { convId, myProfileId };

        long msgTime = 0;
        Cursor msgCursor = null;
        try {
            msgCursor = getHolaDB().rawQuery(builder.toString(), selArgs);
            if (null != msgCursor && msgCursor.moveToFirst()) {
                msgTime = buildMsg(msgCursor).getMsgTime();
            }
        } catch (Exception e) {
            Print.w(TAG, "queryLastMsg -- Query last message from DB failed. info=" + e.getMessage());
        } finally {
            if (null != msgCursor) {
                msgCursor.close();
            }
        }

        return msgTime;
    }


    /**
     * Picks the direction-1 row with the highest _id whose sender_status is not 4 and returns its
     * msg_time. Because the sort is on _id and not msg_time, the row with the highest id wins even
     * when its msg_time is older than others. Returns 0 if no row qualifies.
     */
    public long queryLastUnreadMsgTime() {
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ")
                .append("message").append(" WHERE ")
                .append("direction").append("=").append(1)
                .append(" AND ")
                .append("sender_status").append("!=").append(4)
                .append(" ORDER BY ")
                .append("_id").append(" DESC")
                .append(" LIMIT 1;");

        long msgTime = 0;
        Cursor msgCursor = null;
        try {
            msgCursor = getHolaDB().rawQuery(builder.toString(), null);
            if (null != msgCursor && msgCursor.moveToFirst()) {
                msgTime = buildMsg(msgCursor).getMsgTime();
            }
        } catch (Exception e) {
            Print.w(TAG, "queryLastMsg -- Query last message from DB failed. info=" + e.getMessage());
        } finally {
            if (null != msgCursor) {
                msgCursor.close();
            }
        }

        return msgTime;
    }


    /**
     * Returns every direction-2 row with read_status 0 across all profiles and conversations, in
     * cursor order.
     */
    public List<BaseMessage> queryAllUnreadMessage() {
        final List<BaseMessage> msgList = new ArrayList<BaseMessage>();
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ")
                .append("message").append(" WHERE ")
                .append("direction").append("=").append(2)
                .append(" AND ")
                .append("read_status").append("=").append(0)
                .append(";");
        Cursor msgCursor = null;
        try {
            msgCursor = getHolaDB().rawQuery(builder.toString(), null);
            if (null != msgCursor && msgCursor.moveToFirst()) {
                do {
                    BaseMessage msg = buildMsg(msgCursor);
                    if (null != msg) {
                        msgList.add(msg);
                    }
                } while (msgCursor.moveToNext());
            }

        } catch (Exception e) {
            Print.w(TAG, "queryAllUnreadMessage -- failed. info=" + e.getMessage());
        } finally {
            if (null != msgCursor) {
                msgCursor.close();
            }
        }

        return msgList;
    }


    /**
     * True when at least one row has this serial number and profile. A failed query is logged and
     * reported as false, which addMsg then treats as a missing row.
     */
    public boolean isMsgExist(String msgSerialNum, String myProfileId) {
        boolean result = false;
        final String whereClause = String.format("%s=? AND %s=?",
                "msg_serial_num", "my_profileid");
        final String[] whereArgs = {msgSerialNum, myProfileId};

        Cursor msgCursor = null;
        try {
            msgCursor = getHolaDB().query("message", null, whereClause, whereArgs, null, null, null);
            if (null != msgCursor && msgCursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
            Print.w(TAG, "isMsgExist -- Query message from DB failed. info=" + e.getMessage());
        } finally {
            if (null != msgCursor) {
                msgCursor.close();
            }
        }
        return result;
    }

	
	/**
	 * Counts the unbroken run of unread direction-2 rows at the newest end of the conversation:
	 * rows are read newest first and counting stops at the first row that is not direction 2 with
	 * read_status 0. Example, newest to oldest: unread, unread, read, unread gives 2. profileId is
	 * matched against conv_id. Rows that buildMsg cannot build are skipped without ending the run.
	 */
	public int queryUnReadMsgCounter(String profileId, String myProfileId) {
		StringBuilder builder = new StringBuilder();
		int unreadCount = 0;
		builder.append("SELECT * FROM ")
		.append("message").append(" WHERE ")
        .append("conv_id").append("=").append("?")
        .append(" AND ")
        .append("my_profileid").append("=").append("?")
		.append(" ORDER BY ")
        .append("msg_time").append(" DESC, ")
		.append("msg_serial_num").append(" DESC");

		final String[] selParams = { profileId, myProfileId };

		Cursor msgCursor = null;
		try {
			msgCursor = getHolaDB().rawQuery(builder.toString(), selParams);
			if (null != msgCursor && msgCursor.moveToFirst()) {
				do {
					BaseMessage msg = buildMsg(msgCursor);
					if (null != msg) {
						if(msg.getDirection() == 2&&msg.getReadStatus()==0){
							unreadCount++;  
						}else{
							break;
						}
					}
				} while (msgCursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryLastMsg -- Query last message from DB failed. info=" + e.getMessage());
		} finally {
			if (null != msgCursor) {
				msgCursor.close();
			}
		}
		return unreadCount;
	}

    /**
     * Counts rows of the conversation, profile and via whose msg_time equals msgTime exactly;
     * queryHistoryMsgs uses the number to decide whether a LIMIT query can page past that
     * timestamp. Returns 0 on failure, which sends that caller down the limited path.
     */
    public int getSameMsgTimeCount(String convId, String myProfileId, long msgTime, String via) {
        int result = 0;
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ")
                .append(" count(DISTINCT(").append("_id").append("))")
                .append(" FROM ")
                .append("message")
                .append(" WHERE ")
                .append("conv_id").append("=").append("?")
                .append(" AND ")
                .append("my_profileid").append("=").append("?")
                .append(" AND ")
                .append("msg_time").append("=").append("?")
                .append(" AND ")
                .append("via").append("=").append("?");

        final String[] selParams = { convId, myProfileId,String.valueOf(msgTime),via };

        Cursor cursor = null;
        try {
            cursor = getHolaDB().rawQuery(builder.toString(), selParams);

            if (null != cursor && cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            Print.w(TAG, "getUnReadCount --  db execute failed. info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return result;
    }
    
	/**
	 * Variant of queryHistoryMsgs for anchor times shared by many rows. displayId is matched
	 * against conv_id. Rows are read newest first, those at exactly before whose serial compares
	 * at or above beforeMsgId ignoring case are skipped, and the first expectedCount survivors are
	 * kept, each inserted at the front so the result is oldest first.
	 */
	public List<BaseMessage> queryHistoryMsgsSameMsgTime(String displayId, String myProfileId,
			String beforeMsgId, long before, int expectedCount,String via ) {

		final List<BaseMessage> msgList = new ArrayList<BaseMessage>();
		final StringBuilder builder = new StringBuilder();

		String[] selParams;
		if (before == 0) {
			builder.append("SELECT * FROM ")
					.append("message").append(" WHERE ")
					.append("conv_id").append("=").append("?")
					.append(" AND ")
					.append("my_profileid").append("=")
					.append("?")
					.append(" AND ")
					.append("via").append("=").append("?")
					.append(" ORDER BY ")
					.append("msg_time").append(" DESC, ")
					.append("msg_serial_num").append(" DESC")
					.append(" LIMIT ?;");

			// With before 0 the LIMIT runs in SQL, and the skip test in the loop compares each
			// row's time against 0.
			selParams = new String[] { displayId, myProfileId, via,String.valueOf(expectedCount) };
		} else {
			builder.append("SELECT * FROM ")
					.append("message").append(" WHERE ")
					.append("conv_id").append("=").append("?")
					.append(" AND ")
					.append("my_profileid").append("=")
					.append("?").append(" AND ")
					.append("msg_time").append("<=")
					.append("?")
					.append(" AND ")
					.append("via").append("=").append("?")
					.append(" ORDER BY ")
					.append("msg_time").append(" DESC, ")
					.append("msg_serial_num").append(" DESC")
					.append(";");

			// With a nonzero before every row at or before that time is read, with no LIMIT, so
			// addCount alone enforces the page size.
			selParams = new String[] { displayId, myProfileId,
					String.valueOf(before) ,via};

		}

		Cursor msgCursor = null;
		try {
			msgCursor = getHolaDB().rawQuery(builder.toString(), selParams);
			if (null != msgCursor && msgCursor.moveToFirst()) {
				// addCount counts kept rows only, so skipped anchor-time rows do not use up the
				// page.
				int addCount = 0;

				do {
					BaseMessage msg = buildMsg(msgCursor);
					// Once addCount reaches expectedCount nothing more is added, but the loop
					// still walks the rest of the cursor to its end.
					if (null != msg && addCount < expectedCount) {
						// 一秒以内有大于1条数据
						if ((msg.getMsgTime() == before)
								&& (beforeMsgId.compareToIgnoreCase(msg
										.getMsgSerialNum()) <= 0)) {
							// continue inside a do-while jumps to the moveToNext condition, so the
							// skipped row is passed over and not read again.
							continue;
						}

						msgList.add(0, msg);
						addCount++;
					}

				} while (msgCursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryHistoryMsgs -- Query messages from db error. info=" + e.getMessage());
		} finally {
			if (null != msgCursor) {
				msgCursor.close();
			}
		}

		return msgList;
	}

    /**
     * Newest row in the whole table across all profiles, ties broken by msg_serial_num; null when
     * the table is empty or the read fails.
     */
    public BaseMessage queryLastMsg() {
        final StringBuilder builder = new StringBuilder();

        builder.append("SELECT * FROM ")
                .append("message")
                .append(" ORDER BY ")
                .append("msg_time").append(" DESC, ")
                .append("msg_serial_num").append(" DESC")
                .append(" LIMIT 1;");

        BaseMessage msg = null;
        Cursor msgCursor = null;
        try {
            msgCursor = getHolaDB().rawQuery(builder.toString(), null);
            if (null != msgCursor && msgCursor.moveToFirst()) {
                msg = buildMsg(msgCursor);
            }
        } catch (Exception e) {
           Print.w(TAG, "queryLastMsg -- Query last message from DB failed. info=" + e.getMessage());
        } finally {
            if (null != msgCursor) {
                msgCursor.close();
            }
        }
        return msg;
    }

    /**
     * Returns the newest row of the conversation that is not an unread direction-2 row. The
     * NOT(...) removes only rows that have both direction 2 and read_status 0, so rows of any
     * other direction and received rows already read both qualify.
     */
    public BaseMessage queryLastUnReadMsg(String convId, String myProfileId) {
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ")
                .append("message").append(" WHERE ")
                .append("conv_id").append("=").append("?")
                .append(" AND ")
                .append("my_profileid").append("=").append("?")
                .append(" AND NOT(")
                .append("direction").append("=").append(2)
                .append(" AND ")
                .append("read_status").append("=").append(0)
                .append(")")
                .append(" ORDER BY ")
                .append("msg_time").append(" DESC, ")
                .append("msg_serial_num").append(" DESC")
                .append(" LIMIT 1;");
        final String[] selArgs = { convId, myProfileId };

        BaseMessage msg = null;
        Cursor msgCursor = null;
        try {
            msgCursor = getHolaDB().rawQuery(builder.toString(), selArgs);
            if (null != msgCursor && msgCursor.moveToFirst()) {
                msg = buildMsg(msgCursor);
            }
        } catch (Exception e) {
            Print.w(TAG, "queryLastMsg -- Query last message from DB failed. info=" + e.getMessage());
        } finally {
            if (null != msgCursor) {
                msgCursor.close();
            }
        }
        return msg;
    }

    /**
     * Counts unread direction-2 rows for one profile across all conversations, restricted by the
     * via condition, so rows carrying a via value are not in this total. An aggregate without
     * GROUP BY always returns one row, so the result is 0 rather than missing when nothing
     * matches.
     */
    public int getUnReadCount(String myProfileId) {
        int unRead = 0;
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ")
                .append(" count(DISTINCT(").append("_id").append("))")
                .append(" FROM ")
                .append("message")
                .append(" WHERE ")
                .append("direction").append("=").append(2)
                .append(" AND ")
                .append("read_status").append("=")
                .append(0).append(" AND ")
                .append("my_profileid").append("=").append("?")
                .append(" AND ").append("via").append("=\"\"");

        final String[] selParams = { myProfileId };

        Cursor cursor = null;
        try {
            cursor = getHolaDB().rawQuery(builder.toString(), selParams);

            if (null != cursor && cursor.moveToFirst()) {
                unRead = cursor.getInt(0);
            }
        } catch (Exception e) {
            Print.w(TAG, "getUnReadCount --  db execute failed. info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return unRead;
    }


    /**
     * conv_id is selected alongside the count, so the count is read from column 1, not 0. Without
     * GROUP BY the aggregate returns exactly one row, giving 0 when the conversation has no unread
     * direction-2 rows for this profile.
     */
    public int getUnreadCount(String displayId, String myProfileId) {
        int unRead = 0;
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ")
                .append("conv_id").append(", ")
                .append("count(DISTINCT(").append("_id").append("))")
                .append(" FROM ")
                .append("message").append(" WHERE ")
                .append("direction").append("=").append(2)
                .append(" AND ")
                .append("read_status").append("=").append(0)
                .append(" AND ")
                .append("conv_id").append("=").append("?")
                .append(" AND ")
                .append("my_profileid").append("=").append("?");

        final String[] selParams = { displayId, myProfileId };

        Cursor cursor = null;
        try {
            cursor = getHolaDB().rawQuery(builder.toString(), selParams);

            if (null != cursor && cursor.moveToFirst()) {
                unRead = cursor.getInt(1);
            }
        } catch (Exception e) {
            Print.w(TAG, "getUnreadCount --  db execute failed. info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return unRead;
    }


    /**
     * Unread direction-2 rows in the whole table, with every profile and via included; the empty
     * bind array matches the query, which has no placeholders.
     */
    public int getAllUnReadCount() {
        int unRead = 0;
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ")
                .append(" count(DISTINCT(").append("_id").append("))")
                .append(" FROM ")
                .append("message").append(" WHERE ")
                .append("direction").append("=").append(2)
                .append(" AND ")
                .append("read_status").append("=").append(0);

        final String[] selParams = new String[] {};

        Cursor cursor = null;
        try {
            cursor = getHolaDB().rawQuery(builder.toString(), selParams);

            if (null != cursor && cursor.moveToFirst()) {
                unRead = cursor.getInt(0);
            }
        } catch (Exception e) {
            Print.w(TAG, "getAllUnReadCount --  db execute failed. info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return unRead;
    }


    /**
     * Runs one count query per conversation id and puts an entry for every id, 0 included, so the
     * map has exactly the keys of the set. Unlike queryUnreadCounts, the counts are not limited to
     * one profile.
     */
    public HashMap<String, Integer> getAllUnReadCounts(Set<String> convIdSet) {
        HashMap<String, Integer> result = new HashMap<String, Integer>();

        for (String convId : convIdSet) {
            Integer unreadCount = getUnReadCountByConvId(convId);
            result.put(convId, unreadCount);
        }

        return result;
    }

    /**
     * Counts unread direction-2 rows for one conv_id across all profiles and vias; returns 0 when
     * the query fails.
     */
    private int getUnReadCountByConvId(String convId) {
        int unRead = 0;
        final String sql = "SELECT count(DISTINCT(_id)) FROM message WHERE direction=2"
                + " AND read_status=0 AND conv_id=?";
        Cursor cursor = null;
        try {
            cursor = getHolaDB().rawQuery(sql, new String[] { convId });
            if (null != cursor && cursor.moveToFirst()) {
                unRead = cursor.getInt(0);
            }
        } catch (Exception e) {
            Print.w(TAG, "getUnReadCountByConvId --  db execute failed. info=" + e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return unRead;
    }

	/**
	 * One grouped query gives the unread direction-2 count of each conversation for one profile. A
	 * conversation with no unread rows forms no group and is absent from the map, so a missing key
	 * has to be read as 0.
	 */
	public HashMap<String, Integer> queryUnreadCounts(String myProfileId) {
		final HashMap<String, Integer> resultMap = new HashMap<String, Integer>();

		final StringBuilder builder = new StringBuilder();
		builder.append("SELECT ")
		.append("conv_id").append(", ")
		.append("count(DISTINCT(").append("_id").append("))")
		.append(" FROM ")
		.append("message").append(" WHERE ")
		.append("direction").append("=").append(2)
		.append(" AND ")
		.append("read_status").append("=").append(0)
		.append(" AND ")
		.append("my_profileid").append("=").append("?")
		.append(" GROUP BY ")
		.append("conv_id").append(";");

		final String[] selArgs = { myProfileId };

		Cursor cursor = null;
		try {
			cursor = getHolaDB().rawQuery(builder.toString(), selArgs);

			if (null != cursor && cursor.moveToFirst()) {
				do {
					final String convId = cursor.getString(0);
					final int unreadCount = cursor.getInt(1);
					resultMap.put(convId, unreadCount);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryUnreadCounts --  db execute failed. info=" + e.getMessage());
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}

		return resultMap;
	}


    /**
     * Oldest unread direction-2 row of the conversation by msg_time: the whole match set is
     * queried but only the first row is built. Rows sharing the earliest msg_time come back in an
     * order SQLite chooses.
     */
    public BaseMessage getFirstUnReadMsg(String convId, String myProfileId) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ")
                .append("message").append(" WHERE ")
                .append("conv_id").append("=").append("?")
                .append(" AND ")
                .append("my_profileid").append("=").append("?")
                .append(" AND ")
                .append("direction").append("=").append(2)
                .append(" AND ")
                .append("read_status").append("=").append(0)
                .append(" ORDER BY ")
                .append("msg_time").append(" ASC;");

        final String[] selArgs = { convId, myProfileId };

        BaseMessage msg = null;
        Cursor msgCursor = null;
        try {
            msgCursor = getHolaDB().rawQuery(builder.toString(), selArgs);
            if (null != msgCursor && msgCursor.moveToFirst()) {
                msg = buildMsg(msgCursor);
            }
        } catch (Exception e) {
            Print.w(TAG, "getFirstUnReadMsg -- Query last message from DB failed. info=" + e.getMessage());
        } finally {
            if (null != msgCursor) {
                msgCursor.close();
            }
        }

        return msg;
    }


    /**
     * Returns another_profileid from every row of the conversation apart from the excluded types,
     * in cursor order with duplicates kept, so one participant appears once per message. The type
     * and id are read straight from the cursor without buildMsg, so rows of any type are seen.
     */
    public List<String> getAllMsgProfileIdsByConvId(String convId, String myProfileId) {
        final List<String> members = new ArrayList<String>();
        final StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ")
                .append("message").append(" WHERE ")
                .append("conv_id").append("=").append("?")
                .append(" AND ")
                .append("my_profileid").append("=").append("?")
                .append(";");

        final String[] selArgs = { convId, myProfileId };

        List<String> myProfileIdList1 = new ArrayList<>();
        List<String> myProfileIdIdList2 = new ArrayList<>();
        List<String> otherMembers = new ArrayList<>();
        Cursor msgCursor = null;
        try {
            msgCursor = getHolaDB().rawQuery(builder.toString(), selArgs);
            if (null != msgCursor && msgCursor.moveToFirst()) {
                do {
                    int type = msgCursor.getInt(msgCursor.getColumnIndex("type"));

                    // skip message types 16, 17 and 29
                    if (type == 16
                            || type == 17
                            || type == 29) {
                        // continue jumps to the while condition, so the cursor still advances past
                        // the excluded row.
                        continue;
                    }

                    String anotherPid = msgCursor.getString(msgCursor.getColumnIndex("another_profileid"));
                    otherMembers.add(anotherPid);
                } while (msgCursor.moveToNext());
            }
        } catch (Exception e) {
            Print.w(TAG, "getAllMsgProfileIdsByConvId -- execute db error, info=" + e.getMessage());
        } finally {
            if (msgCursor != null) {
                msgCursor.close();
            }
        }

        members.addAll(myProfileIdList1);
        members.addAll(myProfileIdIdList2);
        members.addAll(otherMembers);

        return members;
    }


    /**
     * Deletes the message keyed by serial number and profile; returns the rows removed, 0 if none
     * matched, or -2 on failure.
     */
    public long deleteSingleMsg(String msgSerialNum, String myProfileId) {
        final String whereClause = String.format("%s=? AND %s=?", "msg_serial_num", "my_profileid");
        final String[] whereArgs = {msgSerialNum, myProfileId};

        long rs = -2;
        try {
            rs = getHolaDB().delete("message", whereClause, whereArgs);
        } catch (Exception e) {
            Print.w(TAG, "delSingleMsg -- Delete message from db failed. info=" + e.getMessage());
        }

        return rs;
    }


    /**
     * Removes every message stored under the profile, in all conversations; returns the row count
     * or -2.
     */
    public long deleteMsgsByPid(String myProfileId) {
        final String whereClause = String.format("%s = ?", "my_profileid");
        final String[] whereArgs = {myProfileId};

        long rs = -2;
        try {
            rs = getHolaDB().delete("message", whereClause, whereArgs);
        } catch (Exception e) {
            Print.w(TAG, "deleteMsgByPid -- Delete messages from db failed. info=" + e.getMessage());
        }

        return rs;
    }


    /**
     * Clears one conversation for one profile only; rows of other profiles with the same conv_id
     * stay.
     */
    public long deleteMsgsByConvId(String convId, String myProfileId) {
        final String whereClause = String.format("%s=? AND %s=?", "conv_id", "my_profileid");
        final String[] whereArgs = {convId, myProfileId};

        long rs = -2;
        try {
            rs = getHolaDB().delete("message", whereClause, whereArgs);
        } catch (Exception e) {
            Print.w(TAG, "delMsgs -- Delete messages from db are failed. info=" + e.getMessage());
        }

        return rs;
    }
    
	/**
	 * Copies into ContentValues only the fields that differ from their unset marker: empty
	 * strings, -1 for type and receive_status, zero or less for most counts, statuses and times,
	 * and a negative withdraw_status. Because update writes only the keys present, these markers
	 * mean keep the stored column. As a result an update cannot put read_status back to 0, clear
	 * is_group or is_bot_auto_reply, or empty a text column.
	 */
	private static ContentValues convertToCV(BaseMessage msg) {

        ContentValues cv = new ContentValues();
        // A null message yields an empty ContentValues instead of throwing.
        if (null == msg) {
            return cv;
        }

        if (!TextUtils.isEmpty(msg.getMsgSerialNum())) {
            cv.put("msg_serial_num", msg.getMsgSerialNum());
        }
        if (!TextUtils.isEmpty(msg.getConvId())) {
            cv.put("conv_id", msg.getConvId());
        }
        if (!TextUtils.isEmpty(msg.getMyProfileId())) {
            cv.put("my_profileid", msg.getMyProfileId());
        }
        if (!TextUtils.isEmpty(msg.getAnotherProfileId())) {
            cv.put("another_profileid", msg.getAnotherProfileId());
        }
        if (!TextUtils.isEmpty(msg.getMime())) {
            cv.put("mime", msg.getMime());
        }
        if (msg.getType() != -1) {
            cv.put("type", msg.getType());
        }
        if (msg.getDirection() > 0) {
            cv.put("direction", msg.getDirection());
        }
        if (msg.getSenderStatus() > 0) {
            cv.put("sender_status", msg.getSenderStatus());
        }
        // Only a positive read_status is written: an insert with read_status 0 omits the column,
        // and an update leaves the stored value unchanged.
        if (msg.getReadStatus() > 0) {
            cv.put("read_status", msg.getReadStatus());
        }
        if (msg.getReceiveStatus() != -1) {
            cv.put("receive_status", msg.getReceiveStatus());
        }
        if (msg.getThumbnailDownloadStatus() > 0) {
            cv.put("thumbnail_download_status", msg.getThumbnailDownloadStatus());
        }
        if (msg.getFileDownloadStatus() > 0) {
            cv.put("file_download_status", msg.getFileDownloadStatus());
        }
        if (!TextUtils.isEmpty(msg.getContent())) {
            cv.put("content", msg.getContent());
        }
        if (msg.getMsgTime() > 0) {
            cv.put("msg_time", msg.getMsgTime());
        }
        if (msg.getMsgCreateTime() > 0) {
            cv.put("create_time", msg.getMsgCreateTime());
        }
        if (!TextUtils.isEmpty(msg.getFilePath())) {
            cv.put("file_path", msg.getFilePath());
        }
        if (!TextUtils.isEmpty(msg.getThumbPath())) {
            cv.put("thumbnail_path", msg.getThumbPath());
        }
        if (!TextUtils.isEmpty(msg.getFileLocal())) {
            cv.put("file_local", msg.getFileLocal());
        }
        if (!TextUtils.isEmpty(msg.getThumbLocal())) {
            cv.put("thumbnail_local", msg.getThumbLocal());
        }
        if (msg.getDuration() > 0) {
            cv.put("duration", msg.getDuration());
        }
        // is_group is written only when true; false is expressed by leaving the column out, so an
        // update never turns it off.
        if (msg.isGroup()) {
            cv.put("is_group", 1);
        }
        if (msg.getReadCount() > 0) {
            cv.put("read_count", msg.getReadCount());
        }
        if (msg.getLength() > 0) {
            cv.put("length", msg.getLength());
        }
        if (!TextUtils.isEmpty(msg.getFileName())) {
            cv.put("file_name", msg.getFileName());
        }
        if(!TextUtils.isEmpty(msg.getVia())){
            cv.put("via",msg.getVia());
        }
        if (msg.isBotAutoReply()) {
            cv.put("is_bot_auto_reply", 1);
        }
        // is_translate is always written, as the stored text or an empty string, so any update
        // with no value in msg replaces a previously stored value with an empty string.
        if(!TextUtils.isEmpty(msg.isTranslate())){
            cv.put("is_translate",msg.isTranslate());
        }else{
            cv.put("is_translate","");
        }
        // withdraw_status 0 is written, unlike most other statuses, so an update can reset it to
        // 0; only negative values are omitted.
        if (msg.getWithdrawStatus() >= 0){
            cv.put("withdraw_status",msg.getWithdrawStatus());
        }
        return cv;
    }

    /**
     * Builds a message from the cursor's current row: BaseMessage.instanceMessage picks the object
     * from the type column, and if it returns null the row yields null, which the list queries
     * skip. Every column is looked up by name, so the cursor must include every column read here,
     * as the SELECT * queries in this class do.
     */
    public static BaseMessage buildMsg(Cursor msgCursor) {
        BaseMessage msg = BaseMessage.instanceMessage(msgCursor.getInt(msgCursor.getColumnIndex("type")));

        if (msg != null) {
            msg.setId(msgCursor.getLong(msgCursor.getColumnIndex("_id")));
            msg.setMsgSerialNum(msgCursor.getString(msgCursor.getColumnIndex("msg_serial_num")));
            msg.setConvId(msgCursor.getString(msgCursor.getColumnIndex("conv_id")));
            msg.setMyProfileId(msgCursor.getString(msgCursor.getColumnIndex("my_profileid")));
            msg.setAnotherProfileId(msgCursor.getString(msgCursor.getColumnIndex("another_profileid")));
            msg.setMime(msgCursor.getString(msgCursor.getColumnIndex("mime")));
            msg.setType(msgCursor.getInt(msgCursor.getColumnIndex("type")));
            msg.setDirection(msgCursor.getInt(msgCursor.getColumnIndex("direction")));
            msg.setSenderStatus(msgCursor.getInt(msgCursor.getColumnIndex("sender_status")));
            msg.setReadStatus(msgCursor.getInt(msgCursor.getColumnIndex("read_status")));
            msg.setReceiveStatus(msgCursor.getInt(msgCursor.getColumnIndex("receive_status")));
            msg.setThumbnailDownloadStatus(msgCursor.getInt(msgCursor.getColumnIndex("thumbnail_download_status")));
            msg.setFileDownloadStatus(msgCursor.getInt(msgCursor.getColumnIndex("file_download_status")));
            msg.setContent(msgCursor.getString(msgCursor.getColumnIndex("content")));
            msg.setMsgTime(msgCursor.getLong(msgCursor.getColumnIndex("msg_time")));
            msg.setMsgCreateTime(msgCursor.getLong(msgCursor.getColumnIndex("create_time")));
            msg.setFilePath(msgCursor.getString(msgCursor.getColumnIndex("file_path")));
            msg.setThumbPath(msgCursor.getString(msgCursor.getColumnIndex("thumbnail_path")));
            msg.setFileLocal(msgCursor.getString(msgCursor.getColumnIndex("file_local")));
            msg.setThumbLocal(msgCursor.getString(msgCursor.getColumnIndex("thumbnail_local")));
            msg.setDuration(msgCursor.getLong(msgCursor.getColumnIndex("duration")));
            msg.setGroup(msgCursor.getInt(msgCursor.getColumnIndex("is_group")) == 1);
            msg.setReadCount(msgCursor.getInt(msgCursor.getColumnIndex("read_count")));
            msg.setLength(msgCursor.getLong(msgCursor.getColumnIndex("length")));
            msg.setFileName(msgCursor.getString(msgCursor.getColumnIndex("file_name")));
            msg.setVia(msgCursor.getString(msgCursor.getColumnIndex("via")));
            msg.setBotAutoReply(msgCursor.getInt(msgCursor.getColumnIndex("is_bot_auto_reply")) == 1);
            msg.setTranslate(msgCursor.getString(msgCursor.getColumnIndex("is_translate")));
            msg.setWithdrawStatus(msgCursor.getInt(msgCursor.getColumnIndex("withdraw_status")));

            // A MessageOfRule row's content is used as a room id, and the rule returned by the
            // rule DAO from JscManager is attached, so each such row costs one extra DAO call.
            if(msg instanceof  MessageOfRule){
                String roomId = msgCursor.getString(msgCursor.getColumnIndex("content"));
                msg.setRule(JscManager.getInstance().getRuleDao().queryRule(roomId));
            }

        }
        return msg;
    }

}
