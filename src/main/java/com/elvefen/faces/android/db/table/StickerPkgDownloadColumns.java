/*
 * Declares the sticker_pkg_download table, which keeps a smaller set of the package columns also
 * named in StickerPkgColumns: label, pkg_name, the icon fields, simple_desc and the topic image
 * fields. Rows get an _ID assigned on insert. label is required, and pkg_name is required and
 * unique, so each package name appears at most once.
 */
package com.elvefen.faces.android.db.table;

import android.provider.BaseColumns;

/**
 * StickerPkgDownloadColumns
 * 
 * @see BaseColumns
 */
public interface StickerPkgDownloadColumns extends BaseColumns {
    String TABLE_NAME = "sticker_pkg_download";
    // columns nane
    String LABEL = "label";
    String PKG_NAME = "pkg_name";
    String ICON_URL = "icon_url";
    String ICON = "icon";
    String SIMPLE_SUMMARY = "simple_desc";
    String TOPIC_IMG = "topic_img";
    String TOPIC_IMG_URL = "topic_img_url";

    String EXCOL_1 = "excol_1";
    String EXCOL_2 = "excol_2";
    String EXCOL_3 = "excol_3";

    /**
     * Positions 0 to 10 match the column order of SQL_TABLE_CREATE, starting with _ID.
     */
    int INDEX_ID = 0;
    int INDEX_LABEL = 1;
    int INDEX_PKG_NAME = 2;
    int INDEX_ICON_URL = 3;
    int INDEX_ICON = 4;
    int INDEX_SIMPLE_SUMMARY = 5;
    int INDEX_TOPIC_IMG = 6;
    int INDEX_TOPIC_IMG_URL = 7;

    int INDEX_EXCOL_1 = 8;
    int INDEX_EXCOL_2 = 9;
    int INDEX_EXCOL_3 = 10;

    // sql
    String SQL_TABLE_DROP = String.format(
            "DROP TABLE IF EXISTS %s;", TABLE_NAME);

    /**
     * Inserting a package already in the table again breaks the pkg_name UNIQUE constraint and
     * fails, unless the insert names a conflict algorithm such as replace.
     */
    String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME
            + "("
            + _ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + LABEL
            + " TEXT NOT NULL,"
            + PKG_NAME
            + " TEXT UNIQUE NOT NULL,"
            + ICON_URL
            + " TEXT,"
            + ICON
            + " TEXT,"
            + SIMPLE_SUMMARY
            + " TEXT,"
            + TOPIC_IMG
            + " TEXT,"
            + TOPIC_IMG_URL
            + " TEXT,"
            + EXCOL_1
            + " TEXT,"
            + EXCOL_2
            + " TEXT,"
            + EXCOL_3
            + " TEXT"
            + ");";

}
