/*
 * Keeps the app's own call-log table in a local SQLite database and lets callers add, query and
 * delete its rows. Rows come from two sources: entries added one at a time through addCallLog, and
 * entries copied in bulk from the device call-log provider, which are tagged with from type
 * "system" and keep the provider's _ID in RAW_ID. compareCalllogID brings the two in line by
 * comparing the provider's _ID set with the stored RAW_ID set, then either deletes stale rows or
 * loads new ones through loadSysCalllog. The query methods turn cursor rows into Calllog objects.
 * Most of them add a TYPE<4 filter when OutboundManager reports outbound as disabled. Every method
 * uses the one database handle taken in the constructor.
 */
package com.quarovex.freeppmobile.android.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.text.TextUtils;
import android.util.Log;

import com.quarovex.freeppmobile.android.db.FreeppDb;
import com.quarovex.freeppmobile.android.db.table.CallLogColumns;
import com.quarovex.freeppmobile.android.entity.Calllog;
import com.quarovex.freeppmobile.android.manager.impl.OutboundManager;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implementing CallLogColumns lets the table name and column constants such as CALLLOG_TABLE,
 * NUMBER and RAW_ID be used without qualification throughout the class.
 */
public class CallLogDao implements CallLogColumns {

	private static final String TAG =CallLogDao.class.getSimpleName();
	/**
	 * Set once in the constructor and shared by every method. Every method assumes it is non-null.
	 */
	private SQLiteDatabase mDb ;
	/**
	 * Prefix for the provider selection in getSystemList. For example, loadStartTime 1000 gives
	 * the column name followed by ">1000".
	 */
	private static String WHERE_DATE = Calls.DATE+">";
	/**
	 * Prefix completed with a type number in queryFreePPCallLog(int). For example, type 3 gives
	 * the TYPE column followed by "=3".
	 */
	private static String WHERE_TYPE = CallLogColumns.TYPE+"=";
	/**
	 * Largest number of ids placed in one delete statement by delFreePPCalllog(int[]). For
	 * example, 250 ids are deleted in groups of 100, 100 and 50.
	 */
	private static int CALLLOG_DELETE_STEP = 100;

	
	public CallLogDao() {
		super();
		// Gets the handle from the FreeppDb singleton. If it is null, only a log line is written,
		// and the object is still built.
		mDb = FreeppDb.getInstance().getSqlDateBase();
		if(mDb==null){
			Print.e(TAG, "init SQLiteDatabase failed");
		}
	}
	
	/**
	 * @return the count of the CallLog
	 */
	public int getcalllogCount() {
		Cursor cursor = null;
		int number = 0;
		// The count is read from the first column of the first returned row. Any exception, such
		// as from a missing table, leaves the result at 0.
		final String[] columns = {"_count"};
		try{
			cursor = mDb.query(CALLLOG_TABLE, columns, null, null, null, null, null);
			if(cursor.moveToNext()){	
				number = cursor.getInt(0);		
			}
		}catch(Exception e){
			Print.w( TAG,"querycalllogCount : cursor is null");
		}
		// The cursor is closed after the try block, so it is released both on success and after a
		// caught exception.
		if(cursor != null)cursor.close();
		return number;
	}
	
	/**
	 * @return the last entry of the freepp call log
	 */
	public Calllog getLastFreeppCalllog() {
		Calllog freeppCallLog = null;
		// The ordering and the "limit 0,1" are written into the selection text, because the
		// orderBy argument passed below is null. This selects the single freepp row with the
		// largest start.
		String slecetType = FROM_TYPE + "='freepp' order by start desc limit 0,1";
		String rawID = null, displayName = null;
		long startDate = 0;
		final String[] CallLogColumnsArg = { _ID, CALL_ID, DURATION, FREEPPID, FROM_TYPE, NUMBER,
				START_DATE, START, TYPE };
		Cursor cursor = mDb.query(CALLLOG_TABLE,
				CallLogColumnsArg, slecetType, null, null, null,
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int idColumn = cursor.getColumnIndex(_ID);
				int freePPidColumn = cursor.getColumnIndex(FREEPPID);
				int numberColumn = cursor.getColumnIndex(NUMBER);
				int typeColumn = cursor.getColumnIndex(TYPE);
				int callDateTimeColumn = cursor.getColumnIndex(START);
				int duringColumn = cursor.getColumnIndex(DURATION);
				int fromColumn = cursor.getColumnIndex(FROM_TYPE);
				// The limit means this runs at most once. The result stays null when there is no
				// freepp row. rawID, displayName and startDate are never read from the cursor and
				// stay null or 0.
				do {
					int id = cursor.getInt(idColumn);
					String freeppid = cursor.getString(freePPidColumn);
					String number = cursor.getString(numberColumn);
					long startTime = cursor.getLong(callDateTimeColumn);
					int type = cursor.getInt(typeColumn);
					long duration = cursor.getLong(duringColumn);
					String from = cursor.getString(fromColumn);

					freeppCallLog = new Calllog(id, number, displayName, type,
							from, freeppid, rawID,
							startDate, startTime, duration, null);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return freeppCallLog;
	}
	
	/**
	 * Returns an open cursor of RAW_ID values for rows tagged "system", newest start first. The
	 * caller must close it. It is null if the query threw.
	 */
	public Cursor selectSysAllID(){
		String sql = String.format("%s = ? ",FROM_TYPE);
		String[] args = {"system"};
		String[] columns = {RAW_ID};
		String order = START+" DESC";
		Cursor cursor = null;
		try{
			cursor = mDb.query(CALLLOG_TABLE, columns, sql,
					args, null, null, order);
		}catch(Exception e){
			Print.w( TAG,"selectSysAllID : cursor is null");			
		}
		return cursor;
	}

	/**
	 * Returns false for a null entry, an empty number, a callid already stored, or an insert that
	 * throws. Entries without a callid skip the duplicate check, so the same such entry can be
	 * stored more than once.
	 */
	public boolean addCallLog(Calllog calllog) {
		boolean isDuplicate = true;
		
		if (calllog == null || TextUtils.isEmpty(calllog.number)) {
			Print.e(TAG, "addCallLog method occur error.");
			return false;
		}
		FileLog.log(TAG, "insertCallLog number : "+calllog.number+", callId = "+calllog.callid);
		
		String callId = calllog.callid;
		if(TextUtils.isEmpty(callId)){
			isDuplicate = false;
			FileLog.log(TAG, "number : "+calllog.number+", callid was null");
		}
		
		if(isDuplicate){
			// A single matching CALL_ID row is enough to reject the insert.
			Cursor cursor = mDb.query(CALLLOG_TABLE, new String[] { CALL_ID }, CALL_ID + "=?", new String[] {callId}, null, null, null);
			try {
				if(cursor.moveToFirst()){
					FileLog.log(TAG, "number : "+calllog.number+", callId = "+callId+", callid was exist@@@!!!!@@@");
					return false;
				}
			} finally {
				// The finally block closes the cursor on the early return as well.
				cursor.close();
			}
		}

		try {
			// Every Calllog field is mapped to its column. Exceptions from building or inserting
			// are caught and reported as false.
			ContentValues cv = setCallLogContentValues(calllog);
			mDb.insert(CALLLOG_TABLE, null, cv);
		} catch (Exception e) {
			Print.e(TAG, "insert calllog error due exist callId number = "+calllog.number);
			return false;
		}
		return true;
	}
	
	/**
	 * Deletes rows whose RAW_ID equals the provider _ID given, and returns the number of rows
	 * removed. A negative id returns 0 without touching the table.
	 */
	public int delSysCalllog(int sysID) {
		int num = 0;
		String sql = String.format("%s = ? ",RAW_ID);
		if (sysID < 0) {
			Print.e(TAG,"id is empty");
		} else {
			try {
				final String[] whereValue = { Integer.toString(sysID)};
				num = mDb.delete(CALLLOG_TABLE, sql, whereValue);
			} catch (Exception e) {
				Print.e(TAG, "delete Syscalllog error id =" + sysID);
			}
		}
		return num;
	}
	/**
	 * Removes every row from both sources. A failure is only logged.
	 */
	public void delAllCalllog() {
		try {
			Print.d(TAG, "delAllCalllog");
			mDb.delete(CALLLOG_TABLE, null, null);
		} catch (Exception e) {
			Print.e(TAG, "delete freeppcalllog error id =");
		}
	}
	/**
	 * Deletes by the table's own _ID, unlike delSysCalllog, which matches RAW_ID. A negative id
	 * returns 0.
	 */
	public int delFreePPCalllog(int id) {
		int num = 0;
		String sql = String.format("%s = ? ",_ID);
		if (id < 0) {
			Print.e(TAG,"id is empty");
		} else {
			try {
				final String[] whereValue = { Integer.toString(id)};
				num = mDb.delete(CALLLOG_TABLE, sql, whereValue);
			} catch (Exception e) {
				Print.e(TAG, "delete freeppcalllog error id =" + id);
			}
		}
		return num;
	}

	/**
	 * Deletes many rows by _ID. The ids are split into groups, and one IN statement runs per
	 * group, all inside one transaction. If any statement throws, none of the groups are
	 * committed. An empty array returns at once.
	 */
	public void delFreePPCalllog(int[] ids) {
		int len;
		if (ids.length < 1) {
			return;
		} else if (ids.length % CALLLOG_DELETE_STEP > 0) {
			len = ids.length / CALLLOG_DELETE_STEP + 1;
		} else {
			len = ids.length / CALLLOG_DELETE_STEP;
		}
		StringBuffer[] sb = new StringBuffer[len];
		for (int i = 0; i < len; i++) {
			sb[i] = new StringBuffer();
			for (int j = 0; j < CALLLOG_DELETE_STEP; j++) {
				sb[i].append(ids[CALLLOG_DELETE_STEP * i + j]).append(",");
				// Stops the last, partial group at the final index. For example, with 250 ids,
				// group i=2 stops at j=49, which is index 249.
				if (CALLLOG_DELETE_STEP * i + j == ids.length - 1) {
					break;
				}
			}
			Print.i(TAG, "i=" + i + ", sb=" + sb[i]);
		}
		try {
			mDb.beginTransaction();
			for (int i = 0; i < len; i++) {
				// Drops the trailing comma, so "4,7,9," becomes "4,7,9" before it goes into the IN
				// list.
				sb[i].deleteCharAt(sb[i].length() - 1);
				Print.e(TAG, sb[i].toString());
				// The values are ints, so the inlined list holds only digits, minus signs and
				// commas.
				mDb.execSQL(String.format(
						"delete from %s where %s in(%s);", CALLLOG_TABLE,
						_ID, sb[i].toString()));
			}
			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			Print.e(TAG, "delete freeppcalllog error ids.");
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached. Otherwise it
			// rolls back every group.
			mDb.endTransaction();
		}
	}

	/**
	 * Builds the insert values used by addCallLog. Every column, including CALL_ID and START_DATE,
	 * gets the entry's value, which may be null.
	 */
	private ContentValues setCallLogContentValues(Calllog callLog) {
		ContentValues cv = new ContentValues();
		cv.put(CALL_ID, callLog.callid);
		cv.put(DURATION, callLog.duration);
		cv.put(FREEPPID, callLog.freeppid);
		cv.put(FROM_TYPE, callLog.from);
		cv.put(NAME, callLog.displayName);
		cv.put(NUMBER, callLog.number);
		cv.put(START_DATE, callLog.startDate);
		cv.put(START, callLog.startTime);
		cv.put(RAW_ID, callLog.rawID);
		cv.put(TYPE, callLog.type);
		return cv;
	}

	/**
	 * Copies provider rows dated after loadStartTime into the table. It uses one precompiled
	 * insert inside a single transaction. An empty provider result returns before any transaction
	 * is opened.
	 */
	public void loadSysCalllog(long loadStartTime) {

		long begin = System.currentTimeMillis();
		List<Calllog> list = getSystemList(loadStartTime);

		if (list.size() == 0) {
			Print.w( TAG, "System calllog is empty.");
			return;
		}
		Print.d( TAG, "Querysystemcalllog time = "
				+ (System.currentTimeMillis() - begin) +", systemCalllogSize = "+list.size());

		// The column order here fixes the bind indices used below: 1 duration, 2 name, 3 number, 4
		// start, 5 raw id, 6 type, 7 from type.
		StringBuffer sqlBuffer = new StringBuffer();
		sqlBuffer.append("INSERT INTO ").append(CALLLOG_TABLE).append("(")
				.append(DURATION).append(",").append(NAME).append(",")
				.append(NUMBER).append(",").append(START).append(",")
				.append(RAW_ID).append(",").append(TYPE).append(",")
				.append(FROM_TYPE).append(")").append("values(?,?,?,?,?,?,?)");

		begin = System.currentTimeMillis();
		SQLiteStatement stat = null;
		mDb.beginTransaction();
		try {
			stat = mDb.compileStatement(sqlBuffer.toString());
			for (Calllog log : list) {
				// Duration is bound as text, while start and type are bound as longs.
				stat.bindString(1, String.valueOf(log.duration));
				// displayName is always null for provider rows, so bindNull is used here, because
				// bindString does not take null.
				if (log.displayName == null) stat.bindNull(2);
				else stat.bindString(2, log.displayName);
				stat.bindString(3, log.number);
				stat.bindLong(4, log.startTime);
				stat.bindString(5, log.rawID);
				stat.bindLong(6, log.type);
				stat.bindString(7, log.from);

				// A constraint failure on one row is logged and skipped, so the rest of the batch
				// still commits. Any other exception reaches the outer catch and rolls back the
				// whole batch.
				try {
					stat.executeInsert();
				} catch (SQLiteConstraintException e) {
					Print.w( TAG, "loadSysCalllog ignore db Exception.", e);
				}
			}

			mDb.setTransactionSuccessful();
		} catch (Exception e) {
			Print.w( TAG, "loadSysCalllog error.", e);
		} finally {
			if (stat != null)
				stat.close();
			// The statement is closed before the transaction ends, including after an error.
			mDb.endTransaction();
		}
		Print.d( TAG, "Loadsystemcalllog time = "
				+ (System.currentTimeMillis() - begin) + ", DataSize = "+list.size());
	}

	/**
	 * Writes the given text to sql.txt at the root of external storage, replacing any earlier
	 * contents, using the platform default charset.
	 */
	public void Write(String content) throws IOException {
		File sdCardDir = Environment.getExternalStorageDirectory();// 获取跟目录
		File saveFile = new File(sdCardDir, "sql.txt");
		FileOutputStream outStream = new FileOutputStream(saveFile);
		outStream.write(content.getBytes());
		outStream.close();
	}

	/**
	 * Reads provider rows dated after loadStartTime, newest first. Only missed, incoming and
	 * outgoing calls are kept, and other types are logged and skipped. A null cursor or no match
	 * yields an empty list.
	 */
	private List<Calllog> getSystemList(long loadStartTime){
		List<Calllog> list = new ArrayList<Calllog>();
		String rawID = null, displayName = null, freeppid = null;
		long startDate = 0;
		final String[] CallLogColumnsArg = { Calls.NUMBER,
				Calls.TYPE, Calls.DATE, Calls.DURATION, Calls._ID};
		// The timestamp is concatenated into the selection, so a long such as 1700 gives
		// "date>1700"-style text.
		String slecetType = WHERE_DATE+Long.toString(loadStartTime);
		String order = CallLog.Calls.DATE+" DESC";
		ContentResolver cr = Freepp.context.getContentResolver();
		Cursor cursor = cr.query(Calls.CONTENT_URI,
				CallLogColumnsArg, slecetType, null, order);
		if (cursor != null) {
			if (cursor.moveToFirst()) {

				int numberColumn = cursor.getColumnIndex(Calls.NUMBER);
				int typeColumn = cursor
						.getColumnIndex(Calls.TYPE);
				int callDateTimeColumn = cursor
						.getColumnIndex(Calls.DATE);
				int duringColumn = cursor
						.getColumnIndex(Calls.DURATION);
				int idColumn = cursor
						.getColumnIndex(Calls._ID);
				do {
					int type = cursor.getInt(typeColumn);
					if (type == Calls.MISSED_TYPE || type == Calls.INCOMING_TYPE
							|| type == Calls.OUTGOING_TYPE) {
						String number = cursor.getString(numberColumn);
						long startTime = cursor
								.getLong(callDateTimeColumn);
						long duration = cursor.getLong(duringColumn);
						rawID = cursor.getString(idColumn);
						String from = "system";
						// Uses the constructor without a local id. displayName and freeppid stay
						// null and startDate stays 0 for every provider row.
						Calllog freeppCallLog = new Calllog(number,
								displayName, type, from, freeppid, rawID,
								startDate, startTime, duration, null);

						list.add(freeppCallLog);
					} else {
						Print.w(TAG, "Calllog type unknow, maybe is xiaomi. type = "+type);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Reconciles stored "system" rows with the device call log. The action depends only on the
	 * sizes of the two id sets, and sets of equal size lead to no change. When no system rows are
	 * stored at all, it loads from loadStartTime.
	 */
	public void compareCalllogID(long loadStartTime) {
		
		Set<Integer> systemCallllogID = new HashSet<Integer>();
		Set<Integer> freePPCalllogID = new HashSet<Integer>();
		String order = CallLog.Calls.DATE+" DESC";
		ContentResolver cr = Freepp.context.getContentResolver();
		// Unlike getSystemList, this reads every provider _ID with no date filter and no type
		// filter.
		Cursor cursor = cr.query(Calls.CONTENT_URI,
				new String[] { Calls._ID }, null, null, order);
		
		if ((cursor != null)&&(cursor.moveToFirst())) {
			int idColumn = cursor.getColumnIndex(Calls._ID);
			do {
				int systemId = cursor.getInt(idColumn);
				systemCallllogID.add(systemId);
			} while (cursor.moveToNext());
		}
		
		Cursor cursorFreePP = selectSysAllID();
		if ((cursorFreePP != null)&&(cursorFreePP.moveToFirst())) {
			int idColumn = cursorFreePP.getColumnIndex(RAW_ID);
			do {
				int freePPId = cursorFreePP.getInt(idColumn);
				freePPCalllogID.add(freePPId);
			} while (cursorFreePP.moveToNext());
		}
		
		// Both cursors are closed before any delete or load below opens new ones.
		if (cursor != null) cursor.close();
		if (cursorFreePP != null) cursorFreePP.close();
		
		//Judge need to delete the database of FreePP's Calllog which is not system's Calllog;
		if(freePPCalllogID.size()>0){
			//indicates missing Callog record
			if (systemCallllogID.size()< freePPCalllogID.size()) {
				
				// More stored ids than provider ids: the ids left after removing the provider set
				// are stale. For example, stored {1,2,3} and provider {2,3} leave {1}, which is
				// then deleted by RAW_ID.
				freePPCalllogID.removeAll(systemCallllogID);
				Iterator<Integer> it = freePPCalllogID.iterator();
				while (it.hasNext()){
					delSysCalllog(it.next());
				}
				
			} else if (systemCallllogID.size()> freePPCalllogID.size()) {
				// More provider ids than stored ids: new rows are loaded from the time saved under
				// "key.call.log.sync.time". The default is 0, which selects every provider row
				// dated after 0.
				long time = Freepp.getConfig().getLong(
						"key.call.log.sync.time", 0);
				loadSysCalllog(time);
			}
		}else{
			// No stored system rows, so the caller's start time decides how much history is
			// copied.
			loadSysCalllog(loadStartTime);
		}
	}
	
	/**
	 * The type argument picks the filter. With 0 and outbound disabled it is TYPE<4. A positive
	 * type gives TYPE equal to that value. 0 with outbound enabled, or a negative value, gives no
	 * filter. Rows come back newest start first.
	 */
	public List<Calllog> queryFreePPCallLog(int type) {

		String slecetType = null;
		if (type == 0 && !OutboundManager.getInstance().isOuboundEnabled()) {
			slecetType = TYPE+"<4";
		} else if (type > 0) {
			slecetType = WHERE_TYPE+type;
		}

		String rawID = null, displayName = null;
		long startDate = 0;
		String order = START+" DESC";
		List<Calllog> callLoglist = new ArrayList<Calllog>();
		final String[] CallLogColumnsArg = { _ID, CALL_ID, DURATION, FREEPPID,
				FROM_TYPE, NUMBER, START_DATE, START, TYPE };
		Cursor cursor = mDb.query(CALLLOG_TABLE,
				CallLogColumnsArg, slecetType, null, null, null, order);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int idColumn = cursor.getColumnIndex(_ID);
				int freePPidColumn = cursor.getColumnIndex(FREEPPID);
				int numberColumn = cursor.getColumnIndex(NUMBER);
				int typeColumn = cursor.getColumnIndex(TYPE);
				int callDateTimeColumn = cursor.getColumnIndex(START);
				int duringColumn = cursor.getColumnIndex(DURATION);
				int fromColumn = cursor.getColumnIndex(FROM_TYPE);
				do {
					int id = cursor.getInt(idColumn);
					String freeppid = cursor.getString(freePPidColumn);
					String number = cursor.getString(numberColumn);
					long startTime = cursor.getLong(callDateTimeColumn);
					// Reassigning the parameter has no effect on the query, because the selection
					// was built before the loop.
					type = cursor.getInt(typeColumn);
					long duration = cursor.getLong(duringColumn);
					String from = cursor.getString(fromColumn);
					Calllog freeppCallLog = new Calllog(id, number, displayName,
							type, from, freeppid, rawID,
							startDate, startTime, duration, null);
					callLoglist.add(freeppCallLog);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return callLoglist;
	}

	/**
	 * Applies the same outbound-based filter as the queries, so the result can be true while rows
	 * with TYPE of 4 or more are stored.
	 */
	public boolean isCallLogEmpty() {
		String slecetType = null;
		if (!OutboundManager.getInstance().isOuboundEnabled()){
			slecetType = TYPE+"<4";
		} else {
			slecetType = null;
		}

		final String[] CallLogColumnsArg = { _ID, CALL_ID, DURATION, FREEPPID,
				FROM_TYPE, NUMBER, START_DATE, START, TYPE };
		Cursor cursor = mDb.query(CALLLOG_TABLE,
				CallLogColumnsArg, slecetType, null, null, null, null);
		
		// Only the row count is used. The selected columns are not read.
		if (cursor.getCount() == 0) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	
	/**
	 * @return Freepp call log.
	 */
	public List<Calllog> queryAllFreePPCallLog() {

		// Restricts the result to rows added by the app (from type 'freepp'). The TYPE<4 condition
		// is added only while outbound is disabled.
		String slecetType = null;
		if (!OutboundManager.getInstance().isOuboundEnabled()){
			slecetType = TYPE+"<4" + " and "+FROM_TYPE+"='freepp'";
		} else {
			slecetType = FROM_TYPE+"='freepp'";
		}

		String rawID = null, displayName = null;
		long startDate = 0;
		String order = START+" DESC";
		List<Calllog> callLoglist = new ArrayList<Calllog>();
		final String[] CallLogColumnsArg = { _ID, CALL_ID, DURATION, FREEPPID,
				FROM_TYPE, NUMBER, START_DATE, START, TYPE };
		Cursor cursor = mDb.query(CALLLOG_TABLE,
				CallLogColumnsArg, slecetType, null, null, null, order);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int idColumn = cursor.getColumnIndex(_ID);
				int freePPidColumn = cursor.getColumnIndex(FREEPPID);
				int numberColumn = cursor.getColumnIndex(NUMBER);
				int typeColumn = cursor.getColumnIndex(TYPE);
				int callDateTimeColumn = cursor.getColumnIndex(START);
				int duringColumn = cursor.getColumnIndex(DURATION);
				int fromColumn = cursor.getColumnIndex(FROM_TYPE);
				do {
					int id = cursor.getInt(idColumn);
					String freeppid = cursor.getString(freePPidColumn);
					String number = cursor.getString(numberColumn);
					long startTime = cursor.getLong(callDateTimeColumn);
					int type = cursor.getInt(typeColumn);
					long duration = cursor.getLong(duringColumn);
					String from = cursor.getString(fromColumn);
					Calllog freeppCallLog = new Calllog(id, number, displayName,
							type, from, freeppid, rawID, startDate,
							startTime, duration, null);
					callLoglist.add(freeppCallLog);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return callLoglist;
	}
	
     
	/**
	 * @return callLoglist
	 */
	public List<Calllog> queryFreePPCallLog() {

		// Same result as queryFreePPCallLog(0). It returns rows from both sources, filtered only
		// by the outbound setting.
		String slecetType = null;
		if (!OutboundManager.getInstance().isOuboundEnabled()){
			slecetType = TYPE+"<4";
		} else {
			slecetType = null;
		}

		String rawID = null, displayName = null;
		long startDate = 0;
		String order = START+" DESC";
		List<Calllog> callLoglist = new ArrayList<Calllog>();
		final String[] CallLogColumnsArg = { _ID, CALL_ID, DURATION, FREEPPID,
				FROM_TYPE, NUMBER, START_DATE, START, TYPE };
		Cursor cursor = mDb.query(CALLLOG_TABLE,
				CallLogColumnsArg, slecetType, null, null, null, order);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int idColumn = cursor.getColumnIndex(_ID);
				int freePPidColumn = cursor.getColumnIndex(FREEPPID);
				int numberColumn = cursor.getColumnIndex(NUMBER);
				int typeColumn = cursor.getColumnIndex(TYPE);
				int callDateTimeColumn = cursor.getColumnIndex(START);
				int duringColumn = cursor.getColumnIndex(DURATION);
				int fromColumn = cursor.getColumnIndex(FROM_TYPE);
				do {
					int id = cursor.getInt(idColumn);
					String freeppid = cursor.getString(freePPidColumn);
					String number = cursor.getString(numberColumn);
					long startTime = cursor.getLong(callDateTimeColumn);
					int type = cursor.getInt(typeColumn);
					long duration = cursor.getLong(duringColumn);
					String from = cursor.getString(fromColumn);
					Calllog freeppCallLog = new Calllog(id, number, displayName,
							type, from, freeppid, rawID, startDate,
							startTime, duration, null);
					callLoglist.add(freeppCallLog);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return callLoglist;
	}
	
	//get a single calllog record by its id
	public Calllog getSingleCallLog(long id){
		Calllog callLog = null;
		Cursor cursor = null;
		try {
			final String[] CallLogColumnsArg = { _ID, CALL_ID, DURATION, FREEPPID, FROM_TYPE, NUMBER,
					START_DATE, START, TYPE };
			// Matches the table's _ID. Returns null when no row matches or the query throws.
			// callid, displayName and startDate are not copied into the result.
			cursor = mDb.query(CALLLOG_TABLE,CallLogColumnsArg, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				callLog = new Calllog();
				callLog.id = cursor.getInt(cursor.getColumnIndex(_ID));
				callLog.number = cursor.getString(cursor.getColumnIndex(NUMBER));
				callLog.type = cursor.getInt(cursor.getColumnIndex(TYPE));
				callLog.from = cursor.getString(cursor.getColumnIndex(FROM_TYPE));
				callLog.freeppid = cursor.getString(cursor.getColumnIndex(FREEPPID));
				callLog.startTime = cursor.getLong(cursor.getColumnIndex(START));
				callLog.duration = cursor.getLong(cursor.getColumnIndex(DURATION));
			}
		} catch (Exception e) {
			Print.e(TAG, "getSingleCallLog -- execute sql error, info="+e.getMessage());
		}finally{
			if(cursor != null)cursor.close();
		}
		return callLog;
	}
	
	/**
	 * Returns rows whose number is in the given list, with the same outbound-based type filter.
	 * Any exception is logged and gives an empty list.
	 */
	public ArrayList<Calllog> queryCallLogByNumber(List<String> list){
		Cursor cursor = null;
		String slecetType = null;
		if (!OutboundManager.getInstance().isOuboundEnabled()){
			slecetType = TYPE+"<4";
		} else {
			slecetType = null;
		}
		ArrayList<Calllog> reList = new ArrayList<Calllog>();
		
		try {
			final String[] CallLogColumnsArg = { _ID, CALL_ID, DURATION, NAME, FREEPPID, FROM_TYPE,
					NUMBER, START_DATE, START, TYPE };
			StringBuilder sqlbur = new StringBuilder();
			sqlbur.append(NUMBER).append(" in (");
			// One placeholder is emitted per number. For example, three numbers give "in (?, ?,
			// ?)". With an empty list the clause is never closed, the query throws, and the catch
			// returns an empty list.
			for(int i=0;i<list.size();i++){
				if(i != list.size()-1){
					sqlbur.append("?").append(", ");
				}else{
					sqlbur.append("?").append(")");
				}
			}
			
			String where;
        	if(slecetType != null){
        		where = sqlbur.toString()+" and "+slecetType; 
        	}else{
        		where = sqlbur.toString();
        	}
			Log.i(TAG, where);
			// The numbers are passed as selection arguments matching the placeholders, and rows
			// are ordered by start, newest first.
			cursor = mDb.query(CALLLOG_TABLE,CallLogColumnsArg, where, list.toArray(new String[list.size()]), null, null, START+" DESC");
			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				// Unlike getSingleCallLog, this fills callid, displayName and startDate as well,
				// because NAME is in this projection.
				while(!cursor.isAfterLast()){
					Calllog callog = new Calllog();
					callog.id = cursor.getInt(cursor.getColumnIndex(_ID));
					callog.callid = cursor.getString(cursor.getColumnIndex(CALL_ID));
					callog.number = cursor.getString(cursor.getColumnIndex(NUMBER));
					callog.displayName = cursor.getString(cursor.getColumnIndex(NAME));
					callog.startDate = cursor.getLong(cursor.getColumnIndex(START_DATE));
					callog.type = cursor.getInt(cursor.getColumnIndex(TYPE));
					callog.from = cursor.getString(cursor.getColumnIndex(FROM_TYPE));
					callog.freeppid = cursor.getString(cursor.getColumnIndex(FREEPPID));
					callog.startTime = cursor.getLong(cursor.getColumnIndex(START));
					callog.duration = cursor.getLong(cursor.getColumnIndex(DURATION));
	                
					reList.add(callog);
					
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Print.e(TAG, "queryCallLogByNumber -- execute sql error, info="+e.getMessage());
		}finally{
			if(cursor != null)cursor.close();
		}
		return reList;
	}
	
}
