/*
 * Holds the SQL names and statements for the account table: its name, a drop statement, each
 * column name, a create statement and fixed cursor positions. The INDEX_ constants follow the
 * column order of SQL_TABLE_CREATE, not the order the name constants are declared, so imsi is 5
 * while excol_1 to excol_3 are 8 to 10. Both statements use IF EXISTS or IF NOT EXISTS, so running
 * either one twice does no harm.
 */
package com.quarovex.freeppmobile.android.db.table;

public interface AccountColumns {
    
    /** 表名 */
    public static final String TABLE_NAME = "account";
    
    /** 注销表 */
    public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

    /**
     * FreePP ID
     */
    public static final String FREEPP_ID = "freeppid";
    
    /**
     * PASSWORD
     */
    public static final String PASSWORD = "password";
    
    /**
     * 本机电话号码
     */
    public static final String NUMBER = "number";
    /** 国家号码 */
    public static final String COUNTRY_CODE = "ccode";
    
    /** 用户邮箱*/
    public static final String USER_EMAIL = "email";
    
    /** 权限*/
    public static final String EMAIL_AUTH = "auth";
    
    /** 国家代号 */
    public static final String REGISTER_COUNTRY_CODE = "excol_1";
    
    /** 用户邮箱密码*/
    public static final String USER_PASSWORD = "excol_2";

    /** ex_col_3 */
    public static final String EXCOL_3 = "excol_3";
    
    /** IMSI */
    public static final String IMSI = "imsi";
    
    /** 头像 */
    public static final String AVATAR = "avatar";
    
    /** 创建表*/
    public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                    + FREEPP_ID + " TEXT,"
                    + PASSWORD + " TEXT,"
                    + NUMBER + " TEXT,"
                    + COUNTRY_CODE + " TEXT,"
                    + USER_EMAIL + " TEXT,"
                    + IMSI + " TEXT,"
                    + EMAIL_AUTH + " INTEGER,"
                    + AVATAR + " BLOB,"
                    + REGISTER_COUNTRY_CODE + " TEXT,"
                    + USER_PASSWORD + " TEXT,"
                    + EXCOL_3 + " TEXT"
            + ");";
    
    
    /** 索引*/
    public static final int INDEX_FREEPP_ID = 0;
    /**
     * These positions hold only for a cursor whose columns come in table order, such as one from
     * SELECT *; adding, removing or reordering a column in SQL_TABLE_CREATE means renumbering
     * them.
     */
    public static final int INDEX_PASSWORD = 1;
    public static final int INDEX_NUMBER = 2;
    public static final int INDEX_COUNTRY_CODE = 3;
    public static final int INDEX_EMAIL = 4;
    public static final int INDEX_IMSI = 5;
    public static final int INDEX_AUTH = 6;
    public static final int INDEX_AVATAR = 7;
    public static final int INDEX_EXCOL_1 = 8;
    public static final int INDEX_EXCOL_2 = 9;
    public static final int INDEX_EXCOL_3 = 10;
}
