/*
 * Holds the shared constants for the conversation and message screens: integer message codes,
 * intent action strings, bundle keys, database result codes and a paging limit. Every int code is
 * MSG_BASE plus a fixed offset, and the offsets are unique within the class, so a handler can
 * switch on Message.what without ambiguity. The offsets here go up to 300, which keeps them well
 * below 9190000, the next base in use in this package. The string constants are compared as plain
 * text, so the sender and the receiver must use the same constant.
 */
package com.elvefen.faces.android.manager.message.nim;

public class MessageUiMessage {
	/**
	 * Base for every int code below. For example, CONV_REFRESH_VIEW = 9160000 + 20 = 9160020.
	 * Offsets are not in order and some values are skipped, so check that a new offset is unused
	 * before adding it.
	 */
	private static final int MSG_BASE = 9160000;

	public static final int CONV_REFRESH_VIEW = MSG_BASE + 20;
	public static final int CONV_DELETE_SINGLE = MSG_BASE + 21;
	public static final int CONV_DELETE_ALL = MSG_BASE + 22;
	public static final int CONV_APPLY = MSG_BASE + 23;
	public static final int CONV_GET_INFO = MSG_BASE + 24;
	public static final int CONV_JOINED_GROUP = MSG_BASE + 25;
	public static final int CONV_MEMBER_JOINED = MSG_BASE + 26;
	public static final int CONV_LEFT_GROUP = MSG_BASE + 27;
	public static final int CONV_MEMBER_LEFT = MSG_BASE + 28;
	public static final int CONV_GET_DISPLAYNAME_FINISHED = MSG_BASE + 33;
	public static final int CONV_GET_DRAFT = MSG_BASE + 34;
	/**
	 * Offset 300 lies far from the other conversation codes (20 to 34), so it cannot clash with
	 * them as new codes are added in that range.
	 */
	public static final int CONV_SETTING_GROUP = MSG_BASE + 300;


	/**
	 * Action strings for intents or broadcasts. A receiver matches them by exact text, so changing
	 * a value breaks delivery unless both sides use the constant.
	 */
	public static final String ACTION_SEND_MESSAGE = "com.quarovex.freeppmobile.android.action.send.message";
	public static final String ACTION_RETRIEVE_MESSAGE = "com.quarovex.freeppmobile.android.action.retrieve.message";
	public static final String ACTION_SEND_GET_DEVICE_PROP_SIGNAL = "com.quarovex.freeppmobile.android.action.send.get.device.prop.signal";
	public static final String ACTION_SEND_READ = "com.quarovex.freeppmobile.android.action.send.read";
	public static final String ACTION_SEND_SIG_PUSH_MSG = "com.quarovex.freeppmobile.android.action.send.sig";

	/**
	 * Bundle keys. The key is the string value, not the constant name, so KEY_CONVERSION_ID reads
	 * and writes "key.conversation.id".
	 */
	public static final String KEY_MESSAGE = "key.message";
	public static final String KEY_MESSAGE_ID = "key.message.id";
	public static final String KEY_SEND_MESSAGE_TAG = "key.send.message.tag";
	public static final String KEY_BASE_MESSAGE = "key.base.message";
	public static final String KEY_MESSAGE_PATH = "key.message.path";
	public static final String KEY_MEMBER_ID = "key.member.id";

	public static final String KEY_CONVERSION_ID = "key.conversation.id";
	public static final String KEY_PROFILE_ID = "key.profile.id";
	public static final String KEY_PEER_PROFILE_ID = "key.peer.profile.id";
	public static final String KEY_MESSAGE_ID_LIST = "key.message.id.list";
	public static final String KEY_MESSAGE_TAG = "key.message.tag";

	/**
	 * Upper bound on messages fetched in one query. The two DB_RESULT codes give success as 0 and
	 * failure as -100.
	 */
	public static final int LIMIT_FOR_GET_MSGS = 100;
	public static final int DB_RESULT_SUCCESS = 0;
	public static final int DB_RESULT_FAILED = -100;

	public static final int MSG_STATE_CHANGE = MSG_BASE + 67;

	public static final int MSG_SEND_MMS = MSG_BASE + 55;
	public static final int MSG_RECEIVE_MMS = MSG_BASE + 57;
	public static final int MSG_DELETE_SINGLE = MSG_BASE + 63;
	public static final int MSG_DELETE_ALL = MSG_BASE + 64;

	public static final int MSG_PLAY_PLAYING_AUDIO = MSG_BASE + 69;
	public static final int MSG_PLAY_STOP_AUDIO = MSG_BASE + 70;
	public static final int PROCESS_BATCH_MRD = MSG_BASE + 61;
	public static final int MSG_INIT_CONVINFO_FINISH = MSG_BASE + 51;
	public static final int UPDATE_CONTACTS_INFO_FINISHED = MSG_BASE + 71;
	public static final int GET_CONV_INFO_FINISH = MSG_BASE + 54;
	public static final int RANDOM_CALL_TIMEOUT = MSG_BASE + 38;
	public static final int MEETING_START = MSG_BASE + 37;
	public static final int MEETING_STOP = MSG_BASE + 36;
	public static final int MEETING_UPDATE = MSG_BASE + 35;
	public static final int GET_ALL_MSGS_FINISH = MSG_BASE + 72;
	public static final int RECONNECT_FINISH = MSG_BASE + 73;

	public static final int MSG_DOWNLOAD_IMAGE_FINISH = MSG_BASE + 74;
	public static final int MSG_DOWNLOAD_ANYFILE_FINISH = MSG_BASE + 77;
	public static final int MSG_DOWNLOAD_VIDEO_FINISH = MSG_BASE + 78;

	public static final int MSG_SEND_SD_NOT_EXIST = MSG_BASE + 75;
	public static final int MSG_SEND_SD_ERROR = MSG_BASE + 76;
	public static final int MSG_OPEN_RECORD_LAYOUT = MSG_BASE + 79;
	public static final int MSG_OPEN_STICKER_LAYOUT = MSG_BASE + 80;
	public static final int MSG_LOAD_DATA_FINISH = MSG_BASE + 81;
	public static final int MSG_LOAD_HISTORY_DATA_FINISH = MSG_BASE + 82;

	public static final int IMAGE_COMPRESS_FAILED = MSG_BASE + 83;
	public static final int UPDATE_VCARDS_INFO_FINISHED = MSG_BASE + 84;

	public static final int HIDDEN_TIP_NEWMSG = MSG_BASE + 85;
	public static final int SHOW_CONFIRM_WINDOW = MSG_BASE + 86;
	public static final int SHOW_MASS_IMAGE = MSG_BASE + 87;
	public static final int SHOW_MASS_VIDEO = MSG_BASE + 88;

	/**
	 * Bundle keys for the meeting codes. The stored text is spelled "meetting", and any reader
	 * must use that exact spelling.
	 */
	public static final String MEETING_ID = "meetting.id";
	public static final String MEETING_UPDATE_INVITEE = "meetting.update.invitee";
	public static final String MEETING_UPDATE_MEMBERS = "meetting.update.members";

	/**
	 * Offsets from 200 upward are for list scrolling, friend and broadcast events, and the message
	 * withdraw state.
	 */
	public static final int SCROLL_LISTVIEW_BOTTOM = MSG_BASE + 200;
	public static final int SCROLL_LISTVIEW_AITE = MSG_BASE + 201;
	public static final int SCROLL_VISIBLE_AITE = MSG_BASE + 202;
	public static final int FRIEND_ADD = MSG_BASE + 203;

	public static final int USERBROAD_FINISH = MSG_BASE + 204;
	public static final int MSG_STATE_CHANGE_WITHDRAW = MSG_BASE + 205;
	public static final int MSG_STATE_CHANGE_WITHDRAW_FAIL = MSG_BASE + 206;
}
