/*
 * Defines the integer codes for HTTP operations and their outcomes. Each operation gets a
 * request-type code made by adding an offset to one private base, and one more code marks incoming
 * messages. A separate small set of result codes runs from 0 to 4. The class holds no state and no
 * methods: every field is a public static final int with a constant initializer, so each value is
 * a compile-time constant. The type codes lie between 10001 and 10153, plus 10999, so they never
 * equal a result code.
 */
package com.elvefen.faces.android.http;

/**
 * Because the fields are compile-time constants, javac copies their values into each class that
 * reads them. A changed value here only reaches other classes once they are recompiled. The same
 * fact lets any of these names appear as a case label in a switch on an int.
 */
public class HttpUiMessage {
    /**
     * The base is private, so callers see only the summed codes. Changing it shifts every TYPE_
     * code at once: with 20000, TYPE_GET_PINCODE would become 20001. The OP_ result codes do not
     * use the base and would stay 0 to 4. A base of 10000 keeps every type code far above that
     * result range.
     */
    private static final int MSG_BASE = 10000;

    /**
     * Offsets start at 1, so the lowest type code is 10001 and no code equals the base itself.
     */
    public static final int TYPE_GET_PINCODE                            = MSG_BASE+1;
    public static final int TYPE_LOAD_VACARD_PHOTO                      = MSG_BASE+2;
    public static final int TYPE_GET_LAUNCH_IMAGE                       = MSG_BASE+3;
    public static final int TYPE_DOWNLOAD_LAUNCH_IMAGE                  = MSG_BASE+4;
    public static final int TYPE_REGISTER_ACCOUNT                       = MSG_BASE+5;
    public static final int TYPE_ACTIVATE                               = MSG_BASE+6;
    /**
     * This is 10007, a different code from TYPE_GET_SALT_ONLY (10104) and TYPE_GET_PWSALT (10137),
     * so each of the three needs its own case when switched on.
     */
    public static final int TYPE_GET_SALT                               = MSG_BASE+7;
    /**
     * This is 10008; TYPE_REQUEST_SERVICE_TOKEN (10105), TYPE_GET_TOKEN (10107) and
     * TYPE_REQUEST_TOKEN_SSO (10125) are all distinct codes despite their similar names.
     */
    public static final int TYPE_REQUEST_TOKEN                          = MSG_BASE+8;
    public static final int TYPE_REVOKE_TOKEN                           = MSG_BASE+9;
    public static final int TYPE_CHANGE_PASSWORD                        = MSG_BASE+10;
    public static final int TYPE_GET_USER_SETTING                       = MSG_BASE+11;
    public static final int TYPE_SET_USER_SETTING                       = MSG_BASE+12;
    public static final int TYPE_ADD_IDENTITY                           = MSG_BASE+13;
    public static final int TYPE_CHECK_IDENTITY                         = MSG_BASE+14;
    public static final int TYPE_REMOVE_IDENTITY                        = MSG_BASE+15;
    public static final int TYPE_GET_IDENTITY_LIST                      = MSG_BASE+16;
    public static final int TYPE_CREATE_PROFILE                         = MSG_BASE+17;
    public static final int TYPE_DELETE_PROFILE                         = MSG_BASE+18;
    public static final int TYPE_GET_PROFILE_LIST                       = MSG_BASE+19;
    public static final int TYPE_ASSOCIATE                              = MSG_BASE+20;
    public static final int TYPE_DISASSOCIATE                           = MSG_BASE+21;
    public static final int TYPE_GET_USER_INVITATIONS                   = MSG_BASE+22;
    public static final int TYPE_ACCEPT_USER_INVITATION                 = MSG_BASE+23;
    public static final int TYPE_REJECT_USER_INVITATION                 = MSG_BASE+24;
    public static final int TYPE_SEARCH_IDENTITY_LIST                   = MSG_BASE+25;
    public static final int TYPE_GET_STICKER_PKG_LIST                   = MSG_BASE+26;
    public static final int TYPE_GET_STICKER_PKG_INFO                   = MSG_BASE+27;
    public static final int TYPE_GET_STICKER_PKG                        = MSG_BASE+28;
    public static final int TYPE_GET_STICKER_URL                        = MSG_BASE+29;
    public static final int TYPE_UPLOAD_FILE                            = MSG_BASE+30;
    public static final int TYPE_GET_EVENTS                             = MSG_BASE+31;
    public static final int TYPE_GET_PROFILE                            = MSG_BASE+32;
    public static final int TYPE_SET_PROFILE                            = MSG_BASE+33;
    public static final int TYPE_SEARCH_PROFILE                         = MSG_BASE+34;
    public static final int TYPE_ADD_FRIEND                             = MSG_BASE+35;
    public static final int TYPE_GET_INVITATIONS                        = MSG_BASE+36;
    public static final int TYPE_ACCEPT_INVITATION                      = MSG_BASE+37;
    public static final int TYPE_REJECT_INVITATION                      = MSG_BASE+38;
    public static final int TYPE_BLOCK_INVITATION                       = MSG_BASE+39;
    public static final int TYPE_DELETE_FRIEND                          = MSG_BASE+40;
    public static final int TYPE_GET_FRIEND_LIST                        = MSG_BASE+41;
    public static final int TYPE_GET_FRIEND                             = MSG_BASE+42;
    public static final int TYPE_SET_FRIEND                             = MSG_BASE+43;
    public static final int TYPE_GET_BLACK_LIST                         = MSG_BASE+44;
    public static final int TYPE_DELETE_BLACK_LIST_ENTRY                = MSG_BASE+45;
    public static final int TYPE_CREATE_GROUP                           = MSG_BASE+46;
    public static final int TYPE_DELETE_GROUP                           = MSG_BASE+47;
    public static final int TYPE_GET_GROUP_LIST                         = MSG_BASE+48;
    public static final int TYPE_GET_GROUP_ENTRIES                      = MSG_BASE+49;
    public static final int TYPE_GET_GROUP_INFO                         = MSG_BASE+50;
    public static final int TYPE_SET_GROUP                              = MSG_BASE+51;
    public static final int TYPE_GET_GROUP_MEMBER                       = MSG_BASE+52;
    public static final int TYPE_INVITE                                 = MSG_BASE+53;
    public static final int TYPE_DISMISS                                = MSG_BASE+54;
    public static final int TYPE_JOIN                                   = MSG_BASE+55;
    public static final int TYPE_LEAVE                                  = MSG_BASE+56;
    public static final int TYPE_GET_PEER_LIST                          = MSG_BASE+57;
    public static final int TYPE_SEND_MSG                               = MSG_BASE+58;
    public static final int TYPE_SEND_MSG_WITH_FILE                     = MSG_BASE+59;
    public static final int TYPE_GET_LAST_MSG                           = MSG_BASE+60;
    public static final int TYPE_GET_MSGS                               = MSG_BASE+61;
    public static final int TYPE_MODIFY_MSG                             = MSG_BASE+62;
    public static final int TYPE_DELETE_MSG                             = MSG_BASE+63;
    public static final int TYPE_READ_MSG                               = MSG_BASE+64;
    /**
     * This is 10065; TYPE_DOWNLOAD_FILE_FOR_MOMENT is 10094, so the two never match each other.
     */
    public static final int TYPE_DOWNLOAD_FILE                          = MSG_BASE+65;
    public static final int TYPE_SEARCH_PROFILE_FOR_GROUP               = MSG_BASE+66;
    public static final int TYPE_CREATE_MNT                             = MSG_BASE+67;
    public static final int TYPE_MODIFY_MNT                             = MSG_BASE+68;
    public static final int TYPE_SHARE_MNT                              = MSG_BASE+69;
    /**
     * Offset 70 is not assigned: TYPE_SHARE_MNT is 10069 and this is 10071. Codes only need to be
     * distinct, not contiguous, so a new type keeps that rule as long as it takes an offset no
     * other field uses.
     */
    public static final int TYPE_MODIFY_SHARE                           = MSG_BASE+71;
    public static final int TYPE_DELETE_OBJ                             = MSG_BASE+72;
    public static final int TYPE_GET_OBJS                               = MSG_BASE+73;
    /**
     * This is 10074; the related timeline codes sit at 10090, 10096, 10097 and 10131 to 10133,
     * each distinct.
     */
    public static final int TYPE_GET_TIMELINE                           = MSG_BASE+74;
    public static final int TYPE_COMMENT_OBJ                            = MSG_BASE+75;
    public static final int TYPE_REPLY_COMMENT                          = MSG_BASE+76;
    public static final int TYPE_GET_COMMENT                            = MSG_BASE+77;
    public static final int TYPE_MODIFY_COMMENT                         = MSG_BASE+78;
    public static final int TYPE_DELETE_COMMENT                         = MSG_BASE+79;
    public static final int TYPE_ADD_REMARK                             = MSG_BASE+80;
    public static final int TYPE_REMOVE_REMARK                          = MSG_BASE+81;
    public static final int TYPE_INVITE_NEW_MEMBER                      = MSG_BASE+82;
    public static final int TYPE_SEARCH_PROFILE_FOR_MEMBER_JOINED       = MSG_BASE+83;
    public static final int TYPE_FORWARD_MESSAGE                        = MSG_BASE+84;
    public static final int TYPE_GET_URL_FILTERS                        = MSG_BASE+85;
    public static final int TYPE_SEARCH_ID_LIST                         = MSG_BASE+86;
    public static final int TYPE_SEARCH_PROFILE_FOR_MOMENT              = MSG_BASE+87;
    public static final int TYPE_VERIFY_IDENTITY                        = MSG_BASE+88;
    public static final int TYPE_UPLOAD_IMAGE                           = MSG_BASE+89;
    public static final int TYPE_QUERY_TIMELINE                         = MSG_BASE+90;
    public static final int TYPE_FORGET_PWD                             = MSG_BASE+91;
    public static final int TYPE_CREATE_MNT_WITH_IMAGE                  = MSG_BASE+92;
    public static final int TYPE_CREATE_MNT_WITH_AUDIO                  = MSG_BASE+93;
    public static final int TYPE_DOWNLOAD_FILE_FOR_MOMENT               = MSG_BASE+94;
    public static final int TYPE_QUERY_OBJ                              = MSG_BASE+95;
    public static final int TYPE_GET_TIMELINE_PURE                      = MSG_BASE+96;
    public static final int TYPE_GET_TIMELINE_FETCH                     = MSG_BASE+97;
    /**
     * Declaration order and numeric order differ here: this is 10099 and the next line is 10098.
     * Java attaches no meaning to the order of these constant declarations, so only the values
     * matter.
     */
    public static final int TYPE_GET_MSGS_FOR_LOST_MESSAGE              = MSG_BASE+99;
    public static final int TYPE_UPLOAD_CONTACTS                        = MSG_BASE+98;
    public static final int TYPE_DOWNLOAD_STICKER_SNAPSHOT              = MSG_BASE+100;
    public static final int TYPE_DOWNLOAD_STICKER_TOPIC                 = MSG_BASE+101;
    public static final int TYPE_DOWNLOAD_STICKER_ZIP                   = MSG_BASE+102;
    public static final int TYPE_DOWNLOAD_STICKER_SINGLE                = MSG_BASE+103;
    /**
     * This is 10104; see TYPE_GET_SALT for the two other salt-related codes it must not be
     * confused with.
     */
    public static final int TYPE_GET_SALT_ONLY                          = MSG_BASE+104;
    public static final int TYPE_REQUEST_SERVICE_TOKEN                  = MSG_BASE+105;
    public static final int TYPE_REQUEST_MSG_IDS                        = MSG_BASE+106;
    public static final int TYPE_GET_TOKEN                              = MSG_BASE+107;
    public static final int TYPE_DOWNLOAD_MOMENT_THUMBNAIL              = MSG_BASE+108;
    public static final int TYPE_SET_USERPROFILE                        = MSG_BASE+109;
    public static final int TYPE_FEEDBACK_AUDIO_MODE                    = MSG_BASE+110;
    public static final int TYPE_DOWNLOAD_AVATAR                        = MSG_BASE+111;
    public static final int TYPE_REQUEST_GET_ALL_GROUP                  = MSG_BASE+112;
    public static final int TYPE_GET_CALL_HISTORIES                     = MSG_BASE+113;
    public static final int TYPE_BLOCK_FRIEND                           = MSG_BASE+114;
    public static final int TYPE_DELETE_FRIEND_AND_DELETE_BLOCK_ENTRY   = MSG_BASE+115;

    public static final int TYPE_GET_BROADCAST_MSG                      = MSG_BASE+116;
    public static final int TYPE_GET_DEVICE_LIST                        = MSG_BASE+117;
    public static final int TYPE_GET_DEVICE_INFO                        = MSG_BASE+118;
    public static final int TYPE_REMOVE_DEVICE                          = MSG_BASE+119;
    public static final int TYPE_GET_ROBOT_INFO                         = MSG_BASE+120;

    /**
     * Offsets 121 to 123 give 10121, 10122 and 10123. The set and get codes for the same settings
     * are separate values.
     */
    public static final int TYPE_SET_YOUTUBE_PARAMS                     = MSG_BASE+121;
    public static final int TYPE_GET_YOUTUBE_PARAMS                     = MSG_BASE+122;
    public static final int TYPE_SET_DEV_LIVE_STREAM                    = MSG_BASE+123;

    /**
     * This is 10124. The wider spacing before the equals sign affects only layout, not the value.
     */
    public static final int TYPE_GET_ROBOT_INFO_FOR_MEMBER_JOIN                      = MSG_BASE+124;
    public static final int TYPE_REQUEST_TOKEN_SSO                       = MSG_BASE+125;

    /**
     * This is 10126, placed after the 10125 declaration above, so the numeric run stays unbroken
     * from 10116 onward.
     */
    public static final int TYPE_GET_DEV_LIVE_STREAM                    = MSG_BASE+126;
    public static final int TYPE_STORE_WIFI_PWD                         = MSG_BASE+127;
    public static final int TYPE_FETCH_WIFI_PWD                         = MSG_BASE+128;
    public static final int TYPE_GET_MENU                               = MSG_BASE+129;

    public static final int TYPE_GET_AGENT_INFO                         = MSG_BASE+130;
    public static final int TYPE_GET_TIMELINE_INDEX                     = MSG_BASE+131;
    public static final int TYPE_GET_TIMELINE_INDEX_DETAIL              = MSG_BASE+132;
    public static final int TYPE_QUERY_TIMELINE_INDEX                   = MSG_BASE+133;
    /**
     * This is 10134, distinct from TYPE_GET_MENU at 10129.
     */
    public static final int TYPE_GET_GROUP_MENU                     = MSG_BASE+134;

    public static final int TYPE_GET_GROUP_SHORTCUT                     = MSG_BASE+135;
    public static final int TYPE_GET_AVAILABLE_AGENTS                   = MSG_BASE+136;

    public static final int TYPE_GET_PWSALT                             = MSG_BASE+137;
    public static final int TYPE_GENERATE_SALTED_PWD                    = MSG_BASE+138;
    public static final int TYPE_GET_TICKET_PUBLIC_KEY                  = MSG_BASE+139;
    public static final int TYPE_REPORT_CALL_RESULT                     = MSG_BASE+140;
    public static final int TYPE_SET_FRIENDS                            = MSG_BASE+141;
    public static final int TYPE_INVITE_MULTI_MEMBER                    = MSG_BASE+142;

    /**
     * This is 10143. Offset 144 is not skipped; it is declared a few lines below, after 145 and
     * 146.
     */
    public static final int TYPE_BATCH_DISMISS                          = MSG_BASE+143;

    /**
     * Offsets in this group run 145, 146, then 144 on the SET line, then 147. Checked one by one,
     * 144 through 147 are each used exactly once, so the shuffled order causes no duplicate.
     */
    public static final int TYPE_GET_PROFILE_BOT                        = MSG_BASE+145;
    public static final int TYPE_GET_PROFILE_BOT_LIST                   = MSG_BASE+146;
    public static final int TYPE_SET_PROFILE_BOT                        = MSG_BASE+144;
    public static final int TYPE_GET_RECOMMEND_GROUP                    = MSG_BASE+147;

    public static final int TYPE_MODIFY_MNT_WITH_IMAGE                  = MSG_BASE+148;
    public static final int TYPE_MODIFY_MNT_WITH_AUDIO                  = MSG_BASE+149;

    /**
     * From here the declarations drop the column alignment; the values still continue in sequence
     * from 10150 to 10153.
     */
    public static final int TYPE_HANDUP_CONFERENCE_STATE = MSG_BASE+150;
    public static final int TYPE_DOWNLOAD_MOMENT_IMAGE = MSG_BASE+151;
    public static final int TYPE_REPORT_DETAIL = MSG_BASE+152;
    /**
     * At 10153 this is the highest operation code. New offsets up to 998 stay below TYPE_NEW_IM at
     * 10999; an offset of 999 would duplicate it.
     */
    public static final int TYPE_CREATE_REPORT_WITH_IMAGE = MSG_BASE+153;



    // Notifies UI of incoming messages.
    public static final int TYPE_NEW_IM = MSG_BASE + 999;

    // Everything is good.
    public static final int OP_OK               = 0;

    // Something is not good (server error, e.g.).
    public static final int OP_BAD              = 1;

    // User want to call in an illegal number (too long, e.g.).
    public static final int OP_ILLEGAL_NUMBER   = 2;

    // Pincode requested too many times
    public static final int OP_PINCODE_OVERCOUNT = 3;

    // Too many PIN code validation errors
    public static final int OP_VALIDATION_OVERCOUNT = 4;

}
