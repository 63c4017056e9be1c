/*
 * Stores and reads timeline events in the "timeline_event" SQLite table obtained from the FreeppDb
 * singleton. Events are written through addTimeEvent, which checks isEventExist and then either
 * inserts a full row built by convertToCV or updates the content columns built by
 * convertContentToCV. Every read builds entities through buildTimeEvent. The tid is stored in its
 * Util.uuidDeslash form and returned in its Util.uuidAddSlash form. The display queries filter on
 * Util.getCurrentProfileId(), and failures are logged and reported as -2, an empty result, null or
 * 0 rather than thrown.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.TimelineEventTable;
import com.elvefen.faces.android.entity.nim.TimeLineEvent;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TimeLineEventDao implements TimelineEventTable {
	private static final String TAG = "TimeLineEventDao";

	/**
	 * Fetches the shared database from the singleton on every call, so no handle is cached in this
	 * DAO.
	 */
	private SQLiteDatabase getHolaDB() {
		return FreeppDb.getInstance().getSqlDateBase();
	}

	/**
	 * Returns the new row id when inserting, or the number of rows changed when updating, so
	 * callers cannot tell the two paths apart by value. Insert yields -1 when SQLite rejects the
	 * row, and any exception yields -2. If the existence check itself fails, it reports false and
	 * an insert is attempted.
	 */
	public long addTimeEvent(TimeLineEvent event) {

		long result = -1;
		ContentValues values = convertToCV(event);
		try {
			if (!isEventExist(event.getTid())) {
				result = getHolaDB().insert("timeline_event", null, values);
			} else {
				result = updateEvent(event);
			}
		} catch (Exception e) {
			result = -2;
			Print.w(TAG, "addEvent -- Insert event to db failed. info=" + e.getMessage());
		}
		return result;
	}

	/**
	 * Matches on the deslashed tid and writes only the columns from convertContentToCV, which
	 * leaves out tid and is_read. Updating an event therefore never resets its stored read flag,
	 * and fields that are empty on the event keep their stored values.
	 */
	public long updateEvent(TimeLineEvent event) {

		long result = -1;
		final String selection = String.format("%s=?", "tid");
		final String[] selectionArgs = new String[] { Util.uuidDeslash(event.getTid()) };
		ContentValues contentMsg = convertContentToCV(event);
		try {
			result = getHolaDB().update("timeline_event", contentMsg, selection, selectionArgs);
		} catch (Exception e) {
			result = -2;
			Print.w(TAG, "updateMsg -- Update message in db failed. info=" + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns the owner's tids converted back with uuidAddSlash; the set collapses duplicates. On
	 * a query error the set may be partly filled or empty.
	 */
	public Set<String> queryAllEventTid(String owner) {

		Set<String> set = new HashSet<String>();

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ")
				.append("tid")
				.append(" FROM ").append("timeline_event")
				.append(" WHERE ").append("owner").append("=?");
		String selectionArgs[] = { owner };
		Cursor cursor = null;
		try {
			cursor = getHolaDB().rawQuery(sql.toString(), selectionArgs);
			if ((null != cursor) && cursor.moveToFirst()) {
				do {
					String task_id = cursor.getString(cursor.getColumnIndex("tid"));
					set.add(Util.uuidAddSlash(task_id));

				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Print.w(TAG, "queryAllMsgConvIds -- Query convIds from db error. info=" + e.getMessage());
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return set;
	}

	/**
	 * Rows are ordered newest first, so only the first row is read and its time is returned. An
	 * empty string means the owner has no rows or the query failed.
	 */
	public String queryLastQueryTime(String owner) {

		String timeString = "";

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ")
				.append("time")
				.append(" , ").append("tid")
				.append(" FROM ").append("timeline_event")
				.append(" WHERE ").append("owner").append("=?")
				.append(" ORDER BY ").append("time").append(" DESC")
				.append(" LIMIT 10 ;");
		String selectionArgs[] = { owner };
		Cursor cursor = null;
		try {
			cursor = getHolaDB().rawQuery(sql.toString(), selectionArgs);
			if ((null != cursor) && cursor.moveToFirst()) {

				timeString = cursor.getString(cursor.getColumnIndex("time"));
				cursor.getString(cursor.getColumnIndex("tid"));

			}

		} catch (Exception e) {
			Print.w(TAG, "queryAllMsgConvIds -- Query convIds from db error. info=" + e.getMessage());
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return timeString;
	}

	/**
	 * Returns the first row whose tid equals the deslashed argument, or null when no row matches
	 * or the query fails.
	 */
	public TimeLineEvent queryEventByTid(String inid) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * FROM ").append("timeline_event")
				.append(" WHERE ")
				.append("tid").append("=?");
		final String[] selectionArgs = { Util.uuidDeslash(inid) };
		TimeLineEvent event = null;
		Cursor cursor = null;
		try {
			cursor = getHolaDB().rawQuery(sql.toString(), selectionArgs);
			if (cursor != null && cursor.moveToFirst()) {
				event = buildTimeEvent(cursor);

			}

		} catch (Exception e) {
			Print.w(TAG, "queryEventByTid -- Query event from DB failed. info=" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return event;
	}

	/**
	 * Reads every row of every owner, newest first, with no display filter applied.
	 */
	public List<TimeLineEvent> queryAllTE() {

		Print.d(TAG, "queryDisplayFMN");
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ")
				.append("timeline_event");
		sql.append(" ORDER BY ").append("time").append(" DESC;");

		Print.d(TAG, "queryTimelineEvent sql : " + sql.toString());

		Cursor cursor = null;
		List<TimeLineEvent> list = new LinkedList<TimeLineEvent>();
		try {
			cursor = getHolaDB().rawQuery(sql.toString(), null);

			if (cursor != null && cursor.moveToFirst()) {

				do {
					TimeLineEvent fmos = buildTimeEvent(cursor);
					if (fmos != null) {
						list.add(fmos);
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {

			Print.w(TAG, "queryTimelineEvent -- Query Timeline Event from db are error. info=" + e.getMessage());
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}
		Print.d(TAG, "MomentOfFMN list size : " + list.size());
		return list;
	}

	/**
	 * Delegates with a default page size of 10.
	 */
	public List<TimeLineEvent> queryDisplayTimelineEvent() {

		return queryDisplayTimelineEvent(10);
	}

	/**
	 * Keeps events whose author and owner are the current profile, whose origin is someone else,
	 * and whose action is not TYPE_TAG, newest first. The profile id is spliced into the SQL in
	 * double quotes, which SQLite reads as a string literal when no column has that name.
	 */
	public List<TimeLineEvent> queryDisplayTimelineEvent(int limit) {

		Print.d(TAG, "queryDisplayFMN");
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ")
				.append("timeline_event")
				.append(" WHERE ")
				.append("origin").append(" <> \"").append(Util.getCurrentProfileId()).append("\" ")
				.append(" AND ").append("author").append(" = \"").append(Util.getCurrentProfileId()).append("\" ")
				.append(" AND ").append("owner").append(" = \"").append(Util.getCurrentProfileId()).append("\" ")
				.append(" AND ").append("action").append(" <> \"").append(TimeLineEvent.TYPE_TAG).append("\" ");
		sql.append(" ORDER BY ").append("time").append(" DESC").append(" LIMIT ").append(limit)
				.append(";");

		Print.d(TAG, "queryTimelineEvent sql : " + sql.toString());

		Cursor cursor = null;
		List<TimeLineEvent> list = new LinkedList<TimeLineEvent>();
		try {
			cursor = getHolaDB().rawQuery(sql.toString(), null);

			if (cursor != null && cursor.moveToFirst()) {

				do {
					TimeLineEvent fmos = buildTimeEvent(cursor);
					if (fmos != null) {
						list.add(fmos);
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {

			Print.w(TAG, "queryTimelineEvent -- Query Timeline Event from db are error. info=" + e.getMessage());
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}
		Print.d(TAG, "Notification list size : " + list.size());
		return list;
	}

	/**
	 * Negative limit or offset returns null, whereas query failures return an empty list, so
	 * callers must handle both. For example, limit 10 and offset 20 yields the 21st through 30th
	 * newest matching events.
	 */
	public List<TimeLineEvent> queryDisplayTimelineEvent(int limit, int offset) {

		Print.d(TAG, "List<FmnOfMoment> queryDisplayFMN");

		if (limit < 0 || offset < 0) {
			return null;
		}

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ")
				.append("timeline_event")
				.append(" WHERE ")
				.append("origin").append(" <> \"").append(Util.getCurrentProfileId()).append("\"").append(" ")
				.append(" AND ").append("author").append(" = \"").append(Util.getCurrentProfileId()).append("\"")
				.append(" AND ").append("owner").append(" = \"").append(Util.getCurrentProfileId()).append("\" ")
				.append(" AND ").append("action").append(" <> \"").append(TimeLineEvent.TYPE_TAG).append("\" ");
		sql.append(" ORDER BY ").append("time").append(" DESC")
				.append(" LIMIT ").append(limit)
				.append(" OFFSET ").append(offset)
				.append(";");
		Print.d(TAG, "queryFMN sql : " + sql.toString());

		Cursor cursor = null;
		List<TimeLineEvent> list = new LinkedList<TimeLineEvent>();
		try {
			cursor = getHolaDB().rawQuery(sql.toString(), null);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					TimeLineEvent fmos = buildTimeEvent(cursor);
					if (fmos != null) {
						list.add(fmos);
					}
				} while (cursor.moveToNext());
			}

		} catch (Exception e) {
			Print.w(TAG, "queryTimelineEvent -- Query Timeline Event from db are error. info=" + e.getMessage());
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}
		Print.d(TAG, "Notification list size : " + list.size());

		return list;
	}

	/**
	 * Uses the same filter as the display queries, plus is_read = 0. It returns 0 both when
	 * nothing is unread and when the query fails.
	 */
	public int queryUnreadDisplayTECount() {

		Print.d(TAG, "queryUnreadDisplayFMNCount");
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT COUNT(1) FROM ")
				.append("timeline_event")
				.append(" WHERE ")
				.append("origin").append(" <> \"").append(Util.getCurrentProfileId()).append("\" ")
				.append(" AND ").append("is_read").append("= 0")
				.append(" AND ").append("author").append(" = \"").append(Util.getCurrentProfileId()).append("\"")
				.append(" AND ").append("owner").append(" = \"").append(Util.getCurrentProfileId()).append("\" ")
				.append(" AND ").append("action").append(" <> \"").append(TimeLineEvent.TYPE_TAG).append("\"; ");

		Print.d(TAG, "queryFMN sql : " + sql.toString());
		Cursor cursor = null;
		try {
			cursor = getHolaDB().rawQuery(sql.toString(), null);

			if (cursor != null && cursor.moveToFirst()) {

				int count = cursor.getInt(0);
				return count;

			}

		} catch (Exception e) {

			Print.w(TAG, "queryFMN -- Query Unread Display FMN Count from db are error. info=" + e.getMessage());
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Marks every row of the current owner as read, including rows the display filter hides, so
	 * the unread count drops to 0 afterwards. Returns the number of rows changed, or -2 on an
	 * exception.
	 */
	public long updateTEToRead() {

		Print.d(TAG, "updateFMNToRead");
		long result = -1;
		ContentValues values = new ContentValues();
		values.put("is_read", 1);
		final String selection = String.format("%s=?", "owner");
		final String[] selectionArgs = { Util.getCurrentProfileId() };

		try {

			result = getHolaDB().update("timeline_event", values, selection, selectionArgs);

		} catch (Exception e) {
			result = -2;
			Print.w(TAG, "Update Timeline read status to db is failed. info=" + e.getMessage());
		}

		return result;
	}

	/**
	 * Removes read rows for all owners, not only the current profile.
	 */
	public void clearReadTimelineEvent() {

		try {

			getHolaDB().delete("timeline_event", String.format(Locale.US, "%s=?", "is_read"), new String[] { "1" });

		} catch (Exception e) {
			Print.w(TAG, "Update Timeline all TimelineObject is failed. info=" + e.getMessage());
		}

	}

	/**
	 * Passing a null where-clause deletes every row in the table, across all owners.
	 */
	public void clearTimelineEvent() {

		try {

			getHolaDB().delete("timeline_event", null, null);

		} catch (Exception e) {
			Print.w(TAG, "Update Timeline all TimelineObject is failed. info=" + e.getMessage());
		}

	}

	/**
	 * Both values are bound as given; unlike the other tid lookups, this one does not deslash the
	 * first argument. Returns the number of rows deleted, or -2.
	 */
	public long deleteSingleTimeline(String mnt_id, String owner_id) {
		long result = -1;
		final String selection = String.format("%s=? AND %s=?", "tid", "owner");
		final String[] selectionArgs = { mnt_id, owner_id };
		try {
			result = getHolaDB().delete("timeline_event", selection, selectionArgs);
		} catch (Exception e) {
			result = -2;
			Print.w(TAG, "delSingleMsg -- Delete message from db failed. info=" + e.getMessage());
		}
		return result;
	}

	/**
	 * Matches the "id" column, which convertToCV fills from getMnt_id, not the tid column.
	 */
	public long deleteSingleTimeline(String tid) {
		long result = -1;
		final String selection = String.format("%s=? ", "id");
		final String[] selectionArgs = { tid };
		try {
			result = getHolaDB().delete("timeline_event", selection, selectionArgs);
		} catch (Exception e) {
			result = -2;
			Print.w(TAG, "delSingleMsg -- Delete message from db failed. info=" + e.getMessage());
		}
		return result;
	}

	/**
	 * Deslashes the argument so it matches the stored form, and returns the number of rows
	 * deleted, or -2.
	 */
	public long deleteEventByTid(String tid) {

		long result = -1;
		final String selection = String.format("%s = ?", "tid");
		final String[] selectionArgs = { Util.uuidDeslash(tid) };
		try {
			result = getHolaDB().delete("timeline_event", selection, selectionArgs);
		} catch (Exception e) {
			result = -2;
			Print.w(TAG, "deleteMsgByPid -- Delete messages from db failed. info=" + e.getMessage());
		}
		return result;
	}

	/**
	 * Fetches all columns of matching rows only to test whether the count is above zero. An
	 * exception is logged and reported as false.
	 */
	public boolean isEventExist(String msgId) {
		Cursor cursor = null;
		boolean result = false;
		final String selection = String.format("%s=?", "tid");
		final String[] selectionArgs = { Util.uuidDeslash(msgId) };
		try {
			cursor = getHolaDB().query("timeline_event", null, selection, selectionArgs, null, null, null);
			if ((null != cursor) && (cursor.getCount() > 0)) {
				result = true;
			}
		} catch (Exception e) {
			result = false;
			Print.w(TAG, "isEventExist -- Query message from DB failed. info=" + e.getMessage());
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Empty text fields are left out, so an insert lets those columns take their table defaults.
	 * The public and is_read flags are always written.
	 */
	private ContentValues convertToCV(TimeLineEvent event) {
		ContentValues values = new ContentValues();

		if (!TextUtils.isEmpty(event.getTid())) {
			// Stored in the deslashed form the lookups use; a tid that form does not take is kept as is.
			String tid = Util.uuidDeslash(event.getTid());
			values.put("tid", tid != null ? tid : event.getTid());
		}
		if (!TextUtils.isEmpty(event.getTime())) {
			values.put("time", event.getTime());
		}
		if (!TextUtils.isEmpty(event.getOwner())) {
			values.put("owner", event.getOwner());
		}
		if (!TextUtils.isEmpty(event.getOrigin())) {
			values.put("origin", event.getOrigin());
		}
		if (!TextUtils.isEmpty(event.getAction())) {
			values.put("action", event.getAction());
		}
		if (!TextUtils.isEmpty(event.getType())) {
			values.put("type", event.getType());
		}
		if (!TextUtils.isEmpty(event.getMnt_id())) {
			values.put("id", event.getMnt_id());
		}
		if (!TextUtils.isEmpty(event.getMnt_author())) {
			values.put("author", event.getMnt_author());
		}

		values.put("public", event.getMnt_public());

		values.put("is_read", event.isRead());

		return values;
	}

	/**
	 * Mirrors convertToCV without tid and is_read, so an update never moves a row to another tid
	 * or changes its read state.
	 */
	private ContentValues convertContentToCV(TimeLineEvent event) {

		ContentValues values = new ContentValues();

		if (!TextUtils.isEmpty(event.getTime())) {
			values.put("time", event.getTime());
		}
		if (!TextUtils.isEmpty(event.getOwner())) {
			values.put("owner", event.getOwner());
		}
		if (!TextUtils.isEmpty(event.getOrigin())) {
			values.put("origin", event.getOrigin());
		}
		if (!TextUtils.isEmpty(event.getAction())) {
			values.put("action", event.getAction());
		}
		if (!TextUtils.isEmpty(event.getType())) {
			values.put("type", event.getType());
		}
		if (!TextUtils.isEmpty(event.getMnt_id())) {
			values.put("id", event.getMnt_id());
		}
		if (!TextUtils.isEmpty(event.getMnt_author())) {
			values.put("author", event.getMnt_author());
		}
		values.put("public", event.getMnt_public());

		return values;
	}

	/**
	 * Reverses the storage mapping: tid goes back through uuidAddSlash, and "id" fills mnt_id.
	 */
	private TimeLineEvent buildTimeEvent(Cursor cursor) {

		TimeLineEvent item = new TimeLineEvent();

		item.setTid(Util.uuidAddSlash(cursor.getString(cursor.getColumnIndex("tid"))));
		item.setTime(cursor.getString(cursor.getColumnIndex("time")));
		item.setOwner(cursor.getString(cursor.getColumnIndex("owner")));
		item.setOrigin(cursor.getString(cursor.getColumnIndex("origin")));
		item.setAction(cursor.getString(cursor.getColumnIndex("action")));
		item.setType(cursor.getString(cursor.getColumnIndex("type")));
		item.setMnt_id(cursor.getString(cursor.getColumnIndex("id")));
		item.setMnt_author(cursor.getString(cursor.getColumnIndex("author")));

		// Any stored value above 0 counts as true, so 1 maps to true and 0 maps to false. The same
		// rule applies to is_read below.
		int isPublic = cursor.getShort(cursor.getColumnIndex("public"));
		if (isPublic > 0) {
			item.setMnt_public(true);
		} else {
			item.setMnt_public(false);
		}

		int isRead = cursor.getShort(cursor.getColumnIndex("is_read"));

		if (isRead > 0) {
			item.setRead(true);
		} else {
			item.setRead(false);
		}
		return item;
	}

	/**
	 * Sorts oldest first, which is the reverse of the SQL ordering. Timestamp.valueOf requires
	 * times in the yyyy-[m]m-[d]d hh:mm:ss[.f...] form and throws IllegalArgumentException
	 * otherwise, which would abort the sort.
	 */
	private void sort(List<TimeLineEvent> list) {

		Collections.sort(list, new Comparator<TimeLineEvent>() {

			public int compare(TimeLineEvent lhs, TimeLineEvent rhs) {

				Timestamp lDate = Timestamp.valueOf(lhs.getTime());
				Timestamp rDate = Timestamp.valueOf(rhs.getTime());

				if (lDate.after(rDate)) {
					return 1;
				} else if (lDate.before(rDate)) {
					return -1;
				} else {
					return 0;
				}
			}
		});
	}

}
