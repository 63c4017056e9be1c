/*
 * Holds the message codes for profile results, each 9120000 plus an offset from 1 to 12, and the
 * bundle keys that carry the request code, the payload and a URL.
 */
package com.elvefen.faces.android.manager.message.nim;

public class NIMProfileUiMessage {
    private static final int MSG_BASE = 9120000;
    /**
     * the nim request code which got by request such as MessageConfig.RequestId
     */
    public static final String KEY_REQUEST_CODE = "key.request.code";
    public static final String KEY_DATA = "key.data";
    public static final String KEY_URL = "key.url";

    public static final int MSG_GET_PROFILE_LIST_WHAT = MSG_BASE + 1;
    public static final int MSG_CHANGE_PROFILE_WHAT = MSG_BASE + 2;
    public static final int MSG_CREATE_PROFILE_WHAT = MSG_BASE + 3;
    public static final int MSG_DELETE_PROFILE_WHAT = MSG_BASE + 4;
    public static final int MSG_GET_PROFILE_WHAT = MSG_BASE + 5;
    public static final int MSG_SET_PROFILE_WHAT = MSG_BASE + 6;
    public static final int MSG_SEARCH_PROFILE_WHAT = MSG_BASE + 7;
    public static final int MSG_SEARCH_PROFILE_FOR_MOMENT_WHAT = MSG_BASE + 8;
    public static final int MSG_SEARCH_IDENTITY_LIST_WHAT = MSG_BASE + 9;
    public static final int MSG_FORGET_PWD_WHAT = MSG_BASE + 10;
    public static final int MSG_UN_READ_RED_DOT_WHAT = MSG_BASE + 11;
    /**
     * Posted with an empty bundle on "NIM_PROFILE_TOPIC" by AiBotProfileManager when the current
     * bot profile is written.
     */
    public static final int MSG_AI_BOT_PROFILE_CHANGE_WHAT = MSG_BASE + 12;

}
