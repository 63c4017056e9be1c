/*
 * Keeps a usage count per resource in mms_res_stat, keyed by resid, and treats each resid as a
 * file path. Rows are inserted with a count of 1, and the count is read and overwritten by resid.
 * Deleting one row, or all rows, then deletes the matching files on disk, but only for paths under
 * ConvMMSConstant.ROOT_PATH.
 */
package com.quarovex.freeppmobile.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quarovex.freeppmobile.android.db.FreeppDb;
import com.quarovex.freeppmobile.android.entity.ConvMMSConstant;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: ResStatDao.java
 * 
 *             用于处理资源文件的统计，资源文件使用次数可以基于由本地文件删除而触发
 * 
 */
public class ResStatDao {
	private static final String TAG = ResStatDao.class.getSimpleName();
	private SQLiteDatabase mDb;

	public ResStatDao() {
		// A null handle is only logged. Later calls then throw inside their try blocks and return
		// their failure values.
		this.mDb = FreeppDb.getInstance().getSqlDateBase();
		if (mDb == null) {
			Print.e(TAG, "init SQLiteDatabase failed");
		}
	}

	public long addResStatFile(String resid) {
		long sqlRet = -1;
		ContentValues cv = new ContentValues();
		cv.put("resid", resid);
		// A new resource starts with a count of 1, passed as the string "1".
		cv.put("count", "1");
		try {
			sqlRet = mDb.insert("mms_res_stat", null, cv);
		} catch (Exception e) {
			Print.e(TAG, "addResStatFile  insert error", e);
		}
		return sqlRet;
	}

	/**
	 * @param resid
	 * @return 更新的条目数量 1 成功 0
	 */
	public long updateResStatCnt(String resid, int count) {
		long sqlRet = -1;
		ContentValues cv = new ContentValues();
		cv.put("count", count);

		String whereClause = String.format("%s = ? ", "resid");
		String[] whereArgs = { resid };
		try {
			// Returns the number of rows changed, which is 0 when resid has no row. A missing row
			// is not created.
			sqlRet = mDb.update("mms_res_stat", cv, whereClause, whereArgs);
		} catch (Exception e) {
			Print.e(TAG, "updateResStatCnt  insert error", e);
		}
		return sqlRet;
	}

	/**
	 * @param resid
	 * @return 0 资源存在且计数为0 当下条件 计数>0 资源存在且计数不为0 当下条件 ,-1 资源不存在
	 */
	public int queryResStatCnt(String resid) {
		int ret = -1;

		String whereClause = String.format("%s = ? ", "resid");
		String[] whereArgs = { resid };

		Cursor cursor = null;
		try {
			cursor = mDb.query("mms_res_stat", null, whereClause, whereArgs, null, null, null);
			// Exactly one row is required. Zero rows, or more than one, leave the result at -1.
			if (cursor != null && cursor.getCount() == 1) { // 条目最多只有1个，
				cursor.moveToFirst();
				// The query uses a null projection, so index 1 relies on count being the table's
				// second column.
				ret = cursor.getInt(1);
			}
		} catch (Exception e) {
			Print.e(TAG, "qureyResStatCnt  insert error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}

	public List<String> queryAllRes() {
		List<String> res_arr = null;
		Cursor cursor = null;
		try {
			cursor = mDb.query("mms_res_stat", null, null, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				res_arr = new ArrayList<String>(cursor.getCount());
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Index 0 is read as the resid.
					res_arr.add(cursor.getString(0));
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Print.e(TAG, "qureyResStatCnt  insert error", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Returns an empty list rather than null when there are no rows or the query fails.
		if (res_arr == null) {
			res_arr = new ArrayList<String>();
		}
		return res_arr;
	}

	/**
	 * @param resid
	 * @return 删除的条目数量, -1 失败
	 */
	public long deleteResStatFile(String resid) {
		long sqlRet = -1;
		String whereClause = String.format("%s = ? ", "resid");
		String[] whereArgs = { resid };
		try {
			sqlRet = mDb.delete("mms_res_stat", whereClause, whereArgs);
		} catch (Exception e) {
			Print.e(TAG, "deleteResStatFile  insert error", e);
		}
		// The file is removed only when a row was actually deleted, so a resid with no row leaves
		// its file alone.
		if (sqlRet > 0) {
			delFile(resid);
		}
		return sqlRet;
	}

	/**
	 * 清空所有资源
	 */
	public void clearAllResStatFiles() {
		// Read before the delete, because the paths are lost once the rows are gone.
		List<String> res_arr = queryAllRes();
		long sqlRet = -1;
		try {
			sqlRet = mDb.delete("mms_res_stat", null, null);
		} catch (Exception e) {
			Print.e(TAG, "clareAllResStatFile  insert error", e);
		}
		// If the delete failed (-1) or the table was already empty (0), no files are touched.
		if (sqlRet > 0) {
			for (String resid : res_arr) {
				delFile(resid);
			}
		}
	}

	/**
	 * 仅删除位于资源根目录下的文件
	 */
	private void delFile(String filepath) {
		// TODO: 确保路径为文件
		if (filepath.startsWith(ConvMMSConstant.ROOT_PATH)) {
			// Only paths that start with ROOT_PATH reach this point. The result of File.delete is
			// not checked.
			File file = new File(filepath);
			if (file.exists()) {
				file.delete();
			}
		}
	}
}
