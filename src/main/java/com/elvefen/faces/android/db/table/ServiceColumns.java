/*
 * Holds the name, columns and drop and create SQL for the mms_service table. It is keyed by a
 * non-null text number and has three nullable TEXT columns after image.
 */
package com.elvefen.faces.android.db.table;

public interface ServiceColumns {
    String TABLE_NAME = "mms_service";

    // colums name
    String NUMBER = "number";
    String FEEPPNUMBER = "freepp_number";
    String NAME = "name";
    String RECEIPT = "receipt";
    String IMAGE = "image";

    String EXCOL_1 = "excol_1";
    String EXCOL_2 = "excol_2";
    String EXCOL_3 = "excol_3";

    /**
     * These values are positions in a row laid out as in SQL_TABLE_CREATE: number is 0,
     * freepp_number 1, name 2, receipt 3 and image 4.
     */
    int INDEX_NUMBER = 0;
    int INDEX_FEEPPNUMBER = 1;
    int INDEX_NAME = 2;
    int INDEX_ISNEEDMRVMRD = 3;
    int INDEX_IMAGE = 4;
    int INDEX_STATUS = 5;

    /**
     * The three excol columns sit at 5, 6 and 7, right after image in the CREATE order.
     */
    int INDEX_EXCOL_1 = 5;
    int INDEX_EXCOL_2 = 6;
    int INDEX_EXCOL_3 = 7;

    String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
    String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
            + NUMBER + " TEXT NOT NULL PRIMARY KEY,"
            + FEEPPNUMBER + " TEXT,"
            + NAME + " TEXT,"
            + RECEIPT + " INTEGER,"
            + IMAGE + " TEXT,"
            + EXCOL_1 + " TEXT,"
            + EXCOL_2 + " TEXT,"
            + EXCOL_3 + " TEXT"
            + ");";
}
