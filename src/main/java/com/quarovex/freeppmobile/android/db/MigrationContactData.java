/*
 * Upgrades the contact tables. The 9-to-10 step splits each old `freeppids` row into a
 * `freepp_number` row and possibly a `freepp_contact` row. It uses two batched `INSERT ... SELECT`
 * statements, then drops the old table, and rethrows any failure. The 10-to-11 step replaces
 * `freepp_contact` with the local contact, local data and card tables. It then patches
 * `freepp_number` in place with any missing columns, or creates it when it is absent.
 */
package com.quarovex.freeppmobile.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quarovex.freeppmobile.android.db.table.FreeppCardColumns;
import com.quarovex.freeppmobile.android.db.table.FreeppContactColumns;
import com.quarovex.freeppmobile.android.db.table.FreeppNumberColumns;
import com.quarovex.freeppmobile.android.db.table.LocalContactsColumns;
import com.quarovex.freeppmobile.android.db.table.LocalDataColumns;
import com.quarovex.freeppmobile.android.utility.Print;

public class MigrationContactData extends Migration {
	
	private static final String TAG = MigrationContactData.class.getSimpleName();
	
	@Override
	public void migrationV10ToV11(SQLiteDatabase db) {
		// Contact ids copied into `freepp_contact` at 9 to 10 are discarded here along with the
		// table.
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", "freepp_contact")); //delete freepp_contact table
		db.execSQL(LocalContactsColumns.SQL_TABLE_CREATE);
		db.execSQL(LocalDataColumns.SQL_TABLE_CREATE);
		db.execSQL(FreeppCardColumns.SQL_TABLE_CREATE);
		
		// Existing number rows are kept, and only missing columns are added to them.
		boolean isFreeppNumExist = validateTable(db, "freepp_number");
		if(isFreeppNumExist){
			alterFreeppNumberTable(db);
		}else{
		    db.execSQL(FreeppNumberColumns.SQL_TABLE_CREATE);
		}
	}
	
	@Override
	public void migrationV9ToV10(SQLiteDatabase db) {
		// Both target tables are created before the old table is read, so the batched inserts have
		// a destination.
		db.execSQL(FreeppContactColumns.SQL_TABLE_CREATE);
		db.execSQL(FreeppNumberColumns.SQL_TABLE_CREATE);
		
		// When there is no `freeppids` table, nothing is copied and only the two empty tables
		// remain.
		String oldFreeppidsTableName = "freeppids";
		boolean isExist = validateTable(db, oldFreeppidsTableName);
		if(isExist){
			final String columnFreeppid = "freeppid";
			final String columnNumber = "number";
			final String columnContactId = "contact_id";
			
			Cursor contactCursor = null;
			StringBuffer sqlBufContact = new StringBuffer();
			StringBuffer sqlBufNumber = new StringBuffer();
			
			sqlBufContact.append("INSERT INTO ").append("freepp_contact").append("(").append("contact_id").append(") ");
			sqlBufNumber.append("INSERT INTO ").append("freepp_number").append("(").append("number").append(",").append("freeppid").append(") ");
			
			String freeppid;
			String number;
			String contactid;
			
			try {
				contactCursor = db.query(oldFreeppidsTableName, null, null, null, null, null, null);
				if(contactCursor != null && contactCursor.getCount() > 0){
					for (contactCursor.moveToFirst(); !contactCursor.isAfterLast(); contactCursor.moveToNext()) {
						freeppid = contactCursor.getString(contactCursor.getColumnIndex(columnFreeppid));
						number = contactCursor.getString(contactCursor.getColumnIndex(columnNumber));
						contactid = contactCursor.getString(contactCursor.getColumnIndex(columnContactId));
						
						// A row with an empty number is skipped entirely, even if it has a contact
						// id. For example, freeppid "f1", number "555", contact_id "7" adds SELECT
						// '555','f1' UNION ALL to the number insert and SELECT '7' UNION ALL to
						// the contact insert.
						if (!TextUtils.isEmpty(number)) {
							sqlBufNumber.append("SELECT ").append("'").append(escapeSql(number)).append("','").append(escapeSql(freeppid)).append("'").append(" UNION ALL ");
							if(!TextUtils.isEmpty(contactid)){
								sqlBufContact.append("SELECT ").append("'").append(escapeSql(contactid)).append("'").append(" UNION ALL ");
							}
						}
					}//end loop
				}
				
				if(contactCursor != null && contactCursor.getCount() > 0){
					// Cutting 10 characters removes "UNION ALL " from the trailing " UNION ALL ".
					// When a buffer holds no rows, the cut yields a broken string, but the
					// `endsWith` checks below keep it from being run.
					String sqlContact = sqlBufContact.substring(0, sqlBufContact.length() - 10);
					String sqlNumber = sqlBufNumber.substring(0, sqlBufNumber.length() - 10);
					// Only run an insert when at least one row was added to it
					if (sqlBufContact.toString().endsWith(" UNION ALL ")) {
						db.execSQL(sqlContact);
					}
					if (sqlBufNumber.toString().endsWith(" UNION ALL ")) {
						db.execSQL(sqlNumber);
					}
				}
				
				// The old table is dropped only after both inserts succeed, and also when it had
				// no rows at all.
				String delOldTableSql = String.format("DROP TABLE IF EXISTS %s", oldFreeppidsTableName);
				db.execSQL(delOldTableSql);
			} catch (Exception e) {
				Print.e(TAG, e);
				// The error is rethrown, so a failed copy fails the whole upgrade instead of
				// leaving half-copied data.
				throw new RuntimeException(e);
			} finally{
				if(contactCursor != null){
					try {
						contactCursor.close();
					} catch (Exception e) {
						Print.w(TAG, e);
					}
				}
			}
		}
	}
	
	/**
	 * Like `alterAccountTable`, each column is added only when the substring check does not find
	 * it. `profile_version` defaults to 0, `devices_type` and `capability` default to -1, and
	 * `nickname` and the `excol` columns are TEXT with no default.
	 */
	private static void alterFreeppNumberTable(SQLiteDatabase db) {
		String tableString = String.format("ALTER TABLE %s",
				"freepp_number");
		if (!checkColumnExists(db, "freepp_number",
				"nickname")) {
			String alterSql1 = String.format("%s ADD %s TEXT",
					tableString, "nickname");
			db.execSQL(alterSql1);
		}
		if (!checkColumnExists(db, "freepp_number",
				"profile_version")) {
			String alterSql2 = String.format("%s ADD %s INTEGER DEFAULT 0",
					tableString, "profile_version");
			db.execSQL(alterSql2);
		}
		if (!checkColumnExists(db, "freepp_number",
				"devices_type")) {
			String alterSql3 = String.format("%s ADD %s INTEGER DEFAULT -1",
					tableString, "devices_type");
			db.execSQL(alterSql3);
		}
		if (!checkColumnExists(db, "freepp_number",
				"capability")) {
			String alterSql4 = String.format("%s ADD %s INTEGER DEFAULT -1",
					tableString, "capability");
			db.execSQL(alterSql4);
		}
		if (!checkColumnExists(db, "freepp_number",
				"excol_1")) {
			String alterSql5 = String.format("%s ADD %s TEXT",
					tableString, "excol_1");
			db.execSQL(alterSql5);
		}
		if (!checkColumnExists(db, "freepp_number",
				"excol_2")) {
			String alterSql6 = String.format("%s ADD %s TEXT",
					tableString, "excol_2");
			db.execSQL(alterSql6);
		}
		if (!checkColumnExists(db, "freepp_number",
				"excol_3")) {
			String alterSql7 = String.format("%s ADD %s TEXT",
					tableString, "excol_3");
			db.execSQL(alterSql7);
		}
	}

	@Override
	public void migrationV11ToV12(SQLiteDatabase db) {
		
	}

    @Override
    public void migrationV12ToV13(SQLiteDatabase db) {

    }
}
