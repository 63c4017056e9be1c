/*
 * Keeps a local SQLite table "calllog" that holds rows of two origins: copies of the platform call
 * log (from_type "system", linked by raw_id to the provider's _id) and the app's own rows
 * (from_type "freepp"). getSystemList reads platform rows through the ContentResolver.
 * loadSysCalllog bulk-inserts them. compareCalllogID reconciles the two sets, either removing
 * stale copies or reloading from a stored sync time. The other methods read rows into Calllog
 * objects, newest first by the "start" column, or delete rows one at a time, in batches or all at
 * once. Several readers keep only types below 4 when OutboundManager reports outbound disabled.
 * Every method shares the one SQLiteDatabase handle that FreeppDb supplies when the object is
 * built.
 */
package com.elvefen.faces.android.ui.outbound;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.provider.CallLog.Calls;
import android.text.TextUtils;
import android.util.Log;

import com.elvefen.faces.android.db.FreeppDb;
import com.elvefen.faces.android.entity.Calllog;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallLogDao implements CallLogColumns {
	private final static String TAG = CallLogDao.class.getSimpleName();
	/**
	 * Most ids joined into one IN list by the batch delete; 250 ids give three statements of 100,
	 * 100 and 50 ids.
	 */
	private final static int CALLLOG_DELETE_STEP = 100;
	/**
	 * Selection prefix that getSystemList completes with a millisecond timestamp, e.g. syncTime
	 * 1000 gives "date>1000", so only provider rows strictly newer than it are read.
	 */
	private static String WHERE_DATE = Calls.DATE + ">";
	/**
	 * Prefix that queryFreePPCallLog(int) completes with a type number, e.g. 2 gives "type=2".
	 */
	private static String WHERE_TYPE = Calls.TYPE + "=";

	/**
	 * Taken from FreeppDb once in the constructor and used by every query; a null result is only
	 * logged.
	 */
	private SQLiteDatabase mDb = null;

	public CallLogDao() {
		mDb = FreeppDb.getInstance().getSqlDateBase();
		if (mDb == null)
			Print.e(TAG, "init SQLiteDatabase failed");
	}

	/**
	 * Reads column "_count" from the first returned row as an int. Returns 0 when no row comes
	 * back or the query throws, and closes the cursor in either case.
	 */
	public int getcalllogCount() {
		int count = 0;
		Cursor cursor = null;
		String[] projection = new String[] { "_count" };
		try {
			cursor = mDb.query("calllog", projection,
					null, null, null, null, null);
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			Print.w(TAG, "querycalllogCount : cursor is null");
		}
		if (cursor != null) {
			cursor.close();
		}
		return count;
	}

	public Calllog getLastFreeppCalllog() {
		Calllog mCalllog = null;
		String[] projection = new String[] { "_id",
				"call_id", "duration",
				"freeppid", "from_type",
				"number", "start_date",
				"start", "type" };

		// The ordering and limit ride inside the selection string, so the statement becomes
		// ...WHERE from_type='freepp' order by start desc limit 0,1 and returns at most the single
		// newest freepp row.
		String orderBy = "order by " + "start" + " desc "
				+ "limit 0," + 1;
		String where = "from_type" + "='" + "freepp'" + " "
				+ orderBy;
		Cursor cursor = mDb.query("calllog", projection,
				where, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int colId = cursor
						.getColumnIndex("_id");
				final int colFreeppId = cursor
						.getColumnIndex("freeppid");
				final int colNumber = cursor
						.getColumnIndex("number");
				final int colType = cursor
						.getColumnIndex("type");
				final int colDate = cursor
						.getColumnIndex("start");
				final int colDuration = cursor
						.getColumnIndex("duration");
				final int colFrom = cursor
						.getColumnIndex("from_type");
				// With the one-row limit the loop body runs at most once, so the result is built
				// from that newest row, or stays null when no freepp row exists.
				do {
					final int rowId = cursor.getInt(colId);
					final String freeppId = cursor.getString(colFreeppId);
					final String number = cursor.getString(colNumber);

					final long rowDate = cursor.getLong(colDate);

					int type = cursor.getInt(colType);

					long duration = cursor.getLong(colDuration);

					String from = cursor.getString(colFrom);

					mCalllog = new Calllog(rowId, number, null, type, from,
							freeppId, null, 0, rowDate, duration, null);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return mCalllog;
	}

	/**
	 * Returns an open cursor over raw_id of every system-sourced row, newest first, or null if the
	 * query throws. The caller owns the cursor and must close it, as compareCalllogID does.
	 */
	public Cursor selectSysAllID() {
		String mSelectionClause = String.format("%s = ? ",
				"from_type");
		String[] mSelectionArgs = new String[1];
		mSelectionArgs[0] = "system";
		String[] mProjection = new String[1];
		mProjection[0] = "raw_id";
		Cursor cursor = null;
		try {
			cursor = mDb.query("calllog", mProjection,
					mSelectionClause, mSelectionArgs, null, null,
					"start" + " DESC");
		} catch (Exception e) {
			Print.w(TAG, "selectSysAllID : cursor is null");
		}
		return cursor;
	}

	/**
	 * Inserts one row unless its number is empty or its call id is already stored. Returns false
	 * in those cases or when insert throws, and true otherwise.
	 */
	public boolean addCallLog(Calllog newlog) {

		FileLog.log(TAG,
				"insertCallLog number : " + newlog.number + ", callId = "
						+ newlog.callid);
		if (newlog == null
				|| TextUtils.isEmpty(newlog.number)) {
			Print.e(TAG, "addCallLog method occur error.");
			return false;
		}
		String callId = newlog.callid;
		// A row without a call id skips the duplicate check, so several such rows can be stored.
		if (TextUtils.isEmpty(callId)) {
			FileLog.log(TAG, "number : " + newlog.number + ", callid was null");
		} else {
			// 同一个 callId 只插入一次
			Cursor callLogCursor = mDb.query(
					"calllog",
					new String[] { "call_id" },
					"call_id" + "=?",
					new String[] { callId },
					null, null, null);

			// The finally closes the cursor even on the early return taken when a matching call id
			// is found.
			try {
				if (callLogCursor.moveToFirst()) {
					FileLog.log(TAG, "number : " + newlog.number + ", callId = "
							+ callId + ", callid was exist@@@!!!!@@@");
					return false;
				}
			} finally {
				callLogCursor.close();
			}
		}

		try {
			mDb.insert("calllog", null,
					setCallLogContentValues(newlog));
		} catch (Exception e) {
			Print.e(TAG,
					"insert calllog error due exist callId number = "
							+ newlog.number);
			return false;
		}
		return true;
	}

	/**
	 * Deletes rows whose raw_id equals id, i.e. local copies of one platform entry, and returns
	 * the deleted count. A negative id returns 0 without touching the table, and a failed delete
	 * is logged and also yields 0.
	 */
	public int delSysCalllog(int id) {
		int result = 0;

		String mSelectionClause = String.format("%s = ? ",
				"raw_id");
		if (id < 0) {
			Print.e(TAG, "id is empty");
			return result;
		}
		try {
			String[] mSelectionArgs = new String[1];
			mSelectionArgs[0] = Integer.toString(id);
			result = mDb.delete("calllog",
					mSelectionClause, mSelectionArgs);
		} catch (Exception e) {
			Print.e(TAG, "delete Syscalllog error id =" + id);
		}
		return result;
	}

	/**
	 * delete all call log records.
	 */
	public void delAllCalllog() {
		try {
			Print.d(TAG, "delAllCalllog");
			mDb.delete("calllog", null, null);
		} catch (Exception e) {
			Print.e(TAG, "delete freeppcalllog error id =");
		}
	}

	/**
	 * Same contract as delSysCalllog but keyed on the local _id, so it removes a row whatever its
	 * origin.
	 */
	public int delFreePPCalllog(int id) {
		int result = 0;

		String mSelectionClause = String.format("%s = ? ", "_id");
		if (id < 0) {
			Print.e(TAG, "id is empty");
			return result;
		}
		try {
			String[] mSelectionArgs = new String[1];
			mSelectionArgs[0] = Integer.toString(id);
			result = mDb.delete("calllog",
					mSelectionClause, mSelectionArgs);
		} catch (Exception e) {
			Print.e(TAG, "delete freeppcalllog error id =" + id);
		}
		return result;
	}

	/**
	 * Deletes rows by local _id in chunks of CALLLOG_DELETE_STEP ids. All chunks run inside one
	 * transaction, so either every chunk is committed or, if any statement throws, none is. An
	 * empty array returns at once.
	 */
	public void delFreePPCalllog(int[] ida) {
		if (ida.length < 1) {
			return;
		}
		/* 每批最多拼接 CALLLOG_DELETE_STEP 个 id */
		StringBuffer[] sba = null;
		// Ceiling division: 250 ids give 250 % 100 = 50 > 0, so 250 / 100 + 1 = 3 chunks, while
		// 200 ids give exactly 2.
		int length = ida.length % CALLLOG_DELETE_STEP > 0 ? ida.length / CALLLOG_DELETE_STEP + 1
				: ida.length / CALLLOG_DELETE_STEP;
		sba = new StringBuffer[length];
		for (int i = 0; i < length; i++) {
			sba[i] = new StringBuffer();
			// Chunk i starts at index i*100, and the break stops at the array's last index, so in
			// the 250 example the final chunk holds indexes 200 to 249.
			for (int j = 0; j < CALLLOG_DELETE_STEP; j++) {
				sba[i].append(ida[i * CALLLOG_DELETE_STEP + j]).append(",");
				if (i * CALLLOG_DELETE_STEP + j == ida.length - 1) {
					break;
				}

			}
			Print.i(TAG, "i=" + i + ", sb=" + sba[i]);
		}

		try {
			mDb.beginTransaction();
			for (int i = 0; i < length; i++) {
				// Each chunk ends with a trailing comma from the building loop; dropping it here
				// makes the IN list valid, e.g. "5,9,12," becomes "5,9,12".
				sba[i].deleteCharAt(sba[i].length() - 1);
				Print.e(TAG, sba[i].toString());
				// The ids are ints, so the text spliced into the statement contains only digits,
				// minus signs and commas.
				mDb.execSQL(String.format("delete from %s where %s in(%s);",
						"calllog", "_id", sba[i].toString()));
			}
			/* 用于删除成功的标志 */
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			Print.e(TAG, "delete freeppcalllog error ids.");
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Maps a Calllog to insert values for addCallLog. startTime goes to "start", which every read
	 * here orders by, and startDate goes to "start_date".
	 */
	private ContentValues setCallLogContentValues(Calllog log) {
		ContentValues cv = new ContentValues();
		cv.put("call_id", log.callid);
		cv.put("duration", log.duration);
		cv.put("freeppid", log.freeppid);
		cv.put("from_type", log.from);
		cv.put("name", log.displayName);
		cv.put("number", log.number);
		cv.put("start_date", log.startDate);
		cv.put("start", log.startTime);
		cv.put("raw_id", log.rawID);
		cv.put("type", log.type);
		return cv;
	}

	/**
	 * Copies platform call-log entries newer than syncTime into the table in one transaction,
	 * reusing a single compiled statement for every row.
	 */
	public void loadSysCalllog(long syncTime) {
        long beginTime = System.currentTimeMillis();
        List<Calllog> calllogList = getSystemList(syncTime);
        // An empty list returns before any transaction is opened.
        if (calllogList.size() == 0) {
            Print.w(TAG, "System calllog is empty.");
            return;
        }
        
        Print.d(TAG, "Querysystemcalllog time = " + (System.currentTimeMillis() - beginTime)
                + ", systemCalllogSize = " + calllogList.size());
        
        // Parameter positions 1 to 7 below must follow this column order: duration, name, number,
        // start, raw_id, type, from_type.
        StringBuffer strSql = new StringBuffer();
        strSql.append("INSERT INTO ").append("calllog")
                .append("(")
                .append("duration").append(",")
                .append("name").append(",")
                .append("number").append(",")
                .append("start").append(",")
                .append("raw_id").append(",")
                .append("type").append(",")
                .append("from_type").append(")")
                
                .append("values(?,?,?,?,?,?,?)");
        
        beginTime = System.currentTimeMillis();
        mDb.beginTransaction();
        SQLiteStatement statement = null;
        try {
            statement = mDb.compileStatement(strSql.toString());
            for (Calllog log : calllogList) {
                // Duration is bound as text rather than as a long.
                statement.bindString(1, String.valueOf(log.duration));
                // bindString does not accept null, so a missing display name is bound as SQL NULL
                // instead.
                if (log.displayName == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, log.displayName);
                }
                statement.bindString(3, log.number);
                statement.bindLong(4, log.startTime);
                statement.bindString(5, log.rawID);
                statement.bindLong(6, log.type);
                statement.bindString(7, log.from);
                
                // A constraint violation on one row is logged and skipped, so the rest of the
                // batch still inserts. Any other exception jumps past setTransactionSuccessful,
                // and endTransaction then rolls back every row of this call.
                try{
                    statement.executeInsert();
                }catch(SQLiteConstraintException e){
                    Print.w(TAG, "loadSysCalllog ignore db Exception.", e);
                }
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            Print.w(TAG, "loadSysCalllog error.", e);
        } finally {
            // The statement is closed before the transaction ends, and only when compiling it
            // succeeded.
            if (null != statement) {
            	statement.close();
            }
            mDb.endTransaction();
        }
        
        Print.d(TAG, "Loadsystemcalllog time = " + (System.currentTimeMillis() - beginTime)
                + ", DataSize = " + calllogList.size());
	}

	/**
	 * 将字符串写入外部存储根目录下的 sql.txt
	 * 
	 * @param str
	 * @throws IOException
	 */
	public void Write(String str) throws IOException {
		// FileOutputStream opened without append truncates an existing sql.txt, so each call
		// replaces the file. getBytes uses the platform default charset.
		File file = new File(Environment.getExternalStorageDirectory(),
				"sql.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write(str.getBytes()); // 写入
		out.close(); // 关闭流

	}

	/**
	 * Queries the platform call-log provider for entries dated after syncTime, newest first. Each
	 * entry becomes a Calllog tagged "system", with the provider _id as rawID. The list is empty
	 * when the cursor is null or has no rows.
	 */
	private List<Calllog> getSystemList(long syncTime) {
		Cursor cursor = null;
		List<Calllog> calllogs = new ArrayList<Calllog>();
		String mSelectionClause = WHERE_DATE + Long.toString(syncTime);

		cursor = Freepp
				.context
				.getContentResolver()
				.query(Calls.CONTENT_URI,
						new String[] { Calls.NUMBER, Calls.TYPE, Calls.DATE,
								Calls.DURATION, Calls._ID },
						mSelectionClause, null, Calls.DATE + " DESC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int colNumber = cursor.getColumnIndex(Calls.NUMBER);
				final int colType = cursor.getColumnIndex(Calls.TYPE);
				final int colDate = cursor.getColumnIndex(Calls.DATE);
				final int colDuration = cursor.getColumnIndex(Calls.DURATION);
				final int colRawID = cursor.getColumnIndex(Calls._ID);
				do {

					int type = cursor.getInt(colType);

					// Only types 1, 2 and 3 (incoming, outgoing and missed in CallLog.Calls) are
					// kept. A continue inside do-while jumps to the moveToNext condition, so a
					// skipped row still advances the cursor.
					if ((type != 1) && (type != 3) && (type != 2)) {
						Print.w(
								TAG,
								"Calllog type unknow, maybe is xiaomi. type = "
										+ type);
						continue;
					}
					final String number = cursor.getString(colNumber);

					final long rowDate = cursor.getLong(colDate);

					long duration = cursor.getLong(colDuration);

					String rawID = cursor.getString(colRawID);

					Calllog newLog = new Calllog(number, null, type,
							"system", null, rawID, 0, rowDate,
							duration, null);
					calllogs.add(newLog);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return calllogs;
	}

	/**
	 * 如果数据库的数据多于系统，则删除数据库需要删除的数据， 如果数据库的长度小于系统,则需要从系统再进日志.
	 * 
	 * @param syncTime
	 */
	public void compareCalllogID(long syncTime) {
		// Collects every provider _id and every local raw_id of system rows, then compares only
		// the sizes of the two sets. Example: provider {1,2,3} and local {1,2,3,4} makes local
		// larger, so 4 is left after removeAll and deleted through delSysCalllog. A larger
		// provider set triggers a reload, and equal sizes change nothing.
		Set<Integer> systemlogs = new HashSet<Integer>();
		Set<Integer> modelLogs = new HashSet<Integer>();
		Cursor cursor = Freepp
				.context
				.getContentResolver()
				.query(Calls.CONTENT_URI, new String[] { Calls._ID }, null,
						null, Calls.DATE + " DESC");
		if (cursor != null && cursor.moveToFirst()) {
			final int colRawID = cursor.getColumnIndex(Calls._ID);
			do {
				int rawID = cursor.getInt(colRawID);
				systemlogs.add(rawID);
			} while (cursor.moveToNext());
		}

		Cursor mSysAllID = selectSysAllID();
		if (mSysAllID != null) {
			if (mSysAllID.moveToFirst()) {
				final int colModelRawID = mSysAllID
						.getColumnIndex("raw_id");
				do {
					int modelRawID = mSysAllID.getInt(colModelRawID);
					modelLogs.add(modelRawID);
				} while (mSysAllID.moveToNext());
			}
		}

		// Both cursors are closed only after both sets are filled. selectSysAllID may return null,
		// hence the null check.
		if (cursor != null) {
			cursor.close();
		}
		if (mSysAllID != null) {
			mSysAllID.close();
		}
		if (modelLogs.size() > 0) {
			/*
			 * 如果数据库的数据多于系统，则删除数据库需要删除的数据
			 */
			if (systemlogs.size() < modelLogs.size()) {
				modelLogs.removeAll(systemlogs);
				for (Integer id : modelLogs) {
					delSysCalllog(id);
				}
			}
			/*
			 * 如果数据库的长度小于系统,则需要从系统再进日志
			 */
			else if (systemlogs.size() > modelLogs.size()) {
				// The reload starts from the time stored in config under "key.call.log.sync.time",
				// not from the syncTime argument; 0 when absent, which reads the whole provider.
				long time = Freepp.getConfig().getLong(
						"key.call.log.sync.time", 0);
				loadSysCalllog(time);
			}

		}
		// the database is empty, need load sys calllog
		else {
			// With no system rows stored locally, the load starts from the caller's syncTime.
			loadSysCalllog(syncTime);
		}

	}

	/**
	 * Returns rows of every origin, newest first by start. A type above 0 limits the result to
	 * that exact type, while 0 or a negative value returns every row.
	 */
	public List<Calllog> queryFreePPCallLog(int type) {
		String where = null;

		if (type > 0) {
			where = WHERE_TYPE + type;
		}

		List<Calllog> calllogs = new ArrayList<Calllog>();
		String[] projection = new String[] { "_id",
				"call_id", "duration",
				"freeppid", "from_type",
				"number", "start_date",
				"start", "type" };
		Cursor cursor = mDb.query("calllog", projection,
				where, null, null, null, "start" + " DESC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int colId = cursor
						.getColumnIndex("_id");
				final int colFreeppId = cursor
						.getColumnIndex("freeppid");
				final int colNumber = cursor
						.getColumnIndex("number");
				final int colType = cursor
						.getColumnIndex("type");
				final int colDate = cursor
						.getColumnIndex("start");
				final int colDuration = cursor
						.getColumnIndex("duration");
				final int colFrom = cursor
						.getColumnIndex("from_type");
				do {
					final int rowId = cursor.getInt(colId);
					final String freeppId = cursor.getString(colFreeppId);
					final String number = cursor.getString(colNumber);

					final long rowDate = cursor.getLong(colDate);

					int rowType = cursor.getInt(colType);

					long duration = cursor.getLong(colDuration);

					String from = cursor.getString(colFrom);

					Calllog newLog = new Calllog(rowId, number, null, rowType,
							from, freeppId, null, 0, rowDate, duration, null);

					calllogs.add(newLog);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return calllogs;
	}
	
	/**
	 * Returns true when no matching row exists. When outbound is disabled only rows with
	 * type below 4 count.
	 */
	public boolean isCallLogEmpty() {
		String where = null;
		
		if(!OutboundManager.getInstance().isOuboundEnabled()){
			where = "type" + "<" + 4;
		}

		String[] projection = new String[] { "_id",
				"call_id", "duration",
				"freeppid", "from_type",
				"number", "start_date",
				"start", "type" };
		Cursor cursor = mDb.query("calllog", projection,
				where, null, null, null, null);
		
		// Any row left after the filter gives false.
		if(cursor.getCount() == 0){
			cursor.close();
			return true;
		}else{
			cursor.close();
			return false;
		}
	}
	
	/**
	 * query the freepp calllog
	 */
	public List<Calllog> queryAllFreePPCallLog() {
		String where = null;

		
		// Example: with outbound disabled the selection is "type<4 and from_type='freepp'"; when
		// enabled it is "from_type='freepp'" alone.
		if(!OutboundManager.getInstance().isOuboundEnabled()){
			where = "type" + "<" + 4;
		}
		where = (where == null) ? ("from_type" + "='" + "freepp" + "'") :
										( where + " and " + "from_type" + "='" + "freepp" + "'");

		List<Calllog> calllogs = new ArrayList<Calllog>();
		String[] projection = new String[] { "_id",
				"call_id", "duration",
				"freeppid", "from_type",
				"number", "start_date",
				"start", "type" };
		Cursor cursor = mDb.query("calllog", projection,
				where, null, null, null, "start" + " DESC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int colId = cursor
						.getColumnIndex("_id");
				final int colFreeppId = cursor
						.getColumnIndex("freeppid");
				final int colNumber = cursor
						.getColumnIndex("number");
				final int colType = cursor
						.getColumnIndex("type");
				final int colDate = cursor
						.getColumnIndex("start");
				final int colDuration = cursor
						.getColumnIndex("duration");
				final int colFrom = cursor
						.getColumnIndex("from_type");
				do {
					final int rowId = cursor.getInt(colId);
					final String freeppId = cursor.getString(colFreeppId);
					final String number = cursor.getString(colNumber);

					final long rowDate = cursor.getLong(colDate);

					int rowType = cursor.getInt(colType);

					long duration = cursor.getLong(colDuration);

					String from = cursor.getString(colFrom);

					Calllog newLog = new Calllog(rowId, number, null, rowType,
							from, freeppId, null, 0, rowDate, duration, null);

					calllogs.add(newLog);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return calllogs;
	}

	/**
	 * Like queryAllFreePPCallLog but across every from_type, so system copies are included; the
	 * only filter is type<4 when outbound is disabled.
	 */
	public List<Calllog> queryFreePPCallLog() {
		String where = null;

		if(!OutboundManager.getInstance().isOuboundEnabled()){
			where = "type" + "<" + 4;
		}

		List<Calllog> calllogs = new ArrayList<Calllog>();
		String[] projection = new String[] { "_id",
				"call_id", "duration",
				"freeppid", "from_type",
				"number", "start_date",
				"start", "type" };
		Cursor cursor = mDb.query("calllog", projection,
				where, null, null, null, "start" + " DESC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int colId = cursor
						.getColumnIndex("_id");
				final int colFreeppId = cursor
						.getColumnIndex("freeppid");
				final int colNumber = cursor
						.getColumnIndex("number");
				final int colType = cursor
						.getColumnIndex("type");
				final int colDate = cursor
						.getColumnIndex("start");
				final int colDuration = cursor
						.getColumnIndex("duration");
				final int colFrom = cursor
						.getColumnIndex("from_type");
				do {
					final int rowId = cursor.getInt(colId);
					final String freeppId = cursor.getString(colFreeppId);
					final String number = cursor.getString(colNumber);

					final long rowDate = cursor.getLong(colDate);

					int rowType = cursor.getInt(colType);

					long duration = cursor.getLong(colDuration);

					String from = cursor.getString(colFrom);

					Calllog newLog = new Calllog(rowId, number, null, rowType,
							from, freeppId, null, 0, rowDate, duration, null);

					calllogs.add(newLog);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return calllogs;
	}

	/**
	 * Looks up one row by local _id, passed as a bound argument, and returns null when no row
	 * matches or the query throws. call_id, name and start_date are not copied into the result.
	 */
	public Calllog getSingleCallLog(long id) {
		Calllog mCalllog = null;
		String[] projection = new String[] { "_id",
				"call_id", "duration",
				"freeppid", "from_type",
				"number", "start_date",
				"start", "type" };

		String where = "_id" + "=?";
		String[] args = new String[] { String.valueOf(id) };
		Cursor cursor = null;
		try {
			cursor = mDb.query("calllog",
					projection, where, args, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				mCalllog = new Calllog();
				mCalllog.id = cursor.getInt(cursor
						.getColumnIndex("_id"));
				mCalllog.number = cursor.getString(cursor
						.getColumnIndex("number"));
				mCalllog.type = cursor.getInt(cursor
						.getColumnIndex("type"));
				mCalllog.from = cursor.getString(cursor
						.getColumnIndex("from_type"));
				mCalllog.freeppid = cursor.getString(cursor
						.getColumnIndex("freeppid"));
				mCalllog.startTime = cursor.getLong(cursor
						.getColumnIndex("start"));
				mCalllog.duration = cursor.getLong(cursor
						.getColumnIndex("duration"));
			}
		} catch (Exception e) {
			Print.e(TAG, "getSingleCallLog -- execute sql error, info="
					+ e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return mCalllog;
	}

	/**
	 * Queries the call logs whose number is one of the given numbers.
	 */
	public ArrayList<Calllog> queryCallLogByNumber(
			List<String> numbers) {
		
		String where = null;		
		
		if(!OutboundManager.getInstance().isOuboundEnabled())
			where = "type" + "<" + 4;

		Cursor cursor = null;
		ArrayList<Calllog> datas = new ArrayList<Calllog>();
		try {
			String[] projection = new String[] { "_id",
					"call_id", "duration",
					"name", "freeppid",
					"from_type", "number",
					"start_date", "start",
					"type" };

			// Builds an IN list with each number quoted, e.g. ["123", "O'Neil"] gives number in
			// ('123', 'O''Neil'). String.valueOf turns a null entry into the text "null".
			StringBuilder sb = new StringBuilder();
			sb.append("number" + " in (" + "'");
			for (int i = 0; i < numbers.size(); i++) {
				// escape single quotes so a number cannot break out of the literal
				String number = String.valueOf(numbers.get(i)).replace("'", "''");
				if (i != (numbers.size() - 1)) {
					sb.append(number).append("', '");
				} else {
					sb.append(number).append("'" + ")");
				}
			}
			// When present, the type filter is joined with and, e.g. number in ('123') and type<4.
			if (where != null) {
				where = sb.toString() + " and " + where;
			} else {
				where = sb.toString();
			}

			Log.i(TAG, where);

			cursor = mDb.query("calllog", projection, where, null, null, null,
					"start" + " DESC");
			// Rows are read until isAfterLast. Unlike the other readers here, this one also fills
			// callid, displayName and startDate.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					Calllog log = new Calllog();
					log.id = cursor.getInt(cursor
							.getColumnIndex("_id"));
					log.callid = cursor.getString(cursor
							.getColumnIndex("call_id"));
					log.number = cursor.getString(cursor
							.getColumnIndex("number"));
					log.displayName = cursor.getString(cursor
							.getColumnIndex("name"));
					log.startDate = cursor.getLong(cursor
							.getColumnIndex("start_date"));
					log.type = cursor.getInt(cursor
							.getColumnIndex("type"));
					log.from = cursor.getString(cursor
							.getColumnIndex("from_type"));
					log.freeppid = cursor.getString(cursor
							.getColumnIndex("freeppid"));
					log.startTime = cursor.getLong(cursor
							.getColumnIndex("start"));
					log.duration = cursor.getLong(cursor
							.getColumnIndex("duration"));
					datas.add(log);
					cursor.moveToNext();
				}

			}
		} catch (Exception e) {
			Print.e(TAG, "queryCallLogByNumber -- execute sql error, info="
					+ e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return datas;
	}
}
