/*
 * Stores and reads group-member profiles in the "group_member_info" table of the database that
 * FreeppDb hands out. Writes go through insertGroupMemberInfo, which checks for an existing row by
 * pid and then updates it or inserts a new one, so each save acts as an upsert keyed on pid. Reads
 * turn cursor rows into BaseProfile objects through build, either one pid at a time or as a batch
 * using an IN clause. Most failures are logged and swallowed, and the caller gets a default result
 * such as false, an empty profile or an empty map.
 */
package com.elvefen.faces.android.db.nimdao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.db.nimtable.GroupMemberInfoTable;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.utility.Print;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupMemberInfoDao implements GroupMemberInfoTable {

	private static final String TAG = GroupMemberInfoDao.class.getSimpleName();

	private SQLiteDatabase getHolaDB() {
		return FreeppDb.getInstance().getSqlDateBase();
	}

	/**
	 * Returns true once the update or insert has been issued, whether or not it changed a row;
	 * only a null profile gives false. If the pid is empty, the existence check returns false, so
	 * the profile is inserted.
	 */
	public boolean insertGroupMemberInfo(BaseProfile user) {
		if (user == null) {
			Print.e(TAG, "insert groupMemberInfo table error");
			return false;
		}

		ContentValues values = new ContentValues();
		setContentValues(values, user);

		if (isGroupMemberInfoExist(user)) {
			String where = String.format("%s=?", "pid");
			String[] where_value = new String[] { user.getPid() };
			// An update rewrites only the six columns that setContentValues puts, for every row
			// with this pid.
			getHolaDB().update("group_member_info", values, where, where_value);

		} else {
			getHolaDB().insert("group_member_info", null, values);
		}

		return true;
	}

	/**
	 * Copies six fields: pid, name, nick, locale, avatar_url and avatar_version. The other columns
	 * that build reads are not written here, so an update leaves them as they were.
	 */
	private boolean setContentValues(ContentValues values, BaseProfile user) {
		if (values == null || user == null) {
			return false;
		}

		values.put("pid", user.getPid());

		values.put("name", user.getName());

		values.put("nick", user.getNickname());

		values.put("locale", user.getLocale());

		values.put("avatar_url", user.getAvatarUrl());

		values.put("avatar_version", user.getAvatarVersion());

		return true;
	}

	/**
	 * Only the pid column is selected because the row count is all that matters here. Any
	 * exception is logged and reported as "not found".
	 */
	private boolean isGroupMemberInfoExist(BaseProfile info) {
		if (info == null || TextUtils.isEmpty(info.getPid())) {
			Print.w(TAG, "query userProfile is null");
			return false;
		}

		String ID = info.getPid();
		String[] columns = new String[] { "pid" };
		String where = String.format("%s = ?",
				new Object[] { "pid" });

		String[] whereValue = new String[] { ID };

		Cursor cursor = null;
		boolean isExist = false;
		try {
			cursor = getHolaDB().query("group_member_info", columns, where, whereValue, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				isExist = true;
			}
		} catch (Exception e) {
			Print.w(TAG, "query groupMemberInfo ID : DB Exception", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return isExist;
	}

	/**
	 * Does the same existence test from a bare pid and selects all columns. Any exception is
	 * logged and gives false.
	 */
	public boolean isGroupMemberInfoExist(String pid) {
		String where = String.format("%s = ?",
				new Object[] { "pid" });
		String[] whereValue = new String[] { pid };
		Cursor c = null;
		boolean isExist = false;
		try {
			c = getHolaDB().query("group_member_info", null, where, whereValue, null, null,
					null);
			if (c != null && c.getCount() > 0) {
				isExist = true;
			}
		} catch (Exception e) {
			Print.w(TAG, "isGroupMemberInfoExist : DB Exception", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return isExist;
	}

	/**
	 * Returns a default-constructed BaseProfile rather than null when no row matches or the query
	 * fails. If several rows match, only the first is used.
	 */
	public BaseProfile getSingleMemberProfile(String pid) {
		BaseProfile result = new BaseProfile();
		String where = String.format("%s = ?", new Object[] { "pid" });
		String[] whereValue = new String[] { pid };
		Cursor c = null;
		try {
			c = getHolaDB().query("group_member_info", null, where, whereValue, null, null,
					null);
			if (c.moveToFirst()) {
				result = build(c);
			}
			return result;
		} catch (Exception e) {
			Print.w(TAG, "getSingleMemberProfile : DB Exception", e);
			return result;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * The LinkedHashSet drops duplicates and keeps first-seen order, so ["a","b","a"] becomes
	 * {a,b}. The returned list follows the order of the query's rows, and pids with no row are
	 * left out.
	 */
	public List<BaseProfile> getGroupMemberInfos(List<String> pidList) {
		Set<String> set = new LinkedHashSet<String>(pidList);
		Map<String, BaseProfile> map = getGroupMemberInfos(set);
		return new LinkedList<BaseProfile>(map.values());
	}

	/**
	 * Builds a literal IN list instead of bind arguments. For example, {"a","o'k"} yields pid
	 * IN('a','o''k'); and a null element becomes the text 'null' through String.valueOf.
	 */
	public Map<String, BaseProfile> getGroupMemberInfos(Set<String> pidList) {
		Map<String, BaseProfile> map = new LinkedHashMap<String, BaseProfile>();

		if (pidList == null || pidList.size() == 0) {
			return map;
		}

		StringBuilder sb = new StringBuilder();
		for (String pid : pidList) {
			sb.append("'");
			// escape quotes so a pid cannot break out of the SQL literal
			sb.append(String.valueOf(pid).replace("'", "''"));
			sb.append("',");
		}
		// Drops the trailing comma. The empty-set return above guarantees the loop appended at
		// least one entry, so the builder is never empty here.
		sb.deleteCharAt(sb.length() - 1);

		StringBuilder where = new StringBuilder();
		where.append("pid");
		where.append(" IN(");
		where.append(sb);
		where.append(");");

		Cursor cursor = null;
		try {
			cursor = getHolaDB().query("group_member_info", null, where.toString(), null, null,
					null, null);
			// Each row is put into the map by its own pid, so a later row with the same pid
			// replaces an earlier one.
			if (cursor.moveToFirst()) {
				do {
					BaseProfile u = build(cursor);
					map.put(u.getPid(), u);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.e(TAG, "getGroupMemberInfos -- get info from db error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return map;
	}

	/**
	 * Looks up all twelve columns by name, so the column order in the table does not matter.
	 */
	private BaseProfile build(Cursor c) {
		String pid = c.getString(c.getColumnIndex("pid"));
		String name = c.getString(c.getColumnIndex("name"));
		String nicke = c.getString(c.getColumnIndex("nick"));
		String avatarUrl = c.getString(c.getColumnIndex("avatar_url"));
		String avatarVersion = c.getString(c
				.getColumnIndex("avatar_version"));
		String gender = c.getString(c.getColumnIndex("gender"));
		String birthday = c.getString(c.getColumnIndex("birthday"));
		String interest = c.getString(c.getColumnIndex("interest"));
		String education = c.getString(c.getColumnIndex("education"));
		String locale = c.getString(c.getColumnIndex("locale"));
		String marriage = c.getString(c.getColumnIndex("marriage"));
		String company = c.getString(c.getColumnIndex("company"));
		return new BaseProfile(pid, name, nicke, avatarUrl, avatarVersion, gender, birthday,
				interest, education, locale, marriage, company);
	}

	/**
	 * Reports true whenever delete does not throw, even when no row matched, because the
	 * affected-row count is ignored.
	 */
	public boolean deleteGroupMemberInfoByPid(String pid) {
		boolean deleteSuccessful = false;
		String where = String.format("%s=?", "pid");
		String[] whereValue = { pid };
		try {
			getHolaDB().delete("group_member_info", where, whereValue);
			deleteSuccessful = true;
		} catch (Exception e) {
			Print.w(TAG, "deleteGroupMemberInfoByPid -- exception, info=" + e.getMessage());
			return deleteSuccessful;
		}
		return deleteSuccessful;
	}
}
