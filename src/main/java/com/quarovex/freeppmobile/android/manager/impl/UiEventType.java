/*
 * Defines the integer event codes used as Handler message values and UiEventCenter payloads,
 * grouped in blocks offset from one base so features do not collide.
 */
package com.quarovex.freeppmobile.android.manager.impl;

public class UiEventType {
    /**
     * Each feature gets a block 10000 apart above 9000000: contact 9010000, upgrade 9020000, MMS
     * 9030000, vCard 9040000, sticker 9050000, call 9060000.
     */
    private static final int BASE_TYPE = 9000000;
    public static final int WHAT_CONTACT_DATA_CHANGED = BASE_TYPE + 10000;
    /**
     * Sync results follow the contact base: success is 9010001 and error is 9010002.
     */
    public static final int WHAT_CONTACT_SYN_SUCCESS = WHAT_CONTACT_DATA_CHANGED + 1;
    public static final int WHAT_CONTACT_SYN_ERROR = WHAT_CONTACT_DATA_CHANGED + 2;

    /**
     * The call-log change code, 9000001, sits inside the base block itself.
     */
    public static final int WHAT_CALLLOG_SYS_CHANGE = BASE_TYPE + 1;
    
    public static final int WHAT_CHECK_APP_UPGRADE = BASE_TYPE + 20000;
    
    public static final int WHAT_DOWNLOAD_APK = WHAT_CHECK_APP_UPGRADE + 1;
    
    public static final int WHAT_VCARD_BASE = BASE_TYPE + 40000;
    
    public static final int WHAT_MMS_BASE = BASE_TYPE + 30000;
    
    public static final int WHAT_STICKER_BASE = BASE_TYPE + 50000;
    
    public static final int WHAT_CALL_BASE = BASE_TYPE +60000;
}
