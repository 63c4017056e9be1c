/*
 * Stores and reads social feed moments in a local SQLite database, together with the comments,
 * remark and moments_attach rows that point back to each moment through its moment_id text. One
 * database handle is taken from FreeppDb when the object is built, and every method works on it.
 * Single-row writes build ContentValues with convertToCV. The bulk sync methods
 * insertOrUpdateMoments and insertOrUpdateMoment compile SQLiteStatement inserts and run inside
 * one transaction. Reads turn rows into Moment objects through buildMoment, which runs the
 * attachment, comment and remark queries again for each moment row. Most writers return a row
 * count or row id, and -2 after an exception they catch.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Message;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.BaseMoment;
import com.elvefen.faces.android.entity.moment.Comment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.entity.moment.Remark;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.MomentManagerUiMessage;
import com.elvefen.faces.android.ui.moments.FriendMomentItem;
import com.elvefen.faces.android.ui.moments.MomentsAudioHelper;
import com.elvefen.faces.android.utility.Md5Util;
import com.elvefen.faces.android.utility.Print;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The handle is read once in the constructor and kept in m_db. Nothing in this class refreshes it
 * afterwards.
 */
public class MomentsDao {
	private static final String TAG = MomentsDao.class.getSimpleName();
	/**
	 * This handle is shared by every method. It may be null if FreeppDb had none. Only some
	 * methods check for that and return null or false; the rest assume it is set.
	 */
	private SQLiteDatabase m_db;

	public MomentsDao() {
		// Only a warning is logged when the handle is missing. The object is still built, so
		// callers must expect null or false results from the guarded readers.
		m_db = FreeppDb.getInstance().getSqlDateBase();
		if (null == m_db) {
			Print.w(TAG, "ConvDao -- Init SQLiteDatabase in constructor is failed.");
		}
	}

	/**
	 * Builds the column map for one entity, chosen by its runtime type: Moment, Attachment,
	 * Comment or Remark. Any other object gives an empty ContentValues. The same map serves both
	 * insert and update, so what is left out matters. A column that is not put is not touched by
	 * an update and gets its table default on insert.
	 */
	private ContentValues convertToCV(Object obj) {
		ContentValues cvs = new ContentValues();
		if (obj instanceof Moment) {
			Moment temp = (Moment) obj;
			// Text columns are put only when non-empty. For example, an update built from a Moment
			// whose msg is "" keeps the msg already stored instead of clearing it.
			if (!TextUtils.isEmpty(temp.getMomentId()))
				cvs.put("moment_id", temp.getMomentId());
			if (!TextUtils.isEmpty(temp.getOriginId()))
				cvs.put("origin", temp.getOriginId());
			if (!TextUtils.isEmpty(temp.getOwnerId()))
				cvs.put("owner", temp.getOwnerId());
			if (!TextUtils.isEmpty(temp.getAuthor()))
				cvs.put("author", temp.getAuthor());
			if (!TextUtils.isEmpty(temp.getCreateTime()))
				cvs.put("create_time", temp.getCreateTime());
			if (!TextUtils.isEmpty(temp.getLastModify()))
				cvs.put("last_modify", temp.getLastModify());
			if (!TextUtils.isEmpty(temp.getMsg()))
				cvs.put("msg", temp.getMsg());
			if (!TextUtils.isEmpty(temp.getRelatedIds()))
				cvs.put("related_pids", temp.getRelatedIds());
			if (!TextUtils.isEmpty(temp.getAuthorName()))
				cvs.put("author_name", temp.getAuthorName());
			if (!TextUtils.isEmpty(temp.getPublicType()))
				cvs.put("public_type", temp.getPublicType());
			// The boolean is stored as the integer 1 or 0, because buildMoment reads it back with
			// getInt(20) == 1.
			if (temp.isFriend()) {
				cvs.put("is_friend", 1);
			} else {
				cvs.put("is_friend", 0);
			}
			// The numeric flags below are always put. An update from this map therefore always
			// overwrites validity, privacy, the has_* counters and the status, even when the text
			// columns are kept.
			cvs.put("is_valid", temp.getIsValid());
			cvs.put("is_private", temp.isPrivate());
			cvs.put("has_attach", temp.getHasAttach());
			cvs.put("has_comment", temp.getHasComment());
			cvs.put("has_remark", temp.getHasRemark());
			cvs.put("is_remarked", temp.getIsRemarked());
			cvs.put("moment_status", temp.getMomentStatus());
			// Unlike the other text columns, msgTranslate is always written: an empty or missing
			// translation is stored as "", so an update clears an old translation.
			if (!TextUtils.isEmpty(temp.getMsgTranslate())) {
				cvs.put("msgTranslate", temp.getMsgTranslate());
			} else {
				cvs.put("msgTranslate", "");
			}
		} else if (obj instanceof Attachment) {
			Attachment attachs = (Attachment) obj;
			if (!TextUtils.isEmpty(attachs.getMomentId()))
				cvs.put("moment_id", attachs.getMomentId());
			// attach_id is always put, while the other attachment columns depend on being
			// non-empty or, for duration, positive. A zero duration leaves the stored duration as
			// it is on update.
			cvs.put("attach_id", attachs.getAttachId());
			if (!TextUtils.isEmpty(attachs.getMine()))
				cvs.put("mine", attachs.getMine());
			if (!TextUtils.isEmpty(attachs.getPath()))
				cvs.put("path", attachs.getPath());
			if (!TextUtils.isEmpty(attachs.getThumbnailImagePath()))
				cvs.put("thumbnail_image_path", attachs.getThumbnailImagePath());
			if (attachs.getDuration() > 0)
				cvs.put("duration", attachs.getDuration());
			if (!TextUtils.isEmpty(attachs.getPathLocal()))
				cvs.put("local_path", attachs.getPathLocal());
			if (!TextUtils.isEmpty(attachs.getThumbnailImageLocal()))
				cvs.put("local_thumbnail", attachs.getThumbnailImageLocal());
			if (null == attachs.getCreateTime() || !attachs.getCreateTime().isEmpty())
				cvs.put("create_time", attachs.getCreateTime());

		} else if (obj instanceof Comment) {
			Comment comment = (Comment) obj;

			if (!TextUtils.isEmpty(comment.getMomentId()))
				cvs.put("moment_id", comment.getMomentId());
			if (!TextUtils.isEmpty(comment.getCommentId()))
				cvs.put("comment_id", comment.getCommentId());
			// A creation time of zero or less is left out. On insert, the time column then gets
			// its table default.
			if (comment.getCreateTime() > 0)
				cvs.put("time", comment.getCreateTime());
			if (!TextUtils.isEmpty(comment.getAuthor()))
				cvs.put("author", comment.getAuthor());
			if (!TextUtils.isEmpty(comment.getReplyTo()))
				cvs.put("reply_to", comment.getReplyTo());
			// Status and privacy are always written for comments, like the numeric moment flags
			// above.
			cvs.put("comment_status", comment.getCommentStatus());
			cvs.put("is_private", comment.isPrivate());
			if (!TextUtils.isEmpty(comment.getMsg()))
				cvs.put("msg", comment.getMsg());
		} else if (obj instanceof Remark) {
			// A remark maps to three columns only: moment_id, pid and type.
			Remark remark = (Remark) obj;
			if (!TextUtils.isEmpty(remark.getMomentId()))
				cvs.put("moment_id", remark.getMomentId());
			if (!TextUtils.isEmpty(remark.getPid()))
				cvs.put("pid", remark.getPid());
			if (!TextUtils.isEmpty(remark.getType()))
				cvs.put("type", remark.getType());
		}
		// The map is returned even when no branch matched. The table methods below pass it
		// straight to insert or update.
		return cvs;
	}
	/**
	 * Returns the moments of one author whose moment_status is -1, newest create_time first.
	 * Returns null when there is no database handle, and an empty list when the query fails.
	 */
	public List<Moment> queryFailMoments(String author) {
		if (null == m_db)
			return null;

		StringBuffer sbSql = new StringBuffer();
		sbSql.append("SELECT * FROM ").append("moments");
		// The status value -1 is written into the SQL text. The author is bound as a parameter.
		sbSql.append(" WHERE ").append("moment_status").append("= -1 AND ");
		sbSql.append("author").append(" = ? ");
		sbSql.append(" ORDER BY ").append("create_time").append(" DESC;");
		
		Cursor cursor = null;
		List<Moment> listMoments = new ArrayList<Moment>();
		try {
			// String.valueOf turns a null author into the text "null" before binding, so the bind
			// itself never receives null.
			cursor = m_db.rawQuery(sbSql.toString(), new String[] { String.valueOf(author) });
			if (null != cursor && cursor.moveToFirst()) {
				do {
					// Each row goes through buildMoment. That runs further queries for the
					// moment's attachments, comments and remarks, depending on its has_* flags.
					Moment temp = buildMoment(cursor);
					if (null != temp)
						listMoments.add(temp);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryFailMoments -- Query Fail Moment from db are error. info=" + e.getMessage());
		} finally {
			if (null != cursor)
				cursor.close();
		}
		// The count is logged even when the query failed, and is then 0.
		Print.w(TAG, "queryFailMoments -- Query Fail Moment Count : " + listMoments.size());
		return listMoments;
	}

	/**
	 * Renames a moment by moving every moments and moments_attach row from oldMomentId to
	 * newMomentId in one transaction. Returns the number of moments rows changed, or -2 when an
	 * exception is caught. Comments and remarks keep the old id.
	 */
	public long updateMomentId(String newMomentId, String oldMomentId){
		long id = -1;
		ContentValues cv =new ContentValues();
		cv.put("moment_id", newMomentId);
		// Both updates run in one transaction. If the second throws, setTransactionSuccessful is
		// skipped and endTransaction rolls the first back too.
		m_db.beginTransaction();
		try {
			id = m_db.update("moments", cv, String.format(Locale.US, "%s=?", "moment_id"), new String[] { oldMomentId });

			// The same values are rebuilt for the attachment table. Only the moments row count is
			// kept as the result.
			cv.clear();
			cv.put("moment_id", newMomentId);
			m_db.update("moments_attach", cv, String.format(Locale.US, "%s=?", "moment_id"), new String[] { oldMomentId });

			m_db.setTransactionSuccessful();
		} catch (Exception e) {
			Print.w(TAG, "updateMomentId -- Update moment id to db is failed. info=" + e.getMessage());
			id = -2;
		} finally {
			m_db.endTransaction();
		}
		return id;
	}
	/**
	 * Sets moment_status on all rows with this moment_id. Returns the number of rows changed (0
	 * when none match), or -2 when an exception is caught.
	 */
	public long updateMomentSendStatus(String pMomentId, int momentStatus) {
		long id = -1;
		ContentValues cv = new ContentValues();
		cv.put("moment_status", momentStatus);
		try {
			id = m_db.update("moments", cv, String.format(Locale.US, "%s=?", "moment_id"), new String[] { pMomentId });
		} catch (Exception e) {
			Print.w(TAG, "updateMomentSendStatus -- Update MOMENT_STATUS to db is failed. info=" + e.getMessage());
			id = -2;
		}
		return id;
	}

	/**
	 * The match is on the integer row id column, not on comment_id. The result follows the same
	 * -1/-2/count rule as the moment updates.
	 */
	public long updateCommentSendStatus(int id, int status) {
		long msg_id = -1;
		ContentValues cv = new ContentValues();
		cv.put("comment_status", status);
		try {
			msg_id = m_db.update("comments", cv, String.format(Locale.US, "%s=?", "id"), new String[] { String.valueOf(id) });
		} catch (Exception e) {
			Print.w(TAG, "updateMomentSendStatus -- Update MOMENT_STATUS to db is failed. info=" + e.getMessage());
			msg_id = -2;
		}
		return msg_id;
	}

	/**
	 * Overwrites the has_comment counter. buildMoment loads comments only when this value is above
	 * 0.
	 */
	public long updateHasComment(String pMomentId, int hasComment) {
		long id = -1;
		ContentValues cv = new ContentValues();
		cv.put("has_comment", hasComment);
		try {
			id = m_db.update("moments", cv, String.format(Locale.US, "%s=?", "moment_id"), new String[] { pMomentId });
		} catch (Exception e) {
			Print.w(TAG, "updateMomentSendStatus -- Update MOMENT_STATUS to db is failed. info=" + e.getMessage());
			id = -2;
		}
		return id;
	}

	/**
	 * Overwrites has_remark. buildMoment loads remarks only when this value is above 0.
	 */
	public long updateHasRemark(String pMomentId, int hasRemark) {
		long id = -1;
		ContentValues cv = new ContentValues();
		cv.put("has_remark", hasRemark);
		try {
			id = m_db.update("moments", cv, String.format(Locale.US, "%s=?", "moment_id"), new String[] { pMomentId });
		} catch (Exception e) {
			Print.w(TAG, "updateMomentSendStatus -- Update MOMENT_STATUS to db is failed. info=" + e.getMessage());
			id = -2;
		}
		return id;
	}

	/**
	 * Sets is_remarked for the given moment_id and returns the number of rows changed, or -2 after
	 * an exception.
	 */
	public long updateIsRemarked(String pMomentId, int isRemarked) {
		long id = -1;
		ContentValues cv = new ContentValues();
		cv.put("is_remarked", isRemarked);
		try {
			id = m_db.update("moments", cv, String.format(Locale.US, "%s=?", "moment_id"), new String[] { pMomentId });
		} catch (Exception e) {
			Print.w(TAG, "updateMomentSendStatus -- Update MOMENT_STATUS to db is failed. info=" + e.getMessage());
			id = -2;
		}
		return id;
	}

	/**
	 * Updates the moments row by moment id with the map from convertToCV. Empty text fields of
	 * pMoment keep their stored values, and all numeric flags are overwritten. Returns the row
	 * count, or -2 after an exception.
	 */
	public long updateMomentTable(Moment pMoment) {
		long id = -1;
		ContentValues cv = convertToCV(pMoment);
		try {
			id = m_db.update("moments", cv, String.format(Locale.US, "%s=?", "moment_id"), new String[] { pMoment.getMomentId() });
		} catch (Exception e) {
			Print.w(TAG, "updateComment -- Update Comment to db is failed. info=" + e.getMessage());
			id = -2;
		}
		return id;
	}

	/**
	 * Deletes every comment of the moment. The result is 1 whether or not any row matched, and -2
	 * only after an exception.
	 */
	public long deleteComments(String pMomentId) {
		long id = 1;
		try {
			m_db.delete("comments", String.format(Locale.US, "%s=?", "moment_id"), new String[] { pMomentId });
		} catch (Exception e) {
			Print.w(TAG, "delConv -- delete conv is failed. info=" + e.getMessage());
			id = -2;
		}
		return id;
	}

	/**
	 * Looks up one comment by its comment_id text and returns the first matching row, or null when
	 * none matches. The query is not inside a try block, so database errors reach the caller.
	 */
	public Comment queryComment(String pCommentId) {
		Cursor cursor = m_db.query("comments", null, "comment_id=?", new String[] { pCommentId }, null, null, null);
		Comment obj = null;
		if (null != cursor && cursor.moveToFirst()) {
			do {
				// buildCommentOfMoment always returns an object, so the loop stops after the first
				// row. Any further duplicates are ignored.
				obj = buildCommentOfMoment(cursor);
			} while (null == obj && cursor.moveToNext());
		}
		if (null != cursor)
			cursor.close();

		return obj;
	}

	/**
	 * Same as the comment_id lookup, but it matches the integer row id. It returns null when the
	 * handle is missing, nothing matches or the query throws.
	 */
	public Comment queryComment(int pId) {
		if (null == m_db)
			return null;
		Comment obj = null;
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("SELECT * FROM ").append("comments");
		sbSql.append(" WHERE ").append("id").append("=?");
		Cursor cursor = null;
		try {
			cursor = m_db.rawQuery(sbSql.toString(), new String[] { String.valueOf(pId) });
			if (null != cursor && cursor.moveToFirst()) {
				do {
					obj = buildCommentOfMoment(cursor);					
				} while (null == obj && cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryComment -- Query one comment from db by data id are error. info=" + e.getMessage());
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return obj;
	}

	/**
	 * Finds the remark a given pid left on a given moment. Both values are bound as parameters,
	 * and the first matching row is returned.
	 */
	public Remark queryRemark(String pMomentId, String pId) {
		if (null == m_db)
			return null;
		Remark obj = null;
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("SELECT * FROM ").append("remark");
		sbSql.append(" WHERE ").append("moment_id").append("=? AND ");
		sbSql.append("pid").append("=?");
		Cursor cursor = null;
		try {
			cursor = m_db.rawQuery(sbSql.toString(), new String[] { pMomentId, pId });
			if (null != cursor && cursor.moveToFirst()) {
				do {
					obj = buildRemarkOfMoment(cursor);
				} while (null == obj && cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryComment -- Query one comment from db by data id are error. info=" + e.getMessage());
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return obj;
	}

	/**
	 * Deletes one comment by its integer row id. The result is 1 even when no row had that id, and
	 * -2 after an exception.
	 */
	public long deleteComment(int id) {
		long lid = 1;
		try {
			m_db.delete("comments", String.format(Locale.US, "%s=?", "id"), new String[] { String.valueOf(id) });
		} catch (Exception e) {
			Print.w(TAG, "delConv -- delete conv is failed. info=" + e.getMessage());
			lid = -2;
		}
		return lid;
	}

	/**
	 * Removes a moment and its child rows. It deletes attachments, remarks and comments first,
	 * then the moments row, and returns the count from that last delete. No transaction is opened
	 * here, so if a later delete throws, the earlier ones stay unless the caller wraps this in
	 * one.
	 */
	public long deleteMoment(String pMomentId) {
		long lid = -1;
		try {
			m_db.delete("moments_attach", String.format(Locale.US, "%s=?", "moment_id"), new String[] { pMomentId });
			m_db.delete("remark", String.format(Locale.US, "%s=?", "moment_id"), new String[] { pMomentId });
			m_db.delete("comments", String.format(Locale.US, "%s=?", "moment_id"), new String[] { pMomentId });
			// lid is the number of moments rows deleted. It is 0 when the moment did not exist,
			// even though child rows may already have been removed.
			lid = m_db.delete("moments", String.format(Locale.US, "%s=?", "moment_id"), new String[] { pMomentId });
		} catch (Exception e) {
			Print.w(TAG, "updateMomentSendStatus -- Update MOMENT_STATUS to db is failed. info=" + e.getMessage());
			lid = -2;
		}
		return lid;
	}
	
	/**
	 * Removes the child rows but keeps the moments row, with is_valid set to 0. The paging queries
	 * filter on is_valid = 1, so they skip it, while the moment_id stays in the table.
	 */
	public long setInvalidMoment(String pMomentId) {
	    long lid = -1;
        try {
            m_db.delete("moments_attach", String.format(Locale.US, "%s=?", "moment_id"), new String[] { pMomentId });
            m_db.delete("remark", String.format(Locale.US, "%s=?", "moment_id"), new String[] { pMomentId });
            m_db.delete("comments", String.format(Locale.US, "%s=?", "moment_id"), new String[] { pMomentId });
            
            ContentValues cv = new ContentValues();
            cv.put("is_valid", 0);
            // The row still exists. insertOrUpdateMoments will therefore find this id and take the
            // update path, and that update writes is_valid from the incoming moment.
            lid = m_db.update("moments", cv, String.format(Locale.US, "%s=?", "moment_id"), new String[] { pMomentId });
            
        } catch (Exception e) {
            Print.w(TAG, "updateMomentSendStatus -- Update MOMENT_STATUS to db is failed. info=" + e.getMessage());
            lid = -2;
        }
        return lid;
	}

	/**
	 * Syncs a batch of moments in one transaction. Ids not yet stored are inserted with their
	 * attachments, comments and remarks through compiled statements. Ids already stored are
	 * updated and their children refreshed. An exception is not caught here. It leaves the method,
	 * and endTransaction then rolls back the whole batch.
	 */
	public void insertOrUpdateMoments(List<Moment> pMomentList) {
		// A null or empty list returns before any transaction is opened.
		if (null == pMomentList || 0 == pMomentList.size()) {
			Print.w(TAG, "insertOrUpdateMoment error because is empty");
			return;
		}
		// Everything up to setTransactionSuccessful must succeed, or every insert and update of
		// this call is undone.
		m_db.beginTransaction();

		try {

			StringBuilder momentIdsBuilder = new StringBuilder();
			momentIdsBuilder.append("moment_id");
			momentIdsBuilder.append(" IN (");

			Map<String, Moment> momentIdsMap = new HashMap<String, Moment>();

			List<Moment> hasUpdateMoments = new ArrayList<Moment>();

			boolean first = true;
			for (Moment temp : pMomentList) {
				// The map is keyed by moment id. With duplicate ids, the later Moment in the list
				// replaces the earlier one, and only that one is written. The IN list still
				// repeats the id.
				momentIdsMap.put(temp.getMomentId(), temp);
				if (!first)
					momentIdsBuilder.append(",");
				momentIdsBuilder.append("'");
				// Single quotes are doubled so each id stays one SQL string literal. For example,
				// the id a'b becomes 'a''b'. String.valueOf turns a null id into the text null.
				momentIdsBuilder.append(String.valueOf(temp.getMomentId()).replace("'", "''"));
				momentIdsBuilder.append("'");

				first = false;
			}

			momentIdsBuilder.append(")");

			// Only the ids that already exist come back. Each one found is moved from momentIdsMap
			// to hasUpdateMoments, so afterwards the map holds exactly the new ids. For example,
			// with input A, B and C where only B is stored, A and C are inserted and B is updated.
			final Cursor cursor = m_db.query("moments", new String[] { "moment_id", "has_comment", "has_remark", "has_attach" }, momentIdsBuilder.toString(), null, null, null, null);
			if (cursor.moveToFirst()) {
				final int columnIndex = cursor.getColumnIndex("moment_id");
				do {
					String momentId = cursor.getString(columnIndex);
					// remove returns null for a row id not in the map, for example a second row
					// with the same moment_id. Such rows are skipped.
					Moment moment = momentIdsMap.remove(momentId);
					if (null != moment) {
						hasUpdateMoments.add(moment);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();

			if (0 < momentIdsMap.size()) {
				// Each statement is compiled once and reused for every row. Android's bindString
				// throws IllegalArgumentException on null, so every text getter bound this way
				// must return non-null, or the whole batch is rolled back.
				final SQLiteStatement insertMomentStatement = m_db.compileStatement("INSERT INTO moments(moment_id,origin,owner,author,create_time,msg,related_pids,is_valid,is_private,has_attach,has_comment,has_remark,is_remarked,moment_status,last_modify,author_name,public_type,is_friend,msgTranslate)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				final SQLiteStatement insertCommentStatement = m_db.compileStatement("INSERT INTO comments(moment_id,comment_id,time,author,reply_to,msg,is_private,comment_status)values(?,?,?,?,?,?,?,?)");
				final SQLiteStatement insertAttachmentStatement = m_db.compileStatement("INSERT INTO moments_attach(moment_id,attach_id,mine,path,thumbnail_image_path,duration,create_time,local_path,local_thumbnail)values(?,?,?,?,?,?,?,?,?)");
				final SQLiteStatement insertRemarkStatement = m_db.compileStatement("INSERT INTO remark(moment_id,pid,type)values(?,?,?)");

				// The loop walks the HashMap values, so the new moments are inserted in no fixed
				// order.
				for (final Moment moment : momentIdsMap.values()) {
					insertMomentStatement.bindString(1, moment.getMomentId());
					insertMomentStatement.bindString(2, moment.getOriginId());
					insertMomentStatement.bindString(3, moment.getOwnerId());
					insertMomentStatement.bindString(4, moment.getAuthor());
					insertMomentStatement.bindString(5, moment.getCreateTime());
					// Bind positions are indexes into the column list above, so calling them out
					// of order is harmless. Position 15 is last_modify.
					insertMomentStatement.bindString(15, moment.getLastModify());

					insertMomentStatement.bindString(6, moment.getMsg());
					insertMomentStatement.bindString(7, moment.getRelatedIds());
					insertMomentStatement.bindLong(8, moment.getIsValid());
					insertMomentStatement.bindLong(9, moment.isPrivate());
					insertMomentStatement.bindLong(10, moment.getHasAttach());
					insertMomentStatement.bindLong(11, moment.getHasComment());
					insertMomentStatement.bindLong(12, moment.getHasRemark());
					insertMomentStatement.bindLong(13, moment.getIsRemarked());
					insertMomentStatement.bindLong(14, moment.getMomentStatus());
					insertMomentStatement.bindString(16, moment.getAuthorName());
					insertMomentStatement.bindString(17, moment.getPublicType());
					// is_friend is stored as 1 or 0, like convertToCV does.
					insertMomentStatement.bindLong(18, moment.isFriend() ? 1 : 0);
					insertMomentStatement.bindString(19, moment.getMsgTranslate());
					insertMomentStatement.executeInsert();

					if (moment.getAttachList() != null && moment.getAttachList().size() > 0) {
						for (Attachment attach : moment.getAttachList()) {
							// An attachment with a remote path is inserted only if no
							// moments_attach row has that path yet. An empty path always inserts.
							// This lookup runs one extra query per attachment.
							if (TextUtils.isEmpty(attach.getPath()) || queryAttachment(attach.getPath()) == null) {
								insertAttachmentStatement.bindString(1, attach.getMomentId());
								insertAttachmentStatement.bindLong(2, attach.getAttachId());
								insertAttachmentStatement.bindString(3, attach.getMine());
								insertAttachmentStatement.bindString(4, attach.getPath());

								// Sets the thumbnail to an empty string on the Attachment object
								// itself, so the next bindString call does not receive null. The
								// caller's object is changed as a side effect.
								if (attach.getThumbnailImagePath() == null)
									attach.setThumbnailImagePath("");
								insertAttachmentStatement.bindString(5, attach.getThumbnailImagePath());

								insertAttachmentStatement.bindLong(6, attach.getDuration());
								insertAttachmentStatement.bindString(7, attach.getCreateTime());
								// Local paths are bound only when non-empty. Otherwise index 8 or 9
								// stays null for this row.
								insertAttachmentStatement.bindNull(8);
								insertAttachmentStatement.bindNull(9);
								if (!TextUtils.isEmpty(attach.getPathLocal())) {
									insertAttachmentStatement.bindString(8, attach.getPathLocal());
								}
								if (!TextUtils.isEmpty(attach.getThumbnailImageLocal())) {
									insertAttachmentStatement.bindString(9, attach.getThumbnailImageLocal());
								}
								insertAttachmentStatement.executeInsert();
							}
						}
					}

					if (moment.getCommentList() != null && moment.getCommentList().size() > 0) {
						for (Comment comment : moment.getCommentList()) {
							insertCommentStatement.bindString(1, comment.getMomentId());
							if (comment.getCommentId() != null) {
								insertCommentStatement.bindString(2, comment.getCommentId());
							}
							if (comment.getMsg() != null) {
								insertCommentStatement.bindString(6, comment.getMsg());
							}
							insertCommentStatement.bindLong(3, comment.getCreateTime());
							insertCommentStatement.bindString(4, comment.getAuthor());
							insertCommentStatement.bindString(5, comment.getReplyTo());
							insertCommentStatement.bindLong(7, comment.isPrivate());
							insertCommentStatement.bindLong(8, comment.getCommentStatus());
							insertCommentStatement.executeInsert();
						}
					}

					if (moment.getRemarks() != null && moment.getRemarks().size() > 0) {
						for (Remark remark : moment.getRemarks()) {
							// The remark row takes the parent moment's id, not the id stored in
							// the Remark.
							insertRemarkStatement.bindString(1, moment.getMomentId());
							if (remark.getPid() != null && !TextUtils.isEmpty(remark.getPid())) {
								insertRemarkStatement.bindString(2, remark.getPid());
							}
							if (remark.getType() != null && !TextUtils.isEmpty(remark.getType())) {
								insertRemarkStatement.bindString(3, remark.getType());
							}
							insertRemarkStatement.executeInsert();
						}
					}

				}

				// These statements are closed only after all new moments are written, and only
				// when there was at least one new moment.
				insertMomentStatement.close();
				insertCommentStatement.close();
				insertAttachmentStatement.close();

			}

			// Update path for moments that already exist. Each one is re-read, its moments row is
			// updated, and its comments, remarks and, when allowed, attachments are replaced.
			if (0 < hasUpdateMoments.size()) {
				Print.d(TAG, "Do Delete and Update Moment Related Data");
				for (Moment moment : hasUpdateMoments) {
					boolean upDateDetail = true;
					// The stored copy decides whether local content wins. queryMoment also loads
					// that copy's children, so this costs several queries per moment.
					Moment localMoment = queryMoment(moment.getMomentId());
					if (null != localMoment) {
						String localMomentId = localMoment.getMomentId();
						// A stored moment whose status is -1 and whose moment_id contains "-"
						// keeps its local text and status. The attachment refresh below is skipped
						// for it too.
						if (-1 == localMoment.getMomentStatus() && !TextUtils.isEmpty(localMomentId) && localMomentId.contains("-"))
							upDateDetail = false;
					}
					if (!upDateDetail) {
						// localMoment is non-null here, because upDateDetail can only be false
						// inside the null check above.
						moment.setMsg(localMoment.getMsg());
						moment.setMomentStatus(localMoment.getMomentStatus());
					}

					// Written after the local text and status are copied in. convertToCV then
					// keeps stored text for empty fields and overwrites every numeric flag.
					updateMomentTable(moment);
					/** Update the comments to db. **/
					final List<Comment> comments = moment.getCommentList();
					if (null != comments && 0 < comments.size()) {
						List<String> ls = new ArrayList<String>();
						for (Comment Comment : comments) {
							ls.add(Comment.getCommentId());
						}

						if (0 < ls.size()) {
							StringBuilder sb = new StringBuilder();
							for (String str : ls) {
								if (sb.length() == 0) {
									sb.append("IN ('");
									sb.append(str);
									sb.append("'");
								} else {
									sb.append(",'");
									sb.append(str);
									sb.append("'");
								}
							}
							sb.append(")");
							// Before the incoming comments are added, every stored comment of this
							// moment with comment_status 1 is removed. Comments with any other
							// status stay.
							int delete = m_db.delete("comments", "moment_id=? AND comment_status=?", new String[] { moment.getMomentId(), "1" });
							Print.i(TAG, "delete momentReply momentId : " + moment.getMomentId() + ", count : " + delete);
						}

						// All incoming comments are inserted as new rows through convertToCV,
						// inside the open transaction.
						insertComments(comments);
					}

					/** Update the remarks to db. **/
					final List<Remark> remarks = moment.getRemarks();
					if (null != remarks && 0 < remarks.size()) {
						List<Integer> ls = new ArrayList<Integer>();
						for (Remark remark : remarks) {
							ls.add(remark.getId());
						}

						if (0 < ls.size()) {
							StringBuilder sb = new StringBuilder();
							for (int id : ls) {
								if (sb.length() == 0) {
									sb.append("IN ('");
									sb.append(id);
									sb.append("'");
								} else {
									sb.append(",'");
									sb.append(id);
									sb.append("'");
								}
							}
							sb.append(")");
							// Every stored remark of the moment is deleted, then the incoming list
							// is inserted. This replaces the whole remark set.
							int delete = m_db.delete("remark", "moment_id=?", new String[] { moment.getMomentId() });
							Print.i(TAG, "delete momentRemark momentId : " + moment.getMomentId() + ", count : " + delete);
						}

						insertRemarks(remarks);
					}

					if (upDateDetail) {

						// Stored attachments are indexed by remote path, and rows with an empty
						// path are left out of the index. The comparison below therefore counts
						// only stored rows that have a path.
						List<Attachment> attachList = queryAttachOfMoment(moment.getMomentId());
						Map<String, Attachment> localData = new HashMap<String, Attachment>();
						for (Attachment data : attachList) {
							if (TextUtils.isEmpty(data.getPath())) {
								continue;
							}
							localData.put(data.getPath(), data);
						}

						List<Attachment> attachments = moment.getAttachList();
						boolean hasChangePath = false;
						// The attachments count as changed when the counts differ or an incoming
						// path is not stored. For example, stored {p1, p2} and incoming [p1, p3]
						// have equal counts, but p3 is missing, so they are replaced. A null
						// incoming list never counts as a change.
						if (attachments != null && (attachments.size() != localData.size())) {
							hasChangePath = true;
						} else if (attachments != null) {
							for (Attachment data : attachments) {
								if (!localData.containsKey(data.getPath())) {
									hasChangePath = true;
									break;
								}
							}
						}

						if (hasChangePath) {
							Print.i(TAG, "删除旧的附件,增加新的附件");

							// deleteAttachment deletes by the attachment's moment id. Each call
							// therefore removes every moments_attach row of this moment.
							for (Attachment ettachment : attachList) {
								deleteAttachment(ettachment);
							}

							// attachments is non-null here, because hasChangePath is only set
							// inside the null checks above. The new row id is written back into
							// each object.
							for (Attachment ettachment : attachments) {
								long id = insertAttach(ettachment);
								ettachment.setId((int) id);
							}
						}
					}

				}
			}
			// Reached only if no exception escaped, so the batch is committed as a whole.
			m_db.setTransactionSuccessful();
		} finally {
			m_db.endTransaction();
		}
	}

	/**
	 * Inserts one moment and, depending on its has_* counters, its attachments, comments and
	 * remarks. Returns the moments row id, -1 from the platform insert on failure, or -2 after a
	 * caught exception. No transaction is opened here.
	 */
	public long insertMoment(Moment pMoment) {
		long lRow = 0;

		// The child rows are written before the moment row. If the moment insert then fails, they
		// remain.
		if (pMoment.getHasAttach() > 0) {
			// With getHasAttach() above 0, the attachment list must not be null, because it is
			// iterated without a check.
			for (Attachment attach : pMoment.getAttachList()) {
				long id = insertAttach(attach);
				// The row id from insertAttach is cast to int and written back into the
				// Attachment. It becomes -2 when insertAttach caught an exception.
				attach.setId((int) id);
			}
		}
		if (pMoment.getHasComment() > 0) {
			insertComments(pMoment.getCommentList());
		}
		if (pMoment.getHasRemark() > 0) {
			insertRemarks(pMoment.getRemarks());
		}

		ContentValues cv = convertToCV(pMoment);
		try {
			lRow = m_db.insert("moments", null, cv);
		} catch (Exception e) {
			Print.w(TAG, "insertMoment -- Insert Moment to db is failed. info=" + e.getMessage());
			lRow = -2;
		}
		return lRow;
	}

	/**
	 * Replaces every stored attachment of the moment with the moment's current list, then updates
	 * the moments row. Nothing is returned, and no transaction is opened here.
	 */
	public void updateMoment(Moment moment) {
		List<Attachment> attachList = queryAttachOfMoment(moment.getMomentId());
		// queryAttachOfMoment returns null only without a database handle. In that case this loop
		// would fail before anything is written.
		for (Attachment ettachment : attachList) {
			deleteAttachment(ettachment);
		}

		List<Attachment> attachments = moment.getAttachList();
		if (attachments != null && attachments.size() > 0) {
			for (Attachment ettachment : attachments) {
				long id = insertAttach(ettachment);
				ettachment.setId((int) id);
			}
		}

		// Runs after the attachment swap. The moments row gets the convertToCV values, so empty
		// text fields keep their stored values.
		updateMomentTable(moment);
	}

	/**
	 * Writes one moment inside a transaction. It chooses between a full insert through compiled
	 * statements and an update that refreshes comments, remarks and attachments. An escaping
	 * exception rolls everything back.
	 */
	public void insertOrUpdateMoment(Moment moment) {
		if (null == moment) {
			Print.w(TAG, "insertOrUpdateMoment error because is empty");
			return;
		}

		m_db.beginTransaction();
		try {
			StringBuilder momentIdsBuilder = new StringBuilder();
			momentIdsBuilder.append("moment_id");
			momentIdsBuilder.append(" IN (");
			momentIdsBuilder.append(")");
			StringBuilder sbSql = new StringBuilder();
			sbSql.append("SELECT * FROM ").append("comments");
			sbSql.append(" WHERE ").append("moment_id").append("=?");
			sbSql.append(" ORDER BY ").append("time").append(" DESC;");
			// The check for existing data reads the comments table by this moment_id, ordered by
			// time. It does not read the moments table.
			final Cursor cursor = m_db.rawQuery(sbSql.toString(), new String[] { moment.getMomentId() });
			boolean has = true;
			if (null == cursor && !cursor.moveToFirst()) {
				has = false;
			}
			cursor.close();
			if (!has) {
				// This insert lists 15 columns. It leaves author_name, public_type, is_friend and
				// msgTranslate to their table defaults, unlike the 19-column insert in
				// insertOrUpdateMoments.
				final SQLiteStatement insertMomentStatement = m_db.compileStatement("INSERT INTO moments(moment_id,origin,owner,author,create_time,msg,related_pids,is_valid,is_private,has_attach,has_comment,has_remark,is_remarked,moment_status,last_modify)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				final SQLiteStatement insertCommentStatement = m_db.compileStatement("INSERT INTO comments(moment_id,comment_id,time,author,reply_to,msg,is_private,comment_status)values(?,?,?,?,?,?,?,?)");
				final SQLiteStatement insertAttachmentStatement = m_db.compileStatement("INSERT INTO moments_attach(moment_id,attach_id,mine,path,thumbnail_image_path,duration,create_time,local_path,local_thumbnail)values(?,?,?,?,?,?,?,?,?)");
				final SQLiteStatement insertRemarkStatement = m_db.compileStatement("INSERT INTO remark(moment_id,pid,type)values(?,?,?)");

				// The same rule as in the batch insert applies: bindString throws on null, so all
				// these text getters must return non-null.
				insertMomentStatement.bindString(1, moment.getMomentId());
				insertMomentStatement.bindString(2, moment.getOriginId());
				insertMomentStatement.bindString(3, moment.getOwnerId());
				insertMomentStatement.bindString(4, moment.getAuthor());
				insertMomentStatement.bindString(5, moment.getCreateTime());
				insertMomentStatement.bindString(6, moment.getMsg());
				insertMomentStatement.bindString(7, moment.getRelatedIds());
				insertMomentStatement.bindLong(8, moment.getIsValid());
				insertMomentStatement.bindLong(9, moment.isPrivate());
				insertMomentStatement.bindLong(10, moment.getHasAttach());
				insertMomentStatement.bindLong(11, moment.getHasComment());
				insertMomentStatement.bindLong(12, moment.getHasRemark());
				insertMomentStatement.bindLong(13, moment.getIsRemarked());
				insertMomentStatement.bindLong(14, moment.getMomentStatus());
				insertMomentStatement.bindString(15, moment.getLastModify());
				insertMomentStatement.executeInsert();
				if (moment.getAttachList() != null && moment.getAttachList().size() > 0) {
					for (Attachment attach : moment.getAttachList()) {
						insertAttachmentStatement.bindString(1, attach.getMomentId());
						insertAttachmentStatement.bindLong(2, attach.getAttachId());
						insertAttachmentStatement.bindString(3, attach.getMine());
						insertAttachmentStatement.bindString(4, attach.getPath());
						insertAttachmentStatement.bindString(5, attach.getThumbnailImagePath());
						insertAttachmentStatement.bindLong(6, attach.getDuration());
						insertAttachmentStatement.bindString(7, attach.getCreateTime());
						if (!TextUtils.isEmpty(attach.getPathLocal())) {
							insertAttachmentStatement.bindString(8, attach.getPathLocal());
						}
						if (!TextUtils.isEmpty(attach.getThumbnailImageLocal())) {
							insertAttachmentStatement.bindString(9, attach.getThumbnailImageLocal());
						}
						insertAttachmentStatement.executeInsert();
					}
				}

				if (moment.getCommentList() != null && moment.getCommentList().size() > 0) {
					for (Comment comment : moment.getCommentList()) {
						insertCommentStatement.bindString(1, comment.getMomentId());
						if (comment.getCommentId() != null) {
							insertCommentStatement.bindString(2, comment.getCommentId());
						}
						if (comment.getMsg() != null) {
							insertCommentStatement.bindString(6, comment.getMsg());
						}
						insertCommentStatement.bindLong(3, comment.getCreateTime());
						insertCommentStatement.bindString(4, comment.getAuthor());
						insertCommentStatement.bindString(5, comment.getReplyTo());
						insertCommentStatement.bindLong(7, comment.isPrivate());
						insertCommentStatement.bindLong(8, comment.getCommentStatus());
						insertCommentStatement.executeInsert();
					}
				}

				if (moment.getRemarks() != null && moment.getRemarks().size() > 0) {
					for (Remark remark : moment.getRemarks()) {
						insertRemarkStatement.bindString(1, moment.getMomentId());
						if (remark.getPid() != null && !TextUtils.isEmpty(remark.getPid())) {
							insertRemarkStatement.bindString(2, remark.getPid());
						}
						if (remark.getType() != null && !TextUtils.isEmpty(remark.getType())) {
							insertRemarkStatement.bindString(3, remark.getType());
						}
						insertRemarkStatement.executeInsert();
					}
				}

				insertMomentStatement.close();
				insertCommentStatement.close();
				insertAttachmentStatement.close();
			} else {
				// Only comments with status 1 are removed at first. Comments with other statuses
				// survive to the re-query below.
				int delete = m_db.delete("comments", 
						"moment_id=? AND comment_status=?", new String[] { moment.getMomentId(), "1" });
				// Comments that are still stored force has_comment to 1 on the incoming object,
				// and updateMomentTable then writes that value.
				List<Comment> commentList = queryCommentOfMoment(moment.getMomentId());
				if (null != commentList && 0 < commentList.size()) {
					if(1 != moment.getHasComment()){
						moment.setHasComment(1);
					}
				}
				int deleteRemark = m_db.delete("remark", 
						"moment_id=?", new String[] { moment.getMomentId() });
				List<Remark> remarkList = queryRemarkOfMoment(moment.getMomentId());
				if (null != remarkList && 0 < remarkList.size()) {
					if(1 != moment.getHasComment()){
						moment.setHasComment(1);
					}
				}
			
				// Writes the moments row before the children. The has_comment value set above is
				// included.
				updateMomentTable(moment);
				
				/** Update the comments to db. **/
				final List<Comment> comments = moment.getCommentList();
				// Incoming comments are all inserted again after a delete of stored rows with the
				// same moment and any of their comment ids.
				if (null != comments && 0 < comments.size()) {
					List<String> ls = new ArrayList<String>();
					for (Comment Comment : comments) {
						ls.add(Comment.getCommentId());
					}

					if (0 < ls.size()) {
						StringBuilder sb = new StringBuilder();
						for (String str : ls) {
							if (sb.length() == 0) {
								sb.append("IN ('");
								// Each id is quote-doubled like the moment ids in the batch
								// method. A null id becomes the text null.
								sb.append(String.valueOf(str).replace("'", "''"));
								sb.append("'");
							} else {
								sb.append(",'");
								sb.append(String.valueOf(str).replace("'", "''"));
								sb.append("'");
							}
						}
						sb.append(")");
						// The IN list on comment_id is joined to "moment_id=?" with AND.
						// Single quotes in ids are doubled so that each id stays one string
						// literal.
						delete = m_db.delete("comments",
								String.format(Locale.US, "%s=? AND comment_id " + sb.toString(), "moment_id"), 
								new String[] { moment.getMomentId() });
						Print.i(TAG, "delete momentReply momentId : " + moment.getMomentId() + ", count : " + delete);
					}
					// Inserted through convertToCV. Rows keep whatever comment_status each Comment
					// carries.
					insertComments(comments);
				}

				/** Update the remark to db. **/
				final List<Remark> remarks = moment.getRemarks();
				if (null != remarks && 0 < remarks.size()) {
					List<Integer> ls = new ArrayList<Integer>();
					for (Remark remark : remarks) {
						ls.add(remark.getId());
					}

					if (0 < ls.size()) {
						StringBuilder sb = new StringBuilder();
						for (int id : ls) {
							if (sb.length() == 0) {
								sb.append("IN ('");
								sb.append(id);
								sb.append("'");
							} else {
								sb.append(",'");
								sb.append(id);
								sb.append("'");
							}
						}
						sb.append(")");
						delete = m_db.delete("remark",
								String.format(Locale.US, "%s=? " + sb.toString(), "id"), new String[] { moment.getMomentId() });
						Print.i(TAG, "delete momentRemark momentId : " + moment.getMomentId() + ", count : " + delete);
					}
					insertRemarks(remarks);
				}

				// Stored attachments are indexed by remote path. The matching below reuses the
				// local fields of a row with the same path.
				List<Attachment> attachList = queryAttachOfMoment(moment.getMomentId());
				Map<String, Attachment> localData = new HashMap<String, Attachment>();
				for (Attachment data : attachList) {
					if (TextUtils.isEmpty(data.getPath())) {
						continue;
					}
					localData.put(data.getPath(), data);
				}

				List<Attachment> attachments = moment.getAttachList();
				List<Attachment> updateAttachmentList = new LinkedList<Attachment>();
				List<Attachment> insertAttachmentList = new LinkedList<Attachment>();
				if (attachments != null && attachments.size() > 0) {
					List<Integer> ls = new ArrayList<Integer>();
					// The list position becomes attach_id for every incoming attachment, matched
					// or not. For example, the third attachment gets attach_id 2.
					for (int i = 0; i < attachments.size(); i++) {
						Attachment data = attachments.get(i);

						// A matched attachment takes over the stored row id, local file paths,
						// duration and size, so updateAttachments rewrites that same row instead
						// of creating a new one.
						if (localData.containsKey(data.getPath())) {
							Attachment localAttachment = localData.get(data.getPath());
							ls.add(localAttachment.getId());
							data.setThumbnailImageLocal(localAttachment.getThumbnailImageLocal());
							data.setPathLocal(localAttachment.getPathLocal());
							data.setDuration(localAttachment.getDuration());
							data.setAttachId(i);
							data.setId(localAttachment.getId());
							data.setSize(localAttachment.getSize());
							data.setDuration(localAttachment.getDuration());
							updateAttachmentList.add(data);
						} else {
							data.setAttachId(i);
							insertAttachmentList.add(data);
						}
					}

					// The matched row ids form an IN list. For example, stored rows with ids 5
					// (p1) and 6 (p2) and incoming [p2, p9] give the ids ('6'), so row 5 is
					// deleted, row 6 is updated and p9 is inserted.
					if (0 < ls.size()) {
						StringBuilder sb = new StringBuilder();
						for (int id : ls) {
							if (sb.length() == 0) {
								sb.append("IN ('");
								sb.append(id);
								sb.append("'");
							} else {
								sb.append(",'");
								sb.append(id);
								sb.append("'");
							}
						}
						sb.append(")");
						// Deletes the attachment rows of the moment that were not matched, so the
						// rows matched for updateAttachments remain when it runs.
						delete = m_db.delete("moments_attach",
								"moment_id=? AND id NOT " + sb.toString(), new String[] { moment.getMomentId() });
						Print.i(TAG, "delete momentRemark momentId : " + moment.getMomentId() + ", count : " + delete);
					}

					// New attachments are inserted before the matched ones are updated. If nothing
					// matched, the delete step above does not run at all.
					insertAttachments(insertAttachmentList);
					updateAttachments(updateAttachmentList);
				}
			}
			// Commits the insert or the update path as one unit.
			m_db.setTransactionSuccessful();
		} finally {
			m_db.endTransaction();
		}
	}

	/**
	 * Returns the moment ids whose last_modify lies between startTime and endTime, both included.
	 * The first parameter is the end and the second is the start. Returns null when either bound
	 * is empty.
	 */
	public ArrayList<String> queryPeriodMomentId(String endTime, String startTime) {
		if (TextUtils.isEmpty(endTime) || TextUtils.isEmpty(startTime)) {
			return null;
		}

		StringBuffer sbSql = new StringBuffer();
		sbSql.append("SELECT ").append("moment_id").append(" FROM ").append("moments");
		// last_modify is compared as the stored value against the bound text, so the bounds must
		// use the same format for the ordering to hold.
		sbSql.append(" WHERE ").append("last_modify").append(" >= ").append("(?)");
		sbSql.append(" AND ").append("last_modify").append(" <= ").append("(?)");

		ArrayList<String> listMoments = new ArrayList<String>();
		try {
			// The arguments are bound start first, then end, matching the >= and <= order in the
			// SQL.
			Cursor cursor = m_db.rawQuery(sbSql.toString(), new String[] { startTime, endTime });
			if (null != cursor && cursor.moveToFirst()) {
				do {
					// Column 0 is moment_id, the only column selected. Null ids are skipped.
					String id = cursor.getString(0);
					if (id != null) {
						listMoments.add(id);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryMoments -- Query Moment from db are error. info=" + e.getMessage());
		}
		return listMoments;
	}

	/**
	 * Removes the remark, comments and moments rows of the given moment ids. If audio is playing
	 * and the tag of the audio helper's time view is one of these ids, a stop message is posted
	 * first. A null or empty list does nothing.
	 */
	public void deleteAllDataAboutMnt(ArrayList<String> pMomentId) {
		if (pMomentId == null || pMomentId.size() == 0) {
			return;
		} else {
			// The tag of the playing item's time view is cast to String and compared with the ids.
			// A match posts WHAT_MOMENTS_DELETE_STOP_AUDIO on the MOMENTS_MANAGER_TOPIC channel.
			if (MomentsAudioHelper.getInstance().isPlaying() && pMomentId.contains((String) MomentsAudioHelper.getInstance().getTimeTextView().getTag())) {
				Message msg = Message.obtain();
				msg.what = MomentManagerUiMessage.WHAT_MOMENTS_DELETE_STOP_AUDIO;
				UiEventCenter.post("MOMENTS_MANAGER_TOPIC", msg);
			}
			// Each delete rebuilds the same IN clause. The ids are written into the SQL as quoted
			// literals, so no arguments are bound.
			m_db.delete("remark", buildSQLDelMnt("moment_id", pMomentId), null);
			m_db.delete("comments", buildSQLDelMnt("moment_id", pMomentId), null);
			m_db.delete("moments", buildSQLDelMnt("moment_id", pMomentId), null);
			return;
		}

	}

	/**
	 * Builds "column IN (...)" with each id quoted and its single quotes doubled. For example,
	 * ["a", "b'c"] gives moment_id IN ('a', 'b''c'). The list must not be empty, or the
	 * parenthesis is never closed. The caller checks this first.
	 */
	private String buildSQLDelMnt(String where, ArrayList<String> pMomentId) {
		StringBuffer sb = new StringBuffer();
		sb.append(where).append(" IN ").append("(");
		int size = pMomentId.size();
		for (int i = 0; i < size; i++) {
			sb.append("\'").append(String.valueOf(pMomentId.get(i)).replace("'", "''")).append("\'");
			// A comma goes between items, and the closing parenthesis is added after the last one.
			if (i != size - 1) {
				sb.append(", ");
			} else {
				sb.append(")");
			}
		}
		return sb.toString();

	}

	/**
	 * Inserts one attachment row from convertToCV. Returns the new row id, -1 from the platform on
	 * failure, or -2 after a caught exception.
	 */
	public long insertAttach(Attachment pAttach) {
		long lRow = 0;
		ContentValues cv = convertToCV(pAttach);
		try {
			lRow = m_db.insert("moments_attach", null, cv);
		} catch (Exception e) {
			Print.w(TAG, "insertMoment -- Insert MomentOfAttach to db is failed. info=" + e.getMessage());
			lRow = -2;
		}
		return lRow;
	}

	/**
	 * Deletes by the attachment's moment id, not by its own row id. One call therefore clears all
	 * attachment rows of that moment. Returns 1, or -2 after an exception.
	 */
	public long deleteAttachment(Attachment pAttach) {
		long lid = 1;
		try {
			m_db.delete("moments_attach", String.format(Locale.US, "%s=?", "moment_id"), new String[] { pAttach.getMomentId() });
		} catch (Exception e) {
			Print.w(TAG, "delConv -- delete conv is failed. info=" + e.getMessage());
			lid = -2;
		}
		return lid;
	}

	/**
	 * Finds the first attachment row whose remote path equals pPath, or returns null.
	 * insertOrUpdateMoments uses this to skip paths that are already stored.
	 */
	public Attachment queryAttachment(String pPath) {
		Cursor cursor = null;
		cursor = m_db.query("moments_attach", null, "path=?", new String[] { pPath }, null, null, null);
		Attachment obj = null;
		if (null != cursor && cursor.moveToFirst()) {
			do {
				// buildAttachOfMoment never returns null, so only the first matching row is read.
				// For a row with an existing local file, building also hashes that file.
				obj = buildAttachOfMoment(cursor);
			} while (null == obj && cursor.moveToNext());
		}
		if (null != cursor)
			cursor.close();
		return obj;

	}

	/**
	 * Looks up an attachment by its integer row id, passed here as text. It returns the first row
	 * or null.
	 */
	public Attachment queryAttachmentById(String pId) {
		Cursor cursor = null;
		cursor = m_db.query("moments_attach", null, "id=?", new String[] { pId }, null, null, null);
		Attachment obj = null;
		if (null != cursor && cursor.moveToFirst()) {
			do {
				obj = buildAttachOfMoment(cursor);
			} while (null == obj && cursor.moveToNext());
		}
		if (null != cursor)
			cursor.close();
		return obj;
	}

	/**
	 * Updates each attachment by its row id through updateAttachment. An exception stops the loop
	 * and is logged. Rows already updated stay changed unless an outer transaction rolls back.
	 */
	public void updateAttachments(List<Attachment> attachments) {
		try {
			for (Attachment data : attachments) {
				ContentValues cv = convertToCV(data);
				updateAttachment(data);
			}
		} catch (Exception e) {
			Print.w(TAG, "insertMoment -- Insert MomentOfAttachments to db is failed. info=" + e.getMessage());
		}
	}

	/**
	 * Rewrites all main columns of one attachment row, chosen by its integer id. Unlike
	 * convertToCV, this puts null and empty values too, so a missing local path clears the stored
	 * one. create_time is not changed.
	 */
	public long updateAttachment(Attachment pAttach) {
		ContentValues cv = new ContentValues();

		cv.put("attach_id", pAttach.getAttachId());
		cv.put("moment_id", pAttach.getMomentId());
		cv.put("path", pAttach.getPath());
		cv.put("duration", pAttach.getDuration());
		cv.put("mine", pAttach.getMine());
		cv.put("thumbnail_image_path", pAttach.getThumbnailImagePath());
		cv.put("local_path", pAttach.getPathLocal());
		cv.put("local_thumbnail", pAttach.getThumbnailImageLocal());

		long lRow = -1;
		try {
			// Returns the number of rows changed. It is 0 when the id is not stored, for example
			// an unsaved attachment whose id is still the default.
			lRow = m_db.update("moments_attach", cv, String.format(Locale.US, "%s=?", "id"), new String[] { String.valueOf(pAttach.getId()) });
		} catch (Exception e) {
			Print.w(TAG, "updateAttachment -- Update attachment to db is failed. info=" + e.getMessage());
			lRow = -2;
		}
		return lRow;
	}

	/**
	 * Sets local_thumbnail on every row that shares this remote thumbnail path. Moments that reuse
	 * the same thumbnail therefore all get the same local file.
	 */
	public long updateThumbnailPath(Attachment pAttach) {
		ContentValues cv = new ContentValues();
		cv.put("local_thumbnail", pAttach.getThumbnailImageLocal());
		long lRow = -1;
		try {
			lRow = m_db.update("moments_attach", cv, String.format(Locale.US, "%s=?", "thumbnail_image_path"), new String[] { String.valueOf(pAttach.getThumbnailImagePath()) });
		} catch (Exception e) {
			Print.w(TAG, "updateAttachment -- Update attachment to db is failed. info=" + e.getMessage());
			lRow = -2;
		}
		return lRow;
	}

	/**
	 * Sets local_path on every row that shares this remote path. The count of rows changed is
	 * returned.
	 */
	public long updateImagePath(Attachment pAttach) {
		ContentValues cv = new ContentValues();
		cv.put("local_path", pAttach.getPathLocal());
		long lRow = -1;
		try {
			lRow = m_db.update("moments_attach", cv, String.format(Locale.US, "%s=?", "path"), new String[] { String.valueOf(pAttach.getPath()) });
		} catch (Exception e) {
			Print.w(TAG, "updateAttachment -- Update attachment to db is failed. info=" + e.getMessage());
			lRow = -2;
		}
		return lRow;
	}

	/**
	 * Updates only comment_id and comment_status, matched by the integer row id. The other comment
	 * columns are kept.
	 */
	public long updateComment(Comment comment) {
		long id = -1;
		ContentValues cv = new ContentValues();
		cv.put("comment_id", comment.getCommentId());
		cv.put("comment_status", comment.getCommentStatus());
		try {
			id = m_db.update("comments", cv, String.format(Locale.US, "%s=?", "id"), new String[] { String.valueOf(comment.getId()) });
		} catch (Exception e) {
			Print.w(TAG, "updateCommentId -- Update comment id to db is failed. info=" + e.getMessage());
			id = -2;
		}
		return id;
	}

	/**
	 * Inserts one comment row through convertToCV and returns its row id, or -2 after a caught
	 * exception.
	 */
	public long insertComment(Comment comment) {
		long lRow = 0;
		try {
			ContentValues cv = convertToCV(comment);
			lRow = m_db.insert("comments", null, cv);
		} catch (Exception e) {
			Print.w(TAG, "insertComment -- Insert one of comment to db is failed. info=" + e.getMessage());
			lRow = -2;
		}
		return lRow;
	}

	/**
	 * Inserts one remark row with moment_id, pid and type, and returns the row id or -2.
	 */
	public long insertRemark(Remark remark) {
		long lRow = 0;
		try {
			ContentValues cv = convertToCV(remark);
			lRow = m_db.insert("remark", null, cv);
		} catch (Exception e) {
			Print.w(TAG, "insertComment -- Insert one of comment to db is failed. info=" + e.getMessage());
			lRow = -2;
		}
		return lRow;
	}

	/**
	 * Deletes the remark that matches both the moment id and the pid. Returns 1 even when nothing
	 * matched, and -2 after an exception.
	 */
	public long deleteRemark(Remark remark) {
		long lid = 1;
		try {
			m_db.delete("remark", 
					String.format(Locale.US, "%s=? AND %s=?", "moment_id", "pid"), 
					new String[] { remark.getMomentId(), remark.getPid() });
		} catch (Exception e) {
			Print.w(TAG, "delConv -- delete conv is failed. info=" + e.getMessage());
			lid = -2;
		}
		return lid;
	}

	/**
	 * Inserts each comment in turn. Returns the row id of the last insert, 0 for an empty list, or
	 * -2 when one insert throws. Rows inserted before the failure remain unless the caller's
	 * transaction rolls back.
	 */
	public long insertComments(List<Comment> pComment) {
		long lRow = 0;
		try {
			for (Comment comment : pComment) {
				ContentValues cv = convertToCV(comment);
				lRow = m_db.insert("comments", null, cv);
			}
		} catch (Exception e) {
			Print.w(TAG, "insertMoment -- Insert MomentOfComment to db is failed. info=" + e.getMessage());
			lRow = -2;
		}
		return lRow;
	}

	/**
	 * Same pattern for remarks: the last row id, 0 when the list is empty, or -2 after an
	 * exception.
	 */
	public long insertRemarks(List<Remark> pRemarks) {
		long lRow = 0;
		try {
			for (Remark remark : pRemarks) {
				ContentValues cv = convertToCV(remark);
				lRow = m_db.insert("remark", null, cv);
			}
		} catch (Exception e) {
			Print.w(TAG, "insertMoment -- Insert MomentOfComment to db is failed. info=" + e.getMessage());
			lRow = -2;
		}
		return lRow;
	}

	/**
	 * Same pattern for attachments, using convertToCV. attach_id and the other columns come from
	 * each object as it stands.
	 */
	public long insertAttachments(List<Attachment> pAttachList) {
		long lRow = 0;
		try {
			for (Attachment attach : pAttachList) {
				ContentValues cv = convertToCV(attach);
				lRow = m_db.insert("moments_attach", null, cv);
			}
		} catch (Exception e) {
			Print.w(TAG, "insertMoment -- Insert MomentOfAttachments to db is failed. info=" + e.getMessage());
			lRow = -2;
		}
		return lRow;
	}

	/**
	 * Returns the first page of a fixed 10 rows for querySomeMoments.
	 */
	public List<Moment> queryMoments(final String pOwner, final String pBeforeDateTime, String type) {
		return querySomeMoments(pOwner, pBeforeDateTime, 10, type);
	}

	/**
	 * Returns a fixed 10 rows from the author-based page query.
	 */
	public List<Moment> queryMomentsOfSomeone(final String pBeforeDateTime, final String account) {
		return queryMomentsOfSomeone(pBeforeDateTime, account, 10);
	}
	/**
	 * Returns one page of valid moments for an owner, newest create_time first, at most pLimit
	 * rows. An empty pBeforeDateTime gives the first page. Otherwise only moments created strictly
	 * before that time are returned, which is how the next page is fetched. type must not be null,
	 * because equals is called on it.
	 */
	public List<Moment> querySomeMoments(final String pOwner, final String pBeforeDateTime, int pLimit, String type) {
		if (null == m_db)
			return null;
		StringBuffer sbSql = new StringBuffer();
		String[] whereArgs = null;
		if (null == pBeforeDateTime || pBeforeDateTime.equals("")) {
			sbSql.append("SELECT * FROM ").append("moments");
			// Only rows with is_valid = 1 are listed, so moments marked by setInvalidMoment are
			// hidden.
			sbSql.append(" WHERE ").append("is_valid").append("= 1");
			sbSql.append(" AND ").append("owner").append(" = ? AND ");
			// "friend" and "open" each add a public_type filter. Any other type adds none, and
			// every public type is returned.
			if (type.equals("friend")) {
				sbSql.append("public_type").append("= \"friend\"");
			 	sbSql.append(" AND ");
			} else if (type.equals("open")) {
				sbSql.append("public_type").append("= \"all\"");
				sbSql.append(" AND ");
			}
			if(FriendMomentItem.supportEditMoment){
				sbSql.append("moment_status");
			}else {
				// On the first page, rows with moment_status -1 are excluded unless the edit flag
				// is set.
				sbSql.append("moment_status").append("<> -1 ");
			}
			// The page size is bound as the last parameter after the owner.
			sbSql.append(" ORDER BY ").append("create_time").append(" DESC LIMIT ?;");
			whereArgs = new String[] { String.valueOf(pOwner), String.valueOf(pLimit) };
		} else {
			sbSql.append("SELECT * FROM ").append("moments");
			sbSql.append(" WHERE ").append("is_valid").append("= 1");
			sbSql.append(" AND ").append("owner").append(" = ? AND ");
			if (type.equals("friend")) {
				sbSql.append("public_type").append("= \"friend\"");
				sbSql.append(" AND ");
			} else if (type.equals("open")) {
				sbSql.append("public_type").append("= \"all\"");
				sbSql.append(" AND ");
			}
			// Later pages always exclude status -1, whatever the edit flag is. Rows with exactly
			// the cutoff create_time are not repeated.
			sbSql.append("create_time").append("< ?");
			sbSql.append(" AND ").append("moment_status").append("<> -1 ");
			sbSql.append(" ORDER BY ").append("create_time").append(" DESC LIMIT ?;");
			whereArgs = new String[] { String.valueOf(pOwner), String.valueOf(pBeforeDateTime), String.valueOf(pLimit) };
		}
		Cursor cursor = null;
		List<Moment> listMoments = new ArrayList<Moment>();
		try {
			// The number of bound values must match the ? marks: two on the first page and three
			// on later pages.
			cursor = m_db.rawQuery(sbSql.toString(), whereArgs);
			if (null != cursor && cursor.moveToFirst()) {
				do {
					Moment temp = buildMoment(cursor);
					if (null != temp)
						listMoments.add(temp);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryMoments -- Query Moment from db are error. info=" + e.getMessage());
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return listMoments;
	}

	/**
	 * Pages through one author's valid moments by create_time, newest first. It uses the same
	 * empty-or-before rule as querySomeMoments. It has no public_type or status filter.
	 */
	public List<Moment> queryMomentsOfSomeone(final String pBeforeDateTime, final String account, int pLimit) {
		if (null == m_db)
			return null;
		StringBuffer sbSql = new StringBuffer();
		String[] whereArgs = null;
		if (null == pBeforeDateTime || pBeforeDateTime.equals("")) {
			sbSql.append("SELECT * FROM ").append("moments");
			sbSql.append(" WHERE ").append("is_valid").append("= 1");
			// Filters on the author column, not owner, so this lists what one account posted.
			sbSql.append(" AND ").append("author").append(" = ? ");
			sbSql.append(" ORDER BY ").append("create_time").append(" DESC LIMIT ?;");
			whereArgs = new String[] { String.valueOf(account), String.valueOf(pLimit) };
		} else {
			sbSql.append("SELECT * FROM ").append("moments");
			sbSql.append(" WHERE ").append("is_valid").append("= 1");
			sbSql.append(" AND ").append("author").append(" = ? AND ");
			sbSql.append("create_time").append("< ?");
			sbSql.append(" ORDER BY ").append("create_time").append(" DESC LIMIT ?;");
			whereArgs = new String[] { String.valueOf(account), String.valueOf(pBeforeDateTime), String.valueOf(pLimit) };
		}
		Cursor cursor = null;
		List<Moment> listMoments = new ArrayList<Moment>();
		try {
			cursor = m_db.rawQuery(sbSql.toString(), whereArgs);
			if (null != cursor && cursor.moveToFirst()) {
				do {
					Moment temp = buildMoment(cursor);
					if (null != temp)
						listMoments.add(temp);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryMoments -- Query Moment from db are error. info=" + e.getMessage());
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return listMoments;
	}

	/**
	 * Builds a Moment without ignoring any column.
	 */
	private Moment buildMoment(Cursor pCursor) {
		return buildMoment(pCursor, null);
	}

	/**
	 * Maps one moments row by fixed column positions. It reads 0 to 15 and 18 to 21 and skips 16
	 * and 17, so it depends on the table's column order under SELECT *. It then derives the
	 * content types and, when the flags allow, loads attachments, comments and remarks.
	 * pIgnoreColumn is not read.
	 */
	private Moment buildMoment(Cursor pCursor, Set<String> pIgnoreColumn) {
		Moment item = new Moment();
		// Position 2 is origin, and positions 0 and 1 are the row id and moment_id. The setters
		// are called in a different order from the column order, which is harmless.
		item.setOriginId(pCursor.getString(2));
		item.setId(pCursor.getInt(0));
		item.setMomentId(pCursor.getString(1));
		item.setOwnerId(pCursor.getString(3));
		item.setAuthor(pCursor.getString(4));
		item.setCreateTime(pCursor.getString(5));
		item.setMsg(pCursor.getString(6));
		item.setRelatedIds(pCursor.getString(7));
		item.setIsValid(pCursor.getInt(8));
		item.setPrivate(pCursor.getInt(9));
		item.setHasAttach(pCursor.getInt(10));
		item.setHasComment(pCursor.getInt(11));
		item.setHasRemark(pCursor.getInt(12));
		item.setIsRemarked(pCursor.getInt(13));
		item.setMomentStatus(pCursor.getInt(14));
		item.setLastModify(pCursor.getString(15));
		item.setAuthorName(pCursor.getString(18));
		item.setPublicType(pCursor.getString(19));
		// is_friend is read back as true only for exactly 1.
		item.setFriend(pCursor.getInt(20) == 1);
		item.setMsgTranslate(pCursor.getString(21));
		
		// When the cursor has a disp_owner column, for example from a query that adds one, its
		// value replaces the owner read from position 3.
		int dispOwnercolumn = pCursor.getColumnIndex("disp_owner");
		if (dispOwnercolumn >= 0) {
		    item.setOwnerId(pCursor.getString(dispOwnercolumn));
		}
		List<BaseMoment.MomentType> contentTypes = new ArrayList<BaseMoment.MomentType>();

		// Attachments are loaded only when has_attach is above 0. A moment whose flag is 0 gets no
		// attachment list, even if rows exist.
		if (item.getHasAttach() > 0) {
			List<Attachment> attchList = queryAttachOfMoment(item.getMomentId());
			item.setAttachList(attchList);
			int audioNumber = 0;
			int imageNumber = 0;
			int videoNumber = 0;
			for (Attachment attachment : attchList) {
				// The media kind is taken from the prefix of the mine value: audio, video or
				// image. Any other prefix is not counted. A null mine value would throw here.
				if (attachment.getMine().startsWith("audio")) {
					audioNumber++;
				} else if (attachment.getMine().startsWith("video")) {
					videoNumber++;
				} else if (attachment.getMine().startsWith("image")) {
					imageNumber++;
				}
			}

			// For example, a moment with text, one audio and two images gets [TEXT, AUDIO,
			// MULTI_PICTURE]. With one image it gets SINGLE_PICTURE instead.
			if (!TextUtils.isEmpty(item.getMsg())) {
				contentTypes.add(BaseMoment.MomentType.TEXT);
			}

			if (audioNumber > 0) {
				contentTypes.add(BaseMoment.MomentType.AUDIO);
			}

			if (videoNumber > 0) {
				contentTypes.add(BaseMoment.MomentType.VIDEO);
			}

			if (imageNumber > 0) {
				if (imageNumber > 1) {
					contentTypes.add(BaseMoment.MomentType.MULTI_PICTURE);
				} else {
					contentTypes.add(BaseMoment.MomentType.SINGLE_PICTURE);
				}
			}

		} else {
			// Without attachments, the moment is always typed as TEXT, even when msg is empty.
			contentTypes.add(BaseMoment.MomentType.TEXT);
		}

		item.setMomentTypes(contentTypes);
		// The picture index starts at 0 for every moment built here.
		item.setMultiBigPictureIndex(0);
		// Comments and remarks are loaded only when their counters are above 0, so each such
		// moment costs one more query each.
		if (item.getHasComment() > 0)
			item.setCommentList(queryCommentOfMoment(item.getMomentId()));
		if (item.getHasRemark() > 0)
			item.setRemarks(queryRemarkOfMoment(item.getMomentId()));
		return item;
	}

	/**
	 * Returns all comments of one moment, oldest first. The argument is matched against moment_id.
	 * It returns null only without a database handle, and an empty list when the query fails.
	 */
	private List<Comment> queryCommentOfMoment(String pOwnerId) {
		if (null == m_db)
			return null;
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("SELECT * FROM ").append("comments");
		sbSql.append(" WHERE ").append("moment_id").append("=?");
		// Ascending time order gives the thread in posting order.
		sbSql.append(" ORDER BY ").append("time").append(" ASC;");
		String[] selectionArgs = new String[] { pOwnerId };

		List<Comment> commentList = new ArrayList<Comment>();
		Cursor cursor = null;
		try {
			cursor = m_db.rawQuery(sbSql.toString(), selectionArgs);
			if (null != cursor && cursor.moveToFirst()) {
				do {
					Comment temp = buildCommentOfMoment(cursor);
					if (null != temp)
						commentList.add(temp);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryMomentOfComment -- Query MomentOfComment from db are error. info=" + e.getMessage());
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return commentList;
	}

	/**
	 * Returns all remarks of one moment in row id order, that is, insertion order. It returns an
	 * empty list on error.
	 */
	private List<Remark> queryRemarkOfMoment(String pOwnerId) {
		if (null == m_db)
			return null;
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("SELECT * FROM ").append("remark");
		sbSql.append(" WHERE ").append("moment_id").append("=?");
		sbSql.append(" ORDER BY ").append("id").append(" ASC;");
		String[] selectionArgs = new String[] { pOwnerId };

		List<Remark> commentList = new ArrayList<Remark>();
		Cursor cursor = null;
		try {
			cursor = m_db.rawQuery(sbSql.toString(), selectionArgs);
			if (null != cursor && cursor.moveToFirst()) {
				do {
					Remark temp = buildRemarkOfMoment(cursor);
					if (null != temp)
						commentList.add(temp);
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Print.w(TAG, "queryMomentOfComment -- Query MomentOfComment from db are error. info=" + e.getMessage());
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return commentList;
	}

	/**
	 * Maps a comments row by position: id, moment_id, comment_id, time, author, reply_to, msg,
	 * is_private, comment_status. This order must match the table for SELECT * to work.
	 */
	private Comment buildCommentOfMoment(Cursor pCursor) {
		Comment item = new Comment();
		item.setId(pCursor.getInt(0));
		item.setMomentId(pCursor.getString(1));
		item.setCommentId(pCursor.getString(2));
		item.setCreateTime(pCursor.getLong(3));
		item.setAuthor(pCursor.getString(4));
		item.setReplyTo(pCursor.getString(5));
		item.setMsg(pCursor.getString(6));
		item.setPrivate(pCursor.getInt(7));
		item.setCommentStatus(pCursor.getInt(8));
		return item;
	}

	/**
	 * Maps a remark row by position: id, moment_id, pid, type.
	 */
	private Remark buildRemarkOfMoment(Cursor pCursor) {
		Remark item = new Remark();
		item.setId(pCursor.getInt(0));
		item.setMomentId(pCursor.getString(1));
		item.setPid(pCursor.getString(2));
		item.setType(pCursor.getString(3));
		return item;
	}

	/**
	 * Returns every attachment row of one moment, in no requested order, or null without a handle.
	 */
	private List<Attachment> queryAttachOfMoment(String pOwnerId) {
		if (null == m_db)
			return null;

		StringBuffer sbSql = new StringBuffer();
		sbSql.append("SELECT * FROM ").append("moments_attach");
		sbSql.append(" WHERE ").append("moment_id").append("=?");
		String[] selectionArgs = new String[] { pOwnerId };

		List<Attachment> attachList = new ArrayList<Attachment>();
		Cursor cursor = null;
		try {
			cursor = m_db.rawQuery(sbSql.toString(), selectionArgs);
			if (null != cursor && cursor.moveToFirst()) {
				do {
					Attachment temp = buildAttachOfMoment(cursor);
					if (null != temp)
						attachList.add(temp);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryAttachOfMoment -- Query MomentOfAttach from db are error. info=" + e.getMessage());
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return attachList;
	}

	/**
	 * Maps an attachment row by column name, unlike the moment and comment builders, so column
	 * order does not matter here. A column missing from the cursor would give index -1.
	 */
	private Attachment buildAttachOfMoment(Cursor pCursor) {
		Attachment item = new Attachment();
		item.setId(pCursor.getInt(pCursor.getColumnIndex("id")));
		item.setMomentId(pCursor.getString(pCursor.getColumnIndex("moment_id")));
		item.setAttachId(pCursor.getInt(pCursor.getColumnIndex("attach_id")));
		item.setMine(pCursor.getString(pCursor.getColumnIndex("mine")));
		item.setPath(pCursor.getString(pCursor.getColumnIndex("path")));
		item.setThumbnailImagePath(pCursor.getString(pCursor.getColumnIndex("thumbnail_image_path")));
		item.setDuration(pCursor.getInt(pCursor.getColumnIndex("duration")));
		item.setCreateTime(pCursor.getString(pCursor.getColumnIndex("create_time")));
		item.setPathLocal(pCursor.getString(pCursor.getColumnIndex("local_path")));
		item.setThumbnailImageLocal(pCursor.getString(pCursor.getColumnIndex("local_thumbnail")));

		// Only when a local file path is stored and the file exists are its MD5 and length filled
		// in. Each build reads the whole file to hash it.
		if (!TextUtils.isEmpty(item.getPathLocal())) {
			try {
				File file = new File(item.getPathLocal());
				if (file.exists()) {
					// Any error while hashing or reading the size is ignored. The attachment is
					// still returned, without md5 or size.
					item.setMd5(Md5Util.getFileMD5(file.getAbsolutePath()));
					item.setSize(file.length());
				}
			} catch (Exception e2) {

			}
		}

		return item;
	}

	/**
	 * Finds a moment by its integer row id and returns it fully built with children, or null.
	 */
	public Moment queryMomentByID(int pId) {
		if (null == m_db)
			return null;
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("SELECT * FROM ").append("moments");
		sbSql.append(" WHERE ").append("id").append("=?");
		String[] selectionArgs = new String[] { String.valueOf(pId) };

		Moment temp = null;
		Cursor cursor = null;
		try {
			cursor = m_db.rawQuery(sbSql.toString(), selectionArgs);
			if (null != cursor && cursor.moveToFirst()) {
				do {
					temp = buildMoment(cursor);
				} while (null == temp && cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryMoment -- Query one moment from db by momentId are error. info=" + e.getMessage());
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return temp;
	}

	/**
	 * Finds a moment by its moment_id text. It returns the first row, fully built, or null when
	 * nothing matches or the query fails.
	 */
	public Moment queryMoment(String pId) {
		if (null == m_db)
			return null;
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("SELECT * FROM ").append("moments");
		sbSql.append(" WHERE ").append("moment_id").append("=?");
		String[] selectionArgs = new String[] { pId };

		Moment temp = null;
		Cursor cursor = null;
		try {
			cursor = m_db.rawQuery(sbSql.toString(), selectionArgs);
			if (null != cursor && cursor.moveToFirst()) {
				do {
					temp = buildMoment(cursor);
				} while (null == temp && cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryMoment -- Query one moment from db by momentId are error. info=" + e.getMessage());
		} finally {
			if (null != cursor)
				cursor.close();
		}
		return temp;
	}

	/**
	 * Deletes the moments rows of one author with a bound parameter. Child tables are not touched
	 * here. It returns false when there is no handle or the statement throws.
	 */
	public boolean deleteAllMomentsByAuthorId(String account) {
		if (null == m_db) {
			return false;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM ").append("moments");
		sb.append(" WHERE ").append("author").append(" = ?");
		boolean ret = false;
		try {
			m_db.execSQL(sb.toString(), new Object[] { String.valueOf(account) });
			ret = true;
		} catch (Exception e) {
			Print.w(TAG, "deleteMomentsTable -- exception, info=" + e.getMessage());
		}
		return ret;
	}
	/**
	 * Returns every moment of an author, with no validity or status filter and no order. Each row
	 * is fully built, with its child queries.
	 */
	public List<Moment> queryAllMomentsByAuthorId(String account) {
		if (null == m_db)
			return null;

		StringBuffer sbSql = new StringBuffer();
		sbSql.append("SELECT * FROM ").append("moments");
		sbSql.append(" WHERE ").append("author").append(" = ?");
		
		Cursor cursor = null;
		List<Moment> listMoments = new ArrayList<Moment>();
		try {
			cursor = m_db.rawQuery(sbSql.toString(), new String[] { String.valueOf(account) });
			if (null != cursor && cursor.moveToFirst()) {
				do {
					Moment temp = buildMoment(cursor);
					if (null != temp)
						listMoments.add(temp);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.w(TAG, "queryFailMoments -- Query Fail Moment from db are error. info=" + e.getMessage());
		} finally {
			if (null != cursor)
				cursor.close();
		}
		Print.w(TAG, "queryFailMoments -- Query Fail Moment Count : " + listMoments.size());
		return listMoments;
	}

	/**
	 * Collects the moment ids of one author and passes them to deleteAllDataAboutMnt. Each moment
	 * is fully built with its children only so that its id can be read.
	 */
	public void deleteAllMomentDatasAboutMntByAuthorId(String account) {
		List<Moment> moments = queryAllMomentsByAuthorId(account);
		ArrayList<String> momentIds = new ArrayList<String>();
		for (Moment moment : moments) {
			momentIds.add(moment.getMomentId());
		}
		// An author with no moments gives an empty list, which deleteAllDataAboutMnt ignores.
		deleteAllDataAboutMnt(momentIds);
	}
}
