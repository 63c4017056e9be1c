/*
 * Reads and writes sticker package rows in two SQLite tables: "sticker_pkg", which holds the full
 * catalogue entry with status, version, size and price, and "sticker_pkg_download", a smaller
 * record matched by pkg_name. Queries walk a cursor and turn each row into a StickerPackage
 * through two builders that read columns by position, so they depend on each table's column order.
 * Single-row writes use ContentValues from helpers that skip empty optional strings, while batches
 * bind a compiled INSERT. The database handle is fetched once in the constructor from the FreeppDb
 * singleton and shared by every method. Bulk replacement, icon updates and list deletion each run
 * inside one transaction, so a failure rolls back all their statements.
 */
package com.elvefen.faces.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.entity.StickerPackage;
import com.elvefen.faces.android.utility.Print;

import java.util.ArrayList;
import java.util.List;

public class StickerPkgDao {
	private static final String TAG = "StickerPkgDao";
	/**
	 * Shared handle for every query and write; the constructor only logs when the singleton hands
	 * back null.
	 */
	private SQLiteDatabase mDb;

	public StickerPkgDao() {
		mDb = FreeppDb.getInstance().getSqlDateBase();
		if (mDb == null) {
			Print.e(TAG, "init SQLiteDatabase failed");
		}
	}

	/**
	 * Returns all catalogue rows except the temporary package, never null: an empty table gives an
	 * empty list, and an error is logged and returns whatever rows were collected before it.
	 */
	public List<StickerPackage> queryStickerPackage() {
		List<StickerPackage> stickers = new ArrayList<StickerPackage>();
		Cursor cursor = null;
		// Produces "label ASC, _id ASC ", so packages with equal labels keep insertion order
		// through the _id tie-break.
		String orderBy = String.format("%s %s, %s %s ",
				"label", "ASC",
				"_id", "ASC");

		try {
			cursor = mDb
					.query("sticker_pkg",
							null, null, null, null, null, orderBy);
			// moveToFirst is false on an empty result, which skips the loop entirely.
			if (cursor.moveToFirst()) {
				do {
					StickerPackage sticker = buildStickerPkg(cursor);
					if (sticker != null) {
						// remove temporary sticker package which name does not
						// show in sticker list
						if (!sticker.pkgName
								.equalsIgnoreCase("temp_pkg")) {
							// The name test ignores case, so "TEMP_PKG" is dropped as well as
							// "temp_pkg".
							stickers.add(sticker);
						}
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.e(TAG, "query stickerPackage occur error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stickers;

	}

	/**
	 * Lists download-table rows newest first by _id; each result carries only the fields
	 * buildDownloadStickerPkg fills, with the rest left at StickerPackage defaults.
	 */
	public List<StickerPackage> queryDownloadStickerPkg() {
		List<StickerPackage> stickers = new ArrayList<StickerPackage>();
		Cursor cursor = null;
		String orderBy = String.format("%s %s", "_id",
				"DESC");

		try {
			cursor = mDb.query(
					"sticker_pkg_download",
					null, null, null, null, null, orderBy);
			if (cursor.moveToFirst()) {
				do {
					StickerPackage sticker = buildDownloadStickerPkg(cursor);
					if (sticker != null) {
						stickers.add(sticker);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Print.e(TAG,
					"query all status is download stickerPackage occur error",
					e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stickers;
	}

	/**
	 * Looks up one catalogue row by exact pkg_name; a null or empty name returns null without
	 * touching the database, and only the first match is used if several rows share the name.
	 */
	public StickerPackage queryStickerPackage(String pkgName) {
		if (TextUtils.isEmpty(pkgName)) {
			return null;
		}

		StickerPackage stickerPkg = null;
		Cursor cursor = null;
		String Selection = String.format("%s = ? ",
				"pkg_name");
		String Args[] = { pkgName };
		try {
			cursor = mDb.query("sticker_pkg",
					null, Selection, Args, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				stickerPkg = buildStickerPkg(cursor);
			}
		} catch (Exception e) {
			Print.e(TAG, "query error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stickerPkg;
	}

	/**
	 * Same lookup against the download table; getCount() > 0 guarantees moveToFirst lands on a
	 * row, and no match or an error gives null.
	 */
	public StickerPackage queryDownloadStickerPackage(String pkgName) {
		if (TextUtils.isEmpty(pkgName)) {
			return null;
		}

		StickerPackage stickerPkg = null;
		Cursor cursor = null;
		String Selection = String.format("%s = ? ",
				"pkg_name");
		String Args[] = { pkgName };
		try {
			cursor = mDb.query(
					"sticker_pkg_download",
					null, Selection, Args, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				stickerPkg = buildDownloadStickerPkg(cursor);
			}
		} catch (Exception e) {
			Print.e(TAG, "query error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stickerPkg;
	}

	/**
	 * Returns the number of rows changed, 0 when no row has this pkg_name, or -1 for invalid input
	 * or a database error. Because the helper omits empty optional strings, those stored columns
	 * keep their old values.
	 */
	public long updateStickerPackage(StickerPackage stickerPack) {
		long result = -1;
		long params = validParam(stickerPack);
		if (params == -1) {
			Print.e(TAG, "update StickerPackage params is wrong");
			return -1;
		}

		String whereClause = String.format("%s = ? ",
				"pkg_name");
		String[] whereArgs = { stickerPack.pkgName };

		try {
			ContentValues values = setStickerPkgContentValues(stickerPack);
			result = mDb.update("sticker_pkg",
					values, whereClause, whereArgs);
		} catch (Exception e) {
			Print.e(TAG, "update sticker package details occur error:", e);
			result = -1;
		}

		return result;
	}

	/**
	 * Replaces the entire catalogue: every old row is deleted and every given package inserted
	 * within one transaction. A null or empty list returns before anything is deleted. Exceptions
	 * are not caught here, so endTransaction rolls back and the old rows survive while the
	 * exception reaches the caller.
	 */
	public void deleteAllOlderAndInsertAlllNew(List<StickerPackage> sp) {
		if (sp == null || sp.isEmpty()) {
			Print.e(TAG, "add StickerPackage params is wrong");
			return;
		}
		// Fifteen columns matched by fifteen placeholders; the bind indices 1 to 15 below follow
		// exactly this column order.
		String sql = new StringBuilder()
				.append(String
						.format("INSERT INTO %s(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)",
								"sticker_pkg",
								"label",
								"pkg_name",
								"icon_url",
								"icon",
								"snapshot_url",
								"snapshot",
								"pkg_status",
								"version_client",
								"simple_desc",
								"detail_desc",
								"pkgsize",
								"pkgprice",
								"topic_img",
								"topic_img_url",
								"pkg_net_status"))
				.append(" VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
				.toString();

		SQLiteStatement stmt = null;
		long start_time = System.currentTimeMillis();
		mDb.beginTransaction();
		try {
			// delete all old
			mDb.delete("sticker_pkg", null,
					null);

			// The statement is compiled once and rebound for each package; binding an index again
			// replaces its previous value, so no clearing is needed between rows.
			stmt = mDb.compileStatement(sql);
			// insert all new
			for (StickerPackage stickerPackage : sp) {
				// bindObjectToProgram binds a null field as SQL NULL instead of failing.
				DatabaseUtils.bindObjectToProgram(stmt, 1, stickerPackage.pkgLabel);
				DatabaseUtils.bindObjectToProgram(stmt, 2, stickerPackage.pkgName);
				DatabaseUtils.bindObjectToProgram(stmt, 3, stickerPackage.pkgIconUrl);
				DatabaseUtils.bindObjectToProgram(stmt, 4, stickerPackage.pkgIcon);
				DatabaseUtils.bindObjectToProgram(stmt, 5, stickerPackage.snapShortUrl);
				DatabaseUtils.bindObjectToProgram(stmt, 6, stickerPackage.snapShort);
				stmt.bindLong(7, stickerPackage.pkgStatus);
				stmt.bindLong(8, stickerPackage.clientVersion);
				DatabaseUtils.bindObjectToProgram(stmt, 9, stickerPackage.pkgSimpleSummary);
				DatabaseUtils.bindObjectToProgram(stmt, 10, stickerPackage.pkgDetailSummary);
				stmt.bindLong(11, stickerPackage.pkgSize);
				// Price is stored as a double here but read back with getFloat in buildStickerPkg.
				stmt.bindDouble(12, stickerPackage.pkgPrice);
				DatabaseUtils.bindObjectToProgram(stmt, 13, stickerPackage.topicImg);
				DatabaseUtils.bindObjectToProgram(stmt, 14, stickerPackage.topicImgUrl);
				stmt.bindLong(15, stickerPackage.pkgNetStatus);

				stmt.executeInsert();
			}

			mDb.setTransactionSuccessful();
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			mDb.endTransaction();
		}
		long end_time = System.currentTimeMillis();
		long total_time = end_time - start_time;
		// Logs the elapsed milliseconds for the whole delete-and-insert.
		Print.d(TAG, total_time);
	}

	/**
	 * Appends packages without deleting old rows and without an explicit transaction, so each
	 * executeInsert commits on its own. Unlike the replace method it uses bindString, which throws
	 * on a null string field, ending the loop with earlier rows already stored.
	 */
	public void addStickerPackages(List<StickerPackage> sp) {
		if (sp == null || sp.isEmpty()) {
			Print.e(TAG, "add StickerPackage params is wrong");
			return;
		}
		String sql = new StringBuffer()
				.append(String
						.format("INSERT INTO %s(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)",
								"sticker_pkg",
								"label",
								"pkg_name",
								"icon_url",
								"icon",
								"snapshot_url",
								"snapshot",
								"pkg_status",
								"version_client",
								"simple_desc",
								"detail_desc",
								"pkgsize",
								"pkgprice",
								"topic_img",
								"topic_img_url",
								"pkg_net_status"))
				.append(" VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
				.toString();

		long start_time = System.currentTimeMillis();

		SQLiteStatement stmt = mDb.compileStatement(sql);
		for (StickerPackage stickerPackage : sp) {
			stmt.bindString(1, stickerPackage.pkgLabel);
			stmt.bindString(2, stickerPackage.pkgName);
			stmt.bindString(3, stickerPackage.pkgIconUrl);
			stmt.bindString(4, stickerPackage.pkgIcon);
			stmt.bindString(5, stickerPackage.snapShortUrl);
			stmt.bindString(6, stickerPackage.snapShort);
			stmt.bindLong(7, stickerPackage.pkgStatus);
			stmt.bindLong(8, stickerPackage.clientVersion);
			stmt.bindString(9, stickerPackage.pkgSimpleSummary);
			stmt.bindString(10, stickerPackage.pkgDetailSummary);
			stmt.bindLong(11, stickerPackage.pkgSize);
			stmt.bindDouble(12, stickerPackage.pkgPrice);
			stmt.bindString(13, stickerPackage.topicImg);
			stmt.bindString(14, stickerPackage.topicImgUrl);
			stmt.bindLong(15, stickerPackage.pkgNetStatus);

			stmt.executeInsert();
		}
		if (stmt != null) {
			stmt.close();
		}

		long end_time = System.currentTimeMillis();
		long total_time = end_time - start_time;
		Print.d(TAG, total_time);
	}

	/**
	 * Inserts one validated package and returns the new row id, or -1 when validation fails or the
	 * insert errors.
	 */
	public long addStickerPackage(StickerPackage stickerPack) {
		long result = -1;
		long params = validParam(stickerPack);
		if (params == -1) {
			Print.e(TAG, "add StickerPackage params is wrong");
			return -1;
		}

		try {
			ContentValues values = setStickerPkgContentValues(stickerPack);
			result = mDb.insert("sticker_pkg",
					null, values);
		} catch (Exception e) {
			Print.e(TAG, "insert sticker package details occur error:", e);
			result = -1;
		}

		return result;
	}

	/**
	 * Only pkgName is required here; label and name are always written, and other fields only when
	 * non-empty. The result is the row id or -1.
	 */
	public long addDownloadStickerPkg(StickerPackage stickerPack) {
		long result = -1;
		if (TextUtils.isEmpty(stickerPack.pkgName)) {
			Print.e(TAG, "add StickerPackage params is wrong");
			return result;
		}

		try {
			ContentValues values = setDownloadStickerPkgContentValues(stickerPack);
			result = mDb.insert(
					"sticker_pkg_download",
					null, values);
		} catch (Exception e) {
			Print.e(TAG, "insert sticker package details occur error:", e);
		}

		return result;
	}

	/*
	 * type is want to update value type (1-snapShort/2-icon/3-topic_img )
	 */
	public void updateStickerPkgIcon(String pkgName, int type, String value) {
		// Type -1 is rejected up front; any value other than 1, 2 or 3 passes but the switch below
		// puts no column.
		if (TextUtils.isEmpty(pkgName) || type == -1
				|| TextUtils.isEmpty(value)) {
			Print.e(
					TAG,
					String.format(
							"updateStickerPkgIcon method params %s or %s or %s is empty",
							pkgName, type, value));
			return;
		}

		// sticker_pkg table's whereClause and whereArgs
		String whereClause = String.format("%s = ? ",
				"pkg_name");
		String[] whereArgs = { pkgName };
		ContentValues values = new ContentValues();
		switch (type) {
		case 1:
			values.put("snapshot", value);
			break;
		case 2:
			values.put("icon", value);
			break;
		case 3:
			values.put("topic_img", value);
			break;
		default:
			break;
		}

		// sticker_pkg_download table's whereClause and whereArgs
		String whereClauseDownload = String.format("%s = ? ",
				"pkg_name");
		String[] whereArgsDownload = { pkgName };
		ContentValues valuesDownload = new ContentValues();
		// Type 1 (snapshot) sets valuesDownload to null so the download table is skipped; for
		// example, type 2 with "a.png" sets icon in both tables for the matching pkg_name.
		switch (type) {
		case 1:
			valuesDownload = null;
			break;
		case 2:
			valuesDownload.put("icon", value);
			break;
		case 3:
			valuesDownload.put("topic_img", value);
			break;
		default:
			break;
		}

		// Both updates share one transaction; an exception is logged and nothing is committed in
		// either table.
		mDb.beginTransaction();
		try {
			mDb.update("sticker_pkg", values,
					whereClause, whereArgs);

			if (valuesDownload != null) {
				mDb.update(
						"sticker_pkg_download",
						valuesDownload, whereClauseDownload, whereArgsDownload);
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			Print.e(TAG,
					"update sticker button or snapShort by pkgName occur error:",
					e);
		} finally {
			mDb.endTransaction();
		}

	}

	/**
	 * Updates the download row for this pkg_name with only the non-empty fields, leaving the rest
	 * unchanged. It runs without a transaction and does not catch database exceptions.
	 */
	public void updateDownloadStickerpkg(StickerPackage stickerPack) {
		if (stickerPack == null || TextUtils.isEmpty(stickerPack.pkgName)) {
			return;
		}

		String whereClause = String.format("%s = ? ",
				"pkg_name");
		String[] whereArgs = { stickerPack.pkgName };

		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(stickerPack.pkgLabel)) {
			values.put("label",
					stickerPack.pkgLabel);
		}

		if (!TextUtils.isEmpty(stickerPack.pkgSimpleSummary)) {
			values.put("simple_desc",
					stickerPack.pkgSimpleSummary);
		}

		if (!TextUtils.isEmpty(stickerPack.topicImg)) {
			values.put("topic_img", stickerPack.topicImg);
		}

		if (!TextUtils.isEmpty(stickerPack.topicImgUrl)) {
			values.put("topic_img_url",
					stickerPack.topicImgUrl);
		}

		if (!TextUtils.isEmpty(stickerPack.pkgIcon)) {
			values.put("icon",
					stickerPack.pkgIcon);
		}

		if (!TextUtils.isEmpty(stickerPack.pkgIconUrl)) {
			values.put("icon_url",
					stickerPack.pkgIconUrl);
		}
		mDb.update("sticker_pkg_download",
				values, whereClause, whereArgs);
	}

	/**
	 * Marks each given package with pkg_status 1 in sticker_pkg and removes its row from
	 * sticker_pkg_download. For packages "a" and "b" the first statement becomes "UPDATE
	 * sticker_pkg SET pkg_status=1 WHERE pkg_name IN(?,?);" bound to ["a","b"].
	 */
	public void deleteStickerPkg(List<StickerPackage> packages) {
		// package names bound to the "?" placeholders of both statements
		List<String> names = new ArrayList<String>();

		// update data status to 1 in table sticker_pkg
		StringBuffer builder = new StringBuffer();
		builder.append("UPDATE ");
		builder.append("sticker_pkg");
		builder.append(" SET ");
		builder.append("pkg_status");
		builder.append("=");
		builder.append(1);
		builder.append(" WHERE ");
		builder.append("pkg_name");
		builder.append(" IN(");

		for (StickerPackage stickerPackage : packages) {
			builder.append("?,");
			names.add(stickerPackage.pkgName);
		}
		// Drops the comma after the last placeholder so the list reads "?,?" rather than "?,?,".
		builder.deleteCharAt(builder.length() - 1);
		builder.append(");");

		String sql = builder.toString();
		Print.d(TAG,
				"deleteStickerPkg table sticker_pkg -- sql=" + sql);

		// delete the sql table sticker_pkg_download data
		StringBuffer builderD = new StringBuffer();
		builderD.append("delete from ");
		builderD.append("sticker_pkg_download");
		builderD.append(" WHERE ");
		builderD.append("pkg_name");
		builderD.append(" IN(");

		// This loop only adds placeholders; names is already filled, so both statements use the
		// same argument array with matching counts.
		for (StickerPackage stickerPackage : packages) {
			builderD.append("?,");
		}
		builderD.deleteCharAt(builderD.length() - 1);
		builderD.append(");");

		String sqlD = builderD.toString();
		Print.d(TAG,
				"deleteStickerPkg table sticker_pkg_download-- sql=" + sqlD);

		// execute sql
		mDb.beginTransaction();
		try {
			// On failure a warning is logged and the rollback leaves both tables unchanged.
			mDb.execSQL(sql, names.toArray());
			mDb.execSQL(sqlD, names.toArray());
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			Print.w(TAG, "processBatchMrvs --  db execute failed. info="
					+ e.getMessage());
		} finally {
			mDb.endTransaction();
		}

	}

	/**
	 * Clears every catalogue row in one statement, outside any transaction.
	 */
	public void deleteStickerPkg() {
		mDb.delete("sticker_pkg", null, null);
	}

	/**
	 * Reads by position from index 1, skipping index 0. Indices 1 to 15 mirror the INSERT column
	 * order above; icon_url sits at 3 and icon at 4, so a schema change must keep that order.
	 */
	private StickerPackage buildStickerPkg(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		StickerPackage stickerPackage = new StickerPackage();
		stickerPackage.pkgLabel = cursor.getString(1);
		stickerPackage.pkgName = cursor.getString(2);
		stickerPackage.pkgIcon = cursor.getString(4);
		stickerPackage.pkgIconUrl = cursor.getString(3);
		stickerPackage.snapShort = cursor.getString(6);
		stickerPackage.snapShortUrl = cursor.getString(5);
		stickerPackage.pkgStatus = cursor.getInt(7);
		stickerPackage.clientVersion = cursor.getInt(8);
		stickerPackage.pkgSimpleSummary = cursor.getString(9);
		stickerPackage.pkgDetailSummary = cursor.getString(10);
		stickerPackage.pkgSize = cursor.getInt(11);
		stickerPackage.pkgPrice = cursor.getFloat(12);
		stickerPackage.topicImg = cursor.getString(13);
		stickerPackage.topicImgUrl = cursor.getString(14);
		stickerPackage.pkgNetStatus = cursor.getInt(15);

		return stickerPackage;
	}

	/**
	 * Download rows are read by position: label 1, pkg_name 2, icon_url 3, icon 4, simple_desc 5,
	 * topic_img 6, topic_img_url 7. Status, version, size and price stay at StickerPackage
	 * defaults.
	 */
	private StickerPackage buildDownloadStickerPkg(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		StickerPackage stickerPackage = new StickerPackage();
		stickerPackage.pkgLabel = cursor.getString(1);
		stickerPackage.pkgName = cursor.getString(2);
		stickerPackage.pkgIcon = cursor.getString(4);
		stickerPackage.pkgIconUrl = cursor.getString(3);
		stickerPackage.pkgSimpleSummary = cursor.getString(5);
		stickerPackage.topicImg = cursor.getString(6);
		stickerPackage.topicImgUrl = cursor.getString(7);

		return stickerPackage;
	}

	/**
	 * Returns -1 for a null package, an empty label or name, or a clientVersion or pkgStatus of
	 * exactly -1, and 0 otherwise; a pkgStatus of 0 therefore passes.
	 */
	private long validParam(StickerPackage stickerPack) {
		if (stickerPack == null) {
			return -1;
		}

		if (TextUtils.isEmpty(stickerPack.pkgLabel)
				|| TextUtils.isEmpty(stickerPack.pkgName)
				|| stickerPack.clientVersion == -1
				|| stickerPack.pkgStatus == -1) {
			return -1;
		}

		return 0;
	}

	/**
	 * Label, name, status, version, size, price, net status and both topic fields are always
	 * written; topic_img is put even when null, so an update can clear it. Icon, snapshot and
	 * description strings are put only when non-empty.
	 */
	private ContentValues setStickerPkgContentValues(StickerPackage stickerPack) {
		ContentValues values = new ContentValues();
		values.put("label",
				stickerPack.pkgLabel);
		values.put("pkg_name", stickerPack.pkgName);

		if (!TextUtils.isEmpty(stickerPack.pkgIcon)) {
			values.put("icon",
					stickerPack.pkgIcon);
		}
		if (!TextUtils.isEmpty(stickerPack.pkgIconUrl)) {
			values.put("icon_url",
					stickerPack.pkgIconUrl);
		}

		if (!TextUtils.isEmpty(stickerPack.snapShort)) {
			values.put("snapshot",
					stickerPack.snapShort);
		}
		if (!TextUtils.isEmpty(stickerPack.snapShortUrl)) {
			values.put("snapshot_url",
					stickerPack.snapShortUrl);
		}

		values.put("pkg_status",
				stickerPack.pkgStatus);
		values.put("version_client",
				stickerPack.clientVersion);

		if (!TextUtils.isEmpty(stickerPack.pkgSimpleSummary)) {
			values.put("simple_desc",
					stickerPack.pkgSimpleSummary);
		}
		if (!TextUtils.isEmpty(stickerPack.pkgDetailSummary)) {
			values.put("detail_desc",
					stickerPack.pkgDetailSummary);
		}

		values.put("pkgsize", stickerPack.pkgSize);
		values.put("pkgprice", stickerPack.pkgPrice);
		values.put("topic_img", stickerPack.topicImg);
		values.put("topic_img_url", stickerPack.topicImgUrl);
		values.put("pkg_net_status",
				stickerPack.pkgNetStatus);
		return values;
	}

	/**
	 * Builds the smaller download record: label and name always, icon, icon_url, summary and topic
	 * fields only when non-empty; no status, version or price columns are written.
	 */
	private ContentValues setDownloadStickerPkgContentValues(
			StickerPackage stickerPack) {
		ContentValues values = new ContentValues();
		values.put("label",
				stickerPack.pkgLabel);
		values.put("pkg_name", stickerPack.pkgName);

		if (!TextUtils.isEmpty(stickerPack.pkgIcon)) {
			values.put("icon",
					stickerPack.pkgIcon);
		}
		if (!TextUtils.isEmpty(stickerPack.pkgIconUrl)) {
			values.put("icon_url",
					stickerPack.pkgIconUrl);
		}

		if (!TextUtils.isEmpty(stickerPack.pkgSimpleSummary)) {
			values.put("simple_desc",
					stickerPack.pkgSimpleSummary);
		}

		if (!TextUtils.isEmpty(stickerPack.topicImg)) {
			values.put("topic_img", stickerPack.topicImg);
		}

		if (!TextUtils.isEmpty(stickerPack.topicImgUrl)) {
			values.put("topic_img_url",
					stickerPack.topicImgUrl);
		}
		return values;
	}

}
