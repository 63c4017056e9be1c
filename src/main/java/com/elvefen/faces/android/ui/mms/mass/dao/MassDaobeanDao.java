/*
 * A greenDAO DAO mapping MassDaobean to the MASS_DAOBEAN table, with the Long _id column as key.
 * Properties gives each column a zero-based index and a name. createTable and dropTable manage the
 * schema. The bindValues overloads write fields to statement parameters 1 to 10, and readEntity
 * reads cursor columns offset+0 to offset+9. These four orderings must match: for example, idList
 * is property 5, bind index 6 and cursor column offset+5, so changing one without the others
 * shifts values into the wrong columns.
 */
package com.elvefen.faces.android.ui.mms.mass.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elvefen.faces.android.ui.becomes.db.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class MassDaobeanDao extends AbstractDao<MassDaobean, Long> {

    public static final String TABLENAME = "MASS_DAOBEAN";

    /**
     * Properties of entity MassDaobean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's zero-based position; the statement bind index for the
         * same column is one higher.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Masstype = new Property(1, String.class, "masstype", false, "MASSTYPE");
        public final static Property Masstext = new Property(2, String.class, "masstext", false, "MASSTEXT");
        public final static Property Masspath = new Property(3, String.class, "masspath", false, "MASSPATH");
        public final static Property Masstime = new Property(4, String.class, "masstime", false, "MASSTIME");
        public final static Property IdList = new Property(5, String.class, "idList", false, "ID_LIST");
        public final static Property Time = new Property(6, String.class, "time", false, "TIME");
        public final static Property State = new Property(7, String.class, "state", false, "STATE");
        public final static Property ScheduleTime = new Property(8, String.class, "scheduleTime", false, "SCHEDULE_TIME");
        public final static Property BroadId = new Property(9, String.class, "broadId", false, "BROAD_ID");
    }


    public MassDaobeanDao(DaoConfig config) {
        super(config);
    }
    
    public MassDaobeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set, calling this on a database that already has the table does
        // nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With AUTOINCREMENT, SQLite assigns each row inserted with a NULL id a new increasing
        // _id.
        db.execSQL("CREATE TABLE " + constraint + "\"MASS_DAOBEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MASSTYPE\" TEXT," + // 1: masstype
                "\"MASSTEXT\" TEXT," + // 2: masstext
                "\"MASSPATH\" TEXT," + // 3: masspath
                "\"MASSTIME\" TEXT," + // 4: masstime
                "\"ID_LIST\" TEXT," + // 5: idList
                "\"TIME\" TEXT," + // 6: time
                "\"STATE\" TEXT," + // 7: state
                "\"SCHEDULE_TIME\" TEXT," + // 8: scheduleTime
                "\"BROAD_ID\" TEXT);"); // 9: broadId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists set, dropping a table that is not there does not fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MASS_DAOBEAN\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, MassDaobean entity) {
        // Clearing first matters because statements may be reused. Null fields are then left
        // unbound, and SQLite stores unbound parameters as NULL, so values from the previous
        // entity do not leak into this row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so SQLite assigns the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String masstype = entity.getMasstype();
        if (masstype != null) {
            stmt.bindString(2, masstype);
        }
 
        String masstext = entity.getMasstext();
        if (masstext != null) {
            stmt.bindString(3, masstext);
        }
 
        String masspath = entity.getMasspath();
        if (masspath != null) {
            stmt.bindString(4, masspath);
        }
 
        String masstime = entity.getMasstime();
        if (masstime != null) {
            stmt.bindString(5, masstime);
        }
 
        String idList = entity.getIdList();
        if (idList != null) {
            stmt.bindString(6, idList);
        }
 
        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(7, time);
        }
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(8, state);
        }
 
        String scheduleTime = entity.getScheduleTime();
        if (scheduleTime != null) {
            stmt.bindString(9, scheduleTime);
        }
 
        String broadId = entity.getBroadId();
        if (broadId != null) {
            stmt.bindString(10, broadId);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MassDaobean entity) {
        // Same binding as the DatabaseStatement overload, but for the Android SQLiteStatement
        // type; the two must stay in step.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String masstype = entity.getMasstype();
        if (masstype != null) {
            stmt.bindString(2, masstype);
        }
 
        String masstext = entity.getMasstext();
        if (masstext != null) {
            stmt.bindString(3, masstext);
        }
 
        String masspath = entity.getMasspath();
        if (masspath != null) {
            stmt.bindString(4, masspath);
        }
 
        String masstime = entity.getMasstime();
        if (masstime != null) {
            stmt.bindString(5, masstime);
        }
 
        String idList = entity.getIdList();
        if (idList != null) {
            stmt.bindString(6, idList);
        }
 
        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(7, time);
        }
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(8, state);
        }
 
        String scheduleTime = entity.getScheduleTime();
        if (scheduleTime != null) {
            stmt.bindString(9, scheduleTime);
        }
 
        String broadId = entity.getBroadId();
        if (broadId != null) {
            stmt.bindString(10, broadId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, which start at offset in the cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MassDaobean readEntity(Cursor cursor, int offset) {
        // Each column is read relative to offset, so the entity's columns can sit anywhere in a
        // wider row; a NULL column becomes a null field.
        MassDaobean entity = new MassDaobean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // masstype
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // masstext
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // masspath
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // masstime
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // idList
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // time
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // state
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // scheduleTime
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // broadId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MassDaobean entity, int offset) {
        // Fills an existing object instead of creating one, overwriting every field, including
        // those whose column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMasstype(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMasstext(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMasspath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMasstime(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIdList(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTime(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setState(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setScheduleTime(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setBroadId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(MassDaobean entity, long rowId) {
        // Copies the new row id into the entity, so later update or delete calls by key find this
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MassDaobean entity) {
        // A null entity gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(MassDaobean entity) {
        // An entity with a null id counts as not yet stored.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows update on this table, which MassDao.updateShop relies on.
        return true;
    }
    
}
