/*
 * Creates, clears or upgrades the app's SQLite schema, choosing one step from an integer code.
 * `createProvider` builds three `Migration` subclasses and sends each code to its own case. Each
 * case runs a fixed sequence of table creates, drops, column additions and per-table data copies.
 * The private helpers hold the shared pieces: the full table set, the account column set and the
 * trigger and cache-table cleanup. The cases do not fall through, so one call applies exactly one
 * step.
 */
package com.quarovex.freeppmobile.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quarovex.freeppmobile.android.db.table.AccountColumns;
import com.quarovex.freeppmobile.android.db.table.CallLogColumns;
import com.quarovex.freeppmobile.android.db.table.ConvDraftMessagesColumns;
import com.quarovex.freeppmobile.android.db.table.ConvUsersColumns;
import com.quarovex.freeppmobile.android.db.table.ConvsColumns;
import com.quarovex.freeppmobile.android.db.table.FreeppCardColumns;
import com.quarovex.freeppmobile.android.db.table.FreeppNumberColumns;
import com.quarovex.freeppmobile.android.db.table.LocalContactsColumns;
import com.quarovex.freeppmobile.android.db.table.LocalDataColumns;
import com.quarovex.freeppmobile.android.db.table.MsgsColumns;
import com.quarovex.freeppmobile.android.db.table.ServiceColumns;
import com.quarovex.freeppmobile.android.db.table.StatResourceColumns;
import com.quarovex.freeppmobile.android.db.table.StickerColumns;
import com.quarovex.freeppmobile.android.db.table.StickerPkgColumns;
import com.quarovex.freeppmobile.android.db.table.StickerPkgDownloadColumns;
import com.quarovex.freeppmobile.android.utility.Print;

public class FreeppDbProvider {
	private static final String TAG = FreeppDbProvider.class.getSimpleName();
	
	/**
	 * Each case ends in `break`, so reaching a later schema from an earlier one takes one call per
	 * code. Codes outside -1..5 reach `default` and change nothing.
	 */
	public static void createProvider(SQLiteDatabase db, int ugprade, Context context) {
		Migration mMigrationCalllog = new MigrationCallog();
		Migration mMigrationContact = new MigrationContactData();
		Migration mMigrationMms = new MigrationMMSData();
		
		// Only the MMS migration gets the context, but `setContext` writes the static
		// `Migration.mContext`, so all three instances see it.
		mMigrationMms.setContext(context);
		
		switch (ugprade) {
		// Code -1 empties rows with `DELETE` and keeps every table. The account table is not in
		// the list, so its rows survive.
		case -1:
			db.delete("calllog", null, null);
			db.delete("mms_conv_draft_messages", null, null);
			db.delete("mms_conv_messages", null, null);
			db.delete("mms_conv_number", null, null);
			db.delete("mms_conv", null, null);
			db.delete("mms_res_stat", null, null);
			db.delete("freepp_number", null, null);
			db.delete("local_contacts", null, null);
			db.delete("local_data", null, null);
			db.delete("freepp_card", null, null);
			db.delete("mms_sticker", null, null);
			db.delete("sticker_pkg", null, null);
			db.delete("sticker_pkg_download", null, null);
			
			break;
		case 0:
			// Code 0 builds the whole schema, the account table included, and finishes with the
			// indexes.
			createTable(db, true);
			
			break;
		case 1:
			//Create the account table if it does not exist.
			boolean isAccountExist = Migration.validateTable(db, "account");
		    if(!isAccountExist){
		    	db.execSQL(AccountColumns.SQL_TABLE_CREATE);
		    }
			// The account table is made first, then the call log, contact and MMS steps run for 10
			// to 11.
			mMigrationCalllog.migrationV10ToV11(db);
			mMigrationContact.migrationV10ToV11(db);
			mMigrationMms.migrationV10ToV11(db);
			
			break;
		case 2:
			// Code 2 makes sure the account table exists with its extra columns, copies data
			// through the three 9-to-10 steps, then drops `request_cache` and the six old
			// triggers.
			changeAccountTable(db);
			mMigrationCalllog.migrationV9ToV10(db);
			mMigrationContact.migrationV9ToV10(db);
			mMigrationMms.migrationV9ToV10(db);
			deleteV9TableOrTrigger(db);
			break;
		case 3: {
			// Code 3 discards the listed message, call log and sticker tables and their data, then
			// recreates the full set without touching account.
			dropTable("request_cache", db);
			dropTable("calllog", db);
			dropTable("freeppids", db);
			dropTable("conversation", db);
			dropTable("conversation_detail", db);
			dropTable("mms_conv", db);
			dropTable("mms_conv_draft_messages", db);
			dropTable("mms_conv_messages", db);
			dropTable("mms_conv_users", db);
			
			dropTable("mms_sticker", db);
			dropTable("mms_sticker_pkg", db);

			deleteV9TableOrTrigger(db);
			// Passing false keeps the existing account table and its rows, which the following
			// block then patches.
			createTable(db,false);
			// If the `ALTER` throws, for example because `auth` already exists, the error is only
			// logged. `alterAccountTable` is then skipped and the upgrade still goes on.
			try {
				boolean isExist = Migration.validateTable(db, "account");
				if (isExist) {
					String alterSql = String.format("ALTER TABLE %s ADD %s INTEGER DEFAULT 1",
							"account", "auth");
					db.execSQL(alterSql);
					alterAccountTable(db);
				} else {
					db.execSQL(AccountColumns.SQL_TABLE_CREATE);
				}
			} catch (Exception e) {
				Print.d(TAG, e);
			}
		}
			break;
        case 4: {
            // At steps 11 to 12 and 12 to 13, only the MMS migration is called here.
            mMigrationMms.migrationV11ToV12(db);
        }
            break;
        case 5: {
            mMigrationMms.migrationV12ToV13(db);
        }
            break;
		default:
			break;
		}

	}

	/**
	 * Each of the four columns is added only when `checkColumnExists` reports it absent, so
	 * running this twice adds nothing the second time. `avatar` is a BLOB and the three `excol`
	 * columns are TEXT, all with no default.
	 */
	private static void alterAccountTable(SQLiteDatabase db) {
		String tableString = String.format("ALTER TABLE %s", "account");
		if (!Migration.checkColumnExists(db, "account", "avatar")) {
			String alterSql1 = String.format("%s ADD %s BLOB",
					tableString, "avatar");
			db.execSQL(alterSql1);
		}
		if (!Migration.checkColumnExists(db, "account", "excol_1")) {
			String alterSql2 = String.format("%s ADD %s TEXT",
					tableString, "excol_1");
			db.execSQL(alterSql2);
		}
		if (!Migration.checkColumnExists(db, "account", "excol_2")) {
			String alterSql3 = String.format("%s ADD %s TEXT",
					tableString, "excol_2");
			db.execSQL(alterSql3);
		}
		if (!Migration.checkColumnExists(db, "account", "excol_3")) {
			String alterSql4 = String.format("%s ADD %s TEXT",
					tableString, "excol_3");
			db.execSQL(alterSql4);
		}
	}
	
	/**
	 * `IF EXISTS` lets this run on databases where the table was never created, without raising an
	 * error.
	 */
	private static void dropTable(String table, SQLiteDatabase db) {
		String upateTableSql = String
				.format("DROP TABLE IF EXISTS %s", table);
		db.execSQL(upateTableSql);
	}
	
	/**
	 * The indexes are created last because they refer to `mms_conv` and `mms_conv_messages`, which
	 * must already exist.
	 */
	private static void createTable(SQLiteDatabase db, boolean isAcount){
		if (isAcount) {
			db.execSQL(AccountColumns.SQL_TABLE_CREATE);
		}
		db.execSQL(CallLogColumns.SQL_TABLE_CREATE);
		
		db.execSQL(FreeppCardColumns.SQL_TABLE_CREATE);
		db.execSQL(LocalDataColumns.SQL_TABLE_CREATE);
		db.execSQL(LocalContactsColumns.SQL_TABLE_CREATE);
		db.execSQL(FreeppNumberColumns.SQL_TABLE_CREATE);
		
		db.execSQL(ConvDraftMessagesColumns.SQL_TABLE_CREATE);
		
		db.execSQL(ConvsColumns.SQL_TABLE_CREATE);
		db.execSQL(MsgsColumns.SQL_TABLE_CREATE);
		
		db.execSQL(ConvUsersColumns.SQL_TABLE_CREATE);
		db.execSQL(StatResourceColumns.SQL_TABLE_CREATE);
		
		db.execSQL(ServiceColumns.SQL_TABLE_CREATE);
		db.execSQL(StickerColumns.SQL_TABLE_CREATE);
		db.execSQL(StickerPkgColumns.SQL_TABLE_CREATE);
		db.execSQL(StickerPkgDownloadColumns.SQL_TABLE_CREATE);
		Migration.createIndex(db);
	}
	
	private static void deleteV9TableOrTrigger(SQLiteDatabase db){
		String delTableSql1 = "DROP TABLE IF EXISTS request_cache";
		db.execSQL(delTableSql1);
		
		deleteTrigger(db);
	}
	
	/**
	 * Each drop uses `IF EXISTS`, so a database that lacks some of these triggers is still handled
	 * without error.
	 */
	private static void deleteTrigger(SQLiteDatabase db){
		String triggerString = "DROP TRIGGER IF EXISTS ";
        db.execSQL(String.format("%s%s", triggerString, "trigger_sticker_pkg_del_fk"));
        db.execSQL(String.format("%s%s", triggerString, "trigger_sticker_insert_fk"));
        db.execSQL(String.format("%s%s", triggerString, "trigger_draft_message_insert_fk"));
        db.execSQL(String.format("%s%s", triggerString, "trigger_message_insert_fk"));
        db.execSQL(String.format("%s%s", triggerString, "trigger_conv_del_fk"));
        db.execSQL(String.format("%s%s", triggerString, "trigger_users_insert_fk"));
	}
	
	/**
	 * Upgrades an existing account table in place by adding its missing columns, or creates the
	 * table from scratch when it is absent.
	 */
	private static void changeAccountTable(SQLiteDatabase db){
		boolean isAccountExist = Migration.validateTable(db, "account");
		if(isAccountExist){
			alterAccountTable(db);
		}else{
		    db.execSQL(AccountColumns.SQL_TABLE_CREATE);
		}
	}
}
