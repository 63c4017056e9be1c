/*
 * Tests the app's database helper on hand-made older files. A helper writes a version 13 database
 * with an account and one message, each test may alter it, and opening the helper for writing then
 * runs whatever upgrade applies. The checks read the version, rows and columns back through
 * Migration's table and column checks.
 */
package com.elvefen.faces.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FreeppDbUpgradeTest {

    /** A version 13 database, from before the first upgrade step, with an account and one message. */
    private static void writeOldDatabase(Context context) {
        context.deleteDatabase("freeppdb"); // in place of the one the start may have made
        // openOrCreateDatabase does not create the parent folder, which may not exist yet under
        // Robolectric.
        context.getDatabasePath("freeppdb").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("freeppdb"), null);
        old.execSQL("CREATE TABLE NIM_account(uid TEXT NOT NULL PRIMARY KEY,password TEXT,profileid TEXT,allprofileid TEXT,identity TEXT)");
        old.execSQL("CREATE TABLE message(_id INTEGER PRIMARY KEY AUTOINCREMENT,msg_serial_num TEXT,conv_id TEXT,my_profileid TEXT,type INTEGER,content TEXT,msg_time INTEGER)");
        old.execSQL("INSERT INTO NIM_account(uid, password, profileid) VALUES (?, ?, ?)", new Object[]{"u1", "pw", "p1"});
        old.execSQL("INSERT INTO message(msg_serial_num, conv_id, my_profileid, type, content, msg_time) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{"m1", "p2", "p1", 7, "kept", 1000L});
        // The stored version is what the helper compares with its own to decide which upgrade
        // steps run.
        old.setVersion(13);
        old.close();
    }

    @Test
    public void anOldDatabaseIsUpgradedStepByStepAndKeepsItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        writeOldDatabase(context);

        // getWritableDatabase opens the file at its stored version, which triggers the upgrade
        // path.
        SQLiteDatabase db = new FreeppDb.DatabaseHelper(context).getWritableDatabase();

        assertEquals(42, db.getVersion());
        // Columns added by the upgrade come back with defaults for the old row: 0, empty text and
        // 0.
        Cursor c = db.rawQuery("SELECT content, withdraw_status, via, is_group FROM message WHERE msg_serial_num = ?", new String[]{"m1"});
        assertTrue(c.moveToFirst());
        assertEquals("kept", c.getString(0));
        assertEquals(0, c.getInt(1));
        assertEquals("", c.getString(2));
        assertEquals(0, c.getInt(3));
        c.close();
        // Tables that came after version 13 are made by their own steps.
        for (String table : new String[]{"profiles", "nim_group", "robot", "device", "component", "AiBotProfile", "conversation"}) {
            assertTrue(table, Migration.validateTable(db, table));
        }
        assertTrue(Migration.checkColumnExists(db, "profiles", "friendType"));
        Cursor account = db.rawQuery("SELECT password FROM NIM_account WHERE uid = ?", new String[]{"u1"});
        assertTrue(account.moveToFirst());
        assertEquals("pw", account.getString(0));
        account.close();
        db.close();
    }

    @Test
    public void anOldGroupTableGetsEveryColumnItLacks() {
        Context context = RuntimeEnvironment.getApplication();
        writeOldDatabase(context);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("freeppdb"), null);
        // The group table is created here with only some columns, so the upgrade must add the rest
        // instead of creating it.
        old.execSQL("CREATE TABLE nim_group(group_id TEXT NOT NULL,my_profile_id TEXT NOT NULL,admin_profile_id TEXT,group_name TEXT,public TEXT)");
        old.close();

        SQLiteDatabase db = new FreeppDb.DatabaseHelper(context).getWritableDatabase();

        for (String column : new String[]{"member_number", "groupType", "groupTags", "gtid"}) {
            assertTrue(column, Migration.checkColumnExists(db, "nim_group", column));
        }
        db.close();
    }

    @Test
    public void aNewerDatabaseIsLeftAsItIs() {
        Context context = RuntimeEnvironment.getApplication();
        writeOldDatabase(context);
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("freeppdb"), null);
        // Version 50 is above the 42 an upgraded file ends at; the test expects the helper to
        // leave it and create none of the later tables.
        newer.setVersion(50);
        newer.close();

        SQLiteDatabase db = new FreeppDb.DatabaseHelper(context).getWritableDatabase();

        assertEquals(50, db.getVersion());
        assertTrue(!Migration.validateTable(db, "profiles"));
        db.close();
    }
}
