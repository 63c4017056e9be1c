/*
 * Maps Recommondfriendbean objects to the SQLite table RECOMMONDFRIENDBEAN through greenDAO's
 * AbstractDao, with a Long primary key in the _id column. The nine Properties, the columns in
 * createTable, the statement bind indexes and the cursor offsets all follow one order: property
 * ordinal n is bind index n+1 and cursor column offset+n. greenDAO calls bindValues to write an
 * entity for insert or update, and readEntity to build or refresh objects from query rows. It
 * calls updateKeyAfterInsert to copy the new row id back into the entity. Changing a column means
 * changing all of these together.
 */
package com.elvefen.faces.android.ui.recommendfriend.recommend;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.elvefen.faces.android.ui.becomes.db.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "RECOMMONDFRIENDBEAN".
*/
public class RecommondfriendbeanDao extends AbstractDao<Recommondfriendbean, Long> {

    public static final String TABLENAME = "RECOMMONDFRIENDBEAN";

    /**
     * Properties of entity Recommondfriendbean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The true flag marks id as the primary key. Its column is named _id, not ID like the
         * pattern of the others.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Description = new Property(1, String.class, "description", false, "DESCRIPTION");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property L = new Property(3, String.class, "l", false, "L");
        public final static Property Ver = new Property(4, String.class, "ver", false, "VER");
        public final static Property Agid = new Property(5, String.class, "agid", false, "AGID");
        public final static Property Res1 = new Property(6, String.class, "res1", false, "RES1");
        public final static Property Res2 = new Property(7, String.class, "res2", false, "RES2");
        /**
         * res3 is a primitive int, so its column is NOT NULL and it is always bound and read
         * without a null check.
         */
        public final static Property Res3 = new Property(8, int.class, "res3", false, "RES3");
    }


    public RecommondfriendbeanDao(DaoConfig config) {
        super(config);
    }
    
    public RecommondfriendbeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists instead
        // of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out a new id when _id is bound as NULL. It also keeps
        // SQLite from reusing ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"RECOMMONDFRIENDBEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DESCRIPTION\" TEXT," + // 1: description
                "\"NAME\" TEXT," + // 2: name
                "\"L\" TEXT," + // 3: l
                "\"VER\" TEXT," + // 4: ver
                "\"AGID\" TEXT," + // 5: agid
                "\"RES1\" TEXT," + // 6: res1
                "\"RES2\" TEXT," + // 7: res2
                "\"RES3\" INTEGER NOT NULL );"); // 8: res3
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RECOMMONDFRIENDBEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Recommondfriendbean entity) {
        // Statements are reused, and null fields below are skipped rather than bound. Clearing
        // first resets every slot to NULL, so a value from the previously bound entity cannot leak
        // into this row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays NULL, so an insert gets its id from SQLite, which updateKeyAfterInsert
        // later copies back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(2, description);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String l = entity.getL();
        if (l != null) {
            stmt.bindString(4, l);
        }
 
        String ver = entity.getVer();
        if (ver != null) {
            stmt.bindString(5, ver);
        }
 
        String agid = entity.getAgid();
        if (agid != null) {
            stmt.bindString(6, agid);
        }
 
        String res1 = entity.getRes1();
        if (res1 != null) {
            stmt.bindString(7, res1);
        }
 
        String res2 = entity.getRes2();
        if (res2 != null) {
            stmt.bindString(8, res2);
        }
        // Bind index 9 is ordinal 8. There is no null check because getRes3 yields a primitive.
        stmt.bindLong(9, entity.getRes3());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Recommondfriendbean entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(2, description);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String l = entity.getL();
        if (l != null) {
            stmt.bindString(4, l);
        }
 
        String ver = entity.getVer();
        if (ver != null) {
            stmt.bindString(5, ver);
        }
 
        String agid = entity.getAgid();
        if (agid != null) {
            stmt.bindString(6, agid);
        }
 
        String res1 = entity.getRes1();
        if (res1 != null) {
            stmt.bindString(7, res1);
        }
 
        String res2 = entity.getRes2();
        if (res2 != null) {
            stmt.bindString(8, res2);
        }
        stmt.bindLong(9, entity.getRes3());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column at offset. With offset 0 it is column 0, and a NULL there
        // yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Recommondfriendbean readEntity(Cursor cursor, int offset) {
        // offset is where this entity's nine columns start in the cursor, so they can follow other
        // columns in the same row. With offset 3, name is read from column 5.
        Recommondfriendbean entity = new Recommondfriendbean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // description
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // l
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // ver
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // agid
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // res1
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // res2
            cursor.getInt(offset + 8) // res3
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Recommondfriendbean entity, int offset) {
        // Fills an existing object in place, using the same column order as the constructor form
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDescription(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setL(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setVer(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAgid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRes1(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRes2(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setRes3(cursor.getInt(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Recommondfriendbean entity, long rowId) {
        // For example, inserting an entity with a null id that SQLite stores as row 5 sets its id
        // to 5. Later update or delete calls then find that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Recommondfriendbean entity) {
        // A null entity yields null instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(Recommondfriendbean entity) {
        // Unlike getKey, this needs a non-null entity. Any set id counts as having a key, even one
        // with no stored row.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets update write rows of this table.
        return true;
    }
    
}
