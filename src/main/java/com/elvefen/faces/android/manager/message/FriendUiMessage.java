/*
 * Friend-list codes at 9090001 and 9090002 from a private base, plus one string key constant.
 */
package com.elvefen.faces.android.manager.message;

public class FriendUiMessage {
    private static final int MSG_BASE = 9090000;

    public static final String KEY_REQUEST_CODE        = "key.request.code";
    
    public static final int MSG_REFRESH_FRIEND_WHAT           = MSG_BASE + 1;
    public static final int MSG_CONTACT_IMPORT_WHAT           = MSG_BASE + 2;
}
