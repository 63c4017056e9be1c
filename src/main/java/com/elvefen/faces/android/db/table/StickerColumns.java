/*
 * Declares the mms_sticker table, one row per sticker, with its name, column names, positions and
 * drop and create SQL. The _ID key comes from BaseColumns and is assigned on insert. pkg_name,
 * sticker, path, sticker_status and mime must all be given.
 */
package com.elvefen.faces.android.db.table;

import android.provider.BaseColumns;

/**
 * StickerColumns
 * 
 * @see BaseColumns
 */
public interface StickerColumns extends BaseColumns {
    String TABLE_NAME = "mms_sticker";
    // columns nane
    String PKG_NAME = "pkg_name";
    String STICKER = "sticker";
    String PATH = "path";
    String STICKER_STATUS = "sticker_status";
    String MIME = "mime";

    String EXCOL_1 = "excol_1";
    String EXCOL_2 = "excol_2";
    String EXCOL_3 = "excol_3";

    /**
     * Positions 0 to 8 follow SQL_TABLE_CREATE order, starting with _ID, so a cursor read with
     * them needs that same projection order.
     */
    int INDEX_ID = 0;
    int INDEX_PKG_NAME = 1;
    int INDEX_STICKER = 2;
    int INDEX_PATH = 3;
    int INDEX_STICKER_STATUS = 4;
    int INDEX_MIME = 5;

    int INDEX_EXCOL_1 = 6;
    int INDEX_EXCOL_2 = 7;
    int INDEX_EXCOL_3 = 8;

    // sql
    String SQL_TABLE_DROP = String.format(
            "DROP TABLE IF EXISTS %s;", TABLE_NAME);

    /**
     * pkg_name has no unique constraint here, so one package name can appear on many sticker rows.
     */
    String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME
            + "("
            + _ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + PKG_NAME
            + " TEXT NOT NULL,"
            + STICKER
            + " TEXT NOT NULL,"
            + PATH
            + " TEXT NOT NULL,"
            + STICKER_STATUS
            + " INTEGER NOT NULL,"
            + MIME
            + " INTEGER NOT NULL,"
            + EXCOL_1
            + " TEXT,"
            + EXCOL_2
            + " TEXT,"
            + EXCOL_3
            + " TEXT"
            + ");";
}
