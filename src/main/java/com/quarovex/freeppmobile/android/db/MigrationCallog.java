/*
 * Upgrades the call log table. The 9-to-10 step moves the old rows into a freshly created
 * `calllog`: it renames the old table, reads it, creates the new table, and inserts all rows with
 * one `INSERT ... SELECT` statement. Columns the old table lacks are filled with fixed values. Any
 * failure is rethrown so the whole upgrade fails. The 10-to-11 step only ensures the table exists,
 * and the later steps do nothing here.
 */
package com.quarovex.freeppmobile.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quarovex.freeppmobile.android.db.table.CallLogColumns;
import com.quarovex.freeppmobile.android.utility.Print;

public class MigrationCallog extends Migration {
	private static final String TAG = MigrationCallog.class.getSimpleName();
	
	@Override
	public void migrationV10ToV11(SQLiteDatabase db) {
		// An existing table is left as it is, so its columns and rows carry over unchanged.
		boolean isExist = validateTable(db, "calllog");
		if(!isExist){
			db.execSQL(CallLogColumns.SQL_TABLE_CREATE);
		}
	}
	
	@Override
	public void migrationV9ToV10(SQLiteDatabase db) {
		migrationCalllogData(db);
	}
	
	private void migrationCalllogData(SQLiteDatabase db){
		boolean isExist = validateTable(db, "calllog");
		if (!isExist) {
			db.execSQL(CallLogColumns.SQL_TABLE_CREATE);
		} else{
			// These fixed values fill the new-only columns for every copied row: `freeppid` is an
			// empty string, `start_date` is 0, `call_id` is the text '0' and `raw_id` is an empty
			// string.
			String calllogCall_id = "0";
			String calllogFreeppid = "";
			int callllogStartDate = 0;
			String callllogRawId = "";
			Cursor calllogCursor = null;
			String tempCalllog = "temp_calllog";
			// The old table's column is read under the name `form` and written to the new
			// `from_type` column.
			String callogFromFiled = "form";
			
			try {
				// Renaming first frees the name `calllog`, so the new table can be created under
				// it while the old rows stay readable.
				String calllogSql = String.format("ALTER TABLE %s RENAME TO %s", "calllog", tempCalllog);
				db.execSQL(calllogSql);
				
				String orderBy = String.format("%s %s", "_id", "ASC");
				// Old rows are read in ascending `_id` order, and their `_id` values are not
				// copied into the new table.
				calllogCursor = db.query(tempCalllog, null, null, null, null, null, orderBy);
				
				db.execSQL(CallLogColumns.SQL_TABLE_CREATE);
				
				StringBuffer sqlBufCalllog = new StringBuffer();
				sqlBufCalllog.append("INSERT INTO ").append("calllog").append("(")
					.append("number").append(",").append("freeppid").append(",")
					.append("name").append(",").append("type").append(",")
					.append("start").append(",").append("start_date").append(",")
					.append("duration").append(",").append("from_type").append(",").append("call_id").append(",")
					.append("raw_id").append(") ");
				
				String calllogNumber;
				String calllogName;
				int calllogType;
				long calllogStartTime;
				String calllogDuration;
				String calllogFrom;
				
				if(calllogCursor != null && calllogCursor.getCount() > 0){
					for (calllogCursor.moveToFirst(); !calllogCursor.isAfterLast(); calllogCursor.moveToNext()) {
						calllogNumber = calllogCursor.getString(calllogCursor.getColumnIndex("number"));
						calllogName = calllogCursor.getString(calllogCursor.getColumnIndex("name"));
						calllogType = calllogCursor.getInt(calllogCursor.getColumnIndex("type"));
						// start is parsed as text. A null or non-numeric value throws, and the
						// catch then fails the whole upgrade.
						calllogStartTime = Long.parseLong(calllogCursor.getString(calllogCursor.getColumnIndex("start")));
						calllogDuration = calllogCursor.getString(calllogCursor.getColumnIndex("duration"));
						calllogFrom = calllogCursor.getString(calllogCursor.getColumnIndex(callogFromFiled));
						
						// All rows go into one INSERT ... SELECT ... UNION ALL statement, so one
						// row's error fails the whole statement. Nulls are written as NULL.
						sqlBufCalllog.append("SELECT ").append(sqlText(calllogNumber)).append(",'").append(calllogFreeppid).append("',");
						// For example, number "123", name null, type 1, start "1000", duration
						// "30", form "x" append: SELECT '123','',NULL,1,1000,0,'30','x','0',''
						// UNION ALL.
						sqlBufCalllog.append(sqlText(calllogName)).append(",").append(calllogType).append(",").append(calllogStartTime);
						sqlBufCalllog.append(",").append(callllogStartDate).append(",").append(sqlText(calllogDuration)).append(",").append(sqlText(calllogFrom));
						sqlBufCalllog.append(",'").append(calllogCall_id).append("','").append(callllogRawId).append("'")
							.append(" UNION ALL ");
					}//end loop
				}
				
				if(calllogCursor != null && calllogCursor.getCount() > 0){
					// Dropping the last 10 characters removes "UNION ALL " from the final " UNION
					// ALL ", leaving a valid statement with a trailing space. The insert runs only
					// when the old table had rows.
					db.execSQL(sqlBufCalllog.substring(0, sqlBufCalllog.length() - 10));
				}
			} catch (Exception e) {
				Print.e(TAG, e);
				// Wrapping the error in an unchecked exception lets it escape the `void` hooks and
				// `createProvider` unchanged.
				throw new RuntimeException(e);
			} finally {
				try {
					// The temp table is dropped even if the copy failed; the error rethrown above
					// then rolls back the upgrade's transaction, drop included, so the old rows stay.
					String delTempTableSql = String.format("DROP TABLE IF EXISTS %s", tempCalllog);
					db.execSQL(delTempTableSql);
					if(calllogCursor != null){
						calllogCursor.close();
					}
				} catch (Exception e) {
					Print.w(TAG, e);
				}
			}
		}
	}
	
	/**
	 * Turns a value into an SQL literal. Null becomes the keyword NULL, and O'Neil becomes
	 * 'O''Neil'.
	 */
	private String sqlText(String value){
		return value == null ? "NULL" : "'" + escapeSql(value) + "'";
	}
	
	@Override
	public void migrationV11ToV12(SQLiteDatabase db) {
		
	}

    @Override
    public void migrationV12ToV13(SQLiteDatabase db) {

    }
}
