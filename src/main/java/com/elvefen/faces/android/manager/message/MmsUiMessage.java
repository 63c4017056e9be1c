/*
 * Integer message codes, each an offset from a private base of 9030000. Offsets are grouped in
 * blocks (1 to 3, the 10s, 20s, 50s to 70s, 100s, 130s to 170, and 200s), and every value in the
 * class is distinct, though some blocks are declared out of numeric order.
 */
package com.elvefen.faces.android.manager.message;

public class MmsUiMessage {
    /**
     * Private, so callers use only the named codes; the highest offset, 207, keeps every code
     * inside the 9030000 to 9039999 range.
     */
    private static final int MSG_BASE                         = 9030000;

    /**
     * Offsets 1 to 3 (9030001 to 9030003); offsets 4 to 9 are free.
     */
    public  static final int MSG_SEND_SELF                    = MSG_BASE + 1;
    public  static final int MSG_SEND_SD_NOT_EXIST            = MSG_BASE + 2;
    public  static final int MSG_SEND_SD_ERROR                = MSG_BASE + 3;
    
    //sum 10 get something
    public  static final int SPEC_GET_INFO                    = MSG_BASE + 10;
    /**
     * Offsets 12 to 19 are free before the conversation block.
     */
    public  static final int SPEC_GET_HEADER_IMG              = MSG_BASE + 11;
    
    /**
     * Conversation codes run without gaps from 20 to 34, so CONV_GET_LAST_TO_TOP_MSG is 9030034;
     * offsets 35 to 50 are unused.
     */
    public  static final int CONV_REFRESH_VIEW                = MSG_BASE + 20;
    public  static final int CONV_DELETE_SINGLE               = MSG_BASE + 21;
    public  static final int CONV_DELETE_ALL                  = MSG_BASE + 22;
    public  static final int CONV_APPLY                       = MSG_BASE + 23;
    public  static final int CONV_GET_INFO                    = MSG_BASE + 24;
    public  static final int CONV_MODIFY_CONVNAME             = MSG_BASE + 25;
    public  static final int CONV_JOIN_USER                   = MSG_BASE + 26;
    public  static final int CONV_LEAVE_USER                  = MSG_BASE + 27;
    public  static final int CONV_INVITE_USER                 = MSG_BASE + 28;
    public  static final int CONV_QUIT                        = MSG_BASE + 29;
    public  static final int CONV_KICK_OUT                    = MSG_BASE + 30;
    public  static final int CONV_GET_CONTACTS_FINISHED       = MSG_BASE + 31;
    public  static final int CONV_GET_VCARDS_FINISHED         = MSG_BASE + 32;
    public  static final int CONV_GET_DRAFT                   = MSG_BASE + 33;
    public  static final int CONV_GET_LAST_TO_TOP_MSG         = MSG_BASE + 34;
    
    /**
     * This block covers 51 to 74 with no gaps, though 67 and 68 are declared swapped below.
     */
    public  static final int MSG_INIT_CONVINFO_FINISH         = MSG_BASE + 51;
    public  static final int MSG_LOAD_DATA_FINISH             = MSG_BASE + 52;
    public  static final int MSG_LOAD_HISTROY_DATA_FINISH     = MSG_BASE + 53;
    public  static final int GET_CONV_INFO_FINISH             = MSG_BASE + 54;
    public  static final int MSG_SEND_MMS                     = MSG_BASE + 55;
    public  static final int RESEND_SENDFAILED_MSG            = MSG_BASE + 56;
    public  static final int MSG_RECEIVE_MMS                  = MSG_BASE + 57;
    public  static final int HIDDEN_TIP_NEWMSG                = MSG_BASE + 58;
    public  static final int HIDDEN_TIP_NEWMSG_TIMER          = MSG_BASE + 59;
    public  static final int PROCESS_BATCH_MRV                = MSG_BASE + 60; // mmsRecord variable resetting time
    public  static final int PROCESS_BATCH_MRD                = MSG_BASE + 61; // mmsRecord data receiving time
    public  static final int PROCESS_BATCH_MMS_AND_MMG        = MSG_BASE + 62; // mms & mmg batch persisting time
    public  static final int MSG_DELETE_SINGLE                = MSG_BASE + 63;
    public  static final int MSG_DELETE_ALL                   = MSG_BASE + 64;
    public  static final int MSG_DOWNLOAD_THUMNAIL            = MSG_BASE + 65;
    public  static final int MSG_DOWNLOAD_ATTACHMENT          = MSG_BASE + 66;
    /**
     * Value 9030068 is declared before MSG_STATE_CHANGE at 9030067; declaration order does not
     * affect the values, so check by value, not position, when adding codes.
     */
    public  static final int MSG_SELECTED_EMOJI               = MSG_BASE + 68;
    public  static final int MSG_STATE_CHANGE                 = MSG_BASE + 67;
    public  static final int MSG_PLAY_PLAYING_AUDIO           = MSG_BASE + 69;
    public  static final int MSG_PLAY_STOP_AUDIO              = MSG_BASE + 70;
    public  static final int UPDATE_CONTACTS_INFO_FINISHED    = MSG_BASE + 71;
    public  static final int UPDATE_VCARDS_INFO_FINISHED      = MSG_BASE + 72;
    public  static final int MSG_DELETE_MULT                  = MSG_BASE + 73;
    /**
     * 74 is the last code of this block; offsets 75 to 100 are free.
     */
    public  static final int CONV_REFRESH_COMPARE             = MSG_BASE + 74;
    //share
    public  static final int IMAGE_COMPRESS_SUCCESS           = MSG_BASE + 101;
    public  static final int IMAGE_COMPRESS_FAILED            = MSG_BASE + 102;
    public  static final int IMAGE_CONTENT_UNNORMAL           = MSG_BASE + 103;
    public  static final int SHARE_INIT_CONTACTS_DATA_FINISH  = MSG_BASE + 104;
    public  static final int SHARE_LOAD_VCARDS_FINISH         = MSG_BASE + 105;
    public  static final int SHARE_QUERY_FINISH               = MSG_BASE + 106;
    public  static final int SHARE_QUERY_CONVS_FINISH         = MSG_BASE + 107;
    public  static final int SHARE_QUERY_GROUP_FINISH         = MSG_BASE + 108;
    /**
     * Codes 201 to 207 are the highest values in the class, e.g. IAX_VIDEO_CALL_OUT is 9030207.
     */
    public  static final int SCROLL_LISTVIEW_TOP              = MSG_BASE + 201;
    public  static final int SCROLL_LISTVIEW_BOTTOM           = MSG_BASE + 202;
    public  static final int SHOW_CONFIRM_WINDOW              = MSG_BASE + 203;
    public  static final int DOWNLOAD_LAUNCH_IMAGE_FINISH     = MSG_BASE + 204;
    public  static final int DOWNLOAD_LAUNCH_IMAGE            = MSG_BASE + 205;
    public  static final int IAX_AUDIO_CALL_OUT               = MSG_BASE + 206;
    public  static final int IAX_VIDEO_CALL_OUT               = MSG_BASE + 207;
    /**
     * Group query codes take 151 to 153 and the sync code below takes 150, so the block spans 150
     * to 153 even though it starts at 151 in the listing.
     */
    public  static final int QUERY_GROUP_MEMBERS_FINISH       = MSG_BASE + 151;
    public  static final int QUERY_GROUP_CONTACTS_FINISH      = MSG_BASE + 152;
    public  static final int QUERY_GROUP_VCARDS_FINISH        = MSG_BASE + 153;
    public  static final int SYNC_GROUP_CONVINFO_AND_USERINFO = MSG_BASE + 150;
    //Selected Total
    public  static final int SELECTED_TOTAL_CONTACTS_DATA_FINISH  = MSG_BASE + 130;
    /**
     * Together with the line above, these fill 130 to 133, between the share and group blocks.
     */
    public  static final int SELECTED_VCARDS_FINISH      = MSG_BASE + 131;
    public  static final int SELECTED_CONTACT_QUERY_FINISH  = MSG_BASE + 132;
    public  static final int SELECTED_CONTACT_GRIDVIEW_LAST   = MSG_BASE + 133;
    /**
     * A lone code at offset 170 (9030170); offsets 154 to 169 and 171 to 200 stay free.
     */
    public  static final int GET_RECOMMENDIMG_FINISH          = MSG_BASE + 170;
}
