/*
 * Defines the AiBotProfile table: its column names, the zero-based position of each column in a
 * full-row cursor, and the statements that create and drop it. The INDEX_ constants follow the
 * column order written in SQL_TABLE_CREATE, so reading a row by position depends on the two
 * staying in step.
 */
package com.elvefen.faces.android.db.nimtable;

import com.elvefen.faces.android.db.table.BaseTable;

public interface AiBotProfileTable extends BaseTable {
	
	public static final String TABLE_NAME = "AiBotProfile";

    public static final String ID = "id";
    public static final String UID = "uid";
    public static final String PID = "pid";
    public static final String BID = "bid";
    public static final String NICK_NAME = "nick_name";
    public static final String SEX = "sex";

    public static final String AVATAR_S = "avatar_s";
    public static final String AVATAR_M = "avatar_m";
    public static final String AVATAR_L = "avatar_l";
    public static final String AVATAR_XL = "avatar_xl";
    public static final String AVATAR_VER = "avatar_ver";
    public static final String AVATAR_LOCAL_PATH="avatar_local_path";
    
    public static final String REPLY_CONTENT="reply_content";

    public static final String IS_AUTO_REPLY="is_auto_reply";
    public static final String RECEIVE_MSG_REPLY="receive_msg_reply";
    public static final String RECEIVE_VOIP_REPLY = "receive_voip_reply";
    public static final String RECEIVE_VIDEO_REPLY = "receive_video_reply";
    public static final String RECEIVE_GROUP_FOCUS_REPLY = "receive_group_focus_reply";
    public static final String BIRTHDY = "birthdy";

    /**
     * These positions hold only for a query returning every column in table order, as a null
     * projection does; a narrower projection shifts them. avatar_local_path, at 11, has no index
     * constant.
     */
    public static final int INDEX_ID = 0;
    public static final int INDEX_UID = 1;
    public static final int INDEX_PID = 2;
    public static final int INDEX_BID = 3;
    public static final int INDEX_NICK_NAME = 4;
    public static final int INDEX_SEX = 5;
    /**
     * The avatar indexes begin at 6, directly after sex at 5, matching the create statement.
     */
    public static final int INDEX_AVATAR_S = 6;
    public static final int INDEX_AVATAR_M = 7;
    public static final int INDEX_AVATAR_L = 8;
    public static final int INDEX_AVATAR_XL = 9;
    public static final int INDEX_AVATAR_VER = 10;
    /**
     * reply_content is at 12, since the create statement places
     * avatar_local_path (11) and reply_content after avatar_ver.
     */
    public static final int INDEX_REPLY_CONTENT = 12;
    public static final int INDEX_IS_AUTO_REPLY = 13;
    public static final int INDEX_RECEIVE_MSG_REPLY = 14;
    public static final int INDEX_RECEIVE_VOIP_REPLY = 15;
    public static final int INDEX_RECEIVE_VIDEO_REPLY = 16;
    public static final int INDEX_RECEIVE_GROUP_FOCUS_REPLY = 17;
    public static final int INDEX_BIRTHDY = 18;
    /**
     * The three excol columns end the row at 19 to 21, giving a full-row cursor 22 columns.
     */
    public static final int INDEX_EXCOL_1 = 19;
    public static final int INDEX_EXCOL_2 = 20;
    public static final int INDEX_EXCOL_3 = 21;
    
    /**
     * IF EXISTS lets the drop succeed even when the table was never created.
     */
    public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

    /**
     * IF NOT EXISTS leaves an existing table untouched, so columns added here reach only new
     * databases. bid is UNIQUE NOT NULL, so each bid has at most one row and an insert repeating
     * one fails; the reply flags default to 0 when omitted. SQLite does not enforce the CHAR(36)
     * length.
     */
    public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+
    										    "("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT," +
    										    UID+" CHAR(36) ," +
    										    PID+" CHAR(36) ," +
    										    BID+" CHAR(36) UNIQUE NOT NULL," +
    										    NICK_NAME+" TEXT,"+
    										    SEX+" TEXT,"+
    										    AVATAR_S+" TEXT,"+
    										    AVATAR_M+" TEXT,"+
    										    AVATAR_L+" TEXT,"+
    										    AVATAR_XL+" TEXT,"+
    										    AVATAR_VER+" TEXT," +
    										    AVATAR_LOCAL_PATH+" TEXT,"+
    										    REPLY_CONTENT + " TEXT," +
    										    IS_AUTO_REPLY + " INTEGER DEFAULT 0," +
    										    RECEIVE_MSG_REPLY + " INTEGER DEFAULT 0," +
    										    RECEIVE_VOIP_REPLY + " INTEGER DEFAULT 0," +
    										    RECEIVE_VIDEO_REPLY + " INTEGER DEFAULT 0," +
    										    RECEIVE_GROUP_FOCUS_REPLY + " INTEGER DEFAULT 0," +
    										    BIRTHDY + " TEXT," +
    										    "excol_1 TEXT," +
    											"excol_2 TEXT," +
    											"excol_3 TEXT" +
    							                ");";

}
