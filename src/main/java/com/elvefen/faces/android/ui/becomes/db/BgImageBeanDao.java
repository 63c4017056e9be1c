/*
 * Converts between BgImageBean objects and rows through greenDAO's AbstractDao. bindValues writes
 * a bean into an insert or update statement, readEntity and readKey build beans from a cursor, and
 * updateKeyAfterInsert copies the new row id back into the bean. DaoMaster calls the static
 * createTable and dropTable.
 */
package com.elvefen.faces.android.ui.becomes.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Maps BgImageBean to table BG_IMAGE_BEAN with a Long primary key in column _id. The Properties
 * ordinals, the bind indexes and the cursor offsets follow the same column order.
 */
public class BgImageBeanDao extends AbstractDao<BgImageBean, Long> {

    public static final String TABLENAME = "BG_IMAGE_BEAN";

    public static class Properties {
        /**
         * Each entry gives the ordinal, field name, primary-key flag and column name. The ordinal
         * must equal the cursor offset and be one less than the bind index.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Bg_image_conv_id = new Property(1, String.class, "bg_image_conv_id", false, "BG_IMAGE_CONV_ID");
        public final static Property Path = new Property(2, String.class, "path", false, "PATH");
    }

    public BgImageBeanDao(DaoConfig config) {
        super(config);
    }

    public BgImageBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With AUTOINCREMENT, a row inserted with a null id gets a fresh row id. BG_IMAGE_CONV_ID
        // has no unique constraint, so one conversation can have several rows.
        db.execSQL("CREATE TABLE " + constraint + "\"BG_IMAGE_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"BG_IMAGE_CONV_ID\" TEXT," + // 1: bg_image_conv_id
                "\"PATH\" TEXT);"); // 2: path
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BG_IMAGE_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BgImageBean entity) {
        // Statements are reused, so clearing comes first. A null field is skipped below and would
        // otherwise keep the value bound for the previous bean instead of becoming NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes start at 1: id is 1, conversation id is 2, path is 3.
            stmt.bindLong(1, id);
        }
        String convId = entity.getBg_image_conv_id();
        if (convId != null) {
            stmt.bindString(2, convId);
        }
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(3, path);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BgImageBean entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String convId = entity.getBg_image_conv_id();
        if (convId != null) {
            stmt.bindString(2, convId);
        }
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(3, path);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, and each column is read
        // at offset plus its ordinal.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public BgImageBean readEntity(Cursor cursor, int offset) {
        return new BgImageBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // bg_image_conv_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // path
        );
    }

    @Override
    public void readEntity(Cursor cursor, BgImageBean entity, int offset) {
        // Refills an existing bean in place, with the same null handling as the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBg_image_conv_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Long updateKeyAfterInsert(BgImageBean entity, long rowId) {
        // Runs after an insert, so a bean inserted with a null id holds its new row id from then
        // on.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(BgImageBean entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(BgImageBean entity) {
        // A bean with no id counts as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
