/*
 * Defines the integer what codes for UI event Messages. Each area gets a base of BASE_TYPE
 * (9000000) plus a multiple of 10000, and its own codes count up from that base: contact data
 * changed is 9010000, sync success 9010001 and sync error 9010002. Calllog sits at BASE_TYPE + 1,
 * which is 9000001, inside the block below the first area base. Bases are not declared in numeric
 * order (familiar at +110000 follows profile at +120000), so a clash check means comparing
 * offsets, not reading top to bottom. UpgradeManager posts WHAT_CHECK_APP_UPGRADE with arg1 1, 0,
 * -1 or -2.
 */
package com.elvefen.faces.android.manager.impl;

/**
 * the event type
 */
public class UiEventType {

    /**mark*/
    private static final int BASE_TYPE                            = 9000000;

    /**request id*/
    public static final String KEY_REQUESTID = "key.requestid";

    /**********************************contact***************************************************/
    /**on contact data changed*/
    public static final int     WHAT_CONTACT_DATA_CHANGED       = BASE_TYPE + 10000;

    /**
     * the contact sync success
     * */
    public static final int     WHAT_CONTACT_SYN_SUCCESS = WHAT_CONTACT_DATA_CHANGED + 1;

    /**
     * the contact sync fail
     * */
    public static final int     WHAT_CONTACT_SYN_ERROR = WHAT_CONTACT_DATA_CHANGED + 2;

    /***********************************calllog*********************************************************/
    public static final int     WHAT_CALLLOG_SYS_CHANGE         = BASE_TYPE + 1;

    /**********************************check app upgrade*****************************************************************/
    public static final int     WHAT_CHECK_APP_UPGRADE          = BASE_TYPE + 20000;

    /**
     * This is 9020001, one above WHAT_CHECK_APP_UPGRADE. It is written from BASE_TYPE rather than
     * from that constant, so moving the check code would not move this one.
     */
    public static final int     WHAT_DOWNLOAD_APK               = BASE_TYPE + 20001;

    /**********************************mms****************************************************************/
    public static final int     WHAT_MMS_BASE                   = BASE_TYPE + 30000;

    /**********************************vcard****************************************************************/
    public static final int     WHAT_VCARD_BASE                 = BASE_TYPE + 40000;

    /**********************************stckier****************************************************************/
    public static final int     WHAT_STICKER_BASE               = BASE_TYPE + 50000;

    /**********************************call****************************************************************/
    public static final int     WHAT_CALL_BASE                 = BASE_TYPE + 60000;

    /**********************************moments****************************************************************/
    public static final int     WHAT_MOMENTS_BASE                   = BASE_TYPE + 70000;

    /**********************************freepp friends****************************************************************/
    public static final int     WHAT_FREEPP_FRIENDS_BASE                   = BASE_TYPE + 90000;

    /**********************************system notification****************************************************************/
    public static final int     WHAT_SYSTEM_NOTIFICATION_BASE                   = BASE_TYPE + 100000;

    /**********************************nim profile****************************************************************/
    public static final int     WHAT_NIM_PROFILE_BASE                   = BASE_TYPE + 120000;

    /**********************************nim familiar****************************************************************/
    public static final int     WHAT_FAMILLIAR_MESSAGE_BASE                   = BASE_TYPE + 110000;

    /**********************************nim friend****************************************************************/
    public static final int     WHAT_NIM_FRIEND_BASE                   = BASE_TYPE + 130000;

    /**********************************nim Invitation****************************************************************/
    public static final int     WHAT_NIM_INVITATION_BASE                   = BASE_TYPE + 140000;

    /**********************************nim Group****************************************************************/
    public static final int     WHAT_NIM_GROUP_BASE                   = BASE_TYPE + 150000;

    /**********************************nim message****************************************************************/
    public static final int     WHAT_NIM_MESSAGE_BASE                   = BASE_TYPE + 160000;

    /**********************************message attachment****************************************************************/
    public static final int     WHAT_NIM_FILE_BASE                   = BASE_TYPE + 170000;

    /******************************************error command*******************************************************/
    public static final int     WHAT_NIM_ERROR_COMMAND_BASE       = BASE_TYPE + 180000;

    /**********************************nim progress update****************************************************************/
    public static final int     WHAT_NIM_PROGRESS_UPDATE_BASE                   = BASE_TYPE + 190000;

    /**
     * The last three bases are 9200000, 9210000 and 9220000. Each leaves 9999 codes above it
     * before the next base, and even the largest sits far below Integer.MAX_VALUE, so more
     * 10000-wide bases can follow without overflow.
     */
    public static final int     WHAT_NIM_DEVICE_BASE                   = BASE_TYPE + 200000;
    /**
     * Account codes may run from 9210000 up to 9219999 before reaching the next base.
     */
    public static final int     WHAT_NIM_ACCOUNT_BASE                   = BASE_TYPE + 210000;
    /**
     * At 9220000 this is the highest base, so an area added above it starts at 9230000.
     */
    public static final int     WHAT_NIM_JSC_BASE                   = BASE_TYPE + 220000;
}
