/*
 * Supplies the column names and DDL for a timeline_event table keyed by a 16-byte tid. Each row
 * records an owner, an origin, an action and a type, plus the id, author and public flag of the
 * item acted on and a read flag.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface TimelineEventTable extends BaseTable {

    public static final String TABLE_NAME = "timeline_event";

    public static final String TID = "tid";
    public static final String TIME = "time";
    public static final String OWNER = "owner";
    public static final String ORIGIN = "origin";
    public static final String ACTION = "action";

    public static final String TYPE = "type";
    /**
     * The Java name has a prefix, but the column itself is named id.
     */
    public static final String MNT_ID = "id";
    public static final String MNT_AUTHOR = "author";
    public static final String MNT_PUBLIC = "public";

    public static final String IS_READ = "is_read";

    public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

    /**
     * A row inserted without time gets the current timestamp, and public and is_read start as
     * FALSE. An insert must still give owner, origin, action, type, id and author, because these
     * are NOT NULL.
     */
    public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + TID + " BINARY(16) PRIMARY KEY ,"
            + TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP," + OWNER + " CHAR(36) NOT NULL," + ORIGIN + " CHAR(36) NOT NULL,"
            + ACTION + " TEXT NOT NULL," + TYPE + " VARCHAR(36) NOT NULL," + MNT_ID + " CHAR(36) NOT NULL," + MNT_AUTHOR
            + " CHAR(36) NOT NULL," + MNT_PUBLIC + " BOOLEAN DEFAULT FALSE," + IS_READ + " BOOLEAN DEFAULT FALSE," + EXCOL_1 + " TEXT,"
            + EXCOL_2 + " TEXT," + EXCOL_3 + " TEXT" + ");";

}
