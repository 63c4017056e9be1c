/*
 * Ties the three greenDAO entity daos together under one schema version. The constructor registers
 * each dao class, the base class turns each into a config held in daoConfigMap, and newSession
 * hands that map to DaoSession. The static table helpers and OpenHelper create or drop the same
 * three tables, so a new entity must be added to the register calls, both helpers and DaoSession.
 */
package com.elvefen.faces.android.ui.becomes.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elvefen.faces.android.ui.mms.mass.dao.MassDaobeanDao;
import com.elvefen.faces.android.ui.recommendfriend.recommend.RecommondfriendbeanDao;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Entry to the greenDAO entity database: knows the schema version and the dao classes, creates
 * their tables and opens sessions.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to the base class and to OpenHelper. Raising it makes Android call onUpgrade on
     * an existing database file.
     */
    public static final int SCHEMA_VERSION = 2;

    /** Creates the tables of all daos; with ifNotExists an existing table is kept. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        MassDaobeanDao.createTable(db, ifNotExists);
        RecommondfriendbeanDao.createTable(db, ifNotExists);
        BgImageBeanDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        MassDaobeanDao.dropTable(db, ifExists);
        RecommondfriendbeanDao.dropTable(db, ifExists);
        BgImageBeanDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(MassDaobeanDao.class);
        registerDaoClass(RecommondfriendbeanDao.class);
        registerDaoClass(BgImageBeanDao.class);
    }

    public DaoSession newSession() {
        // Session scope keeps one object per row id within the session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Opens the named database file, creating the tables on first use; a newer schema adds the
     * tables it lacks and keeps the rows.
     */
    public static class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            // Creates only the tables that don't exist yet and leaves existing tables and their
            // rows unchanged. Going from version 1 to 2, for example, adds any table that version
            // 1 lacked.
            createAllTables(db, true);
        }
    }
}
