/*
 * Stores and reads sticker package records in two SQLite tables: "sticker_pkg", the full catalog,
 * and "sticker_pkg_download", a smaller set of columns. Every method works on the one database
 * handle taken from FreeppDb in the constructor. Reads run a query and turn each row into a
 * StickerPackage through buildStickerPkg or buildDownloadStickerPkg, which read columns by fixed
 * position, so they depend on each table's column order. Writes use ContentValues builders or a
 * precompiled 15-column INSERT. Changes that touch both tables, or replace the whole catalog, run
 * in one transaction, so a failure rolls every step back.
 */
package com.quarovex.freeppmobile.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.db.FreeppDb;
import com.quarovex.freeppmobile.android.entity.StickerPackage;
import com.quarovex.freeppmobile.android.utility.Print;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StickerPkgDao {
    private static final String TAG = StickerPkgDao.class.getSimpleName();

    /**
     * Shared by every method. If FreeppDb returns null, the query, single-insert and
     * updateStickerPackage methods catch the resulting NullPointerException and return an empty
     * list, null or -1; the batch, icon and delete methods let it propagate.
     */
    private SQLiteDatabase mDb = null;

    /**
     * A null handle is only logged here and no exception is thrown, so construction always
     * succeeds.
     */
    public StickerPkgDao() {
        mDb = FreeppDb.getInstance().getSqlDateBase();
        if (mDb == null) {
            Print.e(TAG, "init SQLiteDatabase failed");
        }

    }

    /**
     * Returns every catalog row except the one whose name equals "temp_pkg" (case-insensitive). An
     * empty table gives an empty list, never null.
     */
    public List<StickerPackage> queryStickerPackage() {
        List<StickerPackage> stickerPkgList = new ArrayList<StickerPackage>();

        StickerPackage stickerpkg = null;
        Cursor c = null;
        // net status '1' and '3' sort first, then '2', then all others; ties by id
        String orderString = String.format("case %s when '1' then '1' when '2' then '2' when '3' then '1' else '3' end %s, %s %s ",
                "pkg_net_status","ASC", "_id", "ASC");
        // Example: ids 1–4 with net status 2, 3, 1, 0 get sort keys '2', '1', '1', '3', so they
        // come back in the order 2, 3, 1, 4.
        try {
            c = this.mDb.query("sticker_pkg", null,
                    null, null, null, null, orderString);
            if (c.moveToFirst()) {
                do {
                    stickerpkg = buildStickerPkg(c);
                    // A row with a null pkg_name throws here. The exception is caught below, and
                    // the list is returned holding only the rows added before it.
                    if (stickerpkg != null && !(stickerpkg.pkgName.equalsIgnoreCase("temp_pkg"))) {
                        Print.d(TAG, String.format(Locale.US, "queryStickerPackage params are %s, %d", stickerpkg.pkgName, stickerpkg.pkgStatus));
                        stickerPkgList.add(stickerpkg);
                    }
                }
                while (c.moveToNext());
            }
        } catch (Exception e) {
            Print.e(TAG, "query stickerPackage occur error", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return stickerPkgList;
    }

    /**
     * Reads the download table newest first (highest _id first) and builds each row with the
     * download column layout. Errors are logged, and the rows read so far are returned.
     */
    public List<StickerPackage> queryDownloadStickerPkg() {
        List<StickerPackage> stickerPkgList = new ArrayList<StickerPackage>();

        StickerPackage stickerpkg = null;
        Cursor c = null;
        String orderString = String.format("%s %s","_id", "DESC");
        try {
            c = this.mDb.query("sticker_pkg_download", null,
                    null, null, null, null, orderString);
            if (c.moveToFirst()) {
                do {
                    stickerpkg = buildDownloadStickerPkg(c);
                    if (stickerpkg != null) {
                    	stickerPkgList.add(stickerpkg);
                    }
                }
                while (c.moveToNext());
            }
        } catch (Exception e) {
            Print.e(TAG, "query all status is download stickerPackage occur error", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return stickerPkgList;
    }
    
    /**
     * Exact-match lookup on pkg_name in the catalog. Only the first matching row is used. Returns
     * null for an empty or null name, for no match, or on any query error.
     */
    public StickerPackage queryStickerPackage(String stickerPkgName) {
        StickerPackage sp = null;
        if(!TextUtils.isEmpty(stickerPkgName)) {
        	String sql = String.format("%s = ? ", "pkg_name");
        	String[] args = new String[] {stickerPkgName};
        	Cursor c = null;
        	try {
        	    c = this.mDb.query("sticker_pkg", null,
        	            sql, args, null, null, null);
        	    if (c != null) {
        	        if (c.moveToFirst()) {
        	            sp = buildStickerPkg(c);
        	        }
        	    }
        	} catch (Exception e) {
        	    Print.e(TAG, "query error", e);
        	} finally {
        	    if (c != null) {
        	        c.close();
        	    }
        	}
        }
        return sp;
    }
    
    /**
     * Same lookup against the download table. Here the row count is checked before moving the
     * cursor instead of relying on the result of moveToFirst.
     */
    public StickerPackage queryDownloadStickerPackage(String stickerPkgName) {
        StickerPackage sp = null;
        if(!TextUtils.isEmpty(stickerPkgName)) {
        	String sql = String.format("%s = ? ", "pkg_name");
        	String[] args = new String[] {stickerPkgName};
        	Cursor c = null;
        	try {
        	    c = this.mDb.query("sticker_pkg_download", null,
        	            sql, args, null, null, null);
        	    if (c != null && (c.getCount() > 0)) {
        	        c.moveToFirst();
        	        sp = buildDownloadStickerPkg(c);
        	    }
        	} catch (Exception e) {
        	    Print.e(TAG, "query error", e);
        	} finally {
        	    if (c != null) {
        	        c.close();
        	    }
        	}
        }
        return sp;
    }

    /**
     * Returns the number of rows changed, or -1 when validParam rejects the package or the update
     * throws. Because setStickerPkgContentValues leaves out empty optional text fields, those
     * stored columns keep their old values instead of being cleared. topic_img and topic_img_url
     * are always written, even as NULL.
     */
    public long updateStickerPackage(StickerPackage stickerPkg) {
        long returnValue = -1;
        if (validParam(stickerPkg) == -1) {
            Print.e(TAG, "update StickerPackage params is wrong");
        } else {
            String sql = String.format("%s = ? ", "pkg_name");
            String[] args = new String[] {stickerPkg.pkgName};
            try {
                returnValue = this.mDb.update("sticker_pkg", setStickerPkgContentValues(stickerPkg), sql, args);
            } catch (Exception e) {
                Print.e(TAG, "update sticker package details occur error:", e);
            }
        }
        return returnValue;
    }

    /**
     * Deletes the whole catalog and inserts the given list inside one transaction. If any insert
     * throws, setTransactionSuccessful is never reached, endTransaction rolls back, and the old
     * rows survive; the exception still propagates. A null or empty list deletes nothing.
     */
    public void deleteAllOlderAndInsertAlllNew(List<StickerPackage> stickerPkgList) {
    	if (stickerPkgList!= null && !stickerPkgList.isEmpty()) {
    		StringBuilder sql_insert = new StringBuilder();
    		// The column order here fixes the bind indexes 1–15 used below; both must change
    		// together.
    		String insertSql = String.format("INSERT INTO %s(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)", 
    				"sticker_pkg", 
    				"label", "pkg_name", "icon_url",
    				"icon","snapshot_url","snapshot",
    				"pkg_status","version_client","simple_desc",
    				"detail_desc","pkgsize","pkgprice",
    				"topic_img","topic_img_url","pkg_net_status");
    		sql_insert.append(insertSql);
    		sql_insert.append(" VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    		long start = System.currentTimeMillis();
    		this.mDb.beginTransaction();
    		SQLiteStatement statement = null;
    		try {
    			this.mDb.delete("sticker_pkg", null, null);
    			// The statement is compiled once and rebound for each package. Each executeInsert
    			// reuses the bindings just set, so every index must be bound on every pass.
    			statement = this.mDb.compileStatement(sql_insert.toString());
    			for (StickerPackage stickerPackage : stickerPkgList) {
    				// A null text field is bound as NULL, so it does not roll back the whole
    				// replacement.
    				DatabaseUtils.bindObjectToProgram(statement, 1, stickerPackage.pkgLabel);
    				DatabaseUtils.bindObjectToProgram(statement, 2, stickerPackage.pkgName);
    				DatabaseUtils.bindObjectToProgram(statement, 3, stickerPackage.pkgIconUrl);
    				DatabaseUtils.bindObjectToProgram(statement, 4, stickerPackage.pkgIcon);
    				DatabaseUtils.bindObjectToProgram(statement, 5, stickerPackage.snapShortUrl);
    				DatabaseUtils.bindObjectToProgram(statement, 6, stickerPackage.snapShort);
    				statement.bindLong(7, stickerPackage.pkgStatus);
    				statement.bindLong(8, stickerPackage.clientVersion);
    				DatabaseUtils.bindObjectToProgram(statement, 9, stickerPackage.pkgSimpleSummary);
    				DatabaseUtils.bindObjectToProgram(statement, 10, stickerPackage.pkgDetailSummary);
    				statement.bindLong(11, stickerPackage.pkgSize);
    				statement.bindDouble(12, stickerPackage.pkgPrice);
    				DatabaseUtils.bindObjectToProgram(statement, 13, stickerPackage.topicImg);
    				DatabaseUtils.bindObjectToProgram(statement, 14, stickerPackage.topicImgUrl);
    				statement.bindLong(15, stickerPackage.pkgNetStatus);
    				statement.executeInsert();
    			}
    			this.mDb.setTransactionSuccessful();
    		} finally {
    			if (statement != null) {
    				statement.close();
    			}
    			this.mDb.endTransaction();
    		}
    		long end = System.currentTimeMillis();
    		// Logs the elapsed milliseconds for the whole replacement.
    		Print.d(TAG, (end - start));
    	} else {
    		Print.e(TAG, "add StickerPackage params is wrong");
    	}
    }
    
    /**
     * Appends rows without deleting anything and without a transaction. Each insert commits on its
     * own, so an exception partway leaves the earlier rows in place. bindString rejects null, so
     * every text field of every package must be non-null.
     */
    public void addStickerPackages(List<StickerPackage> stickerPkgList) {
    	if (stickerPkgList!= null && !stickerPkgList.isEmpty()) {
    		StringBuffer sql_insert = new StringBuffer();
    		String insertSql = String.format("INSERT INTO %s(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)", 
    				"sticker_pkg", 
    				"label", "pkg_name", "icon_url",
    				"icon","snapshot_url","snapshot",
    				"pkg_status","version_client","simple_desc",
    				"detail_desc","pkgsize","pkgprice",
    				"topic_img","topic_img_url","pkg_net_status");
    		sql_insert.append(insertSql);
    		sql_insert.append(" VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    		long start = System.currentTimeMillis();
    		SQLiteStatement statement =  this.mDb.compileStatement(sql_insert.toString());
    		for (StickerPackage stickerPackage : stickerPkgList) {
    			statement.bindString(1, stickerPackage.pkgLabel);
    			statement.bindString(2, stickerPackage.pkgName);
    			statement.bindString(3, stickerPackage.pkgIconUrl);
    			statement.bindString(4, stickerPackage.pkgIcon);
    			statement.bindString(5, stickerPackage.snapShortUrl);
    			statement.bindString(6, stickerPackage.snapShort);
    			statement.bindLong(7, stickerPackage.pkgStatus);
    			statement.bindLong(8, stickerPackage.clientVersion);
    			statement.bindString(9, stickerPackage.pkgSimpleSummary);
    			statement.bindString(10, stickerPackage.pkgDetailSummary);
    			statement.bindLong(11, stickerPackage.pkgSize);
    			statement.bindDouble(12, stickerPackage.pkgPrice);
    			statement.bindString(13, stickerPackage.topicImg);
    			statement.bindString(14, stickerPackage.topicImgUrl);
    			statement.bindLong(15, stickerPackage.pkgNetStatus);
    			statement.executeInsert();
			}
    		if (statement != null) {
    			statement.close();
    		}
    		
    		long end = System.currentTimeMillis();
    		Print.d(TAG, (end - start));
    	} else {
    		Print.e(TAG, "add StickerPackage params is wrong");
    	}
    }

    /**
     * Inserts one catalog row after the same checks used by update. Returns the new row id, or -1
     * when validation fails or the insert throws.
     */
    public long addStickerPackage(StickerPackage stickerPkg) {
        long returnValue = -1;
        if (validParam(stickerPkg) == -1) {
            Print.e(TAG, "add StickerPackage params is wrong");
        } else {
            try {
                returnValue = this.mDb.insert("sticker_pkg", null, setStickerPkgContentValues(stickerPkg));
            } catch (Exception e) {
                Print.e(TAG, "insert sticker package details occur error:", e);
            }
        }
        return returnValue;
    }

    /**
     * Only the name is checked, and the package itself must be non-null because its field is read
     * directly. Returns the new row id or -1.
     */
    public long addDownloadStickerPkg(StickerPackage stickerPkg) {
        long returnValue = -1;
        if (TextUtils.isEmpty(stickerPkg.pkgName)) {
            Print.e(TAG, "add StickerPackage params is wrong");
        } else {
            try {
                returnValue = this.mDb.insert("sticker_pkg_download", null, setDownloadStickerPkgContentValues(stickerPkg));
            } catch (Exception e) {
                Print.e(TAG, "insert sticker package details occur error:", e);
            }
        }
        return returnValue;
    }

    /**
     * type 1 writes the snapshot path, 2 the icon path and 3 the topic image path. Any other value
     * except -1 leaves cv1 empty; SQLiteDatabase.update then throws IllegalArgumentException,
     * which is caught and logged, and the transaction rolls back.
     */
    public void updateStickerPkgIcon(String packageName, int type, String path) {
        if (!TextUtils.isEmpty(packageName) && type != -1 && !TextUtils.isEmpty(path)) {
            String sql1 = String.format("%s = ? ", "pkg_name");
            String[] args1 = new String[] {packageName};
            ContentValues cv1 = new ContentValues();
            switch(type) {
            case 1:
                cv1.put("snapshot", path);
                break;
            case 2:
                cv1.put("icon", path);
                break;
            case 3:
                cv1.put("topic_img", path);
                break;
            }
            
            String sql2 = String.format("%s = ? ", "pkg_name");
            String[] args2 = new String[] {packageName};
            ContentValues cv2 = new ContentValues();
            // For type 1, cv2 is set to null so only the catalog table is updated; types 2 and 3
            // update the same column in both tables.
            switch(type) {
            case 1:
                cv2 = null;
                break;
            case 2:
                cv2.put("icon", path);
                break;
            case 3:
                cv2.put("topic_img", path);
                break;
            }
            // Both updates share one transaction, so the two tables either both take the new path
            // or neither does.
            this.mDb.beginTransaction();
            try {
                this.mDb.update("sticker_pkg", cv1, sql1, args1);
                if (cv2 != null) {
                    this.mDb.update("sticker_pkg_download", cv2, sql2, args2);
                }
                this.mDb.setTransactionSuccessful();
            } catch (Exception e) {
                Print.e(TAG, "update sticker button or snapShort by pkgName occur error:", e);
            } finally {
                this.mDb.endTransaction();
            }
        } else {
            Print.e(TAG, String.format("updateStickerPkgIcon method params %s or %s or %s is empty", packageName, type, path));
        }
    }
    
    /**
     * Copies only the non-empty fields onto the matching download row, leaving other columns
     * unchanged. If every field is empty, update receives empty values and throws
     * IllegalArgumentException, which is not caught here. A null package or empty name does
     * nothing.
     */
    public void updateDownloadStickerpkg(StickerPackage stickerpkg) {
        if (stickerpkg != null && !TextUtils.isEmpty(stickerpkg.pkgName)) {
            String sql1 = String.format("%s = ? ", "pkg_name");
            String[] args1 = new String[] {stickerpkg.pkgName};
            ContentValues cv = new ContentValues();
            if (!TextUtils.isEmpty(stickerpkg.pkgLabel)) {
                cv.put("label", stickerpkg.pkgLabel);
            }
            if (!TextUtils.isEmpty(stickerpkg.pkgSimpleSummary)) {
                cv.put("simple_desc", stickerpkg.pkgSimpleSummary);
            }
            if (!TextUtils.isEmpty(stickerpkg.topicImg)) {
                cv.put("topic_img", stickerpkg.topicImg);
            }
            if (!TextUtils.isEmpty(stickerpkg.topicImgUrl)) {
                cv.put("topic_img_url", stickerpkg.topicImgUrl);
            }
            if (!TextUtils.isEmpty(stickerpkg.pkgIcon)) {
                cv.put("icon", stickerpkg.pkgIcon);
            }
            if (!TextUtils.isEmpty(stickerpkg.pkgIconUrl)) {
                cv.put("icon_url", stickerpkg.pkgIconUrl);
            }
            this.mDb.update("sticker_pkg_download", cv, sql1, args1);
        }
    }

    /**
     * Sets pkg_status to 1 for the selected names in the catalog and deletes them from the
     * download table. Both statements use the same bind array, one placeholder per package.
     * Example: names "a","b" give "UPDATE sticker_pkg SET pkg_status=1 WHERE pkg_name IN(?,?);".
     */
    public void deleteStickerPkg(List<StickerPackage> mStickerSelectList) {
        List<String> pkgNames = new ArrayList<String>();
        StringBuffer updatesb = new StringBuffer();
        updatesb.append("UPDATE ").append("sticker_pkg")
        .append(" SET ").append("pkg_status").append("=").append(1)
        .append(" WHERE ").append("pkg_name").append(" IN(");
        for (StickerPackage stickerPkg : mStickerSelectList) {
            updatesb.append("?,");
            pkgNames.add(stickerPkg.pkgName);
        }
        // Removes the trailing comma left by the loop. With an empty list it removes the "("
        // instead, producing "IN);". execSQL then throws, the exception is caught, and nothing
        // changes.
        updatesb.deleteCharAt(updatesb.length()-1);
        updatesb.append(");");
        String updatesql = updatesb.toString();
        Print.d(TAG, "deleteStickerPkg table sticker_pkg -- sql=" + updatesql);
        
        StringBuffer deletsb = new StringBuffer();
        deletsb.append("delete from ").append("sticker_pkg_download").append(" WHERE ")
        .append("pkg_name").append(" IN(");
        for (StickerPackage stickerPkg : mStickerSelectList) {
            deletsb.append("?,");
        }
        deletsb.deleteCharAt(deletsb.length()-1);
        deletsb.append(");");
        String deletesql = deletsb.toString();
        Print.d(TAG, "deleteStickerPkg table sticker_pkg_download-- sql=" + deletesql);
        Object[] bindArgs = pkgNames.toArray();
        this.mDb.beginTransaction();
        try {
            this.mDb.execSQL(updatesql, bindArgs);
            this.mDb.execSQL(deletesql, bindArgs);
            this.mDb.setTransactionSuccessful();
        }  catch (Exception e) {
            Print.w(TAG, "processBatchMrvs --  db execute failed. info=" + e.getMessage());
            // The finally block still runs after this return. Since setTransactionSuccessful was
            // skipped, endTransaction rolls back both statements.
            return;
        } finally {
            this.mDb.endTransaction();
        }
    }

    /**
     * Clears the catalog table only, outside any transaction; the download table is left
     * untouched.
     */
    public void deleteStickerPkg() {
        this.mDb.delete("sticker_pkg", null, null);
    }

    /**
     * Reads catalog columns by position, skipping index 0. Indexes 3 and 4 are icon_url then icon,
     * and 5 and 6 are snapshot_url then snapshot, matching the INSERT column order. These
     * positions are valid only while the query requests all columns (null projection) in table
     * order. Returns null only for a null cursor.
     */
    private StickerPackage buildStickerPkg(Cursor c) {
        StickerPackage stkPkg = null;
        if (c != null) {
            stkPkg = new StickerPackage();
            stkPkg.pkgLabel = c.getString(1);
            stkPkg.pkgName = c.getString(2);
            stkPkg.pkgIcon = c.getString(4);
            stkPkg.pkgIconUrl = c.getString(3);
            stkPkg.snapShort = c.getString(6);
            stkPkg.snapShortUrl = c.getString(5);
            stkPkg.pkgStatus = c.getInt(7);
            stkPkg.clientVersion = c.getInt(8);
            stkPkg.pkgSimpleSummary = c.getString(9);
            stkPkg.pkgDetailSummary = c.getString(10);
            stkPkg.pkgSize = c.getInt(11);
            stkPkg.pkgPrice = c.getFloat(12);
            stkPkg.topicImg = c.getString(13);
            stkPkg.topicImgUrl = c.getString(14);
            stkPkg.pkgNetStatus = c.getInt(15);
        }
        return stkPkg;
    }
    
    /**
     * The download table carries only label, name, icon, icon URL, short description and the two
     * topic image fields at positions 1–7. The other StickerPackage fields keep the values the
     * StickerPackage constructor gives them.
     */
    private StickerPackage buildDownloadStickerPkg(Cursor c) {
        StickerPackage stkPkg = null;
        if (c != null) {
            stkPkg = new StickerPackage();
            stkPkg.pkgLabel = c.getString(1);
            stkPkg.pkgName = c.getString(2);
            stkPkg.pkgIcon = c.getString(4);
            stkPkg.pkgIconUrl = c.getString(3);
            stkPkg.pkgSimpleSummary = c.getString(5);
            stkPkg.topicImg = c.getString(6);
            stkPkg.topicImgUrl = c.getString(7);
        }
        return stkPkg;
    }

    /**
     * Returns 0 when the package is usable and -1 otherwise. The label and name must be non-empty,
     * and clientVersion and pkgStatus must not be -1.
     */
    private long validParam(StickerPackage stickerPkg) {
        long validValue = -1;
        if (stickerPkg != null) {
            if (!TextUtils.isEmpty(stickerPkg.pkgLabel) && !TextUtils.isEmpty(stickerPkg.pkgName)) {
                if (stickerPkg.clientVersion != -1 && stickerPkg.pkgStatus != -1) {
                    validValue = 0;
                }
            }
        }
        return validValue;
    }

    /**
     * Label, name and the numeric columns are always written. Optional text columns are added only
     * when non-empty, so an update leaves their stored values alone, while an insert leaves them
     * at the table defaults. The topic image fields are written unconditionally.
     */
    private ContentValues setStickerPkgContentValues(StickerPackage stickerPkg) {
        ContentValues cv = new ContentValues();
        cv.put("label", stickerPkg.pkgLabel);
        cv.put("pkg_name", stickerPkg.pkgName);

        if (!TextUtils.isEmpty(stickerPkg.pkgIcon)) {
            cv.put("icon", stickerPkg.pkgIcon);
        }
        if (!TextUtils.isEmpty(stickerPkg.pkgIconUrl)) {
            cv.put("icon_url", stickerPkg.pkgIconUrl);
        }
        if (!TextUtils.isEmpty(stickerPkg.snapShort)) {
            cv.put("snapshot", stickerPkg.snapShort);
        }
        if (!TextUtils.isEmpty(stickerPkg.snapShortUrl)) {
            cv.put("snapshot_url", stickerPkg.snapShortUrl);
        }
        cv.put("pkg_status", Integer.valueOf(stickerPkg.pkgStatus));
        cv.put("version_client", Integer.valueOf(stickerPkg.clientVersion));
        if (!TextUtils.isEmpty(stickerPkg.pkgSimpleSummary)) {
            cv.put("simple_desc", stickerPkg.pkgSimpleSummary);
        }
        if (!TextUtils.isEmpty(stickerPkg.pkgDetailSummary)) {
            cv.put("detail_desc", stickerPkg.pkgDetailSummary);
        }
        cv.put("pkgsize", Long.valueOf(stickerPkg.pkgSize));
        cv.put("pkgprice", Float.valueOf(stickerPkg.pkgPrice));
        cv.put("topic_img", stickerPkg.topicImg);
        cv.put("topic_img_url", stickerPkg.topicImgUrl);
        cv.put("pkg_net_status", Integer.valueOf(stickerPkg.pkgNetStatus));
        return cv;
    }
    
    /**
     * Only label and name are written unconditionally. Every other field is included only when
     * non-empty, and no numeric columns exist for this table.
     */
    private ContentValues setDownloadStickerPkgContentValues(StickerPackage stickerPkg) {
        ContentValues cv = new ContentValues();
        cv.put("label", stickerPkg.pkgLabel);
        cv.put("pkg_name", stickerPkg.pkgName);
        if (!TextUtils.isEmpty(stickerPkg.pkgIcon)) {
            cv.put("icon", stickerPkg.pkgIcon);
        }
        if (!TextUtils.isEmpty(stickerPkg.pkgIconUrl)) {
            cv.put("icon_url", stickerPkg.pkgIconUrl);
        }
        if (!TextUtils.isEmpty(stickerPkg.pkgSimpleSummary)) {
            cv.put("simple_desc", stickerPkg.pkgSimpleSummary);
        }
        if (!TextUtils.isEmpty(stickerPkg.topicImg)) {
            cv.put("topic_img", stickerPkg.topicImg);
        }
        if (!TextUtils.isEmpty(stickerPkg.topicImgUrl)) {
            cv.put("topic_img_url", stickerPkg.topicImgUrl);
        }
        return cv;
    }
}
