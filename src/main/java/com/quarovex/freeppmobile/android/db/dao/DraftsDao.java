/*
 * Keeps per-conversation message drafts in the mms_conv_draft_messages table, keyed by conv_id,
 * with text and a create time. Single drafts are read, added and deleted by one conversation id.
 * getDrafts loads many at once from a comma-separated id string, which splitIds turns into bound
 * parameters. Every method catches database exceptions, logs them and returns a fallback value.
 */
package com.quarovex.freeppmobile.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quarovex.freeppmobile.android.db.FreeppDb;
import com.quarovex.freeppmobile.android.entity.Draft;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DraftsDao{
	
	private static final String TAG = DraftsDao.class.getSimpleName();
	private SQLiteDatabase mDb;
	public DraftsDao() {
		mDb = FreeppDb.getInstance().getSqlDateBase();
	}
	public Draft queryMmsDraft(String convId){
		Draft draft = null;
		String whereClause = String.format("%s = ? ", "conv_id");
		String[] whereArgs = new String[] { convId };
		Cursor cursor = null;
		try {
			cursor = mDb.query("mms_conv_draft_messages",
					null, whereClause, whereArgs, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				// Only the first matching row is read, and columns are taken by position, so index
				// 1 must be conv_id, 2 text and 3 create_time in the table layout.
				cursor.moveToFirst();
				draft = new Draft();
				draft.convId = cursor.getString(1); 
				draft.text = cursor.getString(2); 
				draft.createTime = cursor.getInt(3); 
				
			}
		} catch (Exception e) {
			Print.e(TAG, "query draft; occur error", e);
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return draft;
	}
	public long addMmsDraft(Draft draft) {
		long result = -1;
		ContentValues cv = new ContentValues();
		cv.put("conv_id", draft.convId);
		cv.put("text", draft.text);
		// A createTime of -1 leaves create_time out of the insert.
		if(draft.createTime != -1){
			cv.put("create_time", draft.createTime);
		}
		try {
			// Gives the new row id, or -1 when the insert fails or throws.
			result = mDb.insert("mms_conv_draft_messages", null, cv);
		} catch (Exception e) {
			Print.e(TAG, "addMmsDrafts occur error:", e);
		}
		return result;
	}
	public long deleMmsDraft(String convId){
		String whereClause = String.format("%s = ? ", "conv_id");
		String[] whereArgs = new String[] { convId };
		long result = -1;
		try {
			// Gives the number of rows removed for the conversation, 0 when there are none, or -1
			// when the delete threw.
			result = mDb.delete("mms_conv_draft_messages", whereClause, whereArgs);
		} catch (Exception e) {
			Print.e(TAG, "deleMmsDraft error id ="+convId);
		}
		
		return result;
	}
	@SuppressWarnings("resource")
	public Map<String, Draft> getDrafts(String convid) {
		
		Map<String, Draft> drafts = new HashMap<String, Draft>();
		
		List<String> ids = splitIds(convid);
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM ").append("mms_conv_draft_messages");
		sql.append(" WHERE ").append("conv_id");
		sql.append(" IN(");
		// Adds one placeholder per parsed id, e.g. two ids give IN(?,?), so ids are bound rather
		// than inlined.
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) {
				sql.append(",");
			}
			sql.append("?");
		}
		sql.append(");");

		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery(sql.toString(), ids.toArray(new String[ids.size()]));
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
				
					Draft draft = new Draft();
					draft.convId = cursor.getString(1); 
					draft.text = cursor.getString(2); 
					draft.createTime = cursor.getInt(3); 
					// Rows that share a conv_id overwrite each other, so the map keeps the last
					// one read.
					drafts.put(draft.convId, draft);
				}
			}
		} catch (Exception e) {
			Print.e(TAG, "query draft; occur error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return drafts;

	}

	/**
	 * Splits on commas outside single quotes and drops whitespace outside quotes; inside quotes,
	 * '' stands for one quote. E.g. "'a''b', c d" gives "a'b" and "cd". A quoted empty item ''
	 * yields an empty id, empty unquoted items are skipped, and null gives an empty list.
	 */
	private static List<String> splitIds(String list) {
		List<String> ids = new ArrayList<String>();
		if (list == null) {
			return ids;
		}
		StringBuilder cur = new StringBuilder();
		boolean quoted = false;
		boolean inQuote = false;
		int len = list.length();
		for (int i = 0; i <= len; i++) {
			// A virtual comma at index len flushes the last item, even when a quote was left open.
			char c = i < len ? list.charAt(i) : ',';
			if (inQuote && i < len) {
				if (c == '\'') {
					if (i + 1 < len && list.charAt(i + 1) == '\'') {
						cur.append('\'');
						i++;
					} else {
						inQuote = false;
					}
				} else {
					cur.append(c);
				}
			} else if (c == '\'') {
				inQuote = true;
				quoted = true;
			} else if (c == ',') {
				if (quoted || cur.length() > 0) {
					ids.add(cur.toString());
				}
				cur.setLength(0);
				quoted = false;
				inQuote = false;
			} else if (!Character.isWhitespace(c)) {
				cur.append(c);
			}
		}
		return ids;
	}
	
}
