/*
 * Holds the message codes and Bundle keys for group operations and has no send methods; code that
 * builds or reads group messages sets what to one of these constants and fills or reads the Bundle
 * under these keys.
 */
package com.elvefen.faces.android.manager.message.nim;

public class GroupUiMessage {
    private static final int MSG_BASE = 9150000;

    /**
     * Each code is MSG_BASE plus 1 through 18, giving 9150001 to 9150018 with no gaps or repeats.
     */
    public static final int MSG_CREATE_GROUP_WHAT = MSG_BASE + 1;
    public static final int MSG_DELETE_GROUP_WHAT = MSG_BASE + 2;
    public static final int MSG_GET_GROUP_LIST_WHAT = MSG_BASE + 3;
    public static final int MSG_GET_GROUP_INFO_WHAT = MSG_BASE + 4;
    public static final int MSG_GET_GROUP_MEMBER_WHAT = MSG_BASE + 5;
    public static final int MSG_SET_GROUP_WHAT = MSG_BASE + 6;
    public static final int MSG_INVITE_WHAT = MSG_BASE + 7;
    public static final int MSG_DISMISS_WHAT = MSG_BASE + 8;
    public static final int MSG_JOIN_WHAT = MSG_BASE + 9;
    public static final int MSG_LEAVE_WHAT = MSG_BASE + 10;
    public static final int MSG_SEARCH_PROFILE_WHAT = MSG_BASE + 11;
    public static final int MSG_INVITE_NEW_MEMBER_WHAT = MSG_BASE + 12;
    public static final int MSG_INVITE_NEW_MEMBER = MSG_BASE + 13;
    public static final int MSG_INVITE_DISMISS = MSG_BASE + 14;
    public static final int MSG_SEARCH_PROFILE_FOR_MEMBER_JOINED_WHAT = MSG_BASE + 15;
    public static final int MSG_INVITE_MULTI_MEMBER_WHAT = MSG_BASE + 16;
    public static final int MSG_BATCH_DISMISS_WHAT = MSG_BASE + 17;
    public static final int MSG_GET_GROUPINFO_WHAT = MSG_BASE + 18;

    public static final String KEY_GROUP_NAME = "key.group.name";
    public static final String KEY_GROUP_NUMBER = "key.group.number";
    public static final String KEY_MEMBER_LIST = "key.member.list";
    public static final String KEY_GROUP_EXIST = "key.group.exist";
    public static final String KEY_PROFILE_ID = "key.profile.id";
    public static final String KEY_PROPOSER_ID = "key.proposer.id";
    public static final String KEY_GROUP_ID = "key.group.id";
    /**
     * Has the same string as the request-code keys in FilePushMessage and InvitationUiMessage, so
     * a value put under any of them reads back under the others.
     */
    public static final String KEY_REQUEST_CODE = "key.request.code";
    public static final String KEY_MEMBER_ID = "key.member.id";

}
