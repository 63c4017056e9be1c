/*
 * Declares seven invitation message codes, 9140001 to 9140007, and a "key.request.code" Bundle
 * key.
 */
package com.elvefen.faces.android.manager.message.nim;

public class InvitationUiMessage {
    /**
     * This base keeps the codes apart from the 9150000 group range and the 9170000 file range.
     */
    private static final int MSG_BASE = 9140000;

    public static final int MSG_GET_INVITATION_WHAT = MSG_BASE + 1;
    public static final int MSG_ACCEPT_INVITATION_WHAT = MSG_BASE + 2;
    public static final int MSG_REJECT_INVITATION_WHAT = MSG_BASE + 3;
    public static final int MSG_BLOCK_INVITATION_WHAT = MSG_BASE + 4;
    public static final int MSG_USER_GET_INVITATION_WHAT = MSG_BASE + 5;
    public static final int MSG_USER_ACCEPT_INVITATION_WHAT = MSG_BASE + 6;
    public static final int MSG_USER_REJECT_INVITATION_WHAT = MSG_BASE + 7;

    public static final String KEY_REQUEST_CODE = "key.request.code";
}
