/*
 * Describes the sticker_pkg table, one row per sticker package, through its name, column
 * constants, cursor positions and drop and create statements. Each package has an _ID from
 * BaseColumns, assigned on insert, and a unique pkg_name. label, pkg_status and version_client are
 * required, while the image, text, size, price and net-state columns are optional. Some constants
 * differ from their column names: SIMPLE_SUMMARY is simple_desc, DETAIL_SUMMARY is detail_desc and
 * PKG_NETSTATE is pkg_net_status.
 */
package com.elvefen.faces.android.db.table;

import android.provider.BaseColumns;

/**
 * StickerPkgColumns
 * 
 * @see BaseColumns
 */
public interface StickerPkgColumns extends BaseColumns {

    String TABLE_NAME = "sticker_pkg";
    // columns nane
    String LABEL = "label";
    String PKG_NAME = "pkg_name";
    String ICON_URL = "icon_url";
    String ICON = "icon";
    String SNAPSHOT_URL = "snapshot_url";
    String SNAPSHOT = "snapshot";
    String PKG_STATUS = "pkg_status";
    String VERSION_CLIENT = "version_client";
    String SIMPLE_SUMMARY = "simple_desc";
    String DETAIL_SUMMARY = "detail_desc";
    String PKG_SIZE = "pkgsize";
    String PKG_PRICE = "pkgprice";
    String TOPIC_IMG = "topic_img";
    String TOPIC_IMG_URL = "topic_img_url";
    String PKG_NETSTATE = "pkg_net_status";

    String EXCOL_1 = "excol_1";
    String EXCOL_2 = "excol_2";
    String EXCOL_3 = "excol_3";

    /**
     * The 19 positions, 0 to 18, follow the column order in SQL_TABLE_CREATE, so a cursor read
     * with them needs that projection order.
     */
    int INDEX_ID = 0;
    int INDEX_LABEL = 1;
    int INDEX_PKG_NAME = 2;
    int INDEX_ICON_URL = 3;
    int INDEX_ICON = 4;
    int INDEX_SNAPSHOT_URL = 5;
    int INDEX_SNAPSHOT = 6;
    int INDEX_PKG_STATUS = 7;
    int INDEX_VERSION_CLIENT = 8;
    int INDEX_SIMPLE_SUMMARY = 9;
    int INDEX_DETAIL_SUMMARY = 10;
    int INDEX_PKG_SIZE = 11;
    int INDEX_PKG_PRICE = 12;
    int INDEX_TOPIC_IMG = 13;
    int INDEX_TOPIC_IMG_URL = 14;
    int INDEX_PKG_NETSTATE = 15;

    int INDEX_EXCOL_1 = 16;
    int INDEX_EXCOL_2 = 17;
    int INDEX_EXCOL_3 = 18;

    // sql
    String SQL_TABLE_DROP = String.format(
            "DROP TABLE IF EXISTS %s;", TABLE_NAME);

    /**
     * The UNIQUE constraint on pkg_name means inserting a package name already present fails
     * unless a conflict algorithm is chosen. pkgprice is declared FLOAT, which SQLite's type rules
     * give REAL affinity.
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
            + SNAPSHOT_URL
            + " TEXT,"
            + SNAPSHOT
            + " TEXT,"
            + PKG_STATUS
            + " INTEGER NOT NULL,"
            + VERSION_CLIENT
            + " INTEGER NOT NULL,"
            + SIMPLE_SUMMARY
            + " TEXT,"
            + DETAIL_SUMMARY
            + " TEXT,"
            + PKG_SIZE
            + " INTEGER,"
            + PKG_PRICE
            + " FLOAT,"
            + TOPIC_IMG
            + " TEXT,"
            + TOPIC_IMG_URL
            + " TEXT,"
            + PKG_NETSTATE
            + " INTEGER,"
            + EXCOL_1
            + " TEXT,"
            + EXCOL_2
            + " TEXT,"
            + EXCOL_3
            + " TEXT"
            + ");";
}
