/*
 * Holds the message codes for friend and blacklist results, numbered 9130000 plus an offset from 1
 * to 8, along with the bundle key for the request code.
 */
package com.elvefen.faces.android.manager.message.nim;

public class NIMFriendUiMessage {
	public static final String KEY_REQUEST_CODE = "key.request.code";
	/**
	 * The base differs from the profile base (9120000), but KEY_REQUEST_CODE has the same string
	 * value in both classes.
	 */
	private static final int MSG_BASE = 9130000;
	public static final int MSG_GET_FRIENDLIST_WHAT = MSG_BASE + 1;
	public static final int MSG_ADD_FRIEND_WHAT = MSG_BASE + 2;
	public static final int MSG_DELETE_FRIEND_WHAT = MSG_BASE + 3;
	public static final int MSG_GET_BLACKLIST_WHAT = MSG_BASE + 4;
	public static final int MSG_DELETE_BLACKLIST_ENTRY_WHAT = MSG_BASE + 5;
	public static final int MSG_BLOCK_FRIEND_WHAT = MSG_BASE + 6;
	public static final int MSG_DELETE_FRIEND_AND_DELETE_BLOCK_ENTRY_WHAT = MSG_BASE + 7;
	public static final int MSG_SET_FRIEND_ALIAS_WHAT = MSG_BASE + 8;
}
