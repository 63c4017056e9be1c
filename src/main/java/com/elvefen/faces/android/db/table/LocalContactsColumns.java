/*
 * Defines the local_contacts table: its name, column names, cursor positions and the SQL to drop
 * and create it. The INDEX_ constants follow the column order in SQL_TABLE_CREATE. Both statements
 * can run repeatedly, but running create on an existing table leaves its old layout in place.
 */
package com.elvefen.faces.android.db.table;

public interface LocalContactsColumns {

    String TABLE_NAME = "local_contacts";

    String LOOKUPKEY = "lookup_key";
    String PHOTOID = "photoid";
    String DISPLAYNAME = "display_name";
    String SORTKEY = "sortkey";
    String STARRED = "starred";
    String CONTACTID = "contactid";
    String ISFREEPPCONTACT = "is_freepp_contact";
    String CONTACTHASH = "contact_hash";
    String VERSION = "version";
    String EXCOL_1 = "excol_1";
    String EXCOL_2 = "excol_2";
    String EXCOL_3 = "excol_3";

    /**
     * Positions run from 0 to 11 in the same order as the columns in SQL_TABLE_CREATE, so adding a
     * column in the middle shifts every index after it.
     */
    int INDEX_LOOKUPKEY = 0;
    int INDEX_PHOTOID = 1;
    int INDEX_DISPLAYNAME = 2;
    int INDEX_SORTKEY = 3;
    int INDEX_STARRED = 4;
    int INDEX_CONTACTID = 5;
    int INDEX_ISFREEPPCONTACT = 6;
    int INDEX_CONTACTHASH = 7;
    int INDEX_VERSION = 8;
    int INDEX_EXCOL_1 = 9;
    int INDEX_EXCOL_2 = 10;
    int INDEX_EXCOL_3 = 11;

    public static final String SQL_TABLE_DROP = String.format(
            "DROP TABLE IF EXISTS %s;", TABLE_NAME);

    /**
     * contactid is declared LONG, which SQLite's type rules give NUMERIC affinity. So this primary
     * key is a plain unique key, not an alias of the rowid as INTEGER PRIMARY KEY would be.
     * lookup_key must be non-null.
     */
    public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME
            + "("
            + LOOKUPKEY + " TEXT NOT NULL,"
            + PHOTOID + " INTEGER,"
            + DISPLAYNAME + " TEXT,"
            + SORTKEY + " TEXT,"
            + STARRED + " INTEGER,"
            + CONTACTID + " LONG PRIMARY KEY,"
            + ISFREEPPCONTACT + " INTEGER,"
            + CONTACTHASH + " TEXT,"
            + VERSION + " INTEGER,"
            + EXCOL_1 + " TEXT,"
            + EXCOL_2 + " TEXT,"
            + EXCOL_3 + " TEXT"
            + ");";
}
