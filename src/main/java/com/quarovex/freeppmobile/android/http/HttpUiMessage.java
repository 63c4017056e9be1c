/*
 * Holds integer codes for HTTP request types and for operation results. Most request codes are
 * MSG_BASE plus a small offset, and the later ones are written as full numbers in the same range,
 * for example TYPE_SEND_MMS at 10058. Every TYPE_ value differs from the others, so each value
 * maps back to one name. The OP_ codes form a separate range from 0 to 4.
 */
package com.quarovex.freeppmobile.android.http;

public class HttpUiMessage {
	/**
	 * Offset for the request codes: TYPE_VALIDATE is 15 + 10000 = 10015.
	 */
	private static final int MSG_BASE = 10000;

	/**
	 * At 400 this is the one TYPE_ code outside the 10000-based range.
	 */
	public static final int TYPE_UPDATE_DOWNLOAD_PROGRESS = 400;
	
	public static final int TYPE_VALIDATE = 15 + MSG_BASE;
	public static final int TYPE_SMS_PINCODE = 11 + MSG_BASE;
	public static final int TYPE_VOICE_PINCODE = 13 + MSG_BASE;
	public static final int TYPE_CHECK_UPGRADE = 17 + MSG_BASE;
	public static final int TYPE_REGISTER = 18 + MSG_BASE;
	public static final int TYPE_CHECK_ACCOUNT = 19 + MSG_BASE;
	public static final int TYPE_REGISTER_ACCOUNT = 20 + MSG_BASE;
	public static final int TYPE_LOGIN_ACCOUNT = 21 + MSG_BASE;
	public static final int TYPE_LOGIN = 16 + MSG_BASE;
	public static final int TYPE_UPDATE_EMAIL = 22 + MSG_BASE;
	public static final int TYPE_APPLY_EMAIL = 26 + MSG_BASE;
	public static final int TYPE_GET_PINCODE = 24 + MSG_BASE;
	public static final int TYPE_VALIDATE_PINCODE = 25 + MSG_BASE;
	public static final int TYPE_VALIDATE_EMAIL = 27 + MSG_BASE;
	public static final int TYPE_CHANGE_PASSWORD = 28 + MSG_BASE;
	public static final int TYPE_RESET_PASSWORD = 29 + MSG_BASE;
	/**
	 * Offsets do not follow declaration order; TYPE_GETMESSAGE (10063) is declared after
	 * TYPE_ACK_MESSAGE (10064), so check the numbers, not the order, before taking a new value.
	 */
	public static final int TYPE_ACK_MESSAGE = 64 + MSG_BASE;
	public static final int TYPE_GETMESSAGE = 63 + MSG_BASE;
	public static final int TYPE_SEND_MULTI_MESSAGE = 61 + MSG_BASE;
	public static final int TYPE_CHECK_MYPROFILE = 62 + MSG_BASE;
	
	public static final int TYPE_DOWNLOAD_STICKER = 31 +MSG_BASE;
	public static final int TYPE_UIRETRIEVE_MESSAGE=32 + MSG_BASE;
    public static final int TYPE_DOWNLOAD_STICKERPACKAGE = 33 +MSG_BASE;
    public static final int TYPE_DOWNLOAD_ATTACHMENT = 34 +MSG_BASE;
    public static final int TYPE_DOWNLOAD_THUMBNAIL = 35 +MSG_BASE;
    public static final int TYPE_DOWNLOAD_SERVICE_ICON = 36 +MSG_BASE;
    public static final int TYPE_DOWNLOAD_STKPKG_ICON = 37 +MSG_BASE;
    public static final int TYPE_DOWNLOAD_STKPKG_SNAPSHOT = 38 +MSG_BASE;
    
	public static final int TYPE_DOWNLOAD_APK = 39 + MSG_BASE;
    public static final int TYPE_SEND_MESSAGE = 40 + MSG_BASE;
    public static final int TYPE_RETRIEVE_MESSAGE = 41 + MSG_BASE;
	public static final int TYPE_LOAD_VACARD_PHOTO = 42 + MSG_BASE;
	public static final int TYPE_UPLOAD_VCARD_PHOTO = 43 + MSG_BASE;
	public static final int TYPE_UPLOAD_VCARD_NICK_NAME = 44 + MSG_BASE;
	public static final int TYPE_UPLOAD_FILE = 45 + MSG_BASE;
	public static final int TYPE_LOAD_MY_VACARD_PHOTO = 60 + MSG_BASE;
	/**
	 * Literal values from here on; 10058 equals MSG_BASE + 58 and sits among the offset-based
	 * codes.
	 */
	public static final int TYPE_SEND_MMS = 10058;
	public static final int TYPE_SYNC_PART_CONTACT = 10056;
	public static final int TYPE_SYNC_ALL_CONTACT = 10055;
	public static final int TYPE_LOAD_VCARD = 10046;
	public static final int TYPE_CREATE_CONV = 10053;
	public static final int TYPE_REPLY_MESSAGE = 10059;
	public static final int TYPE_UPLOAD_DEBUG = 10054;
	public static final int TYPE_CHECK_MY_VCARD = 10047;
	/**
	 * Codes from 10200 to 10209 form a block of their own, each number in it used once.
	 */
	public static final int TYPE_DIAL = 10201;
	public static final int TYPE_DOWNLOAD_SQUARE_IMAGE = 10209;
    public static final int TYPE_DOWNLOAD_LAUNCH_IMAGE = 10206;
    public static final int TYPE_FIND_CALLEE = 10200;
    public static final int TYPE_GET_LAUNCH_IMAGE = 10205;
    public static final int TYPE_INVITE_CONV = 10052;
	public static final int TYPE_LEAVE_CONV = 10051;
	public static final int TYPE_PREPARE_CALL = 10202;
	public static final int TYPE_QUERY_CALLEE_RING = 10203;
	public static final int TYPE_REPORT = 10057;
	public static final int TYPE_RETRIEVE_CONV_INFO = 10050;
	public static final int TYPE_RETRIEVE_SERVICE_INFO = 10049;
	public static final int TYPE_RETRIEVE_STKPKG_INFO = 10048;
	public static final int TYPE_SQUARE_ITEM_CLICK = 10208;
	public static final int TYPE_SQUARE_ITEM_GET = 10207;
    public static final int TYPE_UPLOAD_CALLLOG = 10204;
    public static final int TYPE_UPLOAD_LOG = 10086;
    public static final int TYPE_DOWNLOAD_STKPKG_TOPIC = 10065;
	
	/**
	 * Result codes, kept apart from the request codes by their small range.
	 */
	public static final int OP_OK = 0;
	public static final int OP_BAD = 1;
	public static final int OP_ILLEGAL_NUMBER = 2;
	public static final int OP_PINCODE_OVERCOUNT = 3;
	public static final int OP_VALIDATION_OVERCOUNT = 4;
}
